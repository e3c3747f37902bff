/*
 * Handles one encode entry inside a transcoder template file, named {templateName}.xml under a
 * host directory, as a REST resource answering GET, POST, PUT and DELETE. Each content field is
 * tied by @WMSXMLVariable to an XPath under Encode[Name='{encodeName}'], so reads and writes reach
 * only the encode whose Name matches the key. exists() first checks that the template file is on
 * disk, then loads the template and searches its encodes by name. deleteObject removes the node
 * unless trade-show mode is on. Objects sort by encodeName.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	/**
	 * vhostName and templateName are left out of the XML because they pick the file and are not
	 * part of its content.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	/**
	 * The {encodeName} key fills in the XPath predicate; for encodeName "720p" this reads
	 * /Root/Transcode/Encodes/Encode[Name='720p']/Name/text().
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;
		
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;
	
	/**
	 * The video fields below live under the encode's Video element.
	 */
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;
	
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;

	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;

	/**
	 * followSource and interval come from the Video/KeyFrameInterval subtree.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;
	
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;
	
	/**
	 * fitMode, width, height, crop and sourceRectangle come from the Video/FrameSize subtree.
	 */
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;
	
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;

	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;

	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;

	/**
	 * The audio fields come from the Audio element instead of Video.
	 */
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;

	/**
	 * Each Overlay under Video/Overlays becomes a list entry keyed by its Overlay/Name, which is
	 * exposed as overlayName. The JSON name here is "Overlays" with a capital O, unlike the other
	 * properties.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
    protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	/**
	 * The request-built form declares three key fields, the first with an empty field name, and
	 * sets no values; doInit reads the values from the request.
	 */
	public TranscoderEncodeConfig()
	{
		addFieldForKeyMap(Severity.valueOf(13, ""), "");
		addFieldForKeyMap(Utils.lastIndexOf("", 287), Utils.lastIndexOf("", 287));
		addFieldForKeyMap(Utils.lastIndexOf("", 41), Utils.lastIndexOf("", 41));
	}

	/**
	 * Stores the three names, registers them in the string key map, calls initUrl(), and only
	 * after that declares the key fields.
	 */
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.valueOf(6, ""), vhostName);
		addToStringKeyMap(Severity.valueOf(3717, ""), templateName);
		addToStringKeyMap(Severity.valueOf(6, ""), encodeName);
		initUrl();
		addFieldForKeyMap(Severity.valueOf(3, ""), "");
		addFieldForKeyMap(Severity.valueOf(38, ""), Severity.valueOf(38, ""));
		addFieldForKeyMap(Severity.valueOf(1113, ""), Severity.valueOf(1113, ""));
	}

	/**
	 * Fills the three key values from the request after the parent's initialization.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 103));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 64));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 741));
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

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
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

	public String getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource()
	{
		return followSource;
	}

	public void setFollowSource(boolean followSource)
	{
		this.followSource = followSource;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public String getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(String fitMode)
	{
		this.fitMode = fitMode;
	}

	public String getCrop()
	{
		return crop;
	}

	public void setCrop(String crop)
	{
		this.crop = crop;
	}

	public String getSourceRectangle()
	{
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle)
	{
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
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

	/**
	 * Runs in two stages: a missing file, or any exception while building the filename, gives
	 * false; otherwise the template is loaded and its encodes are scanned in order for a matching
	 * name.
	 */
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		try
		{
			String fileName = getFilename();
			File f = new File(fileName);
			exists = f.exists();
		}
		catch (Exception ex)
		{
		}

		// exists is reset to false, so a file whose template fails to load or has no matching
		// encode still counts as absent.
		if (exists)
		{
			exists = false;
			TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
			if (templateConfig.loadObject())
			{
				for (TranscoderEncodeConfig encode : templateConfig.getEncodes())
				{
					// Equality is tested on the listed encode's name, so that name must be
					// non-null.
					if (encode.encodeName.equals(encodeName))
					{
						exists = true;
						break;
					}
				}
			}
		}

		return exists;
	}

	/**
	 * Protected factory so that a subclass can supply a different template object; it uses the
	 * vhostName field, which getBaseDir sets while exists() builds the filename.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}
	
	/**
	 * Puts the three names into a key map, resolves the URL pattern with it, and fetches and
	 * deserializes the object.
	 */
	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
	{   
		Map<String,String> keyMap = new HashMap<String,String>();
		keyMap.put(Utils.lastIndexOf("", 1225), vhostName);
		keyMap.put(Severity.valueOf(3, ""), templateName);
		keyMap.put(Utils.lastIndexOf("", 12), encodeName);
		String url = ConfigBase.getUrl(keyMap, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, wmsClientSecurity);
	}
	
	/**
	 * Compares by encodeName only, so "a" sorts before "b", and a null name on either side throws.
	 */
	@Override
	public int compareTo(TranscoderEncodeConfig otherObj)
	{
		return encodeName.compareTo(otherObj.encodeName);
	}

	/**
	 * This assigns the vhostName field from the request variable, so calling it changes the
	 * object's state as well as returning the path.
	 */
	protected String getBaseDir()
	{
		vhostName =  getStringVariable(Severity.valueOf(5, ""));
		String sourceDir = VHostsConfig.getVHostDir(vhostName);
		return sourceDir + Utils.lastIndexOf("", 3245);
	}

	/**
	 * The result is the template file path: the base directory followed by getXMLFilename(), whose
	 * pattern in the annotation is {templateName}.xml.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
    	// In trade-show mode a warning is logged and success is reported, but nothing is removed.
    	if (inTradeShowMode)
    	{
    		log.warn(Utils.lastIndexOf("", 1449) + getStringVariable(Severity.valueOf(1403, "")) + Severity.valueOf(75, ""));
    		response.success = true;
    		response.message = Severity.valueOf(-44, "");
    		return response;
    	}
    	
		// Removes the matching XML node; on failure, success stays false and a message is set.
		if (removeNode(Severity.valueOf(-113, "")))
			response.success = true;
		else
			response.message = Utils.lastIndexOf("", 23);
		
		return response;
	}
}
