/*
 * Holds advanced media cache settings from the same XML file as MediaCacheConfig. Each field is
 * tied to an XPath and to a section and name through WMSXMLAdvSetting. subConstructor registers
 * one extra XPath for undocumented properties. getObjectFromREST fetches an instance, optionally
 * with a query string.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheAdv")
@WMSConfig(restLocation="/v1/{server}/mediacache/adv",
			restVerbs="GET,PUT,POST",
			xmlFilename="MediaCache.xml"
			)
public class MediaCacheConfigAdv extends ConfigBaseAdv
{
	/**
	 * Every field here has XStreamOmitField, so XStream leaves it out; the section and name in
	 * WMSXMLAdvSetting mark it as an advanced setting.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="gcFrequency")
	@WMSXMLVariable(xpath="/Root/MediaCache/GCFrequency/text()")
	protected int gcFrequency;

	/**
	 * As a primitive boolean, this field is false until something assigns it.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="onStartReloadCache")
	@WMSXMLVariable(xpath="/Root/MediaCache/OnStartReloadCache/text()")
	protected boolean onStartReloadCache;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="onStartReloadCacheVerifySource")
	@WMSXMLVariable(xpath="/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
	protected boolean onStartReloadCacheVerifySource;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="addFileExtensionIfNeeded")
	@WMSXMLVariable(xpath="/Root/MediaCache/AddFileExtensionIfNeeded/text()")
	protected boolean addFileExtensionIfNeeded;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="urlEscapeStreamNameSpaces")
	@WMSXMLVariable(xpath="/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
	protected boolean urlEscapeStreamNameSpaces;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="urlEscapeStreamNameAll")
	@WMSXMLVariable(xpath="/Root/MediaCache/URLEscapeStreamNameAll/text()")
	protected boolean urlEscapeStreamNameAll;

	public MediaCacheConfigAdv()
	{
		super();
		initUrl();
	}
	
	@Override
	protected void subConstructor(boolean pullDefaults) {
		super.subConstructor(pullDefaults);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.lastIndexOf(" B~}g;XssqxYz\u007fu{", 51-4));
	}

	public int getGcFrequency() {
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency) {
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
    /**
     * Adds no checks of its own; warnings and validity come from ConfigBaseAdv.
     */
    @Override
	public boolean hasWarnings()
    {
    	return super.hasWarnings();
    }
    
    @Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}    

    public static MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity security)
    {
		return (MediaCacheConfigAdv) getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, security);
    }
    
    /**
     * The query is appended only when it is non-null and non-empty, so "a=1" gives the base URL
     * followed by "?a=1". A null or empty query fetches the plain URL, the same as the
     * one-argument overload.
     */
    public static MediaCacheConfigAdv getObjectFromREST(String queryString, WMSClientSecurity security)
    {
    	String urlStr = getUrl(MediaCacheConfigAdv.class);
    	if(queryString!=null && !queryString.isEmpty())
    		urlStr+="?"+queryString;

    	return (MediaCacheConfigAdv) getObjectFromREST(urlStr, MediaCacheConfigAdv.class, security);
    }
}
