/*
 * Adapts MINA session events to a caster and a data receiver: open and close go to the caster when
 * one is set, an idle session or any exception closes the session, and received messages reach the
 * receiver as ByteBuffers.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	protected IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public IMediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public IMediaCasterDataReceiver getDataReceiver()
	{
		return dataReceiver;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		if (mediaCaster != null)
			mediaCaster.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		if (mediaCaster != null)
			mediaCaster.sessionClosed(session);
	}

	/**
	 * Any idle status closes the session, whichever side went idle.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		session.close();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (dataReceiver == null)
			return;

		// A ByteBuffer is passed as it is; a message of any other type is dropped.
		if (message instanceof ByteBuffer)
			dataReceiver.onData((ByteBuffer)message);
		else if (message instanceof MediaCasterMessage)
		{
			// Wrapping shares the array with the message and does not copy it.
			byte[] data = ((MediaCasterMessage)message).getMessage();
			if (data != null)
				dataReceiver.onData(ByteBuffer.wrap(data));
		}
	}
}
