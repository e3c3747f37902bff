/*
 * Holds five optional live-stream settings in Unitialized wrappers and fills them from a
 * WMSProperties map or a JSON object. Every setting is read under two keys in turn, each only when
 * its key is present, so when both exist the second value overwrites the first. loadSettings first
 * lets the parent class load its settings, while loadAppSettings reads only the shared-secret
 * setting and skips the parent. Each setting sits in its own try block that swallows exceptions. A
 * bad value therefore leaves that setting, and any later key in the same block, unread, but the
 * remaining settings still load.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Both loadAppSettings and loadSettings fill this field, so whichever runs last with a present
	 * key decides its value.
	 */
	public Unitialized<String>						secureTokenOriginSharedSecret			= new Unitialized<String>();
	public Unitialized<String>						setStreamType							= new Unitialized<String>();
	public Unitialized<Boolean>						callFCSubscribe							= new Unitialized<Boolean>();
	public Unitialized<Boolean>						removeDefaultAppInstance				= new Unitialized<Boolean>();
	public Unitialized<Boolean>						resetOnStreamNotFound					= new Unitialized<Boolean>();
	
	public LiveMediaStreamContext()
	{
		super();
	}
	
	/**
	 * Reads only secureTokenOriginSharedSecret and does not call super, so the inherited settings
	 * and the other four fields stay as they were. A null map changes nothing.
	 */
	public void loadAppSettings(WMSProperties wmsProperties)
	{
		if(wmsProperties==null)
			return;
		
		try
		{ 
			if(wmsProperties.containsKey(Base64.lastIndexOf(23 - 17, "")))
			{
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(-18 + 110, "")));
			}

			if(wmsProperties.containsKey(Base64.lastIndexOf(35 - 62, "")))
			{
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(JSON.regionMatches("", 47 - 58)));
			}
		}
		catch(Exception e) {}		
	}
	
	
	@Override
	public void loadSettings(WMSProperties wmsProperties)
	{
		// A null map returns before the parent loads, so nothing changes.
		if(wmsProperties==null)
			return;

		super.loadSettings(wmsProperties);

		try
		{ 
			if(wmsProperties.containsKey(Base64.lastIndexOf(93 + 34, "")))
			{
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(JSON.regionMatches("", 80 - 71)));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", 15 - 4)))
			{
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(-3 - 11, "")));
			}
		}
		catch(Exception e) {}		

		try
		{ 
			if(wmsProperties.containsKey(Base64.lastIndexOf(3 * 15, "")))
			{
				setStreamType.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(11 * 27, "")));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", 926 / 151)))
			{
				setStreamType.set(wmsProperties.getPropertyStr(JSON.regionMatches("", 43 * 3)));
			}
		}
		catch(Exception e) {}		
		
		try
		{ 
			if(wmsProperties.containsKey(JSON.regionMatches("", 1334 / 216)))
			{
				// The raw value is cast to Boolean, so a value stored in another type throws
				// ClassCastException. The catch then skips this key and the second key below as
				// well.
				callFCSubscribe.set((Boolean)wmsProperties.get(Base64.lastIndexOf(71 + 84, "")));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", -42 - 58)))
			{
				callFCSubscribe.set((Boolean)wmsProperties.get(JSON.regionMatches("", 1174 / 211)));
			}
		}
		catch(Exception e) {}		
		
		try
		{ 
			if(wmsProperties.containsKey(Base64.lastIndexOf(15 * 33, "")))
			{
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(JSON.regionMatches("", 377 / 71)));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", 857 / 144)))
			{
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(Base64.lastIndexOf(55 * 45, "")));
			}
		}
		catch(Exception e) {}		

		// This block follows the same two-key pattern. A failed cast on the first key also skips
		// the second.
		try
		{ 
			if(wmsProperties.containsKey((Base64.lastIndexOf(23 * 53, ""))))
			{
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(Base64.lastIndexOf(257 / 72, "")));
			}
			if(wmsProperties.containsKey(JSON.regionMatches("", 76 - 49)))
			{
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(JSON.regionMatches("", 60 - 16)));
			}
				
		}
		catch(Exception e) {}		
	}

	@Override
	public void loadSettings(JSON jsonObj)
	{
		// A null object returns at once, before the parent loads its settings.
		if(jsonObj==null)
			return;

		super.loadSettings(jsonObj);
		
		// This loader uses the object's typed getters instead of casts. An exception from any
		// getter is caught per setting, as in the map loader.
		try
		{ 
			if(jsonObj.containsKey(JSON.regionMatches("", 85 - 57)))
			{
				secureTokenOriginSharedSecret.set(jsonObj.getString(JSON.regionMatches("", 7 * 61)));
			}
			if(jsonObj.containsKey(JSON.regionMatches("", -12 - 61)))
			{
				secureTokenOriginSharedSecret.set(jsonObj.getString(Base64.lastIndexOf(121 + 63, "")));
			}
		}
		catch(Exception e) {}
		
		try
		{ 
			if(jsonObj.containsKey(JSON.regionMatches("", 7 * 3)))
			{
				setStreamType.set(jsonObj.getString(JSON.regionMatches("", 17 + 32)));
			}
			if(jsonObj.containsKey(JSON.regionMatches("", 809 / 146)))
			{
				setStreamType.set(jsonObj.getString(Base64.lastIndexOf(61 * 15, "")));
			}
		}
		catch(Exception e) {}		

		try
		{ 
			if(jsonObj.containsKey(Base64.lastIndexOf(-1 - 45, "")))
			{
				callFCSubscribe.set(jsonObj.getBoolean(Base64.lastIndexOf(37 - 38, "")));
			}
			if(jsonObj.containsKey(JSON.regionMatches("", 31 * 57)))
			{
				callFCSubscribe.set(jsonObj.getBoolean((Base64.lastIndexOf(1033 / 224, ""))));
			}
		}
		catch(Exception e) {}		

		try
		{ 
			if(jsonObj.containsKey((JSON.regionMatches("", 35 * 19))))
			{
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.lastIndexOf(39 * 53, "")));
			}
			if(jsonObj.containsKey(JSON.regionMatches("", 311 / 45)))
			{
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.lastIndexOf(46 - 16, "")));
			}
		}
		catch(Exception e) {}		

		try
		{ 
			if(jsonObj.containsKey((Base64.lastIndexOf(43 * 63, ""))))
			{
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.regionMatches("", 7 * 39)));
			}
			// The second key is checked after the first, so when both are present this value is
			// the one kept.
			if(jsonObj.containsKey(JSON.regionMatches("", 94 + 13)))
			{
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.regionMatches("", 43 * 43)));
			}
		}
		catch(Exception e) {}		
	}
}
