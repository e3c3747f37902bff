/*
 * Plain holder pairing a publisher with its stream and profile name; while no publisher is set,
 * getType falls back to unknown and getContextStr to an empty string.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A push publish session: the publisher implementation, its source stream and profile
 */
public class PushPublishSession implements IPushPublishSession
{
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;

	public PushPublishSession()
	{
	}

	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public int getType()
	{
		return (pushPublishImpl == null) ? IPushPublish.PUSHPUBLISHTYPE_UNKNOWN : pushPublishImpl.getPushPublishType();
	}

	public String getContextStr()
	{
		String contextStr = (pushPublishImpl == null) ? "" : pushPublishImpl.getContextStr();
		// Example: profile "p" with publisher context "h:1935/s" yields "p:h:1935/s"; without a
		// publisher it yields "p:".
		if (profile != null)
			contextStr = profile + ":" + contextStr;
		return contextStr;
	}
}
