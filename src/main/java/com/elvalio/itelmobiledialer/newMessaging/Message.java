/*
 * Holds one instant message or SIP response as the worker parses it and keeps it in its queue;
 * setters fill the fields, and the worker and the tests in this package read the package-private
 * fields directly. Being Serializable lets the whole queue be written to a file and read back in a
 * later run.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One entry of the message queue. Serializable, as the worker saves the queue with
 * ObjectOutputStream.
 */
public class Message implements Serializable {
	/**
	 * Kept fixed so a queue saved earlier still deserializes; a different value makes reading that
	 * file fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public enum MessageType {
		IM_SEND, IM_RECEIVE, IM_100_TRYING, IM_ACK_SEND, IM_ACK_RECV, IM_200_OK_RECV, IM_404_NOT_FOUND,
		IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_SUBSCRIBE_RECV, IM_GROUP_UPDATE_SEND, IM_GROUP_UPDATE_RECV
	}

	public enum MessageStatus {
		IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE,
		IM_GROUP_QUERY, IM_GROUP_LEAVE
	}

	String callID;
	String fromUser;
	String user;
	String fromTag;
	String toTag;
	String branch;
	String msgContent;
	long timeStamp;
	int sequenceNumber;
	MessageType msgType;
	MessageStatus msgStatus;
	/**
	 * These default to empty, so a message without group headers reads as empty rather than null.
	 */
	String groupId = "";
	String groupName = "";
	String groupMembers;
	/**
	 * Stays false until the worker marks the entry done; the tests expect a newly queued IM to be
	 * saved with false.
	 */
	boolean isSuccessful;

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;
	}

	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setMsgType(MessageType msgType) {
		this.msgType = msgType;
	}

	public void setMsgStatus(MessageStatus msgStatus) {
		this.msgStatus = msgStatus;
	}

	public MessageStatus getMsgStatus() {
		return msgStatus;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupMembers(String groupMembers) {
		this.groupMembers = groupMembers;
	}
}
