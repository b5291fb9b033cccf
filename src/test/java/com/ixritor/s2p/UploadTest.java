/*
 * Drives UploadActivity as user 7001: an upload with no file is refused, a failed pick is
 * reported, and a picked file is sent with the notes typed first. The newest file the server holds
 * must carry that name, notes, owner and content.
 */
package com.ixritor.s2p;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.ixritor.s2p.model.DataProvider;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadTest extends AppTestBase {
	@Test
	public void teacherUploadsAPickedFileWithNotes() throws Exception {
		allowFileChooser();
		DataProvider.getInstance().login("13900000001", "123456", null);
		waitFor(() -> DataProvider.getInstance().isLogin());
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		type(upload, R.id.editText1, "第三单元课件");
		upload.findViewById(R.id.uploadBtn).performClick();
		waitFor(() -> "请先选择上传的文件".equals(dialogText()));

		upload.findViewById(R.id.uploadAddBtn).performClick();
		pickMissingMedia(upload);
		assertEquals("选取文件失败", dialogText());
		upload.findViewById(R.id.uploadAddBtn).performClick();
		// The notes typed at the start survive the refused upload and the failed pick, and must
		// arrive with this file.
		pickFile(upload, "unit3.ppt", "课件内容");
		assertEquals("unit3.ppt", ((Button) upload.findViewById(R.id.uploadAddBtn)).getText().toString());
		upload.findViewById(R.id.uploadBtn).performClick();
		waitFor(() -> "上传成功".equals(dialogText()));
		// Taking the last value as the new upload needs files to keep insertion order.
		Map<String, Object> file = new ArrayList<>(server.files.values()).get(server.files.size() - 1);
		assertEquals("unit3.ppt", file.get("name"));
		assertEquals("第三单元课件", file.get("notes"));
		assertEquals("7001", file.get("owner"));
		assertEquals("课件内容", new String((byte[]) file.get("bytes"), "UTF-8"));
	}
}
