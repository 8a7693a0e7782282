/*
 * Attachment backed by a slice of a byte array. The two-argument constructor covers the whole
 * array. Each getInputStream call returns a fresh stream over the slice from offset to offset plus
 * len, so the data can be read many times. A null content type is reported as
 * application/octet-stream.
 */
package com.nordetra.common.msgsender.attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayMsgAttachment extends AbstractMsgAttachment
{
  private byte[] data;
  int offset;
  int len;
  private String contentType;

  public ByteArrayMsgAttachment(String name, byte[] data, String contentType)
  {
    this(name, data, 0, data.length, contentType);
  }

  public ByteArrayMsgAttachment(String name, byte[] data, int offset, int len, String contentType) {
    // The array is stored, not copied, so later changes to it show up in the attachment.
    this.data = data;
    this.offset = offset;
    this.len = len;
    setName(name);
    this.contentType = contentType;
  }

  public InputStream getInputStream()
    throws IOException
  {
    return new ByteArrayInputStream(this.data, this.offset, this.len);
  }

  public String getContentType() {
    return this.contentType == null ? "application/octet-stream" : this.contentType;
  }
}
