package com.synonex.filemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** On a Cp1252 VM the broker translates the host's bytes on the way in and the replies on the way out. */
public class Cp1252Test {

	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Set before start so the broker comes up seeing Cp1252.
		System.setProperty("file.encoding", "Cp1252");
		host = TestHost.start();
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void inputAndRepliesAreTranslated() throws Exception {
		// the host's 0x80 reaches the plug-in as U+00C4 and returns as 0x80
		assertArrayEquals(bytes("OK: Delimiter set to \u0080"), host.send(bytes("SMTP-SetDelimiter|\u0080")));
		// The delimiter set above is now 0x80, so this splits into an address and level 3.
		assertEquals("ERR: Sorry, validation level 3 is unimplemented.",
			new String(host.send(bytes("SMTP-ValidateAddress|pat@example.com\u00803"))));
		assertArrayEquals(bytes("\u0080"), host.send(bytes("UTIL|!set|cheese|\u0080")));
	}
}
