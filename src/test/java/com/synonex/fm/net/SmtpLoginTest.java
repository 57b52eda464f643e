/*
 * Sends through the SMTP plug-in with a user and password against GreenMail, plain, over SSL and
 * asking for TLS. GreenMail listens on two free ports, and the settings file passes them to the
 * plug-in. Each test reuses SmtpSendTest.send to compose and send, then checks what GreenMail
 * received or the mail log.
 */
package com.synonex.fm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** NewMessage with a user and password, plain, over SSL and with STARTTLS, against GreenMail. */
public class SmtpLoginTest {

	static GreenMail mail;
	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Two separate ports, one for plain SMTP and one for SMTPS.
		int smtp = TestHost.freePort();
		int smtps = TestHost.freePort();
		mail = new GreenMail(new ServerSetup[] {
			new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(smtps, "127.0.0.1", "smtps") });
		mail.start();
		mail.setUser("pat@example.com", "pat", "secret");
		// The SMTPS trust setting lets the SSL test accept GreenMail's certificate on 127.0.0.1.
		host = TestHost.start("JavaCompanion.properties",
			"mail.smtp.port=" + smtp + "\nmail.smtps.port=" + smtps + "\nmail.smtps.ssl.trust=127.0.0.1");
	}

	@Before
	public void purge() throws Exception {
		// Empties every mailbox so getReceivedMessages()[0] is this test's message.
		mail.purgeEmailFromAllMailboxes();
	}

	/** Sends through NewMessage's arguments and checks that GreenMail received the message. */
	static void assertDelivered(String newMessage, String subject) throws Exception {
		// The empty last argument sends with no extra SendMessage arguments.
		assertTrue(SmtpSendTest.send(host, newMessage, subject, "").startsWith("OK: Message Sent"));
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals(subject, mail.getReceivedMessages()[0].getSubject());
	}

	@Test
	public void userAndPassword() throws Exception {
		assertDelivered("127.0.0.1|pat|secret", "Plain login");
	}

	@Test
	public void wrongPasswordIsNotDeliveredAndLogged() throws Exception {
		String reply = SmtpSendTest.send(host, "127.0.0.1|pat|wrong", "Refused login", "");
		// A refused login fails the send, leaving the recipient among the valid unsent addresses.
		assertTrue(reply, reply.startsWith("ERR: Message could not be fully sent."));
		assertEquals("to@example.com", host.call("SMTP-GetValidUnsentAddresses"));
		// The log line is written after the reply, so this polls up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !TestHost.read("SMTP Mail Log.txt").contains("Refused login"); i++)
			Thread.sleep(100);
		// Failure code 1, NOT_DELIVERED, a bracketed message id, two empty fields, the recipient,
		// then the subject.
		assertTrue(TestHost.read("SMTP Mail Log.txt").matches("(?s).*\t1\tNOT_DELIVERED\t<[^>]+>\t\t\tto@example.com\tRefused login\n.*"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void sslSetThroughSettingsOnly() throws Exception {
		assertDelivered("127.0.0.1|pat|secret|ssl", "Over SSL");
	}

	@Test
	public void tlsWhereTheServerOffersNoStartTls() throws Exception {
		assertDelivered("127.0.0.1|pat|secret|tls", "With TLS asked");
		// The server offers no STARTTLS, yet the send succeeds and the plug-in leaves no global
		// STARTTLS system property behind.
		assertNull(System.getProperty("mail.smtp.starttls.enable"));
	}

	@Test
	public void delayedSendStillLogsIn() throws Exception {
		// "|-2" makes SendMessage reply with a timeout warning while delivery still completes with
		// the login.
		String reply = SmtpSendTest.send(host, "127.0.0.1|pat|secret", "Delayed login", "|-2");
		assertTrue(reply, reply.startsWith("WARNING: Message send timeout exceeded"));
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Delayed login", mail.getReceivedMessages()[0].getSubject());
	}
}
