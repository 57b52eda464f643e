package com.synonex.filemaker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is responsible for storing and dispatching client commands (sent from the FileMaker server to
 * the plugin API) to the proper class/method based on the command prefix.
 * 
 */
class CommandDispatcher {
	public static final String generalLicense = "GENERAL LICENSE"; //$NON-NLS-1$
	public static final String prefixFieldName = "JCPREFIX"; //$NON-NLS-1$
	static final String productIdFieldName = "JC_PRODID"; //$NON-NLS-1$
	static final String keyFileFieldName = "JC_KF"; //$NON-NLS-1$
	static final String demoDaysFieldName = "JC_TEMP"; //$NON-NLS-1$
	public static final String exportMethodsName = "jcGetExportMethods"; //$NON-NLS-1$
	FMPluginBroker broker = null;
	UsageCounter usageCounter = null;
	/**
	 * commandTable maps lower-cased command names to PluginCommandHandler. pluginsByPrefix maps
	 * lower-cased prefixes to plugin instances. activations and oemActivations map lower-cased
	 * prefixes to the key that activated them.
	 */
	Hashtable commandTable = new Hashtable();
	Hashtable pluginsByPrefix = new Hashtable();
	Hashtable activations = new Hashtable();
	Hashtable oemActivations = new Hashtable();

	/**
	 * Creates a dispatcher for the given broker and usage counter.
	 */
	protected CommandDispatcher(FMPluginBroker caller, UsageCounter usage) {
		log("Command Dispatcher created."); //$NON-NLS-1$
		broker = caller;
		usageCounter = usage;
	}

	/**
	 * Returns the text before the first '-'. For example, "abc-Run" gives "abc". Returns null for
	 * null input, for input with no dash, and for a dash at index 0.
	 */
	String extractPrefix(String command) {
		if (command == null)
			return null;

		int n = command.indexOf('-');
		if (n > 0)
			return command.substring(0, n);
		else
			return null;
	}

	/** Find out how many plugins this dispatcher knows about */
	public int pluginCount() {
		if (pluginsByPrefix != null)
			return pluginsByPrefix.size();
		else {
			return 0;
		}
	}

	/**
	 * Dynamically load in a plugin class, instantiate it, and add its command handler methods to the
	 * primary lookup table
	 */
	protected void loadPlugin(String className) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		if (className == null) {
			log("loadPlugin passed null class name. This wasn't expected."); //$NON-NLS-1$
			return;
		}
		log(""); //$NON-NLS-1$
		log("loading plugin: " + className); //$NON-NLS-1$
		// The class must have a public no-arg constructor and implement FileMakerPlugin. Otherwise
		// this throws to the caller.
		FileMakerPlugin plugin = (FileMakerPlugin) Class.forName(className).newInstance();

		// Get a list of the plugin's public command handler methods
		Hashtable methods = exportCommands(plugin);
		String lastCommandName = null;
		// Generate a command handler for each one
		if (methods == null)
			return;
		Enumeration commands = methods.keys();
		log("======================="); //$NON-NLS-1$
		log(plugin.toString() + " Contains the following functions: "); //$NON-NLS-1$
		while (commands.hasMoreElements()) {
			String path = (String) commands.nextElement();
			PluginCommandHandler handler = new PluginCommandHandler(plugin, path, (Method) methods.get(path));
			// Keys are lower-cased so lookup in dispatch ignores case. A later plugin exporting
			// the same name replaces the earlier handler.
			commandTable.put(path.toLowerCase(), handler);
			log("\t|-- " + path); //$NON-NLS-1$
			lastCommandName = path;
		}
		// The prefix of the last exported command is taken as the prefix of
		// all commands of the plugin.
		if (lastCommandName != null) {
			// Hashtable key order is unspecified, so this works only when every command of the
			// plugin shares one prefix.
			String prefix = extractPrefix(lastCommandName);
			if (prefix != null)
				pluginsByPrefix.put(prefix.toLowerCase(), plugin);
			else
				System.out.println("Internal Error: Couldn't extract plugin command prefix string for " //$NON-NLS-1$
						+ className);
		} else
			System.out.println("Warning: " + className + " does not export any commands!"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	// Check to see if the command is a request to activate a plugin
	boolean isActivationCommand(String commandName) {
		// Case and surrounding spaces are ignored. commandName must not be null.
		return commandName.trim().toLowerCase().endsWith("-activate") || commandName.trim().toLowerCase().endsWith("-oemactivate"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Run the handler for the given command, or an activation request.
	protected String dispatch(String commandName, String commandArgs) {
		Object handler = null;
		try {
			handler = null;
			String commandKey = commandName.toLowerCase();
			// Activation commands skip the command table. They go to activatePlugin when the
			// prefix belongs to a loaded plugin.
			if (!isActivationCommand(commandName)) {
				if (commandTable.containsKey(commandKey)) {
					handler = commandTable.get(commandKey);

					// Version requests are always allowed; other commands
					// need an activated plugin.
					if (commandKey.trim().endsWith("version")
							|| isActivated(extractPrefix(commandName))
							|| autoActivate(commandName))
						return ((PluginCommandHandler) handler).invokeWithName(commandName, commandArgs);
					else {
						return missingKeyMessage();
					}
				} else if (commandKey.trim().endsWith("version")) {
					return ""; // add-on isn't installed. Was just a request for a version string.
				} else
					return "ERR: " + "Unknown plugin command: " + commandName; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				String prefix = extractPrefix(commandName);
				handler = null;
				// The prefix is null when the command has no dash. toLowerCase then throws, and
				// the general catch returns the error text.
				if (pluginsByPrefix.containsKey(prefix.toLowerCase())) {
					handler = pluginsByPrefix.get(prefix.toLowerCase());
					if (handler != null)
						return activatePlugin(commandName, commandArgs);
					else
						return "ERR: " + "No plugin found for command prefix: " + prefix; //$NON-NLS-1$ //$NON-NLS-2$
				} else
					return "ERR: " + "No plugin found for command prefix: " + prefix; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (InvocationTargetException ex) {
			// InvocationTargetException wraps an exception thrown inside the plugin's own method.
			ex.printStackTrace();
			return "ERR: Unable to invoke plugin command handler on: " + commandName; //$NON-NLS-1$
		} catch (IllegalAccessException ex) {
			return "ERR: Couldn't access Plugin command handler for: " + commandName; //$NON-NLS-1$
		} catch (Exception ex) {
			return "ERR: An error occurred while calling " + commandName + ": " + ex.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// Check whether the given command may be run. Activation commands are
	// never reported as authorized.
	protected boolean isCommandAuthorized(String commandName) {
		String prefix;
		Object handler;
		handler = null;
		String commandKey = commandName.toLowerCase();
		// Both branches return false, so CommandThread always sends activation commands through
		// dispatch.
		if (isActivationCommand(commandName)) {
			prefix = extractPrefix(commandName);
			handler = null;
			if (pluginsByPrefix.containsKey(prefix.toLowerCase())) {
				return false;
			} else
				return false;
		} else {
			if (commandTable.containsKey(commandKey)) {
				handler = commandTable.get(commandKey);
				// Version commands and commands of activated plugins are
				// authorized.
				if (commandKey.trim().endsWith("version")
						|| isActivated(extractPrefix(commandName))
						|| autoActivate(commandName))
					return true;
			} else if (commandKey.trim().endsWith("version")) {
				return false; // add-on isn't installed. Was just a request for
								// a version string.
			}
		}

		return false;
	}

	/**
	 * Returns the handler only when dispatch would run it, using the same version and activation
	 * rules. Returns null for unknown or inactive commands.
	 */
	protected PluginCommandHandler findAuthorizedCommand(String commandName) {
		Object handler = null;
		String commandKey;

		PluginCommandHandler result = null;

		handler = null;
		commandKey = commandName.toLowerCase();
		if (commandTable.containsKey(commandKey)) {
			handler = commandTable.get(commandKey);
			// Version commands and commands of activated plugins are
			// authorized.
			if (commandKey.trim().endsWith("version")
					|| isActivated(extractPrefix(commandName))
					|| autoActivate(commandName))
				result = (PluginCommandHandler) handler;
		}
		return result;
	}

	String activatePlugin(String method, String activationKey) {
		Object activationRequest = null;
		String prefix = null;
		Properties dat = null;
		String keyProp = "key", keyFile = null, prodID = null; //$NON-NLS-1$

		if ((activationKey == null) || activationKey.equals("")) {
			return "ERR: Missing or invalid activation key"; //$NON-NLS-1$
		}

		prefix = extractPrefix(method);
		activationRequest = pluginsByPrefix.get(prefix.toLowerCase());
		if (activationRequest == null) {
			return "ERR: unknown plugin for target of activation call (" + method + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		activationKey = activationKey.trim();
		try {
			keyFile = (String) getFieldValue(activationRequest, keyFileFieldName);
			prodID = (String) getFieldValue(activationRequest, productIdFieldName);
			// Fails if the plugin does not declare its demo length.
			((Integer) getFieldValue(activationRequest, demoDaysFieldName)).intValue();

			// OEM activation is kept only in oemActivations, in memory. No key file is written.
			if (method.trim().toLowerCase().endsWith("-oemactivate")) {
				markOemActivated(prefix, true, activationKey);
				return "OK: Plugin OEM-activated for this session only.";
			} else if (broker.isActivated(activationKey)) {
				// The character at index 3 of the key must match the plugin's product id. A key
				// shorter than 4 characters throws and ends in the invalid-key reply.
				String key2 = activationKey.substring(3, 4);
				// An exact match saves the key to the plugin's key file and activates the plugin.
				// A match found only after lower-casing the product id activates it for this
				// session without saving.
				if (key2.equals(prodID)) {
					dat = new Properties();
					dat.put(keyProp, activationKey);
					FMPluginBroker.JCSaveProperties(
							dat,
							keyFile,
							activationRequest.toString() + " Activation key. For updates, please visit " + ((FileMakerPlugin) activationRequest).getPluginURL(), true); //$NON-NLS-1$
					recordActivation(prefix, true, activationKey);
					return "OK: Plugin activated";
				} else if (prodID.toLowerCase().equals(key2)) {
					recordActivation(prefix, true, activationKey);
					return "OK: Plugin OEM-activated for this session only.";
				}
			}
		} catch (Exception ex) {
			// Any exception ends here and falls through to the generic invalid-key reply. That
			// includes a missing or non-public JC_* field and a JC_TEMP that is not an Integer.
			ex.printStackTrace(System.out);
		}
		return "ERR: Invalid activation key"; //$NON-NLS-1$
	}

	boolean isActivated(String prefix) {
		if (prefix == null)
			return false;
		return activations.get(prefix.toLowerCase()) != null;
	}

	boolean isOemActivated(String prefix) {
		if (prefix == null)
			return false;
		return oemActivations.get(prefix.toLowerCase()) != null;
	}

	/**
	 * The oemActivation flag is not read. The key is recorded for the prefix in every case.
	 */
	void markOemActivated(String prefix, boolean oemActivation, String key) {
		oemActivations.put(prefix.toLowerCase(), key);
	}

	/**
	 * A false return code leaves any earlier activation for the prefix in place.
	 */
	void recordActivation(String prefix, boolean activationReturnCode, String key) {
		if (activationReturnCode) {
			activations.put(prefix.toLowerCase(), key);
		}
	}

	// Activates a plugin from the key saved in its key file, or creates a
	// demo key on the first run.
	boolean autoActivate(String method) {
		// With os.name "Linux", each call records an activation with the key "Dummy" and reads no
		// key file. On other systems, an existing activation short-circuits the key checks.
		Object activationRequest = null;
		String prefix = null, keyFile = null, prodID = null;
		String autoKey = null, key2 = null;
		String keyProp = "key"; //$NON-NLS-1$
		Properties dat = null;

		prefix = extractPrefix(method);
		activationRequest = pluginsByPrefix.get(prefix.toLowerCase());
		if (activationRequest == null) // means that there is no such plugin!
		{
			return false;
		}

		// If we're on Linux, just activate.
		if (System.getProperty("os.name").equals("Linux")) {
			System.out.println("Activating for Unix..."); //$NON-NLS-1$
			recordActivation(prefix, true, "Dummy");
			return true;
		}
		if (isActivated(prefix))
			return true;

		key2 = null;

		try {
			keyFile = (String) getFieldValue(activationRequest, keyFileFieldName);
			prodID = (String) getFieldValue(activationRequest, productIdFieldName);
			int days = ((Integer) getFieldValue(activationRequest, demoDaysFieldName)).intValue();
			if (days > 20)
				days = 20; // demo length is capped at 20 days

			try {
				// JCGetProperties returns the copy loaded at startup. A key file written later by
				// JCSaveProperties is not seen here until the properties are loaded again.
				dat = FMPluginBroker.JCGetProperties(keyFile);
				if (dat != null) {
					key2 = dat.getProperty(keyProp);
					if (key2 == null) {
						Enumeration e = dat.keys();
						while (e.hasMoreElements()) {
							String k = (String) e.nextElement();
							if (keyProp.equalsIgnoreCase(k)) {
								key2 = dat.getProperty(k);
								break;
							}
						}
					}
				}
				autoKey = key2;
				// If there is no stored key and days is 0 or less, nothing is recorded and the
				// method returns false.
				if (autoKey == null) {
					// first run, so generate an activation key for them.
					if (days > 0) {
						// The generated demo key is saved and recorded at once, so the first call
						// activates the plugin without going through broker.isActivated.
						String tk = FMPluginBroker.JCTK(prodID, days);
						dat = new Properties();
						dat.put(keyProp, tk);
						FMPluginBroker.JCSaveProperties(dat, keyFile, "THIS IS A " + days
								+ " DAY DEMO ACTIVATION KEY.", true);
						recordActivation(prefix, true, tk);
					}
				} else {
					boolean activationOk = false;
					// As in activatePlugin, index 3 of the stored key must equal the product id
					// exactly. A shorter key throws, is printed below, and leaves the plugin
					// inactive.
					String key3 = autoKey.substring(3, 4);
					activationOk = prodID.equals(key3) && broker.isActivated(autoKey);

					// A key that is valid and has no expiry is refused when the plugin was
					// OEM-activated in this session.
					if (activationOk && !broker.keyHasExpired(autoKey)
							&& isOemActivated(prefix)) {
						activationOk = false;
					}

					recordActivation(prefix, activationOk, autoKey);
				}
			} catch (Exception ex) {
				// A failure while reading or checking the key is only printed. The activation
				// state stays as it was.
				System.out.println(this + " " + ex.toString());
			}
		} catch (Exception ex) {
			// Reached when a JC_* field is missing or not public. Every call then counts against
			// the general license, and the plugin is active only while the counter is within its
			// limit.
			if (usageCounter != null) {
				usageCounter.increment();
				recordActivation(prefix, usageCounter.isWithinLimit(), generalLicense);
			}
		}

		return isActivated(prefix);
	}

	/**
	 * Search the plugin class for methods declared <code>public String foo(String)</code> that begin
	 * with the prefix "jc" and add them to a lookup table. The actual name used in the command
	 * lookup table will be the value of the prefix string added to the method without the leading
	 * "jc" characters.
	 */
	Hashtable exportCommands(Object plugin) throws IllegalAccessException {
		Hashtable commandList = new Hashtable();
		Method pluginMethods[] = null;
		// If the plugin has no public JCPREFIX, commands are stored without a prefix.
		// extractPrefix then finds one only if the method name itself contains a dash.
		String jcPrefix = "";

		Class pluginClass = plugin.getClass();
		pluginMethods = pluginClass.getMethods();
		try {
			try {
				// Assume prefix variable is declared, initialized and public.
				jcPrefix = (String) getFieldValue(plugin, prefixFieldName);
			} catch (NoSuchFieldException ex) {
				log("WARNING: plugin " + plugin.toString()
						+ " has not defined a plugin command prefix string. This is a required member variable");
			} catch (IllegalAccessException ex) {
				log("WARNING: plugin " + plugin.toString()
						+ " has not defined its command prefix string as publicly accessible.");
			}

			// Pull out the list of methods whose name begins with "jc", are public,
			// return a string, and have a single string parameter. Then map them to
			// a lookup table keyed to the prefix plus the method's name without the
			// first two letters. For example: jcRestoreDatabase is stored as the
			// prefix followed by "RestoreDatabase".
			for (int i = 0; i < pluginMethods.length; i++) {
				String methodName = pluginMethods[i].getName();
				// getMethods also returns inherited public methods, so inherited jc* methods with
				// a matching signature are exported too.
				if (methodName.startsWith("jc") //$NON-NLS-1$
						&& pluginMethods[i].getReturnType().getName().equals("java.lang.String")) //$NON-NLS-1$
				{
					Class args[] = pluginMethods[i].getParameterTypes();
					if ((args.length == 1) && args[0].getName().equals("java.lang.String")) {
						commandList.put(jcPrefix + methodName.substring(2), pluginMethods[i]);
					}
				}
			}

			// Finally, add the commands returned by the plugin's public
			// jcGetExportMethods() method, if it has one.
			Hashtable exportedCommands = null;
			exportedCommands = invokeExportMethods(pluginClass, plugin);
			if (exportedCommands != null) {
				Enumeration names = exportedCommands.keys();
				while (names.hasMoreElements()) {
					String n = (String) names.nextElement();
					// These entries are added after the reflected methods, so they replace a
					// reflected command of the same name. loadPlugin casts each value to Method,
					// so every value must be a Method.
					commandList.put(jcPrefix + n, exportedCommands.get(n));
				}
			}

			return commandList;
		} catch (Exception ex) {
			System.out.println("Exception " + ex.toString()
					+ " while loading exported commands from plugin " + plugin.toString());
		}
		// A null return makes loadPlugin register nothing for this plugin.
		return null;
	}

	/**
	 * Returns null when jcGetExportMethods is absent, returns another type, or throws.
	 */
	private Hashtable invokeExportMethods(Class pluginClass, Object plugin) {
		Hashtable result = null;
		Method method = null;

		try {
			Class args[] = new Class[0];
			method = pluginClass.getMethod(exportMethodsName, args);
			// Only a method returning a Hashtable is used.
			if ((method != null)
					&& method.getReturnType().getName().equals("java.util.Hashtable")) {
				Object objArgs[] = new Object[0];
				try {
					result = (Hashtable) method.invoke(plugin, objArgs);
				} catch (Exception ex2) {
					log("Exception while calling " + exportMethodsName + " in "
							+ pluginClass.getName());
				}
			}
		} catch (NoSuchMethodException ex3) // thrown by getMethod()
		{
			// Ignore... just means the plugin didn't share any additional
			// dispatchable commands.
		} catch (Exception ex4) {
			log("Excpetion thrown while searching " + pluginClass.getName()
					+ " for generic dispatch handler: " + ex4.getMessage());
		}

		return result;
	}

	/**
	 * Returns the value of the named public field of the given object.
	 */
	Object getFieldValue(Object source, String field) throws NoSuchFieldException, IllegalAccessException {
		Field f = null;
		Object o = null;

		Class c = source.getClass();
		// getField finds only public fields, including inherited ones. A non-public field gives
		// NoSuchFieldException.
		f = c.getField(field);
		o = f.get(source);

		return o;
	}

	/** This should be called when the plug-in is shutting down */
	public void shutdownPlugins() {
		try {
			Enumeration e = pluginsByPrefix.elements();
			FileMakerPlugin plugin;

			// Call the doShutdown() method of each plugin object.
			while (e.hasMoreElements()) {
				// An exception from one plugin's doShutdown is printed, and the loop continues
				// with the rest.
				plugin = (FileMakerPlugin) e.nextElement();
				try {
					log("Calling shutdown method of " + plugin.toString());
					plugin.doShutdown();
				} catch (Exception ex) {
					System.out.println("Exception while shutting down plugin: " + ex.getClass().getName()
							+ "; " + ex.getMessage());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	String missingKeyMessage() {
		String me = "ERR: missing or invalid activation key.";
		me += " Contact the vendor of this software for a new activation key.";
		return me;
	}

	/** Forwards debug messages to the broker. */
	void log(String msg) {
		FMPluginBroker.debug(this, msg);
	}

	public String toString() {
		return "JC-Dispatcher";
	}
}
