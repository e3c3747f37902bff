/*
 * Serves one transcoder template that belongs to an application, building on the vhost-level
 * template class and adding the application name to the URL keys and to directory lookup. Loading
 * reads encodes, stream name groups and decode overlays into this class's own list fields, which
 * use application-level xpaths. After the superclass load succeeds, their contents move into the
 * inherited lists. getDeclaredFields adds those three fields to the superclass field list.
 * getBaseDir takes the vhost and application names from the request and expands them into the
 * application's template directory.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}", 
			restVerbs = "GET,PUT,POST,DELETE", 
			xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	/**
	 * Left out of XStream output; it is set by the three-argument constructor or by setAppName,
	 * and getBaseDir overwrites it from the request.
	 */
	@XStreamOmitField
	protected String appName;
	
    /**
     * Filled by the list loader under the annotated xpath and key, and emptied and set to null
     * once loadXMLNode succeeds.
     */
    @WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp = null;
		
    @WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp = null;
	
    @WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName="overlayName")			
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp = null;
			
	public TranscoderTemplateAppConfig()
	{
		super();		
	}
	
	/**
	 * The application name goes into the string key map before initUrl is called, next to the
	 * vhost and template keys the superclass constructor handles.
	 */
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.valueOf(40, ""), appName);
		initUrl();
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	

	
	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public void setEncodesApp(List<TranscoderEncodeAppConfig> encodesApp)
	{
		this.encodesApp = encodesApp;
	}
		
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the superclass has set up the request, one more request value, under a computed
		// key, is copied into the key map.
		addToStringKeyMapFromRequest(Severity.valueOf(59*51, ""));
	}
	
	/**
	 * The list starts from the runtime class's superclass fields and appends three fields of this
	 * class, looked up by computed names.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields=null;
		
		try
		{
			// superclass fields plus the app-level list fields of this class
			List<Field> list = new ArrayList<Field>(
					Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			// If a computed name matches no declared field, the exception skips the rest, a
			// warning with the query is logged, and null is returned instead of a partial array.
			list.add(this.getClass().getDeclaredField(Utils.lastIndexOf("", 47*61)));
			list.add(this.getClass().getDeclaredField(Severity.valueOf(-16, "")));
			list.add(this.getClass().getDeclaredField(Utils.lastIndexOf("", 47*59)));
			fields = list.toArray(new Field[list.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.lastIndexOf("", 559/124) + getQuery(), e);
		}

		return fields;
	}
	
	
	@Override
	protected String getBaseDir()
	{
		// Both fields are read again from request variables on every call, so values given to the
		// constructor are replaced here.
		vhostName = getStringVariable(Utils.lastIndexOf("", 95));
		appName = getStringVariable(Utils.lastIndexOf("", -29));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String,String> map = new HashMap<String, String>();
		// Three substitutions are built: the vhost name, that vhost's directory from VHostsConfig
		// and the application name. SystemUtils uses them to fill the placeholders in the template
		// directory path.
		map.put(Severity.valueOf(-15, ""), vhostName);
		map.put(Utils.lastIndexOf("", -71), VHostsConfig.getVHostDir(vhostName));
		map.put(Utils.lastIndexOf("", 15), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, map);
	}

	
	@Override
	public boolean loadXMLNode(Node node, String vhostName)
	{
		// The lists move only when the superclass load succeeds; on failure the application lists
		// stay as they were loaded.
		boolean ret = super.loadXMLNode(node, vhostName);
		if (ret)
		{
			// move the app-level lists into the inherited template lists
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
						
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
						
		}
		return ret;
	}
		
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Templates the superclass creates through this factory keep this instance's vhost and
		// application names.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);		
	}
	
	
	/**
	 * The three names are put into a map, turned into a URL by ConfigBase.getUrl for this class,
	 * fetched with the given client security, and the result is cast back to this type.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.lastIndexOf("", 35*63), vhostName);
		map.put(Severity.valueOf(64, ""), appName);
		map.put(Utils.lastIndexOf("", -37), templateName);
		return (TranscoderTemplateAppConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(map, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, clientSecurity);
	}

}
