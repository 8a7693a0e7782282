package com.nordetra.common.msgsender;

import com.nordetra.common.msgsender.adapter.IMsgSender;
import com.nordetra.common.msgsender.attachment.AbstractMsgAttachment;
import com.nordetra.common.msgsender.attachment.ByteArrayMsgAttachment;
import com.nordetra.common.msgsender.attachment.IMsgAttachable;
import com.nordetra.common.msgsender.attachment.UrlMsgAttachment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Recipients, headers and attachments are collected here and reach the adapter only in send().
 * Charset, priority, title and body go to the adapter immediately.
 */
public class MsgSender {
	public static final int PRI_HIGHEST = 1;
	public static final int PRI_HIGH = 2;
	public static final int PRI_NORMAL = 3;
	public static final int PRI_LOW = 4;
	public static final int PRI_LOWEST = 5;

	IMsgSender _senderAdapter;
	/**
	 * Each entry is {address, display name}.
	 */
	List<String[]> _toList = new ArrayList<String[]>();
	List<String[]> _ccList = new ArrayList<String[]>();
	List<String[]> _bccList = new ArrayList<String[]>();
	Properties _header = new Properties();
	List<IMsgAttachable> _attList = new ArrayList<IMsgAttachable>();

	public MsgSender(IMsgSender _sender) {
		_senderAdapter = _sender;
	}

	/**
	 * The adapter class needs a public no-arg constructor. Any failure becomes
	 * IllegalArgumentException.
	 */
	public MsgSender(String adapter) {
		try {
			_senderAdapter = (IMsgSender) Class.forName(adapter).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can not instant class :"
					+ adapter, e);
		}
	}

	/**
	 * An adapter given to a constructor takes precedence, and SenderAdapterClass is read only when
	 * none is set. onConfig runs on every call.
	 */
	public MsgSender config(Properties prop) throws Exception {
		// 如果没有构造MsgSender时指定IMsgSender则利用配置参数动态设置
		if (_senderAdapter==null)
		{
			String sender = prop.getProperty("SenderAdapterClass");
			if (sender==null)
			{
				throw new IllegalArgumentException("SenderApapterClass not set.");
			}
			try {
				_senderAdapter = (IMsgSender) Class.forName(sender).newInstance();
			} catch (Exception e) {
				throw new Exception("Can not instant class :"
						+ sender, e);
			}
		}
	
		
		_senderAdapter.onConfig(prop);
		return this;
	}

	public MsgSender setCharset(String charset) {
		_senderAdapter.onSetCharset(charset);
		return this;
	}

	/**
	 * Expected to match the PRI_* constants, but the value is passed to the adapter unchecked.
	 */
	public MsgSender setPriority(int pri) {
		// 1 -> highest, 5 -> lowest
		_senderAdapter.onSetPriority(pri);
		return this;
	}

	public MsgSender addHeader(String key, String value) {
		_header.setProperty(key, value);
		return this;
	}

	public MsgSender addTo(String receiver, String name) {
		_toList.add(new String[] { receiver, name });
		return this;
	}

	public MsgSender addCc(String receiver, String name) {
		_ccList.add(new String[] { receiver, name });
		return this;
	}

	public MsgSender addBcc(String receiver, String name) {
		_bccList.add(new String[] { receiver, name });
		return this;
	}

	public MsgSender setTitle(String title) throws Exception {
		_senderAdapter.onSetTitle(title);
		return this;
	}

	public MsgSender setTextMessage(String msg) throws Exception {
		_senderAdapter.onSetTextMessage(msg);
		return this;
	}

	public MsgSender setRichMessage(String msg) throws Exception {
		_senderAdapter.onSetRichMessage(msg);
		return this;
	}

	/**
	 * Sets both the plain and rich bodies to the same text.
	 */
	public MsgSender setMessage(String msg) throws Exception {
		_senderAdapter.onSetTextMessage(msg);
		_senderAdapter.onSetRichMessage(msg);
		return this;
	}

	public MsgSender attach(IMsgAttachable attachment) {
		_attList.add(attachment);
		return this;
	}

	public MsgSender attach(URL url, String name, String description) {
		return attach(url, null, name, description);
	}

	public MsgSender attach(URL url, String contentType, String name,
			String description) {
		AbstractMsgAttachment ama = new UrlMsgAttachment(name, url, contentType);
		ama.setDescription(description);
		return attach(ama);
	}

	public MsgSender attach(byte[] buf, String contentType, String name,
			String description) {
		// A null buf throws NullPointerException here.
		return attach(buf, 0, buf.length, contentType, name, description);
	}

	public MsgSender attach(byte[] buf, int offset, int len,
			String contentType, String name, String description) {
		AbstractMsgAttachment ama = new ByteArrayMsgAttachment(name, buf,
				offset, len, contentType);
		ama.setDescription(description);
		return attach(ama);
	}

	public String embed(IMsgAttachable attachment) throws Exception {
		return embed(attachment, null);
	}

	public String embed(IMsgAttachable attachment, String cid) throws Exception {
		// Embedding goes straight to the adapter, not into the attachment list. A null cid is
		// passed through, and the adapter supplies the returned string.
		return _senderAdapter.onEmbed(attachment, attachment.getName(), cid);
	}

	public String embed(URL url, String name) throws Exception {
		return embed(url, name, null);
	}

	public String embed(URL url, String name, String cid) throws Exception {
		AbstractMsgAttachment ama = new UrlMsgAttachment(name, url, null);
		return embed(ama, cid);
	}

	public String embed(byte[] buf, String name) throws Exception {
		return embed(buf, 0, buf.length, name, null);
	}

	public String embed(byte[] buf, int offset, int len, String name,
			String cid) throws Exception {
		AbstractMsgAttachment ama = new ByteArrayMsgAttachment(name, buf,
				offset, len, null);
		return embed(ama, cid);
	}

	public String send() throws Exception {
		// To is always passed, even when empty. Cc, bcc, attachments and headers are passed only
		// when non-empty. Nothing is cleared, so a second send repeats them.
		_senderAdapter.onSetTo(_toList);
		if (_ccList.size() > 0)
			_senderAdapter.onSetCc(_ccList);
		if (_bccList.size() > 0)
			_senderAdapter.onSetBcc(_bccList);
		if (_attList.size() > 0)
			_senderAdapter.onSetAttachment(_attList);
		if (_header.size() > 0)
			_senderAdapter.onSetHeader(_header);
		return _senderAdapter.doSend();
	}
}
