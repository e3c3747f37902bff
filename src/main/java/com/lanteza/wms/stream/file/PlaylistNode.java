/*
 * Describes one playlist entry: the stream name, extension, query string and URL, a requested play
 * start and length, and a reset mode. Start and stop timecodes use -1 for unknown; isStartTCValid
 * and isStopTCValid test for that, and getDuration relies on both. A boolean sentStreamNotFound is
 * also kept per entry.
 */
package com.lanteza.wms.stream.file;

import java.net.URL;

/**
 * One item of a playlist: the stream to play and its start/length in the file.
 */
public class PlaylistNode
{
	private String name = null;
	/**
	 * Defaults are start 0.0 and length -1.0; no units or meaning of -1.0 are enforced by this
	 * class.
	 */
	private double playStart = 0.0;
	private double playLen = -1.0;
	private int playReset = 0;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	public PlaylistNode()
	{
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	/**
	 * Any value of 0 or more counts as set, so 0 is a valid start timecode.
	 */
	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	/**
	 * @return duration in milliseconds between start and stop timecode (0 if not known yet)
	 */
	public long getDuration()
	{
		// Returns 0 unless both timecodes are 0 or more, and clamps a negative span to 0. Example:
		// start 1000 and stop 4500 give 3500, while start 5000 and stop 4000 give 0.
		if (!isStartTCValid() || !isStopTCValid())
			return 0;
		long duration = stopTC - startTC;
		return duration < 0 ? 0 : duration;
	}
}
