/*
 * Collects initialization trace messages in a static in-memory list while tracing is on, then
 * writes them to a startup log file in a configured directory. begin turns tracing on, trace
 * appends messages, and finish opens the file, writes the cached messages, a sorted dump of the
 * system properties and an end marker, then closes it. All state is static and shared, and
 * setLoggingDirectory must run before finish, because finish does nothing when no directory is
 * set. finish turns tracing off and drops the cache, so later trace calls are ignored until begin
 * runs again.
 */
package com.synonex.filemaker;

import java.io.File;
import java.io.PrintStream;

/**
 * Caches trace messages during initialization and writes them, together with
 * the system properties, to a startup log file when initialization finishes.
 */
class InitMonitor {

    static final String MONITOR_NAME = "InitMonitor";
    private static final String LOG_FILE_NAME = "JC Startup Log.txt";

    private static TimestampedPrintStream logStream = null;
    /**
     * Holds the messages until finish, with an initial capacity of 50. finish sets it to null, and
     * cacheMessage recreates it on demand.
     */
    private static java.util.Vector cachedMessages = new java.util.Vector(50);
    /**
     * Gates trace: while this is false, messages are discarded instead of cached.
     */
    public static boolean enabled = false;
    private static java.io.File logFile = null;
    private static java.io.File logDirectory = null;
    /**
     * Supplies the monitor name for the begin and end marker lines.
     */
    private static InitMonitor instance = new InitMonitor();

    /**
     * Returns where the log would be written, or null before a directory is set. The file need not
     * exist yet.
     */
    public static File getLogFile() {
        if (logDirectory != null) return new File(logDirectory, LOG_FILE_NAME);
        return null;
    }

    static void begin() {
        enabled = true;
        trace("");
        trace("[" + instance.toString() + "] [BEGIN INITIALIZATION]");
    }

    static synchronized void finish() {
        // Returns without writing anything or resetting state when tracing is off or no directory
        // has been set.
        if (!enabled || logDirectory == null) return;
        try {
            // The log stream is opened only when the path exists and is a directory.
            if (logDirectory.exists() && logDirectory.isDirectory()) {
                logFile = new File(logDirectory, LOG_FILE_NAME);
                logStream = new TimestampedPrintStream(new java.io.FileOutputStream(logFile));
            }
            writeCachedMessages(logStream);

            logStream.println("");
            dumpSystemProperties(logStream);
            logStream.println("");
            logStream.println("[" + instance.toString() + "] [END INITIALIZATION]");
            if (logStream != null) logStream.close();
        } catch (Exception e) {
            System.out.println("InitMonitor.finish() caught exception: " + e.getMessage());
        } finally {
            // Always runs, so tracing ends disabled and the cache is dropped even when writing
            // failed.
            logStream = null;
            logFile = null;
            enabled = false;
            cachedMessages.setSize(0);
            cachedMessages = null;
        }
    }

    /**
     * Cache a message that we wish to log.
     */
    static void trace(String msg) {
        try {
            if (!enabled) return;
            cacheMessage(msg);
        } catch (Exception e) {
            System.out.println("InitMonitor.trace() caught exception: " + e.getMessage());
        }
    }

    private static void cacheMessage(String msg) {
        synchronized (InitMonitor.class) {
            // Rebuilds the list after finish has set it to null and begin has turned tracing on
            // again.
            if (cachedMessages == null)
                cachedMessages = new java.util.Vector();
            cachedMessages.addElement(msg);
        }
    }

    private static void writeCachedMessages(TimestampedPrintStream ts) {
        try {
            if (cachedMessages == null || ts == null) return;
            for (int i = 0, ubound = cachedMessages.size(); i < ubound; i++)
                ts.println((String) cachedMessages.elementAt(i));
        } catch (Exception e) {
            System.out.println("InitMonitor.writeCachedMessages() caught exception: " + e.getMessage());
        }
    }

    static void setLoggingDirectory(String loggingDirPathname) {
        try {
            logDirectory = new File(loggingDirPathname);
        } catch (Exception e) {
            System.out.println("InitMonitor.setLoggingDirectory() caught exception: " + e.getMessage());
        }
    }

    static void dumpSystemProperties(java.io.PrintStream ps) {
        if (ps == null) return;
        String[] names = null;
        // get this version's list
        java.util.Properties props = java.lang.System.getProperties();
        // put it in a linear list so we can sort it.
        names = new String[props.size()];
        java.util.Enumeration e = props.propertyNames();
        int i = 0;
        while (e.hasMoreElements()) {
            names[i++] = (String) e.nextElement();
        }
        // sort property list
        names = sortStrings(names);
        // dump table
        ps.println("=========================+-------------------+==========================");
        ps.println("=========================[ SYSTEM PROPERTIES ]==========================");
        ps.println("=========================+-------------------+==========================");
        for (int j = 0, ubound = names.length; j < ubound; j++)
            ps.println("[" + names[j] + "] = " + props.getProperty(names[j]));
    }

    private static PrintStream getLogStream() {
        return logStream;
    }

    // -------------------------------------------------------------------------
    // sort utility methods.
    // -------------------------------------------------------------------------

    // Simple bubble sort using the default locale's collation order.
    private static String[] sortStrings(String[] list) {
        java.text.Collator coll = java.text.Collator.getInstance();
        // Bubble sort in place: after each outer pass, the largest remaining name in collation
        // order sits at index i. For ["b","c","a"], the first pass yields ["b","a","c"] and the
        // second yields ["a","b","c"].
        for (int ubound = list.length - 1, i = ubound; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (coll.compare(list[j], list[j + 1]) > 0)
                    swap(list, j, j + 1);
            }
        }
        return list;
    }

    private static void swap(String[] arr, int idx1, int idx2) {
        String tmp = arr[idx1];
        arr[idx1] = arr[idx2];
        arr[idx2] = tmp;
    }

    public String toString() {
        return MONITOR_NAME;
    }

    public void finalize() {
        try {
            // Writes the log only if a stream is still open when this object is collected.
            if (getLogStream() != null)
                finish();
        } catch (Exception e) {
        }
    }
}
