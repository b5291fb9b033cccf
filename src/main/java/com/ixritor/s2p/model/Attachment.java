/*
 * Describes a file attached to a news item; removeFromServer asks the server to delete it only
 * when it has no local filePath, returning true without a request otherwise.
 */
package com.ixritor.s2p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {
	public String id = "";
	public String name = "";	
	public String url = "";
	public String note = "";
	public String filePath = "";
	
	public boolean removeFromServer() {
		boolean bResult = true;
		if (filePath.length() <= 0) {
			DataProvider data = DataProvider.getInstance();
			String strResult = HttpApi.deleteNewsFile(data.getActiveLoginId(), data.getActiveUserId(), id);
			try {
				JSONObject root = new JSONObject(strResult);
				// Any errcode other than "0", or a response that is not valid JSON, reports
				// failure.
				if (!root.getString("errcode").equals("0")) {
					bResult = false;
				}
			} catch (JSONException e) {
				bResult = false;
				e.printStackTrace();
			}
		}
		
		return bResult;
	}
}
