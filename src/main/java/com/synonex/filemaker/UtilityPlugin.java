package com.synonex.filemaker;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This utility plugin provides extra functions that can be used in
 * calculation fields.  It provides access to the plugin's variable storage area,
 * so that values can be kept across two or more calls, and a set of string
 * tokenizer commands that work on variables stored in that area.
 */
public class UtilityPlugin extends FileMakerPlugin {

    public static final String ARG_DELIMITER = "__!";

    //------------------------------------------------------------------
    // plugin registration -- provides attributes of this plugin.
    //------------------------------------------------------------------
    public String pluginName = "Utility Functions";
    public String version = "1.0";
    public String url = "http://www.vendor.example/";
    public String description = "Helper utilities";
    public String usage = "External(\"JAVB-Command\", \"UTIL|\" & <text>)";
    public String help = "";

    // Commands that are used by this plugin
    private final String tokenGetCommand = "get_token";
    private final String tokenCountCommand = "count_tokens";
    private final String setVarCommand = "setvar";
    private final String getVarCommand = "getvar";

    // this is a list of all the commands that are used by this plugin.
    // if an entry is added or removed from here, it should be kept in sync
    // with the command switch statement below.   When matching this array of
    // command names against the command being executed, the result is an
    // index into the commandList vector that tells the command to be executed.
    private final String[] commandNames = {
        "!set",
            "!get",
            "!increment",
            "!inc",
            "!newcounter",
            "!append",
      // tokenizer commands
            "!newtokenizer",
            "!hasmoretokens",
            "!counttokens",
            "!nexttoken",
            "!defined",
            "!debug"
    };

    //------------------------------------------------------------------
    // end plugin registration section.
    //------------------------------------------------------------------
    private Vector commandList = new Vector();
    /**
     * One namespace per plugin instance, keyed by "$"-prefixed names. Values are Strings from set
     * or token Vectors from newTokenizer; storing under the same key replaces whatever it held.
     */
    private Hashtable variables = new Hashtable();

    public UtilityPlugin() {
        super();
        // initialize the command list array.
        registerCommands();
    }

    /**
     * Initialize the list of commands that this plugin knows how to execute
     */
    private void registerCommands() {
        // The position of each name here is its case number in dispatchCommand, so inserting or
        // reordering entries shifts every command.
        for (int i = 0; i < commandNames.length; i++)
            commandList.addElement(commandNames[i]);
    }

    /**
     * Executes a command of the form: command name | arg | arg ...
     *
     * @param pluginData not used in this case
     * @param command value to evaluate
     * @return the result of the command, or an error message
     */
    public String dispatchCommand(String pluginData, String command) {
        String commandName = null;

        try {
            int switchVal = -1;
            Vector args = parseParameters(command, "|", true);
            // If parsing yields no elements, elementAt throws and the catch below returns the
            // exception text.
            commandName = (String) args.elementAt(0);

            // Matching is case-insensitive: "!SET" selects "!set". The "!" is part of each name.
            commandName = commandName.toLowerCase();
            args.removeElementAt(0);        // remove the command name
            switchVal = commandList.indexOf(commandName);

            // Cases follow the order of commandNames. Indices 2 to 5 break out to the
            // unknown-command message after the switch, index 10 ("!defined") returns not
            // recognized, and an unmatched name gives -1 and the default.
            switch (switchVal) {
                case 0:
                    return set(args);
                case 1:
                    return get(args);
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                case 6:
                    // tokenizer commands
                    return newTokenizer(args);
                case 7:
                    return hasMoreTokens(args);
                case 8:
                    return countTokens(args);
                case 9:
                    return nextToken(args);
                case 10:
                    return commandName + " not recognized";
                case 11:
                    return debugCommand(args);
                default:
                    return commandName + " not recognized";
            }
        } catch (Exception e) {
            return e.toString();
        }
        // Reached only for indices 2 to 5, whose cases break.
        return pluginName + ": Unknown command - " + commandName;
    }

    /**
     * Create a new variable that will hold a vector of tokens.
     * To set this we require: | <token set> | <delimiter> | <var name>
     *
     * @param args token string, delimiter and variable name
     * @return Empty string if executed OK, or error message.
     */
    public String newTokenizer(Vector args) {
        // Arguments are text, delimiter and name. Each character of the delimiter separates tokens
        // and empty tokens are dropped, e.g. "a,,b;c" with ",;" gives a, b, c. The name is stored
        // as given, not lowercased, and the tokenizer commands look it up the same way.
        if (args.size() != 3)
            return errorMessage("NewTokenizer", "Invalid arg count: expected 3 items");
        // the delimiter must not be empty
        String delim = (String) args.elementAt(1);
        if (delim.length() == 0) return errorMessage("NewTokenizer", "Empty delimiter character");

        Vector tokens = new Vector();
        StringTokenizer st = new StringTokenizer((String) args.elementAt(0), delim);
        while (st.hasMoreTokens())
            tokens.addElement(st.nextToken());
        // add the token list to the cache.
        storeVariable((String) args.elementAt(2), tokens);
        return "";
    }

    /**
     * Returns a string equal to: boolean if the variable contains a tokenizer
     * that has more data to supply.
     *
     * @param args containing the name of the variable that holds the tokenizer
     * @return zero if false, one if true.
     */
    public String hasMoreTokens(Vector args) {
        String varname = null;
        Vector tokens = null;
        Object obj = null;

        if (args.size() != 1)
            return errorMessage("hasMoreTokens", "Invalid arg count: expected 1 item (variable name)");

        varname = (String) args.elementAt(0);
        try {
            obj = lookupVariable(varname);
        } catch (Exception e) {
            return errorMessage("hasMoreTokens", e.toString());
        }
        if (obj == null)
            return errorMessage("hasMoreTokens", "Variable " + varname + " not defined");
        else if (!(obj instanceof java.util.Vector))
            return errorMessage("hasMoreTokens", "Variable " + varname + " not string tokenizer variable");

        tokens = (Vector) obj;

        if (tokens.size() > 0) return "1";  // more tokens remaining... so return true
        else return "0";    // no more tokens
    }

    /**
     * Count the tokens available for a tokenizer variable.
     *
     * @param args containing the name of the variable that holds the tokenizer
     * @return number of tokens remaining, or an error message.
     */
    public String countTokens(Vector args) {
        String varname = null;
        Vector tokens = null;
        Object obj = null;

        if (args.size() != 1)
            return errorMessage("CountTokens", "Invalid arg count: expected 1 item (variable name)");

        varname = (String) args.elementAt(0);
        try {
            obj = lookupVariable(varname);
        } catch (Exception e) {
            return errorMessage("CountTokens", e.toString());
        }
        if (obj == null)
            return errorMessage("CountTokens", "Variable " + varname + " not defined");
        else if (!(obj instanceof java.util.Vector))
            return errorMessage("CountTokens", "Variable " + varname + " not string tokenizer variable");

        tokens = (Vector) obj;

        // Counts remaining tokens, since nextToken removes each one it returns.
        return String.valueOf(tokens.size());
    }

    private String errorMessage(String func, String msg) {
        return "<Error in !" + func + ": " + msg + ">";
    }

    /**
     * Returns the next token supplied by the named tokenizer, or an empty string if
     * there are no further tokens.
     *
     * @param args variable name
     * @return next token available, or empty string if no more tokens.
     */
    public String nextToken(Vector args) {
        String varname = null;
        String value = "";
        Vector tokens = null;
        Object obj = null;

        if (args.size() != 1)
            return errorMessage("NextToken", "Invalid arg count: expected 1 item (variable name)");

        varname = (String) args.elementAt(0);
        try {
            obj = lookupVariable(varname);
        } catch (Exception e) {
            return errorMessage("NextToken", e.toString());
        }
        if (obj == null)
            return errorMessage("NextToken", "Variable " + varname + " not defined");
        else if (!(obj instanceof java.util.Vector))
            return errorMessage("NextToken", "Variable " + varname + " not string tokenizer variable");

        tokens = (Vector) obj;

        // return the first token on the list, and remove it from the list.
        if (tokens.size() > 0) {
            value = (String) tokens.firstElement();
            tokens.removeElementAt(0);
        }
        return value;
    }

    /**
     * Stores a variable special to this plugin and accessible from all
     * calculations that use this plugin.
     *
     * @param args variable name and value
     * @return Result of the set operation.
     */
    public String set(Vector args) {
        // Arguments are name then value; extra arguments are ignored. The name is lowercased and
        // prefixed, e.g. "Foo" becomes "$foo". A value starting with "$" copies that variable's
        // value, or "" if it is undefined. Returns the stored value.
        String varname = null;
        String value = null;
        int len = args.size();

        if (len < 1) return "<invalid arg count>";
          // if only the variable name is provided, store an empty value.
        else if (len == 1) args.addElement("");
        varname = ((String) args.elementAt(0)).toLowerCase();
        // check for valid variable name
        if (varname.equals("") || varname.equals("$")) {
            return "<!SET: invalid variable name[" + varname + "]>";
        }
        value = (String) args.elementAt(1);

        if (varname.charAt(0) != '$') varname = "$" + varname;

        try {
            // The reference is lowercased to match names stored by set; a reference to a token
            // variable yields the error text from getVariableValue as the value.
            if (value.length() > 0 && value.charAt(0) == '$')
                value = getVariableValue(value.toLowerCase(), "");

            return (String) storeVariable(varname, value);
        } catch (Exception e) {
            return errorMessage("Set", e.toString());
        }
    }

    /**
     * Returns the value of the named variable.  If the variable does not exist, an empty
     * string is returned.
     *
     * @param args name of the variable to pull back the value for.
     * @return contents of the specified variable, or empty string.
     */
    public String get(Vector args) {
        String varname = null;

        // The name is lowercased to match set; an undefined variable yields "".
        if (args.size() != 1) return errorMessage("Get", "INVALID ARG COUNT");

        varname = ((String) args.elementAt(0)).toLowerCase();
        try {
            return getVariableValue(varname, "");
        } catch (Exception e) {
            return errorMessage("Get", e.toString());
        }
    }

    /**
     * Unlike set and get, callers of this lookup do not lowercase the name, so tokenizer variables
     * are matched case-sensitively.
     */
    private Object lookupVariable(String varname) throws Exception {
        // leading $ on the name of the variable is optional, so check for it here.
        if (varname.length() == 0)
            throw new Exception("Empty variable name");
        if (varname.charAt(0) != '$')
            varname = "$" + varname;
        return variables.get(varname);
    }

    /**
     * Return the value of the variable indicated.  If the variable is not
     * found, then the default value is returned.  Variable names must have
     * a non-zero length and have a leading dollar sign. If not found, a
     * dollar sign will be added as the first character on the name.
     */
    private String getVariableValue(String varname, String def) throws Exception {
        String value = null;
        Object obj = null;

        if (varname.length() == 0)
            throw new Exception("Empty variable name");

        if (varname.charAt(0) != '$')
            varname = "$" + varname;

        obj = variables.get(varname);
        if (obj == null)
            return def;
        // A token Vector under this name yields error text instead of an exception, so get and set
        // pass it on as an ordinary value.
        if (!(obj instanceof String))
            return errorMessage("Var Error", "variable not string");
        return (String) obj;
    }

    /**
     * Store a variable in the cache.  Variable names must always start with
     * a dollar sign.  If they don't, this method inserts one.
     */
    private Object storeVariable(String varname, Object value) {
        // A null name stores nothing; an empty name is stored under "" without a prefix.
        if (varname == null) return "";
        if (varname.length() > 0 && varname.charAt(0) != '$')
            varname = "$" + varname;

        variables.put(varname, value);
        return value;
    }

    /**
     * If param 1 is present, then 0/F == set debugging off and 1/T == set debugging on.
     * Returns the current state of the broker's debug flag.
     */
    private String debugCommand(Vector args) {
        if (args.size() >= 1) {
            // Only the first character counts: "true" and "1" switch on, "False" switches off,
            // anything else leaves the flag unchanged. An empty argument makes charAt throw, which
            // dispatchCommand returns as text.
            switch (((String) args.elementAt(0)).charAt(0)) {
                case '1':
                case 'T':
                case 't':
                    FMPluginBroker._debug = true;
                    break;
                case '0':
                case 'F':
                case 'f':
                    FMPluginBroker._debug = false;
                    break;
                default:
                    break;
            }
        }
        return String.valueOf(FMPluginBroker._debug);
    }

    //------------------------------
    // shutdown code for the plugin.
    //------------------------------
    public void unload() {
        doShutdown();
    }

    public void doShutdown() {
    }

    //---------------------------------------------------------------
    // plugin registration methods
    //---------------------------------------------------------------

    /* Returns the plugin's name. */
    public String getPluginName() {
        return pluginName;
    }

    /* Returns the plugin's version. */
    public String getVersion() {
        return version;
    }

    /* Returns the plugin's URL. */
    public String getUrl() {
        return url;
    }

    /* Returns the plugin's short description. */
    public String getDescription() {
        return description;
    }

    /* Returns the plugin's function usage. */
    public String getUsage() {
        return usage;
    }

    /* Returns the plugin's long description. */
    public String getHelp() {
        return help;
    }

    //---------------------------------------------------------------
    // end plugin registration methods
    //---------------------------------------------------------------
    public String toString() {
        return getPluginName();
    }

    /**
     * Wrapper for the plugin broker's debug method.  This gets called from within
     * the plugin.
     */
    public void debug(Object src, String message) {
        FMPluginBroker.debug(src, message);
    }
}
