package com.lanteza.wms.stream.live;

/**
 * Live stream: the packets published into it are received by a LiveReceiver, which hands them on
 * to the live players, packetizers, DVR recorders and transcoders.
 */
public class MediaStreamLive extends MediaStreamLiveAbstract
{
	public MediaStreamLive()
	{
		super();
		// The receiver must exist before init, which calls into it.
		liveReceiver = new LiveReceiver();
	}
}
