/*
 * Exposes the advanced settings of one media cache store in MediaCache.xml as a REST resource that
 * supports GET, PUT and POST, with each setting bound to the MediaCacheStore entry whose Name
 * matches {storeName}. The name-taking constructor and doInit fill the key maps that locate the
 * entry and build the URL. getDefaultConfigBaseAdv always returns a reference instance built with
 * one fixed name. The static getObjectFromREST overloads fetch an instance, with or without a
 * store name appended to the URL.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

//// stores/StoreName/adv
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStoreAdv")
@WMSConfig (
        restLocation        = "/v1/{server}/mediacache/stores/{storeName}/adv",
        restVerbs           = "GET,PUT,POST",
        xmlFilename         = "MediaCache.xml"
        )
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv
{
	// Has no XML binding of its own; it holds the name placed in the string key map, which the
	// {storeName} placeholders resolve against.
	@XStreamOmitField
	public String storeName;
	
	// The folder and file counts are ints; writeRateFillFrequency below is the only long setting.
	@XStreamOmitField
	@WMSXMLAdvSetting (sectionName = "MediaCacheStore", name = "level1FolderCount")
	@WMSXMLVariable   (xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	public int level1FolderCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting (sectionName = "MediaCacheStore", name = "level2FolderCount")
	@WMSXMLVariable   (xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	public int level2FolderCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting (sectionName = "MediaCacheStore", name = "fileCount")
	@WMSXMLVariable   (xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	public int fileCount;

	@XStreamOmitField
	@WMSXMLAdvSetting (sectionName = "MediaCacheStore", name = "writeRateFillFrequency")
	@WMSXMLVariable   (xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	public long writeRateFillFrequency;
	
	public MediaCacheStoreConfigAdv()
	{
		
	}
	
	public MediaCacheStoreConfigAdv(String storeName)
	{
		this.storeName = storeName;
		// Same order as the source variant: register the field key, map the store name, then build
		// the URL once both maps are filled.
		String key = Severity.valueOf(-85 + 124, "");
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Utils.lastIndexOf("", 55 - -58), this.storeName);
		
		initUrl();
	}
	
	@Override
    protected void doInit() throws ResourceException
    {
		super.doInit();
		// The superclass initialisation runs first, then the store name is taken from the request
		// into the string key map.
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 9 * 37));
	}
		
	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(long writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	
	@Override
    protected void subConstructor(boolean b)
    {
        super.subConstructor(b);

        // used to allow certain xml elements that do not translate to rest fields to be ignored
        super.pathsForUndocumentedProperties = new ArrayList<String>();
        // Replaces whatever list super.subConstructor set with a fresh list holding exactly one
        // path.
        super.pathsForUndocumentedProperties.add(Utils.lastIndexOf("", 51 + 112));
    }
	
	@Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }
	
	@Override
    public boolean isValid(final ConstraintValidatorContext context)
    {
        return super.isValid(context);
    }
    
    @Override
    protected ConfigBaseAdv getDefaultConfigBaseAdv()
    {
    	// Unlike the source variant, this ignores the superclass default and this instance's
    	// values, and always builds the default from one fixed name.
    	return new MediaCacheStoreConfigAdv(Severity.valueOf(6 - -24, ""));
    }
    
    /***********************
    *
    *
    *      Static accessors
    *
    ************************/


   public static MediaCacheStoreConfigAdv getObjectFromREST(String server, WMSClientSecurity clientSecurity)
   {
       // Fetches from the class URL without a store name.
       return (MediaCacheStoreConfigAdv)getObjectFromREST(getUrl(Utils.lastIndexOf("", 114 + 121), server, MediaCacheStoreConfigAdv.class), MediaCacheStoreConfigAdv.class, clientSecurity);
   }

   public static MediaCacheStoreConfigAdv getObjectFromREST(String server, String storeName, WMSClientSecurity clientSecurity)
   {
       String url = getUrl(Severity.valueOf(62 + 42, ""), server, MediaCacheStoreConfigAdv.class);
       // A null or empty storeName leaves the base URL unchanged; otherwise the name is appended
       // with no separator added here.
       if (storeName != null && !storeName.isEmpty())
           url += "" + storeName;
       return (MediaCacheStoreConfigAdv)getObjectFromREST(url, MediaCacheStoreConfigAdv.class, clientSecurity);
   }
}
