/*
 * Checks header lookup on a POP3 message built from raw header lines.
 */
package com.synonex.fm.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AcmePOP3MessageTest {

	@Test
	public void headerValueAfterItsName() {
		AcmePOP3Message message = new AcmePOP3Message(1);
		// A header with nothing after its name reads as empty, as does a header never added.
		message.appendHeader("Subject:");
		message.appendHeader("From: pat@example.com");
		assertEquals("", message.getHeader(AcmePOP3Message.H_SUBJECT));
		assertEquals("pat@example.com", message.getHeader(AcmePOP3Message.H_FROM));
		assertEquals("", message.getHeader(AcmePOP3Message.H_TO));
	}
}
