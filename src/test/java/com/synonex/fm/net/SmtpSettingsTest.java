/*
 * Starts a GreenMail SMTP server on a free loopback port, then a broker whose two properties files
 * get extra lines, and checks that the MondoMail settings take effect when the plug-in loads. The
 * test checks the reported version, the absent SOCKS system property, the thread limit in the log
 * and delivery through the configured TLS port. The static mail server and host are set up once
 * before the test uses them.
 */
package com.synonex.fm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** The MondoMail.properties settings, read when the broker loads the plug-in. */
public class SmtpSettingsTest {

	static GreenMail mail;
	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		int port = TestHost.freePort();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		// mail.smtp.port and the SOCKS proxy point at ports where nothing here listens, so only
		// plugin.SMTPClient.tls.port reaches GreenMail.
		host = TestHost.start(
			"JavaCompanion.properties", "JavaCompanion.debug=true\nmail.smtp.port=" + TestHost.freePort()
				+ "\nsocksProxyHost=127.0.0.1\nsocksProxyPort=" + TestHost.freePort(),
			"MondoMail.properties", "smtp.maxthreads=7\nplugin.SMTPClient.useNewSetContent=true"
				+ "\nplugin.SMTPClient.ignoreSocksProxy=true\nplugin.SMTPClient.tls.port=" + port);
	}

	@Test
	public void settingsTakeEffectWhenThePluginLoads() throws Exception {
		assertEquals("2.1.8", host.call("SMTP-ShortVersion"));
		// ignoreSocksProxy keeps the JavaCompanion socksProxyHost line from becoming a system
		// property.
		assertNull(System.getProperty("socksProxyHost"));
		assertTrue(TestHost.read("JavaCompanion Log.txt").contains("Setting max SMTP thread limit at 7"));

		// delivered through the tls.port, with SetContent's content-type | charset | data format
		host.call("SMTP-NewMessage|127.0.0.1");
		host.call("SMTP-SetFrom|sender@example.com");
		host.call("SMTP-AddToRecipient|to@example.com");
		// The body keeps its own pipe, since only the first two pipes split off content-type and
		// charset.
		assertEquals("OK: Body Set", host.call("SMTP-SetContent|text/html|utf-8|<p>a|b</p>"));
		String reply = host.call("SMTP-SendMessage");
		assertTrue(reply, reply.startsWith("OK: Message Sent"));
		// Waits up to 5000 ms for one message.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertTrue(m.getContentType().startsWith("text/html; charset=utf-8"));
		assertEquals("<p>a|b</p>", m.getContent());
	}
}
