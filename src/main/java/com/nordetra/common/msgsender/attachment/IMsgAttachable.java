/*
 * Source of one attachment's bytes, MIME type, file name and description.
 */
package com.nordetra.common.msgsender.attachment;

import java.io.IOException;
import java.io.InputStream;

public interface IMsgAttachable
{
  public InputStream getInputStream()
    throws IOException;

  public String getContentType();

  public String getName();

  public String getDescription();
}
