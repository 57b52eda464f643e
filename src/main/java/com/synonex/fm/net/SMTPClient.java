/*
 * Exposes an SMTP message builder to a host application as string-in, string-out commands, plus
 * address validation and small file read, write and exists helpers. A caller runs NewMessage to
 * create the per-instance message in fMessage, then sets headers, recipients, body and parts, and
 * finally runs SendMessage, which moves the message to fSentMessage for the status queries and
 * clears fMessage so the next message needs NewMessage again. Most commands split their one
 * parameter string on LOCAL_DELIMITER and reply with text that starts "OK: ", "WARNING: " or "ERR:
 * ", turning exceptions into ERR replies. Settings are read from a properties file at
 * construction, and a static counter shared by all instances throttles concurrent sends. SendMail
 * chains the single-step commands to build and send a whole message in one call.
 */
package com.synonex.fm.net;

import com.synonex.filemaker.FileMakerPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SMTPClient extends FileMakerPlugin {
    public final static int API_VERSION=17;
    public static final int JarInternalVersion = 1;

    public final String JC_PRODID = "M";
    public final String JC_KF = "MondoMail.key";
    public final int JC_TEMP = 15;
    /**
     * Matches the "SMTP-" prefix the error replies put in front of command names such as
     * NewMessage.
     */
    public final String JCPREFIX = "SMTP-";

    public static final String pluginTitle = "MondoMail SMTP";
    public static final String pluginVersion="2.1.8";
    public static final String pluginURL = "http://www.mailplugin.example/";
    public static final String pluginDesc = "MIME Compatible SMTP Client for FileMaker Pro";
    public static final String pluginAuthor = "Copyright 1999-2003 Sample Labs. All rights reserved.";

    /**
     * Among the command-name constants below, NEW_MESSAGE is the one the error replies use to name
     * the call that must come first.
     */
    public static final String pluginName="MM SMTP";

    // function names
    private static final String 
        SEND_MAIL="SendMail",
        NEW_MESSAGE="NewMessage",
        SEND_MESSAGE="SendMessage",
        RESET="Reset",
        SET_SUBJECT="SetSubject",
        SET_FROM="SetFrom",
        ADD_TO_RECIPIENT="AddToRecipient",
        ADD_CC_RECIPIENT="AddCCRecipient",
        ADD_BCC_RECIPIENT="AddBCCRecipient",
        SET_CONTENT="SetContent",
        SET_URL_CONTENT="SetURLContent",
        SET_REPLY_TO="SetReplyTo",
        REQUEST_RETURN_RECEIPT="RequestReturnReceipt",
        ADD_HEADER="AddHeader",
        SET_MESSAGE_PRIORITY="SetMessagePriority",
        ADD_BODY_PART="AddBodyPart",
        ADD_URL_BODYPART="AddURLBodyPart",
        BEGIN_MULTIPART="BeginMultipart",
        END_MULTIPART="EndMultipart",
        ADD_ATTACHMENT="AddAttachment",
        ADD_INLINE_FILE="AddInlineFile",
        SET_DEFAULT_SMTP_SERVER="SetMailServer",
        SET_DEFAULT_SENDER="SetDefaultSender",
        SET_PARAM_DELIMITER="SetDelimiter";


    /**
     * Recipient kinds passed to jcAddRecipient, which turns them into the header names "TO", "CC"
     * and "BCC"; any other value falls back to "TO".
     */
    private static final int
        TO_FIELD = 1,
        CC_FIELD = 2,
        BCC_FIELD = 3;
    ;
 
    /**
     * Sent as the X-Mailer header value by jcSimpleEmail2.
     */
    private static final String 
        XMAILER = "MondoMail-Java for FileMaker";

    /**
     * checkResultCode tests a reply against this exact four-character prefix, so only replies
     * starting with "OK: " count as success; WARNING and ERR replies both count as failure.
     */
    protected final String OK_PREFIX = "OK: ";
    protected final String WARNING_PREFIX = "WARNING: ";
    protected final String ERR_PREFIX = "ERR: ";

    /**
     * Holds the loaded settings; the constructor replaces it with the file's contents when that
     * file loads, and saveSettings writes it back out.
     */
    protected Properties MySettings = new Properties();
    protected String MySettingsFilename = "mail.properties";

    /**
     * The constructor's finally block stores a default of 3 under this key whenever the settings
     * lack it.
     */
    protected final String PREF_MAX_SMTP_CONNECTIONS = "smtp.pref.maxConnections";
    /**
     * When this setting is "true" (any case), SetContent reads its arguments as type | charset |
     * data instead of data | type | charset.
     */
    protected final String PREF_USE_NEW_SETCONTENT = "plugin.SMTPClient.useNewSetContent";
    /**
     * When "true", the constructor removes the JVM-wide SOCKS proxy system properties.
     */
    protected final String PREF_IGNORE_SOCKS_PROXY = "plugin.SMTPClient.ignoreSocksProxy";
    /**
     * When present, its value is copied into the "mail.smtp.port" system property by the
     * constructor.
     */
    protected final String PREF_TLS_PORT = "plugin.SMTPClient.tls.port";

    /**
     * One logger thread shared by every instance, so detaching its log in one instance affects all
     * of them.
     */
    protected static SMTPLogger Logger = new SMTPLogger();

    /**
     * Used by jcSendMessage when no timeout argument is given or the argument is not an integer,
     * and by jcSimpleEmail2.
     */
    public int SEND_TIMEOUT_SECONDS = 30; //default timeout is to give up after 30 seconds


    /**
     * The message being built; null before NewMessage and after every send attempt, and each
     * building command replies with an ERR while it is null.
     */
    private AcmeSMTPMessage fMessage = null;
    /**
     * Kept after sending so MessageFinishedSending and the address queries can inspect the last
     * sent message; it is replaced only by the next SendMessage.
     */
    private AcmeSMTPMessage fSentMessage = null; // the last message sent, for the status commands
    /**
     * Per-instance delimiter used to split every command parameter, starting from the base class's
     * PARAM_DELIMITER and changed by SetDelimiter.
     */
    public String LOCAL_DELIMITER = super.PARAM_DELIMITER;
    /**
     * Set only when a send returns without an exception, and kept across later NewMessage calls
     * until the next successful send.
     */
    protected String LastSentMsgID = null;

    /**
     * SendMessage refuses to send until this is true; recipient commands and AddHeader with a To,
     * CC or BCC name set it, and NewMessage clears it.
     */
    protected boolean fGotRecipient = false;

    /**
     * Static and volatile so every instance sees the same send count; in this class it changes
     * only through the synchronized increment and decrement methods, while idleThreads reads it
     * without locking.
     */
    protected static volatile int ActiveThreadCount = 0;       
    /**
     * Upper bound on concurrent sends before jcSendMessage waits; the constructor accepts only
     * settings from 1 to 50.
     */
    protected int prefMaxThreadCount = 10;
    protected boolean prefNewSetContentArgFmt = false;
    protected boolean prefIgnoreSocksProxy = false;


    /**
     * Set by the static initializer only when the SSL enabler class can be loaded.
     */
    static Class SSLEnablerClass=null;

    static {
        // Runs once when the class loads: on a VM of version 1.2 or later it loads the SSL enabler
        // class and names a custom SSL socket factory through the JSSE
        // "ssl.SocketFactory.provider" security property, which affects the whole JVM.
        try
        {
            double minVmVersion = 1.2;
            double vmVersion = getVmVersion();

            System.out.println("Trying to initialize SSL for SMTP");

            if (vmVersion >= minVmVersion) 
            {
                // A missing class throws ClassNotFoundException here, so the security property
                // below is never set and only a message is printed.
                SSLEnablerClass = Class.forName("com.synonex.net.ssl.MailSSLEnabler");
                try {
                    Security.setProperty("ssl.SocketFactory.provider", "com.synonex.net.ssl.MailSSLSocketFactory");
                } catch (Exception e) {
                    System.out.println("Exception initializing SSL (SMTP) Support: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                System.out.println("Failed min version check");
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            System.out.println("MailSSLEnabler class not found: " + cnfe.getMessage());
        }                
        catch (Exception e) {}
    }

    

    /**
     * Starts the shared logger thread and applies the settings file; any exception in the try
     * block, such as a non-numeric smtp.maxthreads value, skips the remaining settings but still
     * lets the finally block add the connection default.
     */
    public SMTPClient()
    {
        super(); // parent constructor

        try
        {
            // start logger thread
            Logger.setDaemon(true);
            Logger.start();

            // load settings from MondoMail.properties
            Properties props = super.getPropertiesFile("MondoMail.properties");
            if (props != null)
            {
                MySettings = props;

                // Calc current max SMTP threads

                if (MySettings.containsKey("smtp.maxthreads"))
                {
                    int prefThreadCount = Integer.parseInt(MySettings.getProperty("smtp.maxthreads"));;
                    // Out-of-range values are ignored: "80" or "0" leave the limit at its default
                    // of 10, while "20" raises it to 20.
                    if ((prefThreadCount > 0) && (prefThreadCount <= 50))
                    {
                        prefMaxThreadCount = prefThreadCount;
                        debug(this,"Setting max SMTP thread limit at " + prefMaxThreadCount);
                    }
                }
                
                String s = MySettings.getProperty(PREF_USE_NEW_SETCONTENT);
                if ((s != null) && s.toLowerCase().equals("true"))
                {
                    prefNewSetContentArgFmt = true;
                    debug(this,"Using new SetContent parameter format ( content-type|charset|content data)");
                }

                s = MySettings.getProperty(PREF_IGNORE_SOCKS_PROXY);
                if ((s != null) && s.toLowerCase().equals("true"))
                {                    
                    prefIgnoreSocksProxy = true;
                    debug(this,"Ignoring Socks Proxy = " + (prefIgnoreSocksProxy ? "TRUE" : "FALSE"));
                }            

                // delete the socks proxies, if the pref was set
                if (prefIgnoreSocksProxy && (System.getProperty("socksProxyHost") != null))
                {
                    // System.getProperties returns the live property set, so the removals below
                    // take effect JVM-wide for every socket opened later, not only for this
                    // instance.
                    Properties sysProps = System.getProperties();
                    debug(this, "Disabling Socks Proxy. To change this setting, edit " + PREF_IGNORE_SOCKS_PROXY + " in the MondoMail.properties file");
                    sysProps.remove("socksProxyHost");
                    sysProps.remove("socksProxyPort");
                    System.setProperties(sysProps);
                }

                // set port for TLS connections
                s = MySettings.getProperty(PREF_TLS_PORT);
                if (s != null)
                {                         
                    // Written as a JVM-wide system property, so every instance in the process
                    // shares this port setting.
                    Properties sysProps = System.getProperties();
                    debug(this,"Using port " + s + " for STARTTLS smtp connections");
                    sysProps.put("mail.smtp.port", s);
                    System.setProperties(sysProps);
                }            
            }
        } catch (Exception e)
        {
            System.out.println("Error reading SMTPClient properties: " + e.getMessage());
        } finally {
            // set CONSTANTS
            if (!MySettings.containsKey(PREF_MAX_SMTP_CONNECTIONS)) MySettings.put(PREF_MAX_SMTP_CONNECTIONS, new Integer(3));

        }

    }
    
    /**
    * Returns throwaway error message for unimplemented commands
    * 
    * @param parameter
    */
    private String jcUnimplemented(Vector parameter) {
        // Always gives the same ERR text, whatever the parameter.
        return "ERR: That command not yet implemented.";
    }

    /**
    * Function: SetDelimiter | Sets the parameter delimiter for this plugin
    */
    public String jcSetDelimiter(String parameter)
    { 
        String retstr = "ERR: "; 
        // The new delimiter is parsed using the current one, so the value is read as the first
        // token of the parameter.
        Vector v = parseParameters(parameter, this.LOCAL_DELIMITER, true);
        
        if (v.size() < 1) return "ERR: No delimiter specified";
        String s = (String) v.elementAt(0);
        if (s.length() < 1) return "ERR: No delimiter specified";
        // Extra characters are dropped: passing "::" sets the delimiter to ":".
        LOCAL_DELIMITER = s.substring(0,1); // only grab the first character
        
        retstr = "OK: Delimiter set to " + LOCAL_DELIMITER;
        
        return retstr; 
    }

    /**
    * Function: NewMessage | server [| username | password [| ssl or tls]]
    * Start a new message
    *
    * @param parameter IP address or hostname of target SMTP server, optionally followed by login and security mode
    */
    public String jcNewMessage(String parameter) 
    {
        String smtpServer = null;
        String s = null;
        String u = null;
        String p = null;
        boolean hasTLS = false;
        boolean hasSSL = false;

        String retstr = OK_PREFIX + "Message Created";
        Vector v = null;

        try {

            // Token count decides the mode: one token gives the server only, two tokens ignore the
            // second, three add user and password, and exactly four also pick security, where
            // "ssl" in any case selects SSL and any other word selects TLS; five or more tokens
            // keep the credentials but choose neither.
            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            if (v.size() < 1) return ERR_PREFIX + "no SMTP server specified";

            smtpServer = (String) v.elementAt(0);
            if (v.size() >= 3)
            {
                u = (String) v.elementAt(1);
                p = (String) v.elementAt(2);
            }
            if (v.size() == 4)
            {
                s = (String)v.elementAt(3);
                if (s.equalsIgnoreCase("ssl")) hasSSL = true;
                else hasTLS = true; // assume TLS
            }

            // Replaces any message still being built without sending it, and clears the recipient
            // flag so the new message must get its own recipients.
            fMessage  = new AcmeSMTPMessage(smtpServer,u, p, hasTLS, hasSSL);
            fMessage.setLogger(Logger);
            fGotRecipient = false;
        }
        catch (Exception e) {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
     *@param parameter optional send timeout in seconds
     */
    public String jcSendMessage(String parameter) {
        String retstr = "";
        String msgID = "";

        try
        {
            // Checked before parsing so a call without a message fails fast; the recipient check
            // that follows uses the flag kept since NewMessage.
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            if (!fGotRecipient) return ERR_PREFIX + "No valid recipients specified yet.";

            int timeout = SEND_TIMEOUT_SECONDS;
            if ((v != null) && (v.size() > 0))
            {
                // A non-integer argument such as "abc" leaves the default of 30 seconds in place
                // instead of failing the call.
                try {timeout = Integer.parseInt((String)v.elementAt(0));} catch (java.lang.NumberFormatException nf) {}
            }

            // throttle SMTP threads
            if (ActiveThreadCount >= prefMaxThreadCount)
            {
                // Blocks this call until enough other sends have finished; see idleThreads for the
                // threshold.
                this.idleThreads();
            }

            // warn when the message has more than 100 recipients
            if (fMessage.countAllRecipients() > 100) debug(this, WARNING_PREFIX + "this email contains more than 100 total recipients, your mail server may reject it");

            // Assigned before sending so the status queries see this message even when sendMessage
            // throws.
            fSentMessage = fMessage;
            msgID = fMessage.sendMessage(timeout);
            LastSentMsgID = msgID;
            // Cleared on success and in every catch below, so each send attempt, good or bad,
            // requires a fresh NewMessage.
            fMessage = null;
            retstr = OK_PREFIX + "Message Sent, Message-ID: " + (msgID == null ? "<unknown>" : msgID );
        }
        catch (AcmeMessagingWarning amw)
        {
            fMessage = null;
            retstr = WARNING_PREFIX + amw.getMessage();
        }
        catch (AcmeSMTPMessageException amse)
        {            
            fMessage = null;
            retstr = ERR_PREFIX + amse.getMessage();
        }
        catch (Exception e)
        {
            fMessage = null;
            retstr = ERR_PREFIX + e.getMessage();
        }

        return retstr;
    }

    /**
     * Waits by yielding in a loop until the shared count drops below a threshold: above 5 it is
     * half the limit plus one, so a limit of 10 waits until fewer than 6 sends are active, while a
     * limit of 4 waits until fewer than 4 are.
     */
    private void idleThreads()
    {
        int idleTotal;
        //calc idle threshold
        if (this.prefMaxThreadCount > 5) idleTotal = (this.prefMaxThreadCount / 2)+1;
        else idleTotal = prefMaxThreadCount;

        //spin here
        while (ActiveThreadCount >= idleTotal)
        {            
            Thread.yield(); // Free up the processor so cleanup threads can finish
        }
    }

    /**
     * Returns the bare ID with no OK prefix, or an empty string if no send has succeeded on this
     * instance.
     */
    public String jcGetSentMessageID(String parameter)
    {
        if (LastSentMsgID != null) return LastSentMsgID;
        else return "";
    }


    /**
     * Opens a multipart section of the given subtype; with no token the subtype stays "mixed".
     */
    public String jcBeginMultipart(String parameter)
    {
        String retstr = OK_PREFIX + "Multipart opened.";
        String s = "mixed";
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            if (v.size() > 0) s = (String) v.elementAt(0);

            fMessage.beginMultiPart(s);
        }
        catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
     * Closes the multipart section opened by BeginMultipart, ignoring its parameter.
     */
    public String jcEndMultipart(String parameter)
    {
        String retstr = OK_PREFIX + "Multipart closed.";
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            fMessage.endMultiPart();
        }
        catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
    * Description  AddBodyPart accepts three parameters: mime type, charset and body data
    *
    * @param   parameter MIME_TYPE | CHARSET | BODY_DATA
    */
    public String jcAddBodyPart(String parameter)
    {
        String retstr = OK_PREFIX + "Body part added";
        String s;
        String mimeType = null;
        String encoding = "us-ascii";

        String bodyData = "";
                
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            // get mime type, charset and body data parameters
            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            // Fewer than three tokens make elementAt throw, and the catch turns that into an ERR
            // reply.
            int vsize = v.size();
            
            // first token is mimetype
            s = (String) v.elementAt(0);
            // An empty first token leaves mimeType null rather than supplying a default, unlike
            // SetContent.
            if ((s != null) && (s.length() > 0)) mimeType = s;
            
            s = (String) v.elementAt(1);
            if ((s != null) && (s.length() > 0)) encoding = s;
            
            StringBuffer btmp = new StringBuffer((String) v.elementAt(2));
            
            // concatinate anything left over
            if (vsize > 3) 
            {
                // Rejoins body text that itself contained the delimiter: "text/plain|utf-8|a|b"
                // with "|" yields the body "a|b".
                for (int i=3; i<vsize; i++)
                {
                    btmp.append(LOCAL_DELIMITER + ((String) v.elementAt(i)));
                }
            }
            
            bodyData = btmp.toString();
            btmp = null;;

            // attach the body part
            fMessage.addBodyPart(bodyData, mimeType, encoding);

        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
     * Converts a colon-separated host path into a slash path on systems whose working directory
     * starts with "/"; paths already starting with "/" and paths on other systems pass through
     * unchanged.
     */
    private File tweakFilePath(String path)
    {
        // Fix Unix paths to parse properly with FM-style paths (":" vs "/").
        if ((path.charAt(0) != '/') && (System.getProperty("user.dir").charAt(0) == '/'))
        {
            // A path with no colon is treated as relative and left alone.
            if (path.indexOf(':') >= 0)
            {
                if (path.charAt(0) != ':') 
                {
                    path=":"+path;
                }

                // For example "Disk:Users:me:a.txt" becomes ":Disk:Users:me:a.txt" and then
                // "/Disk/Users/me/a.txt".
                path = path.replace(':','/');

                File test = new File(path);

                // macOS: also try the path under /Volumes
                if (super.getPlatformType() == PLATFORM_MACOSX)
                {
                    // When "/Disk/Users/me/a.txt" does not exist, the code tries
                    // "/Volumes/Disk/Users/me/a.txt"; if that also fails it drops the first
                    // component and uses "/Users/me/a.txt".
                    if (!test.exists()) 
                    {
                        //try again, look in /Volumes
                        test = new File("/Volumes" + path);
                        if (!test.exists())
                        {
                            if (path.charAt(0) == '/') path = path.substring(path.indexOf('/',1));
                        } else {
                            path = "/Volumes"+path;
                        }
                    }
                } 
            }
        }
        return new File(path);
    }

    /**
    * Adds an attachment to the current message.
    * 
    * @param parameter FILE_PATH [| DISPLAY_NAME]. FileMaker-style paths with colons
    *                  are converted to slash paths on Unix-like systems.
    * @return string with success or failure notice
    */
    public String jcAddAttachment(String parameter)
    {
        String retstr = OK_PREFIX + "Attachment added.";
        String displayName = null;

        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            Vector v = super.parseParameters(parameter,  LOCAL_DELIMITER, true);

            // This missing-path case replies with a WARNING rather than an ERR, so SendMail's
            // result check still treats it as a failure.
            if (v.size() < 1) return WARNING_PREFIX + "Missing filepath for attachment";
            if (v.size() > 1) displayName = (String) v.elementAt(1);

            
            // Only the first token is a path; a second token becomes the name shown for the
            // attachment.
            File f = tweakFilePath((String) v.elementAt(0));

            // proceed if file exists
            if ((!f.exists()) || (!f.isFile()))
            {
                // The reply appends the working directory straight after the message text, which
                // shows where a relative path was resolved from.
                return "ERR: File \""+ f.getAbsolutePath() + "\" not found or is not a file." + System.getProperty("user.dir");
            }
            
            // An unreadable file sets the ERR reply without throwing, and nothing is attached.
            if (!f.canRead()) {
                retstr = "ERR: Can't read file \""+ f.getAbsolutePath() + "\".";
            } else {
                fMessage.addAttachment(f, displayName);
            }
        }
        catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
    * Sets the subject of the current message.
    * A warning is returned when no subject is passed.
    */
    public String jcSetSubject(String parameter) {
        // The default reply is a warning, returned as-is when parsing yields no tokens, so an
        // empty subject is reported but not treated as an error.
        String retstr = WARNING_PREFIX + "Empty Subject set";
        Vector v = null;
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            if (v.size() < 1) return retstr;

            fMessage.setSubject((String) v.elementAt(0));
            retstr = OK_PREFIX + "Subject Set";
        } 
        catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }

    /**
    * Function: SetFrom | FROM_EMAIL_ADDR [| FROM_NAME]
    * Sets the From: header on the email message
    *
    * @parameter String parameter
    */
    public String jcSetFrom(String parameter)     {
        String retstr = null;

        // This check sits outside the try, unlike most commands, but still returns an ERR reply.
        if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

        String fromName = null;
        try
        {
            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            if (v.size() < 1) return ERR_PREFIX + "Missing From email address";

            if (v.size() > 1) fromName = (String) v.elementAt(1);

            fMessage.setFrom((String) v.elementAt(0), fromName);
            retstr = OK_PREFIX + "From Set";

            // set the mail.from system property if it isn't set yet
            if (System.getProperty("mail.from") == null)
            {
                String addr = (String) v.elementAt(0);
                System.getProperties().put("mail.from", addr);
                addr = null;
            }
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }
        
        
    /**
    * Sets the ReplyTo address of the message
    * 
    * @param parameter REPLY_TO_EMAIL_ADDR [| REPLY_TO_NAME]
    * @return string with success or failure notice
    */
    public String jcSetReplyTo(String parameter)      {
        String retstr = null;
        String fromName = null;
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            if (v.size() < 1) return ERR_PREFIX + "Missing Reply-To email address";
            if (v.size() > 1) fromName = (String) v.elementAt(1);

            fMessage.setReplyTo((String) v.elementAt(0), fromName);
            retstr = OK_PREFIX + "Reply-To Set";

        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }

    /**
    * Adds a custom MIME header to the message.
    * 
    * @param parameter HEADER_NAME | HEADER_VALUE
    * @return string  with success or failure notice
    */
    public String jcAddHeader(String parameter)     {
        String retstr = null;

        // Parsed before the try, so the success message below can echo the header name taken from
        // the first token.
        Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            if (v.size() < 2) return ERR_PREFIX + "Missing header name or header value in call to AddHeader";

            // a To, CC or BCC header counts as a recipient
            String hname = (String)v.elementAt(0);
            // The To, CC and BCC names are matched in any case, and any of them counts as a
            // recipient so SendMessage will proceed even if no recipient command was used.
            if ((hname.equalsIgnoreCase("to")) || (hname.equalsIgnoreCase("cc")) || (hname.equalsIgnoreCase("bcc"))) fGotRecipient=true;

            fMessage.addHeader((String)v.elementAt(0), (String)v.elementAt(1));

        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
            return retstr;
        }
        retstr = OK_PREFIX +"Header " + ((String)v.elementAt(0)) + " added.";
        return retstr;
    }

    /**
    * Sets the message priority by setting the X-Priority header
    *
    * @param parameter - the priority string to set
    */
    public String jcSetMessagePriority(String parameter) {
        String retstr = null;
        Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            if (v.size() < 1) return ERR_PREFIX + "Missing message priority";

             
            // The value is passed through unchecked, so any text becomes the X-Priority header.
            fMessage.addHeader("X-Priority", (String)v.elementAt(0));
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
            return retstr;
        }
        // The success reply echoes the priority value where the header name would normally go.
        retstr = OK_PREFIX +"Header " + ((String)v.elementAt(0)) + " added.";
        return retstr;
    }

    /**
    * Add a To: recipient. RCPT_NAME is optional.
    * Function: AddToRecipient(RCPT_EMAIL_ADDRESS [| RCPT_NAME])
    */
    public String jcAddToRecipient(String parameter) {
        Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
        // Each recipient command parses its own parameter and passes the token list to
        // jcAddRecipient, which holds the shared checks.
        return jcAddRecipient(v, TO_FIELD);
    }

    /**
    * Adds a CC recipient. RCPT_NAME is optional.
    * Function: AddCCRecipient(RCPT_EMAIL_ADDRESS [| RCPT_NAME])
    */
    public String jcAddCCRecipient(String parameter)     {
        Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
        return jcAddRecipient(v, CC_FIELD);
    }

    /**
    * Adds a blind CC (BCC) recipient. RCPT_NAME is optional.
    * Function: AddBCCRecipient(RCPT_EMAIL_ADDRESS [| RCPT_NAME])
    */
    public String jcAddBCCRecipient(String parameter)     {
        Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
        return jcAddRecipient(v, BCC_FIELD);
    }

    /**
    * Adds a recipient (to, cc or bcc) to the current message.
    * 
    * @param parameter address and optional recipient name
    * @param fieldType TO_FIELD, CC_FIELD or BCC_FIELD
    * @return string with success or failure notice
    */
    private String jcAddRecipient(Vector parameter, int fieldType)
    {
        String retstr = OK_PREFIX + "Recipient Added";
        String rcptName=null;
        String fldName="TO"; //default

        Vector v = null;

        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            // Expects the address first and an optional display name second; a missing address
            // gives a WARNING, which SendMail's check treats as failure.
            v = parameter;
            if (v.size() < 1) return WARNING_PREFIX + "Missing email address. Recipient not added.";

            if (v.size() > 1) rcptName = (String)v.elementAt(1);

            if (fieldType == CC_FIELD) fldName = "CC";
            else
            {
                if (fieldType == BCC_FIELD) fldName ="BCC";
            }


            // The recipient flag is set only after addRecipient returns, so an address the message
            // rejects leaves the flag as it was.
            fMessage.addRecipient((String)v.elementAt(0), rcptName, fldName);
            fGotRecipient = true;
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
     * Adds a delimited list of recipients to the message. The caller
     * chooses a single delimiter character that does not occur in the addresses.
     * 
     * IMPORTANT: Only plain addresses are supported, not the display form 
     * like "Jane Doe <jane@mail.example>"
     * 
     * Function: AddRecipientList(RECIPIENT_TYPE | DELIMITER_CHARACTER | RECIPIENT_LIST)
     * 
     * @param string parameter
     */
    public String jcAddRecipientList(String parameter)  {
        String retstr=null;
        String rtype =null;

        String rlist =null;
        String delim=null;
        StringBuffer omsg = new StringBuffer();
        boolean first =true;
        String fldName = "TO";

        Vector v = null;
        try
        {
            v=null;

            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            // The list delimiter must differ from LOCAL_DELIMITER, or parseParameters would
            // already have split the list into extra tokens.
            if (v.size() < 3) return ERR_PREFIX + "Invalid Parameter list, should be: Recipient Type (TO, CC, or BCC) | Delimiter Chracter | List Of Addresses";

            rtype  = (String) v.elementAt(0);
            delim  = (String) v.elementAt(1);
            rlist  = (String) v.elementAt(2);

            // The type is trimmed and matched in any case, and only TO, CC and BCC are accepted.
            rtype = rtype.trim();
            if (rtype.equalsIgnoreCase("to")) fldName = "TO";
            else
            {
                if (rtype.equalsIgnoreCase("cc")) fldName = "CC";
                else 
                {
                    if (rtype.equalsIgnoreCase("bcc")) fldName = "BCC";
                    else 
                    {
                        return ERR_PREFIX + "Invalid recipient type ("+ rtype + "); valid options = TO, CC or BCC";
                    }
                }
            }

            omsg.append("Added " + rtype + " Recipients: ");

            // the delimiter must be a single character
            delim = delim.trim();
            int dlen = delim.length();
            if (dlen != 1)
            {                
                return ERR_PREFIX + "Invalid list-delimiter length ("+ delim + "): must be a single character";
            }

            StringTokenizer numTok = new StringTokenizer(rlist,delim,false);
            String s = null;
            while  (numTok.hasMoreTokens())
            {
               // With delimiter ";" the list "A ; ;B" gives "A", an empty entry that is skipped,
               // and "B", so the reply reads "Added CC Recipients: A,B" for type CC.
               s = numTok.nextToken().trim();
               if (!s.equals("")) // skip blank entries
               {
                    if (!first) omsg.append(",");
                    else
                    {
                        first=false;
                    }

                    omsg.append(s);
                    // Entries are added one at a time, so an exception partway through leaves the
                    // earlier entries on the message while the reply is an ERR.
                    fMessage.addRecipient(s, null, fldName);
               }
            }
            s=null;
            debug(this, "AddRecipientList(): " + omsg.toString());
            fGotRecipient = true;
        }
        catch (Exception e)
        {
            debug(this, e.getMessage()+ " Error reported in " + "AddRecipientList()");
            retstr = ERR_PREFIX + e.getMessage();
            return retstr;
        }


        // append the users to the status
        retstr = OK_PREFIX+omsg.toString();

        return retstr;
    }


    /**
    * Description: Function: RequestReturnReceipt
    * Requests an email return receipt.
    * @param   parameter EMAIL_ADDRESS [| NAME [| ALTERNATE_NAME]]
    */
    public String jcRequestReturnReceipt(String parameter)     {
        String retstr = null;
        String rcptName = null;
        String altRcptName=null;

        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            Vector v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            if (v.size() < 1) return ERR_PREFIX + "Missing email address for return receipt notification";

            if (v.size() > 1)
            {
                // Up to three tokens are passed on: the receipt address, then an optional name and
                // an optional alternate name, with absent ones passed as null.
                rcptName = (String)v.elementAt(1);
            }
            if (v.size() > 2) altRcptName = (String)v.elementAt(2);

            fMessage.setReturnReceipt((String)v.elementAt(0), rcptName, altRcptName);
            retstr = OK_PREFIX + "Return Receipt Header Added";
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }

    /**
    * Tells if the message has finished sending yet.
    * 
    * @param parameter unused
    * @return Yes, or No
    */
    public String jcMessageFinishedSending(String parameter)    {
        String retstr = "No";
        try
        {
            // Reads the last sent message, not the one being built, so it answers only after at
            // least one SendMessage on this instance.
            if (fSentMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " no email message object found..";

            retstr = fSentMessage.messageFinishedSending() ? "Yes" : "No";
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }


    /**
    *  Checks for the sending status and returns any invalid addresses found. Note that this 
    *  function returns an empty string until MessageFinishedSending
    *  returns 'Yes'
       Function: GetInvalidAddresses([ADDRESS_SEPARATOR] )
    */
    public String jcGetInvalidAddresses(String parameter)    {
        String retstr = "";
        Vector v = null;
        String delim = ",";
        try
        {
            if (fSentMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " no email message object found..";
            // Returns an empty string until the last send has finished, so callers should poll
            // MessageFinishedSending first.
            if (!fSentMessage.messageFinishedSending()) return retstr;

            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            // The first token, if any, replaces "," as the separator between returned addresses.
            if (v.size()>0)
            {
                delim = (String)v.elementAt(0);
            }

            retstr = formatAddresses(fSentMessage.getFailedAddresses(), delim);
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }

        return retstr;
    }

    public String jcGetValidUnsentAddresses(String parameter)    {
        String retstr = "";

        String delim = ",";

        Vector v = null;
        
        try
        {
            if (fSentMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " no email message object found..";
       

            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            if (v.size()>0)
            {
                delim = (String)v.elementAt(0);
            }            

            // Here the separator is parsed before the finished check, but as in
            // GetInvalidAddresses an unfinished send gives an empty string.
            if (!fSentMessage.messageFinishedSending()) return retstr;
            
            retstr = formatAddresses(fSentMessage.getValidUnsentAddresses(), delim);
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
        }

        return retstr;
    }


    /**
     * Joins the bare addresses with the separator, for example two addresses and ";" give
     * "first;second"; a null or empty array gives "".
     */
    private String formatAddresses(Address[] addrs, String delim)
    {
        String retstr = "";
        StringBuffer sb = null;
        if ((addrs == null) || (addrs.length == 0)) return retstr;
        else sb = new StringBuffer();

        // Only the first element's type is checked, after which every element is cast to
        // InternetAddress; if the first is of another type the reply is an empty string.
        if (addrs[0] instanceof InternetAddress)
        {
            sb.append(((InternetAddress)addrs[0]).getAddress());
            if (addrs.length > 1)
            {
                for (int i=1; i<addrs.length; i++)
                {
                    sb.append(delim+((InternetAddress)addrs[i]).getAddress());
                }
            }
        }
        else
        {
            System.out.println("Expected Internet address in SMTP Logger, didn't get it.");
        }

        retstr = sb.toString();
        sb = null;

        return retstr;
    }

  /**
      * Description: Function: SetContent | BODY [| CONTENT-TYPE | ENCODING]
      * Sets the body of the message. It's usually a good idea to pass content type and charset 
      * whenever body text is not plain us-ascii.
      *
      * @parameter final string Parameter
      *              final string content-type (MIME)
      *              final string encoding (MIME encoding)
   */
    public String jcSetContent(String parameter)    {
        String retstr = null;

        Vector v = null;
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            String mimeType = "text/plain";
            String encoding = "us-ascii";
            String s = null;
            
            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            int vsize = v.size();
            // An empty token list is an error here, so the content commands never set an empty
            // body.
            if (vsize < 1) return ERR_PREFIX + "Empty message body";

            // format for old style
            //   SetContent(messageBody; <optional> mime-type; <optional> mime charset/encoding)
            if (!this.prefNewSetContentArgFmt)
            {
                // In the old format any tokens after the third are ignored, and a body holding the
                // delimiter is split: "Hi|text/html" sets body "Hi" with type text/html.
                if (vsize > 1) {
                    // Unlike the new format, an empty type or charset token is passed as-is
                    // instead of falling back to the defaults.
                    mimeType = (String) v.elementAt(1);
                }
                
                if (vsize > 2) {
                    encoding = (String) v.elementAt(2);
                }
                fMessage.setContent((String) v.elementAt(0), mimeType, encoding);
            }

            // new style (switch on pref PREF_USE_NEW_SETCONTENT)
            // SetContent(contentType | charSet | contentData )
            else
            {
                
                s =(String) v.elementAt(0);
                // In the new format an empty token keeps the default, so "|utf-8|text" gives
                // text/plain with utf-8.
                if ((s!= null) && (s.length()>0)) mimeType = s;

                s= (String) v.elementAt(1);
                if ((s!= null) && (s.length()>0)) encoding = s;

                // Fewer than three tokens in the new format throw from elementAt and end in an ERR
                // reply.
                StringBuffer btmp = new StringBuffer((String) v.elementAt(2));
                
                // concatinate anything left over
                if (vsize > 3) 
                {
                    // Rejoins the content when it contained the delimiter, as in AddBodyPart.
                    for (int i=3; i<vsize; i++)
                    {
                        btmp.append(LOCAL_DELIMITER + ((String) v.elementAt(i)));
                    }
                }
                
                fMessage.setContent(btmp.toString(), mimeType, encoding);
                btmp = null;
            }
            retstr = OK_PREFIX + "Body Set";
        } catch (Exception e) {
            retstr = ERR_PREFIX + e.getMessage();
        }
        return retstr;
    }

    /**
      * Retrieves the message body from a URL.
      * 
      * @param parameter url to retrieve message body from
      * @return string status report
   */
    public String jcSetURLContent(String parameter)     {
        String url =null;
        String retstr = null;

        Vector v = null;
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            v = super.parseParameters(parameter,  LOCAL_DELIMITER, true);

            if (v.size() < 1) return ERR_PREFIX + "Missing URL parameter";
            url = (String) v.elementAt(0);
            // The URL text is handed to the message unchanged; any failure in setContentToURL
            // comes back as an ERR reply.
            fMessage.setContentToURL(url);
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
            return retstr;
        }
        retstr = OK_PREFIX + "Message Body set to " + url;
        return retstr;
    }
    

    
    
    /** 
     * Adds a body part to the message and retrieves its content from a URL.
     * 
     * @param parameter URL [| CONTENT_TYPE]
     * @return string status report 
     **/
    public String jcAddURLBodyPart(String parameter)     {
        String url =null;
        String retstr = null;
        String contentType =null;

        Vector v = null;
        try
        {
            if (fMessage == null) return ERR_PREFIX + "SMTP-" + NEW_MESSAGE + " must be called first.";

            v = super.parseParameters(parameter,  LOCAL_DELIMITER, true);

            if (v.size() < 1) return ERR_PREFIX + "Missing URL parameter";
            url = (String) v.elementAt(0);
            // The content type is optional and stays null when it is not given.
            if (v.size() > 1) contentType = (String) v.elementAt(1);
            fMessage.addURLBodyPart(url, contentType);
        } catch (Exception e)
        {
            retstr = ERR_PREFIX + e.getMessage();
            return retstr;
        }
        retstr = OK_PREFIX + "Body part created from URL";
        return retstr;
    }

    
    /**
     * Builds and sends an HTML message with an iso-8859-1 body from a six-element list of server,
     * subject, from, to, cc and body, with no login or security mode.
     */
    private String jcSimpleEmail2(Vector v)
    {
        int succ = 0;
        try
        {
            String smtpServer = (String) v.elementAt(0);// host
            String subj = (String) v.elementAt(1); // subject
            String frm = (String) v.elementAt(2); // from
            String to = (String) v.elementAt(3); // to
            String cc = (String) v.elementAt(4); // cc
            String body = (String) v.elementAt(5); // bodytext

            // create message
            fMessage  = new AcmeSMTPMessage(smtpServer, null, null, false, false);
            fMessage.setSubject(subj);

            fMessage.setFrom(frm);
            fMessage.addRecipient(to, null, "TO");
            if (cc != null)
            {
                fMessage.addRecipient(cc, null, "CC");
            }

            fMessage.setContent(body, "text/html", "iso-8859-1");

            // add X-Mailer header
            fMessage.addHeader("X-Mailer", XMAILER);
            fMessage.sendMessage(SEND_TIMEOUT_SECONDS);

            return "OK: Message Sent";
        }
        catch (AcmeSMTPMessageException amse)
        {
            // Failure replies here are the bare exception message, with no ERR prefix.
            String msg =  amse.getMessage();
            amse.printStackTrace();

            return msg;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Reports whether a reply begins with "OK: "; a null reply counts as failure, and a WARNING
     * reply also counts as failure.
     */
    private boolean checkResultCode(String r)
    {
        boolean retval = false;
        int flen = OK_PREFIX.length();
        
        if (r == null) return retval;

        if (r.substring(0,flen).equals(OK_PREFIX)) retval = true;
        
        return retval;
    }
    
    /**
     * Builds and sends a complete message in one call.
     * 
     * Function: SendMail | SMTP_SERVER | [HTML] | FROM | SUBJECT | TO | [CC] | [BCC] | [PRIORITY] | 
     *     [CUSTOM HEADERS] | [SEND_ON_DATE] | [ATTACHMENTS] | BODY
     * 
     * Custom headers are separated by carriage returns, each as "name: value".
     * SEND_ON_DATE is currently ignored.
     */
    public String jcSendMail(String parameter)    {
     
        String usage = "SMTP_SERVER | [HTML] | FROM | SUBJECT | TO | [CC] | [BCC] | [PRIORITY] | [CUSTOM HEADERS] | [SEND_ON_DATE] | [ATTACHMENTS] | BODY";

        Vector v=null;

        int tcount = 0;

        // parse the parameters
        v = parseParameters(parameter, LOCAL_DELIMITER, true);

        // All twelve slots must be present even when empty: server, html flag, from, subject, to,
        // cc, bcc, priority, headers, send date, attachment and body.
        if (v.size() < 12)
        {
            return "ERR: Too few parameters. Format: SMTP_SERVER | [HTML] | FROM | SUBJECT | TO | [CC] | [BCC] | [PRIORITY] | [CUSTOM HEADERS] | [SEND_ON_DATE] | [ATTACHMENTS] | BODY";
        }


        String smtpServer = (String) v.elementAt(0);
        String isHtml = (String) v.elementAt(1);
        String frm = (String) v.elementAt(2);
        String subj = (String) v.elementAt(3);
        String to = (String) v.elementAt(4);
        String cc = (String) v.elementAt(5);
        String bcc = (String) v.elementAt(6);
        String pri= (String) v.elementAt(7);
        // Slot 9, the send date, is never read.
        String hdrStr = (String) v.elementAt(8);
        String attmnt = (String)v.elementAt(10);
        String body = (String)v.elementAt(11);
        StringBuffer btmp = null;

        // rejoin a body that contained the delimiter
        if (v.size() > 12)
        {
            btmp = null;
            // Everything from slot 11 onward is body text rejoined with the delimiter, so a body
            // "a|b" that parsed as two tokens becomes "a|b" again.
            for (int i=11; i<v.size(); i++)
            {
                if (btmp == null) {
                    btmp = new StringBuffer();
                    btmp.append((String) v.elementAt(i));
                }
                else btmp.append(LOCAL_DELIMITER + ((String) v.elementAt(i)));
            }
            body = btmp.toString();
            btmp = null;
        }

        // Each step calls the public command and stops at the first reply that is not "OK: ",
        // returning that reply to the caller; a message already begun stays in fMessage.
        String retstr = jcNewMessage(smtpServer);
        if (!checkResultCode(retstr)) return retstr;

        retstr = jcSetSubject(subj);
        if (!checkResultCode(retstr)) return retstr;

        // The from and to slots are passed as whole parameters, so they are re-split on the
        // delimiter and can carry only an address.
        retstr = jcSetFrom(frm);
        if (!checkResultCode(retstr)) return retstr;

        retstr = jcAddToRecipient(to);
        if (!checkResultCode(retstr)) return retstr;

        if ((cc != null) && (cc.length() > 0))
        {
            retstr = jcAddCCRecipient(cc);
        }
        // When cc is empty, retstr still holds the successful To reply, so this check passes.
        if (!checkResultCode(retstr)) return retstr;

        if ((bcc != null) && (bcc.length() > 0))
        {
            retstr = jcAddBCCRecipient(bcc);
            if (!checkResultCode(retstr)) return retstr;
        }

        if ((pri != null) && (pri.length() != 0))
        {
            retstr = jcAddHeader("X-Priority" + LOCAL_DELIMITER + pri);
            if (!checkResultCode(retstr)) return retstr;
        }

        if ((hdrStr != null) && (hdrStr.length() > 0))
        {
            // parse the custom headers
            StringTokenizer hst = new StringTokenizer(hdrStr,"\r");

            String tmp;
            int cpos=0;
            while (hst.hasMoreTokens())
            {
                tmp = hst.nextToken();
                cpos = tmp.indexOf(':');

                // if colon exists and is not the first character
                if ( cpos > 0)
                {
                    retstr = jcAddHeader(tmp.substring(0, cpos).trim() + LOCAL_DELIMITER + tmp.substring(cpos+1).trim());
                    if (!checkResultCode(retstr)) return retstr;
                }
                else  debug(this, "Invalid header passed to SendMail: " + tmp + ". No colon found after header name.");
            }

        }

        btmp=null;
        String contentType = "text/plain";
        // Only the word "html" in any case selects text/html; any other value, including empty,
        // sends text/plain.
        if (isHtml.equalsIgnoreCase("html")) contentType = "text/html";
        
        // send as multipart if there are attachments
        if ((attmnt == null) || (attmnt.equalsIgnoreCase("")))
        {

            // set the body directly: jcSetContent reads (body | type | charset) unless the new format is on
            try { fMessage.setContent(body, contentType, "iso-8859-1"); }
            catch (AcmeSMTPMessageException amse) { return ERR_PREFIX + amse.getMessage(); }

        }
        else
        {
            // With an attachment the body becomes the first part of a multipart message; the open
            // and close replies are not checked.
            retstr = jcBeginMultipart("");
            
            retstr = jcAddBodyPart((contentType  + LOCAL_DELIMITER + "iso-8859-1" + LOCAL_DELIMITER + body));
            if (!checkResultCode(retstr)) return retstr;
            
            // Only one attachment path is supported, and its display name is always "Attachment".
            retstr = jcAddAttachment(attmnt + LOCAL_DELIMITER + "Attachment");
            if (!checkResultCode(retstr)) return retstr;

            retstr = jcEndMultipart("");
        }

        // SendMail always uses a 60-second send timeout and returns SendMessage's reply as its
        // own.
        retstr = jcSendMessage("60");
        return retstr;
    }
    
    /**
     * Function: ValidateAddress | EMAIL_ADDRESS [| LEVEL]
     * Validates an email address at differing levels of strictness specified
     * by level. The levels are:
     * <ul>
     * <br>level 1: check the email address locally for common errors
     * <br>level 2: also verify that the domain name resolves
     * <br>level 3: not implemented
     * </ul>
     * 
     */
    public String jcValidateAddress(String parameter)    {
        // Answers "valid" or "invalid" for the address; only bad parameters or an unexpected
        // exception produce an ERR reply.
        boolean valid = true;
        
        Vector v = null;
        try
        {
            String level="1";
            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);

            if (v.size() < 1) return "ERR: Invalid parameters. Usage: email_addrs [| validation_level(1,2,3)]";
            String addrs = (String) v.elementAt(0);
            // Any level other than "2" or "3" behaves as level 1, so "5" checks syntax only.
            if (v.size() > 1) level = (String)v.elementAt(1);
            
            try {
                // The InternetAddress constructor parses the text and throws AddressException on
                // bad syntax, which the inner catch turns into "invalid".
                InternetAddress ia = new InternetAddress(addrs);

                // internal syntax check
                if (!hasNameAndDomain(addrs)) throw new AddressException("failed internal syntax check"); 
                
                if (valid && level.equals("2"))
                {
                    // The host is everything after the first "@", so level 2 resolves the domain
                    // by name lookup and marks the address invalid if that fails.
                    int pos = addrs.indexOf('@');
                    if (pos > 0)
                    {
                       pos++;
                       String host = addrs.substring(pos); 
                       try {
                        InetAddress hip = InetAddress.getByName(host);
                        debug(this, host + " resolved to " + hip.toString() + " in ValidateAddress");
                       } catch (UnknownHostException uhe) {
                           debug(this, host +" failed lookup in ValidateAddress");
                           valid = false;
                       }
                   }
                       
                }
                
                // Level 3 gives this error only for an address that passed the earlier checks; an
                // address that failed them still returns "invalid".
                if (valid && level.equals("3"))
                {
                   return "ERR: Sorry, validation level 3 is unimplemented.";
                }
                    
                      
            } catch (AddressException ae) {
                valid = false;
                debug(this, addrs + " failed syntax validation in ValidateAddress");
            }
            return valid ? "valid" : "invalid";
            
        }  catch (Exception e) {
            return ERR_PREFIX+e.getMessage();
        }
    }

    private static boolean hasNameAndDomain(String aEmailAddress)
    {
        String EMAIL_DELIMITER = "@";
        boolean result = true;
        // StringTokenizer merges adjacent delimiters, so "a@@b" still yields only the two tokens
        // "a" and "b".
        StringTokenizer st = new StringTokenizer(aEmailAddress, EMAIL_DELIMITER, false);
        String name = null;
        String domain = null;

        try
        {
            name = st.nextToken();
            domain = st.nextToken();

            // test for extra tokens (only 2 allowed)
            if (st.hasMoreTokens()) result = false;
            else result = textHasContent(name) && textHasContent(domain);
        } catch (NoSuchElementException e) {
            result = false;
        }

        return result;
    }

    /**
     * Treats null and whitespace-only text as having no content.
     */
    public static boolean textHasContent(String aText)
    {
        return (aText != null) && (aText.trim().length() > 0);
    }

    /**
     * Function DetachLogFile - detaches the current SMTP log
     * */
    public String jcDetachLogFile(String parameter)
    {
        try {            
            // The log belongs to the static logger, so detaching it here detaches it for every
            // instance.
            return Logger.detachLog();
        } catch (Exception e)
        {
            return ERR_PREFIX + e.getMessage();
        }
    }

    /**
     * Read the contents of a file and return its data
     * Function: ReadFile | FILEPATH [ | STARTING_POSITION [| LENGTH] ]
     */
    public String jcReadFile (String parameter) {

        String usage = "filepath [ | start_offset [| length]]";
        String retstr = "ERR: ";
        String filepath = null;

        Vector v = null;
        long filelen = 0;
        long startoff = 0;
        long readlen =-1;

        RandomAccessFile raf = null;

        try
        {
            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
            // The path is used exactly as given, without the colon-to-slash conversion used for
            // attachments.
            if (v.size() == 0) throw new Exception ("Missing file path. FUNCTON FORMAT: filepath [ | start_offset [| length]]");

            filepath = (String) v.elementAt(0);
            try
            {
                File f = new File(filepath);
                if (!f.exists()) throw new Exception ("File not found [using path: "+filepath+"]");
                if (f.isDirectory()) throw new Exception ("File path is a directory: "+filepath);

                filelen = f.length();

                // Offsets are parsed as int, so values beyond the int range are reported as
                // invalid integers.
                if  (v.size() >= 2) startoff = Integer.parseInt((String)v.elementAt(1));
                if  (v.size() >= 3) readlen = Integer.parseInt((String)v.elementAt(2));
            } catch (java.lang.NumberFormatException nfe) {
                throw new Exception ("Invalid integer for starting_offset or length parameter");
            }

            raf = new RandomAccessFile(filepath, "r");

            // read the data starting at startpos, reading length (-1 means the file length)
            raf.seek(startoff);

            // A missing length, or an explicit -1, means read to the end; any other negative
            // length is an error.
            if (readlen == -1) readlen = filelen;
            if (readlen < 0) throw new Exception ("Invalid length parameter: " + readlen);

            // never read past the end of the file
            long remaining = filelen - startoff;
            if (remaining < 0) remaining = 0;
            if (readlen > remaining) readlen = remaining;

            byte[] bbuff = new byte[(int) readlen];
           
            int bytesread = raf.read(bbuff);
            // The bytes are decoded with the platform's default charset.
            retstr = new String(bbuff, 0, bytesread);  
        } catch (Exception e) {            
            retstr = "ERR: " + e.getMessage();
        } finally {
            // close all file objects
            try {
                if (raf != null) raf.close();
            } catch (IOException ioe) {}
         
        }
        return retstr;
    }


   /**
     * Write data to a text file
     * Function: WriteFile | FILE_PATH | APPEND_DATA (BOOLEAN) | OVERWRITE_FILE (BOOLEAN} | DATA
     * This function will write a string to a text file. The file is created if it doesn't exist.
     */
    public String jcWriteFile (String parameter) {

        String usage = "FILE_PATH | APPEND_DATA (BOOLEAN) | OVERWRITE_FILE (BOOLEAN} | DATA";
        String retstr = null;

        Vector v = null;
        int succ =0;
        int fsize = 0;

        PrintWriter pw = null;

        try
        {
            v = super.parseParameters(parameter, LOCAL_DELIMITER, true);
           
            // Only the first four tokens are read, so data containing the delimiter is cut at its
            // first occurrence.
            if (v.size() < 4)
            {
                retstr = "ERR: Too few parameters. Format:\rFILE_PATH | APPEND_DATA (BOOLEAN) | OVERWRITE_FILE (BOOLEAN} | DATA";
                return retstr; 
            }

            String filepath = (String)v.elementAt(0);
            boolean appendData, overwrite;

            try
            {
                // Text other than "true" in any case reads as false.
                appendData = Boolean.valueOf(((String)v.elementAt(1)));
                overwrite = Boolean.valueOf((String)v.elementAt(2));
            } catch (Exception e2) {
                throw new Exception ("Error parsing boolean parameter. Please use 'true' or 'false'");
            }

            String data = (String)v.elementAt(3);

            File ftest = new File(filepath);

            // test if file is a directory
            if (ftest.isDirectory()) throw new Exception (filepath + " is a directory. cannot overwrite");

            // test if file exists
            if ((ftest.exists()) && (!overwrite) && (!appendData))
            {
                throw new Exception ("File already exists, overwrite=false ["+filepath+ "]");
            }

            pw = new PrintWriter(new FileWriter(filepath, appendData));
            pw.print(data);
            // PrintWriter does not throw on write errors, so checkError is the only way a failed
            // write is noticed here.
            if (pw.checkError()) throw new Exception("Error writing file [" + filepath + "]");
            pw.close();
            // Set to null after closing so the finally block does not close the writer again.
            pw=null;
            retstr ="OK";

        } catch (Exception e) {            
            retstr = "ERR: " + e.getMessage();
        } finally {
            // Closes the writer when an exception came after it was opened.
            if (pw!=null) pw.close();
        }

        return retstr;
    }

    /**
     * Returns "true" if the file exists, "false" if it doesn't,
     * and an error if the path is a directory.
     */
    public String jcFileExists(String parameter) {

        try {
            // The whole parameter is the path; it is not split on the delimiter.
            File f = new File(parameter);
            if (f.isDirectory()) throw new Exception(parameter + " is a directory.");
            return (f.exists() ? "true" : "false");
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        } 
    }


    /**
     * Synchronized on the class, so increments and decrements from any instance never lose updates
     * to the shared counter.
     */
    public static synchronized void incrementThreadCount() {ActiveThreadCount++;}
    public static synchronized void decrementThreadCount() {ActiveThreadCount--;}

    public String jcLongVersion(String parameter)
    {
            return "MondoMail SMTP v"+pluginVersion;
    }

    public String jcShortVersion(String parameter)
    {
            return pluginVersion;
    }

    /**
     * Rounds the first three characters of java.vm.version to one decimal: "1.4.2_05" gives "1.4",
     * 1.4f times 10 rounds to 14, and dividing by 10 returns 1.4.
     */
    public static double getVmVersion()
    {
        // get the VM version
        String vmVersionS = System.getProperty("java.vm.version");
        // use the first three characters, e.g. "1.4"
        return Math.round((new Float(vmVersionS.substring(0, 3)).floatValue()*10.0))/((double)10);
    }

    public String getPluginURL() { return pluginURL; }

    /**
     * Writes the current settings under MySettingsFilename through the base class, and only prints
     * a message if that fails.
     */
    public void saveSettings()
    {
        if (!saveProperties(MySettings, MySettingsFilename, true)) System.out.println("MM SMTP save properties failed");
    }

    /**
     * Calls doShutdown()
     */
    public void unload () {
        // Used when the plugin is unloaded; doShutdown currently does nothing.
        doShutdown();
    }
    
    public void doShutdown()
    {
    }



    public String toString() { return "MondoMail SMTP v"+pluginVersion; }
}
