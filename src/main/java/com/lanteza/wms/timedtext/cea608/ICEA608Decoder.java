/*
 * Exposes the media stream that a CEA-608 decoder is attached to.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public IMediaStream getStream();
}
