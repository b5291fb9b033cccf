/*
 * Plain data holder for one sent or received message; every String field starts as "", and
 * attachmentIds starts as null.
 */
package com.ixritor.s2p.model;

import java.util.ArrayList;

/*
 * 发送、接收的消息
 */
public class Msg {
	// 消息唯一标识
	public String msgId = "";
	
	// 英文消息类型
	public static final String TYPE_ALL = "ALL";
	public static final String TYPE_CARD = "card";
	public static final String TYPE_SCORE = "score";
	public static final String TYPE_NOTICE = "notice";

	// 消息学校名
	public String schoolName = "";
	
	// 发信人ID
	public String fromUserId = "";

	// 消息发送人，显示名称
	public String fromUserName = "";
	
	// 消息接受人，显示名称
	public String toUserName = "";
	
	// 消息内容
	public String msgContent = "";
	
	// 消息类型
	public String msgType = "";
	
	// 消息发送时间
	public String msgTime = "";
	
	// 消息已读标志
	public String readFlag = "";
	
	// 附件ID列表
	public ArrayList<String> attachmentIds;
	
	// 需要回执
	public boolean needReceipt = false;
	
	// 回执读取数
	public int receiptCount = 0;
	
	// 附件下载URL
	public String attachmentUrl = "";
	
	public boolean isRead()
	{
		// Only "Y" counts as read, the same value MessageStore writes in setMsgRead and checks in
		// isMsgRead.
		return readFlag.equals("Y");
	}
	
	/**
	 * Copies every field, but attachmentIds is shared rather than copied, so changes to that list
	 * show in both messages.
	 */
	public void CopyFrom(Msg msg) 
	{
		msgId = msg.msgId;
		schoolName = msg.schoolName;
		fromUserName = msg.fromUserName;
		fromUserId = msg.fromUserId;
		toUserName = msg.toUserName;
		msgContent = msg.msgContent;
		msgType = msg.msgType;
		msgTime = msg.msgTime;
		readFlag = msg.readFlag;
		
		attachmentIds = msg.attachmentIds;
		needReceipt = msg.needReceipt;
		receiptCount = msg.receiptCount;
		attachmentUrl = msg.attachmentUrl;
	}
}
