/*
 * Keeps the user name and the static flag that the message queue reads, and lengthens SIP tags
 * with random characters.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.security.SecureRandom;

/**
 * The dialer's SIP side: only the members that the message queue calls.
 */
public class SIPProvider {
	/** While false, the message queue's worker waits one second on each entry it looks at. */
	public static boolean skipMessageDelay = false;

	private static final String TAG_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	private final String userName;

	public SIPProvider(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/** Appends a few random characters to a SIP tag. */
	public static void extendTag(ByteArray tag) {
		StringBuilder extension = new StringBuilder();
		// SecureRandom draws four characters from the 36 digits and lowercase letters, so two
		// extended tags rarely match.
		for (int i = 0; i < 4; i++)
			extension.append(TAG_CHARS.charAt(random.nextInt(TAG_CHARS.length())));
		tag.append(extension.toString());
	}
}
