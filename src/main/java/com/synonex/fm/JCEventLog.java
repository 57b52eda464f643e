package com.synonex.fm;

/**
 * Interface class to represent an Event or Activity Log.					<BR>
 *  
 */
public class JCEventLog  {

	/*
	 * Logging options
	 */
	public static final int
			LOG_OFF									= 0;

	public static final int
			LOG_NORMAL								= 1;

	public static final int
			LOG_WARNINGS							= 2;

	public static final int
			LOG_TRACE								= 3;
	
	/**
	 * This array is indexed by the LOG_* values, so its order must stay 0 to 3.
	 */
	public static final String[] LEVELS = new String[] {"LOG_OFF", "LOG_NORMAL", "LOG_WARNINGS", "LOG_TRACE"};
	

	/*
	 * Current log level.
	 */
	private static int
			fLogLevel								= LOG_OFF;
	
	/**
	 * Name used when the logger logs its own messages.
	 */
	private static String MYNAME					= "Logger";	

	/**
	 * Internal use only. Log a message; currently does nothing.
	 * 
	 * @param msg
	 */
	public static void log (Object caller, String msg) {
		
	}

	/**
	 * Package-accessible query for log status
	 * 
	 * @return (int) current log level
	 */
	final static int getLogLevel ( ) {
		return fLogLevel;
	}

	/**
	 * Package-accessible mutator - this sets the log level to one of the
	 * LOG_* levels. Values out of range are ignored.
	 * 
	 * @param caller -
	 *            the object requesting the change, used in the log message
	 * @param lvl -
	 *            the new log level
	 */
	final static void setLogLevel (Object caller, int lvl) {
		// This range check also guards the LEVELS lookup below, where 4 would index past the
		// array. Values outside the range leave the level unchanged.
		if ((lvl >= LOG_OFF) && (lvl <= LOG_TRACE)) {
			// trace
			log(MYNAME, (new StringBuffer(String.valueOf(caller.toString()))).append(" setting log level to ").append(LEVELS[lvl]).toString( ));
			
			fLogLevel = lvl;
		}
	}

}
