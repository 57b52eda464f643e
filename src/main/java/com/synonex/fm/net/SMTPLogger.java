/*
 * Appends one tab-separated line per JavaMail transport outcome to a log file in the plugin's
 * preferences directory. Sending threads call queueEvent, which stores the transport event and its
 * message in a shared Vector. This logger runs as its own thread and drains that queue in
 * processQueue, either when its long sleep ends or when a sender interrupts it. The stream is
 * opened in append mode at construction. detachLog can swap it by renaming the current file to a
 * numbered name and starting a fresh one. Queue access and stream replacement synchronize on this
 * instance.
 */
package com.synonex.fm.net;

import com.synonex.filemaker.FMPluginBroker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPLogger extends Thread {	
 
    // Instance variables
    
	// queue of events waiting to be written to the log
	private Vector Events = new Vector();
	
	/**
	 * Stays null if the preferences directory can't be found; LogStream then stays null too, and
	 * logEvent drops every event.
	 */
	private File LogFile = null;
	private String LOGFILE_BASE = "SMTP Mail Log";
	private String LOGFILE_SUFFIX = ".txt";
	/**
	 * The active log always uses this fixed name; detached copies insert " N" before the suffix,
	 * e.g. "SMTP Mail Log 3.txt".
	 */
	private String LOGFILE_NAME = LOGFILE_BASE + LOGFILE_SUFFIX;
	private PrintStream LogStream = null;
	
    SMTPLogger() {
    	super();
    	try {
    		if (FMPluginBroker._debug) FMPluginBroker.debug(this, "SMTP Logger created");
    		File prefsdir = FMPluginBroker.getPreferencesDir();
    		
    		if (prefsdir != null) {

    			LogFile = new File(prefsdir, LOGFILE_NAME);
                // openLogFile returns null on an IOException, which leaves logging disabled
                // instead of failing construction.
                LogStream = openLogFile(LogFile);
    		} else {
    			System.out.println(this.toString() + " Error getting preferences directory");
    		}
    	} catch (Exception e) {
    		System.out.println("ERROR while initializing SMTP Logging: " + e.getMessage());
    	}
    }

	// When this thread is started it runs forever, periodically waking up to
    // check the queue of events to be logged and waits to be interrupted 
    // when the SMTP Client have more events to log.
    public void run() {
        while (true) {
        	try {
        		// 500000 ms is about 8.3 minutes. A sender's interrupt() ends the sleep early, and
        		// an interrupt that arrives during processing sets the flag so the next sleep
        		// returns at once.
        		sleep(500000);
        	} catch (InterruptedException e) {
        	}
        	processQueue();
        }
    }
	
    /**
     * Holding the lock for the whole drain blocks queueEvent callers until the queue is empty;
     * each event is removed before it is written.
     */
    private synchronized void processQueue() {
    	MondoMailEvent e = null;
    	try {
	    	if (FMPluginBroker._debug) FMPluginBroker.debug(this, "SMTP Logger processing Queue");
	    	e = dequeueEvent();
	      	while (e != null) {
	    		logEvent(e);

	    		e = dequeueEvent();
			}
	     } catch (Exception ex) {
	    	 System.out.println("ERROR processing SMTP Event log: " + ex.getMessage());
	     }
    }
    
    private String formatAddresses(Address[] adds) {
    	if (adds == null) return "";
    	if (adds.length == 0) return "";
    	StringBuffer sb = new StringBuffer();
    
    	if (!(adds[0] instanceof InternetAddress)) {
    		System.out.println("Expected Internet address in SMTP Logger, didn't get it.");
    		return "";
    	}
    	
    	sb.append(((InternetAddress)adds[0]).getAddress());
    	if (adds.length > 1) {
    		for (int i=1; i < adds.length; i++) {
    			sb.append("," + ((InternetAddress)adds[i]).getAddress());
    		}
    	}
    	return sb.toString();
    }
    
    private void logEvent(MondoMailEvent mme) {
    	try {
    		if (FMPluginBroker._debug) FMPluginBroker.debug(this, "SMTP Logger logging next event: " + mme.getEvent().toString());	
    		
    		if ((LogStream == null) && FMPluginBroker._debug) FMPluginBroker.debug(this, "SMTP Logger: Log file stream is null");
    		if (LogStream == null) return;
    		String outLine = mme.getEventTimestamp() + "\t";
    		// The cast requires a MimeMessage, since getMessageID is needed for the ID column.
    		MimeMessage mm = (MimeMessage)mme.getMessage();
    		TransportEvent te = mme.getEvent();
    		int e = te.getType();
    		String logStatus = "";
    		Address[] invalid = null;
    		Address[] valid = null;
    		Address[] validSent = null;
    		invalid = te.getInvalidAddresses();
    		valid = te.getValidUnsentAddresses();
    		validSent = te.getValidSentAddresses();
    		
    		// A type other than these three leaves logStatus empty, so that line has two fewer
    		// columns.
    		switch (e)
    		{
      		case TransportEvent.MESSAGE_DELIVERED:
      			logStatus = "0\tDELIVERED\t";
      			break;
      		case TransportEvent.MESSAGE_NOT_DELIVERED:
      			logStatus = "1\tNOT_DELIVERED\t";
      			break;
      		case TransportEvent.MESSAGE_PARTIALLY_DELIVERED:
      			logStatus = "2\tPARTIALLY_DELIVERED\t";
      			break;		
    		}
    	
    		outLine += logStatus;
    		outLine += mm.getMessageID() + "\t";

    		if (validSent != null) {
    			outLine += formatAddresses(validSent);
    		}
    		
    		outLine += "\t";
    		if (invalid != null) {
    			outLine += formatAddresses(invalid);
    		}
    		
    		outLine += "\t";
    		if (valid != null) {
    			outLine += formatAddresses(valid);
    		}    		
    		
    		String subj = "(Subject Unavailable)";
    		try {
    			subj = mm.getSubject();
    		} catch (MessagingException me) {
    			// no big deal
    		}
    		outLine += "\t" + subj;
    		LogStream.println(outLine);

    	} catch (Exception e) {
    		System.out.println("ERROR while logging SMTP event: " + e.getMessage());
    	}
    }
    
    // This just queues up the Transport Event that the SMTPThread generates. The run() procedure will dequeue and process
    // the events
    
    public synchronized void queueEvent(TransportEvent e, Message m) {
       	try {
       		if (FMPluginBroker._debug) FMPluginBroker.debug(this, "Queueing new SMTP Event: " + e.toString());
       		// The logger is not woken here; the caller interrupts it afterwards, as
       		// SmtpThread.logEvent does.
       		MondoMailEvent mme = new MondoMailEvent(e, m);
       		Events.addElement(mme);
       		if (FMPluginBroker._debug) FMPluginBroker.debug(this, "Event Queue Length: " + Events.size());

       	} catch (Exception ex) {
       		ex.printStackTrace();
       		System.out.println("ERROR Queueing SMTP Event: " + ex.getMessage());
       	}
     }
    
    private synchronized MondoMailEvent dequeueEvent()  {
    	MondoMailEvent mme = null;
    	try {
    		mme = null;
    		if (FMPluginBroker._debug) FMPluginBroker.debug(this, "Event Queue Length: " + Events.size());
    		if (Events.size() > 0) {
    			mme = (MondoMailEvent)Events.firstElement();
    			Events.removeElementAt(0);
    			return mme;
    		} else {
    			return null;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		System.out.println("ERROR Dequeueing SMTP Event: " + e.getMessage());
    	}
    	return null;
    }
    
    private synchronized PrintStream openLogFile(File where) {
    	PrintStream p = null;
    	if (where == null) {
    		System.out.println("Null File object passed to SMTP Open Log File");
    		return null;
    	}
       	try {
             // Mode "rw" creates the file if it is absent, and seeking to its length makes every
             // write land after the existing content instead of overwriting it.
             RandomAccessFile f = new RandomAccessFile(where, "rw");
             f.seek(f.length());
             p = new PrintStream(new FileOutputStream(f.getFD()));
       	} catch (IOException e) {
            e.printStackTrace();
        }
		return p;
    }
    
    public void closeLog() {
       	try {
       		if (LogStream != null) {
       			LogStream.close();
       			// Nulling the stream makes later logEvent calls return early instead of writing to
       			// a closed stream.
       			LogStream = null;
       		}
      	} catch (Exception e) {
       		System.out.println("ERROR while closing SMTP log file: " + e.getMessage());
       	}
    }
    
 
	public String detachLog()  throws Exception {
		// find an unused filename
	    File prefsdir = FMPluginBroker.getPreferencesDir();
	    if (prefsdir == null) {
	    		throw new Exception("Can't locate preferences directory");
	    }
	    File otherFile = null;
	    // Takes the first unused number from 1 to 299; with "... 1.txt" and "... 2.txt" present it
	    // picks "SMTP Mail Log 3.txt". If all of them exist, otherFile ends null.
	    for (int i = 1; i < 300; i++) {
	    		otherFile = new File(prefsdir, LOGFILE_BASE + " " + i + LOGFILE_SUFFIX);
	    		if (otherFile.exists()) {
	    			otherFile = null;
	    		} else break;
	    }
	    if (otherFile == null) {
	    		throw new Exception("Too many log files. Can't make unique name. Please clean-up your log files in the FileMaker Java Extensions folder");
	    }
	    String newName = null;
	    // Closing, renaming and reopening hold the same lock as the queue drain, so no event is
	    // written while the stream is being replaced.
	    synchronized (this) {
	    		closeLog();
	    		LogFile.renameTo(otherFile);
	    		LogFile = new File(prefsdir, LOGFILE_NAME);
	    		LogStream = openLogFile(LogFile);
	    		newName = otherFile.getName();
	    }
	    return newName;
	}
	
    /**
     * When the garbage collector runs this, queued events are written before the stream is closed.
     */
    public void finalize() {
    // log any events still queued
        processQueue();
        closeLog();
    }
 
}
