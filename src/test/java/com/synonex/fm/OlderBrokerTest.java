/*
 * Starts the older com.synonex.fm broker in the same test host and checks that it loads the SMTP
 * plug-in and dispatches as the newer one does. It also calls the older helper class Internal
 * directly.
 */
package com.synonex.fm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** The older broker starts in the same host stand-in and loads the same SMTP plug-in. */
public class OlderBrokerTest {

	@Test
	public void startsAndDispatchesTheSameWay() throws Exception {
		// Names the older broker class instead of the default.
		FileMakerHost host = TestHost.startBroker("com.synonex.fm.FMPluginBroker");
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
		assertEquals("valid", host.call("SMTP-ValidateAddress|pat@example.com"));
		assertEquals("ERR: Invalid or expired activation key", host.call("JAVB-Activate|JX1-2345"));
		assertEquals("ERR: Unknown plugin command: NONE-Thing", host.call("NONE-Thing"));
		// As with the newer broker, a version request to an unknown prefix answers empty.
		assertEquals("", host.call("NONE-Version"));
		host.shutdown();
	}

	@Test
	public void helperVariableReferencesIgnoreCase() {
		// Internal is used without a host; the first argument of doExternal is empty here.
		Internal helpers = new Internal();
		helpers.doExternal("", "!set|Big|7");
		assertEquals("7", helpers.doExternal("", "!set|copy|$Big"));
	}
}
