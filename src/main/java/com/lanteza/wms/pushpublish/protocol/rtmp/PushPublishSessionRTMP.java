/*
 * Session type for RTMP pushes; getPushPublishRTMP returns the publisher as a PushPublishRTMP, or
 * null when none is set or it is of another class.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSession;

/**
 * Push publish session of an RTMP publisher
 */
public class PushPublishSessionRTMP extends PushPublishSession
{
	public PushPublishSessionRTMP()
	{
		super();
	}

	public PushPublishRTMP getPushPublishRTMP()
	{
		return (pushPublishImpl instanceof PushPublishRTMP) ? (PushPublishRTMP)pushPublishImpl : null;
	}
}
