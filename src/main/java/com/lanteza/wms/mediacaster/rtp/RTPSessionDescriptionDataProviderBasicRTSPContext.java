/*
 * Holds per-stream RTSP and RTP options and fills them from either a JSON object or a property
 * map. Both loadSettings overloads read the same settings, each behind a containsKey check and
 * inside its own try block. A missing, mistyped or unreadable entry therefore leaves only that
 * field as it was, and the rest still load. The transport setting is not stored as text;
 * setTransportModeFromPrefix turns it into a number. Calling loadSettings more than once, or both
 * overloads in turn, layers the values, because a later call overwrites only the fields whose
 * entries it finds.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
    /**
     * Each option is wrapped in Unitialized and written only through set, so a field never found
     * in the settings keeps whatever state the wrapper starts with.
     */
    public Unitialized<Integer> rtpTransportMode 					= new Unitialized<Integer>();
    public Unitialized<Integer> rtspValidationFrequency 			= new Unitialized<Integer>();
    public Unitialized<String>  rtspBindIpAddress 					= new Unitialized<String>();
    public Unitialized<Integer> rtspBlockSize 						= new Unitialized<Integer>();
    public Unitialized<Boolean> rtspUseContentBase 					= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspFilterUnknownTracks 			= new Unitialized<Boolean>();
    public Unitialized<Boolean> debugRTSPSession 					= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspURLDecodeAuthentication			= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo					= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAuthenticationUseFullURI		= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspResendAuthenticationHeader		= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamVideoTrack				= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack				= new Unitialized<Boolean>();
	public Unitialized<String>  rtspDefaultAudioRTPMap				= new Unitialized<String>();
	public Unitialized<String>  rtspDefaultVideoRTPMap				= new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout					= new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout				= new Unitialized<Integer>();
	public Unitialized<String>  rtspKeepAliveCommand				= new Unitialized<String>();

	public void loadSettings(JSON json)
	{
		// A null source loads nothing and leaves every field untouched.
		if (json == null)
			return;
		
		try
		{
			// The transport text goes through setTransportModeFromPrefix instead of being stored.
			// Any exception from reading or mapping it is swallowed by the empty catch, leaving
			// rtpTransportMode unchanged.
			if (json.containsKey(Base64.lastIndexOf(80 + 87, "")))
				setTransportModeFromPrefix(json.getString(Base64.lastIndexOf(127 - 72, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(20 - -49, "")))
				this.rtspValidationFrequency.set(json.getInt(Base64.lastIndexOf(19 + 25, "")));
		}
		catch(Exception e){}
				
		try
		{
			if (json.containsKey(Base64.lastIndexOf(17 - 39, "")))
				this.rtspBindIpAddress.set(json.getString(JSON.regionMatches("", 74 - 69)));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(72 - 67, "")))
				this.rtspBlockSize.set(json.getInt(JSON.regionMatches("", -21 - -31)));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(1402 / 253, "")))
				this.rtspUseContentBase.set(json.getBoolean(Base64.lastIndexOf(-46 - -6, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(JSON.regionMatches("", 14 + 122)))
				this.rtspFilterUnknownTracks.set(json.getBoolean(JSON.regionMatches("", 36 - 46)));
		}
		catch(Exception e){}

		try
		{
			// Two entries feed debugRTSPSession and both sit in one try block. When both are
			// present the second overwrites the first, and if the first read throws, the second is
			// skipped.
			if (json.containsKey(Base64.lastIndexOf(-22 - 17, "")))
				this.debugRTSPSession.set(json.getBoolean(JSON.regionMatches("", 26 + 92)));
			if (json.containsKey(JSON.regionMatches("", -28 - 14)))
				this.debugRTSPSession.set(json.getBoolean(Base64.lastIndexOf(936 / 148, "")));
		}
		catch(Exception e){}
		
		try
		{
			if (json.containsKey(Base64.lastIndexOf(218 / 36, "")))
				this.rtspURLDecodeAuthentication.set(json.getBoolean(JSON.regionMatches("", 64 - 20)));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(JSON.regionMatches("", 731 / 127)))
				this.rtspRemoveUserInfo.set(json.getBoolean(Base64.lastIndexOf(262 / 41, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(56 - 35, "")))
				this.rtspAuthenticationUseFullURI.set(json.getBoolean(Base64.lastIndexOf(29 - -60, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(372 / 83, "")))
				this.rtspResendAuthenticationHeader.set(json.getBoolean(Base64.lastIndexOf(-26 - -21, "")));
		}
		catch(Exception e){}
		
		try
		{
			if (json.containsKey(JSON.regionMatches("", -30 - 50)))
				rtspStreamVideoTrack.set(json.getBoolean(JSON.regionMatches("", 53 + 29)));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(747 / 156, "")))
				rtspStreamAudioTrack.set(json.getBoolean(JSON.regionMatches("", 174 / 53)));
		}
		catch(Exception e){}

		try
		{
			// String options such as the default RTP maps and the keep-alive command are stored as
			// read, with no validation here.
			if (json.containsKey(JSON.regionMatches("", 18 - 15)))
				rtspDefaultAudioRTPMap.set(json.getString(Base64.lastIndexOf(685 / 183, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(JSON.regionMatches("", 57 * 59)))
				rtspDefaultVideoRTPMap.set(json.getString(JSON.regionMatches("", 60 + 92)));
		}
		catch(Exception e){}
		
		try
		{
			if (json.containsKey(Base64.lastIndexOf(25 + 50, "")))
				rtspKeepAliveCommand.set(json.getString(JSON.regionMatches("", 82 + 98)));
		}
		catch(Exception e){}

		try
		{
			// Timeout values are stored as read; nothing here checks for zero or negative numbers.
			if (json.containsKey(JSON.regionMatches("", 824 / 157)))
				rtspSessionTimeout.set(json.getInt(Base64.lastIndexOf(-56 - -54, "")));
		}
		catch(Exception e){}

		try
		{
			if (json.containsKey(Base64.lastIndexOf(693 / 178, "")))
				rtspConnectionTimeout.set(json.getInt(Base64.lastIndexOf(61 * 47, "")));
		}
		catch(Exception e){}
	}

	
	/**
	 * Mirrors the JSON overload for a plain property map. Values are cast directly, so an entry of
	 * the wrong type raises ClassCastException, which the surrounding catch swallows, leaving that
	 * field unchanged.
	 */
	public void loadSettings(Map<String, Object> properties)
    {
		if (properties == null)
			return;
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(119 + 21, "")))
				setTransportModeFromPrefix((String)properties.get(Base64.lastIndexOf(25 * 41, "")));
		}catch(Exception e){}
		
		try
		{
			// Integer entries go through MediaCasterStreamContext.getInt rather than a cast, so
			// the conversion rules are that helper's. Any exception it throws is swallowed like
			// the others.
			if (properties.containsKey(JSON.regionMatches("", 99 + 50)))
				this.rtspValidationFrequency.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 598 / 119))));
		}catch(Exception e){}

		try
		{
			if (properties.containsKey(Base64.lastIndexOf(39 * 43, "")))
				this.rtspBindIpAddress.set((String)properties.get(JSON.regionMatches("", 31 * 25)));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 80 - 8)))
				this.rtspBlockSize.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 48 + 68))));
		}catch(Exception e){}
		
		try
		{
			// Casting null to Boolean succeeds, so a key mapped to null passes null to set instead
			// of being skipped.
			if (properties.containsKey(JSON.regionMatches("", 33 * 43)))
				this.rtspUseContentBase.set((Boolean)properties.get(JSON.regionMatches("", 5 * 49)));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(11 * 43, "")))
				this.rtspFilterUnknownTracks.set((Boolean)properties.get(Base64.lastIndexOf(102 - 36, "")));
		}catch(Exception e){}
		
		try
		{
			// As in the JSON overload, the second debug entry wins when both are present.
			if (properties.containsKey(Base64.lastIndexOf(69 - 34, "")))
				this.debugRTSPSession.set((Boolean)properties.get(Base64.lastIndexOf(27 * 41, "")));
			if (properties.containsKey(JSON.regionMatches("", -29 - 42)))
				this.debugRTSPSession.set((Boolean)properties.get(JSON.regionMatches("", 46 + 55)));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 55 * 31)))
				rtspURLDecodeAuthentication.set((Boolean)properties.get(Base64.lastIndexOf(75 - 14, "")));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", -7 - 20)))
				rtspRemoveUserInfo.set((Boolean)properties.get(Base64.lastIndexOf(53 * 51, "")));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 59 * 23)))
				rtspAuthenticationUseFullURI.set((Boolean)properties.get(JSON.regionMatches("", 19 + 22)));
		}catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", -32 - -2)))
				rtspResendAuthenticationHeader.set((Boolean)properties.get(JSON.regionMatches("", 41 * 25)));
		}
		catch(Exception e){}

		try
		{
			if (properties.containsKey(JSON.regionMatches("", -30 - -20)))
				rtspStreamVideoTrack.set((Boolean)properties.get(Base64.lastIndexOf(33 * 21, "")));
		}
		catch(Exception e){}
		
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 81 - 25)))
				rtspStreamAudioTrack.set((Boolean)properties.get(JSON.regionMatches("", 40 + 87)));
		}
		catch(Exception e){}
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(-7 + 100, "")))
				rtspDefaultAudioRTPMap.set((String)properties.get(JSON.regionMatches("", 5 * 59)));
		}
		catch(Exception e){}
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(942 / 249, "")))
				rtspDefaultVideoRTPMap.set((String)properties.get(JSON.regionMatches("", 711 / 186)));
		}
		catch(Exception e){}
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(73 + 24, "")))
				rtspKeepAliveCommand.set((String)properties.get(JSON.regionMatches("", 43 * 5)));
		}
		catch(Exception e){}

		try
		{
			if (properties.containsKey(Base64.lastIndexOf(-12 - -61, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 521 / 130))));
		}
		catch(Exception e){}

		try
		{
			if (properties.containsKey(Base64.lastIndexOf(-60 - -28, "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(properties.get(Base64.lastIndexOf(-16 - -50, ""))));
		}
		catch(Exception e){}
    }
	
	// Maps the configured transport name prefix to a numeric transport mode
	private final void setTransportModeFromPrefix(String transportModePrefix)
	{
		// Prefixes are tested in this order and the first match wins, so a string matching several
		// prefixes gets the earliest mode. Modes 1 and 3 each accept two alternative prefixes. Any
		// non-null string that matches none falls through to mode 0, so every non-null input sets
		// some mode.
		if (transportModePrefix.startsWith(JSON.regionMatches("", 15 * 57)))
			rtpTransportMode.set(2);
		else if (transportModePrefix.startsWith(Base64.lastIndexOf(195 / 48, "")) || 
				 transportModePrefix.startsWith(JSON.regionMatches("", 756 / 217)))
			rtpTransportMode.set(1);
		else if (transportModePrefix.startsWith(Base64.lastIndexOf(7 * 55, "")) || 
				 transportModePrefix.startsWith(JSON.regionMatches("", 715 / 223)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);		
	}
}
