/*
 * Starts the older broker in a fresh folder with no settings file, shuts it down, and requires a
 * log free of exceptions.
 */
package com.synonex.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** The older broker in a FileMaker folder without JavaCompanion.properties. */
public class OlderBrokerWithoutSettingsTest {

	@Test
	public void startsAndShutsDownWithoutErrors() throws Exception {
		// Creates a new, empty extensions folder for this host.
		TestHost.newFolder();
		FileMakerHost host = new FileMakerHost("com.synonex.fm.FMPluginBroker");
		assertEquals("ERR: Unknown Plugin Command: SMTP-NewMessage", host.call("SMTP-NewMessage|127.0.0.1"));
		host.shutdown();
		String log = TestHost.read("JavaCompanion Log.txt");
		// The log text is the failure message so the exception can be read.
		assertFalse(log, log.contains("Exception"));
	}
}
