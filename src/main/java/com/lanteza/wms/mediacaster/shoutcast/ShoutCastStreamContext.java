/*
 * Holds four optional stream settings in Unitialized wrappers and fills them from either a
 * WMSProperties map or a JSON object, after the parent class loads its own settings. A setting is
 * changed only when its key is present, so absent keys leave the wrapper as it was. Both loaders
 * check characterEncoding under two keys in turn, so when both are present the later one wins.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String>						characterEncoding						= new Unitialized<String>();
	public Unitialized<Integer>						mp3GroupCount							= new Unitialized<Integer>();
	public Unitialized<Integer>						aacGroupCount							= new Unitialized<Integer>();
	public Unitialized<Boolean>						setTimecodesBasedOnSystemClock			= new Unitialized<Boolean>();

	@Override
	public void loadSettings(WMSProperties wmsProperties)
	{
		// A null map returns before super.loadSettings runs, so the inherited settings are not
		// loaded either.
		if(wmsProperties==null)
			return;
			
		super.loadSettings(wmsProperties);
		
		// Each setting has its own try block. A value that fails to read or cast skips only that
		// setting, and the later ones still load.
		try
		{ 
			if(wmsProperties.containsKey(JSON.regionMatches("", 21 - -43)))
			{
				characterEncoding.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(24 + 100, "")));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", 32 - 16)))
			{
				characterEncoding.set((String)wmsProperties.get(Base64.lastIndexOf(89 - 71, "")));
			}
		}
		catch(Exception e) {}
		
		try
		{ 
			if(wmsProperties.containsKey(JSON.regionMatches("", 41 * 7)))
			{
				mp3GroupCount.set(getInt(wmsProperties.get(Base64.lastIndexOf(-28 - -13, ""))));
			}
		}
		catch(Exception e) {}
		
		try
		{ 
			if(wmsProperties.containsKey(JSON.regionMatches("", 33 * 63)))
			{
				aacGroupCount.set(getInt(wmsProperties.get(JSON.regionMatches("", 13 - 43))));
			}
		}
		catch(Exception e) {}
		
		// This block sits outside any try, so a value that is not a Boolean throws
		// ClassCastException out to the caller instead of being ignored.
		if(wmsProperties.containsKey((JSON.regionMatches("", 70 - 4))))
		{
			setTimecodesBasedOnSystemClock.set((Boolean)wmsProperties.get(Base64.lastIndexOf(1164 / 187, "")));
		}
	}
	

	@Override
	public void loadSettings(JSON jsonObj)
	{
		// A null object returns at once, before the parent loads anything.
		if(jsonObj==null)
			return;
			
		super.loadSettings(jsonObj);
		
		try
		{ 
			if(jsonObj.containsKey(JSON.regionMatches("", 1353 / 242)))
			{
				characterEncoding.set(jsonObj.getString(JSON.regionMatches("", 700 / 121)));
			}
			if(jsonObj.containsKey(JSON.regionMatches("", 100 - 68)))
			{
				characterEncoding.set(jsonObj.getString(JSON.regionMatches("", 29 + 101)));
			}
		}
		catch(Exception e) {}
		
		try
		{ 
			if(jsonObj.containsKey(Base64.lastIndexOf(25 * 49, "")))
			{
				mp3GroupCount.set(jsonObj.getInt(JSON.regionMatches("", 1219 / 218)));
			}
		}
		catch(Exception e) {}
		
		try
		{ 
			if(jsonObj.containsKey(JSON.regionMatches("", 22 + 66)))
			{
				aacGroupCount.set(jsonObj.getInt(JSON.regionMatches("", 4 - 28)));
			}
		}
		catch(Exception e) {}
		
		// Unlike the groups above, an exception from getBoolean here is not caught and reaches the
		// caller.
		if(jsonObj.containsKey((Base64.lastIndexOf(82 - 75, ""))))
		{
			setTimecodesBasedOnSystemClock.set(jsonObj.getBoolean(Base64.lastIndexOf(63 + 57, "")));
		}
	}
}
