/*
 * Holds received text in a StringBuilder and hands it out as fixed-size chunks or newline-ended
 * lines, removing from the front whatever it returns.
 */
package com.dorrerio.commons.agent.impl;

public class StringBuilderWrapper {
	StringBuilder sb;

	public StringBuilderWrapper(int capacity) {
		sb = new StringBuilder(capacity);
	}

	public void emptyBuffer() {
		sb.setLength(0);
	}

	public boolean isEmpty() {
		if (sb != null && sb.length() == 0)
			return true;
		else
			return false;
	}

	public int getLength() {
		return sb.length();
	}

	public int readResponse(char[] dst, int offset, int length) {
		int readLength = 0;
		if (!isEmpty()) {
			// Copies min(length, buffered) characters: with 5 buffered and 8 asked for, 5 are
			// copied and the buffer becomes empty.
			if (length > sb.length()) {
				sb.getChars(0, sb.length(), dst, offset);
				readLength = sb.length();
			} else {
				sb.getChars(0, length, dst, offset);
				readLength = length;
			}
			sb.delete(0, readLength);
		}
		return readLength;
	}

	public String readResponseLine() {
		// Without a "\n" nothing is removed and null is returned; otherwise the newline is
		// consumed but left out of the result, and a preceding "\r" is kept.
		int index = sb.indexOf("\n");
		if (index != -1) {
			char[] storeData = new char[index];
			sb.getChars(0, index, storeData, 0);
			sb.delete(0, index + 1);
			return new String(storeData);
		}
		return null;
	}

	public StringBuilder append(String str) {
		// Once the buffer holds more than 104857600 characters, everything buffered is discarded
		// before the new text is appended.
		if (sb.length() > 104857600) {// 100MB
			sb.delete(0, sb.length());
			sb.setLength(0);
		}
		return sb.append(str);
	}
}
