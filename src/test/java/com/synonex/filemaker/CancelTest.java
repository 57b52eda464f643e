/*
 * Runs commands with EnableCancel on, which puts them on command threads, then checks the host's
 * cancel, the plug-in base services used by ProbePlugin, and shutdown. The test methods share one
 * host and must run in name order, so the shutdown test comes last.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** Commands on command threads after EnableCancel, the host's cancel, the plug-in base, and shutdown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CancelTest {

	/**
	 * One host for all tests; the fixed method order matters because each test leaves it running
	 * for the next.
	 */
	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Writes Probe.properties with ProbePlugin.SETTINGS, which loads the probe plug-in and
		// gives it color=blue.
		host = TestHost.start("Probe.properties", ProbePlugin.SETTINGS);
		// Turns on command threads and cancel for every later call.
		assertEquals("OK: command canceling and progress dialogs is enabled", host.call("JAVB-SetPreference|EnableCancel|true"));
	}

	@Test
	public void a_commandsRunOnCommandThreadsAndAnswer() throws Exception {
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
		assertEquals("done", host.call("PROBE-Progress|3"));
		assertEquals("[a, , b]", host.call("PROBE-Parse|a||b"));
		// Fifty quick calls check that running on a command thread never leaves the calling
		// thread's interrupt flag set.
		for (int i = 0; i < 50; i++) {
			host.call("PROBE-Parse|a");
			assertFalse("the host's thread is left interrupted", Thread.interrupted());
		}
	}

	@Test
	public void b_hostsCancelEndsALongCommand() throws Exception {
		host.call("SMTP-NewMessage|127.0.0.1");
		host.call("SMTP-AddToRecipient|to@example.com");
		host.call("SMTP-SetContent|Hello");
		// While fmhost.checkqueue is true the host reports a cancel, so both a send and the
		// probe's wait end with "ERR: User Canceled"; finally turns it off for later tests.
		System.setProperty("fmhost.checkqueue", "true");
		try {
			assertEquals("ERR: User Canceled", host.call("SMTP-SendMessage|-5"));
			assertEquals("ERR: User Canceled", host.call("PROBE-Wait"));
		} finally {
			System.setProperty("fmhost.checkqueue", "false");
		}
		// The probe sets sawCancel on its own thread after the reply; this polls up to 50 × 20 ms
		// = 1 s.
		for (int i = 0; i < 50 && !ProbePlugin.sawCancel; i++)
			Thread.sleep(20);
		assertTrue(ProbePlugin.sawCancel);
		// A later command still answers once the canceled command is over.
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
	}

	@Test
	public void c_pluginBaseSettingsFilesAndVisibility() throws Exception {
		assertEquals("blue", host.call("PROBE-Setting|color"));
		// Saving twice keeps the first file as a .bak copy.
		assertEquals("true", host.call("PROBE-Save|Probe-saved.properties"));
		assertTrue(TestHost.read("Probe-saved.properties").contains("saved=yes"));
		assertEquals("true", host.call("PROBE-Save|Probe-saved.properties"));
		assertTrue(new File(TestHost.extensions, "Probe-saved.properties.bak").exists());
		// saveProperties refuses the broker's settings file and a name that is not a .properties
		// file, and writes nothing.
		assertEquals("false", host.call("PROBE-Save|JavaCompanion.properties"));
		assertEquals("false", host.call("PROBE-Save|notes.txt"));
		assertFalse(new File(TestHost.extensions, "notes.txt").exists());
		// Hiding is recorded by the test host in the fmhost.hidden:<path> system property.
		assertEquals("OK", host.call("PROBE-Hide|" + TestHost.extensions + "|true"));
		assertEquals("true", System.getProperty("fmhost.hidden:" + TestHost.extensions));
		assertEquals("OK", host.call("PROBE-Hide|" + TestHost.extensions + "|false"));
		assertEquals("false", System.getProperty("fmhost.hidden:" + TestHost.extensions));
		assertEquals("Error returned while setting file system flags. path not found", host.call("PROBE-Hide|/no/such|true"));
	}

	@Test
	public void z_shutdownCallsEachPluginsDoShutdown() throws Exception {
		host.shutdown();
		assertTrue(ProbePlugin.shutDown);
	}
}
