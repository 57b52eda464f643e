package com.synonex.filemaker;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>All JC plugins extend this abstract class to inherit default functionality
 * when exchanging file maker plugin calls.</p>
 * 
 *
 */
public abstract class FileMakerPlugin implements FMPluginConstants {

	public char JC_PROGRAM_ID = '~';

	public String JC_KEY_FILENAME = null;

	/** Set when a cancel request has been received. */
	public boolean __GotCancel = false;

	/**
	 * Delimiter used to separate the parameters of commands sent to the
	 * plugin.
	 */
	public String PARAM_DELIMITER = "|";

	/**
	 * Use this utility function if your plugin needs to parse a return string
	 * (or other concatenated string) into multiple parts, based on a delimiter
	 * character between the components.
	 */
	public Vector parseParameters(String paramList, String delimiters,
			boolean returnDelims) {
		// Leading and trailing delimiters add no element, and neither does the first of two
		// adjacent delimiters. Only the second delimiter of a pair adds an empty string. With "|"
		// and returnDelims true, "a||b" gives ["a", "", "b"] and "|a|" gives ["a"].
		Vector list = new Vector();
		// Starting with "" rather than the delimiter keeps a leading delimiter from producing an
		// empty first element.
		String lastTok = "";
		String delims = delimiters;

		StringTokenizer tok = new StringTokenizer(paramList, delimiters,
				returnDelims);

		while (tok.hasMoreTokens()) {
			String currStr = tok.nextToken();

			// A token that is not the delimiter is added as it is.
			if (!currStr.equals(delims)) {
				list.addElement(currStr); // just add the token
				lastTok = currStr; // and remember what it is.
				continue; // get next token
			}
			// Two delimiters in a row stand for an empty element.
			else if (lastTok.equals(delims))
			{
				list.addElement(""); // element is an empty string.
			}

			// The current string is a delimiter.
			lastTok = delims;
		}

		return list;
	}

	/**
	 * Use this utility method to determine if the current platform is Mac OS
	 * (classic only), Mac OS X, Windows, or Linux.
	 * 
	 * @return One of the following values depending on the runtime platform:
	 *         PLATFORM_MACOS, PLATFORM_MACOSX, PLATFORM_WINDOWS, or
	 *         PLATFORM_LINUX
	 */
	public int getPlatformType() {
		return FMPluginBroker.getPlatformType();
	}

	/**
	 * Convenience method to save properties to a file.
	 */
	public boolean saveProperties(Properties props, String fname, boolean quote) {
		return FMPluginBroker.JCSaveProperties(props, fname, quote);
	}

	/**
	 * Convenience method to read properties from a file.
	 */
	public Properties getPropertiesFile(String fname) {
		return FMPluginBroker.JCGetProperties(fname);
	}

	/** Call this method by way of any JC-Plugin */
	public void CancelRequest() {
		// Synchronized because several solutions may use the plugin at the
		// same time.
		synchronized (this) {
			__GotCancel = true;
		}
		// The message is logged after the lock is released, so logging never holds up other
		// callers of gotCancel.
		debug(this, "Plugin received cancel request");
	}

	/** Clears the cancel flag. */
	public void resetCancel() {
		synchronized (this) {
			__GotCancel = false;
		}
	}

	/** Check to see whether the user canceled an operation in progress */
	public boolean gotCancel() {
		boolean result;
		// The flag is read under the same lock that CancelRequest and resetCancel use, so a cancel
		// set on another thread is seen here.
		synchronized (this) {
			result = __GotCancel;
		}
		return result;
	}

	/**
	 * Opens a progress dialog that displays a string and a progress bar.
	 * 
	 * @param type
	 *            Specifies either INDETERMINATE_PROGRESS_DIALOG or
	 *            DETERMINATE_PROGRESS_DIALOG
	 */
	public final int OpenProgressDialog(short type, String okButtonTxt,
			String progTxtMsg) {
		return FMPluginBroker.instance.sendCommand(type, okButtonTxt,
				progTxtMsg);
	}

	/**
	 * Updates a progress dialog that has been previously opened with a call to
	 * the OpenProgressDialog method.
	 */
	public final int UpdateProgressDialog(String okButtonTxt,
			String progTxtMsg, long incrementVal) throws UserCanceledException {
		return FMPluginBroker.instance.updateProgress(okButtonTxt, progTxtMsg,
				incrementVal);
	}

	/**
	 * Updates the text on a progress dialog that has been previously opened
	 * with a call to the OpenProgressDialog method.
	 */
	public final int SetProgressDialogText(String title, String txtMsg)
			throws UserCanceledException {
		return FMPluginBroker.instance.updateProgress(title, txtMsg, -1L);
	}

	/**
	 * Closes a progress dialog that has been previously opened with a call to
	 * the OpenProgressDialog method.
	 */
	public final void CloseProgressDialog() {
		FMPluginBroker.instance.closeProgressDialog();
	}

	/**
	 * Checks whether the user canceled the progress dialog.
	 * 
	 * @exception UserCanceledException
	 *                if the user canceled.
	 */
	public final void CheckForCancel() throws UserCanceledException {
		FMPluginBroker.instance.checkCancel();
	}

	/**
	 * Asks the native layer to hide or show the given file system object.
	 * 
	 * @exception Exception
	 *                If the native layer does not answer "OK".
	 */
	public void SetFileVisibility(String path, boolean hide) throws Exception {
		String result = FMPluginBroker.instance
				.getNativeProperty((hide ? "hide:" : "show:") + path);
		// Any answer other than exactly "OK" raises the exception, and the native answer is
		// appended to its message.
		if (!result.equals("OK")) //$NON-NLS-1$
			throw new Exception(
					"Error returned while setting file system flags. " + result); //$NON-NLS-1$
	}

	/**
	 * Return the first active ethernet address.
	 */
	private String readEthernetAddress() {
		return FMPluginBroker.instance
				.getNativeProperty("read_ethernet_address");
	}
	
	/**
	 * Updates the value of the progress bar without changing the text within
	 * the dialog box.
	 * 
	 * @exception UserCanceledException
	 *                if the user canceled the operation.
	 */
	public final long SetProgressValue(long incrementVal)
			throws UserCanceledException {
		return FMPluginBroker.instance
				.updateProgress(null, null, incrementVal);
	}

	/**
	 * Returns the URL of the plugin's product page. The default implementation
	 * returns an empty string.
	 */
	public String getPluginURL() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * This method searches the current plugin object for a dispatchable method
	 * by the given name taking two String parameters.
	 * 
	 * @param methodName
	 *            -- the fully decorated name of the plugin command.
	 * @return -- A dispatchable Method.
	 * @throws NoSuchMethodException
	 *             if the given function name does not refer to an accessible
	 *             method of the plugin.
	 */
	public final Method getDispatchMethod(String methodName)
			throws NoSuchMethodException {
		// Only public methods, including inherited ones, are found. The parameter types must be
		// exactly (String, String).
		return this.getClass().getMethod(methodName,
				new Class[] { String.class, String.class });
	}

	/**
	 * <p>
	 * Classes may override this method to provide a table of additional
	 * command handlers, keyed by command name without the plugin prefix.
	 * </p>
	 * <p>
	 * Each Method object must have a <code>String foo(String, String)</code>
	 * signature.
	 * </p>
	 */
	public Hashtable jcGetExportMethods() {
		// Null means the plugin exports no extra handlers beyond its own public methods.
		return null; // do nothing by default.
	}

	/**
	 * Returns a string supplied by plugins that is displayed on the plugin
	 * startup screen. The default implementation returns what jcShortVersion()
	 * returns.
	 * 
	 * @param argument
	 *            string provided by client in the plugin call.
	 */
	public String jcVersion(String argument) {
		// Plugins that override only jcShortVersion get the same text here.
		return jcShortVersion(argument);
	}

	/**
	 * Defines a string that's shown on the plugin startup screen.
	 */
	public String jcShortVersion(String argument) {
		return ""; //$NON-NLS-1$
	}

	/** Forwards debug requests to the broker. */
	public void debug(Object caller, String dbgMsg) {
		FMPluginBroker.debug(caller, dbgMsg);
	}

	public boolean debugEnabled() {
		return FMPluginBroker._debug;
	}
	
	public abstract void unload();
	public abstract void	doShutdown();
}
