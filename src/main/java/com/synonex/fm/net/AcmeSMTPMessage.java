package com.synonex.fm.net;

import com.synonex.filemaker.FMPluginBroker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Stack;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public class AcmeSMTPMessage {

  // Header used to request a return receipt
   protected final String RETURN_RECEIPT_HEADER_NAME =
        "Disposition-Notification-To";

  public static final String TO_RecipientType = "TO";
  public static final String CC_RecipientType = "CC";
  public static final String BCC_RecipientType = "BCC";

  public static int MAX_THREADS = 5;

  protected Message fMessage = null; // This is the MIME wrapper that
                                 // does the real work.
  protected Properties fProps = null;
  protected Session fSession = null;
  protected Session fAuthSession = null;
  protected Session fNoAuthSession = null;
  protected Stack MultiPartStack = null;
  private SmtpThread fSmtpThread = null;
  private boolean fMsgSent = false;
  protected Address[] fInvalidAddresses = null;
  protected Address[] fValidAddresses = null;
  protected SMTPLogger fLogger = null;
  // default character encoding for message headers and text.
  protected String DefaultCharset = "ISO-8859-1";
  private boolean debug = true;
  protected String SMTPUserName = null;
  protected String SMTPPassword = null;
  protected boolean UsingAuthenticatedSession = false;
  protected boolean UseTLS_SSL = false;

  /**
   * Base constructor. Creates an instance without a mail session or message.
   */
  public AcmeSMTPMessage() {
  }

	/**
	 * Create a new SMTP message. An AcmeSMTPMessage should be created for each
	 * message that needs to be delivered. Each message has to be individually
	 * delivered, so when sending message to multiple addressees, messages should
	 * be created and then delivered one at a time.
	 *
	 * @param smtphost SMTP server to be used for mail relay
	 * @param userName SMTP user name, or null for an unauthenticated session
	 * @param pwd SMTP password
	 * @param useTLS use STARTTLS
	 * @param useSMTPS use SMTP over SSL (only when useTLS is false)
	 */
	public AcmeSMTPMessage(String smtphost, String userName, String pwd, boolean useTLS, boolean useSMTPS) {
		// The same socket factory class name is used for both STARTTLS and SMTPS.
		String SSL_FACTORY = "com.synonex.net.ssl.MailSSLSocketFactory";

		this.SMTPUserName = userName;
		this.SMTPPassword = pwd;
		this.UseTLS_SSL = useTLS;

		// fProps is always null here, so this takes this message's own properties, which fall
		// back to the JVM-wide System properties; the puts below change this message alone.
		if (fProps == null) {
			fProps = new Properties(System.getProperties());
		}

		if (useTLS) {
			if (FMPluginBroker._debug) FMPluginBroker.debug(this,"Using TLS");
			// Java SMTP provider understands the STARTTLS command.

			// If on same port StartTLS is used
			fProps.put("mail.smtp.starttls.enable","true");

			// Javamail API uses this socket factory for creating the socket used
			// for the connection to the server.
			fProps.put("mail.SSLSocketFactory.class", SSL_FACTORY);

		} else if (useSMTPS) {
			if (FMPluginBroker._debug) FMPluginBroker.debug(this,"Using SMTP SSL");
			// Java SMTP provider understands SMTP over SSL. smpts protocol must be
			// specified in mail.transport.protocol or use session.getTransport(smtps)
			// when sending message. It is easier to set properties than to change
			// invocations in other methods.

			fProps.put("mail.smtps.host", smtphost);
			fProps.put("mail.transport.protocol", "smtps");
			// Only the smtp socket factory key is set here, while host and protocol use the smtps
			// keys.
			fProps.put("mail.smtp.socketFactory.class", SSL_FACTORY);
			// If the SocketFactory has a constructor which takes a single String argument
			// that socket factory will be used instead of the MailSSLSocketFactory
			// Specifying fallback is useful for using a custom socket factory because if
			// the Socket Factory cannot successfully be instantiated, this permits the
			// mailer to instead fall back to using the javax.net.ssl.SSLSocketFactory
			// that is provided by the JVM.(javadoc for JavaMail)
			fProps.put("mail.smtp.socketFactory.fallback", "true");
			// Authentication for SMTPS follows whether a user name was given, like mail.smtp.auth
			// below.
			fProps.put("mail.smtps.auth",	userName == null ? "false" : "true");
		}

		// mail.transport.protocol was already set above for SMTPS
		if (!useSMTPS) {
			// Plain SMTP and STARTTLS both use the smtp protocol; SMTPS has already set smtps
			// above, and useTLS takes precedence when both flags are true.
			fProps.put("mail.transport.protocol", "smtp");
			if (useTLS) {
				// Defaults to port 25 for STARTTLS only when no port is already set in the
				// properties.
				if (fProps.getProperty("mail.smtp.port") == null) {
					fProps.put("mail.smtp.port", "25");
				} else {
					fProps.put("mail.smtp.port",fProps.getProperty("mail.smtp.port"));
				}
			}
		}

		fProps.put("mail.smtp.auth",	userName == null ? "false" : "true");
		fProps.put("mail.smtp.ehlo", "true");
		fProps.put("mail.smtp.host", smtphost);

		if (userName == null) {
			// each message gets its own session, built on this message's properties.
			if (fNoAuthSession == null) fNoAuthSession = Session.getInstance (fProps, null);
			this.fSession = fNoAuthSession;
		} else {
			// getInstance builds a new session each time, so the authenticator is bound to this
			// message's credentials.
			if (fAuthSession == null) fAuthSession = Session.getInstance(fProps, new SmtpAuthenticator());
			this.fSession = fAuthSession;
		}

		if (FMPluginBroker._debug) fSession.setDebug(true);

    this.fMessage = new MimeMessage(fSession);    // Create a blank message.

  }


  /**
   * Set the logger to be handed to the SmtpThread that sends the message.
   *
   * @param j logger used while sending the message
   */
  public void setLogger(SMTPLogger j) {
    fLogger = j;
  }

  // just make a long string out of the addresses to aid in logging
  private String formatAddresses(Address[] addresses) {
    // Null or empty arrays log as "". Only the first element is type-checked; a later element that
    // is not an InternetAddress throws ClassCastException.
    if (addresses == null || addresses.length == 0)  return "";
    StringBuffer addrList = new StringBuffer();
    if (addresses[0] instanceof InternetAddress) {
      addrList.append( ((InternetAddress)addresses[0]).getAddress());
      if (addresses.length > 1) {
        for (int i = 1; i<addresses.length; i++) {
          addrList.append("," +
            ((InternetAddress)addresses[i]).getAddress());
        }
      }
      return addrList.toString();
    } else {
      System.out.println(
        "Expected Internet address in SMTP Logger, didn't get it.");
      return "";
    }
  }


  /**
   * Send the message. Each message is threaded, and the maximum time to wait
   * for the thread to finish its business is passed in <code>sleepTime</code>.
   * A <code>sleepTime</code> of 0 waits one second. A negative
   * <code>sleepTime</code> is passed (negated) to the delivery thread as its
   * delay, and the call then waits one second.
   *
   * @param  sleepTime  seconds to wait before parent thread resumes execution.
   * @return String representing message ID
   * @exception AcmeSMTPMessageException The message could not be delivered
   * @exception AcmeMessagingWarning A source of interest -- probably this
   *    exception indicates that the Message-ID is the only way to confirm
   *    successful delivery of a message.
   */
  public String sendMessage(int sleepTime)
    throws AcmeSMTPMessageException, AcmeMessagingWarning {

    String mid = null;

    // Any multipart left open is closed here so the outermost one becomes the message content
    // before it is saved.
    if (MultiPartStack != null) {
      while (! MultiPartStack.empty()) {
        endMultiPart();  // Terminate open multipart containers.
      }
    }

    try {
      // Expunge date values set by other methods, and replace with current date.
      fMessage.setSentDate(new Date());
      fMessage.saveChanges();
    } catch(MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.getMessage());
    }

    fSmtpThread = new SmtpThread(fMessage);

    if (fSession == null) {
      System.out.println("Null session in SMTPMessage ");
    }
    fSmtpThread.setSession(fSession);
    fSmtpThread.setLogger(fLogger);

    // A negative sleepTime is a delay handed to the thread, e.g. -30 gives a delay of 30; the wait
    // then falls back to one second.
    if (sleepTime < 0) {
      fSmtpThread.setDelay(-sleepTime);
      sleepTime = 0;
    }

    fSmtpThread.start();    // kick off a thread for delivery

    TransportEvent pTransportEvent = null;
    // Zero turns into a one-second wait, so join(0), which would wait forever, is never called.
    if (sleepTime == 0) sleepTime = 1;

    try {
      if (sleepTime > 0) {
        // join takes milliseconds, so 5 seconds gives join(5000).
        fSmtpThread.join(sleepTime * 1000);
      }
      pTransportEvent = fSmtpThread.messageStatus();
      // Records completion so messageFinishedSending can answer later without the thread.
      fMsgSent = (! fSmtpThread.isAlive());

      // When the thread is still running past the timeout, a delivered or missing event only gives
      // a warning with the Message-ID; a failure event throws and records the bad addresses.
      if (fSmtpThread.isAlive()) {
        // message is being sent, but we gave up waiting for the thread to
        // finish - still, we aren't sure about the invalid/unsent addies
        if (pTransportEvent == null ||
          pTransportEvent.getType()  == TransportEvent.MESSAGE_DELIVERED ) {

          // We're gonna leave the thread running, don't throw an exception
          // here. Just throw a warning.
          throw new AcmeMessagingWarning(
            "Message send timeout exceeded; message may still be delivered." +
            "\rMessage-ID: " +
            ((MimeMessage) fMessage).getMessageID());

        } else if (pTransportEvent.getType() !=
          TransportEvent.MESSAGE_DELIVERED) {


          fInvalidAddresses = pTransportEvent.getInvalidAddresses();
          fValidAddresses = pTransportEvent.getValidUnsentAddresses();
          throw new AcmeSMTPMessageException (
            "Message could not be fully sent." +
            "\rMessage-ID: " +
            ((MimeMessage) fMessage).getMessageID() + "\r" +
            "Invalid Addresses: "
            + formatAddresses(fInvalidAddresses) +"\r"
            + "Valid Unsent Addresses: "
            + formatAddresses(fValidAddresses));
        }
      } else {
        // thread isn't alive, then we can tell if it failed.
        if (pTransportEvent == null) {
          //delivery event wasn't caught, why?
          mid = ((MimeMessage) fMessage ).getMessageID();
        } else if (pTransportEvent.getType() !=
          TransportEvent.MESSAGE_DELIVERED) {

          fInvalidAddresses = pTransportEvent.getInvalidAddresses();
          fValidAddresses = pTransportEvent.getValidUnsentAddresses();
          throw new AcmeSMTPMessageException (
            "Message could not be fully sent." +
            "\rMessage-ID: " +
           ((MimeMessage) fMessage ).getMessageID() + "\r" +
           "Invalid Addresses: "
           + formatAddresses(fInvalidAddresses) +"\r"
           + "Valid Unsent Addresses: "
           + formatAddresses(fValidAddresses));
        } else { // got the delivery event, valid message-id available
          mid = ((MimeMessage) fMessage ).getMessageID();
        }
      }

    } catch (InterruptedException e) {
      throw new AcmeSMTPMessageException(
        "Message sending thread interrupted.");
    } catch (MessagingException e1) {
      throw new AcmeSMTPMessageException(e1.getMessage());
    } finally {
			// Clear sensitive data, unless the delivery thread may still log in with it
			if (! fSmtpThread.isAlive()) {
				SMTPPassword = null;
				SMTPUserName = null;
			}
    }

    // The message is dropped after a send, so any later call on this instance that uses fMessage
    // throws NullPointerException.
    fMessage = null;
    return mid;
  }

  /**
   * Query SmtpThread to see if message has succesfully finished processing.
   * This method should be used when sendMessage is called with a negative
   * sleepTime.
   *
   * @return  true if message is sent, false if not
   */
  public boolean messageFinishedSending() {
    // Once true, fMsgSent stays true; the thread reference is released the first time it is seen
    // dead.
    if (fMsgSent == true) {
      return true;
    } else if (fSmtpThread == null) {
      return false;
    } else {
      if (fSmtpThread.isAlive()) {
      // the message is still flying
        return false;
      }
      // if the thread is dead, then return true.
      fMsgSent = true;
      fSmtpThread = null;
      SMTPPassword = null;
      SMTPUserName = null;
      return true;
    }
  }

  /**
   * Return the message's ID. Changes are saved first so that JavaMail
   * generates a Message-ID.
   *
   * @return the Message-ID of the message, or a zero-length string if the
   *         message is not a MimeMessage
   */
  public String getMessageID() throws AcmeSMTPMessageException {
    try {
      if(fMessage instanceof MimeMessage) {

        // saveChanges makes JavaMail assign a Message-ID, so calling this method fixes the headers
        // as they stand now.
        fMessage.saveChanges();
        return ((MimeMessage) fMessage).getMessageID();
      }
      else {
        return "";
      }
    } catch (MessagingException e) {
      throw new AcmeSMTPMessageException(e.getMessage());
    }
  }


  /**
   * Set mail subject
   *
   * @param  subject the subject to assign to this message.
   * @exception AcmeSMTPMessageException
   */
  public void setSubject(String subject) throws AcmeSMTPMessageException {
    try {
      String charset = DefaultCharset;
      // Line breaks are removed before encoding so the value cannot start a new header line.
      subject = sanitizeHeaderText(subject);
      // Uses Q encoding in DefaultCharset; pure ASCII text stays as it is.
      subject = MimeUtility.encodeText(subject,charset,"Q");
      fMessage.setSubject(subject);
    } catch(UnsupportedEncodingException uee) {
      throw new AcmeSMTPMessageException(uee.getMessage());
    } catch (MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }
  }


  /**
   * Add custom SMTP header to message
   *
   * @param  name name appearing on left side of header (minus the ":" ).
   * @param  value content of header following the ":" character.
   * @exception AcmeSMTPMessageException the header could not be set.
   */
  public void addHeader(String name, String value)
    throws AcmeSMTPMessageException {

    try {
      String charset = DefaultCharset;
      value = sanitizeHeaderText(value);
      value = MimeUtility.encodeText(value,charset,"Q");
      // setHeader replaces any earlier header with the same name rather than adding a second one.
      fMessage.setHeader(name, value);
    } catch(UnsupportedEncodingException uee) {
      throw new AcmeSMTPMessageException(uee.getMessage());
    } catch (MessagingException ex) {
      throw new AcmeSMTPMessageException (ex.toString());
    }
  }


  /**
   * set a Return-Receipt address. This location is where the Return-Receipt is
   * sent when the email includes the
   * "Disposition-Notification-To" header. Unfortunately, very few client
   * software products support Return-Receipts.
   * <p>
   * The AcmeSMTPMessage class includes a method for setting a 'Reply-To:'
   * header. This is similar, but differs in some important aspects:
   * <ul>
   * <li>If the return-receipt address does not belong to the sender, the
   *     receiving client software is under no obligation to honor the
   *     request to send a return-receipt.
   * <li>Different client software may or may NOT check the content of the
   *     'Reply-To:' header, whereas the return receipt location is dictated
   *     by the RFC documents to ALWAYS be used for return-receipts. Thus, the
   *     escaping facility available for 'Reply-To:' and other headers should
   *     probably not be applied to incoming 'Disposition-Notification-To:'
   *     headers.
   * <li>RFC has designated that only one address is to be used in this header,
   *     and that address SHOULD be the message originator. Note however
   *     that this may not really be the case, so AcmeSMTPMessage will put
   *     all addresses that might be passed to it in a parameter to this method
   *     into the header.
   * </ul>
   *
   * @param receipt list of addresses
   * @param displayName personal name for the first address, or null
   * @param charset charset for the personal name; DefaultCharset if empty
   * @exception AcmeSMTPMessageException the header could not be set.
   */
  public void setReturnReceipt (String receipt,
                          String displayName,
                          String charset)
    throws AcmeSMTPMessageException {

    InternetAddress[] addresses;
    try {

      // attempt to parse what the user entered in the e-mail address field.
      addresses = InternetAddress.parse (receipt);
      if (addresses.length == 0) // empty array
        return;

      // encode the user's full name with given character set if available.
      if ( (charset == null) || (charset.length() == 0) )
        charset = DefaultCharset;

      if ( displayName != null )
        addresses[0].setPersonal( displayName, charset );

      fMessage.setHeader( RETURN_RECEIPT_HEADER_NAME,
         InternetAddress.toString( addresses ) );

    } catch (UnsupportedEncodingException uee) {
      throw new AcmeSMTPMessageException(uee.getMessage());
    } catch (MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }


  }


  /**
   * Set the From field of the message.
   *
   * @param address address from which message originates
   * @exception AcmeSMTPMessageException -- unable to set the address
   * as specified.
   */
  public void setFrom(String address) throws AcmeSMTPMessageException {
    InternetAddress[] addresses;

    try {
      addresses = InternetAddress.parse(address);
      if (addresses.length == 0) // empty array
        return;

      // Extra addresses after the first are ignored; an empty string sets nothing and returns
      // quietly.
      fMessage.setFrom(addresses[0]);

    } catch (MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    }
  }


  /**
   * Set the From field of the message.
   *
   * Encodes the full name using this message's default charset. This
   * method should be invoked with care, as some systems
   * may assume that the 'From' line is not MIME-encoded, and may get
   * confused. This method is not truly RFC-822 compliant, either.
   *
   * @param address address from which the message is sent
   * @param personal full name of person who is sending the message
   * @exception AcmeSMTPMessageException the address could not be set as specified.
   */
  public void setFrom(String address, String personal)
    throws AcmeSMTPMessageException {

    InternetAddress[] addresses;

    try {

      addresses = InternetAddress.parse(address);
      if (addresses.length == 0) // empty array
        return;

      if ( personal != null )
            addresses[0].setPersonal( personal, DefaultCharset );

      fMessage.setFrom(addresses[0]);

    }
    catch (Exception pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    }

  }


  /**
   * This method sets the
   * Reply-To header, which may or may not be actually used
   * by the end user's mail program. Recommend behavior is that
   * setFrom() is used for the address from which the message
   * originates, and setReplyTo() is used when a different
   * reply-to address is required.
   *
   * If the message is being composed by a receptionist on behalf of
   * an exec, the receptionist's From address should go in setFrom(),
   * and the exec's Reply-To address should go in setReplyTo(). Also, if
   * the exec has a nice personalized header, it should show up in the
   * Reply-To parameter so that the end user sees it in their "NAME"
   * list in their mail program.
   *
   * Nicely decorated:
   *         setFrom("webmaster@site.example", "Example Homepage");
   *         setReplyTo("owner@owner.example", "The Owners");
   *
   * Plainly decorated:
   *         setFrom("owner@owner.example");
   *
   * If No Reply-To is set, but return email is expected, then From
   * should have both the Personal and the Address component:
   *
   *         setFrom("owner@owner.example", "Pat Owner");
   *
   * @param address address to put in the reply-to header
   * @param personal full name of person who is associated with the
   *        replyTo address
   * @exception AcmeSMTPMessageException the header could not be set.
   */
  public void setReplyTo(String address, String personal)
        throws AcmeSMTPMessageException {
    InternetAddress[] addresses;

    try {
      addresses = InternetAddress.parse(address);
      if (addresses.length == 0)        // empty array
        return;

      if (personal != null) {
        // Unlike the other setters, no charset is given here, so JavaMail picks the encoding for
        // the personal name.
        addresses[0].setPersonal(personal);
      }
      // Every parsed address goes into Reply-To.
      fMessage.setReplyTo(addresses);
    } catch (MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    } catch(UnsupportedEncodingException uee) {
      throw new AcmeSMTPMessageException(uee.toString());
    }
  }


  /**
   * Begin building a MIME multi-part container. Containers may be nested;
   * each one is closed with endMultiPart().
   *
   * @param type Valid MIME subtype for the multipart container.
   */
  public void beginMultiPart(String type) {

    // The stack is created lazily; each begin must be matched by an endMultiPart, or sendMessage
    // closes the rest.
    if (MultiPartStack == null) {
      MultiPartStack = new Stack();
    }

    MimeMultipart multipart = new MimeMultipart(type);
    MultiPartStack.push(multipart);

  }


  /**
   * End building the most recently begun multi-part container. A nested
   * container is added as a body part of its parent; the outermost one
   * becomes the message content.
   */
  public void endMultiPart() throws AcmeSMTPMessageException {
    if ((MultiPartStack == null) ||
        (MultiPartStack.empty()))
      throw new AcmeSMTPMessageException("No Multipart open.");

    MimeMultipart multipart;
    MimeBodyPart part;

    try {
      multipart = (MimeMultipart) MultiPartStack.pop();

      // A nested container is wrapped in a body part of its parent; only the last pop sets the
      // message content, so content set earlier is replaced.
      if (! MultiPartStack.empty()) {
        // Nest Multiparts: append this Multipart to previous Multipart.
        Multipart parent = (MimeMultipart) MultiPartStack.peek();

        part = new MimeBodyPart();
        part.setContent(multipart);
        parent.addBodyPart(part);
      } else {
        // This was the end of nested multiparts -- the first one, specifically.
        fMessage.setContent(multipart);
      }
    } catch(MessagingException e) {
      throw new AcmeSMTPMessageException(e.getMessage());
    }
  }


  /**
   * Add a text body part to the current multi-part container.
   *
   * @param bodypart String contents of body part
   * @param contentType MIME cont.type of body part
   * @param encoding encoding of String. If null, internal character encoding is used.
   */
  public void addBodyPart( String bodypart, String contentType, String encoding )
      throws AcmeSMTPMessageException {

    // Body parts can only go into an open container, and always into the innermost one.
    if ((MultiPartStack == null) || (MultiPartStack.empty()))
      throw new AcmeSMTPMessageException(
              "Can't add body part until a new MultiPart container is created.");

    Multipart multipart = (MimeMultipart) MultiPartStack.peek();

    try {

      MimeBodyPart part = new MimeBodyPart();
      if (encoding == null ) {
        part.setText(bodypart);
      } else {
        part.setText(bodypart, encoding);
      }

      if ( contentType != null ) {
        // if the user has defined it here, don't allow the internal
        // setText method to add a content-type header. Don't discard
        // an internally generated charset -- this is encoded along
        // with the body part text.

        String partContentType = part.getContentType();
        int i;

        // Keeps the parameters JavaMail generated, e.g. "text/plain; charset=us-ascii" with
        // "text/html" becomes "text/html; charset=us-ascii".
        if ( ( i = partContentType.indexOf(';')) > 0 ) {
          //reset the Content-Type with user's content type plus stuff JavaMail has
          // defined
            part.setHeader("Content-Type", contentType
              + partContentType.substring(i));
        }
        else if ( encoding != null )  {
            // When there are no generated parameters but an encoding was given, the charset is
            // added to the header explicitly.
            part.setHeader("Content-Type", contentType + "; charset="+encoding);
        }
        else
          part.setHeader("Content-Type", contentType );

      }

      multipart.addBodyPart(part);
    } catch(MessagingException e) {

      throw new AcmeSMTPMessageException(e.getMessage());
    }
  }


  /**
   * Set the contents of the message as a text string, optionally replacing
   * the MIME type while keeping the parameters JavaMail generated.
   *
   * @param content text content of body part. Can not be null.
   * @param mimetype the MIME content type
   * @param encoding the character encoding name
   */
  public void setContent(String content, String mimetype, String encoding)
    throws AcmeSMTPMessageException {

    try {
      if (encoding == null) {
        ((MimePart) fMessage).setText(content);
      } else {
        ((MimePart) fMessage).setText(content,encoding);
      }

      if (mimetype != null) {
      // need to save changes so the MimeMessage field contentType has something
      // in it - otherwise the setHeader doesn't affect the real content type.
        fMessage.saveChanges();
        String contentType = fMessage.getContentType();
        int i;

        // The same suffix splice as in addBodyPart, done on the whole message.
        if ((i = contentType.indexOf(';')) > 0 ) {
          //reset the Content-Type with user's content type plus stuff JavaMail has defined
          fMessage.setHeader("Content-Type", mimetype
            + contentType.substring(i));
          fMessage.saveChanges();
        }
        else
          fMessage.setHeader("Content-Type", mimetype);
          // Because of the indentation, this line runs on both branches, so saveChanges is called
          // twice when parameters were found.
          fMessage.saveChanges();
      }
    } catch (MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    }
  }


  /**
   * Set the contents of the message as the content of a URL. This allows
   * the JavaMail facilities to load the URL contents into the message.
   *
   * @param sourceURL String representation of a valid URL.
   */
  public void setContentToURL(String sourceURL) throws AcmeSMTPMessageException {
    URL url;
    try {
      url = new URL(sourceURL);
      DataHandler dh = new DataHandler(url);
      fMessage.setDataHandler(dh);
      // in case a relative reference is specified using link, base, or
      // img src="./graphics/acam_logo.gif", the browser in the mail reader
      // needs to know where to look to resolve the reference. SetHeader of the
      // parent MimeMessage, *not* the message part.

      // Content-Base probably is used if you specify relative reference
      // Content-Location needed if you are NOT using multipart -- breaks
      //                 multipart/related if you use it.
      fMessage.setHeader("Content-Base", sourceURL);
      // Both headers point at the URL so relative references can be resolved.
      fMessage.setHeader("Content-Location", sourceURL);
    } catch(MalformedURLException n) {
      throw new AcmeSMTPMessageException(n.toString());
    } catch(MessagingException n) {
      throw new AcmeSMTPMessageException(n.toString());
    }
  }


  /**
   * Create a MIME part and add it to the current MIME document.
   *
   * @param sourceURL a URL that refers to a MIME part to add to the
   *        existing multipart container.
   * @param disposition a valid disposition that describes how this body part
   * 	    shall be handled by the client software. Currently the only valid
   *     values are "Inline" and "Attachment".
   */
  public void addURLBodyPart(String sourceURL, String disposition)
    throws AcmeSMTPMessageException {

    URL url;

    try {
      url = new URL(sourceURL);
    } catch(MalformedURLException mue) {

      throw new AcmeSMTPMessageException(mue.toString());
    }

    if ((MultiPartStack == null) ||
        (MultiPartStack.empty()))
      throw new AcmeSMTPMessageException(
                       "Can't add body part until a new MultiPart container is created.");

    Multipart multipart = (MimeMultipart) MultiPartStack.peek();

    try {

      MimeBodyPart part = new MimeBodyPart();
      DataHandler dh = new DataHandler(url);
      part.setDataHandler(dh);
      // Any value other than "inline", null included, becomes an attachment named after the URL
      // data source.
      if( ( disposition != null ) && disposition.equalsIgnoreCase("inline") )
        part.setDisposition(Part.INLINE);
      else {
        part.setDisposition(Part.ATTACHMENT);
        part.setFileName(dh.getName());
      }
    // in case a relative reference is specified using link, base, or
    // img src="./graphics/acam_logo.gif", the browser in the mail reader
    // needs to know where to look to resolve the reference.
    // Content-Base probably is used if you specify relative reference
    // Content-Location needed if you are NOT using multipart.
      part.setHeader("Content-Base", sourceURL);
      part.setHeader("Content-Location", sourceURL);

      multipart.addBodyPart(part);
    } catch(MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }
  }


  /**
   * Attach a file to the message being composed. Just like addURLBodyPart,
   * this just creates a MIME body part and adds it to the current
   * multi-part container. The file name of the part is the name of the file.
   *
   * @param file the file to attach.
   * @param disposition a valid disposition that describes how this body part
   * 	    shall be handled by the client software. Currently the only valid
   *     values are "Inline" and "Attachment".
   */
  public void addAttachment(File file, String disposition)
    throws AcmeSMTPMessageException {

    try {

      // This check runs inside try, but the exception it throws is not a MessagingException, so it
      // propagates unchanged.
      if ((MultiPartStack == null) ||
          (MultiPartStack.empty()))
        throw new AcmeSMTPMessageException(
                         "Can't add body part until a new MultiPart container is created.");

      Multipart multipart = (MimeMultipart) MultiPartStack.peek();

      DataHandler dh = new DataHandler(new FileDataSource(file));
      MimeBodyPart part = new MimeBodyPart();
      part.setDataHandler(dh);
      if( ( disposition != null ) && disposition.equalsIgnoreCase("inline") )
        part.setDisposition(Part.INLINE);
      else
        part.setDisposition(Part.ATTACHMENT);

      // The file's own name overwrites the data source name set just before.
      part.setFileName(dh.getName());
      part.setFileName(file.getName());

      multipart.addBodyPart(part);
    } catch(MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }
  }


  /**
   * Add a recipient to the message
   *
   * @param recipient address of the recipient
   * @param displayname personal name of the recipient, or null
   * @param recipientType BCC, CC, or TO recipient type
   */
  public void addRecipient(String recipient,
    String displayname, String recipientType)
       throws AcmeSMTPMessageException {

    InternetAddress[] addresses;

    try {

      addresses = InternetAddress.parse(recipient);
      if (addresses.length == 0)        // empty array
        return;

      if( displayname != null ) {
        addresses[0].setPersonal( displayname, DefaultCharset );
      }

      // Any type that is neither BCC nor CC, unknown values included, falls back to TO; a null
      // type throws NullPointerException.
      if (recipientType.equalsIgnoreCase(AcmeSMTPMessage.BCC_RecipientType))
        fMessage.addRecipients(Message.RecipientType.BCC, addresses);
      else if (recipientType.equalsIgnoreCase(AcmeSMTPMessage.CC_RecipientType))
              fMessage.addRecipients(Message.RecipientType.CC, addresses);
      else
        fMessage.addRecipients(Message.RecipientType.TO, addresses);

    } catch (MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    } catch(UnsupportedEncodingException uee) {
      throw new AcmeSMTPMessageException(uee.toString());
    }
  }


  /**
   * Add one or more recipients to the message.
   * <p>
   * The string <code>recipients</code> may contain a list of addresses,
   * separated by commas.  The <code>InternetAddress.parse()</code> method
   * is invoked to parse this list into an array of <code>InternetAddress</code>s.
   *
   * @param recipients address of the recipient(s), separated by commas.
   * @param recipientType BCC, CC, or TO recipient type
   */
  public void addRecipients(String recipients, String recipientType)
    throws AcmeSMTPMessageException {

    try {
      // Unlike addRecipient, an empty list is passed through to addRecipients without an early
      // return.
      InternetAddress[] addresses = InternetAddress.parse(recipients);
      if (recipientType.equalsIgnoreCase(AcmeSMTPMessage.BCC_RecipientType))
        fMessage.addRecipients(Message.RecipientType.BCC, addresses);
      else if (recipientType.equalsIgnoreCase(AcmeSMTPMessage.CC_RecipientType))
              fMessage.addRecipients(Message.RecipientType.CC, addresses);
      else
        fMessage.addRecipients(Message.RecipientType.TO, addresses);
     } catch (MessagingException pE) {
      throw new AcmeSMTPMessageException(pE.toString());
    }
  }


  protected int countAllRecipients() throws AcmeSMTPMessageException {
    try {
      // getAllRecipients returns null when there are no recipients, so this throws
      // NullPointerException instead of returning 0.
      return fMessage.getAllRecipients().length;
    } catch (MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }
  }

  protected Address[] getAllRecipients() throws AcmeSMTPMessageException {
    try {
      return fMessage.getAllRecipients();
    } catch (MessagingException e) {
      throw new AcmeSMTPMessageException(e.toString());
    }
  }


  /**
   *  @return INTERNALLY STORED Address array of all invalid addresses
   *           reported when the message could not be fully sent.
   */
  public Address[] getFailedAddresses() {
    return fInvalidAddresses;
  }


  /**
   *  @return INTERNALLY STORED Address array of all valid addresses that
   *	       were not sent to when the message could not be fully sent.
   */
  public Address[] getValidUnsentAddresses() {
    return fValidAddresses;
  }


  /**
   * Set the default character encoding to be used for MIME headers
   * and personal names.
   *
   * @param charset the character encoding
   */
  public void setDefaultCharset(String charset) {
    DefaultCharset = charset;
  }


  /**
   * Sanitize Header Value.
   * <p>
   * This method ensures a given header value conforms to the
   * requirements for the specification of text to be included
   * as a header.
   * <p>
   * For simplicity's sake, the only concern is that CR and LF be replaced.
   *
   * @param value String value to be santizied.
   */
  protected String sanitizeHeaderText( String value ) {
    // A null value is passed through unchanged.
    if ( value == null ) return value;

    // replace each and every CR or LF with a space. This should
    // probably be ok.
    return value.replace('\r', ' ').replace('\n', ' ');
  }


	/**
 	* Supplies the SMTP user name and password to the mail session.
 	*/
	private class SmtpAuthenticator extends Authenticator {

		SmtpAuthenticator() {
			super();
		}

		/**
		 * Reads the outer fields whenever it is asked, so it returns the values current at that
		 * moment, or nulls once the message has finished sending.
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			// Not thread safe; the credentials are cleared after sending
			return (new PasswordAuthentication(SMTPUserName, SMTPPassword));
		}

	}

}
