package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Lookup of DVR stream managers and helpers for versioned stream names ("name" + VERSION_SEPARATOR + version).
 */
public class DvrStreamManagerUtils
{
	public static final String VERSION_SEPARATOR = ".";

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean create)
	{
		// Any null argument gives null rather than an exception.
		if (appInstance == null || packetizerName == null || streamName == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, create);
		// A packetizer of another kind under that name also gives null.
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager)packetizer;
		return null;
	}

	/**
	 * The store of a versioned stream name in the DVR stream manager of its base stream name.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String versionedStreamName)
	{
		String baseName = parseVersionedStreamForBase(versionedStreamName);
		// create is false, so looking up a store never creates a manager. The store itself is
		// looked up by the full versioned name.
		IDvrStreamManager streamManager = getStreamManager(appInstance, packetizerName, baseName, false);
		if (streamManager == null)
			return null;
		return streamManager.getStreamStore(versionedStreamName);
	}

	public static String createVersionedStreamName(String streamName, int version)
	{
		return streamName + VERSION_SEPARATOR + version;
	}

	/**
	 * The version number of a versioned stream name, -1 if the name has no version.
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return -1;
		int pos = versionedStreamName.lastIndexOf(VERSION_SEPARATOR);
		// A name ending in the separator, such as "cam.", has no version.
		if (pos < 0 || pos + VERSION_SEPARATOR.length() >= versionedStreamName.length())
			return -1;
		String versionStr = versionedStreamName.substring(pos + VERSION_SEPARATOR.length());
		// Only digits are accepted, so a signed suffix like "cam.-1" has no version.
		for (int i = 0; i < versionStr.length(); i++)
		{
			if (!Character.isDigit(versionStr.charAt(i)))
				return -1;
		}
		try
		{
			return Integer.parseInt(versionStr);
		}
		catch (NumberFormatException e)
		{
			// Reached when the digits overflow an int, for example "cam.99999999999".
			return -1;
		}
	}

	/**
	 * The stream name without its version; the name itself if it has no version.
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		if (parseVersionedStreamForVersion(versionedStreamName) < 0)
			return versionedStreamName;
		// Cuts at the last separator only. "cam.2.3" gives "cam.2", while "cam.x" is returned
		// whole.
		return versionedStreamName.substring(0, versionedStreamName.lastIndexOf(VERSION_SEPARATOR));
	}
}
