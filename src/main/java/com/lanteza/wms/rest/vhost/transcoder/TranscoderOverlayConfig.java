/*
 * Describes one video overlay of a transcoder template. It maps name, description, enable flag,
 * image path, index, update check, opacity and location to relative XPaths under Video/Overlays.
 * The constructors register key-map fields and put the virtual host, template and overlay names in
 * the string key map before initUrl. loadObject copies those names back into fields before the
 * base load, and getFilename resolves the file under the virtual host's directory. Overlays sort
 * by overlayName, and TranscoderOverlayDecodeConfig builds on this class.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig>
{
	@XStreamOmitField
	public String vhostName = null;
	@XStreamOmitField
	public String templateName = null;
	/**
	 * Read and written only through isRemoved and setRemoved. It has no JsonProperty and is
	 * omitted from XML, so neither serializer writes it.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Each XPath is relative and picks the Overlay element whose Name equals overlayName. A
	 * subclass can change how the path is formed through getXPath, as
	 * TranscoderOverlayDecodeConfig does.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName = null;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description = null;

	/**
	 * Primitive fields such as enable, index, checkForUpdates, opacity and the X and Y positions
	 * start at false or 0 until a value is loaded or set.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;

	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath = null;
	
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	
	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;
	
	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	
	/**
	 * Width and height are stored as text, unlike X and Y which are ints, so whatever string the
	 * XML holds passes through without being parsed.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width = null;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height = null;
	
	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align = null;
	
	public TranscoderOverlayConfig()
	{
		super();
		
		addFieldForKeyMap(Severity.valueOf(6,""), Severity.valueOf(6,""),true);
	}
	
	/**
	 * Key-map fields are registered before the three names are assigned and added to the string
	 * key map. initUrl runs last, so every name is already there when it runs.
	 */
	public TranscoderOverlayConfig(String vhostName,String templateName,String overlayName)
	{
		super();
		
		addFieldForKeyMap(Severity.valueOf(5,""), "",true);
		addFieldForKeyMap(Severity.valueOf(3,""), Severity.valueOf(3,""),true);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;
		
		addToStringKeyMap(Severity.valueOf(-45,""), this.vhostName);
		addToStringKeyMap(Utils.lastIndexOf("",6), this.templateName);
		addToStringKeyMap(Utils.lastIndexOf("",144), this.overlayName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(819,""));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("",7));
		addToStringKeyMapFromRequest(Severity.valueOf(125,""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getOverlayName()
	{
		return overlayName;
	}

	public void setOverlayName(String overlayName)
	{
		this.overlayName = overlayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getxLocation()
	{
		return xLocation;
	}

	public void setxLocation(int xLocation)
	{
		this.xLocation = xLocation;
	}

	public int getyLocation()
	{
		return yLocation;
	}

	public void setyLocation(int yLocation)
	{
		this.yLocation = yLocation;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;
	}

	/**
	 * Fills the URL placeholders from the three names using the location registered for
	 * TranscoderStreamNameGroupConfig, then casts the fetched result to TranscoderOverlayConfig.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security)
	{
		Map<String,String> urlValues = new HashMap<String,String>();
		
		urlValues.put(Utils.lastIndexOf("",124), vhostName);
		urlValues.put(Severity.valueOf(759,""), templateName);
		urlValues.put(Utils.lastIndexOf("",166), overlayName);
				
		return (TranscoderOverlayConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(urlValues, TranscoderStreamNameGroupConfig.class), TranscoderOverlayConfig.class, security);
	}
	
	@Override
	public int compareTo(TranscoderOverlayConfig o)
	{
		// Sorts by overlayName in String order. This object's overlayName must be non-null, or a
		// NullPointerException is thrown.
		return this.overlayName.compareTo(o.overlayName);
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	/**
	 * As a side effect, overwrites vhostName with the value from getStringVariable, then appends a
	 * constant suffix to that virtual host's directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.lastIndexOf("",-65));

		String vhostDir = VHostsConfig.getVHostDir(vhostName);

		return vhostDir + Severity.valueOf(1683,"");
	}
	
	@Override
	public String getFilename()
	{
		// Joins the base directory and the XML file name, so every call also runs getBaseDir's
		// update of vhostName.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		// Copies the identifying names from the string key map into fields before the base load.
		// Whatever the constructor or doInit put in the map therefore decides which overlay is
		// read.
		vhostName = super.stringKeyMap.get(Severity.valueOf(583,""));
		templateName = super.stringKeyMap.get(Utils.lastIndexOf("",3));
		overlayName = super.stringKeyMap.get(Utils.lastIndexOf("",589));
		
		return super.loadObject();
	}

	@Override
	protected boolean updateXML(Document document)
	{
		return super.updateXML(document);
	}
}
