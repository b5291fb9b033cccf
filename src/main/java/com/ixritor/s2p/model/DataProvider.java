/*
 * Keeps the signed-in user's credentials, the accounts the server returned and which account is
 * active, in one process-wide singleton the rest of the model reads. login and autoLogin start a
 * worker thread that runs doLogin. doLogin calls HttpApi, rebuilds the account list, picks the
 * active account and reads its points, then reports to the OnLoginListener on that same thread.
 * init restores these fields from the "signin" SharedPreferences and saveLoginInfo writes them
 * back, so calling init before autoLogin gives it a user and password. Most other methods read the
 * active account or pass the active login id and user id to HttpApi.
 */
package com.ixritor.s2p.model;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {
	/**
	 * When false, saveLoginInfo stores an empty password, and init then restores neither strUser
	 * nor strPassword, because it needs both to be non-empty.
	 */
	private boolean bSaveLoginInfo = true;

	/**
	 * Filled by a successful doLogin or by init. Its order is the index used by switchAccount and
	 * the order of getUsersId and getUsersFullName.
	 */
	private ArrayList<Account> accountList;
	private String strUser;
	private String strPassword;
	/**
	 * activeUserId picks the active account; activeLoginId and activeTeacherRoleId are copied from
	 * that account and are the ids passed to HttpApi calls.
	 */
	private String activeUserId;
	private String activeLoginId;
	private String activeTeacherRoleId;
	/**
	 * Set only by a successful doLogin and cleared by logout; while it is true, doLogin skips the
	 * server call.
	 */
	private boolean bLogined;
	/**
	 * Callback for the login in progress; doLogin sets it to null after every report, so each
	 * listener is called at most once.
	 */
	private OnLoginListener mOnLoginListener;
	/**
	 * Stays true until a login succeeds; it is persisted under "firstlogin" and read back by init.
	 */
	private boolean bFirstLogin = true;

	/**
	 * 单例相关代码
	 * 
	 */
	private static DataProvider instance = new DataProvider();

	/**
	 * The instance is created when the class loads, so every caller shares the same state.
	 */
	public static DataProvider getInstance() {
		return instance;
	}

	/**
	 * Ids start as empty strings rather than null, so the equals calls in updateActiveUserId and
	 * getActiveAccount work before any login.
	 */
	private DataProvider() {
		accountList = new ArrayList<Account>();
		activeUserId = "";
		activeLoginId = "";
		activeTeacherRoleId = "";
		bLogined = false;
	}

	/**
	 * 回调接口
	 * 
	 * 注意：登录函数异步执行，loginFinished 回调函数在非 UI 线程中被执行,刷新页面数据要在UI线程中
	 */
	public interface OnLoginListener {
		void loginFinished(int retCode, String retInfo);
	}

	public class LoginStatus {

		public String mRetInfo;

	}
	
	/**
	 * 自动登录函数
	 */
	public void autoLogin(OnLoginListener l) {
		// Reuses strUser and strPassword, which stay null unless login or init has set them.
		mOnLoginListener = l;
		new Thread(new Runnable() {
			@Override
			public void run() {
				doLogin(strUser, strPassword);
			}
		}).start();
	}

	/**
	 * 登录函数
	 * 
	 * @param id
	 * 
	 * @param password
	 * 必要时，通过回调函数来更新 UI
	 */
	public void login(String id, String password, OnLoginListener l) {
		// Credentials are stored before the thread starts, so saveLoginInfo and a later autoLogin
		// use them.
		strUser = id;
		strPassword = password;
		mOnLoginListener = l;
		new Thread(new Runnable() {
			@Override
			public void run() {
				doLogin(strUser, strPassword);
			}
		}).start();

	}

	/**
	 * 保存登录信息到 sharedpreference
	 * 
	 * @param context
	 */
	public void saveLoginInfo(Context context) {
		// Accounts go under indexed keys (userid0, loginid0, teacherroleid0, userid1, ...), and
		// "accounts" holds the count that tells init how many indexes to read. For example, two
		// accounts write indexes 0 and 1 with accounts = 2.
		SharedPreferences setting
		 = context.getSharedPreferences("signin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit
		 = setting.edit();
		edit.putString("name", strUser);
		edit.putString("password", bSaveLoginInfo ? strPassword : "");
		edit.putString("userid", activeUserId);
		edit.putString("loginid", getActiveLoginId());
		edit.putString("teacherroleid", activeTeacherRoleId);
		edit.putBoolean("firstlogin", bFirstLogin);
		edit.putInt("accounts", accountList.size());
		for (int i = 0; i < accountList.size(); i++) {
			String formatName = String.format("userid%d", i);
			edit.putString(formatName, accountList.get(i).userId);
			formatName = String.format("loginid%d", i);
			edit.putString(formatName, accountList.get(i).loginId);
			formatName = String.format("teacherroleid%d", i);
			edit.putString(formatName, accountList.get(i).teacherRoleId);
		}
		edit.putBoolean("save", bSaveLoginInfo);
		// commit writes synchronously before returning.
		edit.commit();
	}

	/**
	 * Runs on the worker thread. It reports code 0 when already logged in or when the server
	 * answers errcode "0". It reports 10002 with the server's errmsg for errcode "10002", and 1
	 * for any other errcode or a response that does not parse.
	 */
	private void doLogin(String id, String password) {
		if (bLogined) {// 如果已经登录，则直接返回，无需再走登录流程
			if (mOnLoginListener != null) {
				mOnLoginListener.loginFinished(0, "");
			}
			mOnLoginListener = null;
		} else {
			String result = HttpApi.login(id, password);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				if (jsonObj.getString("errcode").equals("10002")) {
					if (mOnLoginListener != null) {
						mOnLoginListener.loginFinished(10002, jsonObj.getString("errmsg"));
					}
					mOnLoginListener = null;
					return;
				} else if (jsonObj.getString("errcode").equals("0")) {
					// The list is cleared and rebuilt from "users", and each element is parsed by
					// Account.accountFromJson.
					accountList.clear();
					JSONArray jsonArray = jsonObj.getJSONArray("users");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Account account = new Account();
						account.accountFromJson(obj);
						accountList.add(account);
					}
					// updateActiveUserId must run first, because the points request sends the
					// active login id that it sets.
					updateActiveUserId();
					readAccountPoints();

					// Both flags are set before the callback, so the listener already sees the
					// logged-in state.
					bLogined = true;
					bFirstLogin = false;
					
					if (mOnLoginListener != null) {
						mOnLoginListener.loginFinished(0, "");
					}
					mOnLoginListener = null;
					return;
				}
			} catch (JSONException e) {
				// A parse failure falls through to the code-1 report below.
				e.printStackTrace();
			}
			if (mOnLoginListener != null) {
				mOnLoginListener.loginFinished(1, "");
			}
			mOnLoginListener = null;
		}

	}

	/**
	 * 判断手机当前网络状态
	 * 
	 * @param context
	 */
	public static boolean isConn(Context context) {
		// Returns true only when there is an active network and it reports itself available; with
		// no active network it returns false.
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
		}
		return bisConnFlag;
	}

	/**
	 * 开启网络方法,用户可在出现的提示框选择"设置",立即设置网络;
	 * 
	 * 
	 */
	public static void setNetworkMethod(final Context context) {
		// 提示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The positive button opens wireless settings. From Honeycomb on it uses the Settings
		// action; earlier versions name the settings activity directly. The same context shows the
		// dialog and starts the activity.
		builder.setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						// 判断手机系统的版本 即API大于10 就是3.0或以上版本
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction(Intent.ACTION_VIEW);
						}
						context.startActivity(intent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}
	
	/**
	 * 登录信息初始化
	 */
	public void init(Context context) {
		// Returns at once if accounts are already loaded, so calling init after a login does not
		// replace server data with stored values.
		if (accountList.size() > 0)
			return;
		
		SharedPreferences setting = context.getSharedPreferences("signin", Context.MODE_PRIVATE);
		String name = setting.getString("name", "");
		String password = setting.getString("password", "");
		bSaveLoginInfo = setting.getBoolean("save", true);
		
		// The count defaults to 1, so with nothing saved one index is still tried. Entries with an
		// empty userid are skipped, so missing keys add no account.
		int nCount = setting.getInt("accounts", 1);	
		
		activeUserId = setting.getString("userid", "");
		activeLoginId = setting.getString("loginid", "");
		activeTeacherRoleId = setting.getString("teacherroleid", "");
		bFirstLogin = setting.getBoolean("firstlogin", true);
		for (int i = 0; i < nCount; i++) {
			String formatName = String.format("userid%d", i);
			String userId = setting.getString(formatName, "");
			if (userId.length() == 0)
				continue;

			formatName = String.format("loginid%d", i);
			String loginId = setting.getString(formatName, "");

			formatName = String.format("teacherroleid%d", i);
			String teacherRoleId = setting.getString(formatName, "");

			Account account = new Account();
			account.userId = userId;
			account.loginId = loginId;
			account.teacherRoleId = teacherRoleId;
			accountList.add(account);
		}

		// If the password was not saved, strUser and strPassword keep their current values, which
		// are null on first start.
		if (name.length() > 0 && password.length() > 0) {
			strUser = name;
			strPassword = password;
		}
	}

	/**
	 * 获取当前登录的 userid
	 */
	public String getActiveUserId() {
		return activeUserId;
	}

	public String getActiveLoginId() {
		return activeLoginId;
	}

	/**
	 * 获取当前用户以及所有亲子账户的积分情况
	 */
	void readAccountPoints() {
		// Each returned teacherid and teacherjf pair is offered to every account through
		// acceptPoints. On a parse error or a non-zero errcode, points stay as they were.
		String result = HttpApi.getPoints(getActiveLoginId());
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(result);
			if (jsonObj.getString("errcode").equals("0")) {
				JSONArray array = jsonObj.getJSONArray("msgs");
				for (int i = 0; i < array.length(); i++) {
					JSONObject teacher = array.getJSONObject(i);
					String id = teacher.getString("teacherid");
					String points = teacher.getString("teacherjf");
					for (Account account : accountList) {
						account.acceptPoints(id, points);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the active user if it is still in the list and refreshes its login and role ids;
	 * otherwise it falls back to the first account. For example, a saved active "u2" with the list
	 * [u1, u3] becomes u1. An empty list sets all three ids to "".
	 */
	public void updateActiveUserId() {
		boolean bFind;
		bFind = false;
		String firstUserId = "";
		String firstLoginId = "";
		String firstTeacherRoleId = "";
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			if (i == 0) {
				firstUserId = account.userId;
				firstLoginId = account.loginId;
				firstTeacherRoleId = account.teacherRoleId;
			}

			if (account.userId.equals(activeUserId)) {
				bFind = true;
				activeLoginId = account.loginId;
				activeTeacherRoleId = account.teacherRoleId;
			}
		}
		if (!bFind) {
			activeUserId = firstUserId;
			activeLoginId = firstLoginId;
			activeTeacherRoleId = firstTeacherRoleId;
		}
	}

	/**
	 * index must be within accountList, or get throws IndexOutOfBoundsException. Clearing the
	 * refreshed flags makes the message, class, news and group data reload for the new account.
	 * Nothing is written to preferences here.
	 */
	public void switchAccount(int index) {
		Account account = accountList.get(index);
		activeUserId = account.userId;
		activeLoginId = account.loginId;
		activeTeacherRoleId = account.teacherRoleId;

		MessageModel.getInstance().bSendListRefreshed = false;
		ClassModel.getInstance().bClassListRefreshed = false;
		NewsModel.getInstance().bNewsListRefreshed = false;
		MsgGroup.bGroupInfoRead = false;
	}

	/**
	 * Points are appended only when an active account exists and its points string is non-empty.
	 */
	public String getActiveUserDescOneLine() {
		Account account = getActiveAccount();
		if (account != null && account.points.length() > 0) {
			return getActiveUserDesc() + "    积分: " + account.points;
		} else {
			return getActiveUserDesc();
		}
	}

	public String getActiveUserDescTwoLines() {
		Account account = getActiveAccount();
		if (account != null && account.points.length() > 0) {
			return getActiveUserDesc() + "\n        积分:  " + account.points;
		} else {
			return getActiveUserDesc();
		}
	}

	/**
	 * Returns "" when there is no active account or its full name is empty. Colons, full-width or
	 * ASCII, become spaces, and the text from the first space on is kept. For example "Grade：Tom"
	 * becomes "Grade Tom" and then " Tom"; a name with no space is kept whole, because Math.max
	 * turns -1 into 0. The unpaid marker is added when isPayed is false.
	 */
	String getActiveUserDesc() {
		String desc = "";
		String activeFullName = "";
		
		String descPayInfo = "";

		Account account = getActiveAccount();
		if (account != null) {
			activeFullName = account.fullName;
			
			if (!account.isPayed()) { // 没有缴费
				descPayInfo = " 未缴费";
			}
		}

		if (activeFullName != null && activeFullName.length() > 0) {
			String temp = activeFullName;
			String temp2 = temp.replace("：", " ").replace(":", " ");

			int nPos = Math.max(temp2.indexOf(" "), 0);
			String temp3 = temp2.substring(nPos, temp2.length());

			desc = "当前用户: " + temp3 + descPayInfo;
		}
		return desc;
	}

	/**
	 * Keeps the whole full name with its colons turned into spaces. If several accounts share the
	 * active user id, the last match wins.
	 */
	public String getActiveUserPaymentProudctName() {
		String desc = "";
		String activeFullName = "";
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			if (account.userId.equals(activeUserId)) {
				activeFullName = account.fullName;
			}
		}

		if (activeFullName != null && activeFullName.length() > 0) {
			String temp = activeFullName;
			String temp2 = temp.replace("：", " ").replace(":", " ");
			desc = temp2;
		}
		return desc;
	}

	/**
	 * Same order as getUsersId, so a chosen index can be passed to switchAccount.
	 */
	public String[] getUsersFullName() {
		String[] names = new String[accountList.size()];
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			names[i] = account.getDescWithTitle();
		}
		return names;
	}

	public String[] getUsersId() {
		String[] ids = new String[accountList.size()];
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			ids[i] = account.userId;
		}
		return ids;
	}

	public boolean isFirstLogin() {
		return bFirstLogin;
	}

	/**
	 * 注销操作
	 */	
	public void logout() {
		// Accounts, credentials and active ids are kept, so isLogin turns false and the next
		// doLogin goes back to the server with the stored credentials.
		bLogined = false;
		MessageModel.getInstance().bSendListRefreshed = false;
		MsgGroup.bGroupInfoRead = false;
		NewsModel.getInstance().bNewsListRefreshed = false;
	}

	/**
	 * True only when the active account's userType equals "teacher"; accounts with a null userId
	 * are skipped.
	 */
	public boolean isTeacherAccount() {
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			if (account.userId != null) {
				if (account.userId.equals(activeUserId)) {
					if (account.userType.equals("teacher")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setSaveLoginInfo(boolean bSave) {
		bSaveLoginInfo = bSave;
	}

	public boolean isSaveLoginInfo() {
		return bSaveLoginInfo;
	}

	public String getUser() {
		return strUser;
	}

	public String getPassword() {
		return strPassword;
	}

	/**
	 * Calls the server on the caller's thread. It prefers the entry whose userid is the active
	 * user; otherwise it returns the last entry's gotourl. For example, entries (u1, a) and (u2,
	 * b) give a for active u1 and b for active u9. It returns "" on a parse error or a non-zero
	 * errcode.
	 */
	public String getMoreFunctionUrl() {
		String strUrl = "";
		String result = HttpApi.getMoreFunctionUrl(getActiveLoginId(),
				activeUserId);
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (json.getString("errcode").equals("0")) {
				JSONArray array = json.getJSONArray("msgs");
				String strUrlAc = "";
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj2 = (JSONObject) array.get(i);
					String id = obj2.getString("userid");
					strUrl = obj2.getString("gotourl");
					if (activeUserId.equals(id)) {
						strUrlAc = strUrl;
					}
				}

				// 尽量使用当前活动用户的记录
				if (strUrlAc.length() > 0) {
					strUrl = strUrlAc;
				}

				return strUrl;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strUrl;
	}

	/**
	 * Same choice as getMoreFunctionUrl, but only among entries whose urlname equals tag; with no
	 * match it returns "".
	 */
	public String getMoreFunctionUrl2(String tag) {
		String result = HttpApi.getMoreFunctionUrl2(getActiveLoginId(),
				activeUserId);
		String strUrl = "";
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (json.getString("errcode").equals("0")) {
				JSONArray array = json.getJSONArray("msgs");
				String strUrlAc = "";
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj2 = (JSONObject) array.get(i);
					String tagc = obj2.getString("urlname");
					if (tagc.equals(tag)) {
						String id = obj2.getString("userid");
						strUrl = obj2.getString("gotourl");
						if (activeUserId.equals(id)) {
							strUrlAc = strUrl;
						}
					}
				}
				// 尽量使用当前活动用户的记录
				if (strUrlAc.length() > 0) {
					strUrl = strUrlAc;
				}

				return strUrl;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strUrl;
	}

	public String getScoreAnalysisUrl() {
		return HttpApi.getScoreAnalysisUrl(getActiveLoginId(), activeUserId);
	}

	public String getTelUrl() {
		return HttpApi.getTelNumber(getActiveLoginId());
	}

	public String modifyUser(String user) {
		return HttpApi.modifyUser(getActiveLoginId(), activeUserId, user);
	}

	public String modifyPassword(String password) {
		return HttpApi.modifyPassword(getActiveLoginId(), activeUserId,
				password);
	}

	public String uploadFile(File file, String notes) throws IOException {
		return HttpApi.uploadFile(getActiveLoginId(), activeUserId, file, notes);
	}

	public String getPassword(String smsNum) {
		return HttpApi.getPassword(smsNum);
	}

	/*
	 * Note: 缴费信息添加使用多线程的方式，避免阻塞当前UI线程
	 */
	public void addSuccessfulPaymentInfo(final String tradeNo, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi.addSuccessfulPayRecord(getActiveLoginId(), activeUserId, tradeNo, value);
			}
		}).start();
	}

	public void addFailedPaymentInfo(final String tradeNo, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi.addFailedPayRecord(getActiveLoginId(), activeUserId, tradeNo, value);
			}
		}).start();
	}

	public String uploadNewsFile(File file, String newsId, String notes)
			throws IOException {
		return HttpApi.uploadNewsFile(getActiveLoginId(), activeUserId, newsId,
				file, notes);
	}

	/**
	 * Returns false whenever there are no accounts, even if bLogined is true.
	 */
	public boolean isLogin() {
		String[] ids = getUsersId();
		if (ids.length <= 0)
			return false;

		return bLogined;
	}

	public boolean isMessageFromCurrentActiveUser(Msg msg) {
		boolean fromMyself = false; // 是否是自已发出的信息
		// A null or differing active user id gives false.
		if (activeUserId != null && activeUserId.equals(msg.fromUserId)) {
			fromMyself = true;
		}
		return fromMyself;
	}

	/**
	 * Returns the first account whose userId equals activeUserId, or null; the role checks below
	 * turn null into false.
	 */
	Account getActiveAccount() {
		for (int i = 0; i < accountList.size(); i++) {
			Account account = accountList.get(i);
			if (account.userId.equals(activeUserId)) {
				return account;
			}
		}
		return null;
	}

	public boolean isParent() {
		Account account = getActiveAccount();
		if (account != null) {
			return account.isParent();
		}
		return false;
	}

	public boolean isHeaderTeacher() {
		Account account = getActiveAccount();
		if (account != null) {
			return account.isHeaderTeacher();
		}
		return false;
	}

	public boolean isCourseTeacher() {
		Account account = getActiveAccount();
		if (account != null) {
			return account.isCourseTeacher();
		}
		return false;
	}
	
	public boolean isGradeHeader() {
		Account account = getActiveAccount();
		if (account != null) {
			return account.isGradeHeader();
		}
		return false;
	}

	public boolean isSchoolLeader() {
		Account account = getActiveAccount();
		if (account != null) {
			return account.isSchoolLeader();
		}
		return false;
	}

}
