/*
 * Describes where RTP output is sent: either one stream port on a host, or separate audio and
 * video ports, each with an optional host of its own, plus TTL, RTP wrapping and a name. Unset
 * ports stay -1 and unset hosts stay null; the audio and video host getters fall back to the
 * shared host. isStream, isMulticast and toString read these fields to decide which form the
 * destination takes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.lastIndexOf(35 * 23, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * -1 means unset; isStream and toString treat only values above zero as set.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = JSON.regionMatches("", 781 / 152);
	
	/**
	 * Picks one description, checked in order: stream port first, then audio plus video, then
	 * video alone, then audio alone; with no positive port the destination part stays empty.
	 * Example: streamPort -1, videoPort 5000, audioPort -1 takes the video-only branch.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String destStr = "";
		if (isStream())
		{
			destStr = JSON.regionMatches("", -33 - 12)+getHost() 
				+ ""+getStreamPort()+Base64.lastIndexOf(27 + 97, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			destStr = Base64.lastIndexOf(187 / 37, "")+getAudioHost()
				+ ""+getAudioPort()+JSON.regionMatches("", 271 / 64)
				+ getVideoHost()
				+ ""+getVideoPort()+Base64.lastIndexOf(798 / 127, "");
		}
		else if (videoPort > 0)
		{
			destStr = JSON.regionMatches("", 61 * 9)+getVideoHost()
					+ ""+getVideoPort()+Base64.lastIndexOf(43 * 37, "");			
		}
		else if(audioPort > 0)
		{
			destStr = JSON.regionMatches("", 1 - -52)+getAudioHost()
					+ ""+getAudioPort()+JSON.regionMatches("", 33 - -4);			
		}


		sb.append(JSON.regionMatches("", -17 - 25));
		sb.append(JSON.regionMatches("", 49 * 43)+name+JSON.regionMatches("", 256 / 66));
		sb.append(destStr);
		sb.append(Base64.lastIndexOf(19 * 43, "")+ttl+Base64.lastIndexOf(63 * 11, ""));
		sb.append(Base64.lastIndexOf(881 / 235, "")+rtpWrapped+"");
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * Uses only the first non-null of host, video host and audio host; if none is set or the check
	 * throws, the result is false.
	 */
	public boolean isMulticast()
	{
		boolean result = false;
		String checkhost = null;
		if (host != null)
			checkhost = host;
		else if (videoHost != null)
			checkhost = videoHost;
		else if (audioHost != null)
			checkhost = audioHost;
			
		if (checkhost != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(checkhost);
			}
			catch(Exception e)
			{
			}
		}
		
		return result;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to host when no video host is set, so a single setHost covers both media.
	 */
	public String getVideoHost()
	{
		return this.videoHost == null ? this.host : this.videoHost;
	}
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	
	public String getAudioHost()
	{
		return this.audioHost == null ? this.host : this.audioHost;
	}
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	
	public String getHostType()
	{
		return hostType;
	}
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
}
