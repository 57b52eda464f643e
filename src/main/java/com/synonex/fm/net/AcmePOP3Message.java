/*
 * Holds one message read over POP3. Header lines are appended one at a time and kept in arrival
 * order, and the body is set as a whole StringBuffer. getHeaders rebuilds the header block from
 * the stored lines. getHeader finds a single header by a case-insensitive prefix match on the
 * line.
 */
package com.synonex.fm.net;

import java.util.Vector;

class AcmePOP3Message {
	public static String H_SUBJECT = "subject:";
	public static String H_FROM    = "from:";
	public static String H_TO      = "to:";
	public static String H_CC      = "cc:";
	public static String H_BCC     = "bcc:";
	public static String H_DATE    = "date:";

	/**
	 * The platform line separator, so each line that getHeaders returns ends with whatever the
	 * host JVM uses, not a fixed CRLF.
	 */
	String CR = System.getProperty("line.separator");
	Vector headers = new Vector();
	public int messageNumber = 0;
 	public String messageUID = null;
	StringBuffer body = null;

	AcmePOP3Message(int msgNo) {
		messageNumber = msgNo;
	}

	void appendHeader(String line) {
		headers.addElement(line);
	}

	boolean hasHeaders() {
		if (headers.size() > 0) {
			return true;
		} else {
			return false;
		}
 	}

	String getHeaders() {
		StringBuffer sb = new StringBuffer();

		// With no headers this returns null, not an empty string, so callers must check for null.
		if (hasHeaders() == false) {
			return null;
		}

		for (int i = 0; i < headers.size(); i++) {
			sb.append(((String)headers.elementAt(i))+CR);
		}

		return sb.toString();
	}

	/**
	 * Only the first matching line is used. Both sides are lowercased and compared by prefix, so
	 * "CC:" finds "cc: x", and "cc:" does not match "bcc: y". When nothing matches it returns "",
	 * so a missing header looks the same as an empty one.
	 */
	String getHeader(String name) {
		int len, size = headers.size();
		String hdr;

		name = name.toLowerCase();
		len = name.length();

		for (int i = 0; i < size; i++) {
			if (((String)headers.elementAt(i)).toLowerCase().startsWith(name)) {
				hdr = (String)headers.elementAt(i);
				// Skips the name plus one more character, so "subject: Hi" with name "subject:"
				// yields "Hi"; a line exactly as long as the name yields "".
				return (hdr.substring(Math.min(len+1, hdr.length()))); // skip one character after the header name
			}
		}

		return "";
	}

	void setBody(StringBuffer newBody) {
		body = newBody;
	}

	void clearBody() {
		body = null;
	}

	boolean hasBody() {
		if (body == null) {
			return false;
		} else {
			return true;
		}
	}

	int bodyLength() {
		if ( body == null)
			return 0;

		return body.length();
	}

	String getBody() {
		// Returns null when no body was set or after clearBody.
		if (hasBody()) {
			return body.toString();
		} else {
			return null;
		}
	}

}
