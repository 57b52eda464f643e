package com.synonex.fm;

import com.synonex.filemaker.FileMakerPlugin;
import com.synonex.filemaker.PluginCommandHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Dispatches commands exported by plugins via public methods which adhere
 * to the specified prototype.													<BR>
 * This class should not be accessed by custom plugins.							<BR>
 */
class CmdDispatcher  {

	/**
	 * Set once by the constructor. activationCall and checkActivation call validateKey on it, so
	 * it must be non-null before any key is checked.
	 */
	private FMPluginBroker	JC				= null;
	/**
	 * May be null. It is consulted only when a plugin's key fields cannot be read, and
	 * checkActivation tests it before use.
	 */
	private FMKeyManager KEY_MANAGER		= null;

	/**
	 * Keys are lower-cased command names: the plugin's JCPREFIX followed by the handler name
	 * without "jc". A later plugin exporting the same name, in any case, replaces the earlier
	 * handler.
	 */
	private Hashtable CMDS_TO_METHODS		= new Hashtable( );		// command:handler table
	/**
	 * Keys are lower-cased prefixes, the text before the first hyphen of a command name. A plugin
	 * appears here only when that prefix could be extracted, so countLoadedPlugins and doShutdown
	 * see only such plugins.
	 */
	private Hashtable PREFIXES_TO_PLUGINS	= new Hashtable( );		// plugins table
	/**
	 * Maps a lower-cased prefix to the key that activated it. Presence alone means activated, and
	 * nothing in this class removes an entry, so activation lasts as long as this dispatcher.
	 */
	private Hashtable ACTIVATED_PLUGINS		= new Hashtable( );		// activated plugins table
	
	public final static String GENLIC = "GENERAL LICENSE";
	
	/**
	 * GENERAL use constants
	 * 
	 */
	public final static String kPLUGIN_PREFIX_MEMBER_VAR = "JCPREFIX";
	/**
	 * Names of public fields read by reflection from each plugin. kPRODID and kKF must hold
	 * Strings, and kCYCLE an Integer. A missing, non-public or wrongly typed field throws inside
	 * the callers' try blocks, and so does a null kCYCLE when it is unboxed.
	 */
	private final static String kPRODID = "JC_PRODID";
	private final static String kKF	 = "JC_KF";
	private final static String kCYCLE = "JC_TEMP";

	/**
	 * Create the dispatcher for the given plugin broker.
	 *
	 * @param jc
	 * @param keyManager
	 */
	protected CmdDispatcher(FMPluginBroker jc, FMKeyManager keyManager)	{

		/**
		 * trace process
		 */
		debug("Command Dispatcher created.");
		
		/**
		 * register references
		 * 
		 */
		JC 			 = jc;
		KEY_MANAGER	 = keyManager;

	}


	/**
	 * Extract command prefix from call.	
	 *
	 * @param cmd - the command string
	 */	
	private String getPrefixFromCommand (String cmd) {
		if (cmd == null)
			return null;

		// find index of command delimiter (first hyphen)
		int	index = cmd.indexOf('-');

		// Only a hyphen after position 0 ends a prefix. "Abc-Run" gives "Abc", while "-Run" and
		// "Run" give null.
		if ((index > 0))
			return (cmd.substring( 0, index));
		else
			return null; // null command prefix
	}

	/**
	 * Return current plugin count
	 * 
	 * @return	# of loaded plugins (based on prefix registration)
	 */
	public int countLoadedPlugins () {
		// The count is of registered prefixes, so a plugin whose commands yield no prefix is not
		// counted, even though its commands were registered.
		if (PREFIXES_TO_PLUGINS != null)
			return (PREFIXES_TO_PLUGINS.size( ));
		else
			return 0;
	}

	/** 
	 * Load the given plugin class and register the commands it exports.
	 
	 @param className Class name of the plugin
	 */
	protected void loadPlugin (String className)
		throws ClassNotFoundException,
				InstantiationException,
				IllegalAccessException
	{
		if (className == null) {
			debug("loadPlugin passed null class name. This wasn't expected.");
			return;
		}

		debug(new StringBuffer("loading plugin: ").append(className).toString( ));

		// A missing class throws to the caller, which logs it and carries on with the next plugin.
		// The broker adds plugin jars to the classpath before calling this.
		Class clazz = Class.forName( className);

		// The class needs an accessible no-argument constructor and must implement
		// FileMakerPlugin. Otherwise InstantiationException, IllegalAccessException or
		// ClassCastException reaches the caller.
		FileMakerPlugin plugin = (FileMakerPlugin) clazz.newInstance( );

		/**
		 * register command handler methods
		 * 
		 */
		Hashtable cmds = getJCMethods(plugin);
		
		// Null means introspection failed, and the plugin is then not registered at all.
		if (cmds == null)
			return;
		
		//
		Enumeration keys = cmds.keys( );
		PluginCommandHandler handle  = null;
		String			 name	 = null;
		String			 lastCmd = null;
		
		// reg each
		while (keys.hasMoreElements( )) {
			name   = (String) keys.nextElement( );
			// The handler keeps the name in its original case. Only the table key below is
			// lower-cased.
			handle = new PluginCommandHandler(plugin, name, (Method) cmds.get( name));
			
			// add command handler method base on this command's given name
			// - convert to lower case so we don't care about user case when searching
			CMDS_TO_METHODS.put(name.toLowerCase( ), handle);

			// trace
			debug(new StringBuffer(String.valueOf(plugin.toString())).append(" exporting command: ").append(name).toString());

			// track last command so we can reg prefix
			lastCmd = name;
		}
		
		// Every exported name starts with the same JCPREFIX, and Java method names hold no hyphen,
		// so any one command yields the plugin's prefix. With JCPREFIX "Abc-" and method jcRun the
		// command is "Abc-Run" and the prefix "Abc". A JCPREFIX with no hyphen after its first
		// character leaves no prefix and takes the error branch.
		if (lastCmd != null) {
			// reg plugin... get prefix from last processed command
			String prefix = getPrefixFromCommand(lastCmd);
	
			// verify we have a prefix for this plugin
			if (prefix != null)
				PREFIXES_TO_PLUGINS.put(prefix.toLowerCase( ), plugin);
			else 
				System.out.println(new StringBuffer("Internal Error: Couldn't extract plugin command prefix string for ").append(className).toString());
		} else {
			// A plugin with no commands is not added to PREFIXES_TO_PLUGINS, so it is neither
			// counted nor shut down.
			System.out.println(new StringBuffer("Warning: ").append(className).append(" does not export any commands!").toString());
		}
	}
	
	/**
	 * Check whether the command is an activation call.
	 * 
	 * @param cmd
	 * @return true if the command ends with "-activate"
	 */
	private boolean isActivateCall (String cmd) {
		// Matched after trimming and ignoring case, so "Abc-Activate " counts as an activation
		// call.
		return (cmd.trim( ).toLowerCase().endsWith("-activate"));
	}
	
	/**
	 * Dispatch a plugin command or process an activation request.	
	 *
	 * @param fn
	 * @param input
	 */
	protected String dispatchCommand (String fn, String input) {
		String			result		= null;

		try {
			// get rid of case-sensitivity
			PluginCommandHandler cmdHandler = null;
			// The lower-cased name is only for table lookup and the version test. fn keeps its
			// case for messages, and the prefix helpers lower-case on their own.
			String			 lfn		= fn.toLowerCase( );
			
			// check if this is an ACTIVATION call...
			// - this will process the internal "-activate" call to
			//   add a new activation key for a registered plugin...
			if (isActivateCall(fn)) {

				// extract prefix from command string
				String prefix = getPrefixFromCommand(fn);
				// Reached only for names ending in "-activate". A name with nothing before its
				// first hyphen has a null prefix, and lower-casing it throws into the generic
				// catch below.
				FileMakerPlugin plug = null;
	
				// check if registered
				if (PREFIXES_TO_PLUGINS.containsKey(prefix.toLowerCase( ))) {
					// locate plugin prefix
					plug = (FileMakerPlugin)  PREFIXES_TO_PLUGINS.get(prefix.toLowerCase( ));

					// A Hashtable holds no null values, so once containsKey succeeds plug is
					// non-null and the first branch is taken.
					if(plug != null)
						return (activationCall( fn, input));
					else
						return (new StringBuffer("ERR: No plugin found for command prefix: ").append(prefix).toString( ));

				} else
					return (new StringBuffer("ERR: No plugin found for command prefix: ").append(prefix).toString( ));

			}


			// try the cmd-to-handler table for non-activation calls...
			// - if the handler is found, the activation status of its
			//   plugin is checked before the command is invoked...

			// check if registered
			if (CMDS_TO_METHODS.containsKey(lfn)) {
				// Version names skip licensing entirely. isPluginActivated is tested before
				// checkActivation, so the key file is read, and a demo key possibly written, only
				// for plugins not yet activated in this session.
				cmdHandler = (PluginCommandHandler) CMDS_TO_METHODS.get(lfn);

				// check that plugin is activated OR given a version call
				if (lfn.trim( ).endsWith("version")
					|| isPluginActivated(getPrefixFromCommand(fn))
					|| checkActivation(fn))
					return (cmdHandler.invoke(input));
				else {
					// bounce msg on activation/failure status
					String msg = "ERR: This plugin is unlicensed, or has an invalid or expired activation key.";	// bounce msg on failure status
					msg = (new StringBuffer(msg).append(" Contact the plugin vendor to purchase a license.").toString( ));
					return msg;
				}
			} else	if (lfn.trim( ).endsWith("version")) {
				// handle version (or do not really handle!)
				return ("");
			} else {
				// Unknown names ending in "version" return an empty string above. All other
				// unknown names echo fn in its original case.
				return (new StringBuffer("ERR: Unknown plugin command: ").append(fn).toString( ));
			}
		} catch (InvocationTargetException iex) {
			// dump stack trace from base exception and bounce generic error
			iex.printStackTrace( );
			// The exception thrown by the handler itself is printed, while the reply names only
			// the command.
			result = (new StringBuffer("ERR: Unable to invoke plugin command handler on: ").append(fn).toString( ));
		} catch (IllegalAccessException e) {
			// bounce generic error
			result = (new StringBuffer("ERR: Couldn't access Plugin command handler for: ").append(fn).toString( ));
		} catch (Exception ex) {
			// bounce generic error
			result = (new StringBuffer("ERR: An error occurred while calling ").append(fn).append(": ").append(ex.getMessage( )).toString());
		}

		// regular exit
		return result;
	}

	/**
	 * Given activation key and command string, validate the activation key
	 * for the given plugin.													<BR>
	 * 																			<BR>
	 * - a key matching the plugin's product ID is saved to the plugin's key	<BR>
	 *   file; a key matching the lower-case product ID activates the plugin	<BR>
	 *   for the current session only											<BR>
	 *   																		<BR>
	 * - if no plugin is registered for the plugin prefix specified in			<BR>
	 *	 the activation command, an error is returned							<BR>
	 *	 																		<BR>
	 * @param cmd
	 * @param param
	 * @return
	 */
	private String activationCall (String cmd, String param) {
		String			result		= null;
		String			keyFile		= null;
		int				demoLength	= 0;
		String			prodID		= null;
		String			keyValue	= null;
		Properties		keyProps	= null;
		String			keyProperty = "key";

		// check param
		if (param == null || param.equals("")) {
			// A key of only spaces passes this test and is trimmed below before validation.
			return (new StringBuffer("ERR: Missing or invalid activation key").toString());
		}else {
			// get plugin prefix from command to find registered plugin
			String prefix = getPrefixFromCommand(cmd);
			// dispatchCommand calls this only after finding the prefix in PREFIXES_TO_PLUGINS, so
			// prefix and plugin are non-null on that path.
			FileMakerPlugin	plugin = (FileMakerPlugin) PREFIXES_TO_PLUGINS.get(prefix.toLowerCase( ));
	
			// none found
			if (plugin == null) {
				return (new StringBuffer("ERR: unknown plugin for target of activation call (").append(cmd).append(")").toString());
			}

			// trim activation key param
			param = param.trim( );
			String			s	= null;
			
			try {
				// get key file location name
				keyFile = (String) getInstanceFieldVal(plugin, kKF);

				// get plugin production identifier
				prodID = (String) getInstanceFieldVal(plugin, kPRODID);

				// get plugin demo time cycle
				demoLength = ((Integer) getInstanceFieldVal(plugin, kCYCLE)).intValue();
				
				// verify key itself before updating key properties file...
				if(JC.validateKey(param)) {
					// match up the program key ID
					s = param.substring(3, 4);
			
					// s is the single character at index 3 of the key, so for "abcXdef" it is "X".
					// A key shorter than four characters throws and is reported as invalid. The
					// exact product id is tested first, so a plugin whose product id is already
					// lower case always takes the saving branch.
					if ((s.equals(prodID)))	{
						// create prop list and store internal and user detailsin
						keyProps = new Properties();
						// The property name "key" is the one checkActivation reads back, in any
						// case.
						keyProps.put(keyProperty, param);
	
						// header thingy - say hey to vendor and puts url in file
						String header = (new StringBuffer(String.valueOf(plugin.toString()))).append(" Activation key. For updates, please visit ").append(plugin.getPluginURL()).toString( );
			
						// attempt to persist key
						FMPluginBroker.JCSaveProperties(keyProps, keyFile, header, true);
	
						// The save result is not checked, so the plugin is activated for this
						// session even when the key file could not be written.
						setPluginActivated(prefix, true, param);
						result = ("OK: Plugin activated");
					} else {
						if (prodID.toLowerCase().equals(s)) {
							// activate plugin for this sesson only
							setPluginActivated(prefix, true, param);
							result = ("OK: Plugin activated for this session only.");
						} else
							// bounce and bail
							result = ("ERR: Invalid activation key");
					}
				} else {
					// bounce and bail - invalid key
					result = ("ERR: Invalid activation key");
				}
			} catch (Exception ex) {
				// Any failure reading the plugin's fields or checking the key gets the same reply
				// as a wrong key. Only the stack trace tells them apart.
				ex.printStackTrace( System.out);
				result = ("ERR: Invalid activation key");
			}	
		}
		
		// return result
		return result;
	}

	private boolean isPluginActivated (String cmdPrefix) {
		// bad ref?
		if (cmdPrefix != null) {
			// do lookup
			String key = (String) ACTIVATED_PLUGINS.get(cmdPrefix.toLowerCase( ));
			
			// return
			return (key != null);
		} else return false;
	}

	/**
	 * Activate the given plugin. This is done automatically by the
	 * activationCall(String, String) method when necessary...
	 * 
	 * @param cmdPrefix		prefix of plugin
	 * @param isActivated	activated or not
	 */	 	
	private void setPluginActivated (String cmdPrefix, boolean isActivated, String aKey) {
		// activate plugin - use lowercase prefix (non Case-Sensitive)
		if (isActivated) {
			// Passing false leaves an existing entry alone, so a failed check never deactivates a
			// plugin. Hashtable rejects null keys and values, so cmdPrefix and aKey must be
			// non-null when activating.
			ACTIVATED_PLUGINS.put(cmdPrefix.toLowerCase( ), aKey);
		}
	}

	/**
	 * Check that the given plugin is activated.								<BR>
	 * 																			<BR>
	 * @param 	cmd (String) - plugin command to check activation of			<BR>
	 * @return	boolean indicating if activated or not							<BR>
	 */
	private boolean checkActivation (String cmd) {
		String			keyFile		= null;
		int				demoLength	= 0;
		String			prodID		= null;
		String			keyValue	= null;
		Properties		keyProps	= null;
		String			keyProperty = "key";
		
		// get plugin prefix from command to find registered plugin
		String prefix = getPrefixFromCommand(cmd);
		// A command with no prefix makes prefix null and throws here. dispatchCommand reports it
		// through its generic catch.
		FileMakerPlugin plugin = (FileMakerPlugin) PREFIXES_TO_PLUGINS.get(prefix.toLowerCase( ));

		// none found
		if (plugin == null)
			return false;

		// check if Unix
		if (System.getProperty("os.name").equals("Linux")) {
			// auto activate, no dialog box
			System.out.println("Activating for Unix...");
			// On Linux every registered plugin is activated for the session before any key file is
			// read or written. os.name must equal "Linux" exactly. The "Dummy" value only fills
			// the table entry.
			setPluginActivated(prefix, true, "Dummy");
			return true;
		}
		
		// check pre-activation status
		if (isPluginActivated(prefix)) {
			// yes
			return true;
		} else {
			// set default application details
			String activationString = (String) null;

			// The outer try covers reading the three plugin fields, and any failure there leads to
			// the key manager fallback. The inner try covers the key file, whose failures are only
			// logged and leave activation as it was. A kCYCLE of 30 is capped to 20 below, and
			// zero or less means no demo key is created.
			try {
				keyFile = (String) getInstanceFieldVal(plugin, kKF);
		
				// get plugin production identifier
				prodID = (String) getInstanceFieldVal(plugin, kPRODID);
		
				// get plugin demo time cycle
				demoLength = ((Integer) getInstanceFieldVal(plugin, kCYCLE)).intValue();
				
				// pass max demo length into cycle to ceil at 20 days
				if (demoLength > 20)
					demoLength = 20;

				// attempt to read user activation key
				try {
					// get key properties
					keyProps = FMPluginBroker.JCGetProperties(keyFile);

					// verify properties object
					if (keyProps != null) {
						// get cached key value if possible
						keyValue = keyProps.getProperty(keyProperty);
						
						// check to see if the key listing is case sensitive or not...
						if (keyValue == null) {
							// check manually
							Enumeration keys = keyProps.keys( );
							String		key  = null;
							
							// process each until the first match
							while (keys.hasMoreElements( )) {
								key = (String) keys.nextElement( );
								
								// If several capitalisations of "key" exist, the first one met in
								// Hashtable order wins.
								if (keyProperty.equalsIgnoreCase(key)) {
									keyValue = keyProps.getProperty(key);
									break;
								}
							}
						}
					}

					// assign to string
					activationString = keyValue;

					// check key value
					if (activationString == null) {
						// create demo properties folder if demos activated
						
						if (demoLength > 0) {
							// create demo key
							keyValue = FMPluginBroker.JCTK(prodID, demoLength);

							// create prop list and store internal and user details
							keyProps = new Properties();
							// The demo key goes under the same "key" name, so the next session
							// finds it and takes the validation branch instead of making another
							// demo key.
							keyProps.put(keyProperty, keyValue);

							// header thingy - say hey to vendor and puts url in file
							String header = (new StringBuffer("THIS IS A ")).append(demoLength).append(" DAY DEMO ACTIVATION KEY. Order licenses from ").append(plugin.getPluginURL()).toString( );
				
							// attempt to persist key
							FMPluginBroker.JCSaveProperties(keyProps, keyFile, header, true);

							// JCGetProperties serves the files loaded at startup, so the key just
							// written is not read back until the next start. Until then this table
							// entry carries the activation.
							setPluginActivated(prefix, true, keyValue);
						}
					} else {
						// if we have an activation key to test - verify status
						// compare prodID vs. value @ index: 3 - length: 1
						boolean activated = prodID.equals(keyValue.substring(3, 4));

						// alson validate embedded activation key
						activated = ((activated) ? JC.validateKey(keyValue) : false);

						// Only an exact product id at index 3 that also passes validateKey
						// activates. A stored key shorter than four characters throws into the
						// catch below and leaves the plugin inactive.
						setPluginActivated(prefix, activated, keyValue);
					}
				} catch (Exception ex) {
					// reflect to trace log
					System.out.println (this + " " + ex.toString( ));
				}
			} catch (Exception ex) {
				
				// if the plugin's key details are unavailable, just check Key Manager switch
				if(KEY_MANAGER != null) {
					KEY_MANAGER.UseKey();
					// UseKey() is called on every fallback. checkActivation runs again for each
					// command of a plugin not yet activated, so it is called once per such
					// command. With no key manager the plugin stays inactive.
					setPluginActivated(prefix, KEY_MANAGER.allowed(), GENLIC);
				}
						
				// reflect to trace log
				System.out.print (ex.toString( ));
			}

		}

		// default return
		return (isPluginActivated(prefix));
	}



	/**
	 * Programmatic lookup of plugin commands by introspecting the given object
	 * and getting methods that are declared beginning with the prefix
	 * "jc" - which is handled internally by the tracking table...
	 * 
	 * @param targetObj - object to introspect
	 * @return Hashtable - name/Method pairs of handler methods
	 */
	private Hashtable getJCMethods (Object targetObj) throws IllegalAccessException {
		String	mName		= null;
		Hashtable hash  	= new Hashtable( );
		Class clazz			= targetObj.getClass( );
		// getMethods returns public methods only, inherited ones included, so a public handler
		// declared in a superclass is exported too.
		Method[] methods	= clazz.getMethods( );

		// Stays "" when JCPREFIX is missing or not public. The commands then contain no hyphen,
		// and loadPlugin cannot register a prefix.
		String pluginPrefix = ("");
		
		try {

			// pull PREFIX only (var that plugins must declare)
			try {
				// A non-String JCPREFIX throws ClassCastException into the outer catch, and no
				// commands are exported. A null value becomes the text "null" through
				// String.valueOf below.
				pluginPrefix = (String) getInstanceFieldVal(targetObj, kPLUGIN_PREFIX_MEMBER_VAR);
			} catch (NoSuchFieldException e) {
				debug(new StringBuffer("WARNING: plugin ").append(targetObj.toString( )).append(" has not defined a plugin command prefix string. This is a required member variable").toString( ));
			} catch (IllegalAccessException e) {
				debug(new StringBuffer("WARNING: plugin ").append(targetObj.toString( )).append(" has not defined its command prefix string as publicly accessible.").toString( ));
			}

			// load JC-defined methods alway beginning with "jc"
			for (int i = 0; i < methods.length; i++) {

				// get name to check pre
				mName = methods[i].getName( );

				// check the name of the beast under query
				if (mName.startsWith("jc")) {

					if ((methods[i].getReturnType( ).getName( ).equals("java.lang.String"))) {
						// a handler takes exactly one String argument
						Class[] params = methods[i].getParameterTypes( );
						if (params.length == 1) {
							// A handler has the form public String jcName(String). With JCPREFIX
							// "Abc-", jcRun is exported as "Abc-Run".
							if (params[0].getName( ).equals("java.lang.String"))
								hash.put(new StringBuffer(String.valueOf(pluginPrefix)).append(mName.substring(2)).toString( ), methods[i]);
						}
					}
				}
			}
			
			return (hash);

		} catch (Exception ex) {
			System.out.println(new StringBuffer("Exception ").append(ex.toString( )).append(" while loading exported commands from plugin ").append(targetObj.toString( )).toString( ));

			return null;

		}
	}

	 /**
	  * getField finds public fields only, inherited ones included. For a static field, Field.get
	  * ignores the target object.
	  */
	 private Object getInstanceFieldVal (Object targetObj, String name) throws NoSuchFieldException, IllegalAccessException {
	 	Object result = null;
	 	Class clazz = targetObj.getClass();
	 	Field field = clazz.getField(name);
	 	result = field.get(targetObj);
	 	return result;
	 }
	 

 	/**
 	 * Each plugin is shut down on its own, so an exception from one does not stop the rest.
 	 * Plugins without a registered prefix are not reached.
 	 */
 	public void doShutdown( ) {
 		// process active plugins and unload all
 		try {
 			Enumeration	values = PREFIXES_TO_PLUGINS.elements( );
			FileMakerPlugin	plugin = null;

 			// cycle each
			while (values.hasMoreElements( )) {
				// get current
				plugin = (FileMakerPlugin) values.nextElement( );
				
				try {
					// unload
					plugin.doShutdown( );

				} catch (Exception plugEx) {
					System.out.println(new StringBuffer("Exception while shutting down plugin: ").append(plugEx.getClass( ).getName( )).append("; ").append(plugEx.getMessage( )).toString( ));
				}
			}
		} catch (Exception ex) {
			// print trace
			ex.printStackTrace( );
		}

 	}

	/**
	 * Export class-qualitfed debugging
	 * 
	 * @param msg	(String) - debug message
	 */
 	private void debug(String msg) {
		FMPluginBroker.debug(this, msg);
 	}
	 
	 /**
	  * Custom toString( ) method
	  * 
	  * @return this objects ID
	  */
	 public String toString( )
	 {
		return "JC-Dispatcher";
	}

}
