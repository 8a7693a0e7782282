/*
 * Attachment read from a URL. The constructor opens and closes the URL once, turning any
 * IOException into an IllegalArgumentException. Each read then opens a new stream. The content
 * type is taken from the given value or, failing that, from the URL connection, and is cached
 * after the first lookup, with application/octet-stream as the fallback.
 */
package com.nordetra.common.msgsender.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlMsgAttachment extends AbstractMsgAttachment
{
  private URL url;
  private String contentType;

  public UrlMsgAttachment(String name, URL url, String contentType)
  {
    this(name, url);
    this.contentType = contentType;
  }

  public UrlMsgAttachment(String name, URL url) {
    this.url = url;
    setName(name);
    try {
      InputStream is = url.openStream();
      is.close();
    } catch (IOException ex) {
      throw new IllegalArgumentException("Invalid URL set. open stream failed.");
    }
  }

  public InputStream getInputStream()
    throws IOException
  {
    return this.url.openStream();
  }

  public String getContentType()
  {
    if (this.contentType == null)
    {
      // Any exception from the connection is ignored here, and the octet-stream fallback below
      // applies instead.
      try {
        URLConnection url_conn = this.url.openConnection();
        this.contentType = url_conn.getContentType();
        url_conn.getInputStream().close(); } catch (Exception ex) {
      }
      if (this.contentType == null) this.contentType = "application/octet-stream";
    }
    return this.contentType;
  }
}
