/*
 * Builds one MIME e-mail through JavaMail and sends it over SMTP. onConfig turns SMTP_* settings
 * into a Session and creates the single MimeMessage that every later call fills. Recipients,
 * subject, headers and sender go straight onto that message, while attachments, inline parts and
 * text bodies collect in the three multiparts held in mimePart. doSend nests those multiparts,
 * sets the outermost one as the message content and sends it. onConfig must run before any other
 * call, because the session and message do not exist until then, and later sends reuse the same
 * message object.
 */
package com.nordetra.common.msgsender.adapter;

import com.nordetra.common.Util;
import com.nordetra.common.msgsender.attachment.IMsgAttachable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailSender
  implements IMsgSender
{
  public static final String MAIL_DEBUG = "mail.debug";
  public static final String MAIL_HOST = "mail.smtp.host";
  public static final String MAIL_PORT = "mail.smtp.port";
  public static final String MAIL_SMTP_SOCKET_FACTORY_FALLBACK = "mail.smtp.socketFactory.fallback";
  public static final String MAIL_SMTP_SOCKET_FACTORY_CLASS = "mail.smtp.socketFactory.class";
  public static final String MAIL_SMTP_SOCKET_FACTORY_PORT = "mail.smtp.socketFactory.port";
  public static final String MAIL_TRANSPORT_TLS = "mail.smtp.starttls.enable";
  public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
  public static final String TEXT_HTML = "text/html";
  public static final String TEXT_PLAIN = "text/plain";
  private static final int MIMEPART_ATTACH = 0;
  private static final int MIMEPART_EMBED = 1;
  private static final int MIMEPART_TEXT = 2;
  /**
   * Stays null unless both SMTP_USER and SMTP_PASS are configured; while it is null, SMTP
   * authentication is not switched on.
   */
  private Authenticator authenticator;
  private Session session;
  private MimeMessage mime;
  /**
   * Slots are indexed by MIMEPART_ATTACH, MIMEPART_EMBED and MIMEPART_TEXT; doSend nests them in
   * this index order, so the order must not change.
   */
  private MimeMultipart[] mimePart = new MimeMultipart[3];

  /**
   * The plain-text part inside the alternative multipart, kept so a later call can replace its
   * content or remove it.
   */
  private MimeBodyPart textBody;

  /**
   * The HTML part inside the same alternative multipart, kept for the same replace-or-remove
   * handling as textBody.
   */
  private MimeBodyPart richBody;

  /**
   * The parts doSend wrapped to nest one slot in another, taken out again by the next doSend.
   */
  private List<MimeBodyPart> nestParts = new ArrayList<MimeBodyPart>();

  /**
   * Canonical charset name set by onSetCharset, or null to leave the charset out of subjects,
   * descriptions and content types.
   */
  private String charset;

  private Log log = LogFactory.getLog(EmailSender.class);

  /**
   * Maps the SMTP_* keys of cfg to JavaMail session properties, then creates the session and an
   * empty message bound to it.
   */
  public void onConfig(Properties cfg) throws Exception {
    Properties props = new Properties();
    if (cfg.containsKey("SMTP_DEBUG")) props.setProperty(MAIL_DEBUG, cfg.getProperty("SMTP_DEBUG"));
    // SMTP_HOST is required, because Properties.setProperty rejects a null value with a
    // NullPointerException.
    props.setProperty(MAIL_HOST, cfg.getProperty("SMTP_HOST"));
    // SMTP_USESSL is compared case-insensitively, so "TRUE" also selects SSL. With SSL and no
    // SMTP_PORT, both the port and the socket factory port become 465, and fallback is off so a
    // failed SSL socket does not drop to a plain one.
    if ((cfg.containsKey("SMTP_USESSL")) && (cfg.getProperty("SMTP_USESSL").toLowerCase().equals("true")))
    {
      props.setProperty(MAIL_PORT, cfg.containsKey("SMTP_PORT") ? cfg.getProperty("SMTP_PORT") : "465");
      props.setProperty(MAIL_SMTP_SOCKET_FACTORY_PORT, cfg.containsKey("SMTP_PORT") ? cfg.getProperty("SMTP_PORT") : "465");
      props.setProperty(MAIL_SMTP_SOCKET_FACTORY_CLASS, "javax.net.ssl.SSLSocketFactory");
      props.setProperty(MAIL_SMTP_SOCKET_FACTORY_FALLBACK, "false");
    } else {
      // Without SSL, the default port is 25.
      props.setProperty(MAIL_PORT, cfg.containsKey("SMTP_PORT") ? cfg.getProperty("SMTP_PORT") : "25");
    }
    if ((cfg.containsKey("SMTP_USER")) && (cfg.containsKey("SMTP_PASS"))) {
      this.authenticator = new MyAuthenticator(cfg.getProperty("SMTP_USER"), cfg.getProperty("SMTP_PASS"));
    }
    if (cfg.containsKey("SMTP_LocalAddr")) props.setProperty("mail.smtp.localaddress", cfg.getProperty("SMTP_LocalAddr"));
    if (cfg.containsKey("SMTP_LocalPort")) props.setProperty("mail.smtp.localport", cfg.getProperty("SMTP_LocalPort"));
    if (this.authenticator != null) props.setProperty(MAIL_SMTP_AUTH, "true");
    this.session = Session.getInstance(props, this.authenticator);

    this.mime = new MimeMessage(this.session);

    // A failure while setting the sender is rethrown wrapped, with the original exception kept as
    // its cause.
    if (cfg.containsKey("SMTP_FROMADDR")) try {
        onSetFrom(cfg.getProperty("SMTP_FROMADDR"), cfg.getProperty("SMTP_FROMNAME"));
      } catch (Exception e) {
        throw new Exception("Failed set SMTP FromAddr : ", e);
      } 
  }

  /**
   * Each entry is {address, name}. An address that fails to parse is logged and thrown.
   */
  private List<InternetAddress> toInternetAddressList(List<String[]> receiver) throws Exception {
    List<InternetAddress> tolist = new ArrayList<InternetAddress>();
    // Each array needs at least two entries; a shorter one throws ArrayIndexOutOfBoundsException
    // before any recipient is set.
    for (String[] strings : receiver) {
      tolist.add(createInternetAddress(strings[0], strings[1], null));
    }
    return tolist;
  }

  /**
   * An empty name falls back to the address. Without a charset, the personal name is encoded with
   * the default charset. A failure is logged and thrown.
   */
  private InternetAddress createInternetAddress(String addr, String name, String charset) throws Exception
  {
    try {
      InternetAddress address = new InternetAddress(addr);
      if (Util.isEmpty(name)) {
        name = addr;
      }
      if (Util.isEmpty(charset)) {
        address.setPersonal(name);
        return address;
      }
      address.setPersonal(name, charset); return address; } catch (UnsupportedEncodingException ex) {
      this.log.error("createInternetAddress failed due to UnsupportedEncodingException : ", ex);
      throw ex;
    } catch (AddressException ex) {
      this.log.error("createInternetAddress failed due to AddressException : ", ex);
      throw ex;
    }
  }

  public void onSetCharset(String charset)
  {
    // Charset.forName throws on an unknown or illegal name. The stored value is the canonical
    // name, so "utf8" becomes "UTF-8".
    Charset set = Charset.forName(charset);
    this.charset = set.name();
  }

  public void onSetHeader(Properties head) {
    Iterator it = head.keySet().iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      try {
        // setHeader replaces any header of the same name. A key that fails is logged and the loop
        // goes on with the remaining keys.
        this.mime.setHeader(key, head.getProperty(key));
      } catch (MessagingException ex) {
        this.log.error("Failed setting header info : " + key + "=" + head.getProperty(key), ex);
      }
    }
  }

  public void onSetTo(List<String[]> receiver) throws Exception {
    // setRecipients replaces the previous TO list, so a second call overrides the first instead of
    // adding to it; CC and BCC work the same way.
    this.mime.setRecipients(Message.RecipientType.TO, toInternetAddressList(receiver).toArray(new InternetAddress[0]));
  }

  public void onSetCc(List<String[]> receiver) throws Exception {
    this.mime.setRecipients(Message.RecipientType.CC, toInternetAddressList(receiver).toArray(new InternetAddress[0]));
  }

  public void onSetBcc(List<String[]> receiver) throws Exception {
    this.mime.setRecipients(Message.RecipientType.BCC, toInternetAddressList(receiver).toArray(new InternetAddress[0]));
  }

  public void onSetAttachment(List<IMsgAttachable> attachment) throws Exception {
    MimeMultipart attachPart = this.mimePart[MIMEPART_ATTACH];
    if (attachPart == null) {
      this.mimePart[MIMEPART_ATTACH] = (attachPart = new MimeMultipart("mixed"));
    }
    // An attachment that fails is logged and skipped while the rest are still added. Repeated
    // calls keep adding to the same mixed multipart.
    for (IMsgAttachable iMsgAttachable : attachment)
      try {
        MyDataSource mds = new MyDataSource(iMsgAttachable);
        MimeBodyPart m = new MimeBodyPart();
        m.setDataHandler(new DataHandler(mds));
        m.setFileName(iMsgAttachable.getName());
        if (Util.isEmpty(this.charset))
          m.setDescription(iMsgAttachable.getDescription());
        else
          m.setDescription(iMsgAttachable.getDescription(), this.charset);
        attachPart.addBodyPart(m);
      } catch (Exception ex) {
        this.log.error("Failed onSetAttachment : ", ex);
      }
  }

  public String onEmbed(IMsgAttachable embed, String name, String cid) throws Exception
  {
    MimeMultipart embedPart = this.mimePart[MIMEPART_EMBED];
    MyDataSource mds = new MyDataSource(embed);
    if (embedPart == null) {
      this.mimePart[MIMEPART_EMBED] = (embedPart = new MimeMultipart("related"));
    }

    MimeBodyPart m = new MimeBodyPart();
    m.setDataHandler(new DataHandler(mds));
    m.setFileName(name);
    // The returned id is the bare cid, so HTML can refer to the part as "cid:<id>". The Content-ID
    // header carries it inside angle brackets.
    if (cid == null) cid = Util.randomString(10, null);
    m.setContentID("<" + cid + ">");
    m.setDisposition("inline");
    embedPart.addBodyPart(m);

    return cid;
  }

  public void onSetFrom(String fromAddr, String fromName) throws Exception
  {
    this.mime.setFrom(createInternetAddress(fromAddr, fromName, null));
  }

  public void onSetPriority(int priority)
  {
    try {
      // addHeader appends, so each call adds another X-Priority header rather than replacing the
      // last one.
      this.mime.addHeader("X-Priority", Integer.toString(priority));
    } catch (MessagingException ex) {
      this.log.error("Failed setting Priority to : " + Integer.toString(priority), ex);
    }
  }

  public void onSetTitle(String title) throws Exception {
    if (Util.isEmpty(this.charset)) this.mime.setSubject(title);
    else
      this.mime.setSubject(title, this.charset);
  }

  public void onSetTextMessage(String msg) throws Exception
  {
    MimeMultipart textPart = this.mimePart[MIMEPART_TEXT];

    // A null message removes the plain part from the alternative multipart, so it is not sent.
    if (msg == null) {
      if (textPart != null && this.textBody != null) textPart.removeBodyPart(this.textBody);
      this.textBody = null;
      return;
    }

    if (textPart == null) {
      this.mimePart[MIMEPART_TEXT] = (textPart = new MimeMultipart("alternative"));
    }

    // The part is created and added only once; later calls only replace its content.
    if (this.textBody == null) {
      this.textBody = new MimeBodyPart();
      textPart.addBodyPart(this.textBody);
    }

    // With charset "UTF-8", the content type becomes "text/plain; charset=UTF-8"; with no charset,
    // it is plain "text/plain".
    this.textBody.setContent(msg, TEXT_PLAIN + (this.charset == null ? "" : "; charset=" + this.charset));
  }

  public void onSetRichMessage(String msg) throws Exception {
    MimeMultipart textPart = this.mimePart[MIMEPART_TEXT];

    if (msg == null) {
      if (textPart != null && this.richBody != null) textPart.removeBodyPart(this.richBody);
      this.richBody = null;
      return;
    }

    if (textPart == null) {
      this.mimePart[MIMEPART_TEXT] = (textPart = new MimeMultipart("alternative"));
    }

    // Parts of the alternative multipart keep the order they were first added. MIME readers prefer
    // the last part, so calling onSetTextMessage before onSetRichMessage puts the HTML part last.
    if (this.richBody == null) {
      this.richBody = new MimeBodyPart();
      textPart.addBodyPart(this.richBody);
    }

    this.richBody.setContent(msg, TEXT_HTML + (this.charset == null ? "" : "; charset=" + this.charset));
  }

  public String doSend() throws Exception {
    // nest the present parts (mixed > related > alternative), each one as the first part of the previous
    MimeMultipart root = null;MimeMultipart parent = null;
    // a part nested by an earlier doSend is taken out first, so a second send nests it only once
    for (MimeBodyPart mbp : this.nestParts) mbp.getParent().removeBodyPart(mbp);
    this.nestParts.clear();
    // Example: with attachments and text but no embeds, the mixed part becomes the root, slot 1 is
    // skipped, and the alternative part is wrapped and inserted at index 0 of the mixed part,
    // ahead of the attachments.
    for (int i = 0; i < 3; i++)
      if (this.mimePart[i] != null) {
        if (parent != null) {
          MimeBodyPart mbp = new MimeBodyPart();
          mbp.setContent(this.mimePart[i]);
          parent.addBodyPart(mbp, 0);
          this.nestParts.add(mbp);
        }
        parent = this.mimePart[i];
        if (root == null) {
          root = parent;
        }
      }
    // With no parts at all, an empty plain-text body is created so the message still has content.
    if (root == null) {
      onSetTextMessage("");
      root = this.mimePart[MIMEPART_TEXT];
    }
    this.mime.setContent(root);

    Transport.send(this.mime);

    // Transport.send saves the message changes, which fills in the Message-ID returned here.
    return this.mime.getMessageID();
  }

  /**
   * Adapts an IMsgAttachable to a JavaMail DataSource, so the attachment's stream is opened when
   * the message is written during send.
   */
  class MyDataSource
    implements DataSource
  {
    IMsgAttachable attach;

    public MyDataSource(IMsgAttachable attachment) { this.attach = attachment; }

    public InputStream getInputStream() throws IOException
    {
      return this.attach.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
      return null;
    }

    public String getContentType() {
      return this.attach.getContentType();
    }

    public String getName() {
      return this.attach.getName();
    }
  }

  /**
   * Hands the configured user name and password to the Session whenever the SMTP server asks for
   * authentication.
   */
  class MyAuthenticator extends Authenticator
  {
    private PasswordAuthentication authentication;

    public MyAuthenticator(String userName, String password)
    {
      this.authentication = new PasswordAuthentication(userName, password);
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
      return this.authentication;
    }
  }
}
