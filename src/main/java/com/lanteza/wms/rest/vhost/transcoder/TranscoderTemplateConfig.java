/*
 * Holds one transcoder template's settings for a virtual host, read and written as JSON through
 * the Jackson properties and as XML through the XStream aliases and xpath-tagged fields. The
 * two-name constructor and doInit fill the string key map with the vhost and template names, and
 * the REST URL and file location are built from that map. Each file path is built from getBaseDir,
 * which re-reads the vhost name first. copyAction duplicates a template on disk, then loads and
 * re-saves the copy with an empty description.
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
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}",
		restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
	public String description;
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;
	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;

	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeConfig> encodes;

	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;

	public TranscoderTemplateConfig()
	{
		super();
	}

	/**
	 * Both names go into the key map before initUrl runs, so the key map already holds them when
	 * initUrl is called.
	 */
	public TranscoderTemplateConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.addToStringKeyMap(Severity.valueOf(768 / 157, ""), vhostName);
		this.addToStringKeyMap(Utils.lastIndexOf("", -32 - -64), templateName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialization runs first, and then the two keys are copied from the request
		// into the key map.
		super.doInit();

		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", 9 * 33));
		this.addToStringKeyMapFromRequest(Severity.valueOf(-33 + 79, ""));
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays()
	{
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays)
	{
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups()
	{
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups)
	{
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes)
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

	/**
	 * This also overwrites the vhostName field with the current string variable. Every caller
	 * (getFilename, saveNewObject, copyAction) therefore refreshes vhostName as a side effect.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.lastIndexOf("", -39 - -64));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);

		return vhostDir + Utils.lastIndexOf("", 89 + 33);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * Creates the templates directory, including any missing parents, before the base save runs,
	 * because a new vhost may not have it yet.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		String baseDir = getBaseDir();
		File f = new File(baseDir);
		if (!f.exists())
		{
			f.mkdirs();
		}

		return super.saveNewObject();
	}

	@Override
	public boolean loadObject()
	{
		// The template name is taken from the key map before the base load runs, and it is null if
		// that key was never added.
		this.templateName = stringKeyMap.get(Severity.valueOf(49 - 40, ""));

		return super.loadObject();
	}

	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity wmsSecurity)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.valueOf(28 - 25, ""), vhostName);
		keyMap.put(Severity.valueOf(125 + 90, ""), templateName);
		String restUrl = getUrl(keyMap, TranscoderTemplateConfig.class);
		TranscoderTemplateConfig config = (TranscoderTemplateConfig)getObjectFromREST(restUrl, TranscoderTemplateConfig.class, wmsSecurity);

		return config;
	}

	/**
	 * Orders by template name with case-sensitive String.compareTo, and throws
	 * NullPointerException if either name is null.
	 */
	@Override
	public int compareTo(TranscoderTemplateConfig o)
	{
		return this.templateName.compareTo(o.templateName);
	}

	public WMSResponse copyAction(String newTemplateName)
	{
		WMSResponse wmsResponse = new WMSResponse();

		try
		{
			// The name arrives URL-encoded. An unsupported charset raises
			// UnsupportedEncodingException, which is an IOException and lands in the handler
			// below.
			newTemplateName = URLDecoder.decode(newTemplateName, Utils.lastIndexOf("", 762 / 189));

			String oldTemplateFilename = getBaseDir() + "" + templateName + Severity.valueOf(83 - 77, "");
			String newTemplateFilename = getBaseDir() + "" + newTemplateName + Severity.valueOf(1077 / 221, "");
			File oldTemplate = new File(oldTemplateFilename);
			File newTemplate = new File(newTemplateFilename);
			File templatesDir = new File(getBaseDir());
			// The path-containment checks come before any existence checks, so nothing is copied
			// or probed outside the templates directory. For example, a new name that decodes to
			// "../x" canonicalizes outside the directory and is rejected here.
			if (!isInsideDir(templatesDir, newTemplate))
			{
				wmsResponse.message = "Invalid template name: " + newTemplateName;
			}
			else if (!isInsideDir(templatesDir, oldTemplate))
			{
				wmsResponse.message = "Invalid template name: " + templateName;
			}
			else if (newTemplate.exists())
			{
				wmsResponse.message = Severity.valueOf(1016 / 209, "") + newTemplateName + Utils.lastIndexOf("", 39 * 43);
			}
			else if (!oldTemplate.exists())
			{
				wmsResponse.message = Severity.valueOf(17 + 113, "") + templateName + Utils.lastIndexOf("", -21 + 31);
			}
			else
			{
				copyDirectory(oldTemplate, newTemplate);
				wmsResponse.success = true;
				wmsResponse.message = Utils.lastIndexOf("", -42 - 56) + newTemplateName + Severity.valueOf(54 - 44, "");

				// The copy is saved with a blank description. If that save fails, it is only
				// logged as a warning and the response still reports success, because the files
				// were already copied.
				TranscoderTemplateConfig newConfig = getNewTemplate(newTemplateName);
				newConfig.setDescription("");
				newConfig.addToSaveFieldList(Utils.lastIndexOf("", 52 + 22));
				try
				{
					newConfig.saveObject();
				}
				catch (ConfigBaseException e)
				{
					log.warn(Severity.valueOf(894 / 160, ""), e);
				}
			}
		}
		catch (IOException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", -21 - 12), e);
		}
		catch (SecurityException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Severity.valueOf(62 + 89, ""), e);
		}

		// Logs the final message at info level on success and at error level on any failure path.
		if (wmsResponse.isSuccess())
		{
			log.info(Severity.valueOf(13 + 18, "") + wmsResponse.message);
		}
		else
		{
			log.error(Severity.valueOf(2 + 75, "") + wmsResponse.message);
		}

		return wmsResponse;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
	 * appended so that a sibling directory sharing the prefix does not match: with base
	 * /v/templates, the file /v/templatesX/a gives no match for "/v/templates/". The base
	 * directory itself also never matches.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Overridable factory for the copy. The copy reuses this object's vhostName, which is the
	 * value last refreshed by getBaseDir.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String newTemplateName)
	{
		return new TranscoderTemplateConfig(this.vhostName, newTemplateName);
	}
}
