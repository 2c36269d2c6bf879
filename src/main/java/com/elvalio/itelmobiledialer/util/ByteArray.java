/*
 * Grows a byte array as UTF-8 text is appended, and searches it for header names, copying what
 * follows up to the next carriage return. Only the first length bytes are content; data may be
 * larger, and reset and forward shrink length without clearing bytes.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable buffer of bytes that SIP text is parsed from.
 */
public final class ByteArray {
	private byte[] data;
	private int length;

	public ByteArray() {
		this(64);
	}

	public ByteArray(int capacity) {
		data = new byte[capacity];
	}

	public ByteArray(ByteArray other) {
		// Capacity equals the copied length, so the first append grows the array. An empty source
		// gives a zero-length array, which append still handles because it takes the larger of
		// double and needed size.
		data = other.getBytes();
		length = data.length;
	}

	public void reset() {
		length = 0;
	}

	public boolean isEmpty() {
		return length == 0;
	}

	public ByteArray append(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		return append(bytes, 0, bytes.length);
	}

	/** Appends src's first n bytes; none when n < 1. */
	public ByteArray append(ByteArray src, int n) {
		return n < 1 ? this : append(src.data, 0, Math.min(n, src.length));
	}

	private ByteArray append(byte[] bytes, int from, int n) {
		// Doubles, or grows straight to the needed size when doubling is not enough: 64 bytes
		// holding 60, plus 200 new, become 260.
		if (length + n > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
		System.arraycopy(bytes, from, data, length, n);
		length += n;
		return this;
	}

	/** Returns the index of s's first occurrence, or -1 when it is absent. */
	public int iTelStrstr(String s) {
		byte[] key = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i + key.length <= length; i++) {
			int k = 0;
			while (k < key.length && data[i + k] == key[k])
				k++;
			if (k == key.length)
				return i;
		}
		return -1;
	}

	/** Appends to out, at most max bytes, what follows key up to the next '\r' or the end. */
	public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
		return copyUptoSlashR(key, key.getBytes(StandardCharsets.UTF_8).length, out, max);
	}

	/** The same as getStrValueUptoSlashR, but what it appends starts with key itself. */
	public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
		return copyUptoSlashR(key, 0, out, max);
	}

	/** Appends the bytes from skip bytes into key's first occurrence; returns whether key was found. */
	private boolean copyUptoSlashR(String key, int skip, ByteArray out, int max) {
		int start = iTelStrstr(key);
		if (start < 0)
			return false;
		int from = start + skip, end = from;
		// Stops at '\r', at length, or after max bytes; with skip equal to key's length, text
		// "Call-ID: abc\r\n" and key "Call-ID: " append abc and return true.
		while (end < length && end - from < max && data[end] != '\r')
			end++;
		out.append(data, from, end - from);
		return true;
	}

	/** Drops the first n bytes. */
	public void forward(int n) {
		// n must lie between 0 and length, or arraycopy throws.
		System.arraycopy(data, n, data, 0, length - n);
		length -= n;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, length);
	}

	@Override
	public String toString() {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}
}
