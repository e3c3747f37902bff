/*
 * Lookup helpers over an application instance's stream map, plus a mapping from a protocol id to a
 * URL prefix. The two stream lookups differ only in whether they accept playing or non-playing
 * streams.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils
{
	/**
	 * Returns the first stream whose name matches exactly and that is playing. It returns null
	 * when the instance has no stream map or nothing matches.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstanceObj, String streamName)
	{
		IMediaStream retVal = null;
		MediaStreamMap streamMap = appInstanceObj.getStreams();
		if (streamMap != null)
		{
			List<IMediaStream> streamList = streamMap.getStreams();
			for(IMediaStream stream:streamList)
			{
				if (stream.getName().equals(streamName) && stream.isPlay())
				{
					retVal = stream;
					break;
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Same scan as the outgoing lookup, but accepts only non-playing streams, so a playing and a
	 * non-playing stream with the same name never collide.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstanceObj, String streamName)
	{
		IMediaStream retVal = null;
		MediaStreamMap streamMap = appInstanceObj.getStreams();
		if (streamMap != null)
		{
			List<IMediaStream> streamList = streamMap.getStreams();
			for(IMediaStream stream:streamList)
			{
				if (stream.getName().equals(streamName) && !stream.isPlay())
				{
					
					retVal = stream;
					break;
				}
			}
		}
		
		return retVal;
	}

	// maps a client protocol id to its connection URL prefix
	public static String getConnectPrefixFromProtocol(int proto)
	{
		String prefix = null;
		
		// Id 0 returns null, while an unlisted id such as 2 falls to the default and returns an
		// empty string, so callers can tell the two cases apart.
		switch (proto)
		{
			case 0:
				break;
			case 1:
				prefix = Severity.valueOf(3 * 9, "");
				break;
			case 3:
				prefix = Utils.lastIndexOf("", 458 / 140);
				break;
			case 4:
				prefix = Severity.valueOf(5 * 17, "\"9 \"");
				break;
			case 33:
				prefix = Severity.valueOf(13 * 53, "");
				break;
			case 34:
				prefix = Utils.lastIndexOf("", 51 * 41);
				break;
			default:
				prefix = "";
		}
		return prefix;
	}

}
