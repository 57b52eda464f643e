package com.synonex.fm;

/**
 * Utility class to handle auto-updating of plug-in code.
 */
public class AutoUpdater extends Thread {
	/**
	 * Broker this updater works for, set once by the constructor.
	 */
	private FMPluginBroker JC = null;

	public AutoUpdater (FMPluginBroker jc) {
		JC = jc;
	}
	public void run () {
	}
}
