/*
 * Turns a picked file's Uri into a file path when it is a plain file Uri or a document on the
 * primary external storage, and gives null for anything else.
 */
package com.ixritor.s2p.support;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * The file path behind a picked file's Uri, for the Uris whose DATA column gives none.
 */
public class MediaPath {
	/**
	 * A file Uri gives its path and a document on the external storage its place there; any other
	 * Uri gives null.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// A document id such as "primary:Download/a.txt" splits into the volume and the
			// relative path, giving the external storage directory plus "/Download/a.txt". Another
			// volume, or an id without a colon, falls through to null.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		}
		return null;
	}
}
