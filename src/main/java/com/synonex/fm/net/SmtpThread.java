/*
 * Sends one message on its own thread and reports the outcome both to a shared SMTPLogger and
 * through messageStatus. The caller sets the session, logger and optional delay, then starts the
 * thread. run connects, registers this object as transport listener and sends to every recipient.
 * JavaMail's three delivery callbacks and the failure events built here all go through logEvent.
 * logEvent records the status, wakes a waiter and queues the event for the logger. SMTPClient's
 * thread count rises in the constructor and falls in run's finally block.
 */
package com.synonex.fm.net;

import com.synonex.filemaker.FMPluginBroker;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * 
 * This Class represents a Thread that sends one message using the specified Session.
 * 
 */
public class SmtpThread extends Thread implements TransportListener {

	public Message fMessage = null;
	private Session fSession = null;
	private SMTPLogger fLogger = null;
	/**
	 * Null until the first transport event arrives; set under this object's lock in logEvent.
	 */
	private TransportEvent messageStatus = null;
	private int DelayInSeconds = 0;

	public SmtpThread(Message m) {
		fMessage = m;
		SMTPClient.incrementThreadCount();
	}

	public void setSession(Session s) {
		fSession = s;
	}

	public void setLogger(SMTPLogger l) {
		fLogger = l;
	}

	public void setDelay(int d) {
		DelayInSeconds = d;
	}

	/**
	 * run the thread
	 */
	public void run() {
		Transport trans = null;
		try {
			if (fSession == null) {
				System.out.println("fSession null!");
			}
			// setSession must be called before start; getTransport() with no argument takes the
			// protocol from the session's mail.transport.protocol property.
			trans = fSession.getTransport();
			if (trans == null) {
				System.out.println("Transport null");
			}

			// apply delay
			if (DelayInSeconds > 0) {
				// The delay is in seconds, so a value of 30 sleeps 30000 ms before connecting.
				try {
					// delay in milliseconds
					sleep(DelayInSeconds * 1000);
				} catch (InterruptedException e) {
				}
			}

			// Connect to the smtp server
			trans.addTransportListener(this);
			trans.connect();

			// send the message
			trans.sendMessage(fMessage, fMessage.getAllRecipients());

			// brief pause after sending
			try {
				sleep(5);
			} catch (InterruptedException e) {
			}

		} catch (AuthenticationFailedException afe) {
			try {
				FMPluginBroker.debug(this, "SMTP Authentication Exception: "
						+ afe.getMessage());
				// This catch must precede the MessagingException one, which it subclasses. No send
				// happened, so an event is built listing every recipient as valid but unsent, and
				// it is routed through the normal callback.
				TransportEvent te = new TransportEvent(trans,
						TransportEvent.MESSAGE_NOT_DELIVERED, null, fMessage
								.getAllRecipients(), null, fMessage);
				messageNotDelivered(te);
			} catch (MessagingException e2) {
				System.out.println("Error while creating TransportEvent: "
						+ e2.getMessage() + "\r Original Exception: "
						+ afe.getMessage());
			}
		} catch (SendFailedException sfe) {

			// No event is built here; the outcome reaches the log only through the listener
			// callback, and this block only writes the address groups to the debug log.
			if (FMPluginBroker._debug) {

				Address[] as = sfe.getInvalidAddresses();
				if (as != null) {
					FMPluginBroker.debug(this,
							"Error sending message, Invalid Addresses: ");
					for (int i = 0; i < as.length; i++) {
						FMPluginBroker.debug(this, as[i].toString());
					}
				}
				as = sfe.getValidUnsentAddresses();
				if (as != null) {
					FMPluginBroker.debug(this,
							"Error sending message, Valid UNSENT addresses: ");
					for (int i = 0; i < as.length; i++) {
						FMPluginBroker.debug(this, as[i].toString());
					}
				}
				as = sfe.getValidSentAddresses();
				if (as != null) {
					FMPluginBroker.debug(this,
							"Error sending message, Valid SENT addresses: ");
					for (int i = 0; i < as.length; i++) {
						FMPluginBroker.debug(this, as[i].toString());
					}
				}
			}
		} catch (MessagingException me) {
			try {
				TransportEvent te = new TransportEvent(trans,
						TransportEvent.MESSAGE_NOT_DELIVERED, null, fMessage
								.getAllRecipients(), null, fMessage);

				messageNotDelivered(te);
			} catch (MessagingException e2) {
				System.out.println("Error while creating TransportEvent: "
						+ e2.getMessage() + "\r Original Exception: "
						+ me.getMessage());
			}
			me.printStackTrace();
		} finally {
			// The transport callback comes on JavaMail's own event thread, so the outcome is
			// awaited here, or a refused message could look delivered once this thread ends.
			synchronized (this) {
				// messageStatus is checked under the lock logEvent uses, so an earlier callback is
				// seen and a later one ends the wait; with none, the wait lasts at most one
				// second.
				try { if (messageStatus == null && trans != null) wait(1000); } catch (InterruptedException e) {}
			}
		    try { if (trans != null) trans.close(); } catch (MessagingException me) {}
			SMTPClient.decrementThreadCount();
		}
	}

	public TransportEvent messageStatus() {
		return messageStatus;
	}

	private void logEvent(TransportEvent te) {
		synchronized (this) {
			messageStatus = te;
			notifyAll();
		}
		if (fLogger != null) {
			if (FMPluginBroker._debug)
				FMPluginBroker.debug(this, "Received Transport event: "
						+ te.toString());
			fLogger.queueEvent(te, fMessage);
			// Interrupting ends the logger's long sleep, so the queued event is written promptly.
			fLogger.interrupt();
		} else {
			System.out.println("fLogger is null!");
		}
	}

	/**
	 * Delivered!
	 */
	public void messageDelivered(TransportEvent te) {
		logEvent(te);
	}

	/**
	 * messageNotDelivered
	 */
	public void messageNotDelivered(TransportEvent te) {
		logEvent(te);
	}

	/**
	 * messagePartiallyDelivered
	 */
	public void messagePartiallyDelivered(TransportEvent te) {
		logEvent(te);
	}

	public Message getMessage() {
		return fMessage;
	}

	public String toString() {
		return "SMTP Thread";
	}

}
