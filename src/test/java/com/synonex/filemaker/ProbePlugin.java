package com.synonex.filemaker;

import java.util.Properties;

/** A test's own plug-in, written as a plug-in author would: it calls the plug-in base's services. */
public class ProbePlugin extends FileMakerPlugin {

	/**
	 * The broker routes commands with this prefix here; PROBE-Wait, for example, reaches jcWait.
	 */
	public final String JCPREFIX = "PROBE-";

	/**
	 * Written as Probe.properties; it registers this class as a plug-in and gives jcSetting a
	 * value to read.
	 */
	public static final String SETTINGS = "plugin.probe.code=com.synonex.filemaker.ProbePlugin\n"
		+ "plugin.probe.codebase=JavaCompanion.jar\ncolor=blue";

	/**
	 * Volatile because the plug-in runs on a command thread and the tests read these flags from
	 * their own thread.
	 */
	public static volatile boolean sawCancel = false;
	public static volatile boolean shutDown = false;

	/** Runs until the broker passes on a cancel, or 10 seconds. */
	public String jcWait(String arg) {
		// 500 rounds of 20 ms bound the wait at 10 seconds.
		for (int i = 0; i < 500 && !gotCancel(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// Read again after the loop so that a cancel arriving in the last round is still counted.
		sawCancel = gotCancel();
		return "done";
	}

	/** Shows a progress dialog for the given number of tenths of a second. */
	public String jcProgress(String tenths) {
		OpenProgressDialog(DETERMINATE_PROGRESS_DIALOG, "Sending", "Sending");
		try {
			for (int i = 1; i <= Integer.parseInt(tenths); i++) {
				UpdateProgressDialog("Sending " + i, "", i);
				Thread.sleep(100);
				// Checked after each sleep, so a cancel ends the loop within a tenth of a second.
				CheckForCancel();
			}
		} catch (UserCanceledException | InterruptedException e) {
			// After a cancel the tests expect ERR: User Canceled rather than this text.
			return "canceled";
		} finally {
			// Closed in finally so that a cancel or an interrupt doesn't leave the dialog open.
			CloseProgressDialog();
		}
		return "done";
	}

	public String jcParse(String arg) {
		return parseParameters(arg, PARAM_DELIMITER, true).toString();
	}

	public String jcSetting(String name) {
		return getPropertiesFile("Probe.properties").getProperty(name);
	}

	public String jcSave(String fileName) {
		Properties props = new Properties();
		props.put("saved", "yes");
		return String.valueOf(saveProperties(props, fileName, true));
	}

	/** PROBE-Hide|path|true hides the path, PROBE-Hide|path|false shows it. */
	public String jcHide(String arg) {
		// Split at the last bar, so the path itself may contain bars.
		int bar = arg.lastIndexOf('|');
		try {
			SetFileVisibility(arg.substring(0, bar), Boolean.parseBoolean(arg.substring(bar + 1)));
			return "OK";
		} catch (Exception e) {
			// The exception's message becomes the reply, which the missing-path test compares.
			return e.getMessage();
		}
	}

	public void unload() {
	}

	public void doShutdown() {
		shutDown = true;
	}
}
