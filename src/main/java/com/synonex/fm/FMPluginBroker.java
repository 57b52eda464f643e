/*
 * Starts a background thread that loads plugin configuration and Java plugin classes from the
 * "FileMaker Java Extensions" folder, then routes text commands from the host to those plugins.
 * The constructor finds the folder under a root path given by a native call, sends standard output
 * to a log, and starts the thread. run() reads the broker's own settings and every .properties or
 * .key file, loads the activation key into an FMKeyManager, adds each jar to the class path,
 * builds a CmdDispatcher and loads the plugin classes named in the merged properties.
 * dispatchBytesToExternal waits for that initialisation, decodes the bytes and splits off the
 * command name. It sends activation requests to doJCActivate and everything else to the
 * dispatcher. Static helpers give plugins access to property files in the folder and to native
 * temporary keys through the shared JC instance.
 */
package com.synonex.fm;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;
import com.synonex.filemaker.CharsetTranslator;
import com.synonex.filemaker.TimestampedPrintStream;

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
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The broker is also the FilenameFilter that listPropertiesFiles passes to File.list, so accept
 * decides which configuration files get loaded.
 */
public class FMPluginBroker extends Thread
        implements FilenameFilter
{
    public static final int JarInternalVersion = 259;
    /**
     * Set by the constructor to the newest broker, and used by JCTK to reach the native methods.
     * If JCTK runs before any broker exists, the call through null throws, the exception is caught
     * there, and "" is returned.
     */
    public static FMPluginBroker JC = null;

    public static final int JAVA_PLUGIN_BROKER_API_VERSION = 17;

    private final String ACME_PROD_ID = "J";
    private static final String[] AllowedWriteSuffixes = {".properties", ".key"};
    private static final String[] AllowedReadSuffixes = {".properties", ".key"};

    private static boolean _shutdownCalled = false;
    private static String GENERIC_COMMAND = "JAVB-Command";
    private static String TEST_COMMAND = "JAVB-Test";
    private static String CLASS_FOLDER_NAME = "FileMaker Java Extensions";
    private static String MY_JAR_FILE_NAME = "JavaCompanion.jar";
    private static String MY_PROPS_FILE_NAME = "JavaCompanion.properties";
    private static String PLUGIN_PREFS_DIR = CLASS_FOLDER_NAME;
    private static String PROP_PREFIX = "JavaCompanion";
    private static String PROP_SHUTDOWN_GRACEFULLY = ".shutdownGracefully";
    private static String PROP_CHECK_PLUGS_FREQ = ".checkPluginsFrequence";
    private static String PROP_DEBUG = ".debug";

    private static final String TITLE = "JavaCompanion";
    private static final String INFO_COMMAND = "_info_";
    private static final String INTERNAL_COMMAND = "!";
    /**
     * Replaced in loadProperties by the contents of JavaCompanion.properties, or by an empty set
     * when that file can't be read. doShutdown reads it, and getMergedProperties applies it last.
     */
    Properties brokerProperties = new Properties();

    /**
     * Maps each lowercased configuration file name, such as "mail.properties", to its loaded
     * Properties. It is static, so JCGetProperties can read it without an instance.
     */
    private static Hashtable PluginProps = new Hashtable();

    private Hashtable plugins = new Hashtable();

    private CmdDispatcher Dispatcher = null;

    /**
     * Separates the command name from its parameters in extractPluginClassName.
     */
    private char _paramDelimiter = '|';

    private int SLEEP_TIME = 10000;

    private File pluginsDir = null;

    /**
     * Set only when the extensions folder exists at construction, so getPreferencesDir returns
     * null otherwise.
     */
    private static File pluginPrefsDir = null;
    /**
     * Always set from the native root. JCSaveProperties uses this path instead of pluginPrefsDir
     * on every OS except "Mac OS".
     */
    private static String pluginPrefsDirPath = null;
    private long _pluginsDirModDate = 0L;

    protected String JavaCompLogFile = "JavaCompanion Log";

    private FMKeyManager KeyManager = null;

    private final String JCKeyFile = "JavaCompanion.key";
    private final String HELPERS_CLASSNAME = "com.synonex.fm.Internal";
    /**
     * Set to true at the end of run, whether it succeeded or threw. Until then,
     * dispatchBytesToExternal joins the thread before decoding input.
     */
    private boolean InitThreadFinished = false;

    /**
     * Non-null only when the default encoding is Cp1252; its presence switches both directions of
     * byte conversion in dispatchBytesToExternal.
     */
    private CharsetTranslator charsetTranslator = null;

    /**
     * Read by debug. loadProperties sets it from the JavaCompanion.debug setting, where only
     * "true" in any case turns it on.
     */
    public static boolean _debug = false;

    /**
     * Receives only a jar's bare file name, from AddToClassPath.
     */
    private native void AddFileToClassPath(String paramString);

    /**
     * Asked for "fmroot" by the constructor. A null result is treated as an empty root.
     */
    private native String JNI_GetProperty(String paramString);

    private native String JNI_TempKey(String paramString, int paramInt);

    /**
     * Returns the decoded form of an activation key, which ActivationKey.parse splits on '|'. A
     * null result leaves the key invalid.
     */
    private native String JNI_Key(String paramString);

    public static void main(String[] args)
    {
    }

    /**
     * The order matters. JC is set first, output is redirected before the system info line so that
     * line goes to the log, and start() comes last so run sees pluginsDir. The root is joined to
     * the folder name with no separator, so it must end in one: root "C:\FM\" gives the log path
     * "C:\FM\FileMaker Java Extensions\JavaCompanion Log". An empty root makes both paths relative
     * to the working directory.
     */
    public FMPluginBroker()
    {
        JC = this;

        setName(TITLE);

        String root = JNI_GetProperty("fmroot");
        if (root == null) root = "";

        pluginPrefsDirPath = root + CLASS_FOLDER_NAME + System.getProperty("file.separator");

        SetSystemStreams(root + CLASS_FOLDER_NAME + System.getProperty("file.separator") + JavaCompLogFile);

        this.pluginsDir = new File(root.equals("") ? "." : root, CLASS_FOLDER_NAME);

        System.out.println("System Info: " + System.getProperty("os.name") + "/" + System.getProperty("os.arch") + "/" + System.getProperty("java.vendor") + "/" + System.getProperty("java.version") + "/" + System.getProperty("file.encoding"));

        if (!this.pluginsDir.exists()) {
            System.out.println("ERROR: JavaCompanion couldn't find Java plugins directory");
            this._pluginsDirModDate = this.pluginsDir.lastModified();
        } else {
            pluginPrefsDir = this.pluginsDir;
        }

        debug(this, "Prefs Dir:" + this.pluginsDir.getAbsolutePath());

        start();
    }

    /**
     * Called from the finally block of run, so it runs after initialisation whether or not that
     * succeeded. The creator and type must each be exactly four characters, since MRJOSType holds
     * a four-character code. A three-character creator from the settings falls back to "R*ch".
     */
    private void setLogFileCreatorAndType()
    {
        try {
            Properties props = LoadOnePropertyFile(MY_PROPS_FILE_NAME);
            // without the broker's settings file the defaults below are used
            if (props == null) props = new Properties();
            String creator = props.getProperty(PROP_PREFIX + ".log.creator", "R*ch");
            String fileType = props.getProperty(PROP_PREFIX + ".log.filetype", "TEXT");
            if (creator.length() != 4) creator = "R*ch";
            if (fileType.length() != 4) fileType = "TEXT";
            MRJFileUtils.setFileTypeAndCreator(new File(pluginsDir, "JavaCompanion Log"), new MRJOSType(fileType), new MRJOSType(creator));
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * The key manager is always created, even without a key file, because run passes it to the
     * CmdDispatcher constructor. The key file is found through JCGetProperties, so it must already
     * have been loaded into PluginProps by loadProperties. Validity and expiry aren't checked
     * here: a key that fails to decode leaves numL at -1, and that value is what setKeys receives.
     */
    private void LoadJCKeys()
    {
        this.KeyManager = new FMKeyManager(this, 0);
        String keyName = "key";
        String keyValue = null;
        Properties keyProps = JCGetProperties("JavaCompanion.key");
        if (keyProps != null) {
            keyValue = keyProps.getProperty(keyName);
            if (keyValue == null) {
                // fall back to a case-insensitive lookup of the key entry
                for (Enumeration e = keyProps.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    if (keyName.equalsIgnoreCase(key)) {
                        keyValue = keyProps.getProperty(key);
                        break;
                    }
                }
            }
            if (keyValue != null) {
                ActivationKey keys = new ActivationKey(keyValue);
                this.KeyManager.setKeys(keys.numL());
            }
        }
    }

    /**
     * Handles the "javb-activate" command with the rest of the input as the key. Invalid, expired
     * or null keys return the same error. Product 'J' sets the licence count and saves the key to
     * JavaCompanion.key, moving any previous file to a backup. Product 'j' only sets the count for
     * this session. Any other product id is rejected.
     */
    private String doJCActivate(String key)
    {
        String genErr = "ERR: Invalid or expired activation key";
        if (key == null) return genErr;
        String key2 = key.trim();
        ActivationKey keys = new ActivationKey(key2);
        if (!keys.valid() || keys.expired()) return genErr;
        if (keys.product() == "J".charAt(0)) {
            this.KeyManager.setKeys(keys.numL());
            Properties keyProps = new Properties();
            keyProps.put("key", key2);
            // The comment written into the saved file records the licence count. LoadJCKeys reads
            // the "key" entry back on the next start.
            JCSaveProperties(keyProps, "JavaCompanion.key", "This activation key supports installing up to " + keys.numL() + " Java plugin(s)", true);
            return "OK: plugin activated for " + keys.numL() + " plugins. Please restart FileMaker Pro.";
        } else if (keys.product() == "J".toLowerCase().charAt(0)) {
            // lower-case product id: activate for this session only, without saving the key
            this.KeyManager.setKeys(keys.numL());
            return "OK: plugin activated for " + keys.numL() + " plugin(s).";
        } else return genErr;
    }

    /**
     * On "Mac OS" only standard output is wrapped with timestamps, and stderr is left alone.
     * Elsewhere both streams append to logPath + ".txt": opening in "rw" mode creates the file if
     * it is absent, and the seek to its length keeps earlier log lines. If anything fails, the
     * streams stay as they were.
     */
    private void SetSystemStreams(String logPath)
    {
        try {
            TimestampedPrintStream stream;
            if (System.getProperty("os.name").equalsIgnoreCase("Mac OS")) {
                stream = new TimestampedPrintStream(System.out);
                System.setOut(stream);
            } else {
                RandomAccessFile logFile = new RandomAccessFile(logPath + ".txt", "rw");
                logFile.seek(logFile.length());
                stream = new TimestampedPrintStream(new FileOutputStream(logFile.getFD()));
                System.setOut(stream);
                System.setErr(stream);
            }
        } catch (Exception x) {
            force_debug(this, x.getMessage());
        }
    }

    /**
     * The steps depend on each other. Keys are read from files that loadProperties stored, jars
     * must be on the class path before LoadPluginClasses loads classes from them, and the
     * dispatcher needs the key manager. If the broker settings file is missing, Dispatcher stays
     * null. A later dispatch through it then throws, the exception is caught, and the caller gets
     * the unknown-command reply.
     */
    public void run()
    {
        try
        {
            if (loadProperties()) {
                LoadJCKeys();

                addJarsToClasspath();

                this.Dispatcher = new CmdDispatcher(this, this.KeyManager);

                LoadPluginClasses();
            } else {
                System.out.println("Couldn't load properties");
            }

            if (this.Dispatcher != null) debug(this, "Number of plugins loaded:" + this.Dispatcher.countLoadedPlugins());

            // The translator is created last, so input decoded before this point uses the plain
            // default encoding.
            if (System.getProperty("file.encoding").equals("Cp1252")) {
                this.charsetTranslator = new CharsetTranslator();
            }

            debug(this, "Initialization Complete.");

            this.InitThreadFinished = true;
        }
        catch (Exception e)
        {
            this.InitThreadFinished = true;

            e.printStackTrace();
        } finally {
            setLogFileCreatorAndType();
        }
    }

    /**
     * Only the generic command, the test command or an empty command name reach a plugin. Any
     * other name skips the block with className still null and returns "ERR: Unknown Plugin
     * Command: null". For input "Mail|to|body", className is "Mail" and the plugin gets "to|body".
     * Input "Mail" gives an empty parameter string.
     */
    public byte[] dispatchBytesToExternal(String command, byte[] inStrBytes)
    {
        String className = null, returnStr = null, unknownCommand = "ERR: Unknown Plugin Command: ";
        try
        {
            if (!(this.InitThreadFinished))
            {
                debug(this, "Waiting for initialization to complete.");

                // Waits at most 8 seconds for the init thread. After that, dispatch goes ahead
                // even if initialisation has not finished, so Dispatcher or charsetTranslator may
                // still be unset.
                join(8000);
            }
        } catch (InterruptedException e) {
            debug(this, "Timed out waiting for initialization thread to complete");
        }

        try {
            // charsetTranslator is only set when the default encoding is Cp1252. In that case
            // input is mapped to ISO8859_1 on the way in, and output is mapped back on the way
            // out, so the two conversions stay paired.
            if (this.charsetTranslator != null) {
                byte[] converted = CharsetTranslator.mapToCodepage(inStrBytes);

                returnStr = new String(converted, "ISO8859_1");
            } else {
                returnStr = new String(inStrBytes, System.getProperty("file.encoding"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            return "ERR: unable to convert input characters".getBytes();
        }

        if ((command.equals(GENERIC_COMMAND)) || (command.equals(TEST_COMMAND)) || command.equals("")) {
            className = extractPluginClassName(returnStr);
            if (className == null)
                return "ERR: <Missing Command Name: must be first parameter>".getBytes();

            // keep activation keys out of the log
            if (className.toLowerCase().indexOf("activate") == -1) {
                debug(this, "Calling: " + command + " with " + returnStr);
            } else {
                debug(this, "Calling: " + command);
            }

            // Skips the name plus one delimiter. When the input is only the name, nothing is left
            // to skip, so the parameter is "". For "Mail|x" this takes substring(5), which is "x".
            String param = returnStr.substring(className.length() + ((className.length() == returnStr.length()) ? 0 : 1));

            try {
                // Activation is handled by the broker itself and is never passed to a plugin. Its
                // reply is encoded in ISO8859_1 whichever translator is in use.
                if (className.equalsIgnoreCase("javb-activate")) return doJCActivate(param).getBytes("ISO8859_1");

                if (this.charsetTranslator != null) {
                    return CharsetTranslator.mapFromCodepage(this.Dispatcher.dispatchCommand(className, param).getBytes("ISO8859_1"));
                }
                // Without the translator, the reply is encoded with the platform default, the same
                // encoding used to decode the input.
                return this.Dispatcher.dispatchCommand(className, param).getBytes();
            } catch (Exception e) {
                debug(this, "Exception:" + e.toString());
            }
        }
        // Any failed command whose name contains "version" in any case returns empty bytes instead
        // of an error.
        if (className != null && className.toLowerCase().indexOf("version") >= 0) {
            return "".getBytes();
        }

        return (unknownCommand + className).getBytes();
    }

    public byte[] dispatchBytesToExternalAsync(String command, byte[] inStrBytes)
    {
        return "<Unknown Plugin Command>".getBytes();
    }

    /**
     * For each plugin named in the merged properties, "plugin.<name>.code" gives the class and
     * "plugin.<name>.codebase" gives a file in the extensions folder. For example, with
     * "plugin.Mail.code=com.x.Mail" and "plugin.Mail.codebase=Mail.jar", com.x.Mail is loaded only
     * if Mail.jar exists as a regular file. A plugin with no codebase is skipped. A failure
     * loading one plugin is printed, and the loop goes on to the next.
     */
    private void LoadPluginClasses()
    {
        File dir = this.pluginsDir;
        String codeBase = null;
        try
        {
            Properties props = getMergedProperties();
            if (props == null) {
                System.out.println("UNABLE TO CONFIGURE JAVA PLUGINS! Merging properties failed.");
                return;
            }
            Vector pluginNames = getPluginConfigFromProps(props);
            for (int i = 0; i < pluginNames.size(); ++i) {
                String plugName = (String) pluginNames.elementAt(i);
                String className = props.getProperty("plugin." + plugName + ".code", "");
                codeBase = props.getProperty("plugin." + plugName + ".codebase", "");
                if (codeBase.equals("") || this.plugins.contains(codeBase)) continue;
                File plugFile = new File(dir, codeBase);
                if (plugFile.exists() && !plugFile.isDirectory()) {
                    try {
                        this.Dispatcher.loadPlugin(className);
                    } catch (Exception e) {
                        System.out.println("Error loading plugin: " + className);
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            force_debug(this, "Exception in LoadPluginClasses:" + e.toString());
        }
    }

    /**
     * The native call receives only the file name, not the full path.
     */
    private void AddToClassPath(File jar) throws IOException
    {
        jar.getCanonicalPath();
        AddFileToClassPath(jar.getName());
    }

    /**
     * Plugin names come back in the order Properties enumerates its keys, which isn't sorted.
     * "plugin.Mail.code" and "plugin.Mail.codebase" add "Mail" once. A key such as "plugin.Mail"
     * has no second dot and is ignored.
     */
    private Vector getPluginConfigFromProps(Properties props)
    {
        Vector result = new Vector();
        String pluginName = null;
        int idx = -1, idx2 = -1;
        // plugin names are the middle part of "plugin.<name>.<attribute>" keys
        for (Enumeration theNames = props.propertyNames(); theNames.hasMoreElements();) {
            String thisName = (String) theNames.nextElement();
            pluginName = null;
            if (thisName.startsWith("plugin.")) {
                idx = -1;
                idx2 = -1;
                idx = thisName.indexOf('.');
                if (idx > 0) {
                    idx2 = thisName.indexOf('.', idx + 1);
                    if (idx2 > 0) {
                        pluginName = thisName.substring(idx + 1, idx2);
                        if (result.indexOf(pluginName) < 0) {
                            result.addElement(pluginName);
                        }
                    }
                }
            }
        }
        return (result);
    }

    /**
     * The name ends at the first '|' only when that delimiter isn't the first character. "|x" has
     * its delimiter at index 0, so the whole string "|x" is returned.
     */
    private String extractPluginClassName(String s)
    {
        String result = null;
        int idx = s.indexOf(this._paramDelimiter);
        if (idx > 0) {
            result = s.substring(0, idx);
        } else {
            result = s;
        }
        return (result);
    }

    /**
     * With returnDelims true, every delimiter comes back as its own token. tmpToken remembers
     * whether the previous token was a delimiter. For "a||b" with "|", the result is ["a", "",
     * "b"]. A leading or trailing delimiter adds no empty entry, so "|a|" gives ["a"].
     */
    private Vector parseParameters(String str, String delim, boolean returnDelims)
    {
        Vector result = new Vector();
        String tmpToken = "";
        String token = null;
        StringTokenizer tokenizer = new StringTokenizer(str, delim, returnDelims);
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (!(token.equals(delim))) {
                result.addElement(token);
                tmpToken = token;
            } else {
                // two delimiters in a row mean an empty parameter
                if (tmpToken.equals(delim)) {
                    result.addElement("");
                }
                tmpToken = delim;
            }
        }
        return (result);
    }

    /**
     * The flag is set first so that debug prints nothing more from here on. A shutdownGracefully
     * setting of "false" returns before the streams, the dispatcher or the thread are touched.
     * Otherwise the standard streams are cleared, then the dispatcher shuts down its plugins, and
     * then this thread is stopped.
     */
    public void doShutdown()
    {
        _shutdownCalled = true;
        String gs = brokerProperties.getProperty(PROP_PREFIX + PROP_SHUTDOWN_GRACEFULLY);
        if ((gs != null) && (gs.equalsIgnoreCase("false"))) {
            return;
        }
        System.setErr(null);
        System.setOut(null);
        System.setIn(null);
        if (this.Dispatcher != null) this.Dispatcher.doShutdown();
        stop();
    }

    /**
     * The path is relative to the extensions folder. The method returns null for a missing file, a
     * directory or a read error. The stream is closed on both the success and the failure path.
     */
    private Properties LoadOnePropertyFile(String path)
    {
        Properties props = null;
        FileInputStream is = null;
        File f = new File(pluginsDir, path);
        if (f.exists() && !(f.isDirectory())) {
            try {
                is = new FileInputStream(f);
                props = new Properties();
                props.load(is);
            } catch (IOException e) {
                System.out.println("Loading " + path + " file failed: " + e.toString());
                props = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    is = null;
                }
                f = null;
            }
            return (props);
        }
        System.out.println("Unable to load Properties file [" + path + "]");
        return null;
    }

    /**
     * Each plugin file's entries are copied in Hashtable order, so when a key appears in two
     * plugin files, which value wins isn't defined. Null entries are skipped. Broker settings are
     * applied afterwards and replace any plugin value with the same key.
     */
    private Properties getMergedProperties()
    {
        Properties props = new Properties();
        String propName = null;
        for (Enumeration theNames = PluginProps.keys(); theNames.hasMoreElements();) {
            propName = (String) theNames.nextElement();
            Properties theProps = (Properties) (PluginProps.get(propName));
            if (theProps != null) {
                for (Enumeration subprops = theProps.keys(); subprops.hasMoreElements();) {
                    String pName = (String) subprops.nextElement();
                    props.put(pName, theProps.getProperty(pName));
                }
            }
            theProps = null;
        }
        // broker settings override plugin settings
        for (Enumeration theNames = this.brokerProperties.keys(); theNames.hasMoreElements();) {
            propName = (String) theNames.nextElement();
            props.put(propName, this.brokerProperties.getProperty(propName));
        }
        return (props);
    }

    /**
     * Writes with an empty header comment.
     */
    public static final synchronized boolean JCSaveProperties(Properties props, String propFileName, boolean allowBackup)
    {
        return (JCSaveProperties(props, propFileName, "", allowBackup));
    }

    /**
     * Synchronized on the class, so only one save runs at a time. Only names ending in .properties
     * or .key, in any case, are accepted. Any other name throws, the exception is caught below,
     * and false is returned. An existing file is replaced only when allowBackup is true: saving
     * "mail.properties" first deletes any old "mail.properties.bak", then renames the current file
     * to it. The new contents aren't put into PluginProps, so JCGetProperties keeps returning the
     * old values until the files are loaded again.
     */
    public static final synchronized boolean JCSaveProperties(Properties props, String propFileName, String comments, boolean allowBackup)
    {
        try {
            File preferencesDir = getPreferencesDir();
            if (!(System.getProperty("os.name").equalsIgnoreCase("Mac OS")))
                preferencesDir = new File(pluginPrefsDirPath);

            String lowerPropFName = propFileName.toLowerCase();
            boolean allowed = false;
            for (int i = 0; i < AllowedWriteSuffixes.length; ++i)
            {
                if (lowerPropFName.endsWith(AllowedWriteSuffixes[i])) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                throw new Exception("Permission denied to write " + propFileName);
            }

            // the broker's own configuration file is never overwritten
            if (propFileName.equalsIgnoreCase(MY_PROPS_FILE_NAME)) {
                return false;
            }

            File propsFile = null;
            propsFile = new File(preferencesDir, propFileName);

            if (propsFile.isDirectory())
            {
                return false;
            }

            if (propsFile.exists()) {
                if (!(allowBackup)) {
                    return false;
                }
                File tempFile = new File(preferencesDir, propFileName + ".bak");

                if (tempFile.exists()) {
                    tempFile.delete();
                }

                if (!(propsFile.renameTo(tempFile))) {
                    System.out.println("Writing properties failed. Unable to create backup file " + propFileName + ".bak.");

                    return false;
                }
                propsFile = new File(preferencesDir, propFileName);
            }

            if (propsFile.exists() && (!(propsFile.delete()))) {
                System.out.println("Unable to delete existing property file " + propFileName);

                return false;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(propsFile);

                // Properties.save writes in the standard properties format with the given header
                // comment.
                props.save(fos, comments);
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                fos = null;
            }

            // On classic Mac OS the file is given type "TEXT" and creator "ttxt". A failure here
            // doesn't change the true result.
            if (System.getProperty("os.name").equalsIgnoreCase("Mac OS"))
            {
                try
                {
                    MRJFileUtils.setFileTypeAndCreator(propsFile, new MRJOSType("TEXT"), new MRJOSType("ttxt"));
                }
                catch (Exception e)
                {
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("Error saving properties file " + propFileName + ". " + e.toString());
        }

        return false;
    }

    /**
     * The name is lowercased to match how loadProperties stores names, so "Mail.Properties" finds
     * "mail.properties". The stored object itself is returned, so changes the caller makes show up
     * in later lookups and in getMergedProperties.
     */
    public static final Properties JCGetProperties(String key)
    {
        Properties result = null;
        if ((key == null) || (key.length() == 0)) return (null);
        if (PluginProps != null) {
            result = (Properties) (PluginProps.get(key.toLowerCase()));
        }
        return (result);
    }

    /**
     * Lengths from 0 to 45 pass through. -1 or 50 become 20. A null source returns "" without a
     * native call, and any exception also gives "".
     */
    public static final String JCTK(String source, int len)
    {
        try {
            if (source == null) return "";
            // out-of-range lengths fall back to 20
            if (len < 0 || len > 45) {
                len = 20;
            }
            source = JC.JNI_TempKey(source, len);
        } catch (Exception x) {
            System.out.println("in JCTK: " + x.toString());
            source = "";
        }
        return source;
    }

    public static final Properties K_INFO(String key) throws Exception
    {
        return (new Properties());
    }

    /**
     * Returns false only when JavaCompanion.properties is missing or is a directory. After that,
     * brokerProperties is never null, so the result is true. The broker file is kept apart from
     * PluginProps, and every other accepted file goes into PluginProps under its lowercased name.
     */
    private boolean loadProperties()
    {
        boolean propsOK = false;
        String propName = null;
        File propsFile = new File(pluginsDir, MY_PROPS_FILE_NAME);
        if (!(propsFile.exists()) || propsFile.isDirectory()) {
            force_debug(this, "Configuration properties file not found in directory");
            return (false);
        }
        String[] propsFiles = listPropertiesFiles();
        if (propsFiles != null) {
            for (int i = 0; i < propsFiles.length; ++i) {
                if (propsFiles[i].equalsIgnoreCase(MY_PROPS_FILE_NAME)) {
                    this.brokerProperties = LoadOnePropertyFile(propsFiles[i]);
                    if (this.brokerProperties == null) {
                        this.brokerProperties = new Properties();
                    }
                } else {
                    PluginProps.put(propsFiles[i].toLowerCase(), LoadOnePropertyFile(propsFiles[i]));
                }
            }
        }
        if (this.brokerProperties != null) {
            propsOK = true;
            String debugVal = this.brokerProperties.getProperty(PROP_PREFIX + PROP_DEBUG);
            if (debugVal != null) {
                _debug = debugVal.equalsIgnoreCase("true");
            }
            debugVal = null;
            propName = null;
            // broker settings are published as system properties
            for (Enumeration thePropNames = this.brokerProperties.propertyNames(); thePropNames.hasMoreElements();) {
                propName = (String) thePropNames.nextElement();
                String theVal = this.brokerProperties.getProperty(propName);
                System.getProperties().put(propName, theVal);
            }
        }
        return (propsOK);
    }

    /**
     * The match ignores case: "Mail.KEY" is accepted and "Mail.jar" is not.
     */
    public boolean accept(File dir, String name)
    {
        boolean result = false;
        String lc = name.toLowerCase();
        for (int i = 0; i < AllowedReadSuffixes.length; ++i) {
            if (lc.endsWith(AllowedWriteSuffixes[i])) {
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Returns null when the folder is missing or isn't a directory. loadProperties then loads no
     * files at all.
     */
    private String[] listPropertiesFiles()
    {
        String[] result = null;
        File dir = new File(this.pluginsDir, "");
        if (!(dir.exists()) || !(dir.isDirectory())) {
            force_debug(this, "Java Plugins directory not found!");
            return (null);
        }
        result = dir.list(this);
        return (result);
    }

    /**
     * Jars are matched by a ".jar" suffix in any case. A failure for one jar is printed, and the
     * next jar is still added.
     */
    private void addJarsToClasspath()
    {
        File f, dir = new File(this.pluginsDir, "");
        if (!dir.exists() || !(dir.isDirectory())) {
            System.out.println("[While adding Jars to classpath...] Java Plugins directory not found!");
            return;
        }
        String[] files = dir.list(new FilenameFilter()
        {
            public boolean accept(File f, String name)
            {
                return (name.toLowerCase().endsWith(".jar"));
            }
        });

        f = null;

        if ((files == null) || (files.length == 0)) {
            return;
        }
        for (int i = 0; i < files.length; ++i) {
            try {
                f = new File(this.pluginsDir, files[i]);
                if (f.exists() && !(f.isDirectory())) {
                    AddToClassPath(f);
                    debug(this, "Adding to classpath: " + f.getName());
                }
            } catch (Exception e) {
                System.out.println("[Adding jars to classpath] " + e.getMessage());
            }
        }
        f = null;
    }

    /**
     * Null when the extensions folder was missing when the broker was constructed.
     */
    public static File getPreferencesDir()
    {
        return (pluginPrefsDir);
    }

    /**
     * A null key is invalid. Otherwise the key must decode as valid and not be expired.
     */
    protected boolean validateKey(String keyString)
    {
        boolean isValid = true;
        if (keyString == null) {
            isValid = false;
        } else {
            ActivationKey key = new ActivationKey(keyString);
            isValid = key.valid() && !key.expired();
        }
        return isValid;
    }

    /**
     * Prints only in debug mode and only until doShutdown has been called, since shutdown may
     * clear System.out.
     */
    public static void debug(Object referrer, String msg)
    {
        if ((_debug) && (!(_shutdownCalled))) System.out.println("[" + referrer.toString() + "] " + msg);
    }

    public static void force_debug(Object referrer, String msg)
    {
    }

    /**
     * A non-static inner class, because decoding calls the enclosing broker's native JNI_Key.
     * Until parse sets them, a key counts as invalid and expired, with numL and ser at -1 and
     * product ' '.
     */
    private class ActivationKey {
        private String data = null;
        private String deData = null;
        private boolean expired = true;
        private boolean valid = false;
        private boolean hasExp = true;
        private int numL = -1;
        private int ser = -1;
        private String exS = "";
        private char prod = ' ';

        ActivationKey(String s)
        {
            this.data = s;
            this.deData = JNI_Key(s);
            parse();
        }
        boolean expired() { return (this.expired); }
        boolean valid() { return (this.valid); }
        boolean hasExp() { return (this.hasExp); }
        char product() { return (this.prod); }
        String exDateStr() { return (this.exS); }
        int ser() { return (this.ser); }
        int numL() { return (this.numL); }
        String key() { return (this.data); }
        void dump() { System.out.println(this.data + " = " + this.deData); }
        /**
         * For an invalid key only the key text and "Valid=No" are shown, because the other fields
         * were never parsed.
         */
        public String toString()
        {
            String yes = "Yes", no = "No", end = ";";
            String result = "Activation=" + this.data;
            result += "; Valid=" + ((this.valid) ? yes : no);
            if (!(this.valid)) {
                return (result + end);
            }
            result += "; Expired=" + ((this.expired) ? yes : no);
            result += "; ProdID=" + this.prod;
            result += "; Num Licenses=" + this.numL;
            result += "; Serial No.=" + this.ser;
            result += "; Expires=" + this.exS;
            return (result + end);
        }

        /**
         * Wraps each parsed field in its object type under a fixed property name, for example numL
         * 3 becomes "num_licenses"=Integer 3.
         */
        public Properties getKeyProperties()
        {
            Properties result = new Properties();
            result.put("key", key());
            result.put("is_valid", new Boolean(valid()));
            result.put("has_expiration", new Boolean(hasExp()));
            result.put("is_expired", new Boolean(expired()));
            result.put("num_licenses", new Integer(numL()));
            result.put("serial_no", new Integer(ser()));
            result.put("expires_on", exDateStr());
            result.put("product_id", new Character(product()));
            return (result);
        }

        // decoded key format: valid|expired|hasExp|product|licenses|serial|expiry
        private void parse()
        {
            if (this.deData == null)
            {
                System.out.println("Error: trying to validate activation key without a key...");

                return;
            }

            StringTokenizer tokenizer = new StringTokenizer(this.deData, "|");

            if (tokenizer.hasMoreTokens()) {
                this.valid = tokenizer.nextToken().equals("1");
            }

            if (this.valid)
            {
                if (tokenizer.hasMoreTokens()) {
                    this.expired = tokenizer.nextToken().equals("1");
                }
                if (tokenizer.hasMoreTokens()) {
                    this.hasExp = tokenizer.nextToken().equals("1");
                }
                if (tokenizer.hasMoreTokens()) {
                    this.prod = tokenizer.nextToken().charAt(0);
                }
                if (tokenizer.hasMoreTokens()) {
                    this.numL = Integer.parseInt(tokenizer.nextToken());
                }
                if (tokenizer.hasMoreTokens()) {
                    this.ser = Integer.parseInt(tokenizer.nextToken());
                }
                if (tokenizer.hasMoreTokens())
                {
                    String exp = tokenizer.nextToken();
                    this.exS = new String(exp);
                }
            }
        }
    }
}
