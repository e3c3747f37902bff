/*
 * Serves the list of encodes of one transcoder template over REST. A GET builds the list from the
 * template's own encode entries. A POST hands the request body to a new TranscoderEncodeConfig.
 * The two-argument constructor sets the names directly and adds them to the string key map before
 * initUrl, while doInit adds the keys from the request instead. getObjectFromREST is the
 * client-side way to fetch this list from a server.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "{templateName}.xml")
public class TranscoderEncodesConfig extends ConfigBase
{
	/**
	 * Left out of XML by XStreamOmitField. With JsonAutoDetect set to NONE and no JsonProperty, it
	 * is also left out of JSON. loadObject passes it to TranscoderTemplateConfig.
	 */
	@XStreamOmitField
	public String vhostName = null;
	@XStreamOmitField
	public String templateName = null;

	/**
	 * Written to XML as repeated Encode elements with no wrapping element, and to JSON as the
	 * encodes array. loadObject clears it and refills it on each call.
	 */
	@JsonProperty("encodes")
	@XStreamImplicit(itemFieldName = "Encode")
	protected List<ShortObject> encodes = new ArrayList<ShortObject>();
	
	public TranscoderEncodesConfig()
	{
		super();
		
		addFieldForKeyMap(Utils.lastIndexOf("",567), "");
		
		addFieldForKeyMap(Severity.valueOf(57,""), Severity.valueOf(57,""));
	}
	
	public TranscoderEncodesConfig(String vhostName,String templateName)
	{
		super();

		this.vhostName = vhostName;
		this.templateName = templateName;
		
		// Both names go into the string key map before initUrl runs, so they are already there
		// when the URL is set up.
		addToStringKeyMap(Utils.lastIndexOf("",5), this.vhostName);
		addToStringKeyMap(Utils.lastIndexOf("",1155), this.templateName);
		initUrl();
		
		addFieldForKeyMap(Utils.lastIndexOf("",-9), "");
		
		addFieldForKeyMap(Severity.valueOf(5,""), Severity.valueOf(5,""));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.lastIndexOf("",-36));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("",144));
		
		addFieldForKeyMap(Severity.valueOf(-50,""), "");
		
		addFieldForKeyMap(Severity.valueOf(-36,""), Severity.valueOf(-36,""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes)
	{
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		// Loads the whole template and rebuilds the list from its encodes. The boolean result of
		// the template's loadObject is not checked, and this method ends by returning true.
		TranscoderTemplateConfig transcoderTemplateConfig = new TranscoderTemplateConfig(vhostName, templateName);
		transcoderTemplateConfig.loadObject();
		
		encodes.clear();
		
		for (TranscoderEncodeConfig transcoderEncodeConfig :transcoderTemplateConfig.getEncodes())
		{
			// Each link is restURI with the encode name appended directly after it.
			encodes.add(new ShortObject(transcoderEncodeConfig.encodeName, restURI + "" + transcoderEncodeConfig.encodeName));
		}
		
		return true;
	}
	
	@Override
	public Representation post(Representation representation)
	{
		// The POST goes to a fresh TranscoderEncodeConfig along with the current request. Its
		// status is copied onto this response. If it recorded an exception, that exception's XML
		// becomes the response entity as application/xml.
		TranscoderEncodeConfig transcoderEncodeConfig = new TranscoderEncodeConfig();
		Representation rep = transcoderEncodeConfig.post(representation,getRequest());
		
		setStatus(transcoderEncodeConfig.getStatus());
		
		if (transcoderEncodeConfig.currentException != null)
		{
			getResponse().setEntity(transcoderEncodeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return rep;
	}
	
	public static TranscoderEncodesConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		Map<String,String> urlValues = new HashMap<String,String>();
		
		urlValues.put(Severity.valueOf(3,""), vhostName);
		urlValues.put(Utils.lastIndexOf("",3), templateName);
				
		// Fills the placeholders of this class's registered REST location from the two names and
		// casts the fetched object to this type.
		return (TranscoderEncodesConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(urlValues, TranscoderEncodesConfig.class), TranscoderEncodesConfig.class, security);
	}
}
