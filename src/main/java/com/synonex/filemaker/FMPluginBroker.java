package com.synonex.filemaker;

import com.synonex.fm.ui.DialogBridge;
import com.synonex.fm.ui.DialogControl;
import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public final class FMPluginBroker implements FilenameFilter, FMPluginConstants
{
	private final boolean trace = false;

	/**
	 * Internal revision level of the jar, independent of the product version.
	 */
	public static final int JarInternalVersion = 260;

	/**
	 * The product release version.
	 */
	public static final String version = "1.2.2";

	public static final int CMD_NONE = 0;

	public static final int CMD_DISPATCH = 10;

	public static final int CMD_CLOSE_DIALOG = 11;

	public static final int CMD_UPDATE_PROGRESS = 12;

	public static final int CMD_CHECK_CANCEL = 13;

	public static final int MODE_20 = 20;
	public static final int MODE_30 = 30;

	public static FMPluginBroker instance = null;

	public static final int JAVA_PLUGIN_BROKER_API_VERSION = 17;

	private final String activationPrefix = "J";

	private static final String[] PROPERTY_SUFFIXES =
	{
		".properties", ".key"
	};

	private static final String[] PLUGIN_FILE_SUFFIXES =
	{
		".properties", ".key"
	};
	private static boolean shuttingDown = false;
	private static String commandFunctionName = "JAVB-Command";
	private static String testFunctionName = "JAVB-Test";
	private static String pluginFolderName = "FileMaker Java Extensions";
	private static String jarName = "JavaCompanion.jar";
	private static String configFileName = "JavaCompanion.properties";
	private static String displayName = pluginFolderName;
	private static String productName = "JavaCompanion";
	private static String shutdownGracefullyProperty = ".shutdownGracefully";
	private static String checkPluginsFrequencyProperty = ".checkPluginsFrequence";
	private static String debugProperty = ".debug";
	private static String enableCancelProperty = ".enableCancel";
	private static String enableDialogsProperty = ".enableDialogs";
	private static String dirProperty = ".dir";
	private static String fileMakerDirProperty = ".FileMaker.dir";
	private static final String productKey = "JavaCompanion";
	private static final String INFO_SEPARATOR = "_info_";
	private static final String NAME_SEPARATOR = "!";

	Properties preferences = new Properties();
	private static Hashtable pluginProperties = new Hashtable();
	private Hashtable loadedJars = new Hashtable();
	CommandDispatcher pluginManager = null;

	/*
	 * Separator between the command name and its parameters in the data
	 * passed to the Java External function.
	 */
	private char fieldSeparator = '|';
	private File pluginsDir = null;

	private static File preferencesDirectory = null;
	private static String pluginRootPath = null;
	private long lastModifiedStamp = 0L;

	protected String logName = "JavaCompanion Log";
	UsageCounter licenseStore = null;
	private final String keyFileName = "JavaCompanion.key";
	protected PluginDispatcher dispatcher = null;
	private final String internalClassName = "com.synonex.filemaker.UtilityPlugin";
	private UtilityPlugin utilityPlugin = null;
	private boolean cancelEnabled = false;

	boolean initialized = false;

	private PluginLoaderThread loaderThread = null;

	private long dispatcherSleepMillis = 120L;
	private short checkFrequency = 2;

	CharsetTranslator charsetConverter = null;

	public static boolean _debug = false;
	private static boolean headless = false;
	private Object activeThread = null;
	private DialogBridge dialogBridge = new DialogBridge();

	private native void AddFileToClassPath(String fileName);

	private native String JNI_GetProperty(String propertyName);

	private native String JNI_TempKey(String key, int level);

	private native String JNI_Key(String key);

	private synchronized native Object JNI_NativeDispatch(
		long platformType, Object externInData, long cmdTag, long zapParam, String fName, String fParms);

	public static void launch(String[] args)
	{
	}

	/**
	 * Constructor
	 *  - figures out key directory paths relative to root dir plugin is
	 *    installed in
	 *  - redirects output to log file
	 *  - starts the plugin loader thread
	 *  - creates and starts the command dispatcher
	 */
	public FMPluginBroker()
	{
		InitMonitor.begin();

		String fmroot = null;

		try
		{
			// The static instance is set before anything else because JCTK and debug(instance,
			// ...) rely on it.
			this.instance = this;
			fmroot = JNI_GetProperty("fmroot");
			if (fmroot == null)
				fmroot = "";
			pluginRootPath = fmroot + System.getProperty("file.separator") +
				pluginFolderName + System.getProperty("file.separator");
		} catch (Exception e)
		{
			System.out.println("FAILED locating Java Extensions Folder in JavaCompanion <init>. " + e.getMessage());
		}

		/* Redirect SOUT/SERR to log file for debugging purposes. */
		try
		{
			redirectOutput(pluginRootPath + logName);

			InitMonitor.setLoggingDirectory(pluginRootPath);

			// An empty fmroot resolves the plugin folder relative to the working directory.
			pluginsDir = new File(fmroot.equals("") ? "." : fmroot,
				pluginFolderName);

			debug(this, "JavaCompanion Copyright 1999-2005 Example Software. All rights reserved.");
			debug(this, "JavaCompanion version " + version + ".");
		} catch (Exception e1)
		{
			System.out.println("FAILED redirecting System streams in JavaCompanion <init>. " + e1.getMessage());
		}

		/* Now that we know where the plugins directory is, start plugin init */
		try
		{
			// When the folder is missing, preferencesDirectory stays null, and getFileMakerPath
			// returns its error text.
			if (!pluginsDir.exists())
			{
				System.out.println("ERROR: JavaCompanion couldn't find Java plugins directory");
				lastModifiedStamp = pluginsDir.lastModified();
			}
			else
			{
				preferencesDirectory = pluginsDir;
			}

			debug(this, "Prefs Dir:" + pluginsDir.getAbsolutePath());

			/* The loader thread loads and initializes the plugins in the
			 * background while the dispatcher is started.
			 */
			loaderThread = new PluginLoaderThread(this);
			loaderThread.setName("JC Plugin Loader Thread");
			loaderThread.setDaemon(true);
			loaderThread.start();

			dispatcher = new PluginDispatcher(this);
			if (dispatcher == null)
			{
				debug(this, "ERROR: PluginRunner couldn't be started");
			}
			else
			{
				dispatcher.setName("PIManager");
				dispatcher.setDaemon(true);
				dispatcher.start();
			}
		} catch (Exception e1)
		{
			System.out.println("FAILED starting utility threads in JavaCompanion <init>. " + e1.getMessage());
			// InitMonitor.finish() is normally called by initialize(). It is called here only when
			// the loader thread is not running, so the monitor is not left open.
			if (!loaderThread.isAlive())
			{
				InitMonitor.finish();
			}
		}
	}

	protected void initialize()
	{
		try
		{
			if (loadConfiguration())
			{
				debug(this, "System Info: " + System.getProperty("os.name") + "/" +
					System.getProperty("os.arch") + "/" +
					System.getProperty("java.vendor") + "/" +
					System.getProperty("java.version") + "/" +
					System.getProperty("file.encoding"));

				loadActivationKey();
				addJarsToClassPath();

				pluginManager = new CommandDispatcher(this, licenseStore);
				utilityPlugin = (UtilityPlugin) Class.forName(internalClassName).newInstance();
				loadPlugins();
			}
			else
			{
				System.out.println("Couldn't load properties");
			}

			// If loadConfiguration fails, pluginManager is still null and no plugins are counted.
			if (pluginManager != null)
			{
				debug(this, "Number of plugins loaded:" + pluginManager.pluginCount());
			}

			/* check if character set translation is needed and create the
			 * translator instance if so
			 */
			if (System.getProperty("file.encoding").equals("Cp1252"))
			{
				charsetConverter = new CharsetTranslator();
			}

			debug(this, "Initialization Complete.");
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// Classic Mac OS needs the log file's type and creator set so it opens as text.
			if (getPlatformType() == PLATFORM_MACOS)
			{
				setMacFileType();
			}

			InitMonitor.finish();
		}
	}

	public static final int getPlatformType()
	{
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");

		if (osName == null)
		{
			return PLATFORM_UNKNOWN;
		}

		if (osName.equalsIgnoreCase("Mac OS X"))
		{
			return PLATFORM_MACOSX;
		}
		else if (osName.equalsIgnoreCase("Mac OS"))
		{
			return PLATFORM_MACOS;
		}
		else if (osArch.equalsIgnoreCase("x86"))
		{
			return PLATFORM_WINDOWS;
		}
		else
		{
			return PLATFORM_UNKNOWN;
		}
	}

	protected void setMacFileType()
	{
		try
		{
			Properties props = loadProperties(configFileName);
			String creator = props.getProperty(productName + ".log.creator", "R*ch");
			String fileType = props.getProperty(productName + ".log.filetype", "TEXT");

			// Mac OS type and creator codes must be exactly four characters, so any other length
			// falls back to the defaults.
			if (creator.length() != 4)
				creator = "R*ch";
			if (fileType.length() != 4)
				fileType = "TEXT";

			MRJFileUtils.setFileTypeAndCreator(new File(pluginRootPath, logName),
				new MRJOSType(fileType),
				new MRJOSType(creator));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void loadActivationKey()
	{
		// The counter is created with 0 before any key is read, so with no key file or no key
		// entry the limit stays 0.
		licenseStore = new UsageCounter(this, 0);

		ActivationKey activation = null;

		String propKey = "key";
		Properties props = null;

		props = JCGetProperties(keyFileName);
		if (props != null)
		{
			String keyString = (String) props.getProperty(propKey);
			// If the "key" property is missing, the properties are searched for any case variant
			// of "key".
			if (keyString == null)
			{
				Enumeration enumeration = props.keys();
				String objKey;
				while (enumeration.hasMoreElements())
				{
					objKey = (String) enumeration.nextElement();
					if (propKey.equalsIgnoreCase(objKey))
					{
						keyString = props.getProperty(objKey);
						break;
					}
				}

			}

			if (keyString != null)
			{
				activation = new ActivationKey(keyString);
				licenseStore.setLimit(activation.numLicenses);
			}
		}
	}

	/**
	 do some integrity tests of the key, and then set the maximum number
	 of plugins into the accumulator
	 */
	private String activate(String activationKey)
	{
		String errorMessage = "ERR: Invalid or expired activation key";

		if (activationKey == null)
		{
			return errorMessage;
		}

		activationKey = activationKey.trim();
		ActivationKey key = new ActivationKey(activationKey);
		if (!key.isValid() || key.isExpired())
		{
			return errorMessage;
		}
		else if (key.getProductId() ==
			activationPrefix.charAt(0))
		{
			// licensed to register a certain number of plugins; the key is saved
			licenseStore.setLimit(key.getNumLicenses());
			Properties props = new Properties();
			props.put("key", activationKey);

			JCSaveProperties(props, keyFileName, "This activation key supports installing up to " + key.getNumLicenses() + " Java plugin(s)", true);

			return "OK: plugin activated for " + key.getNumLicenses() + " plugins. Please restart FileMaker Pro.";
		}
		else if (key.getProductId() ==
			activationPrefix.toLowerCase().charAt(0))
		{
			licenseStore.setLimit(key.getNumLicenses());
			return "OK: plugin activated for " + key.getNumLicenses() + " plugin(s).";
		}
		return errorMessage;
	}

	private String setPreference(String prefSpecification)
	{
		// expected protocol is: name|value
		String preferenceName = null;
		String preferenceValue = null;
		Vector results = new Vector();
		String delimiter = "|";
		String last = "";
		String next;
		// The delimiters are returned as tokens, so "a||b" yields "a", "", "b". An empty spec
		// throws ArrayIndexOutOfBoundsException at elementAt(0).
		StringTokenizer features = new StringTokenizer(prefSpecification, delimiter, true);

		while (features.hasMoreTokens())
		{
			next = features.nextToken();
			if (!next.equals(delimiter))
			{
				results.addElement(last = next);
			}
			else
			{
				if (last.equals(delimiter))
				{
					results.addElement("");
				}

				last = delimiter;
			}
		}

		preferenceName = (String) results.elementAt(0);
		preferenceValue = null;
		if (preferenceName == null || preferenceName.length() == 0)
		{
			return "ERR: missing preference name";
		}

		if (results.size() > 1)
		{
			preferenceValue = (String) results.elementAt(1);
		}

		preferenceName = preferenceName.toLowerCase();
		if (preferenceName.equals("debug"))
		{
			if (preferenceValue == null)
			{
				preferenceValue = "false";
			}

			// Any value other than a case-insensitive "true" turns debugging off.
			_debug = (new Boolean(preferenceValue)).booleanValue();
			return "OK: Debugging turned " + (_debug ? "on" : "off");
		}
		else if (preferenceName.equals("dispatchersleeptimemillis"))
		{
			try
			{
				if (preferenceValue != null)
				{
					long sleepValue = Long.parseLong(preferenceValue);
					// set some bounds on the sleep value
					if ((sleepValue < 50) || (sleepValue > 5000))
					{
						throw new Exception("Sleep value out of range. Must be between 50 and 5000 inclusive");
					}

					dispatcherSleepMillis = sleepValue;
				}

				return "OK: DispatcherSleepTimeMillis set to " +
				dispatcherSleepMillis;
			} catch (Exception e)
			{
				return "ERR: invalid sleep value";
			}
		}
		else if (preferenceName.equals("enablecancel"))
		{
			if (preferenceValue == null)
			{
				preferenceValue = "false";
			}

			boolean enableDialogs = (new Boolean(preferenceValue)).booleanValue();
			cancelEnabled = enableDialogs;
			return "OK: command canceling and progress dialogs is " +
			(enableDialogs ? "enabled" : "disabled");
		}
		else if (preferenceName.equals("dialogidletime"))
		{
			return "OK: this setting not currently used";
		}

		return "ERR: Unrecognized preference name: " + preferenceName;
	}

	private void redirectOutput(String logName)
	{
		try
		{
			// On classic Mac OS only stdout is wrapped with timestamps. No log file is opened
			// there.
			if (System.getProperty("os.name").equalsIgnoreCase("Mac OS"))
			{
				System.setOut(new TimestampedPrintStream(System.out));
			}
			else
			{
				int ptype = getPlatformType();
				// The log is opened for append, and seeking to the end keeps earlier sessions. On
				// Mac OS X no ".txt" suffix is added.
				RandomAccessFile raf = new RandomAccessFile(logName +
					((ptype == PLATFORM_MACOSX) ? "" :
					".txt"), "rw");
				raf.seek(raf.length());
				TimestampedPrintStream logStream = new TimestampedPrintStream(
					new FileOutputStream(
					raf.
					getFD()));

				// replace SystemErr and SystemOut
				System.setOut(logStream);
				System.setErr(logStream);
			}
		} catch (Exception e)
		{
			force_debug(this, e.getMessage());
		}
	}

	/**
		Returns true if the queue should be checked for user abort
		so FileMaker returns control to the caller.

		possible values are

		true - check queue
		false (default) - don't check queue

		ALWAYS false on Windows
		*/

	public final boolean isQueueChecked()
	{
		// PLATFORM_WINDOWS is the x86 non-Mac case in getPlatformType.
		if (getPlatformType() ==
			PLATFORM_WINDOWS)
			return false;
		// The native property must be non-null. A null return throws NullPointerException.
		return JNI_GetProperty("checkqueue").equals("true");
	}

	public final int sendCommand(short cmdCode, String paramString, String paramString2)
	{
		int completionStatus = 0;
		Object commandResult = null;
		activeThread = Thread.currentThread();

		try
		{
			// Callbacks work only after cancel support is enabled and the dispatcher exists;
			// otherwise the method returns ERR_PROGDIALOG_NOT_ALLOWED.
			if (!cancelEnabled || dispatcher == null)
			{
				// can't call back just yet
				return ERR_PROGDIALOG_NOT_ALLOWED;
			}

			// On Windows the progress dialog is shown in Java through DialogBridge. Other
			// platforms dispatch to the native side, and there commandResult stays null and the
			// status stays 0.
			if (getPlatformType() ==
				PLATFORM_WINDOWS)
			{
				DialogControl.setEnabled(true);
				dialogBridge.openDialog(paramString,
					(cmdCode == INDETERMINATE_PROGRESS_DIALOG));
			}
			else
			{
				commandResult = JNI_NativeDispatch(CMD_DISPATCH, null, cmdCode, 0L, paramString, paramString2);
			}

			// the JNI functions always return a java.lang.Long object
			if (commandResult != null)
			{
				completionStatus =
					((Long) commandResult).intValue();
			}

			commandResult = null;
		} catch (Exception e)
		{
			debug(this, e.getMessage() +
				"; Current Thread: " + activeThread);
			activeThread = null;
			return ERR_PROGDIALOG_NOT_ALLOWED;
		}

		return completionStatus;
	}

	public final int updateProgress(String titleString, String statusString, long percentComplete)
		throws UserCanceledException
	{
		try
		{
			int completionStatus = 0;
			Object commandResult = null;

			if (!cancelEnabled || dispatcher == null)
			{
				return 0;
			}

			if (getPlatformType() ==
				PLATFORM_WINDOWS)
			{
				if (!dialogBridge.updateDialog(titleString, (int) percentComplete))
				{
					throw new UserCanceledException("User Canceled");
				}
			}
			else
			{
				commandResult = JNI_NativeDispatch(CMD_UPDATE_PROGRESS, null, percentComplete, 0L, titleString, statusString);

				// the JNI functions always return a java.lang.Long object
				if (commandResult != null)
				{
					completionStatus = ((Long) commandResult).intValue();
					if (completionStatus == USER_CANCELED)
					{
						throw new UserCanceledException("User Canceled");
					}
				}
				else
				{
					debug(instance, "ERROR: updateProgressDialog received null response object from Native call");
				}

				commandResult = null;
			}

			return completionStatus;
		} catch (UserCanceledException e)
		{
			throw e;
		} catch (Exception e)
		{
			debug(this, e.getMessage() + "; Current Thread: " + activeThread);
			activeThread = null;
			return ERR_PROGDIALOG_NOT_ALLOWED;
		}
	}

	/**
	 * Checks whether the user canceled the running command. On Windows the
	 * progress dialog is polled; on other platforms the native
	 * <code>CMD_CHECK_CANCEL</code> command is dispatched.
	 * @see com.synonex.filemaker.FMPluginBroker#sendCommand(short, String, String)
	 * @see com.synonex.filemaker.FMPluginBroker#closeProgressDialog()
	 */
	public final synchronized int checkCancel() throws UserCanceledException
	{
		int completionStatus = 0;
		Object commandResult = null;

		if (getPlatformType() ==
			PLATFORM_WINDOWS)
		{
			if (!dialogBridge.checkContinue())
			{
				throw new UserCanceledException("User Canceled");
			}
		}
		else
		{
			// don't do a native call if there isn't a thread to check for
			if (activeThread == null)
			{
				if (isQueueChecked())
				{
					throw new UserCanceledException("User Canceled");
				}
				return 0;
			}

			commandResult = JNI_NativeDispatch(
				CMD_CHECK_CANCEL, null, 0L, 0L, null, null);

			// the JNI functions always return a java.lang.Long object
			if (commandResult != null)
			{
				completionStatus = ((Long) commandResult).intValue();
				// USER_CANCELED from the native side is treated as a user cancel.
				if (completionStatus == USER_CANCELED)
				{
					throw new UserCanceledException("User Canceled");
				}
			}

			commandResult = null;
		}

		return completionStatus;
	}

	private void clearActiveThread()
	{
		activeThread = null;
	}

	public final void closeProgressDialog()
	{
		if (getPlatformType() ==
			PLATFORM_WINDOWS)
		{
			dialogBridge.closeDialog();
		}
		else
		{
			JNI_NativeDispatch(CMD_CLOSE_DIALOG, null, 0L, 0L, null, null);
			clearActiveThread();
		}
	}

	private void reservedChar()
	{
	}

	public byte[] dispatchBytesToExternal(String functionName, byte[] rawBytes)
	{
		Vector results = null;
		String cmdValue = null;

		/* wait for initialization to complete before accepting any commands
		 * so commands are not lost while the plugins are still loading.
		 */
		try
		{
			if (!initialized)
			{
				debug(this, "Waiting for initialization to complete.");
				if (loaderThread != null)
					loaderThread.join(8000);
			}
		} catch (InterruptedException e1)
		{
			debug(this, "Timed out waiting for initialization thread to complete");
		}

		String dataStr;

		// we want a known charset for data we gets from outside
		try
		{
			if (charsetConverter != null)
			{
				// When the VM encoding is Cp1252, the input is remapped and decoded as ISO8859_1.
				// Replies are mapped back the same way before they are returned.
				rawBytes = CharsetTranslator.mapToCodepage(rawBytes);
				dataStr = new String(rawBytes, "ISO8859_1");
			}
			else
			{
				// convert bytes to string using the VM's default encoding
				dataStr = new String(rawBytes, System.getProperty("file.encoding"));
			}
		} catch (UnsupportedEncodingException e)
		{
			return "ERR: unable to convert input characters".getBytes();
		}

		if (functionName.equals(commandFunctionName) ||
			functionName.equals(testFunctionName) || functionName.equals(""))
		{
			cmdValue = extractCommandName(dataStr);
			if (cmdValue == null)
			{
				return "ERR: <Missing Command Name: must be first parameter>".getBytes();
			}

			String cmd = cmdValue.toLowerCase();
			// Activation and "ccau-" commands are left out of the log, so their parameters are not
			// written to the log file.
			if ((cmd.indexOf("activate") == -1)
				&& (cmd.indexOf("ccau-") == -1))
			{
				debug(this, "Calling: " + functionName + " with " + dataStr);
			}

			try
			{
				// strip out cmd and call method
				String params = dataStr.substring(cmdValue.length() +
					((cmdValue.length() == dataStr.length()) ? 0 : 1));

				if (cmdValue.equalsIgnoreCase("javb-activate"))
				{
					return activate(params).getBytes("ISO8859_1");
				} else if (cmdValue.equalsIgnoreCase("util"))
				{
					String utilResult = utilityPlugin.dispatchCommand(cmdValue, params);

					if (charsetConverter != null)
					{
						return CharsetTranslator.mapFromCodepage(utilResult.getBytes("ISO8859_1"));
					}

					return utilResult.getBytes();
				} else if (cmdValue.toLowerCase().startsWith("javb-"))
				{
					if (cmdValue.equalsIgnoreCase("javb-pathtofilemaker"))
					{
						return getFileMakerPath().getBytes("ISO8859_1");

					}
					else if (cmdValue.equalsIgnoreCase("javb-setpreference"))
					{
						return setPreference(params).getBytes("ISO8859_1");
					}
					else if (cmdValue.equalsIgnoreCase("javb-license"))
					{
						return LicenseManager.registerLicense(params).getBytes();
					}
					else if (cmdValue.equalsIgnoreCase("javb-getcanonicalfilepath"))
					{
						return resolvePath(params).getBytes();
					}
				}

				// Without cancel support, the command runs synchronously on the caller's thread.
				// There is no progress dialog and no polling.
				if (!cancelEnabled || dispatcher == null)
				{
					if (charsetConverter != null)
					{
						return CharsetTranslator.mapFromCodepage(pluginManager.dispatch(
							cmdValue, params).getBytes("ISO8859_1"));
					}
					else
					{
						return pluginManager.dispatch(cmdValue, params).getBytes();
					}
				}

				CommandThread cmdThread = null;
				dialogBridge.reset();

				cmdThread = dispatcher.createCommandThread(
					Thread.currentThread(), cmdValue, params);
				cmdThread.start();
				Thread.yield();

				try
				{
					while (true)
					{
						if (cmdThread.isDone())
						{
							String cmdResult = cmdThread.getResult();

							if (cmdResult == null)
							{
								cmdResult = "";
							}

							if (charsetConverter != null)
							{
								return CharsetTranslator.mapFromCodepage(
									cmdResult.getBytes("ISO8859_1"));
							}

							return cmdResult.getBytes();
						}

						try
						{
							// The caller polls in dispatcherSleepMillis steps (50 to 5000 ms).
							// CommandThread interrupts this sleep when it finishes, and the
							// InterruptedException is ignored on purpose.
							Thread.sleep(dispatcherSleepMillis);
						} catch (InterruptedException interrupted)
						{
						}

						// This throws UserCanceledException when the user cancels. That is caught
						// below, and the command thread is canceled.
						checkCancel();
					}
				} catch (UserCanceledException e1)
				{
					cmdThread.cancel();
					String result = "ERR: " + e1.getMessage();

					return result.getBytes();
				} catch (Exception unexpected)
				{
					debug(this, "UNEXPECTED EXCEPTION RECEIVED IN DISPATCH LOOP");
					String errorText = "ERR: " + unexpected.toString();

					return errorText.getBytes();
				} finally
				{
					// This runs on every exit from the loop, so activeThread is cleared and the
					// command thread is resumed even after a cancel.
					this.clearActiveThread();
					dispatcher.releaseCommandThread(cmdThread);
					// The released command thread no longer interrupts this thread; a wake-up it
					// sent after the last sleep is cleared here.
					Thread.interrupted();
				}
			} catch (Exception e)
			{
				debug(this, "Exception:" + e.toString());
			}
		}

		// This is reached when the function name is not recognized, when the command is not
		// returned early, or after an exception. Commands containing "version" get an empty reply
		// instead of an error. An unrecognized function name is reported as the unknown command.
		if (cmdValue == null)
		{
			cmdValue = functionName;
		}
		return ((cmdValue.toLowerCase().indexOf("version") >= 0) ? "".getBytes() :
			("ERR: Unknown Plugin Command: " + cmdValue).getBytes());
	}

	private void reservedFor()
	{
	}

	public byte[] dispatchBytesToExternalAsync(String functionName,
		byte[] rawBytes)
	{
		return "<Unknown Plugin Command>".getBytes();
	}

	protected void loadPlugins()
	{
		File pluginsDir = this.pluginsDir;

		String pluginName = null;

		try
		{
			Properties props = mergeProperties();
			if (props == null)
			{
				System.out.println("UNABLE TO CONFIGURE JAVA PLUGINS! Merging properties failed.");
				return;
			}

			File pluginFile;

			Vector pluginNames = collectPluginNames(props);
			for (int i = 0; i < pluginNames.size(); i++)
			{
				pluginName = (String) pluginNames.elementAt(i);
				String plugClass = props.getProperty("plugin." + pluginName + ".code", "");
				String plugHome = props.getProperty("plugin." + pluginName + ".codebase", "");

				// Plugins with no codebase are skipped, and so are plugins whose codebase file is
				// missing or is a directory. A failure loading one plugin is logged and the loop
				// moves on to the next.
				if (plugHome.equals("") || loadedJars.contains(plugHome))
				{
					continue;
				}

				pluginFile = new File(pluginsDir, plugHome);
				if (!pluginFile.exists() || pluginFile.isDirectory())
				{
					continue;
				}

				try
				{
					pluginManager.loadPlugin(plugClass);
				} catch (Exception e)
				{
					System.out.println("Error loading plugin: " + plugClass);
					e.printStackTrace();
					continue;
				}
			}        // end for-each-plugin
		} catch (Exception e)
		{
			force_debug(this, "Exception in LoadPluginClasses:" + e.toString());
		}
	}

	private void addToClassPath(File f) throws java.io.IOException
	{
		// getCanonicalPath is called only to fail early on a bad path. Only the bare file name is
		// passed to the native side.
		f.getCanonicalPath(); // throws IOException for an invalid path

		AddFileToClassPath(f.getName());
	}

	/** takes a properly loaded Properties object and returns the plugin names found in it **/
	private Vector collectPluginNames(Properties props)
	{
		Vector pluginNames = new Vector();
		Enumeration pNames = props.propertyNames();
		String nextProp = null;
		String possiblePluginName = null;
		int start, end;

		while (pNames.hasMoreElements())
		{
			nextProp = (String) pNames.nextElement();
			if (!nextProp.startsWith("plugin."))
			{
				continue;
			}

			start = end = -1;
			// the plugin name is the part between the first two dots:
			// plugin.pluginname.property
			start = nextProp.indexOf('.');
			if (start > 0)
			{
				// For example, "plugin.foo.code" gives "foo". A key with no second dot, such as
				// "plugin.foo", is ignored. Names are de-duplicated, so each plugin appears once.
				end = nextProp.indexOf('.', start + 1);
				if (end > 0)
				{
					possiblePluginName = nextProp.substring(start + 1, end);
					if (pluginNames.indexOf(possiblePluginName) < 0)
					{
						pluginNames.addElement(possiblePluginName);
					}
				}
			}
		}

		return pluginNames;
	}

	private String extractCommandName(String rawCommand)
	{
		/* returns the whole input if the field separator is not found */
		int separatorIndex = -1;

		separatorIndex = rawCommand.indexOf(fieldSeparator);
		// A separator at index 0 is not treated as a split, so "|x" returns the whole string as
		// the command name.
		if (separatorIndex > 0)
		{
			return rawCommand.substring(0, separatorIndex);
		}

		return rawCommand;
	}

	private Vector tokenize(String data, String delimiter, boolean includeDel)
	{
		Vector tokens = new Vector();
		String nextToken;
		String lastToken = "";
		StringTokenizer st = new StringTokenizer(data, delimiter, includeDel);

		while (st.hasMoreTokens())
		{
			nextToken = st.nextToken();
			if (!nextToken.equals(delimiter))
			{
				tokens.addElement(lastToken = nextToken);
			}
			else
			{
				// in case there are two delims in a row
				if (lastToken.equals(delimiter))
				{
					tokens.addElement("");
				}

				lastToken = delimiter;
			}
		}

		return tokens;
	}

	/**
	 * Attempts to do a graceful shutdown of the broker and executing plugins.
	 */
	public void doShutdown()
	{
		try
		{
			if (dispatcher != null)
			{
				dispatcher.notifyIdle();
			}
		} catch (Exception e)
		{
		}

		try
		{
			String shutdownGracefully = preferences.getProperty(productName +
				shutdownGracefullyProperty);
			if (shutdownGracefully != null &&
				shutdownGracefully.equalsIgnoreCase("false"))
			{
				System.out.println("Not doing a graceful shutdown");
			}
			else
			{
				pluginManager.shutdownPlugins();
			}
		} catch (Exception ex)
		{
			System.out.println("Exception in JC.doShutdown(): " + ex);
		} finally
		{
			shuttingDown = true;
			System.setErr(null);
			System.setOut(null);
			System.setIn(null);
		}
	}

	private Properties loadProperties(String fileName)
	{
		Properties props = null;
		FileInputStream newStream = null;
		File propertyFile = new File(pluginsDir, fileName);
		if (!propertyFile.exists() || propertyFile.isDirectory())
		{
			System.out.println("Unable to load Properties file [" + fileName + "]");
			return null;
		}

		try
		{
			newStream = new FileInputStream(propertyFile);

			props = new Properties();
			props.load(newStream);
		} catch (IOException ioe)
		{
			System.out.println("Loading " + fileName +
				" file failed: " + ioe.toString());
			props = null;
		} finally
		{
			if (newStream != null)
			{
				try
				{
					newStream.close();
				} catch (IOException ioe)
				{
				}
				newStream = null;
			}

			if (propertyFile != null)
			{
				propertyFile = null;
			}
		}

		return props;
	}

	/**
	 * Returns a complete set of properties from the broker's configuration
	 * file merged with all of the various properties files uses by all
	 * plugins.
	 * @return the merged properties
	 */
	private Properties mergeProperties()
	{
		Properties mergedProps = new Properties();
		Enumeration propertyNames;
		String propertyName;
		Properties props = null;

		propertyNames = pluginProperties.keys();
		while (propertyNames.hasMoreElements())
		{
			propertyName = (String) propertyNames.nextElement();
			props = (Properties) pluginProperties.get(propertyName);
			if (props == null)
			{
				continue;
			}

			Enumeration pnames = props.keys();
			String name;
			while (pnames.hasMoreElements())
			{
				name = (String) pnames.nextElement();
				mergedProps.put(name, props.getProperty(name));
			}
			props = null;
		}

		// add the config-specific props last so they override plugin settings
		propertyNames = preferences.keys();
		while (propertyNames.hasMoreElements())
		{
			propertyName = (String) propertyNames.nextElement();
			mergedProps.put(propertyName,
				preferences.getProperty(propertyName));
		}

		return mergedProps;
	}

	/**
	 * Saves properties that a plugin owns. If the file specified already
	 * exists and may be overwritten, the existing file is renamed to a
	 * .bak backup first.
	 *
	 * Only file names with a supported extension are accepted.
	 */
	public static final synchronized boolean JCSaveProperties(Properties props,
		String propFileName,
		boolean overwrite)
	{
		return JCSaveProperties(props, propFileName, "", overwrite);
	}

	public static final synchronized boolean JCSaveProperties(Properties props,
		String propFileName,
		String comment,
		boolean overwrite)
	{
		try
		{
			File pdir = getPreferencesDir();
			// The preferences directory is used only on classic Mac OS. Everywhere else files go
			// to the plugin root path.
			if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS"))
			{
				pdir = new File(pluginRootPath);
			}

			//
			// only names ending with a supported file extension may be written
			//
			boolean allowed = false;
			String tempName = propFileName.toLowerCase();
			for (int i = 0; i < PROPERTY_SUFFIXES.length; i++)
			{
				if (tempName.endsWith
					(PROPERTY_SUFFIXES[i]))
				{
					allowed = true;
					break;
				}
			} //end for(i..)
			tempName = null;

			if (!allowed)
			{
				throw new Exception("Permission denied to write "
					+ propFileName);
			} //end if(!allowed)

			// Writes to the broker's own config file are refused, and the method returns false
			// instead of throwing.
			if (propFileName.equalsIgnoreCase(configFileName))
			{
				// the config file is read-only
				return false;
			} //end if(propFileName equal..)
			allowed = false;

			File saveFile = null;
			saveFile = new File(pdir, propFileName);

			if (saveFile.isDirectory())
			{
				return false;
			} //end is

			// if the file exists, and overwrite == false, then we should stop
			if (saveFile.exists())
			{
				if (!overwrite)
				{
					return false; // can't overwrite and property file exists
				}

				File backupFile = new File(pdir, propFileName + ".bak");
				if (backupFile.exists())
				{ //end if
					backupFile.delete();
				} //end if(backupFile exists...)

				// The existing file is moved to name.bak, replacing any older backup, before the
				// new file is written. If the rename fails, nothing is written.
				if (!saveFile.renameTo(backupFile))
				{
					System.out.println("Writing properties failed. Unable to create backup file " +
						propFileName + ".bak.");
					return false;
				} else
				{
					saveFile = new File(pdir, propFileName);
				} //end else

			}

			if (saveFile.exists() && !saveFile.delete())
			{
				System.out.println("Unable to delete existing property file " + propFileName);
				return false;
			} //end if(saveFile..)

			// open a stream to write to a file
			FileOutputStream propertyStream = new FileOutputStream(saveFile);

			// The stream is closed whether or not save() succeeds. If save throws, the exception
			// goes to the outer catch.
			try
			{
				props.save(propertyStream, comment);
			} finally
			{
				if (propertyStream != null)
				{
					try
					{
						propertyStream.close();
					} catch (IOException ioe)
					{
					}

					propertyStream = null;
				} //end if(propertyStream)
			}

			if (System.getProperty("os.name").equalsIgnoreCase("Mac OS"))
			{
				try
				{
					MRJFileUtils.setFileTypeAndCreator(saveFile,
						new MRJOSType("TEXT"),
						new MRJOSType("ttxt"));
				} catch (Exception e)
				{
				}
			}

			propertyStream = null;
			saveFile = null;

			return true;
		} catch (Exception e)
		{
			System.out.println("Error saving properties file " + propFileName + ". " + e.toString());
		}

		return false;
	}

	/**
	 * Returns a properties object that was read from the specified
	 * file name. If the file wasn't loaded, this returns null.
	 */
	public static final Properties JCGetProperties(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
		{
			return null;
		}

		Properties props = null;
		if (pluginProperties != null)
		{
			props = (Properties) pluginProperties.get(fileName.toLowerCase());
		}

		return props;
	}

	public static final String JCTK(String input, int level)
	{
		String value = null;
		String result = "";
		try
		{
			if (input == null)
			{
				return result;
			}

			if (level < 0 || level > 45)
			{
				level = 20;
			}

			// Levels outside 0..45 are replaced with 20. The call needs a constructed broker in
			// instance, and any exception is logged and returns "".
			result = instance.JNI_TempKey(input, level);
		} catch (Exception e)
		{
			System.out.println("in JCTK: " + e.toString());
		}

		return result;
	}

	public static final Properties K_INFO(String key)
		throws Exception
	{
		Properties info = instance.new ActivationKey(key).toProperties();

		return info;
	}

	protected boolean loadConfiguration()
	{
		// load the configuration properties for this plugin
		boolean successful = false;

		File propertyFile = null;

		propertyFile = new File(pluginsDir, configFileName);

		if (!propertyFile.exists() || propertyFile.isDirectory())
		{
			force_debug(this, "Configuration properties file not found in directory");
			return false;
		}

		String[] fileNames = listPluginFiles();
		if (fileNames != null)
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				if (fileNames[i].equalsIgnoreCase
					(configFileName))
				{
					// Matching the config file is case-insensitive, so "javacompanion.properties"
					// is treated as the broker configuration and not as plugin properties.
					preferences = loadProperties(fileNames[i]);
					if (preferences == null)
						preferences = new Properties();    // create an empty set of properties so we don't crash on debugging
				}
				else
				{
					// Keys are lower-cased here, and JCGetProperties lower-cases its lookup to
					// match. A file that fails to load is stored as null, and mergeProperties
					// skips it.
					pluginProperties.put(fileNames[i].toLowerCase(),
						loadProperties(fileNames[i]));
				}
			}
		}

		Properties sysprops = System.getProperties();
		if (preferences != null)
		{
			successful = true;
			String debugPref = preferences.getProperty(productName + debugProperty);
			if (debugPref != null)
			{
				debug(this, setPreference("debug|" + debugPref));
			}

			String enableCancelPref = preferences.getProperty(productName + enableCancelProperty);
			// enableCancel takes precedence. The enableDialogs setting is read only when
			// enableCancel is absent, and both set the same flag.
			if (enableCancelPref != null)
			{
				debug(this, setPreference("enablecancel|" + enableCancelPref));
			}
			else
			{
				String enableDialogsPref = preferences.getProperty(productName + enableDialogsProperty);
				if (enableDialogsPref != null)
				{
					debug(this, setPreference("enablecancel|" + enableDialogsPref));
				}
			}

			propertyFile = null;

			// add the configuration properties to the system properties
			Object propertyName;
			Enumeration propertyNames;

			propertyNames = preferences.propertyNames();
			while (propertyNames.hasMoreElements())
			{
				propertyName = propertyNames.nextElement();
				sysprops.put(propertyName,
					preferences.getProperty((String) propertyName));
			}
		}

		try
		{
			File fmroot = new File(pluginRootPath);
			String jcdir = fmroot.getCanonicalPath();
			// jcdir is the canonical plugin folder. Its parent becomes user.dir and the FileMaker
			// directory property.
			fmroot = new File(fmroot.getCanonicalPath());
			fmroot = new File(fmroot.getParent());
			String fmdir = fmroot.getCanonicalPath();

			sysprops.put("user.dir", fmdir);
			sysprops.put(productName + dirProperty, jcdir);
			sysprops.put(productName + fileMakerDirProperty, fmdir);

			fmroot = null;
		} catch (Exception e)
		{
			debug(this,
				"Exception while setting JavaCompanion.dir and user.dir system properties. Trace follows...");
			e.printStackTrace();
		}

		// All entries from the config file are copied into the JVM-wide system properties, so
		// plugins can read them with System.getProperty.
		System.setProperties(sysprops);

		return successful;
	}

	public boolean accept(File dir, String name)
	{
		name = name.toLowerCase();
		for (int i = 0; i < PLUGIN_FILE_SUFFIXES.length; i++)
		{
			if (name.endsWith
				(PROPERTY_SUFFIXES[i]))
			{
				return true;
			}
		} //end for(i..)

		return false;
	}

	private String[] listPluginFiles()
	{
		File records = new File(pluginsDir, "");
		if (records.exists() && records.isDirectory())
		{
			return records.list(this);
		}

		force_debug(this, "Java Plugins directory not found!");
		return null;
	}

	/**
	 * Adds every .jar and .zip file in the plugins directory to the class path.
	 */
	protected void addJarsToClassPath()
	{
		File file = new File(pluginsDir, "");

		if (!file.exists() || !file.isDirectory())
		{
			System.out.println("[While adding Jars to classpath...] Java Plugins directory not found!");
			return;
		}

		String[] files = file.list(new FilenameFilter()
			{
				/* Returns any file name with a .jar extension or ".zip"
				 extension.
				 */
				public boolean accept(File f, String filename)
				{
					if (filename.toLowerCase().endsWith(".jar") ||
						filename.toLowerCase().endsWith(".zip"))
					{
						return true;
					}

					return false;
				}
			});

		if (files == null || files.length == 0)
		{
			return; // nothing to do
		}

		file = null;

		for (int fname = 0; fname < files.length; fname++)
		{
			try
			{
				file = new File(pluginsDir, files[fname]);
				if (file.exists() && !file.isDirectory())
				{
					addToClassPath(file);
					debug(this, "Adding to classpath: " + file.getName());
				}
			} catch (Exception e)
			{
				System.out.println("[Adding jars to classpath] " + e.getMessage());
			}
		}
	}

	public static File getPreferencesDir()
	{
		return preferencesDirectory;
	}

	String getFileMakerPath()
	{
		try
		{
			// This throws, and the ERR text is returned, when the preferences directory was never
			// set because the plugins folder did not exist at construction.
			return getPreferencesDir().getParent() + File.separator;
		} catch (Exception e)
		{
			System.out.println("While getting path to FileMaker Pro: " + e.getMessage());
			return "ERR: Sorry, an error occurred while executing this command. Please see the log file for additional information";
		}
	}

	protected String resolvePath(String path)
	{
		if (path == null || path.length() == 0)
		{
			return path;
		}

		File f = null;
		String localPath = path;

		try
		{
			if (localPath.startsWith("file:"))
			{
				localPath = localPath.substring(5);
				// On Windows, a "file:" URL is resolved directly, with no "/Volumes/"
				// fallback.
				if (getPlatformType() ==
					PLATFORM_WINDOWS)
				{
					f = new File(localPath);
					if (f.exists())
					{
						return f.getCanonicalPath();
					}

					return "ERR: path not found [" +
					path + "]";
				}

				String dir = null;
				String rest = null;

				if (localPath.startsWith("///"))
				{
					// specifies the local file w/o vol name
					rest = localPath.substring(3);
					// dir is computed but not used again within this method.
					dir = rest.substring(2);
					f = new File(rest);
					if (!f.exists())
					{
						// try to strip off the first vol name in path if found
						rest = chopPath(rest);
						debug(this, "chopped path: " + rest);
						f = new File(rest);
					}
				}
				else if (localPath.startsWith("//"))
				{
					// specifies the local file w/vol name
					// PATH: "file://VollName/path/path"
					rest = localPath.substring(2);
					dir = rest.substring(1);
					f = new File(rest);
					if (f.exists())
					{
					}
					else
					{
						// not found, try "/Volumes/"
						f = new File("/Volumes/", rest);
						if (f.exists())
						{
						}
						else
						{
							debug(this, "/Volumes/" + rest + " not found");
						}
					}
				}
				else if (localPath.startsWith("/"))
				{
					// PATH: "file:/path"
					rest = localPath;
					f = new File(rest);
					if (f.exists())
					{
					}
					else
					{
						debug(this, f.getCanonicalPath() +
							" not found, still trying");
						// not found, try "/Volumes/"
						f = new File("/Volumes/", rest);
					}
				}
				else
				{
					// PATH: "file:path"
					rest = localPath;
					f = new File(rest);
				}
			} // -- end if(path.startsWith("file:"))
			else
			{
				// PATH: "path"
				String rest = localPath;
				f = new File(rest);
				if (f.exists())
				{
				}
				else
				{
					debug(this, f.getCanonicalPath() +
						" not found, still trying");
					// not found, try "/Volumes/"
					f = new File("/Volumes/", localPath);
				}
			}       // -- end if(!path.startsWith("file:"))

			debug(this, "Checking existence of path [" + f.getCanonicalPath() + "]");

			if (f.exists())
			{
				debug(this, "EXISTS");
				return f.getCanonicalPath();
			}

			debug(this, "FAIL");
			return "ERR: path not found [" + path + "]";
		} catch (Exception e)
		{
			e.printStackTrace();
			return "ERR: " + e.getMessage();
		}
	}

	private String chopPath(String path)
	{
		if (path != null && path.indexOf("/") > 0)
		{
			// This drops the leading volume-name segment and keeps the slash. For example,
			// "Disk/Users/a.txt" becomes "/Users/a.txt". A path that starts with "/" or has no
			// slash is returned unchanged.
			return path.substring(path.indexOf("/"));
		}

		return path;
	}

	public String getNativeProperty(String key)
	{
		return JNI_GetProperty(key);
	}

	protected boolean isActivated(String actKey)
	{

		if (actKey == null)
		{
			return false;
		}

		ActivationKey key = new ActivationKey(actKey);
		return key.isValid() && !key.isExpired();

	}

	protected boolean keyHasExpired(String actKey)
	{
		if (actKey == null)
		{
			return true;
		}

		ActivationKey key = new ActivationKey(actKey);
		// An invalid or expired key always counts as expired. A valid key reports expiry only
		// through its time-limit flag, so perpetual keys return false.
		if (!key.isValid() || key.isExpired())
		{
			return true;
		}
		else
		{
			// return true if expiration is set
			// (and false if perpetual use is authorized)
			return key.hasExpirationFlag();
		}
	}

	public static void debug(Object obj, String debugString)
	{
		if (_debug && !shuttingDown)
		{
			// Output goes to System.out, which redirectOutput pointed at the log file. The
			// shuttingDown check stops writes once doShutdown has set the streams to null.
			System.out.println("[" + obj.toString() + "] " + debugString);
		}

		if (InitMonitor.enabled)
		{
			InitMonitor.trace("[" + obj.
				toString() + "] " + debugString);
		}

	}

	public static void force_debug(Object obj, String debugString)
	{
	}

	public String toString()
	{
		return "JavaCompanion";
	}

	private class ActivationKey
	{
		private String key = null;
		private String decodedKey = null;
		private boolean expired = true;
		private boolean valid = false;
		private boolean hasExpiration = true;
		private int numLicenses = -1;
		private int serialNumber = -1;
		private String expiresOn = "";
		private char productId = ' ';

		ActivationKey(String key)
		{
			this.key = key;
			// The decoding is native. A null result leaves the key invalid and expired.
			decodedKey = JNI_Key(key);
			parse();
		}

		boolean isExpired()
		{
			return expired;
		}

		boolean isValid()
		{
			return valid;
		}

		boolean hasExpirationFlag()
		{
			return hasExpiration;
		}

		char getProductId()
		{
			return productId;
		}

		String getExpiresOn()
		{
			return expiresOn;
		}

		int getSerialNumber()
		{
			return serialNumber;
		}

		int getNumLicenses()
		{
			return numLicenses;
		}

		String getKey()
		{
			return key;
		}

		void printInfo()
		{
			System.out.println(key + " = " + decodedKey);
		}

		public String toString()
		{
			String keyInfo = "Activation=" + key;
			keyInfo += ("; Valid=" + (valid ? "Yes" : "No"));

			if (!valid)
			{
				return keyInfo + ";";
			}

			keyInfo += ("; Expired=" + (expired ? "Yes" : "No"));
			keyInfo += ("; ProdID=" + productId);
			keyInfo += ("; Num Licenses=" + numLicenses);
			keyInfo += ("; Serial No.=" + serialNumber);
			keyInfo += ("; Expires=" + expiresOn);

			return keyInfo + ";";
		}

		public Properties toProperties()
		{
			Properties props = new Properties();
			props.put("key", getKey());
			props.put("is_valid", new Boolean(isValid()));
			props.put("has_expiration", new Boolean(hasExpirationFlag()));
			props.put("is_expired", new Boolean(isExpired()));
			props.put("num_licenses", new Integer(getNumLicenses()));
			props.put("serial_no", new Integer(getSerialNumber()));
			props.put("expires_on", getExpiresOn());
			props.put("product_id", new Character(getProductId()));

			return props;
		}

		private void parse()
		{
			if (decodedKey == null)
			{
				System.out.println("Error: trying to validate activation key without a key...");
				return;
			}

			final String delimiter = "|";
			// StringTokenizer merges adjacent delimiters, so an empty field shifts every later
			// field one position to the left.
			StringTokenizer fields = new StringTokenizer(decodedKey, delimiter);

			String field;

			// 1st field: if == '1', key is valid
			if (fields.hasMoreTokens())
			{
				field = fields.nextToken();
				// Only the exact token "1" marks a key valid. An empty decoded key, or a first
				// field of anything else, leaves valid false and all other fields at their
				// defaults.
				valid = field.equals("1");
				field = null;
			}

			// the remaining fields are only read for a valid key;
			// otherwise the defaults are used.

			if (valid)
			{
				// 2nd field: if == '1' then key is expired
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					expired = field.equals("1");
					field = null;
				}

				// 3rd field: if == '1' then key is time-limited
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					hasExpiration = field.equals("1");
					field = null;
				}

				// 4th field: the product's prefix character
				// see activationPrefix variable for details
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					// The field is non-empty because StringTokenizer never returns empty tokens.
					// activate() compares this character against activationPrefix, in upper or
					// lower case.
					productId = field.charAt(0);
					field = null;
				}

				// 5th field: # of licensed plugin instances allowed for this product
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					// A non-numeric licence or serial field throws NumberFormatException out of
					// the constructor, after the fields before it have already been set.
					numLicenses = Integer.parseInt(field);
					field = null;
				}

				// 6th field: this key's serial number
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					serialNumber = Integer.parseInt(field);
					field = null;
				}

				// 7th field: when does the key expire -- formatted string
				if (fields.hasMoreTokens())
				{
					field = fields.nextToken();
					expiresOn = new String(field);
					field = null;
				}

			}

			fields = null;
		}
	}

	private static class PluginLoaderThread extends Thread
	{
		FMPluginBroker broker;

		PluginLoaderThread(FMPluginBroker broker)
		{
			this.broker = broker;
		}

		public void run()
		{
			try
			{
				broker.initialize();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// This is set even when initialize() throws. dispatchBytesToExternal then stops
				// waiting, and it may run with pluginManager still null.
				broker.initialized = true;
			}
		}

		public String toString()
		{
			return this.getName();
		}
	}

	private static class ExitTimer extends Thread
	{
		private FMPluginBroker broker;
		long delayMillis = 3000L;

		ExitTimer(FMPluginBroker broker, long delayMillis)
		{
			this.broker = broker;
			this.delayMillis = delayMillis;
		}

		public void run()
		{
			try
			{
				Thread.sleep(delayMillis);
			} catch (Exception e)
			{
			}
			// After the delay the whole VM exits, which takes the host application's Java
			// environment down with it.
			System.exit(0);
		}
	}

	private static class PluginDispatcher extends Thread
	{
		private FMPluginBroker broker = null;
		private int idleCount = 10;
		private int maxThreads = 1;
		private int threadCount = 0;
		private Stack pendingCommands = new Stack();
		private Stack runningCommands = new Stack();
		private Stack finishedCommands = new Stack();
		private long commandSequence = 0;

		PluginDispatcher(FMPluginBroker broker)
		{
			this.broker = broker;
		}

		public void run()
		{
			try
			{
				// The dispatcher thread only sleeps; the commands it hands out run on their own
				// CommandThread instances.
				Thread.sleep(999999999);
			} catch (InterruptedException interrupted)
			{
			}
		}

		CommandThread createCommandThread(Thread callerThread, String cmdName, String params)
		{
			CommandThread thread = new CommandThread(broker);

			if (thread != null)
			{
				thread.setup(callerThread, cmdName, params);
				thread.setDaemon(true);
				// MAX_PRIORITY is 10, so command threads run at priority 8.
				thread.setPriority(MAX_PRIORITY - 2);
				// The name is the command plus a counter that rises with every command thread
				// created, for example "mycmd-0" and then "mycmd-1".
				thread.setName(cmdName + "-" + (commandSequence++));
			}

			return thread;
		}

		void releaseCommandThread(CommandThread thread)
		{
			if (thread != null)
			{
				thread.resumeRun();
			}
		}

		synchronized void notifyIdle()
		{
		}

		public String toString()
		{
			return this.getName();
		}
	}

	private static class CommandThread extends Thread {
		private Thread callerThread;
		private String commandName;
		private String argument;
		private String result;
		private boolean paused;
		private boolean cancelRequested;
		private boolean done;
		private long startTime;
		private long runStartTime;
		private long endTime;
		private FileMakerPlugin plugin;
		private FMPluginBroker broker;

		CommandThread(FMPluginBroker broker)
		{
			this.broker = broker;

			callerThread = null;
			commandName = null;
			argument = null;
			result = null;
			paused = false;
			cancelRequested = false;
			done = false;
			startTime = 0;
			runStartTime = 0;
			endTime = 0;
			plugin = null;

			reset();
		}

		void reset()
		{
			callerThread = null;
			result = null;
			argument = null;
			commandName = null;
			done = false;
			paused = false;
			cancelRequested = false;
			endTime = 0;
			runStartTime = 0;
			startTime = 0;
		}

		void setup(Thread callerThread, String commandName, String argument)
		{
			this.callerThread = callerThread;
			this.commandName = commandName;
			this.argument = argument;
			this.startTime = System.currentTimeMillis();
		}

		public synchronized void cancel()
		{
			cancelRequested = true;
			// The caller reference is cleared first, so the finishing run() does not interrupt a
			// thread that has already returned from the dispatch loop.
			callerThread = null;
			if (plugin != null)
			{
				plugin.CancelRequest();
			}
			this.interrupt();
		}

		private void setResult(String result)
		{
			this.result = result;
			done = true;
		}

		public String getResult()
		{
			return this.result;
		}

		public boolean isDone()
		{
			return done;
		}

		public void run()
		{
			try
			{
				if (this.commandName == null)
				{
					FMPluginBroker.debug(
						this, "ERROR Cmd thread doesn't have anything to execute!");
				}

				runStartTime = System.currentTimeMillis();

				// Commands that fail isCommandAuthorized go straight through
				// pluginManager.dispatch; only authorized commands are routed to a handler, so the
				// plugin can be told about a cancel.
				if (!broker.pluginManager.isCommandAuthorized(commandName))
				{
					String dispatchResult = broker.pluginManager.dispatch(
						commandName, argument);
					this.setResult(dispatchResult);
				}
				else
				{
					PluginCommandHandler pch =
						broker.pluginManager.findAuthorizedCommand(commandName);

					if (pch != null)
					{
						plugin = pch.getPlugin();
					}

					if (plugin != null)
					{
						// The plugin's cancel state is reset before each invocation, so a cancel
						// from an earlier command does not stop this one.
						plugin.resetCancel();
						String dispatchResult = pch.invoke(argument);
						this.setResult(dispatchResult);
					}
					else
					{
						String dispatchResult = broker.pluginManager.dispatch(commandName, argument);
						this.setResult(dispatchResult);
					}
				}
			} catch (Exception e)
			{
				FMPluginBroker.debug(this, e.getMessage());
				this.setResult("ERR: Error dispatching command. " + e.getMessage());
			} finally
			{
				endTime = System.currentTimeMillis();
				synchronized (this)
				{
					if (callerThread != null)
					{
						// Interrupting the caller wakes the dispatch loop from its sleep, so a
						// finished command is noticed at once instead of after up to
						// dispatcherSleepMillis.
						callerThread.interrupt();
					}
				}

				done = true;
				// When the command was canceled, the result is dropped so that the caller only
				// ever sees the cancel reply.
				if (cancelRequested)
				{
					this.result = null;
				}

			}
		}

		synchronized void resumeRun()
		{
			paused = true;
			// the caller is leaving the dispatch loop, so it is not interrupted after this
			callerThread = null;
			// releaseCommandThread calls this from the dispatch loop's finally block, so it runs
			// on success, on cancel and on any other exception.
			this.resume();
		}

		public String getTimingReport()
		{
			// All three figures are milliseconds. Total is end minus setup, duration is end minus
			// run start, latency is run start minus setup. For example, setup at 1000, run at 1030
			// and end at 1500 give [500/470/30].
			return "Time (total/duration/latency): [" + (endTime - startTime) +
				"/" + (endTime - runStartTime) + "/" +
				(runStartTime - startTime) + "]";
		}

		public String toString()
		{
			return this.getName();
		}
	}

}
