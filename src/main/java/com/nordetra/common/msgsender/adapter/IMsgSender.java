/*
 * Sender contract for a single message. Callers configure it with onConfig, then set the charset,
 * recipients, headers, attachments, embeds and bodies, and finish with doSend, which returns an
 * identifier for the sent message. Each receiver entry is an array holding an address and a name.
 */
package com.nordetra.common.msgsender.adapter;

import com.nordetra.common.msgsender.attachment.IMsgAttachable;

import java.util.List;
import java.util.Properties;

public interface IMsgSender
{
  public void onConfig(Properties cfg)
    throws Exception;

  public void onSetCharset(String charset);

  public void onSetTo(List<String[]> receiver)
    throws Exception;

  public void onSetCc(List<String[]> receiver)
    throws Exception;

  public void onSetBcc(List<String[]> receiver)
    throws Exception;

  public void onSetHeader(Properties head);

  public void onSetAttachment(List<IMsgAttachable> attachment)
    throws Exception;

  public String onEmbed(IMsgAttachable embed, String name, String cid)
    throws Exception;

  public void onSetPriority(int priority); 
  public void onSetTitle(String title) throws Exception;

  public void onSetTextMessage(String msg)
    throws Exception;

  public void onSetRichMessage(String msg)
    throws Exception;

  public String doSend()
    throws Exception;
}
