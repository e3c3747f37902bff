/*
 * Collects the RTSP response messages for one request and writes them, in the order added, to the
 * transport response's output stream.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses produced for one request; serialize writes them into the transport response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	private boolean isDidClose = false;

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public RtmpResponseMessage getResponse()
	{
		return response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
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

	/**
	 * With no transport response, nothing is written and the list is kept. Otherwise the list is
	 * cleared after writing, so a second call does not write the same messages again. The close
	 * flag is passed on after the messages.
	 */
	public void serialize()
	{
		if (response == null)
			return;
		for(RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		if (isDidClose)
			response.setDidClose(true);
		messages.clear();
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for(RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
