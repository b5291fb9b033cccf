package com.ixritor.s2p.model;

import com.ixritor.s2p.R;
import com.ixritor.s2p.support.KeepApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One static call per request to the school server, whose address is the server_url setting. Each
 * call posts its fields to <server_url>api/<call> and returns the reply text (JSON), or "" when the
 * request fails; the uploads throw IOException instead.
 */
public class HttpApi {

	public static String login(String id, String password) {
		return post("login", "id", id, "password", password);
	}

	public static String getPoints(String loginId) {
		return post("getPoints", "loginid", loginId);
	}

	public static String getMoreFunctionUrl(String loginId, String userId) {
		return post("getMoreFunctionUrl", "loginid", loginId, "userid", userId);
	}

	public static String getMoreFunctionUrl2(String loginId, String userId) {
		return post("getMoreFunctionUrl2", "loginid", loginId, "userid", userId);
	}

	public static String getScoreAnalysisUrl(String loginId, String userId) {
		return post("getScoreAnalysisUrl", "loginid", loginId, "userid", userId);
	}

	public static String getTelNumber(String loginId) {
		return post("getTelNumber", "loginid", loginId);
	}

	public static String getPassword(String number) {
		return post("getPassword", "number", number);
	}

	public static String modifyUser(String loginId, String userId, String user) {
		return post("modifyUser", "loginid", loginId, "userid", userId, "user", user);
	}

	public static String modifyPassword(String loginId, String userId, String password) {
		return post("modifyPassword", "loginid", loginId, "userid", userId, "password", password);
	}

	public static String leaveMessage(String loginId, String userId, String content) {
		return post("leaveMessage", "loginid", loginId, "userid", userId, "content", content);
	}

	public static String addSuccessfulPayRecord(String loginId, String userId, String tradeNo, String value) {
		return post("addPayRecord", "loginid", loginId, "userid", userId, "tradeno", tradeNo, "value", value, "paid", "Y");
	}

	public static String addFailedPayRecord(String loginId, String userId, String tradeNo, String value) {
		return post("addPayRecord", "loginid", loginId, "userid", userId, "tradeno", tradeNo, "value", value, "paid", "N");
	}

	public static String getAllMessages(String loginId, String lastMsgId) {
		return post("getAllMessages", "loginid", loginId, "lastmsgid", lastMsgId);
	}

	public static String markMessage(String loginId, String msgId) {
		return post("markMessage", "loginid", loginId, "msgid", msgId);
	}

	public static String getTeacherList(String loginId, String userId) {
		return post("getTeacherList", "loginid", loginId, "userid", userId);
	}

	public static String getClassList(String loginId, String userId) {
		return post("getClassList", "loginid", loginId, "userid", userId);
	}

	public static String getStudentList(String loginId, String userId, String classId) {
		return post("getStudentList", "loginid", loginId, "userid", userId, "classid", classId);
	}

	public static String getMessageGroup(String loginId, String userId) {
		return post("getMessageGroup", "loginid", loginId, "userid", userId);
	}

	public static String sendMessage(String loginId, String userId, String fromType, String toType, String classIds,
			String userIds, String content, String sendTime, ArrayList<String> fileIds, boolean receipt) {
		return post("sendMessage", "loginid", loginId, "userid", userId, "fromtype", fromType, "totype", toType,
				"classids", classIds, "userids", userIds, "content", content, "sendtime", sendTime,
				"fileids", join(fileIds), "receipt", receipt ? "Y" : "N");
	}

	public static String sendMessageToAllParents(String loginId, String userId, String fromType, String toType,
			String gradeGroupIds, String content, String sendTime, ArrayList<String> fileIds, boolean receipt) {
		return post("sendMessage", "loginid", loginId, "userid", userId, "fromtype", fromType, "totype", toType,
				"gradegroupids", gradeGroupIds, "content", content, "sendtime", sendTime,
				"fileids", join(fileIds), "receipt", receipt ? "Y" : "N");
	}

	public static String sendMessageToGradeParents(String loginId, String userId, String fromType, String toType,
			String gradeIds, String content, String sendTime, ArrayList<String> fileIds, boolean receipt) {
		return post("sendMessage", "loginid", loginId, "userid", userId, "fromtype", fromType, "totype", toType,
				"gradeids", gradeIds, "content", content, "sendtime", sendTime,
				"fileids", join(fileIds), "receipt", receipt ? "Y" : "N");
	}

	public static String getMessageSendedList(String loginId, String userId, String startDate, String endDate) {
		return post("getMessageSendedList", "loginid", loginId, "userid", userId, "start", startDate, "end", endDate);
	}

	public static String deleteMessageSended(String loginId, String userId, String msgId) {
		return post("deleteMessageSended", "loginid", loginId, "userid", userId, "msgid", msgId);
	}

	public static String getNewsList(String loginId, String userId, String classId) {
		return post("getNewsList", "loginid", loginId, "userid", userId, "classid", classId);
	}

	public static String getNewsDetail(String loginId, String userId, String newsId) {
		return post("getNewsDetail", "loginid", loginId, "userid", userId, "newsid", newsId);
	}

	public static String addNews(String loginId, String userId, String classId, String subject, String content,
			ArrayList<String> fileIds) {
		return post("addNews", "loginid", loginId, "userid", userId, "classid", classId, "subject", subject,
				"content", content, "fileids", join(fileIds));
	}

	public static String modifyNews(String loginId, String userId, String newsId, String classId, String subject,
			String content, ArrayList<String> fileIds) {
		return post("modifyNews", "loginid", loginId, "userid", userId, "newsid", newsId, "classid", classId,
				"subject", subject, "content", content, "fileids", join(fileIds));
	}

	public static String deleteNews(String loginId, String userId, String newsId) {
		return post("deleteNews", "loginid", loginId, "userid", userId, "newsid", newsId);
	}

	public static String deleteNewsFile(String loginId, String userId, String fileId) {
		return post("deleteNewsFile", "loginid", loginId, "userid", userId, "fileid", fileId);
	}

	public static String uploadFile(String loginId, String userId, File file, String notes) throws IOException {
		return upload("uploadFile", file, "loginid", loginId, "userid", userId, "notes", notes);
	}

	public static String uploadNewsFile(String loginId, String userId, String newsId, File file, String notes)
			throws IOException {
		return upload("uploadNewsFile", file, "loginid", loginId, "userid", userId, "newsid", newsId, "notes", notes);
	}

	public static String uploadMsgsFile(String loginId, String userId, File file, String notes) throws IOException {
		return upload("uploadMsgsFile", file, "loginid", loginId, "userid", userId, "notes", notes);
	}

	public static String getNewestVersion() {
		return post("getNewestVersion");
	}

	/**
	 * Asks the payment service (the pay_url setting) whether the trade is paid.
	 */
	public static String pay(String tradeNo, String subject, String price) {
		return request(KeepApp.getInstance().getString(R.string.pay_url), "tradeno", tradeNo, "subject", subject,
				"price", price);
	}

	/**
	 * Saves what the address serves, such as the update package, to the file.
	 */
	public static void download(String url, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		copy(in, out);
		out.close();
		in.close();
	}

	private static String post(String call, String... fields) {
		return request(KeepApp.getInstance().getString(R.string.server_url) + "api/" + call, fields);
	}

	private static String request(String url, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(fields[i]).append('=').append(URLEncoder.encode(value(fields[i + 1]), "UTF-8"));
			}
			HttpURLConnection conn = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return reply(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String upload(String call, File file, String... fields) throws IOException {
		String boundary = "----s2p" + System.currentTimeMillis();
		HttpURLConnection conn = open(KeepApp.getInstance().getString(R.string.server_url) + "api/" + call,
				"multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		StringBuilder head = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(value(fields[i + 1])).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		copy(in, out);
		in.close();
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return reply(conn);
	}

	private static HttpURLConnection open(String url, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	private static String reply(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static String join(ArrayList<String> ids) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			if (i > 0) {
				s.append(',');
			}
			s.append(ids.get(i));
		}
		return s.toString();
	}
}
