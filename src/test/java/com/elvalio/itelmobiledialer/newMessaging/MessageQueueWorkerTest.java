/*
 * Drives MessageQueueWorker through parseMessage with hand-built SIP text, and checks both the
 * returned Message and the queue saved to MSG_QUEUE.txt. Some tests seed that file first and build
 * a fresh worker, so it starts from a known queue. Others wait for the worker's thread or stop it
 * before reading the file.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Each test hands MessageQueueWorker raw SIP text as the SIP layer would. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueWorkerTest {
	private Context context;
	private MessageQueueWorker worker;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The flag is static, so it is reset here; firstMessageStartsTheWorkerThatHandlesIt turns
		// it on, and without the reset it would carry into later tests.
		SIPProvider.skipMessageDelay = false;
		worker = new MessageQueueWorker(context, new SIPProvider("alice"));
	}

	/** A SIP MESSAGE with the given Call-ID, extra header lines and body, CRLF line ends. */
	private static ByteArray sip(String callId, String body, String... headers) {
		// Every message carries Via branch z9hG4bK1 and From tag f1 for alice, the values the
		// parsing test expects.
		StringBuilder text = new StringBuilder("MESSAGE sip:bob@example.org SIP/2.0\r\n")
				.append("Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\n")
				.append("From: <sip:alice@example.org>;tag=f1\r\n")
				.append("Call-ID: ").append(callId).append("\r\n");
		for (String header : headers)
			text.append(header).append("\r\n");
		// The empty line ends the headers, so the body follows it.
		return new ByteArray().append(text.append("\r\n").append(body).toString());
	}

	private Message parse(MessageType type, MessageStatus status, ByteArray data) {
		// Every call passes sequence number 1.
		return worker.parseMessage(data, 1, type, status);
	}

	private Message receive(String callId, String body, String... headers) {
		return parse(MessageType.IM_RECEIVE, null, sip(callId, body, headers));
	}

	private List<Message> savedQueue() throws Exception {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput("MSG_QUEUE.txt"));
		List<Message> queue = (List<Message>) in.readObject();
		in.close();
		return queue;
	}

	/** Saves a queue as an earlier run would have, then makes the worker that restores it. */
	private void restore(List<Message> queue) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
		out.writeObject(queue);
		out.close();
		// The worker is built after the file is written, because the tests expect a new worker to
		// load the saved queue.
		worker = new MessageQueueWorker(context, new SIPProvider("alice"));
	}

	/**
	 * Waits until the thread that the first message started sleeps in its loop; the first pass
	 * handles the newest pending entry at once.
	 */
	private void awaitLoop() throws InterruptedException {
		// Returns at once unless the thread is RUNNABLE, so it must be called after a message has
		// started the thread.
		while (worker.getState() == Thread.State.RUNNABLE)
			Thread.sleep(10);
	}

	/**
	 * Builds an entry as it would sit in a saved queue, with only Call-ID, type and success set.
	 */
	private static Message queued(String callId, MessageType type, boolean successful) {
		Message message = new Message();
		message.setCallID(callId);
		message.setMsgType(type);
		message.isSuccessful = successful;
		return message;
	}

	@Test
	public void receivedImIsParsedQueuedAndMovedToTheEndWhenRepeated() throws Exception {
		Message msg = receive("abc", "Hi\r\nsecond line", "To: <sip:bob@example.org>;tag=t1",
				"Timestamp: 1234", "X-GroupID: g1", "Subject: Friends", "X-Members: bob,carol");
		assertEquals("abc", msg.callID);
		assertEquals("alice", msg.fromUser);
		assertEquals("f1", msg.fromTag);
		assertEquals("bob", msg.user);
		assertEquals("t1", msg.toTag);
		assertEquals("z9hG4bK1", msg.branch);
		assertEquals(1234, msg.timeStamp);
		// The body keeps only its first line, up to the carriage return.
		assertEquals("Hi", msg.msgContent);
		assertEquals("g1", msg.groupId);
		assertEquals("Friends", msg.getGroupName());
		assertEquals("bob,carol", msg.groupMembers);
		assertEquals(MessageType.IM_RECEIVE, msg.msgType);
		assertFalse(savedQueue().get(0).isSuccessful);

		// Receiving abc again leaves one abc entry, now placed after other, rather than a second
		// copy.
		receive("other", "Yo");
		receive("abc", "Hi");
		List<Message> queue = savedQueue();
		assertEquals(2, queue.size());
		assertEquals("other", queue.get(0).callID);
		assertEquals("abc", queue.get(1).callID);
	}

	@Test
	public void missingHeadersGiveEmptyValues() {
		Message msg = parse(MessageType.IM_RECEIVE, null, new ByteArray().append(
				"MESSAGE sip:bob@example.org SIP/2.0\r\nCall-ID: bare\r\nFrom: <sip:alice@example.org>\r\n\r\nHi"));
		assertEquals("", msg.fromTag);
		assertEquals("", msg.branch);
		assertEquals("", msg.user);
		assertEquals("", msg.groupId);
		assertEquals("", msg.getGroupName());
		// With no Timestamp header, the time stamp is taken near the current time.
		assertTrue(Math.abs(System.currentTimeMillis() - msg.timeStamp) < 60000);
	}

	@Test
	public void multiPartImJoinsThePartsReceivedSoFar() {
		// Parts that share timestamp 77 are joined even across Call-IDs, and each part returns the
		// text joined so far.
		assertEquals("Hello ", receive("p1", "Hello ", "X-iTelMultiPartIM: 1/2", "Timestamp: 77").msgContent);
		assertEquals("Hello world", receive("p2", "world", "X-iTelMultiPartIM: 2/2", "Timestamp: 77").msgContent);
	}

	@Test
	public void multiPartImJoinsInPartOrderAndStartsAfreshAfterTheLastPart() {
		assertEquals("world", receive("p2", "world", "X-iTelMultiPartIM: 2/2", "Timestamp: 88").msgContent);
		assertEquals("Hello world", receive("p1", "Hello ", "X-iTelMultiPartIM: 1/2", "Timestamp: 88").msgContent);
		// A malformed header is a whole message of its own.
		assertEquals("again", receive("p3", "again", "X-iTelMultiPartIM: x/2", "Timestamp: 88").msgContent);
		// Part 3 of 2 finds nothing stored for timestamp 88, because the pair before it completed
		// the set, so it returns only its own text.
		assertEquals("more", receive("p4", "more", "X-iTelMultiPartIM: 3/2", "Timestamp: 88").msgContent);
	}

	@Test
	public void tryingMarksAQueuedSendAsTrying() throws Exception {
		List<Message> queue = new ArrayList<Message>();
		queue.add(queued("s1", MessageType.IM_SEND, false));
		restore(queue);
		// A 100 Trying matches the restored IM_SEND by Call-ID s1.
		Message msg = parse(MessageType.IM_100_TRYING, null, sip("s1", ""));
		assertEquals(MessageType.IM_100_TRYING, msg.msgType);
		assertTrue(msg.isSuccessful);
	}

	@Test
	public void tryingOrAckThatMatchesNoQueuedSendGivesNull() {
		receive("r1", "Hi");
		// r1 is queued as IM_RECEIVE, not IM_SEND, so a Trying for it matches nothing, just like
		// an unknown Call-ID.
		assertNull(parse(MessageType.IM_100_TRYING, null, sip("r1", "")));
		assertNull(parse(MessageType.IM_100_TRYING, null, sip("unknown", "")));
		assertNull(parse(MessageType.IM_ACK_RECV, null, sip("unknown", "")));
	}

	@Test
	public void ackMakesTheQueuedEntrySuccessful() {
		Message msg = receive("a1", "Hi");
		// Checks identity, not equality: the ACK returns the very object that the receive queued.
		assertTrue(parse(MessageType.IM_ACK_RECV, null, sip("a1", "")) == msg);
		assertTrue(msg.isSuccessful);
	}

	@Test
	public void okFinishesGroupOperationsAndTurnsOthersIntoAPendingAck() throws Exception {
		// With a group status, the 200 OK itself comes back successful, and the saved queue below
		// keeps neither entry.
		assertTrue(parse(MessageType.IM_200_OK_RECV, MessageStatus.IM_GROUP_CREATE, sip("g1", "")).isSuccessful);
		assertTrue(parse(MessageType.IM_200_OK_RECV, MessageStatus.IM_GROUP_QUERY,
				sip("g2", "", "X-GroupCreator: alice")).isSuccessful);
		// Without a status, the OK is saved as a pending IM_ACK_SEND, the only entry in the queue.
		parse(MessageType.IM_200_OK_RECV, null, sip("o1", ""));
		List<Message> queue = savedQueue();
		assertEquals(1, queue.size());
		assertEquals("o1", queue.get(0).callID);
		assertEquals(MessageType.IM_ACK_SEND, queue.get(0).msgType);
		assertFalse(queue.get(0).isSuccessful);
	}

	@Test
	public void notFoundFinishesGroupOperationsAndTurnsOthersIntoAPendingAck() throws Exception {
		assertTrue(parse(MessageType.IM_404_NOT_FOUND, MessageStatus.IM_GROUP_UPDATE_ADD, sip("g1", "")).isSuccessful);
		// As with 200 OK, a 404 without a status becomes a pending IM_ACK_SEND.
		parse(MessageType.IM_404_NOT_FOUND, null, sip("n1", ""));
		Message msg = savedQueue().get(0);
		assertEquals("n1", msg.callID);
		assertEquals(MessageType.IM_ACK_SEND, msg.msgType);
		assertFalse(msg.isSuccessful);
	}

	@Test
	public void groupSubscribeAndUpdateAreQueuedPending() throws Exception {
		parse(MessageType.IM_GROUP_SUBSCRIBE_RECV, null, sip("gs", "", "X-GroupID: g7"));
		assertFalse(savedQueue().get(0).isSuccessful);
		// Waits for the thread before the update, so the second parse does not race with the first
		// pass.
		awaitLoop();
		parse(MessageType.IM_GROUP_UPDATE_RECV, null, sip("gu", "", "X-GroupID: g7", "Subject: Team"));
		List<Message> queue = savedQueue();
		assertEquals(2, queue.size());
		assertEquals(MessageType.IM_GROUP_SUBSCRIBE_RECV, queue.get(0).msgType);
		assertEquals(MessageType.IM_GROUP_UPDATE_RECV, queue.get(1).msgType);
		assertFalse(queue.get(1).isSuccessful);
	}

	@Test
	public void firstMessageStartsTheWorkerThatHandlesIt() throws Exception {
		// With the delay off, the thread handles the entry straight away instead of waiting a
		// second.
		SIPProvider.skipMessageDelay = true;
		Message msg = receive("w1", "Hi");
		// Polls at most 100 times every 50 ms, so five seconds in all.
		for (int i = 0; i < 100 && !msg.isSuccessful; i++)
			Thread.sleep(50);
		// Stopping saves the queue, which the next assertion reads back.
		worker.stopProcessor();
		assertTrue(msg.isSuccessful);
		assertTrue(savedQueue().get(0).isSuccessful);
	}

	@Test
	public void stopSavesTheQueueAndANewWorkerRestoresIt() throws Exception {
		receive("k1", "Hi");
		parse(MessageType.IM_ACK_RECV, null, sip("k1", ""));
		awaitLoop();
		// Stopping after the ACK saves k1 as successful; the new worker below reloads that file,
		// and the ACK finds k1 with its content.
		worker.stopProcessor();
		assertTrue(savedQueue().get(0).isSuccessful);
		worker = new MessageQueueWorker(context, new SIPProvider("alice"));
		assertEquals("Hi", parse(MessageType.IM_ACK_RECV, null, sip("k1", "")).msgContent);
	}

	@Test
	public void atTheLimitSuccessfulEntriesLeaveFromTheFront() throws Exception {
		List<Message> queue = new ArrayList<Message>();
		for (int i = 0; i < 120; i++)
			queue.add(queued("q" + i, MessageType.IM_RECEIVE, i < 30));
		restore(queue);
		receive("new", "Hi");
		queue = savedQueue();
		assertEquals(100, queue.size());
		assertEquals("q21", queue.get(0).callID);
		assertEquals("new", queue.get(99).callID);
	}

	@Test
	public void withNoSuccessfulEntryTheLimitClimbs() throws Exception {
		List<Message> queue = new ArrayList<Message>();
		for (int i = 0; i < 100; i++)
			queue.add(queued("q" + i, MessageType.IM_RECEIVE, false));
		restore(queue);
		receive("new", "Hi");
		assertEquals(101, savedQueue().size());
	}

	@Test
	public void toHeaderWithoutTagGetsAMadeTag() {
		String first = receive("t1", "Hi", "To: <sip:bob@example.org>").toTag;
		String second = receive("t2", "Hi", "To: <sip:bob@example.org>").toTag;
		// The made tag starts with 555 and has more after it, and a second receive gives a
		// different tag.
		assertTrue(first.startsWith("555") && first.length() > 3);
		assertNotEquals(first, second);
	}
}
