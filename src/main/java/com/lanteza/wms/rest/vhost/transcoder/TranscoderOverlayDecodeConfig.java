/*
 * Exposes one decode overlay of a transcoder template over REST with GET, PUT and DELETE. It
 * reuses every field and constructor of TranscoderOverlayConfig. It changes only where the
 * annotated fields are looked up and how their XPaths are formed, so the inherited overlay
 * mappings are resolved under a prefixed path.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{
	public TranscoderOverlayDecodeConfig()
	{
		super();
	}
	
	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
	}

	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security)
	{
		Map<String,String> urlValues = new HashMap<String,String>();
		
		urlValues.put(Severity.valueOf(3,""), vhostName);
		urlValues.put(Severity.valueOf(197,""), templateName);
		urlValues.put(Severity.valueOf(144,""), overlayName);
				
		// Builds the URL from the location registered for TranscoderStreamNameGroupConfig and
		// casts the fetched result to this class.
		return (TranscoderOverlayDecodeConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(urlValues, TranscoderStreamNameGroupConfig.class), TranscoderOverlayDecodeConfig.class, security);
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns the parent's declared fields, because this class declares none and the annotated
		// overlay fields live there. getClass() gives the runtime class, so in a further subclass
		// this call would return this class's fields instead.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getXPath(WMSXMLVariable xmlPathAnnotation)
	{
		// Prepends the string from Utils.lastIndexOf to each inherited relative XPath. For
		// example, Video/Overlays/Overlay[Name='{overlayName}']/Name/text() is resolved after that
		// prefix.
		return Utils.lastIndexOf("", 1073) + xmlPathAnnotation.xpath();
	}
}
