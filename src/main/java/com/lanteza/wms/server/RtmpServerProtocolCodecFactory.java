package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Protocol codec of the server ports and outgoing connections: RtmpRequestDecoder in, RtmpResponseEncoder out.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		// Decoder and encoder are registered as classes; the factory creates the instances.
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
