package com.synonex.fm.net;

/**
 * A checked exception for a message that could not be built or delivered.
 */
public class AcmeSMTPMessageException extends Exception {
  public AcmeSMTPMessageException() {
    super();
  }

  /**
   * The text becomes getMessage(), which callers return after an ERR: prefix.
   */
  public AcmeSMTPMessageException(String s) {
    super(s);
  }
}
