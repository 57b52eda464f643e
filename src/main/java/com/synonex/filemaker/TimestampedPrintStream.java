/*
 * Wraps an output stream so that println(String) writes each line after a timestamp and a tab,
 * through a second PrintStream on the same stream.
 */
package com.synonex.filemaker;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Print stream that prefixes each printed line with a timestamp.
 */
public class TimestampedPrintStream extends PrintStream {
    protected PrintStream out = null;

    protected String timestampFormat = "yyyy-MM-dd HH:mm:ss";

    public TimestampedPrintStream(OutputStream stream) {
        super(stream);
        this.out = new PrintStream(stream);
    }

    public void println(String str) {
        try {
            Date now = new Date();
            // A new formatter is made per call, since SimpleDateFormat instances are not
            // thread-safe.
            DateFormat formatter = new SimpleDateFormat(timestampFormat);

            out.println(formatter.format(now) + "\t" + str);
        } catch (Exception ex) {
        }
    }
}
