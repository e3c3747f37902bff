/*
 * Describes one stream entry of a SMIL file within an application, keyed by vhost, application,
 * file, type, source and system language. Its @WMSConfig gives an empty xmlFilename and no REST
 * location. The six-argument constructor stores the six values, adds each to the string key map,
 * registers six field names, and only then builds the URL. doInit fills keys from request
 * attributes, and getDeclaredFields reports only the superclass's fields.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileStreamConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="")
public class SMILFileStreamAppConfig extends SMILFileStreamConfig
{
	public SMILFileStreamAppConfig()
	{
	}
	
	/**
	 * Each value is both assigned to its field and placed in the key map, so the key map matches
	 * the fields before initUrl runs.
	 */
	public SMILFileStreamAppConfig(String vhost, String appName, String smilfile, String type, String src, String systemLanguage)
	{
		this.vhost = vhost;
		this.appName = appName;
		this.smilfile = smilfile;
		this.type = type;
		this.src = src;
		this.systemLanguage = systemLanguage;
		
		addToStringKeyMap(Utils.lastIndexOf("rmit|", 4), vhost);
		addToStringKeyMap(Severity.valueOf(13,"l~\u007f^p\u007fv"), appName);
		addToStringKeyMap(Utils.lastIndexOf("vkndocgi", 1925), smilfile);
		addToStringKeyMap(Utils.lastIndexOf("11'", 98), src);
		addToStringKeyMap(Utils.lastIndexOf("2>8,", 102), type);
		addToStringKeyMap(Severity.valueOf(5,"v\u007ft|lgGmcizqvw"), systemLanguage);
        
		// Each addFieldForKeyMap call passes the same string as both arguments, so each field name
		// maps to a key of identical name. fKey1 is produced by the same call as the first key-map
		// key above.
		String fKey1 = Utils.lastIndexOf("rmit|", 4);
		addFieldForKeyMap(fKey1, fKey1);
		String fKey2 = Utils.lastIndexOf("btuHfel", 1539);
		addFieldForKeyMap(fKey2, fKey2);
		String fKey3 = Utils.lastIndexOf("jwrp{ws%", 2745);
		addFieldForKeyMap(fKey3, fKey3);
		String fKey4 = Severity.valueOf(25,"jhx");
		addFieldForKeyMap(fKey4, fKey4);
		String fKey5 = Utils.lastIndexOf("{iaw", 47);
		addFieldForKeyMap(fKey5, fKey5);
		String fKey6 = Utils.lastIndexOf("v\u007ft|lgGmcizqvw", 5);
		addFieldForKeyMap(fKey6, fKey6);
		initUrl();
	}

	@XStreamOmitField
	protected String appName;
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads four keys from the request, fewer than the six the constructor records.
		addToStringKeyMapFromRequest(Utils.lastIndexOf("snh{}", 5));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("o\u007f`_s~q", 142));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("vhiTzqx", 55));
		addToStringKeyMapFromRequest(Severity.valueOf(-38,")65186,$"));
		setPathMap();
	}
	
	/**
	 * Same superclass-only field listing as in SMILFileAppConfig, which keeps the appName declared
	 * here out of it.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return (this.getClass().getSuperclass()).getDeclaredFields(); 
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
}
