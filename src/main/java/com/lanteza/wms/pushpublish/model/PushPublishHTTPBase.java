/*
 * Base for HTTP push publishers: the constructor sets the type to HTTP, and
 * createPushPublishSession returns a plain PushPublishSession linked back to this publisher.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * Base of the HTTP based push publishers
 */
public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public PushPublishHTTPBase()
	{
		pushPublishType = PUSHPUBLISHTYPE_HTTP;
	}

	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSession();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
}
