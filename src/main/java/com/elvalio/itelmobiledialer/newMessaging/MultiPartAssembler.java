/*
 * Collects the texts of a split IM under its timestamp and joins them in part order. storePart
 * must come before assemble or finishPart for a given timestamp.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Joins the parts of a multi-part IM. The parts of one IM share its timestamp.
 */
public class MultiPartAssembler {
	/**
	 * TreeMap keeps part numbers sorted, so part 2 arriving before part 1 still joins as part 1
	 * then part 2.
	 */
	private final Map<Long, TreeMap<Integer, String>> partsByTimeStamp = new HashMap<Long, TreeMap<Integer, String>>();

	/** The key under which a part is stored; the worker logs it. */
	public String buildKey(String callId, long timeStamp) {
		return callId + "_" + timeStamp;
	}

	public void storePart(long timeStamp, int part, String content, String key) {
		TreeMap<Integer, String> parts = partsByTimeStamp.get(timeStamp);
		if (parts == null) {
			parts = new TreeMap<Integer, String>();
			partsByTimeStamp.put(timeStamp, parts);
		}
		parts.put(part, content);
	}

	/** The texts stored for this timestamp, joined in part order. */
	public String assemble(long timeStamp) {
		StringBuilder content = new StringBuilder();
		for (String part : partsByTimeStamp.get(timeStamp).values())
			content.append(part);
		return content.toString();
	}

	/** Forgets this timestamp once all its parts are stored. */
	public void finishPart(long timeStamp, int total) {
		// With total 2, the entry is dropped once both parts are stored, so a later part with that
		// timestamp starts afresh.
		if (partsByTimeStamp.get(timeStamp).size() >= total)
			partsByTimeStamp.remove(timeStamp);
	}
}
