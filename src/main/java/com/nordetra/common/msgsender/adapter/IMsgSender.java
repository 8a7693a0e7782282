package com.nordetra.common.msgsender.adapter;

import com.nordetra.common.msgsender.attachment.IMsgAttachable;

import java.util.List;
import java.util.Properties;

/**
 * Callers configure first, set the message with the on* methods, then call doSend. Receivers are
 * {address, name} pairs.
 */
public abstract interface IMsgSender
{
  public abstract void onConfig(Properties cfg)
    throws Exception;

  public abstract void onSetCharset(String charset);

  public abstract void onSetTo(List<String[]> receiver)
    throws Exception;

  public abstract void onSetCc(List<String[]> receiver)
    throws Exception;

  public abstract void onSetBcc(List<String[]> receiver)
    throws Exception;

  public abstract void onSetHeader(Properties head);

  public abstract void onSetAttachment(List<IMsgAttachable> attachment)
    throws Exception;

  /**
   * Returns the content id the body should reference.
   */
  public abstract String onEmbed(IMsgAttachable embed, String name, String cid)
    throws Exception;

  public abstract void onSetPriority(int priority); 
  public abstract void onSetTitle(String title) throws Exception;

  public abstract void onSetTextMessage(String msg)
    throws Exception;

  public abstract void onSetRichMessage(String msg)
    throws Exception;

  public abstract String doSend()
    throws Exception;
}
