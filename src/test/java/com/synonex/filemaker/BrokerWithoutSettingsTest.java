/*
 * Starts the broker in a fresh folder that has no JavaCompanion.properties and checks that it
 * still answers. No plug-in is loaded, so an SMTP command is unknown to the broker, and the log
 * must record no exception.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** The broker in a FileMaker folder without JavaCompanion.properties. */
public class BrokerWithoutSettingsTest {

	@Test
	public void startFinishesWithoutErrors() throws Exception {
		// Replaces the extensions folder before the host starts, so no settings file exists.
		TestHost.newFolder();
		FileMakerHost host = new FileMakerHost(FileMakerHost.BROKER);
		assertEquals("ERR: Unknown Plugin Command: SMTP-NewMessage", host.call("SMTP-NewMessage|127.0.0.1"));
		String log = TestHost.read("JavaCompanion Log.txt");
		// The log is the assertion message, so a failure shows what was written.
		assertFalse(log, log.contains("Exception"));
	}
}
