package com.synonex.fm.net;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.event.TransportEvent;

/**
 * A transport event queued for the SMTP log, with its message and the time it was queued.
 */
class MondoMailEvent {

  private TransportEvent fEvent = null;
  private Message fMessage = null;
  /**
   * Captured at construction, so the formatted time stays the same however often it is read.
   */
  private Date fTimestamp = new Date();

  MondoMailEvent(TransportEvent e, Message m) {
    fEvent = e;
    fMessage = m;
  }

  TransportEvent getEvent() {
    return fEvent;
  }

  Message getMessage() {
    return fMessage;
  }

  String getEventTimestamp() {
    // A new formatter per call, because SimpleDateFormat is not thread-safe and events may be
    // formatted from several threads.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fTimestamp);
  }
}
