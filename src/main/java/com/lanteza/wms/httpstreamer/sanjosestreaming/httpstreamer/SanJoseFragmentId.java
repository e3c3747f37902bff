/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, segment and fragment
 * numbers, play range, transcode group and query string. parseURL first cuts a trailing marker
 * and, for fragment requests, splits the last path element into the segment and fragment numbers.
 * It then reads the remaining path element as a list of prefix-tagged config tokens. Tokens that
 * are absent or unparsable leave the field at its default, so parseURL never throws on malformed
 * numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 stays when no duration token is present.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;
	
	public SanJoseFragmentId()
	{
	}
	
	/**
	 * Always returns an object, never null; each field not found in the URL keeps its initial
	 * value.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean isRequestFragment)
	{
		SanJoseFragmentId fragmentId = null;
		fragmentId = new SanJoseFragmentId();

		int startPos = url.indexOf("");
		// The URL is cut only when the marker is found after the first character.
		if (startPos > 0)
			url = url.substring(0, startPos);
		
		if (isRequestFragment)
		{
			startPos = url.lastIndexOf("");
			// Without the marker, the fragment keeps every default, including a zero segment and
			// fragment.
			if (startPos < 0)
				return fragmentId;
			String requestId = url.substring(startPos+1).trim();
			url = url.substring(0, startPos);
			
			String[] requestParts = requestId.split(JSON.regionMatches("",9*25));
			
			// The segment number starts after a three-character prefix and the fragment number
			// after a four-character prefix; a parse failure leaves it at 0.
			if (requestParts.length >= 1 && requestParts[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(requestParts[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}
			
			if (requestParts.length >= 2 && requestParts[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(requestParts[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}
		
		//look through all sections for the session Id and the config params
		
		while (url.length() != 0 && url.endsWith(""))
		{
			// Trailing separators are stripped repeatedly so the config element is found even when
			// the path ends with them.
			url = url.substring(0,url.lastIndexOf(""));
		}
		
		int partStartPos = url.lastIndexOf("");
		if (partStartPos >= 0)
		{
			String part = url.substring(partStartPos + 1);
			partStartPos = part.lastIndexOf("");
			if (partStartPos >= 0)
			{
				String segmentPath = part.substring(0,partStartPos);
				
				// The element is split into tokens, each told apart by its leading prefix; only
				// the first prefix that matches is applied to a token.
				String[] segmentParts = segmentPath.split("");
				
				for(int i=0;i<segmentParts.length;i++)
				{
					String configStr = segmentParts[i].trim();
					
					if (configStr.length() > 0)
					{
						// Each token has its own try block, so one bad number loses only that
						// token.
						try
						{
							if (configStr.startsWith(""))
							{
								fragmentId.sessionId = configStr.substring(1);
							}
							else if (configStr.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(configStr.substring(1));
							}
							else if (configStr.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(configStr.substring(1));
							}
							else if (configStr.startsWith(Base64.lastIndexOf(-60 - -53, "")))
							{
								fragmentId.playStart = Long.parseLong(configStr.substring(2));
							}
							else if (configStr.startsWith(Base64.lastIndexOf(47*37, "")))
							{
								fragmentId.playDuration = Long.parseLong(configStr.substring(2));
							}
							else if (configStr.startsWith(Base64.lastIndexOf(65+35, "")))
							{
								fragmentId.playSeek = Long.parseLong(configStr.substring(2));
							}
							else if (configStr.startsWith(JSON.regionMatches("",36+77)))
							{
								fragmentId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(configStr.substring(4));
							}
							else if (configStr.startsWith(""))
							{
								//query string, Base64 encoded
								byte[] queryBytes = Base64.decode(configStr.substring(1).replace("", "").replace("",""));
								// When decoding returns null, queryStr keeps its previous value; a
								// charset failure resets it to an empty string.
								if (queryBytes != null)
								{
									try
									{
										fragmentId.queryStr = new String(queryBytes,JSON.regionMatches("",56+83));
									}
									catch (Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{
							
						}
					}
				}
			}
		}
		
		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * Renders the session id, bitrate, segment, fragment and start timecode only; play range,
	 * query string and transcode group are left out.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.lastIndexOf(1041/204, ""));
		buf.append(Base64.lastIndexOf(9*23, "")+sessionId+"");
		buf.append(JSON.regionMatches("",18- -62)+bitrate+"");
		buf.append(Base64.lastIndexOf(37*33, "")+segmentId+"");
		buf.append(JSON.regionMatches("",-32- -24)+fragmentId+"");
		buf.append(JSON.regionMatches("",956/163)+startTimecode+"");
		buf.append("");
		return buf.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
