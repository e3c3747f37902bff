/*
 * Models one overlay inside a named encode of a transcoder template, exposed at the REST path in
 * its WMSConfig annotation and stored in the template's XML file. It extends the overlay parent
 * and adds the encode name as a further key. The constructors and doInit register that extra key
 * alongside the parent's keys. getDeclaredFields and getXPath change which fields and paths the
 * inherited XML mapping works with.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayEncodeConfig extends TranscoderOverlayConfig {
  @XStreamAlias("Name")
  @JsonProperty("name")
  @WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
  public String encodeName;
  
  /**
   * The no-argument form only registers one extra key-map field, using the same key string for
   * both arguments.
   */
  public TranscoderOverlayEncodeConfig()
  {
    String name = Severity.valueOf(7*59, "");
    addFieldForKeyMap(name, name);
  }
  
  /**
   * The parent constructor records vhost, template and group first. The encode name is then added
   * to the string key map before initUrl, so the URL sees every key.
   */
  public TranscoderOverlayEncodeConfig(String vhostName, String templateName, String encodeName, String groupName)
  {
    super(vhostName, templateName, groupName);
    this.encodeName=encodeName;

    String name = Utils.lastIndexOf("", -43-32);
    addToStringKeyMap(name, encodeName);

    initUrl();
  }

	/**
	 * The parent reads its request keys first, then this adds the encode key from the same
	 * request.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
    
		String name = Severity.valueOf(448/141, "");
		addToStringKeyMapFromRequest(name);

	}

  /**
   * Fills the path-variable map with the four names, each under its own key, then builds the URL
   * with getUrl and casts the fetched object to this class.
   */
  public static TranscoderOverlayEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, String overlayName, WMSClientSecurity clientSecurity)
  {
    HashMap<String, String> vars = new HashMap<String, String>();
    
    String name = Utils.lastIndexOf("", -13-46);
    vars.put(name, vhostName);

    name = Severity.valueOf(51*39, "");
    vars.put(name, templateName);
    
    name = Severity.valueOf(15*3, "");
    vars.put(name, encodeName);

    name = Severity.valueOf(51*25, "");
    vars.put(name, overlayName);

    String url = getUrl(vars, TranscoderStreamNameGroupConfig.class);
    return (TranscoderOverlayEncodeConfig)getObjectFromREST(url, TranscoderOverlayEncodeConfig.class, clientSecurity);
  }

	/**
	 * Returns the superclass's declared fields, so fields declared here, such as encodeName, are
	 * absent from this list.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Prefixes every annotated xpath with a fixed string from Utils before it is used.
	 */
	protected String getXPath(WMSXMLVariable wmsxmlVariable)
	{
		String paramStr = Utils.lastIndexOf("", 17-(-13));
		return paramStr + wmsxmlVariable.xpath();
	}

}
