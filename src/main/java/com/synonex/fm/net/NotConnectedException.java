/*
 * Checked exception carrying only an optional message.
 */
package com.synonex.fm.net;

public class NotConnectedException extends Exception {
  public NotConnectedException() {
    super();
  }

  public NotConnectedException(String s) {
    super(s);
  }
}
