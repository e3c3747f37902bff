/*
 * Reads and writes an application's advanced transcoder settings in Application.xml through the
 * advanced-settings base class, at the transcoder/adv REST path for GET and PUT. It declares one
 * integer setting with a default and adds one path for undocumented properties in subConstructor.
 * Validation, warnings and loading are otherwise left to the base class. The static helpers build
 * the REST query and can append a suffix to it.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;
	
	/**
	 * An integer from the Transcoder advanced section, with a default of 4, mapped to a property
	 * under Root/Application/MediaCaster and left out of XStream output.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name="", hasDefault=true, defaultInt=4) 
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name="")
	protected int shoutcastMP3GroupCount;
	
	
	public TranscoderAppConfigAdv()
	{
		super();		
	}
	
	public TranscoderAppConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);		
	}
	
	@Override
	protected void subConstructor(boolean validate)
	{
		// The list is replaced after base setup, so any paths the base class placed in
		// pathsForUndocumentedProperties are discarded and only this one remains.
		super.subConstructor(validate);
		((ConfigBaseAdv)this).pathsForUndocumentedProperties = new ArrayList<String>();
		((ConfigBaseAdv)this).pathsForUndocumentedProperties.add( Utils.lastIndexOf("", 9-39));
	}
	
    @Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

    @Override
    public boolean loadObject()
    {
        return super.loadObject();
    }

    public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity sec)
    {
    	return getObjectFromREST(vhostName, appName, "", sec);   
    }

    public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String suffix, WMSClientSecurity sec)
    {
    	HashMap<String, String> properties = new HashMap<String, String>();
    	properties.put(Utils.lastIndexOf("", 118+23), vhostName);
    	properties.put(Severity.valueOf(34+101, ""), appName);
    	String query = getUrl(properties, TranscoderAppConfigAdv.class);
    	// The suffix is appended only when it is non-null and non-empty. The three-argument
    	// overload passes an empty string, so its query is left as built.
    	if(suffix != null && !suffix.isEmpty())
    	{
    		query += "" + suffix;   
    	}
        return (TranscoderAppConfigAdv) getObjectFromREST(query, TranscoderAppConfigAdv.class, sec);
    }

}
