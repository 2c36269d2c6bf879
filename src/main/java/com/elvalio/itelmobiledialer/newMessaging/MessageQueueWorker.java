/*
 * Keeps a queue of instant-message Message objects, each identified by its call ID, saves it to an
 * app-private file and reloads it on construction. parseMessage pulls SIP header values out of a
 * raw buffer and either finds the queued Message with the same Call-ID or builds a new one.
 * Depending on the message type, it then marks that Message done, or queues it with isSuccessful
 * false and starts this thread. run repeatedly copies the queue and, on each pass, marks one
 * unfinished message as successful. The worker thread and callers of parseMessage share
 * messageQueue, so iteration always goes over a copied list.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MessageQueueWorker extends Thread {
	/**
	 * Holds Message objects in arrival order with the newest at the end; a synchronized list is
	 * created when nothing could be loaded from the file.
	 */
	private List messageQueue;
	private MultiPartAssembler multiPartAssembler;
	/**
	 * Separate count of queued messages, kept in step with the list by enqueueMessage only.
	 */
	private int currentSize;
	private Context context;
	private SIPProvider sipProvider;
	/**
	 * Static, so the cap is shared by all instances; it grows when the loaded queue is larger than
	 * 100 and is adjusted in enqueueMessage.
	 */
	private static int maxQueueSize = 100;

	/**
	 * Written by stopProcessor on a caller thread and read by the run loop on this thread, hence
	 * volatile.
	 */
	private volatile boolean running = false;

	private ByteArray partInfoBuffer = new ByteArray();

	/**
	 * Both buffers are reused by every parseMessage call; that method is synchronized, so two
	 * calls never work on them at once.
	 */
	ByteArray valueBuffer = new ByteArray(1400);
	ByteArray scratchBuffer = new ByteArray(1400);

	public MessageQueueWorker(Context context, SIPProvider sipProvider) {
		this.context = context;
		multiPartAssembler = new MultiPartAssembler();
		this.sipProvider = sipProvider;
		// The file holds one serialized object, not text. Any failure, such as the file not
		// existing yet, is printed and leaves messageQueue null.
		try (FileInputStream fis = this.context.openFileInput("MSG_QUEUE.txt");
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			messageQueue = (List) ois.readObject();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (messageQueue == null)
			messageQueue = Collections.synchronizedList(new ArrayList());
		currentSize = messageQueue.size();
		// Example: if 130 messages are loaded, the cap becomes 130, so the first enqueue does not
		// trim immediately.
		if (currentSize > maxQueueSize)
			maxQueueSize = currentSize;
	}

	/**
	 * Matches on callID and returns the first hit. For an existing message, only a non-empty
	 * groupId is applied and the other arguments are ignored. A new message is returned without
	 * being added to the queue. groupId and groupName must be non-null because length() is called
	 * on them.
	 */
	private Message findOrCreateMessage(String fromUser, String user,
										String fromTag, String toTag, String branch, String callId,
										String msgContent, long timeStamp, int sequenceNumber,
										MessageType msgType, MessageStatus msgStatus, String groupId, String groupName, String members) {
		Message message = null;
		// Iterates over a copy because the worker thread may change the list, and iterating a
		// synchronized list directly would need a manual lock.
		Iterator<Message> iterator = new ArrayList<Message>(messageQueue).iterator();
		while (iterator.hasNext()) {
			Message candidate = iterator.next();
			if (candidate.callID.equals(callId)) {
				message = candidate;
				break;
			}
		}

		if (message == null) {
			message = new Message();
			message.setCallID(callId);
			message.setFromUser(fromUser);
			message.setFromTag(fromTag);
			message.setMsgContent(msgContent);
			message.setSequenceNumber(sequenceNumber);
			message.setTimeStamp(timeStamp);
			message.setToTag(toTag);
			message.setMsgType(msgType);
			message.setBranch(branch);
			message.setUser(user);
			if (groupId.length() != 0)
				message.setGroupId(groupId);
			if (groupName.length() != 0)
				message.setGroupName(groupName);
			message.setGroupMembers(members);
			// With a null status, the Message keeps whatever status it started with.
			if (msgStatus != null)
				message.setMsgStatus(msgStatus);
		} else {
			if (groupId.length() != 0)
				message.setGroupId(groupId);
		}
		return message;
	}

	/**
	 * Moves a message with the same callID to the end by removing it and adding the new one, trims
	 * finished messages when full, persists the list and wakes the worker.
	 */
	private void enqueueMessage(Message message) {
		boolean isOntheQueue = false;
		String callId = message.callID;
		int i = 0;
		for (int size = messageQueue.size(); i < size; i++) {
			Message queuedMessage = (Message) messageQueue.get(i);
			if (queuedMessage.callID.equals(callId)) {
				isOntheQueue = true;
				break;
			}
		}
		if (isOntheQueue) {
			messageQueue.remove(i);
			currentSize--;
		} else {
			// -1 is only used by the log line below to show that the message was new.
			i = -1;
		}
		// Example: size 100 and cap 100. The first successful message from the front is removed
		// (size 99, below 100, stop), and the cap becomes 99. After the add, the size is 100 and
		// the cap becomes 100. If no message is successful, nothing is removed and the cap climbs
		// to 101.
		if (currentSize >= maxQueueSize) {
			for (int j = 0; j < messageQueue.size(); ++j) {
				Message tempMsg = (Message) messageQueue.get(j);
				if (tempMsg.isSuccessful) {
					// The decrement re-checks the same index, because the remove shifts later
					// entries down.
					messageQueue.remove(j--);
					currentSize--;
					if (currentSize < 100)
						break;
				}
			}
			maxQueueSize = currentSize;
		}
		currentSize++;
		messageQueue.add(message);
		if (currentSize > maxQueueSize)
			maxQueueSize = currentSize;
		saveQueue();
		// Cuts short the worker's one-second sleep so the new entry is looked at sooner.
		this.interrupt();

		Log.i("ozric", "bal sal queue size " + maxQueueSize + " crnt size " + currentSize
				+ " exists " + i);
	}

	/**
	 * A Thread can be started only once; the NEW check means that after a stop the thread is
	 * terminated and is never restarted.
	 */
	private synchronized void startProcessor() {
		if (!running && getState() == State.NEW) {
			running = true;
			start();
			Log.i("ozric", "ozric here startMessageProcessor");
		}
	}


	/**
	 * Each block below resets the shared buffers, then reads the text after a header name from
	 * dataBuffer. Returns null for an unmatched 100 Trying or an ACK for an unknown call;
	 * otherwise returns the found or new Message and makes sure the worker is running.
	 */
	public final synchronized Message parseMessage(ByteArray dataBuffer,
											 int sequenceNumber, MessageType msgType, MessageStatus msgStatus) {
		boolean isExisting = false;
		String callId, fromTag, toTag, branch, fromUser, toUser, msgContent, groupId, groupName, groupMembers;
		long timeStamp;

		valueBuffer.reset();
		scratchBuffer.reset();

		////////get the call-id///////////////////////////////////
		{
			dataBuffer.getStrValueUptoSlashR("Call-ID: ", valueBuffer, 150);
			callId = valueBuffer.toString();
		}

		///////get the from-tag///////////////////////////////////
		{
			valueBuffer.reset();
			scratchBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("From:", valueBuffer, 500);
			// The tag is searched only inside the From header value just read, not in the whole
			// message.
			valueBuffer.getStrValueUptoSlashR("tag=", scratchBuffer, 74);
			fromTag = scratchBuffer.toString();
		}

		////////get the to-tag///////////////////////////////////
		{
			valueBuffer.reset();
			scratchBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("To:", valueBuffer, 500);
			valueBuffer.getStrValueUptoSlashR("tag=", scratchBuffer, 74);
			// Without a To tag, one is built from "555" extended twice by SIPProvider.extendTag.
			if (scratchBuffer.isEmpty()) {
				scratchBuffer.append("555");
				SIPProvider.extendTag(scratchBuffer);
				SIPProvider.extendTag(scratchBuffer);
			}
			toTag = scratchBuffer.toString();
		}

		///////////get branch//////////////////////////////////
		{
			valueBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("branch=", valueBuffer, 99);
			branch = valueBuffer.toString();
		}


		/////////////get timestamp///////////////////////////////////
		{
			valueBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("Timestamp: ", valueBuffer, 150);
			// A missing or unparsable Timestamp falls back to the current time.
			if (valueBuffer.isEmpty())
				timeStamp = System.currentTimeMillis();
			else {
				try {
					timeStamp = Long.parseLong(valueBuffer.toString().trim());
				} catch (NumberFormatException exception) {
					timeStamp = System.currentTimeMillis();
				}
			}
		}

		/////////////get message content///////////////////////////////////
		{
			scratchBuffer.reset();
			// The body follows the first blank line and is decoded as UTF-8, with the platform
			// charset as a fallback.
			dataBuffer.getStrValueUptoSlashR("\r\n\r\n", scratchBuffer, 1000);
			try {
				msgContent = new String(scratchBuffer.getBytes(), "UTF-8");
			} catch (Exception e) {
				msgContent = new String(scratchBuffer.getBytes());
			}
		}

		////////get the to user///////////////////////////////////
		{
			valueBuffer.reset();
			scratchBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("To: <sip:", valueBuffer, 150);
			// The user is the part of the value before the @ sign.
			int atIndex = valueBuffer.iTelStrstr("@");
			scratchBuffer.append(valueBuffer, atIndex);
			toUser = scratchBuffer.toString();
		}
		///////get from user/////////////////////
		{
			valueBuffer.reset();
			scratchBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("From: <sip:", valueBuffer, 150);
			int atIndex = valueBuffer.iTelStrstr("@");
			scratchBuffer.append(valueBuffer, atIndex);
			fromUser = scratchBuffer.toString();
		}
		{
			valueBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("X-GroupID: ", valueBuffer, 150);
			groupId = valueBuffer.toString();
		}
		{
			valueBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("Subject: ", valueBuffer, 150);
			groupName = valueBuffer.toString();
		}
		{
			valueBuffer.reset();
			dataBuffer.getStrValueUptoSlashR("X-Members: ", valueBuffer, 1000);
			groupMembers = valueBuffer.toString();
		}
		// Must be checked before findOrCreateMessage, because a new message only reaches the queue
		// later, through enqueueMessage.
		Iterator<Message> iterator = new ArrayList<Message>(messageQueue).iterator();
		while (iterator.hasNext()) {
			Message m = iterator.next();
			if (m.callID.equals(callId)) {
				isExisting = true;
			}
		}

		Message msg = findOrCreateMessage(fromUser, toUser, fromTag, toTag, branch,
				callId, msgContent, timeStamp, sequenceNumber, msgType, msgStatus, groupId, groupName, groupMembers);

		switch (msgType) {
			// Accepted only for a message already queued as IM_SEND, which is then marked as done.
			case IM_100_TRYING:
				if (isExisting == false) {
					return null;
				} else if (isExisting == true && msg.msgType != MessageType.IM_SEND)
					return null;
				else {
					msg.msgType = MessageType.IM_100_TRYING;
					msg.isSuccessful = true;
				}
				Log.i("ozric", "ozric noob got " + msgType + " for " + msg.msgContent + " caller id " + msg.callID);
				break;

			case IM_ACK_RECV:
				// Set before the check, but a new message is dropped by the null return anyway.
				msg.isSuccessful = true;

				if (isExisting == false) {
					return null;
				}
				Log.i("ozric", "ozric noob got ack for " + msg.msgContent + " caller id " + msg.callID);
				break;

			case IM_RECEIVE:
				if (!isExisting) {
					// For a multipart IM, the header value has the form current/total. For
					// example, "2/3" gives part 2 of 3, while "4/3", negative numbers or text
					// reset both to 0.
					if (dataBuffer.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
						partInfoBuffer.reset();
						new ByteArray(dataBuffer).getStrValueUptoSlashR("X-iTelMultiPartIM: ", partInfoBuffer, 1000);
						String strPartInfo[] = partInfoBuffer.toString().split("/");
						int totalPart = 0, currentPart = 0;
						if (strPartInfo.length == 2) {
							try {
								currentPart = Integer.parseInt(strPartInfo[0]);
								totalPart = Integer.parseInt(strPartInfo[1]);
							} catch (NumberFormatException exception) {
								currentPart = 0;
								totalPart = 0;
							}
							if (currentPart < 0 || totalPart < 0 || currentPart > totalPart) {
								currentPart = 0;
								totalPart = 0;
							}
						}
						// The local callId becomes the assembler key built from the call ID and
						// timestamp; msg.callID itself stays unchanged.
						callId = multiPartAssembler.buildKey(
								callId, timeStamp);
						multiPartAssembler.storePart(timeStamp, currentPart,
								msgContent, callId);
						msg.msgContent = multiPartAssembler
								.assemble(timeStamp);
						multiPartAssembler.finishPart(timeStamp,
								totalPart);
					}
					Log.i("ozric", "from tobin " + timeStamp + " " + callId);
				}
				// Received messages stay unfinished so that the worker loop picks them up.
				msg.isSuccessful = false;
				enqueueMessage(msg);
				Log.i("ozric", "ozric noob got message" + msg.msgContent + " caller id " + msg.callID);
				break;

			case IM_200_OK_RECV:

				// Group operations are simply marked done. Any other status turns the message into
				// an IM_ACK_SEND entry for the worker.
				if (msg.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
					valueBuffer.reset();
					if (dataBuffer.getStrUptoSlashR("X-GroupCreator: ", valueBuffer, 150)) {
						valueBuffer.forward("X-GroupCreator: ".length());
						valueBuffer.toString().equals(sipProvider.getUserName());
					}
					msg.isSuccessful = true;
				} else {
					msg.msgType = MessageType.IM_ACK_SEND;
					msg.isSuccessful = false;
					enqueueMessage(msg);
					Log.i("ozric", "ozric noob got " + msgType + " for " + msg.msgContent + " caller id " + msg.callID);
				}
				break;

			case IM_404_NOT_FOUND:

				// Same handling as the 200 OK case, except that a group query here only sets the
				// flag.
				if (msg.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else if (msg.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
					if (!msg.isSuccessful)
						msg.isSuccessful = true;
				} else {
					msg.msgType = MessageType.IM_ACK_SEND;
					msg.isSuccessful = false;
					enqueueMessage(msg);
					Log.i("ozric", "ozric noob got " + msgType + " for " + msg.msgContent + " caller id " + msg.callID);
				}
				break;

			case IM_GROUP_SUBSCRIBE_RECV:
				// Queued first, so a repeated subscribe for the same call ID replaces the earlier
				// queue entry.
				msg.isSuccessful = false;
				enqueueMessage(msg);
				if (msg.getMsgStatus() != MessageStatus.IM_GROUP_LEAVE && !isExisting) {
					if (msg.getGroupName().length() != 0) {
						msg.getGroupName();
					}
				}
				break;

			case IM_GROUP_UPDATE_RECV:
				msg.isSuccessful = false;
				enqueueMessage(msg);
				break;
			default:
				break;

		}
		// Reached on every path that returns a message; repeated calls are no-ops once the thread
		// has started.
		startProcessor();
		return msg;
	}

	/**
	 * Rewrites the whole file with the current list. Errors are only printed, so the file may lag
	 * behind memory.
	 */
	private void saveQueue() {
		{
			try (ObjectOutputStream oos = new ObjectOutputStream(
						context.openFileOutput("MSG_QUEUE.txt",
								Context.MODE_PRIVATE))) {
				oos.writeObject(messageQueue);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Interrupts the thread so that a pending sleep ends, waits for run to return, then saves the
	 * final flag states. Because this is synchronized like parseMessage, nothing is enqueued
	 * during the join.
	 */
	public final synchronized void stopProcessor() {
		if (running) {
			running = false;
			this.interrupt();
			try {
				join();
			} catch (InterruptedException ignored) {
			}
			saveQueue();
			Log.i("ozric", "ozric here stopMessageProcessor");
		}
	}

	@Override
	public final void run() {
		running = true;
		while (running) {
			// The snapshot holds the same Message objects, so flag changes below affect the queued
			// entries too.
			List list = new ArrayList(messageQueue);
			Log.i("ozric", "ozric pro p");

			for (int i = list.size() - 1; i >= 0; i--) {
				if (!SIPProvider.skipMessageDelay)
					try {
						// An interrupt from enqueueMessage or stopProcessor lands here; it is
						// printed, and the current entry is still processed.
						sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				Message m = (Message) list.get(i);
				if (m.isSuccessful == false) {
					Log.i("ozric", "ozric pro processesing " + m.msgType + " for " + m.msgContent + " caller id " + m.callID);
					switch (m.msgType) {
						case IM_GROUP_UPDATE_RECV:
							Log.i("ozric", "ozric noob was here " + m.callID);
							break;
						case IM_RECEIVE:
							Log.i("ozric", "ozric noob sending ok for " + m.msgContent + " caller id " + m.callID);
							break;
						case IM_SEND:
							Log.i("ozric", "ozric noob sending " + m.getMsgContent() + " caller id " + m.callID);
							break;
						case IM_ACK_SEND:
							Log.i("ozric", "ozric noob sending ack for " + m.msgContent + " caller id " + m.callID);
							m.isSuccessful = true;
							break;
						case IM_GROUP_SUBSCRIBE_RECV:
							Log.i("ozric", "ozric noob sending ok for " + m.msgContent + " caller id " + m.callID);
							m.isSuccessful = true;
							break;
						case IM_GROUP_SUBSCRIBE_SEND:
							Log.i("ozric", "ozric noob sending " + m.getMsgContent() + " caller id " + m.callID);
							break;
						case IM_GROUP_UPDATE_SEND:
							Log.i("ozric", "ozric noob sending ack for " + m.msgContent + " caller id " + m.callID);
							break;

						default:
							break;
					}
					Log.i("ozric", "ozric noob sending ack for " + m.msgContent + " caller id " + m.callID);
					m.isSuccessful = true;
					// Exits the for loop, not the switch, so at most one message is finished per
					// pass before a fresh snapshot is taken.
					break;
				}
			}
		}
	}






}
