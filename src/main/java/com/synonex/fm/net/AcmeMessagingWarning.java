package com.synonex.fm.net;

/**
 * A checked exception for a send whose outcome is not yet known.
 */
public class AcmeMessagingWarning extends Exception {
  public AcmeMessagingWarning() {
    super();
  }

  /**
   * sendMessage raises this on a send timeout, with the Message-ID in the message text.
   */
  public AcmeMessagingWarning(String s) {
    super(s);
  }
}
