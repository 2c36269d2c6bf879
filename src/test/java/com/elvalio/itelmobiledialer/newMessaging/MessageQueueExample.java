/*
 * Runs the worker over raw SIP files instead of live traffic and prints each parsed message's
 * fields, then stops the worker and prints the queue it saved to MSG_QUEUE.txt. The file name
 * gives the message type and an optional status. The file's position in sorted order gives the
 * sequence number.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;

import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The example: plays the SIP layer's part. Hands each raw SIP message of a folder (system property
 * "messages", default "examples"), named NN-TYPE.sip or NN-TYPE-STATUS.sip, to the worker in name
 * order, then stops it and prints the saved queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MessageQueueWorker worker = new MessageQueueWorker(context, new SIPProvider("alice"));
		// Set after the worker exists but before any message, so its thread skips the one-second
		// wait on each entry.
		SIPProvider.skipMessageDelay = true;
		File[] files = new File(System.getProperty("messages", "examples")).listFiles((dir, name) -> name.endsWith(".sip"));
		// Sorting by name orders the files by their numeric prefix, as long as the prefixes all
		// have the same width.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			// "03-IM_RECEIVE-IM_GROUP_CREATE.sip" splits into 03, IM_RECEIVE and IM_GROUP_CREATE;
			// valueOf throws on a type or status that is not an enum constant.
			String[] name = files[i].getName().replace(".sip", "").split("-");
			MessageStatus status = name.length > 2 ? MessageStatus.valueOf(name[2]) : null;
			String text = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
			Message m = worker.parseMessage(new ByteArray().append(text), i + 1, MessageType.valueOf(name[1]), status);
			System.out.println(files[i].getName() + " -> " + (m == null ? "null" : "callID=" + m.callID
					+ " from=" + m.fromUser + ";tag=" + m.fromTag + " to=" + m.user + ";tag=" + m.toTag
					+ " branch=" + m.branch + " timeStamp=" + m.timeStamp + " seq=" + m.sequenceNumber
					+ " type=" + m.msgType + " status=" + m.getMsgStatus() + " groupId=" + m.groupId
					+ " subject=" + m.getGroupName() + " members=" + m.groupMembers
					+ " successful=" + m.isSuccessful + " content=\"" + m.msgContent + "\""));
		}
		// Gives the worker's thread time to go over the queue before it is stopped.
		Thread.sleep(1000);
		worker.stopProcessor();
		System.out.println("Saved queue (MSG_QUEUE.txt):");
		ObjectInputStream in = new ObjectInputStream(context.openFileInput("MSG_QUEUE.txt"));
		for (Message m : (List<Message>) in.readObject())
			System.out.println("  " + m.callID + " " + m.msgType + " successful=" + m.isSuccessful + " \"" + m.msgContent + "\"");
		in.close();
	}
}
