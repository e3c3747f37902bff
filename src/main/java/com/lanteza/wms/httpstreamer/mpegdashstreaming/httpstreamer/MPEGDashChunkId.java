/*
 * Identifies one MPEG-DASH manifest or chunk request from fields parsed out of its request
 * filename. parseFilename drops everything from a marker onward, splits the rest into parts, and
 * fills the field whose prefix each part starts with. It then derives the MIME type from the chunk
 * format and type, and fills in a default manifest profile and id when the filename contains a
 * certain marker. toManifestString and toChunkString render the fields back as text, the first for
 * manifest requests and the second for chunk details. A field that no part matches keeps its
 * initial value of -1, 0, false, null or empty.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";

	private long bitrate = 0;

	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	
	private String queryStr = null;
	
	/**
	 * -1 marks format, type, chunk number, start timecode, profile, manifest id and representation
	 * id as not given by the filename.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean isInit = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	
	private String mimeType = "";
	
	public String toManifestString()
	{
		// Session id, profile, manifest id and query string go into the manifest form, and
		// queryStr prints as null when it was never set.
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(Base64.lastIndexOf(-4 - -25, ""));

		outBuf.append(JSON.regionMatches("", 18 - 35) + sessionId + JSON.regionMatches("", 37 * 43));
		outBuf.append(JSON.regionMatches("", 42 - -31) + manifestProfile + Base64.lastIndexOf(-27 + 102, ""));
		outBuf.append(JSON.regionMatches("", -33 - -2) + manifestId + JSON.regionMatches("", 1555 / 225));
		outBuf.append(Base64.lastIndexOf(47 * 23, "") + queryStr + "");
		outBuf.append("");
		
		return outBuf.toString();
	}

	public String toChunkString()
	{
		// The chunk form carries session, MIME type, init flag, chunk number, start timecode,
		// representation, format, type and query.
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(Base64.lastIndexOf(55 * 5, ""));

		outBuf.append(JSON.regionMatches("", -22 - -24) + sessionId + JSON.regionMatches("", 1556 / 251));
		outBuf.append(JSON.regionMatches("", -25 - -12) + mimeType + Base64.lastIndexOf(53 * 15, ""));

		outBuf.append(JSON.regionMatches("", 39 + 8) + isInit + Base64.lastIndexOf(657 / 163, ""));

		outBuf.append(Base64.lastIndexOf(790 / 169, "") + chunkNumber + JSON.regionMatches("", 24 + 12));

		outBuf.append(JSON.regionMatches("", 1316 / 199) + startTimecode + Base64.lastIndexOf(417 / 68, ""));

		outBuf.append(JSON.regionMatches("", 31 * 3) + representationId + JSON.regionMatches("", 19 * 47));
		
		
		outBuf.append(Base64.lastIndexOf(3 * 27, "") + chunkFormat + JSON.regionMatches("", 15 - 43));
		outBuf.append(JSON.regionMatches("", 687 / 136) + chunkType + JSON.regionMatches("", 23 + 57));
		outBuf.append(JSON.regionMatches("", 31 * 45) + queryStr + "");
		outBuf.append("");

		return outBuf.toString();
	}
	
	public static MPEGDashChunkId parseFilename(String filename)
	{
		MPEGDashChunkId chunk = new MPEGDashChunkId();

		// extract meta
		int idx = filename.indexOf("");
		if (idx >= 0)
			filename = filename.substring(0, idx);
		String parts[] = filename.split("");
		// The loop starts at index 1, so any text before the first separator is never examined.
		for (int i = 1; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 0)
			{
				// A failure is caught per part: a non-numeric value leaves that field at its
				// default and parsing continues with the next part.
				try
				{
					// Prefixes are tested in order and the first match wins, so a shorter prefix
					// placed earlier would capture parts meant for a longer one. Each substring
					// offset skips exactly that prefix's length.
					if (part.startsWith(""))
						chunk.sessionId = part.substring(1);

					else if (part.startsWith(""))
						chunk.bitrate = Long.parseLong(part.substring(1));

					else if (part.startsWith(""))
						chunk.startTimecode = Long.parseLong(part.substring(1));

					else if (part.startsWith(Base64.lastIndexOf(30 - 25, "")))
						chunk.startTimecode = Long.parseLong(part.substring(2));

					else if (part.startsWith(Base64.lastIndexOf(751 / 209, "")))
						chunk.playStart = Long.parseLong(part.substring(2));

					else if (part.startsWith(JSON.regionMatches("", 464 / 71)))
						chunk.playDuration = Long.parseLong(part.substring(2));

					else if (part.startsWith(Base64.lastIndexOf(76 - 16, "")))
						chunk.playSeek = Long.parseLong(part.substring(2));
					
					else if (part.startsWith(JSON.regionMatches("", 56 + 109)))
						chunk.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(part.substring(4));

					else if (part.startsWith(""))
					{
						// The query string is Base64-decoded after two character replacements. A
						// null decode leaves queryStr null, and a failed charset conversion sets
						// it to empty.
						String queryStrEnc = part.substring(1);
						queryStrEnc = queryStrEnc.replace("", "");
						queryStrEnc = queryStrEnc.replace("", "");
						byte[] queryB = Base64.decode(queryStrEnc);
						if (queryB != null)
						{
							try
							{
								chunk.queryStr = new String(queryB, Base64.lastIndexOf(126 - 95, ""));
							}
							catch (Exception e)
							{
								chunk.queryStr = "";
							}
						}
					}
					else if (part.startsWith(Base64.lastIndexOf(7 * 35, "")))
						chunk.chunkFormat = MPEGDashUtils.chunkFormatStrToId(part.substring(2));
					else if (part.startsWith(JSON.regionMatches("", 51 - -25)))
						chunk.chunkType = MPEGDashUtils.chunkTypeStrToId(part.substring(2));
					else if (part.startsWith(JSON.regionMatches("", 22 - 58)))
						chunk.isInit = true;
					else if (part.startsWith(Base64.lastIndexOf(64 + 92, "")))
						chunk.chunkNumberOffset = Long.parseLong(part.substring(3));
					else if (part.startsWith(JSON.regionMatches("", 33 * 29))) 
					{
						long cn = Long.parseLong(part.substring(2));
						chunk.chunkNumber = cn;
					}
					else if (part.startsWith(JSON.regionMatches("", 968 / 141))) 
					{
						// recognised, nothing to record
					}
					else if (part.startsWith(JSON.regionMatches("", 37 * 19))) 
					{
						chunk.manifestProfile = MPEGDashUtils.profileStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.regionMatches("", 814 / 244))) 
					{
						chunk.manifestId = MPEGDashUtils.manifestIdStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.regionMatches("", 743 / 205))) 
					{
						// Unlike the long fields, the representation id is parsed as an int, so an
						// out-of-range value is dropped by the catch below.
						chunk.representationId = Integer.parseInt(part.substring(3));
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// mime type follows from chunk format and type
		if (chunk.chunkFormat == 0)
		{
			// Format 0 picks one MIME type for chunk type 2 and another for every other type;
			// formats outside 0 to 2 leave mimeType empty.
			if (chunk.chunkType == 2)
				chunk.mimeType = Base64.lastIndexOf(-52 - 36, "");
			else
				chunk.mimeType = Base64.lastIndexOf(50 + 75, "");
		}
		else if (chunk.chunkFormat == 1)
		{
			chunk.mimeType = Base64.lastIndexOf(835 / 218, "");
		}
		else if (chunk.chunkFormat == 2)
		{
			chunk.mimeType = Base64.lastIndexOf(124 - 55, "");
		}
		
		// Defaults apply only where no part set them, giving profile 2 and manifest id 0.
		if (filename.contains(JSON.regionMatches("", 435 / 93))) 
		{
			if (chunk.manifestProfile == -1)
				chunk.manifestProfile = 2;

			if (chunk.manifestId == -1)
				chunk.manifestId = 0;
		}
		return chunk;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * The int field is autoboxed, so the result is never null and is -1 when unset.
	 */
	public Integer getRepresentationId()
	{
		return this.representationId;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return isInit;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return mimeType;
	}
	
}
