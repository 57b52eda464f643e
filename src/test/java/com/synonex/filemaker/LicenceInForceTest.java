/*
 * Makes the broker believe it runs off Linux, where plug-in commands need a valid key and the
 * host's decoder refuses every key. Version requests still answer, while other commands return the
 * missing key error and no key file appears.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** Off Linux a plug-in needs a key, and the host's decoder refuses every key. */
public class LicenceInForceTest {

	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Must be set before the host starts, since the broker reads os.name at startup.
		System.setProperty("os.name", "Windows XP");
		host = TestHost.start();
	}

	@Test
	public void commandsNeedAKeyButVersionsAreAnswered() throws Exception {
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
		// Only the start of the reply is fixed; more text follows the error.
		assertTrue(host.call("SMTP-NewMessage|127.0.0.1").startsWith("ERR: missing or invalid activation key."));
		assertEquals("ERR: Invalid activation key", host.call("SMTP-Activate|JM1-2345-6789"));
		assertTrue(host.call("SMTP-ValidateAddress|pat@example.com").startsWith("ERR: missing or invalid activation key."));
		assertFalse(new File(TestHost.extensions, "MondoMail.key").exists());
	}
}
