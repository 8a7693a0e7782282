package com.nordetra.common.msgsender.attachment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of an attachment or embedded part: its data, type, name and description.
 */
public abstract interface IMsgAttachable
{
  public abstract InputStream getInputStream()
    throws IOException;

  public abstract String getContentType();

  public abstract String getName();

  public abstract String getDescription();
}
