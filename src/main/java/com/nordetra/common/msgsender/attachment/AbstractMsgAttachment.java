package com.nordetra.common.msgsender.attachment;

/**
 * Keeps the name and description of an attachment; subclasses supply its data and type.
 */
public abstract class AbstractMsgAttachment implements IMsgAttachable
{
  private String name;
  private String description;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return this.description;
  }
}
