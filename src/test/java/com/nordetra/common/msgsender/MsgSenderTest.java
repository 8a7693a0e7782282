/*
 * Each test starts a GreenMail SMTP server on a free local port and fills a Properties object with
 * the SMTP keys that MsgSender.config reads, and the server is stopped after the test. A test
 * builds a message through MsgSender, sends it, and reads back what the server received. The
 * checks cover the subject, the sender and recipients, extra headers and the MIME tree:
 * multipart/mixed holding multipart/related holding multipart/alternative. The last test checks
 * that a bad adapter, a bad attachment URL or a bad From address throws.
 */
package com.nordetra.common.msgsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.nordetra.common.msgsender.adapter.EmailSender;
import com.nordetra.common.msgsender.adapter.IMsgSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MsgSenderTest {
    /**
     * A new server is made for each test in startSmtp and stopped in stopSmtp.
     */
    private GreenMail greenMail;
    /**
     * JUnit 4 makes a new test instance for each test method, so a change to this object in one
     * test does not carry into the next.
     */
    private Properties config = new Properties();

    @Before
    public void startSmtp() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed before GreenMail
        // starts, so GreenMail can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // The login given here must match SMTP_USER and SMTP_PASS below for the sender to log in.
        greenMail.setUser("sender@localhost", "sender", "secret");
        config.setProperty("SMTP_HOST", "127.0.0.1");
        config.setProperty("SMTP_PORT", Integer.toString(port));
        config.setProperty("SMTP_FROMADDR", "sender@localhost");
        config.setProperty("SMTP_FROMNAME", "Sender");
        config.setProperty("SMTP_USER", "sender");
        config.setProperty("SMTP_PASS", "secret");
    }

    @After
    public void stopSmtp() {
        greenMail.stop();
    }

    /**
     * Reads the stream byte by byte until read returns -1. The stream is not closed.
     */
    private static byte[] bytes(InputStream is) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1;) {
            os.write(b);
        }
        return os.toByteArray();
    }

    @Test
    public void sendsNestedPartsAttachmentsAndHeaders() throws Exception {
        // The file is attached through its file: URL, so the attachment is read by URL rather than
        // from a byte array.
        File file = File.createTempFile("attach", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));

        // The adapter is given as a class name that MsgSender loads. An unknown name throws
        // IllegalArgumentException, as misconfigurationFails shows.
        MsgSender sender = new MsgSender("com.nordetra.common.msgsender.adapter.EmailSender").config(config);
        sender.setCharset("utf8").setTitle("Grüße 报表");
        // embed returns the content id that the HTML part uses as "cid:". The logo part's
        // Content-ID is checked below as this id in angle brackets.
        String cid = sender.embed("logo".getBytes("UTF-8"), "logo.png");
        sender.setTextMessage("plain text");
        sender.setRichMessage("<img src=\"cid:" + cid + "\">");
        // Cc is given without a display name, so only its bare address is compared below.
        sender.addTo("to@localhost", "To").addCc("cc@localhost", null).addBcc("bcc@localhost", "Bcc");
        sender.addHeader("X-Test", "yes").setPriority(MsgSender.PRI_HIGH);
        sender.attach("bytes body".getBytes("UTF-8"), "text/plain", "a.txt", "from bytes");
        sender.attach(file.toURI().toURL(), "b.txt", "from a file");
        String id = sender.send();

        // The server stores one received message for each recipient, so the To, Cc and Bcc
        // addresses give three messages. All three are compared through the first one.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        MimeMessage msg = greenMail.getReceivedMessages()[0];
        assertEquals(3, greenMail.getReceivedMessages().length);
        assertEquals(id, msg.getMessageID());
        assertEquals("Grüße 报表", msg.getSubject());
        assertEquals("Sender <sender@localhost>", msg.getFrom()[0].toString());
        assertEquals("To <to@localhost>", msg.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("cc@localhost", ((javax.mail.internet.InternetAddress) msg.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        // Bcc gets delivered but must not show up as a header.
        assertNull(msg.getHeader("Bcc"));
        assertEquals("yes", msg.getHeader("X-Test")[0]);
        // The test expects PRI_HIGH to be written as X-Priority "2".
        assertEquals("2", msg.getHeader("X-Priority")[0]);

        // Expected tree: the mixed part holds the related part and then the two attachments in the
        // order they were attached. The related part holds the alternative part and the logo. The
        // alternative part holds the plain part and then the HTML part.
        MimeMultipart mixed = (MimeMultipart) msg.getContent();
        assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
        assertEquals(3, mixed.getCount());
        MimeMultipart related = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(related.getContentType().startsWith("multipart/related"));
        MimeMultipart alternative = (MimeMultipart) related.getBodyPart(0).getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        assertEquals("plain text", alternative.getBodyPart(0).getContent());
        // The charset was set as "utf8", but the HTML part must name it UTF-8.
        assertTrue(alternative.getBodyPart(1).getContentType().startsWith("text/html; charset=UTF-8"));
        MimeBodyPart logo = (MimeBodyPart) related.getBodyPart(1);
        assertEquals("<" + cid + ">", logo.getContentID());
        assertArrayEquals("logo".getBytes("UTF-8"), bytes(logo.getInputStream()));

        BodyPart a = mixed.getBodyPart(1);
        assertEquals("a.txt", a.getFileName());
        assertEquals("from bytes", a.getDescription());
        assertArrayEquals("bytes body".getBytes("UTF-8"), bytes(a.getInputStream()));
        BodyPart b = mixed.getBodyPart(2);
        assertEquals("b.txt", b.getFileName());
        assertArrayEquals("file body".getBytes("UTF-8"), bytes(b.getInputStream()));
    }

    @Test
    public void plainMessageThroughAGivenAdapter() throws Exception {
        // setMessage with no embeds and no attachments gives an alternative part as the whole
        // content, with the same text in both of its parts.
        new MsgSender(new EmailSender()).config(config).setTitle("Hi").setMessage("same text")
                .addTo("to@localhost", "To").send();
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMultipart alternative = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        assertEquals(2, alternative.getCount());
        assertEquals("same text", alternative.getBodyPart(1).getContent());
    }

    @Test
    public void aClearedTextCanBeSetAgainAndASecondSendNestsOnce() throws Exception {
        MsgSender sender = new MsgSender(new EmailSender()).config(config).setTitle("Twice");
        sender.setTextMessage("first").setTextMessage(null).setTextMessage("plain");
        sender.embed("logo".getBytes("UTF-8"), "logo.png");
        sender.addTo("to@localhost", "To");
        sender.send();
        sender.send();
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        for (MimeMessage msg : greenMail.getReceivedMessages()) {
            MimeMultipart related = (MimeMultipart) msg.getContent();
            assertEquals(2, related.getCount());
            MimeMultipart alternative = (MimeMultipart) related.getBodyPart(0).getContent();
            assertEquals("plain", alternative.getBodyPart(0).getContent());
        }
    }

    @Test
    public void misconfigurationFails() throws Exception {
        try {
            new MsgSender((IMsgSender) null).config(new Properties());
            fail("no adapter and no SenderAdapterClass");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new MsgSender("com.nordetra.NoSuchSender");
            fail("adapter class that does not exist");
        } catch (IllegalArgumentException expected) {
        }
        MsgSender sender = new MsgSender(new EmailSender()).config(config);
        try {
            sender.attach(new URL("file:/no/such/attachment.txt"), "x.txt", null);
            fail("a URL that can't be opened");
        } catch (IllegalArgumentException expected) {
        }
        // This change stays within this test, because startSmtp rebuilds the keys on a fresh
        // instance. Any exception type counts for a From address that does not parse.
        config.setProperty("SMTP_FROMADDR", "<broken");
        try {
            new MsgSender(new EmailSender()).config(config);
            fail("a From address that does not parse");
        } catch (Exception expected) {
        }
    }
}
