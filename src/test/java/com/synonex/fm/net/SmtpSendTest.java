package com.synonex.fm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/**
 * The SMTP plug-in's commands through the broker, against GreenMail on 127.0.0.1, a server on
 * 127.0.0.2 that refuses every recipient, and nothing listening on 127.0.0.3, all on one port.
 */
public class SmtpSendTest {

	/**
	 * GreenMail and the host live for the whole class.
	 */
	static GreenMail mail;
	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// One free port serves all three addresses; they differ only by loopback address.
		int port = TestHost.freePort();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		// The refusing server must be bound before the host starts sending.
		startRefusingServer(port);
		// The settings give the plug-in the port; the server address comes from each NewMessage.
		host = TestHost.start("JavaCompanion.properties", "mail.smtp.port=" + port);
	}

	@Before
	public void purge() throws Exception {
		// Clears GreenMail so counts and indexes refer only to this test's mail.
		mail.purgeEmailFromAllMailboxes();
	}

	/** Composes a message to to@example.com, as the SMTP tests do, and answers SendMessage's reply. */
	static String send(FileMakerHost host, String newMessage, String subject, String sendArgs) throws Exception {
		// Each step must answer OK, so a failure shows which step broke before the send.
		assertEquals("OK: Message Created", host.call("SMTP-NewMessage|" + newMessage));
		assertEquals("OK: From Set", host.call("SMTP-SetFrom|sender@example.com"));
		assertEquals("OK: Subject Set", host.call("SMTP-SetSubject|" + subject));
		assertEquals("OK: Recipient Added", host.call("SMTP-AddToRecipient|to@example.com"));
		assertEquals("OK: Body Set", host.call("SMTP-SetContent|Hello"));
		// sendArgs starts with "|" when non-empty, for example "|-2".
		return host.call("SMTP-SendMessage" + sendArgs);
	}

	/**
	 * Polls up to 100 × 100 ms = 10 s, then asserts once more so a timeout fails with the last
	 * answer.
	 */
	static void waitFor(String command, String answer) throws Exception {
		for (int i = 0; i < 100 && !answer.equals(host.call(command)); i++)
			Thread.sleep(100);
		assertEquals(answer, host.call(command));
	}

	@Test
	public void composeAndSendWithEveryHeader() throws Exception {
		host.call("SMTP-NewMessage|127.0.0.1");
		assertEquals("OK: From Set", host.call("SMTP-SetFrom|sender@example.com|Sam Sender"));
		host.call("SMTP-SetSubject|Quarterly report");
		assertEquals("OK: Recipient Added", host.call("SMTP-AddToRecipient|to@example.com|Tom"));
		assertEquals("OK: Recipient Added", host.call("SMTP-AddCCRecipient|cc@example.com"));
		assertEquals("OK: Recipient Added", host.call("SMTP-AddBCCRecipient|bcc@example.com"));
		// The blank " " entry in the list is skipped; only the two addresses are added.
		assertEquals("OK: Added TO Recipients: one@example.com,two@example.com",
			host.call("SMTP-AddRecipientList|TO|;|one@example.com; ;two@example.com"));
		assertEquals("OK: Reply-To Set", host.call("SMTP-SetReplyTo|reply@example.com|Rae"));
		assertEquals("OK: Header X-Order added.", host.call("SMTP-AddHeader|X-Order|1234"));
		// The reply names the value, not the header.
		assertEquals("OK: Header 1 added.", host.call("SMTP-SetMessagePriority|1"));
		assertEquals("OK: Return Receipt Header Added", host.call("SMTP-RequestReturnReceipt|sender@example.com"));
		assertEquals("OK: Body Set", host.call("SMTP-SetContent|Figures attached."));
		String reply = host.call("SMTP-SendMessage");
		String id = host.call("SMTP-GetSentMessageID");
		// The send reply carries the same ID that GetSentMessageID returns.
		assertEquals("OK: Message Sent, Message-ID: " + id, reply);

		// GreenMail stores one copy per envelope recipient: to, cc, bcc, one and two make 5.
		assertTrue(mail.waitForIncomingEmail(5000, 5));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals(id, m.getMessageID());
		assertEquals("Sam Sender <sender@example.com>", m.getHeader("From", null));
		assertEquals("Quarterly report", m.getSubject());
		// The To header holds the named address first, then the list entries, joined by ", ".
		assertEquals("Tom <to@example.com>, one@example.com, two@example.com", m.getHeader("To", ","));
		assertEquals("cc@example.com", m.getHeader("Cc", null));
		// BCC recipients receive a copy but the header is not written.
		assertNull(m.getHeader("Bcc"));
		assertEquals("Rae <reply@example.com>", m.getHeader("Reply-To", null));
		assertEquals("1234", m.getHeader("X-Order", null));
		assertEquals("1", m.getHeader("X-Priority", null));
		assertEquals("sender@example.com", m.getHeader("Disposition-Notification-To", null));
		assertEquals("Figures attached.", m.getContent());
		assertEquals(5, mail.getReceivedMessages().length);
	}

	@Test
	public void harmlessMistakesAreReported() throws Exception {
		assertEquals("OK: Message Created", host.call("SMTP-NewMessage|127.0.0.1"));
		// Sending with no recipients fails before any connection.
		assertEquals("ERR: No valid recipients specified yet.", host.call("SMTP-SendMessage"));
		assertEquals("WARNING: Missing email address. Recipient not added.", host.call("SMTP-AddToRecipient|"));
		assertEquals("ERR: Empty message body", host.call("SMTP-SetContent|"));
		assertEquals("ERR: Missing From email address", host.call("SMTP-SetFrom"));
		assertEquals("ERR: Invalid recipient type (XX); valid options = TO, CC or BCC",
			host.call("SMTP-AddRecipientList|XX|,|a@example.com"));
		assertEquals("ERR: No Multipart open.", host.call("SMTP-EndMultipart"));
		assertEquals("ERR: Can't add body part until a new MultiPart container is created.",
			host.call("SMTP-AddBodyPart|text/plain||x"));
		// A successful send clears the current message, so further commands need a new NewMessage.
		assertTrue(send(host, "127.0.0.1", "Sent", "").startsWith("OK: Message Sent"));
		assertEquals("ERR: SMTP-NewMessage must be called first.", host.call("SMTP-SetSubject|Again"));
		assertEquals("ERR: SMTP-NewMessage must be called first.", host.call("SMTP-SendMessage"));
	}

	@Test
	public void multipartWithBodyPartAttachmentAndUrlPart() throws Exception {
		// Files are written in the extensions folder so their paths exist for the attachment and
		// URL parts.
		File notes = new File(TestHost.extensions, "notes.txt");
		Files.write(notes.toPath(), "the notes".getBytes());
		File page = new File(TestHost.extensions, "page.html");
		Files.write(page.toPath(), "<p>page</p>".getBytes());

		host.call("SMTP-NewMessage|127.0.0.1");
		host.call("SMTP-SetFrom|sender@example.com");
		host.call("SMTP-AddToRecipient|to@example.com");
		assertEquals("OK: Multipart opened.", host.call("SMTP-BeginMultipart|mixed"));
		// The text after the charset is the content and keeps its "|".
		assertEquals("OK: Body part added", host.call("SMTP-AddBodyPart|text/html|utf-8|<p>a|b</p>"));
		// A missing file is refused and adds no part.
		assertTrue(host.call("SMTP-AddAttachment|/no/such.txt").startsWith("ERR: File \"/no/such.txt\" not found"));
		assertEquals("OK: Attachment added.", host.call("SMTP-AddAttachment|" + notes.getPath() + "|Attachment"));
		assertEquals("OK: Body part created from URL", host.call("SMTP-AddURLBodyPart|" + page.toURI() + "|inline"));
		// A relative URL is refused with the exception's text, and adds no part.
		assertEquals("ERR: java.net.MalformedURLException: no protocol: page.html", host.call("SMTP-AddURLBodyPart|page.html"));
		assertEquals("OK: Multipart closed.", host.call("SMTP-EndMultipart"));
		assertTrue(host.call("SMTP-SendMessage").startsWith("OK: Message Sent"));

		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
		// Only the three successful additions become parts, in the order added.
		assertEquals(3, parts.getCount());
		BodyPart text = parts.getBodyPart(0);
		assertTrue(text.getContentType().startsWith("text/html; charset=utf-8"));
		assertEquals("<p>a|b</p>", text.getContent());
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals(Part.ATTACHMENT, attachment.getDisposition());
		assertEquals("notes.txt", attachment.getFileName());
		assertEquals("the notes", attachment.getContent());
		BodyPart url = parts.getBodyPart(2);
		assertEquals(Part.INLINE, url.getDisposition());
		// The URL part records its source in Content-Location.
		assertEquals(page.toURI().toString(), url.getHeader("Content-Location")[0]);
		assertEquals("<p>page</p>", url.getContent());

		host.call("SMTP-NewMessage|127.0.0.1");
		host.call("SMTP-AddToRecipient|to@example.com");
		// SetURLContent makes the fetched page the whole body of a second message.
		assertEquals("OK: Message Body set to " + page.toURI(), host.call("SMTP-SetURLContent|" + page.toURI()));
		assertTrue(host.call("SMTP-SendMessage").startsWith("OK: Message Sent"));
		// The second message is index 1, since the first is still in the mailbox.
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		assertEquals("<p>page</p>", mail.getReceivedMessages()[1].getContent());
	}

	@Test
	public void sendMailInOneCall() throws Exception {
		// Fields: server, html, from, subject, to, cc, bcc, priority, headers split by carriage
		// return, two empty fields, then a body that keeps its "|" and leading space.
		String reply = host.call("SMTP-SendMail|127.0.0.1|html|sender@example.com|One call|to@example.com|cc@example.com"
			+ "|bcc@example.com|2|X-One: 1\rX-Two:two words\rnot a header||| <b>Hi</b>|there");
		assertTrue(reply, reply.startsWith("OK: Message Sent, Message-ID: "));
		// Three copies, one each for to, cc and bcc.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("One call", m.getSubject());
		assertEquals("to@example.com", m.getHeader("To", null));
		assertEquals("cc@example.com", m.getHeader("Cc", null));
		assertEquals("2", m.getHeader("X-Priority", null));
		assertEquals("1", m.getHeader("X-One", null));
		// A header with no space after its colon still gets the value "two words".
		assertEquals("two words", m.getHeader("X-Two", null));
		assertTrue(m.getContentType().startsWith("text/html"));
		assertEquals(" <b>Hi</b>|there", m.getContent());
		assertEquals(3, mail.getReceivedMessages().length);
		// Stopping after the from address is too few fields.
		assertTrue(host.call("SMTP-SendMail|127.0.0.1|html|sender@example.com").startsWith("ERR: Too few parameters."));
	}

	@Test
	public void deliveryStatusOfDelayedRefusedAndUnreachableSends() throws Exception {
		// "|-2" returns a timeout warning at once; the status is "No" until delivery finishes.
		assertTrue(send(host, "127.0.0.1", "Later", "|-2").startsWith("WARNING: Message send timeout exceeded"));
		assertEquals("No", host.call("SMTP-MessageFinishedSending"));
		assertEquals("", host.call("SMTP-GetValidUnsentAddresses"));
		waitFor("SMTP-MessageFinishedSending", "Yes");
		assertEquals(1, mail.getReceivedMessages().length);
		assertEquals("", host.call("SMTP-GetInvalidAddresses"));

		host.call("SMTP-NewMessage|127.0.0.2");
		host.call("SMTP-AddToRecipient|nobody@example.com");
		host.call("SMTP-AddCCRecipient|other@example.com");
		assertTrue(host.call("SMTP-SendMessage").startsWith("ERR: Message could not be fully sent."));
		assertEquals("Yes", host.call("SMTP-MessageFinishedSending"));
		// The argument ";" sets the separator used to join the invalid addresses.
		assertEquals("nobody@example.com;other@example.com", host.call("SMTP-GetInvalidAddresses|;"));
		assertEquals("", host.call("SMTP-GetValidUnsentAddresses"));

		String reply = send(host, "127.0.0.3", "Lost", "");
		assertTrue(reply.startsWith("ERR: Message could not be fully sent."));
		// The failure reply ends with the unsent addresses after a carriage return.
		assertTrue(reply.endsWith("\rValid Unsent Addresses: to@example.com"));
		assertEquals("to@example.com", host.call("SMTP-GetValidUnsentAddresses"));
		assertEquals("", host.call("SMTP-GetInvalidAddresses"));
	}

	@Test
	public void mailLogLinesAndDetachLogFile() throws Exception {
		// The ID is cut from the OK reply.
		String id = send(host, "127.0.0.1", "Logged", "").substring("OK: Message Sent, Message-ID: ".length());
		send(host, "127.0.0.3", "Lost", "");
		String lost = host.call("SMTP-GetSentMessageID");
		// Timestamp as the queued event formats it, yyyy-MM-dd HH:mm:ss, then a tab.
		String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t";
		// A delivered line has code 0 and the address two fields left of where a failed line has
		// it.
		Pattern delivered = Pattern.compile(stamp + "0\tDELIVERED\t" + Pattern.quote(id) + "\tto@example.com\t\t\tLogged");
		Pattern failed = Pattern.compile(stamp + "1\tNOT_DELIVERED\t<[^>]+>\t\t\tto@example.com\tLost");
		// Log lines come from queued transport events after the reply, so this polls up to 5 s for
		// the failed line.
		for (int i = 0; i < 50 && !logLines().stream().anyMatch(l -> failed.matcher(l).matches()); i++)
			Thread.sleep(100);
		assertTrue(logLines().stream().anyMatch(l -> delivered.matcher(l).matches()));
		assertTrue(logLines().stream().anyMatch(l -> failed.matcher(l).matches()));
		// After the failed send, GetSentMessageID still answers the ID of the earlier delivered
		// message.
		assertEquals(id, lost);

		// Detaching moves the current log to a numbered file and starts an empty one.
		assertEquals("SMTP Mail Log 1.txt", host.call("SMTP-DetachLogFile"));
		assertTrue(TestHost.read("SMTP Mail Log 1.txt").contains("\tLogged"));
		assertEquals("", TestHost.read("SMTP Mail Log.txt"));
	}

	/**
	 * Lines are split on "\n", the line ending the log lines are matched against.
	 */
	static java.util.List<String> logLines() throws IOException {
		return Arrays.asList(TestHost.read("SMTP Mail Log.txt").split("\n"));
	}

	@Test
	public void validateAddressAtEachLevel() throws Exception {
		assertEquals("valid", host.call("SMTP-ValidateAddress|pat@example.com"));
		// Level 1 refuses an address without @.
		assertEquals("invalid", host.call("SMTP-ValidateAddress|pat.example.com|1"));
		assertEquals("invalid", host.call("SMTP-ValidateAddress|pat@x@example.com"));
		// Level 2 resolves the domain: localhost resolves, while the .invalid domain never does.
		assertEquals("valid", host.call("SMTP-ValidateAddress|pat@localhost|2"));
		assertEquals("invalid", host.call("SMTP-ValidateAddress|pat@no-such-host.invalid|2"));
		assertEquals("ERR: Sorry, validation level 3 is unimplemented.", host.call("SMTP-ValidateAddress|pat@example.com|3"));
		assertTrue(host.call("SMTP-ValidateAddress").startsWith("ERR: Invalid parameters."));
	}

	@Test
	public void readWriteAndFileExistsWithTheirErrors() throws Exception {
		String path = new File(TestHost.extensions, "data.txt").getPath();
		assertEquals("false", host.call("SMTP-FileExists|" + path));
		// WriteFile fields are path, append, overwrite, then text; here the file is created.
		assertEquals("OK", host.call("SMTP-WriteFile|" + path + "|false|false|Hello"));
		// Append true adds to the end, giving "Hello world".
		assertEquals("OK", host.call("SMTP-WriteFile|" + path + "|true|false| world"));
		assertEquals("true", host.call("SMTP-FileExists|" + path));
		assertEquals("Hello world", host.call("SMTP-ReadFile|" + path));
		// Offset 6 and length 3 give "wor"; a longer length stops at the end of the file.
		assertEquals("wor", host.call("SMTP-ReadFile|" + path + "|6|3"));
		assertEquals("world", host.call("SMTP-ReadFile|" + path + "|6|100"));
		// An existing file with append and overwrite both false is refused and left as it was.
		assertEquals("ERR: File already exists, overwrite=false [" + path + "]",
			host.call("SMTP-WriteFile|" + path + "|false|false|x"));
		assertEquals("OK", host.call("SMTP-WriteFile|" + path + "|false|true|New"));
		assertEquals("New", host.call("SMTP-ReadFile|" + path));
		assertEquals("ERR: Invalid integer for starting_offset or length parameter", host.call("SMTP-ReadFile|" + path + "|x"));
		assertEquals("ERR: File not found [using path: /no/such.txt]", host.call("SMTP-ReadFile|/no/such.txt"));
		assertTrue(host.call("SMTP-WriteFile|" + path + "|true").startsWith("ERR: Too few parameters."));
		// A directory is reported as an error, not as false.
		assertEquals("ERR: " + TestHost.extensions + " is a directory.", host.call("SMTP-FileExists|" + TestHost.extensions));
	}

	@Test
	public void setDelimiterChangesHowArgumentsAreSplit() throws Exception {
		assertEquals("ERR: No delimiter specified", host.call("SMTP-SetDelimiter|"));
		assertEquals("OK: Delimiter set to ;", host.call("SMTP-SetDelimiter|;"));
		try {
			// After the change, only the first "|" still separates the command from its arguments;
			// ";" then splits the rest.
			assertEquals("ERR: Sorry, validation level 3 is unimplemented.", host.call("SMTP-ValidateAddress|pat@example.com;3"));
		} finally {
			// Restores "|" even on failure, since the delimiter stays set for every later test on
			// this host.
			assertEquals("OK: Delimiter set to |", host.call("SMTP-SetDelimiter||"));
		}
		assertEquals("ERR: Sorry, validation level 3 is unimplemented.", host.call("SMTP-ValidateAddress|pat@example.com|3"));
	}

	/** An SMTP server on 127.0.0.2 that refuses every recipient. */
	static void startRefusingServer(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.2"));
		Thread thread = new Thread(() -> {
			while (true) {
				// Serves one connection at a time, closing it when the client stops sending.
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					Writer out = new OutputStreamWriter(s.getOutputStream());
					out.write("220 refusing\r\n");
					out.flush();
					for (String line; (line = in.readLine()) != null;) {
						String command = line.toUpperCase();
						out.write(command.startsWith("RCPT") ? "550 no such user\r\n" : command.startsWith("QUIT") ? "221 bye\r\n" : "250 OK\r\n");
						out.flush();
					}
				} catch (IOException e) {
					// An accept or read failure ends the server thread.
					return;
				}
			}
		});
		// Daemon, so the endless loop never keeps the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}
}
