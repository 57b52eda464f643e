package com.synonex.fm;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The "root class" that represents the interface from the plug-in internal code
 * to the JC-library (and the FM ojb interface via JNI). Client code must
 * implement their custom code as sub-classes of this object and register with
 * the JC dispatcher by means of an open plug-ins directory. This class is
 * designed to make it easier to implement xPlugins (standard integration API
 * with the FMI) and to abstract some of the platform specific method calls away
 * from the plugin developer.          <BR>
 * 
 */
public class FileMakerPlugin {

	/*
	 * The character prefix that precedes all commands sent to this plugin. This
	 * should be a unique character that is not used by other functions, and
	 * maybe a hard to define character like "~". The reason for this is that
	 * some command names may be very generic - things like GetName( )
	 */
	public char
			JC_PROGRAM_ID							= '~';

	/*
	 * Internal use only - location and name to save plugin activation key to...
	 * 
	 * Subclasses must override this field.
	 */
	public String
			JC_KEY_FILENAME							= null;

	/*
	 * Internally used parameter delimiter. Do not edit this variable, or the
	 * plugin manager will not parse the custom plugin's commands correctly.
	 */
	public String
			PARAM_DELIMITER							= "|";						// parser
																				// delimiter

	/*
	 * Unload hook; calls doShutdown( ).
	 * 
	 */
	public void unload( ) {
		// callback
		doShutdown( );
	}

	/**
	 * optional shutdown method that should be overridden by classes to remove
	 * arbitrary state and shutdown resources 
	 */
	public void doShutdown( ) {
	}

	/**
	 * Value-add to convert delimited string into Vector of string while 
	 * recognizing escallated delimiters. This should be used in definitions 
	 * like the following:										<BR>
	 * 															<BR>
	 * In a FM 6/7 calculation, you perfor an action:			<BR>
	 * 															<BR>
	 * 	External("PluggedIn-CallMe", "alpha|beta|gamma|delta")	<BR>
	 * 															<BR>
	 * Where "PluggedIn" is a named plug-in, and CallMe is a cmd.	<BR>
	 * 	
	 * @param param
	 * @param delimiter
	 * @return Vector of String tokens from identified paramter
	 */
	public Vector parseParameters (String param, String delimiter, boolean usesEscallatedDelims) {
		Vector vect       = new Vector( );
		String priortoken = ("");
		String token      = null;

		/*
		 * create tokenizer using optional escallated delims... use this in your
		 * custom plugin calls when you want to be able to send in string, but
		 * individually process the tokens contained therein...
		 */
		StringTokenizer strtok = new StringTokenizer(param, delimiter, usesEscallatedDelims);

		while (strtok.hasMoreTokens( )) {
			token = strtok.nextToken( );

			if (token.equals(delimiter)) {
				// add empty token if delimited by itself
				if (priortoken.equals(delimiter))
					vect.addElement("");

				// store prior
				priortoken = delimiter;
			} else {
				vect.addElement(token);
				priortoken = token;
			}
		}

		return vect;

	}



	/**
	 * Simple save JavaProperties file from clients
	 * 
	 * @param props
	 * @param fileName
	 * @param allowBackup
	 * @return
	 */
	public boolean saveProperties (Properties props, String fileName, boolean allowBackup) {
		return (FMPluginBroker.JCSaveProperties(props, fileName, allowBackup));
	}

	/**
	 * Simple fetch JavaProperties file from clients
	 * 
	 * @param fileName
	 * @return
	 */
	public Properties getPropertiesFile (String fileName) {
		return (FMPluginBroker.JCGetProperties(fileName));
	}

	/**
	 * Called by active plugin to get specific URL for other plugins/plugin
	 * updates for this platform...
	 * 
	 * @return
	 */
	public String getPluginURL( ) {
		return "";
	}

	/**
	 * Export debugging message
	 * 
	 * @param msg -
	 *            debug message
	 */
	public void debug(Object caller, String msg) {
		FMPluginBroker.debug(caller, msg);
	}
}
