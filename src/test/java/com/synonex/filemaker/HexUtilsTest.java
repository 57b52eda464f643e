/*
 * Checks the hex helpers: one byte, one char, four-digit zero padding, unsigned conversion and the
 * dump layout.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexUtilsTest {

	@Test
	public void hexDigitsPaddingAndDump() throws Exception {
		assertEquals("AB", HexUtils.toHex((byte) 0xAB));
		assertEquals("20AC", HexUtils.charToHex('\u20AC'));
		assertEquals("0007", HexUtils.padInt(7));
		// Padding adds zeros up to four digits but never cuts a longer number.
		assertEquals("12345", HexUtils.padInt(12345));
		assertEquals(255, HexUtils.toUnsigned(-1));
		String lf = System.getProperty("line.separator");
		String dump = HexUtils.hexDump("ABCDEFGHIJKLMNOPQ".getBytes("ISO8859_1"), "ISO8859_1").toString();
		// The dump opens with a line separator and rows of 16 bytes, each row numbered 0000, 0001
		// and so on, with its text after the hex.
		assertTrue(dump.startsWith(lf + "0000: 0x41 0x42 "));
		assertTrue(dump.contains("0x50 ABCDEFGHIJKLMNOP" + lf + "0001: 0x51 "));
	}
}
