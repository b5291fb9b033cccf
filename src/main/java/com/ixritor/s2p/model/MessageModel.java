/*
 * Keeps the app's message inbox and the compose screen's recipient selections in one process-wide
 * singleton. receiveMessages fetches new messages from HttpApi into MessageStore, and the update
 * methods reload msgsList from that store and broadcast so screens redraw. For sending, an init or
 * set method first picks mSendingListType, refreshSendMessageList loads recipients, and the UI
 * marks selections on teacherListToSend and on ClassModel and MsgGroup objects. sendMessage then
 * dispatches on mSendingListType and turns each server errcode into a user-facing result string.
 * Selection state is shared with ClassModel and MsgGroup, so the disSel methods clear selections
 * across all of them.
 */
package com.ixritor.s2p.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel {
	/**
	 * List-adapter kinds returned by getListAdapterType.
	 */
	public static final int LAT_PARENT = 0;
	public static final int LAT_TEACHER = 1;
	public static final int LAT_SCHOOL_LEADER = 2;

	/**
	 * Sending-list kinds stored in mSendingListType; a few school-leader and grade-header values
	 * are equal, so an equality check cannot tell those roles apart.
	 */
	public static final int SL_TEACHER = 0;
	public static final int SL_PARENT = 1;
	public static final int SL_SCHOOL_LEADER_TO_TEACHER = 2;
	public static final int SL_SCHOOL_LEADER_TO_PARENT_WITH_CLASS = 4;
	public static final int SL_SCHOOL_LEADER_TO_ALL_PARENT = 5;
	public static final int SL_SCHOOL_LEADER_TO_PARENT_WITH_GRADE = 6;
	
	/**
	 * Equals SL_SCHOOL_LEADER_TO_TEACHER (2), and SL_GRADE_HEADER_TO_PARENT_WITH_CLASS below
	 * equals SL_SCHOOL_LEADER_TO_PARENT_WITH_CLASS (4).
	 */
	public static final int SL_GRADE_HEADER_TO_TEACHER = 2;
	public static final int SL_GRADE_HEADER_TO_ALL_PARENT = 3;
	public static final int SL_GRADE_HEADER_TO_PARENT_WITH_CLASS = 4;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static MessageModel instance = new MessageModel();

	/**
	 * The update methods replace this list wholesale, so anyone holding an older reference keeps
	 * reading the stale list.
	 */
	public ArrayList<Msg> msgsList = new ArrayList<Msg>();

	/**
	 * Stops refreshSendMessageList from re-entering while a refresh is in progress; it is reset at
	 * the end of each refresh.
	 */
	boolean isSendListRefreshing = false;
	public boolean bSendListRefreshed = false;

	public ArrayList<Teacher> teacherListToSend;
	/**
	 * Chooses both the sendMessage branch and the adapter type; it defaults to the teacher list.
	 */
	public int mSendingListType = SL_TEACHER;

	/**
	 * Set for the duration of receiveMessages so overlapping calls return without fetching.
	 */
	private boolean isReceivingMessage = false;
	
	public String sendingListDesc = "";
	public boolean bSendingListDescRecord = false;

	private MessageModel() {
	}

	public static MessageModel getInstance() {
		return instance;
	}
	
	//leader or grade header send message to parent
	public void initLeaderToParentSendingType() {
		// The grade-header check comes first, so an account that is both gets the grade-header
		// type; an account that is neither keeps its previous type.
		if(DataProvider.getInstance().isGradeHeader())
			mSendingListType = SL_GRADE_HEADER_TO_ALL_PARENT;
		else if(DataProvider.getInstance().isSchoolLeader())
			mSendingListType = SL_SCHOOL_LEADER_TO_ALL_PARENT;
	}
	
	//leader send message to teacher
	public void initLeaderToTeacherSendingType() {
		mSendingListType = SL_SCHOOL_LEADER_TO_TEACHER;
	}
	
	public void initTeacherSendingType() {
		mSendingListType = SL_TEACHER;
	}
	
	public void initParentSendingType() {
		mSendingListType = SL_PARENT;
	}
	
	//仅用于校领导!!!
	public ArrayList<String> getSchoolLeaderToParentOptions() {
		ArrayList<String> options = new ArrayList<String>();
		options.add("全校");
		options.add("年级");
		options.add("班级");
		return options;
	}
	
	//仅用与年级长!!!
	public ArrayList<String> getGradeHeaderToParentOptions() {
		ArrayList<String> options = new ArrayList<String>();
		options.add("全年级家长");
		options.add("班级家长");
		return options;
	}
	
	//both for leaders
	public void setSchoolLeaderSendingType(int optionIndex) {
		// The indexes follow the order of getSchoolLeaderToParentOptions (school, grade, class);
		// any other index leaves the type unchanged.
		switch(optionIndex) {
		case 0:
			mSendingListType = SL_SCHOOL_LEADER_TO_ALL_PARENT;
			break;
		case 1:
			mSendingListType = SL_SCHOOL_LEADER_TO_PARENT_WITH_GRADE;
			break;
		case 2:
			mSendingListType = SL_SCHOOL_LEADER_TO_PARENT_WITH_CLASS;
			break;
		default:
			break;
		}
	}
	
	public void setGradeHeaderSendingType(int optionIndex) {
		// The indexes follow the order of getGradeHeaderToParentOptions; other values leave the
		// type unchanged.
		switch(optionIndex) {
		case 0:
			mSendingListType = SL_GRADE_HEADER_TO_ALL_PARENT;
			break;
		case 1:
			mSendingListType = SL_GRADE_HEADER_TO_PARENT_WITH_CLASS;
			break;
		default:
			break;
		}
	}

	public void refreshSendMessageList(Context context) {
		// Re-entrant calls return at once and send no broadcast.
		if (!isSendListRefreshing) {
			isSendListRefreshing = true;
			if (DataProvider.isConn(context)) {
				// Recipients are fetched again only if no earlier fetch succeeded, or if both the
				// class list and the teacher list are empty.
				if (!bSendListRefreshed || isListEmpty()) {
					if (DataProvider.getInstance().isParent()) {
						if (refreshTeacherListForSending())
							bSendListRefreshed = true;
					} else {
						// Leaders load classes without students, while ordinary teachers also load
						// the students so that single parents can be picked.
						if (DataProvider.getInstance().isGradeHeader() || DataProvider.getInstance().isSchoolLeader())
							ClassModel.getInstance().refreshClassList();
						else
							ClassModel.getInstance().refreshClassListAndStudents();
						boolean bRefreshed = refreshTeacherListForSending();
						// The lists count as refreshed if either the class list or the teacher
						// list loaded.
						if (ClassModel.getInstance().bClassListRefreshed || bRefreshed)
							bSendListRefreshed = true;
					}
				}
				// Group info is re-read on every connected call, even when the lists were already
				// refreshed.
				MsgGroup.readGroupInfo();
			}

			// The broadcast is sent even without a connection, so the send screen redraws with
			// whatever lists it already has.
			Intent intent = new Intent("com.ixritor.s2p.sendmessage.refreshlist");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			isSendListRefreshing = false;
		}
	}

	// If type == 1, it means list parent sending list
	// If type == 0 or 2, it means list teacher sending list
	public int getListAdapterType() {
		// Returns LAT_PARENT for the parent type, LAT_TEACHER for the teacher and leader-to-teacher
		// types, and LAT_SCHOOL_LEADER for everything else.
		int type = LAT_SCHOOL_LEADER;
		if (mSendingListType == SL_PARENT)
			type = LAT_PARENT;
		else if (mSendingListType == SL_TEACHER || mSendingListType == SL_SCHOOL_LEADER_TO_TEACHER || mSendingListType == SL_GRADE_HEADER_TO_TEACHER)
			type = LAT_TEACHER;
		return type;
	}

	public ArrayList<Msg> getMessages(String type) {
		ArrayList<Msg> msgs;
		// For "ALL" the live msgsList itself is returned, so changes to the result change the
		// model; any other type gets a new filtered list.
		if (type.equals("ALL")) {
			msgs = msgsList;
		} else {
			msgs = new ArrayList<Msg>();
			for (int i = 0; i < msgsList.size(); i++) {
				Msg msg = msgsList.get(i);
				if (msg.msgType.equals(type)) {
					msgs.add(msg);
				}
			}
		}
		return msgs;
	}

	public void receiveMessages(Context context) {
		// Nothing happens when logged out or when a fetch is already running.
		if (DataProvider.getInstance().isLogin() && !isReceivingMessage) {
			isReceivingMessage = true;
			MessageStore messageStore = new MessageStore(context);
			String[] ids = DataProvider.getInstance().getUsersId();
			// Only messages after the newest id already stored for these users are requested.
			String messages = HttpApi.getAllMessages(DataProvider.getInstance().getActiveLoginId(), messageStore.getLastMessageId(ids));
			try {
				JSONObject json = new JSONObject(messages);
				if (json.getString("errcode").equals("0")) {
					JSONArray array = json.getJSONArray("msgs");
					for (int i = 0; i < array.length(); i++) {
						// Each parsed message is stored under the active user; msgsList is not
						// touched, so an update method must run afterwards to show the new
						// messages.
						JSONObject msgJson = (JSONObject) array.get(i);
						Msg msg = new Msg();
						msg.msgId = msgJson.getString("msgid");
						msg.schoolName = msgJson.getString("schoolname");
						msg.fromUserName = msgJson.getString("fromusername");
						msg.fromUserId = msgJson.getString("fromuserid");
						msg.toUserName = msgJson.getString("tousername");
						msg.msgContent = msgJson.getString("msgcontent");
						msg.msgType = msgJson.getString("msgtype");
						msg.msgTime = msgJson.getString("msgtime");
						msg.readFlag = msgJson.getString("readflag");
						msg.attachmentUrl = msgJson.getString("fileurl");
						messageStore.saveMessage(msg, DataProvider.getInstance().getActiveUserId());
					}
				}
			} catch (JSONException e) {
				// A parse error stops the loop at that message, but earlier messages stay saved
				// and the store is still closed below.
				e.printStackTrace();
			}

			messageStore.closeDB();
			isReceivingMessage = false;
		}
	}

	public void updateMessagesList(Context context) {
		if (DataProvider.getInstance().isLogin()) {
			MessageStore messageStore = new MessageStore(context);
			String[] ids = DataProvider.getInstance().getUsersId();
			// Reloads every stored message for all of the account's user ids.
			msgsList = messageStore.getMessages(ids);
			messageStore.closeDB();

			// This uses a global broadcast, unlike the local broadcast in refreshSendMessageList,
			// and it is sent on every reload.
			Intent intent = new Intent("com.ixritor.s2p.MessageArrived");
			context.sendBroadcast(intent);
		}
	}

	public void updateMessagesListWhenMsgArrived(Context context)

	{
		String[] ids = DataProvider.getInstance().getUsersId();
		// With no user ids there is nothing to load and no broadcast; unlike updateMessagesList,
		// there is no login check.
		if (ids.length > 0) {
			MessageStore messageStore = new MessageStore(context);
			msgsList = messageStore.getMessages(ids);
			messageStore.closeDB();
			// The arrival broadcast fires only when at least one loaded message still has readFlag
			// "N".
			if (getMsgUnreadCount("ALL") > 0) {
				Intent intent = new Intent("com.ixritor.s2p.MessageArrived");
				context.sendBroadcast(intent);
			}
		}
	}

	public void setAllMsgRead(Context context) {
		MessageStore messageStore = new MessageStore(context);
		// The ids are read and the store is closed before the loop, because each setMsgRead opens
		// and closes its own store.
		List<String> unreadMsgIds = messageStore.getAllUnreadMsgsId();
		messageStore.closeDB();
		for (int i = 0; i < unreadMsgIds.size(); i++) {
			String msgId = unreadMsgIds.get(i);
			setMsgRead(msgId, context);
		}
	}

	public boolean isMsgRead(String msgId, Context context) {
		MessageStore messageStore = new MessageStore(context);
		boolean isRead = messageStore.isMsgRead(msgId);
		messageStore.closeDB();
		return isRead;
	}

	public void setMsgRead(final String msgId, final Context context) {

		// The server is told on a background thread without waiting or checking the result;
		// offline calls skip the server entirely, while the local flag is still set below.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (DataProvider.isConn(context)) {
					HttpApi.markMessage(DataProvider.getInstance().getActiveLoginId(), msgId);
				}
			}
		}).start();

		// Updates the in-memory copy straight away so unread counts change without reloading from
		// the store.
		for (int i = 0; i < msgsList.size(); i++) {
			Msg msg = msgsList.get(i);
			if (msg.msgId.equals(msgId))
				msg.readFlag = "Y";
		}
		MessageStore messageStore = new MessageStore(context);
		messageStore.setMsgRead(msgId);
		messageStore.closeDB();
	}

	public void deleteMsg(String msgId, Context context) {
		MessageStore messageStore = new MessageStore(context);
		// Only the store is changed; msgsList keeps the message until the next reload.
		messageStore.deleteMsg(msgId);
		messageStore.closeDB();
	}

	public int getMsgUnreadCount(String strType) {
		int nCount = 0;
		// Unread means readFlag equals "N". For example, with messages (A,"N"), (B,"N") and
		// (A,"Y"), "ALL" gives 2 and "A" gives 1.
		if (strType.equals("ALL")) {
			for (int i = 0; i < msgsList.size(); i++) {
				Msg msg = msgsList.get(i);
				if (msg.readFlag.equals("N"))
					nCount++;
			}
		} else {
			for (int i = 0; i < msgsList.size(); i++) {
				Msg msg = msgsList.get(i);
				if (msg.msgType.equals(strType) && msg.readFlag.equals("N"))
					nCount++;
			}
		}
		return nCount;
	}

	public boolean refreshTeacherListForSending() {
		boolean bResult = false;
		// The call is synchronous and blocks the calling thread until the server replies.
		String strResult = HttpApi.getTeacherList(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId());

		try {
			JSONObject json = new JSONObject(strResult);
			if (json.getString("errcode").equals("0")) {
				JSONArray msgs = json.getJSONArray("msgs");

				// The list is replaced only after a successful errcode, and every teacher starts
				// deselected, so earlier selections are lost; a parse error partway through leaves
				// a partial list and returns false.
				teacherListToSend = new ArrayList<Teacher>();
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject msg = (JSONObject) msgs.get(i);
					Teacher teacher = new Teacher();
					teacher.selected = false;
					teacher.teacherId = msg.getString("teacherid");
					teacher.teacherName = msg.getString("teachername");
					teacherListToSend.add(teacher);
				}
				bResult = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	private String getSendTeacherIds() {
		// Joins the ids of selected teachers with commas; for example, t1 selected, t2 not and t3
		// selected gives "t1,t3". A null list or no selection gives "".
		String sendToTeacherIds = "";
		if (teacherListToSend != null) {
			for (int i = 0; i < teacherListToSend.size(); i++) {
				Teacher teacher = teacherListToSend.get(i);
				if (teacher.selected) {
					if (sendToTeacherIds.length() > 0)
						sendToTeacherIds += ",";
					sendToTeacherIds += teacher.teacherId;
				}
			}
		}

		return sendToTeacherIds;
	}

	public boolean isListEmpty() {
		// True only when there are no classes and no teachers at all, which is what makes
		// refreshSendMessageList fetch again.
		return (ClassModel.getInstance().classList == null || ClassModel.getInstance().classList.size() <= 0) && (teacherListToSend == null || teacherListToSend.size() <= 0);
	}

	public boolean isSendListEmpty() {
		// True only when none of the five recipient sources that sendMessage uses has a selection.
		return getSendTeacherIds().length() == 0 && ClassModel.getInstance().getClassIds().length() == 0 && ClassModel.getInstance().getSelectedStudentIds().length() == 0
				&& MsgGroup.getTeacherIds().length() == 0 && MsgGroup.getStudentIds().length() == 0;
	}

	public void disSelSendTeacherList() {
		if (teacherListToSend != null) {
			for (int i = 0; i < teacherListToSend.size(); i++) {
				Teacher teacher = teacherListToSend.get(i);
				teacher.selected = false;
			}
			// The groups are cleared only when the teacher list exists.
			MsgGroup.disSelectedAll();
		}
	}

	// For parent
	public String leaveMessage(String msgContent) {
		return HttpApi.leaveMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), msgContent);
	}

	/**
	 * Each sendMessageTo helper returns true only if its own recipient ids are non-empty and the
	 * server answers errcode "0"; an empty selection sends nothing and returns false.
	 */
	boolean sendMessageToClass(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String classIds = ClassModel.getInstance().getClassIds();
		if (classIds.length() > 0) {
			// Class ids go in the class parameter slot, while the other helpers pass their ids in
			// the next slot.
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher", "class", classIds, "",
					msgContent, "", attachmentIds, needResponse);

			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0")) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	boolean sendMessageToStudents(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String studentIds = ClassModel.getInstance().getSelectedStudentIds();
		if (studentIds.length() > 0) {
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher", "parent", "", studentIds, msgContent,
					"", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0"))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	boolean sendMessageToGroupTeachers(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String teacherIds = MsgGroup.getTeacherIds();
		if (teacherIds.length() > 0) {
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher", "teacher", "", teacherIds,
					msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0"))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	boolean sendMessageToGroupStudents(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String studentIds = MsgGroup.getStudentIds();
		if (studentIds.length() > 0) {
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher", "parent", "", studentIds,
					msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0"))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	boolean sendMessageToTeachers(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String teacherIds = getSendTeacherIds();
		if (teacherIds.length() > 0) {
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher", "teacher", "", teacherIds,
					msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0"))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public int getSendTypeCount() {
		// Counts how many recipient categories have a selection, so that sendMessage can check
		// whether every category that had recipients succeeded.
		int nCount = 0;

		// class
		String classIds = ClassModel.getInstance().getClassIds();
		if (classIds.length() > 0)
			nCount++;

		// student
		String studentIds = ClassModel.getInstance().getSelectedStudentIds();
		if (studentIds.length() > 0)
			nCount++;

		// teacher
		String teacherIds = getSendTeacherIds();
		if (teacherIds.length() > 0)
			nCount++;

		// teacher group
		String teacherIdsInGroup = MsgGroup.getTeacherIds();
		if (teacherIdsInGroup.length() > 0)
			nCount++;

		// student group
		String studentIdsInGroup = MsgGroup.getStudentIds();
		if (studentIdsInGroup.length() > 0)
			nCount++;

		return nCount;
	}

	public void disSelectSendList() {
		// Student selections are cleared only for teacher accounts; teachers are cleared in both
		// branches.
		if (DataProvider.getInstance().isTeacherAccount()) {
			ClassModel.getInstance().disSelStudentList();
			disSelSendTeacherList();
		} else {
			disSelSendTeacherList();
		}
		MsgGroup.disSelectedAll();
	}

	public String sendMessage(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String sendMsg;
		// Parent and whole-school or grade sends each make a single request. Every other type,
		// including both class-based leader values (4) and teacher-directed values, goes to the
		// fan-out below.
		if (mSendingListType == SL_PARENT) {
			sendMsg = SendMessageFromParentsToTeacher(msgContent, attachmentIds, needResponse);
		}
		else if(mSendingListType == SL_SCHOOL_LEADER_TO_ALL_PARENT) {
			sendMsg = SendMessageFromLeaderToAllParents(msgContent, attachmentIds, needResponse);
		}
		else if(mSendingListType == SL_SCHOOL_LEADER_TO_PARENT_WITH_GRADE || mSendingListType == SL_GRADE_HEADER_TO_ALL_PARENT) {
			sendMsg = SendMessageToGradeParents(msgContent, attachmentIds, needResponse);
		}
		else {
			// Tries each of the five categories in turn; a failed one does not stop the others.
			int successCount = 0;

			if (sendMessageToClass(msgContent, attachmentIds, needResponse))
				successCount++;

			if (sendMessageToStudents(msgContent, attachmentIds, needResponse))
				successCount++;

			if (sendMessageToTeachers(msgContent, attachmentIds, needResponse))
				successCount++;

			if (sendMessageToGroupTeachers(msgContent, attachmentIds, needResponse))
				successCount++;

			if (sendMessageToGroupStudents(msgContent, attachmentIds, needResponse))
				successCount++;

			// For example, with classes and teachers selected, getSendTypeCount is 2; if only the
			// class send succeeds, successCount is 1 and the retry text is returned.
			if (successCount == 0)
				sendMsg = "发送列表为空";
			else if (successCount == getSendTypeCount())
				sendMsg = "发送成功";
			else
				sendMsg = "发送失败，请重试";
		}

		return sendMsg;
	}

	private String SendMessageFromParentsToTeacher(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String sendMsg;
		String teacherIds = getSendTeacherIds();
		// Parents send only to teachers in teacherListToSend; a JSON parse error is reported as a
		// failure, like a non-zero errcode.
		if (teacherIds.length() == 0) {
			sendMsg = "发送列表为空";
		} else {
			String strResult = HttpApi.sendMessage(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "parent", "teacher", "", teacherIds,
					msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if (json.getString("errcode").equals("0")) {
					sendMsg = "发送成功";
				} else
					sendMsg = "发送失败，请重试";
			} catch (JSONException e) {
				e.printStackTrace();
				sendMsg = "发送失败，请重试";
			}
		}
		return sendMsg;
	}
	
	//获取所有选中的年级组ID
	private String getSelectedGradeGroupIds() {
		String selectedGradeGroupIds = "";
		// Joins, with commas, the ids of the grade groups flagged as selected; for example, groups
		// A and C selected out of A, B and C gives "A,C".
		ArrayList<GradeGroup> gradeGroupList = ClassModel.getInstance().getAllGradeGroup();
		for(int i = 0; i < gradeGroupList.size(); i++) {
			GradeGroup gradeGroup = gradeGroupList.get(i);
			if(gradeGroup.isSelected) { //isSelected在选年级组的时候进行的是选年级组操作，而非年级，因此差异于 isSomeGradeSelected
				if(selectedGradeGroupIds.length()==0)
					selectedGradeGroupIds = gradeGroup.getGradeGroupId();
				else {
					selectedGradeGroupIds += ",";
					selectedGradeGroupIds += gradeGroup.getGradeGroupId();
				}
			}
		}
		return selectedGradeGroupIds;
	}
	
	private String SendMessageFromLeaderToAllParents(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String sendMsg;
		String gradeGroupIds = getSelectedGradeGroupIds();
		
		// With no grade group selected, no request is made and a not-selected text is returned.
		if(gradeGroupIds.length() == 0) {
			sendMsg = "未选定年级组";
		} else {
			String strResult = HttpApi.sendMessageToAllParents(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher",
					"schoolparent", gradeGroupIds, msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if(json.getString("errcode").equals("0"))
					sendMsg = "发送成功";	
				else
					sendMsg = "发送失败，请重试";
			} catch (JSONException e) {
				e.printStackTrace();
				sendMsg = "发送失败，请重试";
			}
		}
		return sendMsg;
	}
	
	//获取所有选中的年级ID
	private String getSelectedGradeIds() { //逗号间隔的年级ID
		String selectedGradeIds = "";
		// Each group's contribution can itself be a list; if the first group yields "g1,g2" and
		// the second "g5", the result is "g1,g2,g5".
		ArrayList<GradeGroup> gradeGroupList = ClassModel.getInstance().getAllGradeGroup();
		for(int i = 0; i < gradeGroupList.size(); i++) {
			GradeGroup gradeGroup = gradeGroupList.get(i);
			if(gradeGroup.isSomeGradeSelected()) {
				if(selectedGradeIds.length() == 0)
					selectedGradeIds = gradeGroup.getSelectedGradesId();
				else{
					selectedGradeIds += ",";
					selectedGradeIds += gradeGroup.getSelectedGradesId();
				}
			}
		}
		return selectedGradeIds;
	}
	
	/**
	 * Serves both the school-leader grade type and the grade-header all-parents type, since
	 * sendMessage sends both here.
	 */
	private String SendMessageToGradeParents(String msgContent, ArrayList<String> attachmentIds, boolean needResponse) {
		String sendMsg;
		String gradeIds = getSelectedGradeIds();
		if(gradeIds.length() == 0) {
			sendMsg = "未选定年级";
		} else {
			String strResult = HttpApi.sendMessageToGradeParents(DataProvider.getInstance().getActiveLoginId(), DataProvider.getInstance().getActiveUserId(), "teacher",
					"gradeparent", gradeIds, msgContent, "", attachmentIds, needResponse);
			try {
				JSONObject json = new JSONObject(strResult);
				if(json.getString("errcode").equals("0"))
					sendMsg = "发送成功";	
				else
					sendMsg = "发送失败，请重试";
			} catch (JSONException e) {
				e.printStackTrace();
				sendMsg = "发送失败，请重试";
			}
		}
		return sendMsg;
	}
	
	private Teacher getFirstSelectedTeacherInSendMessageList() {
		Teacher teacher;
		// Returns null when nothing is selected; the only caller reaches this after counting
		// exactly one selected teacher, so a match exists there.
		for(int i=0; i<teacherListToSend.size(); i++) {
			teacher = teacherListToSend.get(i);
			if(teacher.selected)
				return teacher;
		}
		return null;
	}

	public String getSendMessageUserDesc() {
		String sendTo = "";
		if (DataProvider.getInstance().isTeacherAccount()) {
			if (ClassModel.getInstance().classList != null) {
				for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
					SchoolClass schoolClass = ClassModel.getInstance().classList.get(i);
					// A fully selected class shows its name, a class with one picked student shows
					// that student's name, and a class with several picked students shows its name
					// plus a partial marker.
					if (schoolClass.isSelected()) {
						sendTo += schoolClass.className;
						sendTo += " ";
					} else if (schoolClass.selectedStudentCount() == 1) {
						sendTo += schoolClass.getFirstSelectedStudent().getStudentName();
						sendTo += " ";
					} else if (schoolClass.selectedStudentCount() > 1) {
						sendTo += schoolClass.className;
						sendTo += "(部分)";
						sendTo += " ";
					}
				}
			}

			int nSelectedCount = 0;
			if (teacherListToSend != null) {
				for (int i = 0; i < teacherListToSend.size(); i++) {
					Teacher teacher = teacherListToSend.get(i);
					if (teacher.selected)
						nSelectedCount++;
				}
			}

			if (nSelectedCount > 0) {
				// All teachers selected gives an all-staff label, one gives that teacher's name,
				// and several give a partial-staff label.
				if (nSelectedCount == teacherListToSend.size()) {
					sendTo += "全体教职工";
				} else if (nSelectedCount == 1) {
					sendTo += getFirstSelectedTeacherInSendMessageList().getTeacherName();
				} else {
					sendTo += "教职工(部分)";
				}
			}

			if (MsgGroup.isSelected()) {
				if (sendTo.length() > 0)
					sendTo += " ";
				sendTo += MsgGroup.getSelectedDesc();
			}
		} else {
			// For non-teacher accounts the loop keeps overwriting, so the last selected teacher's
			// name wins; with none selected the result is "".
			if (teacherListToSend != null) {
				for (int i = 0; i < teacherListToSend.size(); i++) {
					Teacher teacher = teacherListToSend.get(i);
					if (teacher.selected)
						sendTo = teacher.getTeacherName();
				}
			}
		}
		return sendTo;
	}

	public void clearSendTeacherList() {
		// Unlike disSelSendTeacherList, this does not check for a null list and leaves MsgGroup
		// selections as they are.
		for (int i = 0; i < teacherListToSend.size(); i++) {
			Teacher teacher = teacherListToSend.get(i);
			teacher.selected = false;
		}
	}

	public boolean selectMessageReceiverForSend(Msg msg) {
		// Clears every selection first, so that after a true result the sender is the only
		// recipient.
		ClassModel.getInstance().disSelStudentList();
		disSelSendTeacherList();

		if (ClassModel.getInstance().classList != null) {
			for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
				SchoolClass schoolClass = ClassModel.getInstance().classList.get(i);
				// Students are searched before teachers, and the first id match wins; the set
				// calls put back the same objects they read.
				for (int j = 0; j < schoolClass.studentList.size(); j++) {
					Student student = schoolClass.studentList.get(j);
					if (student.studentId.equals(msg.fromUserId)) {
						student.selected = true;
						schoolClass.studentList.set(j, student);
						ClassModel.getInstance().classList.set(i, schoolClass);
						return true;
					}
				}
			}
		}

		if (teacherListToSend != null) {
			for (int i = 0; i < teacherListToSend.size(); i++) {
				Teacher teacher = teacherListToSend.get(i);
				if (teacher.teacherId.equals(msg.fromUserId)) {
					teacher.selected = true;
					teacherListToSend.set(i, teacher);
					return true;
				}
			}
		}

		// The sender is in neither list, so everything stays deselected.
		return false;
	}
	
	
	//mSendingListType == SL_GRADE_HEADER_TO_ALL_PARENT
	void selectAllGradeForSendList() {
		// Marks every grade group for sending; it is used when a grade header picks all parents.
		ArrayList<GradeGroup> gradeGroupList = ClassModel.getInstance().getAllGradeGroup();
		for(int i = 0; i < gradeGroupList.size(); i++) {
			GradeGroup gradeGroup = gradeGroupList.get(i);
			gradeGroup.selectForSendList();
		}
	}
	
	void selectedAllClassForSendList() {
		if (ClassModel.getInstance().classList != null) {
			for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
				SchoolClass schoolClass = ClassModel.getInstance().classList.get(i);
					schoolClass.selectAll();
			}
		}
	}
	
	public void selectLeaderSendList(boolean []selectedFlags) {
		// The description is rebuilt from scratch on each call and only student selections are
		// cleared first; the names are joined with spaces.
		sendingListDesc = "";
		ClassModel.getInstance().disSelStudentList();
		switch (mSendingListType) {

		case SL_GRADE_HEADER_TO_ALL_PARENT:
			// Only the first flag is read here, because the grade-header option covers the whole
			// grade.
			if(selectedFlags[0]) {
				selectAllGradeForSendList();
				sendingListDesc = "全年级家长";
			}
			break;

		case SL_SCHOOL_LEADER_TO_ALL_PARENT:
			ArrayList<GradeGroup> gradeGroupList = ClassModel.getInstance().getAllGradeGroup();
			for(int i = 0; i < gradeGroupList.size(); i++) {
				GradeGroup gradeGroup = gradeGroupList.get(i);
				// The flags are indexed in parallel with the grade group list, so the array must
				// be at least that long. For example, flags {true,false,true} over groups A, B and
				// C select A and C and give "A C".
				if(selectedFlags[i]) {
					gradeGroup.selectForSendList();
					if(sendingListDesc.length() == 0)
						sendingListDesc = gradeGroup.groupName;
					else {
						sendingListDesc += " ";
						sendingListDesc += gradeGroup.groupName;
					}
				}
			}
			break;
			
		case SL_SCHOOL_LEADER_TO_PARENT_WITH_GRADE:
			// The flags are indexed in parallel with ClassModel's grade list.
			ArrayList<Grade> grades = ClassModel.getInstance().getAllGrade();
			for(int i = 0; i < grades.size(); i++) {
				Grade grade = grades.get(i);
				if(selectedFlags[i]) {
					grade.selectForSendList();
					if(sendingListDesc.length() == 0)
						sendingListDesc = grade.getGradeName();
					else {
						sendingListDesc += " ";
						sendingListDesc += grade.getGradeName();
					}
				}
			}	
			break;
			
		case SL_SCHOOL_LEADER_TO_PARENT_WITH_CLASS:
			ArrayList<SchoolClass> classList = ClassModel.getInstance().classList;
			if (classList != null) {
				for (int i = 0; i < ClassModel.getInstance().classList.size(); i++) {
					SchoolClass schoolClass = classList.get(i);
					// The flags are indexed in parallel with classList; each flagged class has all
					// its students selected.
					if (selectedFlags[i]) {
						schoolClass.selectAll();
						if (sendingListDesc.length() == 0)
							sendingListDesc = schoolClass.className;
						else {
							sendingListDesc += " ";
							sendingListDesc += schoolClass.className;
						}
					}
				}
			}
			break;
				
		default:
			break;
		}
	}

}
