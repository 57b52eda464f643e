package com.synonex.filemaker;

/**
 * 
 * <p>This interface class defines all constants used by FileMaker Java Plugins.</p>
 * 
 */
public interface FMPluginConstants {

	/**
	 * This constant indicates that an operation should be canceled because the
	 * user clicked on a Cancel button. Plugins will typically check for this
	 * condition while performing long operations using the gotCancel() or
	 * CheckForCancel() method.
	 */
	public final static int USER_CANCELED = -128;

	/**
	 * Pass this constant as the type to the OpenProgressDialog() method to
	 * cause an indeterminate progress dialog to be displayed. You use this type
	 * when you have no idea what the total range of the progress should be.
	 */
	public final static short INDETERMINATE_PROGRESS_DIALOG = 0;

	/**
	 * Pass this constant as the type to the OpenProgressDialog() method to
	 * cause a determinate progress dialog to be displayed. This type is used
	 * when you can determine the range of the progress.
	 */
	public final static short DETERMINATE_PROGRESS_DIALOG = 1;

	/** This is the code returned from methods that complete normally. */
	public final static int ERR_SUCCESS = 0;

	/**
	 * Error code indicating that a progress dialog has already been opened.
	 */
	public final static int ERR_PROGDIALOG_ALREADY_OPEN = -1000;

	/** Error code indicating that a progress dialog is not allowed. */
	public final static int ERR_PROGDIALOG_NOT_ALLOWED = -1001;

	/**
	 * Error code indicating that the caller does not own the progress dialog.
	 */
	public final static int ERR_PROGDIALOG_NOT_DIALOG_OWNER = -1002;

	/**
	 * Plugin global dialogs are disabled.
	 */
	public final static int PREF_GLOB_DIALOGS_ALWAYS_OFF = 0;

	/**
	 * Plugin global dialogs are enabled, but the dialog should be initialized
	 * as disabled.
	 */
	public final static int PREF_GLOB_DIALOGS_INITIALLY_OFF = 1;

	/**
	 * Plugin global dialogs are enabled, and the dialog should be initialized
	 * as enabled.
	 */
	public final static int PREF_GLOB_DIALOGS_INITIALLY_ON = 2;

	/**
	 * <p>
	 * Platform type for a classic Mac OS system.
	 * </p>
	 */
	public final static int PLATFORM_MACOS = 1;

	/**
	 * <p>
	 * Platform type for Mac OS X.
	 * </p>
	 */
	public final static int PLATFORM_MACOSX = 2;

	/**
	 * <p>
	 * Platform type for Windows.
	 * </p>
	 */
	public final static int PLATFORM_WINDOWS = 3;

	/**
	 * <p>
	 * Platform type for Linux.
	 * </p>
	 */
	public final static int PLATFORM_LINUX = 4;

	/**
	 * <p>
	 * Platform type used when the operating system cannot be determined.
	 * </p>
	 */
	public final static int PLATFORM_UNKNOWN = 10;
}
