package com.synonex.fm;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Internal extends FileMakerPlugin {

	public static final String JCPREFIX = "__!"; 
	
	/**
	 * Bookeeping attributes for exporting and reporting
	 */
	public String
		pluginTitle			= "Vendor FMJavaBridge Utils";
		
	public String
		pluginVersion		= "1.0";
		
	public String
		pluginURL			= "http://www.vendor.example/";
		
	public String
		pluginDesc			= "Helper utilities";
		
	public String
		pluginParams		= "External(\"JAVB-Command\", \"VENDOR|\" & <text>)";
		
	public String
		pluginLongParams	= "";

	/*
	 * Internal Keywords/commands recognized by this Utility plugin
	 */
	private final String GET_TOKEN			= "get_token";
	private final String COUNT_TOKENS		= "count_tokens";

	private final String SET_VAR			= "setvar";
	private final String GET_VAR			= "getvar";
	
	/*
	 * Map user pass-thru function calls to their internal representation
	 */
	private final String [] _FN_ =
	{
		"!set", "!get", "!increment", "!inc", "!newcounter", "!append"
	,	"!newtokenizer", "!hasmoretokens", "!counttokens", "!nexttoken"
	,	"!defined"
	,   "!debug"
	};

	/*
	 * Integer flags for command dispatch logic
	 */
	private final int A_SET			=  0;
	private final int A_GET			=  1;
	private final int A_INC			=  2;
	private final int A_INC2		=  3;
	private final int A_NEWCOUNTER	=  4;
	
	private final int A_APPEND		=  5;

	/*
	 * Tokenizer command lookups
	 */
	private final int A_NEWTOK		=  6;
	private final int A_HASMORETOK	=  7;
	private final int A_COUNTTOK	=  8;
	private final int A_NEXTTOK		=  9;

	private final int A_DEFINED		= 10;
	private final int A_DEBUG		= 11;

	// lookup table
	private Vector _lookup			= new Vector( );

	// internal variables
	private Hashtable _fmglobals	= new Hashtable( );	

	/**
	 * Create new Utilities plugin instance and perform internal init
	 */
	public Internal( ) {
		// _lookup must be filled before the first doExternal. If it were empty, every command
		// would fall to the default reply.
		_init();
	}

	/**
	 * Build command lookup table for subsequent plug-in commands
	 */
	private void _init( ) {

		// Each name's position in _FN_ is its command code. The indexOf in doExternal must equal
		// the A_ constants, so reordering or inserting names here changes which handler runs.
		for (int i = 0; i < _FN_.length; ++i) {
			_lookup.addElement(_FN_[i]);
		}

	}

	/**
 	* Do command invoke here for plug-in. The command name is taken from the
 	* first "|"-delimited item of param, the rest are its arguments.
 	 * 
 	 * @param cmd - ignored
 	 * @param param
 	 * @return
 	 */
    public String doExternal(String cmd, String param) {
 
           // The parser returns delimiters, so "!set|x||y" gives [!set, x, "", y], while leading
           // or trailing delimiters add nothing. An empty param leaves no command, and
           // elementAt(0) throws into the catch below. Names match only with their "!" and in any
           // case.
           try {
                 // delimiters are returned by the parser so empty params are kept
                 Vector args             = parseParameters(param, "|", true);
                  
                 // parse command argument
                 cmd          	= ((String) args.elementAt(0)).toLowerCase();
                  
                 // remove command from Vect
                 args.removeElementAt(0);

                 // int state to check known commands
                 switch (_lookup.indexOf(cmd))
                 {
                       case A_SET:
                                    return (util_setvar(args));

                       case A_GET:
                                    return (util_getvar(args));

                       // These four codes break out of the switch and reach the "Unknown command"
                       // reply at the end.
                       case A_INC:
                       case A_INC2:
                       case A_NEWCOUNTER:
                       case A_APPEND:
                       {
                                    // dummy
                                    break;
                       }

                       case A_NEWTOK:
                                    return (util_newTokenizer(args));

                       case A_HASMORETOK:
                                    return (util_hasMoreTokens(args));

                       case A_COUNTTOK:
                                    return (util_countTokens(args));

                       case A_NEXTTOK:
                                    return (util_nextToken(args));

                       case A_DEFINED:
                                    return new StringBuffer(cmd).append(" not recognized").toString( );

                       // set debugging trace
                       case A_DEBUG:
                                    return util_setDebugging( args );
						 
                       default: 
                                    return new StringBuffer(cmd).append(" not recognized").toString( );
                 }
 
           } catch (Exception e) {
                 // Any exception, including one from a null or empty param, comes back as its text
                 // instead of reaching the host.
                 return (e.toString( ));
           }
           // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

           return (new StringBuffer(String.valueOf(pluginTitle)).append(": Unknown command - ").append(cmd).toString( ));

    }




	/**
	 * Split arg0 by the delimiters in arg1 and store the tokens in the
	 * variable named by arg2
	 * 
	 * @param params -
	 *            ArgV as Vector of Strings
	 * @return empty String, or error text
	 */
	public String util_newTokenizer(Vector params) {
		String result = ("");
		if (params.size( ) != 3)
			return (formatError("NewTokenizer", "Invalid arg count: expected 3 items"));

		String delims = (String) params.elementAt(1);
		String s2 = null;

		// Every character of delims is a separate delimiter. A "|" never arrives here because
		// doExternal already split on it.
		if (delims.length( ) == 0)
			return (formatError("NewTokenizer", "Empty delimiter character"));

		// create vector of token strings
		Vector _tok_vec = new Vector( );

		// create and process tokenizer
		StringTokenizer strtok = new StringTokenizer((String) params.elementAt(0), delims);

		// Empty tokens are dropped, so "a,,b" with "," gives [a, b]. Empty input stores an empty
		// vector.
		while (strtok.hasMoreTokens( ))
			_tok_vec.addElement(strtok.nextToken( ));

		// save vector reference as local var
		_set_var((String) params.elementAt(2), _tok_vec);

		// The stored vector replaces whatever the name held before, including a string from !set.
		return (result);
	}

	/**
	 * Report state of StringTokenizer variable
	 * 
	 * @param params -
	 *            ArgV as Vector of Strings
	 * @return "1" result
	 */
	public String util_hasMoreTokens(Vector params) {
		String result = ("");

		if (params.size( ) != 1)
			return (formatError("hasMoreTokens", "Invalid arg count: expected 1 item (variable name)"));

		String key = (String) params.elementAt(0);
		Object obj = null;
		try {
			obj = _lookup_var(key);

		} catch (Exception e) {
			return formatError("hasMoreTokens", e.toString( ));
		}

		if (obj == null)
			return (formatError("hasMoreTokens", (new StringBuffer("Variable ").append(key).append(" not defined").toString( ))));
		else if (!(obj instanceof Vector))
			return formatError("hasMoreTokens", (new StringBuffer("Variable ").append(key).append(" not string tokenizer variable").toString( )));

		// get vect
		Vector tokvec = (Vector) obj;

		// report result
		if (tokvec.size( ) > 0)
			return ("1");
		else
			return ("0");
	}

	/**
	 * Report number of remaining tokens in StringTokenizer variable
	 * 
	 * @param params -
	 *            ArgV as Vector of Strings
	 * @return token count
	 */
	public String util_countTokens(Vector params) {
		String result = ("");

		if (params.size( ) != 1)
			return (formatError("CountTokens",
					"Invalid arg count: expected 1 item (variable name)"));

		String key = (String) params.elementAt(0);
		Object obj = null;
		try {
			obj = _lookup_var(key);

		} catch (Exception e) {
			return formatError("CountTokens", e.toString( ));
		}

		if (obj == null)
			return (formatError("CountTokens", (new StringBuffer("Variable ").append(key).append(" not defined").toString( ))));
		else if (!(obj instanceof Vector))
			return formatError("CountTokens", (new StringBuffer("Variable ").append(key).append(" not string tokenizer variable").toString( )));

		// get vect
		Vector tokvec = (Vector) obj;

		// report
		return (new Integer(tokvec.size( )).toString( ));
	}



	/**
	 * For example, formatError("Get", "x") gives "<Error in !Get: x>".
	 */
	private String formatError(String caller, String msg) {
		return (new StringBuffer("<Error in !").append(caller).append(": ").append(msg).append(">").toString( ));
	}

	/**
	 * Report next token from StringTokenizer variable
	 * 
	 * @param params -
	 *            ArgV as Vector of Strings
	 * @return String result
	 */
	public String util_nextToken(Vector params) {
		String result = ("");

		if (params.size( ) != 1)
			return (formatError("NextToken", "Invalid arg count: expected 1 item (variable name)"));

		String key = (String) params.elementAt(0);
		Object obj = null;
		try {
			obj = _lookup_var(key);

		} catch (Exception e) {
			return formatError("NextToken", e.toString( ));
		}

		if (obj == null)
			return (formatError("NextToken", (new StringBuffer("Variable ").append(key).append(" not defined").toString( ))));
		else if (!(obj instanceof Vector))
			return formatError("NextToken", (new StringBuffer("Variable ").append(key).append(" not string tokenizer variable").toString( )));

		// get vect
		Vector tokvec = (Vector) obj;

		// report
		if (tokvec.size( ) > 0) {
			// Tokens are consumed from the front. Stored tokens are never empty, so a reply of ""
			// means the tokenizer is exhausted.
			result = (String) tokvec.firstElement( );
			tokvec.removeElementAt(0);
		}

		return (result);
	}

	/**
	 * Set internal string variable and return the stored value
	 * 
	 * @param args -
	 *            variable name and optional value
	 * @return str
	 */
	public String util_setvar(Vector args) {
		int argc = args.size( );
		String result;

		// With one argument an empty string is stored. Arguments past the second are ignored.
		if (argc < 1)
			return "<invalid arg count>";
		else if (argc == 1)
			args.addElement("");

		// get string params
		String var = ((String) args.elementAt(0)).toLowerCase( );

		// The name is checked after lowercasing and before the "$" prefix is added. So "" and "$"
		// alone are rejected, while "x" and "$X" name the same variable.
		if (var.equals("") || var.equals("$"))
			return (new StringBuffer("<!SET: invalid variable name[").append(var).append("]>").toString( ));

		// set default store value
		String sto = (String) args.elementAt(1);

		// check opt update param
		if (var.charAt(0) != '$')
			var = new StringBuffer("$").append(var).toString( );

		// A value starting with "$" is replaced once by that variable's current value, looked up
		// in lowercase. It becomes "" if that variable is undefined.
		try {
			// check for var sub in sto
			if (sto.length( ) > 0) {
				// dereference any known internal value
				if (sto.charAt(0) == '$')
					sto = _lookup_string_var(sto.toLowerCase( ), ("")); // dereference a local var
			}

			// save final values
			result = (String) _set_var(var, sto);

		} catch (Exception e) {
			// zero value to trace/bounce error
			sto = "";
			result = formatError("Set", e.toString( ));
		}

		return (result);
	}

	/**
	 * Get internal string variable
	 * 
	 * @param args -
	 *            variable name
	 * @return value of internal var, or empty String if undefined
	 */
	public String util_getvar(Vector args) {
		int argc = args.size( );
		String var;
		String result;

		if (argc != 1)
			return (formatError("Get", "INVALID ARG COUNT"));

		try {
			// get string params
			var = ((String) args.elementAt(0)).toLowerCase( );

			// get var
			result = _lookup_string_var(var, (""));

		} catch (Exception e) {
			result = formatError("Get", e.toString( ));
		}

		return (result);
	}

	/*
	 * INTERNAL VARIABLE MANAGEMENT
	 * 
	 * The following code enables internal variable lookup...
	 */

	/**
	 * Get internal variable object
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private Object _lookup_var(String key) throws Exception {
		// Unlike util_setvar and util_getvar, the key is not lowercased here. Tokenizer names are
		// therefore case-sensitive, and one named with capitals cannot be read by !get.
		if (key.length( ) == 0)
			throw (new Exception("Empty variable name"));
		else if (key.charAt(0) != '$')
			key = (new StringBuffer("$").append(key).toString( ));

		return _fmglobals.get(key);
	}

	/**
	 * Get internal string variable, or the default if undefined
	 * 
	 * @param key
	 * @param dval
	 * @return
	 * @throws Exception
	 */
	private String _lookup_string_var(String key, String dval)
			throws Exception {
		Object obj = null;

		// first check for global var
		if (key.length( ) == 0)
			throw (new Exception("Empty variable name"));
		else if (key.charAt(0) != '$')
			key = (new StringBuffer("$").append(key).toString( ));

		// Strings and token vectors share this one table. A non-string value yields error text
		// rather than an exception.
		obj = _fmglobals.get(key);

		if (obj == null) {
			// return string default
			return dval;

		} else if (!(obj instanceof String)) {
			return formatError("Var Error", "variable not string");

		} else
			return (String) obj;
	}

	/**
	 * Use this method to add internal var references to exterior
	 * 
	 * @param key
	 * @return
	 */
	private Object _set_var(String key, Object obj) {

		// A null name stores nothing. An empty name is stored without the "$" prefix, where no
		// lookup can reach it because the lookups reject empty names.
		if (key == null)
			return ("");

		// first check for global var
		if (key.length( ) > 0) {
			if (key.charAt(0) != '$')
				key = (new StringBuffer("$").append(key).toString( ));
		}

		// bind ref
		_fmglobals.put(key, obj);

		return obj;
	}
	
	private String util_setDebugging( Vector params )
	{		
		int size = params.size( );
		if( size >= 1 )
		{
			// An empty first argument throws here, and doExternal returns that as text. Any other
			// first character leaves the flag unchanged and only reports it.
			switch( (((String)params.elementAt( 0 )).charAt( 0 )))
			{
				case '1':
				case 't':
				case 'T':
					FMPluginBroker._debug = true;
					break;
					
				case 'f':
				case 'F':
				case '0':
					FMPluginBroker._debug = false;
					break;
					
				default:
					// nop
			}
		}
		
		// The reply is always "true" or "false", whether or not the flag changed.
		return String.valueOf( FMPluginBroker._debug );
	}
	
	
	/*
	 * Final unload hook
	 */
	public void unload( ) {

		// callback
		doShutdown( );

	}

	/**
	 * Shutdown hook
	 */
	public void doShutdown( ) {

	}



	/**
	 * Accessor for title
	 * 
	 * @return
	 */
	public String title( ) {
		return pluginTitle;
	}

	/**
	 * Accessor for version
	 * 
	 * @return
	 */
	public String version( ) {
		return pluginVersion;
	}

	/**
	 * Accessor for plugin URL
	 * 
	 * @return
	 */
	public String URL( ) {
		return pluginURL;
	}

	/**
	 * Accessor for plugin description
	 * 
	 * @return
	 */
	public String description ( ) {
		return pluginDesc;
	}

	/**
	 * Accessor for params
	 * 
	 * @return
	 */
	public String params( ) {
		return pluginParams;
	}

	/**
	 * Accessor for long params
	 * 
	 * @return
	 */
	public String longParams( ) {
		return pluginLongParams;
	}
	
	/**
	 * Return plugin name
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString( ) {
		return title( );
	}

	/**
	 * Export class-qualitfed debugging
	 * 
	 * @param msg -
	 *            debug message
	 */
	public void debug(Object caller, String msg) {
		FMPluginBroker.debug(caller, msg);
	}

}
