package com.lanteza.wms.protocol.wowz;

/**
 * Outcome of handling a WOWZ message: ACTION_NONE, ACTION_REPLY or ACTION_CLOSE, with a description.
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_NONE = 0;
	public static final int ACTION_REPLY = 1;
	public static final int ACTION_CLOSE = 2;

	public int action = ACTION_NONE;
	public String description = null;
	public WOWZProtocolMsgBase reply = null;

	/**
	 * Defaults to ACTION_NONE with no description and no reply.
	 */
	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
