/*
 * Imitates the school's server in memory: the constructor loads school.json into maps and lists,
 * then serves /api/, /files/, /pages/ and /pay on the port of the given address until stop(). Each
 * /api/ call is read by readForm, answered by answer while holding the lock on the server object,
 * and sent back as JSON with status 200; a JSONException becomes an errcode 10000 reply. Only
 * login, getPassword and getNewestVersion work without a loginid; every other call maps its
 * loginid to a user and turns away a userid that is not under that user's login number. One
 * counter, nextId, numbers loginids, files, deliveries, sends and news, so no two of them share a
 * number within one run.
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pay.PaymentService;

/**
 * STAND-IN for the school's HTTP server, which cannot be had here. It answers every call of the
 * app's HttpApi (POST <address>api/<call>) from data kept in memory, seeded from school.json beside
 * this file, and does the work: it checks passwords and hands out loginids, delivers each sent
 * message to its recipients, keeps read flags and receipt counts, the sent history, class news with
 * attachments, uploaded files (served back under files/), number and password changes, password
 * requests by SMS (kept in an outbox, as no SMS gateway is here), payment records and service
 * messages. The payment stand-in (pay.PaymentService) is served beside it under /pay.
 *
 * Tests start it on the address of the app's server_url setting; main() starts it alone.
 */
public class SchoolServer {
	public static final String SEED = "stubs/school/school.json";

	private final HttpServer server;
	public final PaymentService payment = new PaymentService();
	private final String base;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String school;
	private JSONArray hotlines;
	private int newestVersion;
	private String packageFileId;
	final Map<String, Map<String, String>> classes = new LinkedHashMap<>();
	final Map<String, Map<String, String>> students = new LinkedHashMap<>();
	final Map<String, Map<String, String>> teachers = new LinkedHashMap<>();
	final Map<String, List<String>> teacherClasses = new HashMap<>();
	/** Login number -> password, and login number -> the users it holds. */
	final Map<String, String> passwords = new LinkedHashMap<>();
	final Map<String, List<String>> accountUsers = new LinkedHashMap<>();
	final List<Map<String, Object>> groups = new ArrayList<>();
	final Map<String, List<String>> pages = new HashMap<>();
	/** loginid -> userid */
	final Map<String, String> logins = new HashMap<>();

	public final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
	/** Every message as delivered to one recipient, in msgid order. */
	public final List<Map<String, String>> deliveries = new ArrayList<>();
	/** The senders' history: one entry a send, with the msgids it delivered. */
	public final List<Map<String, Object>> sends = new ArrayList<>();
	public final List<Map<String, Object>> news = new ArrayList<>();
	/** Number and text of each SMS the server would have sent. */
	public final List<String[]> smsOutbox = new ArrayList<>();
	public final List<Map<String, String>> serviceMessages = new ArrayList<>();
	public final List<Map<String, String>> payRecords = new ArrayList<>();
	private int nextId = 1;

	/**
	 * Starts the server on the port of the given address, such as the app's server_url.
	 */
	public static SchoolServer start(String address) throws IOException, JSONException {
		return new SchoolServer(address);
	}

	public static void main(String[] args) throws Exception {
		String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"server_url\">([^<]+)<").matcher(strings);
		m.find();
		start(m.group(1));
		System.out.println("School server at " + m.group(1));
	}

	private SchoolServer(String address) throws IOException, JSONException {
		base = address.endsWith("/") ? address : address + "/";
		seed(new JSONObject(new String(Files.readAllBytes(new File(SEED).toPath()), StandardCharsets.UTF_8)));
		server = HttpServer.create(new InetSocketAddress(URI.create(base).getPort()), 0);
		server.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String call = exchange.getRequestURI().getPath().substring("/api/".length());
				Map<String, Object> form = readForm(exchange);
				String reply;
				try {
					synchronized (SchoolServer.this) {
						reply = answer(call, form).toString();
					}
				} catch (JSONException e) {
					reply = "{\"errcode\":\"10000\",\"errmsg\":\"" + e.getMessage() + "\"}";
				}
				send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String[] parts = exchange.getRequestURI().getPath().split("/");
				Map<String, Object> file = parts.length > 2 ? files.get(parts[2]) : null;
				if (file == null) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					send(exchange, 200, (byte[]) file.get("bytes"), "application/octet-stream");
				}
			}
		});
		server.createContext("/pages/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = ("<html><body>" + exchange.getRequestURI() + "</body></html>").getBytes(StandardCharsets.UTF_8);
				send(exchange, 200, page, "text/html; charset=UTF-8");
			}
		});
		server.createContext("/pay", payment);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The newest version the server offers to AutoUpdate. */
	public synchronized void setNewestVersion(int versionCode) {
		newestVersion = versionCode;
	}

	public synchronized void setPassword(String number, String password) {
		passwords.put(number, password);
	}

	/** The contents delivered to a user, oldest first. */
	public synchronized List<String> messagesTo(String userId) {
		List<String> contents = new ArrayList<>();
		for (Map<String, String> d : deliveries) {
			if (d.get("touserid").equals(userId)) {
				contents.add(d.get("msgcontent"));
			}
		}
		return contents;
	}

	private void seed(JSONObject data) throws JSONException {
		school = data.getString("school");
		hotlines = data.getJSONArray("hotlines");
		JSONObject version = data.getJSONObject("newestVersion");
		newestVersion = version.getInt("versioncode");
		packageFileId = addFile(version.getString("name"), version.getString("package").getBytes(StandardCharsets.UTF_8), "", "");
		for (JSONObject c : objects(data.getJSONArray("classes"))) {
			classes.put(c.getString("classid"), strings(c));
		}
		for (JSONObject s : objects(data.getJSONArray("students"))) {
			students.put(s.getString("studentid"), strings(s));
		}
		for (JSONObject t : objects(data.getJSONArray("teachers"))) {
			teachers.put(t.getString("teacherid"), strings(t));
			teacherClasses.put(t.getString("teacherid"), list(t.getJSONArray("classes")));
		}
		for (JSONObject a : objects(data.getJSONArray("accounts"))) {
			passwords.put(a.getString("number"), a.getString("password"));
			accountUsers.put(a.getString("number"), list(a.getJSONArray("users")));
		}
		for (JSONObject g : objects(data.getJSONArray("groups"))) {
			Map<String, Object> group = new HashMap<>();
			group.putAll(strings(g));
			group.put("users", list(g.getJSONArray("users")));
			groups.add(group);
		}
		JSONObject pageNames = data.getJSONObject("pages");
		for (String userId : iterable(pageNames.keys())) {
			pages.put(userId, list(pageNames.getJSONArray(userId)));
		}
		for (JSONObject f : objects(data.getJSONArray("files"))) {
			String id = addFile(f.getString("name"), f.getString("content").getBytes(StandardCharsets.UTF_8), f.getString("notes"), "");
			files.get(id).put("seedid", f.getString("fileid"));
		}
		for (JSONObject m : objects(data.getJSONArray("messages"))) {
			String fileUrl = "";
			for (Map.Entry<String, Map<String, Object>> f : files.entrySet()) {
				if (f.getValue().get("seedid") != null && f.getValue().get("seedid").equals(m.optString("fileid"))) {
					fileUrl = fileUrl(f.getKey());
				}
			}
			String fromName = m.has("fromusername") ? m.getString("fromusername") : userName(m.getString("fromuserid"));
			deliver(m.getString("touserid"), m.getString("fromuserid"), fromName, m.getString("content"),
					m.getString("msgtype"), m.getString("msgtime"), fileUrl);
		}
	}

	/**
	 * One reply a call, with the fields the app reads. Every reply has errcode, "0" for success,
	 * and errmsg, empty on success.
	 */
	private JSONObject answer(String call, Map<String, Object> form) throws JSONException {
		if (call.equals("login")) {
			return login(text(form, "id"), text(form, "password"));
		}
		if (call.equals("getPassword")) {
			String number = text(form, "number");
			if (!passwords.containsKey(number)) {
				return error("10001", "该号码未注册");
			}
			smsOutbox.add(new String[] { number, "您的家校通密码是" + passwords.get(number) });
			return ok();
		}
		if (call.equals("getNewestVersion")) {
			return ok().put("versioncode", newestVersion).put("url", fileUrl(packageFileId));
		}

		String loginUser = logins.get(text(form, "loginid"));
		if (loginUser == null) {
			return error("10003", "登录已失效，请重新登录");
		}
		String number = numberOf(loginUser);
		String userId = form.containsKey("userid") ? text(form, "userid") : loginUser;
		if (!accountUsers.get(number).contains(userId)) {
			return error("10003", "登录已失效，请重新登录");
		}

		switch (call) {
		case "getPoints": {
			JSONArray msgs = new JSONArray();
			for (String id : accountUsers.get(number)) {
				if (teachers.containsKey(id)) {
					msgs.put(new JSONObject().put("teacherid", id).put("teacherjf", teachers.get(id).get("points")));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "getMoreFunctionUrl":
		case "getMoreFunctionUrl2": {
			JSONArray msgs = new JSONArray();
			for (String id : accountUsers.get(number)) {
				if (call.equals("getMoreFunctionUrl")) {
					msgs.put(new JSONObject().put("userid", id).put("gotourl", pageUrl("more", id)));
				} else if (pages.containsKey(id)) {
					for (String name : pages.get(id)) {
						msgs.put(new JSONObject().put("userid", id).put("urlname", name).put("gotourl", pageUrl(name, id)));
					}
				}
			}
			return ok().put("msgs", msgs);
		}
		case "getScoreAnalysisUrl":
			return ok().put("url", pageUrl("fxbg", userId));
		case "getTelNumber": {
			JSONArray msgs = new JSONArray();
			for (int i = 0; i < hotlines.length(); i++) {
				msgs.put(new JSONObject().put("telnumber", hotlines.getString(i)));
			}
			return ok().put("msgs", msgs);
		}
		case "modifyUser": {
			String user = text(form, "user");
			if (!user.matches("1\\d{10}")) {
				return error("10004", "请输入11位手机号码");
			}
			if (passwords.containsKey(user)) {
				return error("10004", "该号码已被使用");
			}
			passwords.put(user, passwords.remove(number));
			accountUsers.put(user, accountUsers.remove(number));
			return ok();
		}
		case "modifyPassword":
			passwords.put(number, text(form, "password"));
			return ok();
		case "leaveMessage": {
			Map<String, String> message = new HashMap<>();
			message.put("number", number);
			message.put("userid", userId);
			message.put("content", text(form, "content"));
			message.put("time", timeFormat.format(new Date()));
			serviceMessages.add(message);
			return ok();
		}
		case "addPayRecord": {
			Map<String, String> record = new HashMap<>();
			record.put("userid", userId);
			record.put("tradeno", text(form, "tradeno"));
			record.put("value", text(form, "value"));
			record.put("paid", text(form, "paid"));
			payRecords.add(record);
			if (text(form, "paid").equals("Y") && students.containsKey(userId)) {
				students.get(userId).put("stateid", "Y");
				students.get(userId).put("statename", "已缴费");
			}
			return ok();
		}
		case "getAllMessages": {
			int last = Integer.parseInt(text(form, "lastmsgid"));
			JSONArray msgs = new JSONArray();
			for (Map<String, String> d : deliveries) {
				if (accountUsers.get(number).contains(d.get("touserid")) && Integer.parseInt(d.get("msgid")) > last) {
					JSONObject msg = new JSONObject();
					for (String key : new String[] { "msgid", "schoolname", "fromusername", "fromuserid", "tousername",
							"msgcontent", "msgtype", "msgtime", "readflag", "fileurl" }) {
						msg.put(key, d.get(key));
					}
					msgs.put(msg);
				}
			}
			return ok().put("msgs", msgs);
		}
		case "markMessage":
			for (Map<String, String> d : deliveries) {
				if (d.get("msgid").equals(text(form, "msgid")) && accountUsers.get(number).contains(d.get("touserid"))) {
					d.put("readflag", "Y");
				}
			}
			return ok();
		case "getTeacherList": {
			JSONArray msgs = new JSONArray();
			for (String id : teachers.keySet()) {
				boolean teachesChild = students.containsKey(userId)
						&& teacherClasses.get(id).contains(students.get(userId).get("classid"));
				if (teachesChild || (teachers.containsKey(userId) && !id.equals(userId))) {
					Map<String, String> t = teachers.get(id);
					msgs.put(new JSONObject().put("teacherid", id)
							.put("teachername", "[" + t.get("subject") + "]" + t.get("name") + "-" + numberOf(id)));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "getClassList": {
			JSONArray msgs = new JSONArray();
			for (String classId : classesOf(userId)) {
				msgs.put(new JSONObject(classes.get(classId)));
			}
			return ok().put("msgs", msgs);
		}
		case "getStudentList": {
			JSONArray msgs = new JSONArray();
			for (Map<String, String> s : students.values()) {
				if (s.get("classid").equals(text(form, "classid"))) {
					msgs.put(new JSONObject().put("studentid", s.get("studentid")).put("studentname", s.get("studentname"))
							.put("account", numberOf(s.get("studentid"))).put("phonenumber", numberOf(s.get("studentid")))
							.put("stateid", s.get("stateid")).put("statename", s.get("statename")));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "getMessageGroup": {
			JSONArray msgs = new JSONArray();
			for (Map<String, Object> g : groups) {
				if (g.get("owner").equals(userId)) {
					JSONArray users = new JSONArray();
					for (Object id : (List<?>) g.get("users")) {
						users.put(new JSONObject().put("userid", id).put("username", userName((String) id)));
					}
					msgs.put(new JSONObject().put("groupid", g.get("groupid")).put("groupname", g.get("groupname"))
							.put("grouptype", g.get("grouptype")).put("users", users));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "sendMessage":
			return sendMessage(userId, form);
		case "getMessageSendedList": {
			String start = text(form, "start");
			String end = text(form, "end");
			JSONArray msgs = new JSONArray();
			for (int i = sends.size() - 1; i >= 0; i--) {
				Map<String, Object> s = sends.get(i);
				String day = ((String) s.get("sendtime")).substring(0, 10);
				if (s.get("fromuserid").equals(userId) && day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
					int read = 0;
					for (Map<String, String> d : deliveries) {
						if (((List<?>) s.get("msgids")).contains(d.get("msgid")) && d.get("readflag").equals("Y")) {
							read++;
						}
					}
					msgs.put(new JSONObject().put("msgid", s.get("msgid")).put("msgcontent", s.get("msgcontent"))
							.put("tousername", s.get("tousername")).put("sendtime", s.get("sendtime"))
							.put("receiptflag", s.get("receiptflag")).put("receiptcount", read));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "deleteMessageSended":
			for (int i = 0; i < sends.size(); i++) {
				if (sends.get(i).get("msgid").equals(text(form, "msgid")) && sends.get(i).get("fromuserid").equals(userId)) {
					sends.remove(i);
					return ok();
				}
			}
			return error("10007", "留言不存在");
		case "getNewsList": {
			String classId = text(form, "classid");
			List<String> visible = classesOf(userId);
			JSONArray msgs = new JSONArray();
			for (int i = news.size() - 1; i >= 0; i--) {
				Map<String, Object> n = news.get(i);
				if (visible.contains(n.get("classid")) && (classId.length() == 0 || classId.equals(n.get("classid")))) {
					msgs.put(new JSONObject().put("classnewsid", n.get("newsid")).put("subject", n.get("subject"))
							.put("newsdate", n.get("newsdate")).put("classid", n.get("classid"))
							.put("classname", classes.get(n.get("classid")).get("classname")));
				}
			}
			return ok().put("msgs", msgs);
		}
		case "getNewsDetail": {
			Map<String, Object> n = findNews(text(form, "newsid"));
			if (n == null) {
				return error("10008", "新闻不存在");
			}
			JSONArray msgs = new JSONArray();
			for (Object fileId : (List<?>) n.get("fileids")) {
				Map<String, Object> f = files.get(fileId);
				msgs.put(new JSONObject().put("fileid", fileId).put("fullurl", fileUrl((String) fileId))
						.put("orgfilename", f.get("name")).put("notes", f.get("notes")));
			}
			return ok().put("subject", n.get("subject")).put("content", n.get("content")).put("newsdate", n.get("newsdate"))
					.put("msgs", msgs);
		}
		case "addNews":
		case "modifyNews": {
			String classId = text(form, "classid");
			if (!classesOf(userId).contains(classId)) {
				return error("10006", "无权在此班级发布新闻");
			}
			Map<String, Object> n = call.equals("addNews") ? new HashMap<String, Object>() : findNews(text(form, "newsid"));
			if (n == null) {
				return error("10008", "新闻不存在");
			}
			if (call.equals("addNews")) {
				n.put("newsid", String.valueOf(nextId++));
				n.put("newsdate", timeFormat.format(new Date()).substring(0, 10));
				news.add(n);
			}
			n.put("classid", classId);
			n.put("subject", text(form, "subject"));
			n.put("content", text(form, "content"));
			n.put("fileids", ids(text(form, "fileids")));
			return ok();
		}
		case "deleteNews": {
			Map<String, Object> n = findNews(text(form, "newsid"));
			if (n == null || !classesOf(userId).contains(n.get("classid"))) {
				return error("10008", "新闻不存在");
			}
			news.remove(n);
			return ok();
		}
		case "deleteNewsFile":
			for (Map<String, Object> n : news) {
				((List<?>) n.get("fileids")).remove(text(form, "fileid"));
			}
			return ok();
		case "uploadFile":
		case "uploadNewsFile":
		case "uploadMsgsFile": {
			byte[] bytes = (byte[]) form.get("file");
			if (bytes == null) {
				return error("10009", "没有上传的文件");
			}
			String id = addFile(text(form, "filename"), bytes, text(form, "notes"), userId);
			return ok().put("fileid", id);
		}
		default:
			return error("10000", "未知的请求: " + call);
		}
	}

	private JSONObject login(String number, String password) throws JSONException {
		if (!passwords.containsKey(number) || !passwords.get(number).equals(password)) {
			return error("10002", "账号或密码错误");
		}
		JSONArray users = new JSONArray();
		for (String userId : accountUsers.get(number)) {
			String loginId = "L" + (nextId++);
			logins.put(loginId, userId);
			JSONObject user = new JSONObject().put("loginid", loginId).put("userid", userId);
			if (students.containsKey(userId)) {
				Map<String, String> s = students.get(userId);
				user.put("usertype", "parent").put("studentstateid", s.get("stateid")).put("teacherroleid", "")
						.put("fullname", school + ":" + s.get("studentname") + "(" + classes.get(s.get("classid")).get("classname") + ")");
			} else {
				Map<String, String> t = teachers.get(userId);
				user.put("usertype", "teacher").put("studentstateid", "").put("teacherroleid", t.get("role"))
						.put("fullname", school + ":" + t.get("name") + "(" + t.get("subject") + ")");
			}
			users.put(user);
		}
		return ok().put("users", users);
	}

	/**
	 * Delivers to every recipient: a class reaches the parents of its students, a grade group or
	 * grade the parents of its classes, ids the teachers (to type teacher) or the students' parents.
	 */
	private JSONObject sendMessage(String userId, Map<String, Object> form) throws JSONException {
		String toType = text(form, "totype");
		List<String> recipients = new ArrayList<>();
		List<String> targetClasses = new ArrayList<>();
		String toName = "";
		if (toType.equals("class")) {
			targetClasses = ids(text(form, "classids"));
		} else if (toType.equals("schoolparent") || toType.equals("gradeparent")) {
			List<String> codes = ids(text(form, toType.equals("schoolparent") ? "gradegroupids" : "gradeids"));
			for (Map<String, String> c : classes.values()) {
				String group = gradeGroupId(c.get("classtype"));
				if (codes.contains(group) || codes.contains(group + c.get("gradenum"))) {
					targetClasses.add(c.get("classid"));
				}
			}
		} else {
			recipients = ids(text(form, "userids"));
		}
		for (String classId : targetClasses) {
			if (classes.containsKey(classId)) {
				toName += (toName.length() > 0 ? " " : "") + classes.get(classId).get("classname");
				for (Map<String, String> s : students.values()) {
					if (s.get("classid").equals(classId)) {
						recipients.add(s.get("studentid"));
					}
				}
			}
		}
		List<String> msgIds = new ArrayList<>();
		String fileUrl = ids(text(form, "fileids")).isEmpty() ? "" : fileUrl(ids(text(form, "fileids")).get(0));
		String time = timeFormat.format(new Date());
		for (String to : recipients) {
			if (toType.equals("teacher") ? teachers.containsKey(to) : students.containsKey(to)) {
				msgIds.add(deliver(to, userId, userName(userId), text(form, "content"), "notice", time, fileUrl));
				if (targetClasses.isEmpty()) {
					toName += (toName.length() > 0 ? " " : "") + userName(to);
				}
			}
		}
		if (msgIds.isEmpty()) {
			return error("10005", "没有收件人");
		}
		Map<String, Object> send = new HashMap<>();
		send.put("msgid", String.valueOf(nextId++));
		send.put("fromuserid", userId);
		send.put("msgcontent", text(form, "content"));
		send.put("tousername", toName);
		send.put("sendtime", time);
		send.put("receiptflag", text(form, "receipt"));
		send.put("msgids", msgIds);
		sends.add(send);
		return ok();
	}

	private String deliver(String to, String from, String fromName, String content, String type, String time, String fileUrl) {
		Map<String, String> d = new HashMap<>();
		String msgId = String.valueOf(nextId++);
		d.put("msgid", msgId);
		d.put("touserid", to);
		d.put("tousername", userName(to));
		d.put("fromuserid", from);
		d.put("fromusername", fromName);
		d.put("schoolname", school);
		d.put("msgcontent", content);
		d.put("msgtype", type);
		d.put("msgtime", time);
		d.put("readflag", "N");
		d.put("fileurl", fileUrl);
		deliveries.add(d);
		return msgId;
	}

	/** The classes a user sees: a parent its child's, a teacher those taught, a grade head its grade, a leader all. */
	private List<String> classesOf(String userId) {
		List<String> result = new ArrayList<>();
		if (students.containsKey(userId)) {
			result.add(students.get(userId).get("classid"));
			return result;
		}
		Map<String, String> t = teachers.get(userId);
		for (Map<String, String> c : classes.values()) {
			boolean inGrade = t.get("role").equals("gradeheader")
					&& t.get("grade").equals(gradeGroupId(c.get("classtype")) + c.get("gradenum"));
			boolean leader = !t.get("role").equals("header") && !t.get("role").equals("teacher") && !t.get("role").equals("gradeheader");
			if (inGrade || leader || teacherClasses.get(userId).contains(c.get("classid"))) {
				result.add(c.get("classid"));
			}
		}
		return result;
	}

	private String gradeGroupId(String classType) {
		return String.valueOf(java.util.Arrays.asList("幼儿园", "小学", "初中", "高中").indexOf(classType));
	}

	private Map<String, Object> findNews(String newsId) {
		for (Map<String, Object> n : news) {
			if (n.get("newsid").equals(newsId)) {
				return n;
			}
		}
		return null;
	}

	private String addFile(String name, byte[] bytes, String notes, String owner) {
		Map<String, Object> file = new HashMap<>();
		file.put("name", name);
		file.put("bytes", bytes);
		file.put("notes", notes);
		file.put("owner", owner);
		String id = String.valueOf(nextId++);
		files.put(id, file);
		return id;
	}

	private String fileUrl(String fileId) {
		return base + "files/" + fileId + "/" + files.get(fileId).get("name");
	}

	private String pageUrl(String name, String userId) {
		return base + "pages/" + name + "?userid=" + userId;
	}

	private String numberOf(String userId) {
		for (Map.Entry<String, List<String>> a : accountUsers.entrySet()) {
			if (a.getValue().contains(userId)) {
				return a.getKey();
			}
		}
		return "";
	}

	private String userName(String userId) {
		if (students.containsKey(userId)) {
			return students.get(userId).get("studentname") + "家长";
		}
		return teachers.containsKey(userId) ? teachers.get(userId).get("name") : "";
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("errcode", "0").put("errmsg", "");
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("errmsg", message);
	}

	private static String text(Map<String, Object> form, String name) {
		Object value = form.get(name);
		return value == null ? "" : value.toString();
	}

	private static List<String> ids(String commaList) {
		List<String> ids = new ArrayList<>();
		for (String id : commaList.split(",")) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static List<String> list(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static Map<String, String> strings(JSONObject object) throws JSONException {
		Map<String, String> map = new HashMap<>();
		for (String key : iterable(object.keys())) {
			map.put(key, object.get(key).toString());
		}
		return map;
	}

	private static <T> Iterable<T> iterable(final java.util.Iterator<T> iterator) {
		return new Iterable<T>() {
			public java.util.Iterator<T> iterator() {
				return iterator;
			}
		};
	}

	/**
	 * The request's fields: a url-encoded form, or a multipart one whose "file" part comes as bytes
	 * with its name under "filename".
	 */
	public static Map<String, Object> readForm(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		Map<String, Object> form = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			// Latin-1 keeps one char a byte, so the file part's bytes come back unchanged.
			String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
			for (String part : body.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				name.find();
				Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (fileName.find()) {
					form.put("filename", fileName.group(1));
					form.put(name.group(1), value);
				} else {
					form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return form;
	}

	public static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
