package com.synonex.fm.ui;

/**
 * The switch for the broker's progress dialog: the dialog is shown only while it is enabled.
 */
public class DialogControl {

	/**
	 * Starts off, so no dialog appears until setEnabled(true) is called.
	 */
	private static boolean enabled = false;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	static boolean isEnabled() {
		return enabled;
	}
}
