/*
 * Describes one caster type by name, base class, stream type, timeouts and properties, and
 * converts between an id string and its stream name, packetizer and repeater parts.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	// separates stream name, live stream packetizer and live stream repeater in a MediaCaster id string
	public static final String ID_SEPARATOR = "|";

	protected String name = null;
	protected String baseClass = null;
	protected String streamType = null;
	protected String description = null;
	/**
	 * In milliseconds as MediaCasterStreamItem.doWatchdog uses it against
	 * System.currentTimeMillis: an item with no players and no locks is dropped once idle this
	 * long.
	 */
	protected int connectionTimeout = 12000;
	protected int keepAliveTime = 2000;
	protected WMSProperties properties = new WMSProperties();

	public MediaCasterItem()
	{
	}

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	/**
	 * Both separators are written even when one part is null, so the positions stay fixed: ("s",
	 * null, "r") gives "s||r" and ("s", "p", null) gives "s|p|".
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// With neither part set the id is just the stream name, with no separator.
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;

		StringBuilder buf = new StringBuilder();
		buf.append(streamName);
		buf.append(ID_SEPARATOR);
		if (liveStreamPacketizer != null)
			buf.append(liveStreamPacketizer);
		buf.append(ID_SEPARATOR);
		if (liveStreamRepeater != null)
			buf.append(liveStreamRepeater);
		return buf.toString();
	}

	/**
	 * Reverses getIdString: "s||r" gives name "s", packetizer null and repeater "r".
	 */
	public static MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		// A null id gives an empty result whose name is null.
		if (idStr == null)
			return streamId;

		int pos1 = idStr.indexOf(ID_SEPARATOR);
		if (pos1 < 0)
		{
			streamId.setName(idStr);
			return streamId;
		}

		streamId.setName(idStr.substring(0, pos1));
		String rest = idStr.substring(pos1 + ID_SEPARATOR.length());
		int pos2 = rest.indexOf(ID_SEPARATOR);
		// With no second separator everything after the first is the packetizer: "s|p" gives
		// packetizer "p" and no repeater.
		String packetizer = (pos2 < 0) ? rest : rest.substring(0, pos2);
		String repeater = (pos2 < 0) ? null : rest.substring(pos2 + ID_SEPARATOR.length());
		// Empty parts become null, so "s||" parses the same as "s".
		streamId.setLiveStreamPacketizer((packetizer == null || packetizer.length() == 0) ? null : packetizer);
		streamId.setLiveStreamRepeater((repeater == null || repeater.length() == 0) ? null : repeater);
		return streamId;
	}

	/**
	 * Only the stream name survives; a plain name without a separator is returned unchanged.
	 */
	public String idStringToName(String idStr)
	{
		return parseIdString(idStr).getName();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "MediaCasterItem[name:" + name + " baseClass:" + baseClass + " streamType:" + streamType + " connectionTimeout:" + connectionTimeout + " keepAliveTime:" + keepAliveTime + "]";
	}
}
