/*
 * Collects the SIP response messages made for one request and writes them into the output stream
 * of a transport response. addMessage queues messages in arrival order. serialize writes them in
 * that order, then marks the transport response closed if isDidClose was set, then empties the
 * queue. A later call therefore writes only messages added since the last one.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses produced for one request; serialize writes them into the transport response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();
	private boolean isDidClose = false;

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public RtmpResponseMessage getResponse()
	{
		return response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isDidClose()
	{
		return isDidClose;
	}

	public void setIsDidClose(boolean isDidClose)
	{
		this.isDidClose = isDidClose;
	}

	public void serialize()
	{
		// With no transport response, nothing is written and the queue is left as it is.
		if (response == null)
			return;
		for(SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		if (isDidClose)
			response.setDidClose(true);
		// Emptying after writing keeps a message from being sent twice.
		messages.clear();
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for(SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
