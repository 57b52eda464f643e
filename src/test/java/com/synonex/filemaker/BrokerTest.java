/*
 * Drives the broker's own JAVB commands, plug-in dispatch and the helper commands through one
 * FileMakerHost started once for the class. Each test sends a "PREFIX-Command|args" string with
 * host.call and compares the reply text, and some also check files in TestHost.extensions or the
 * logs that startup writes. The tests share the host, so state set by one call (debug flag,
 * preferences, helper variables) carries into later calls and tests.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import fmhost.FileMakerHost;
import fmhost.TestHost;
import licenseserver.LicenseServer;

/** The broker's own commands, as the host stand-in drives them on Linux. */
public class BrokerTest {

	/**
	 * Shared by every test: created once in start, so preference and variable state persists
	 * across tests.
	 */
	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Runs before any test; every host.call below goes through the broker this starts.
		host = TestHost.start();
	}

	@Test
	public void startUpLoadsSettingsAndThePluginAndWritesBothLogs() throws Exception {
		// The SMTP plug-in answers a version even before NewMessage has made a message.
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
		assertEquals("OK: Message Created", host.call("SMTP-NewMessage|127.0.0.1"));
		// Creating a message is expected to leave the mail.smtp.port setting of 3025 in the system
		// properties, where the mail library reads it.
		assertEquals("3025", System.getProperty("mail.smtp.port"));
		assertTrue(new File(TestHost.extensions, "JavaCompanion Log.txt").exists());
		String startup = TestHost.read("JC Startup Log.txt");
		assertTrue(startup.contains("loading plugin: com.synonex.fm.net.SMTPClient"));
		assertTrue(startup.contains("[END INITIALIZATION]"));
	}

	@Test
	public void activationKeysAreRefusedByTheHostsDecoder() throws Exception {
		// The host's key decoder rejects this key, so activation fails and no key file is written.
		assertEquals("ERR: Invalid or expired activation key", host.call("JAVB-Activate|JX1-2345-6789"));
		assertFalse(new File(TestHost.extensions, "JavaCompanion.key").exists());
		assertEquals("ERR: Invalid activation key", host.call("SMTP-Activate|JM1-2345-6789"));
		assertEquals("ERR: Missing or invalid activation key", host.call("SMTP-Activate|"));
		assertEquals("ERR: No plugin found for command prefix: NONE", host.call("NONE-Activate|JM1-2345"));
		// OEM activation answers OK yet writes no key file, unlike a stored activation.
		assertEquals("OK: Plugin OEM-activated for this session only.", host.call("SMTP-OEMActivate|JM1-2345"));
		assertFalse(new File(TestHost.extensions, "MondoMail.key").exists());
	}

	@Test
	public void keyInfoIsTheDecodedKey() throws Exception {
		// K_INFO returns the decoded key as Properties; a refused key keeps its text but is_valid
		// is FALSE and num_licenses is -1.
		Properties info = FMPluginBroker.K_INFO("JM1-2345-6789");
		assertEquals("JM1-2345-6789", info.get("key"));
		assertEquals(Boolean.FALSE, info.get("is_valid"));
		assertEquals(-1, info.get("num_licenses"));
	}

	@Test
	public void pathToFileMakerIsTheFolderAboveTheExtensions() throws Exception {
		// The reply is the parent folder of the extensions folder with a trailing separator.
		assertEquals(TestHost.extensions.getParent() + File.separator, host.call("JAVB-PathToFileMaker"));
	}

	@Test
	public void setPreferenceNamesAndBadValues() throws Exception {
		assertEquals("OK: Debugging turned on", host.call("JAVB-SetPreference|Debug|TRUE"));
		// Preference names match in any case; any value but true, here "yes", turns debugging off.
		assertEquals("OK: Debugging turned off", host.call("JAVB-SetPreference|debug|yes"));
		assertEquals("OK: DispatcherSleepTimeMillis set to 200", host.call("JAVB-SetPreference|DispatcherSleepTimeMillis|200"));
		// 200 is accepted and 49 is refused, so the sleep value has a floor above 49.
		assertEquals("ERR: invalid sleep value", host.call("JAVB-SetPreference|DispatcherSleepTimeMillis|49"));
		assertEquals("OK: command canceling and progress dialogs is enabled", host.call("JAVB-SetPreference|EnableCancel|true"));
		// With no value after the name, EnableCancel is read as false.
		assertEquals("OK: command canceling and progress dialogs is disabled", host.call("JAVB-SetPreference|EnableCancel"));
		assertEquals("OK: this setting not currently used", host.call("JAVB-SetPreference|DialogIdleTime|5"));
		assertEquals("ERR: Unrecognized preference name: speed", host.call("JAVB-SetPreference|Speed|1"));
	}

	@Test
	public void licenseRequestIsRefusedByTheLicenceServerStandIn() throws Exception {
		HttpServer server = LicenseServer.start(0);
		// Points the HTTP proxy at LicenseServer on its ephemeral port, so the broker's licence
		// request reaches it instead of the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The reply is the server's refusal, two carriage returns, then the broker's own note;
			// no licence key file is saved.
			assertEquals(LicenseServer.REFUSAL + "\r\rDidn't validate", host.call("JAVB-License|1|M"));
			assertFalse(new File(TestHost.extensions, "test_license.key").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void canonicalFilePathOfPlainAndFileUrlAndMissingPaths() throws Exception {
		String canonical = TestHost.extensions.getCanonicalPath();
		// A path that climbs out of the folder and back in resolves to the same canonical path,
		// with or without a file: prefix.
		String path = TestHost.extensions.getAbsolutePath() + "/../FileMaker Java Extensions";
		assertEquals(canonical, host.call("JAVB-GetCanonicalFilePath|" + path));
		assertEquals(canonical, host.call("JAVB-GetCanonicalFilePath|file:" + path));
		// A missing path is reported with the path in brackets rather than thrown.
		assertEquals("ERR: path not found [/no/such/file]", host.call("JAVB-GetCanonicalFilePath|/no/such/file"));
	}

	@Test
	public void pluginCommandsUnknownCommandsAndVersionRequests() throws Exception {
		assertEquals("2.1.8", host.call("SMTP-Version"));
		assertEquals("MondoMail SMTP v2.1.8", host.call("smtp-longversion"));
		assertEquals("ERR: Unknown plugin command: SMTP-Bogus", host.call("SMTP-Bogus|x"));
		// A version request to an unknown prefix answers empty, while any other unknown command is
		// an error.
		assertEquals("", host.call("NONE-ShortVersion"));
		assertEquals("ERR: Unknown plugin command: NONE-Thing", host.call("NONE-Thing"));
		// Calling dispatchBytesToExternal directly with an unknown JAVB name gives the broker's
		// own error, worded with capitals unlike the plug-in error above.
		assertEquals("ERR: Unknown Plugin Command: JAVB-Other",
			new String(FMPluginBroker.instance.dispatchBytesToExternal("JAVB-Other", "SMTP-Version".getBytes())));
	}

	@Test
	public void helperPluginVariablesAndTokenizers() throws Exception {
		assertEquals("5", host.call("UTIL|!set|x|5"));
		assertEquals("5", host.call("UTIL|!get|x"));
		// A $ on the value reads variable x, so copy gets 5 and !set answers the stored value.
		assertEquals("5", host.call("UTIL|!set|$copy|$x"));
		host.call("UTIL|!set|Big|7");
		// A mixed-case name set by one call is read back through $ by the next.
		assertEquals("7", host.call("UTIL|!set|copy|$Big"));
		assertEquals("", host.call("UTIL|!get|unset"));
		// "a,b,,c" split on "," gives three tokens: the empty field between the commas is skipped,
		// and !counttokens counts only what is left.
		assertEquals("", host.call("UTIL|!newtokenizer|a,b,,c|,|list"));
		assertEquals("3", host.call("UTIL|!counttokens|list"));
		assertEquals("1", host.call("UTIL|!hasmoretokens|list"));
		assertEquals("a", host.call("UTIL|!nexttoken|list"));
		assertEquals("2", host.call("UTIL|!counttokens|list"));
		// The empty field between the two bars is taken as the delimiter and refused.
		assertEquals("<Error in !NewTokenizer: Empty delimiter character>", host.call("UTIL|!newtokenizer|a||t"));
		assertEquals("<Error in !NextToken: Variable x not string tokenizer variable>", host.call("UTIL|!nexttoken|x"));
		assertEquals("<Error in !CountTokens: Variable none not defined>", host.call("UTIL|!counttokens|none"));
		assertEquals("!bogus not recognized", host.call("UTIL|!bogus"));
		assertEquals("Utility Functions: Unknown command - !increment", host.call("UTIL|!increment|x"));
		// T counts as true and 0 as false.
		assertEquals("true", host.call("UTIL|!debug|T"));
		assertEquals("false", host.call("UTIL|!debug|0"));
	}
}
