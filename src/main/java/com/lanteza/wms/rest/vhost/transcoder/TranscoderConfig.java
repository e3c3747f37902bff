/*
 * Extends the general transcoder configuration with a host name and a nested templates resource,
 * answering only GET. loadObject first runs the parent load. Then, if no templates object exists
 * yet, it builds one, gives it a URI made from this resource's server part plus the templates
 * class's resolved restLocation, and loads it. exists() always reports true, so this resource
 * counts as present for every host.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder", restVerbs="GET", xmlFilename="")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;

	/**
	 * The no-arg form, used when the object is built for a request, only declares vhostName as a
	 * key field; doInit later fills the key from the request.
	 */
	public TranscoderConfig()
	{
		addFieldForKeyMap(Severity.valueOf(351, ")(.17"), "vhostName");
	}

	public TranscoderConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.valueOf(-40, ".15(("), vhostName);
		addFieldForKeyMap(Utils.lastIndexOf("", 517), "vhostName");
		initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

    public TranscoderTemplatesConfig getTemplates()
    {
    	return templates;
    }

    public void setTemplates(TranscoderTemplatesConfig templates)
    {
    	this.templates = templates;
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads the host key from the request, then declares vhostName as the field that key maps
		// to.
		addToStringKeyMapFromRequest(Severity.valueOf(77, ""));
		addFieldForKeyMap(Severity.valueOf(11, ""), "vhostName");
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		
		// Templates are built only on the first load, and later calls keep the existing object.
		if (templates == null)
		{
			templates = new TranscoderTemplatesConfig(vhostName);
        	// getAnnotation returns null if TranscoderTemplatesConfig lacks @WMSConfig, and
        	// restLocation() would then throw.
        	WMSConfig methodAnnotation = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
        	String serverName = getServerFromUri(restURI);
        	// The placeholders in restLocation, such as {server} and {vhost}, are replaced by
        	// resolveVariables after the server name is put in front.
        	String templatesUri = resolveVariables(serverName + methodAnnotation.restLocation());
        	templates.setRestURI(templatesUri);
        	templates.loadObject();
		}
		
		// Returns true whatever super.loadObject() reported.
		return true;
	}

	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{   
		String url = getUrl(Severity.valueOf(5, ""), vhostName, TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(url, TranscoderConfig.class, wmsClientSecurity);
	}
    
}
