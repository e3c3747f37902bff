/*
 * REST info resource served at /restinfo for GET, stored in Server.xml and named RESTInfo in XML;
 * it adds nothing to RESTInfoConfig.
 */
package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * The REST information resource of the stand-alone licence update server.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "RESTInfo")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	public LicenseUpdateRESTInfoConfig()
	{
		super();
	}
}
