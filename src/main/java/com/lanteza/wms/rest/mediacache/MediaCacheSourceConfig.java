/*
 * Holds the settings of one named media cache source and maps each field, through its annotations,
 * to JSON, to an XStream alias and to an element or property in an XML file, with the REST path
 * and verbs declared on the class. The configuration base class drives loading and saving. This
 * class adds a check that no other source shares its prefix, an existence test that reads the
 * whole media cache configuration, and a save step that swaps a missing entry for a default
 * template chosen by type. findDefaultNode serves only updateXML. deleteObject removes the entry
 * unless trade-show mode is on.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSConfig(	restLocation="/v1/{server}/mediacache/sources/{name}", 
			restVerbs="GET,POST,PUT,DELETE",
			xmlFilename="MediaCache.xml")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig>
{
	/**
	 * Every xpath on this class selects inside the MediaCacheSource element whose Name child
	 * matches the {name} placeholder, so each source is one element keyed by name.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Type/text()")
	public String type;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Description/text()")
	public String description;
	
	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BasePath/text()")
	public String basePath;
	
	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Prefix/text()")
	public String prefix;
	
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MinTimeToLive/text()")
	public long minTimeToLive;
	
	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MaxTimeToLive/text()")
	public long maxTimeToLive;
	
	/**
	 * Unlike the text() xpaths above, the next four fields use WMSXMLProperty with a root, a
	 * property name and a declared defaultValue.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="isAmazonS3", defaultValue="false")
	public boolean isAmazonS3;
	
	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="s3BucketNameInDomain", defaultValue="false")
	public boolean s3BucketNameInDomain;
	
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsAccessKeyId", defaultValue="")
	public String awsAccessKeyId;
	
	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsSecretAccessKey", defaultValue="")
	public String awsSecretAccessKey;
	
	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/IsPassThru/text()")
	public boolean isPassThru;
	
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BaseClass/text()")
	public String baseClass;
	
	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/ReaderClass/text()")
	public String readerClass;
	
	public MediaCacheSourceConfig()
	{
		// The no-argument form registers one field-for-key pair whose two arguments are the same
		// Severity.valueOf result.
		addFieldForKeyMap(Severity.valueOf(87-56, ""), Severity.valueOf(87-56, ""));
	}

	public MediaCacheSourceConfig(String name)
	{
		// The name is stored and added to the string key map before initUrl is called, and only
		// then is a field-for-key pair registered.
		this.name = name;
		addToStringKeyMap(Utils.lastIndexOf("", 111-36), name);
		initUrl();
		addFieldForKeyMap(Severity.valueOf(51*17, ""), Severity.valueOf(51*17, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}
	
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru()
	{
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru)
	{
		this.isPassThru = isPassThru;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public boolean isAmazonS3()
	{
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain()
	{
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base initialisation, one more key is read from the incoming request into the
		// string key map.
		addToStringKeyMapFromRequest(Severity.valueOf(53*17, ""));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base class verdict and can only lower it: the source is also invalid
		// when another source with a different name has an equal prefix, and each such clash adds
		// one error message.
		boolean retValid = super.isValid(context);

		try
		{
			// If this class cannot be loaded, the ClassNotFoundException is caught below, the
			// prefix check is skipped and the base result is returned.
			Class.forName(Utils.lastIndexOf("", 101-19));
			Server.getInstance();

			MediaCacheConfig config = new MediaCacheConfig();
			if (config.loadObject() && config.getMediaCacheSources() != null)
			{
				for(MediaCacheSourceConfig mediaCacheSourceConfig : config.getMediaCacheSources())
				{
					// Comparing names skips this source's own stored entry, so re-saving it does
					// not clash with itself. Example: A and B both use prefix p, so validating A
					// finds B and fails, while a new C with prefix q passes.
					if (!mediaCacheSourceConfig.name.equals(name) && mediaCacheSourceConfig.prefix.equals(prefix))
					{
						addErrorMessage(context, Utils.lastIndexOf("", 79+101), "");
						retValid = false;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// ignore this if class not found
		}

		return retValid;
	}

	@Override
	public boolean hasWarnings()
	{
		// A source never reports warnings.
		return false;
	}

	@Override
	protected boolean exists()
	{
		// True only when the config file exists and the loaded configuration lists a source with
		// this exact name; any exception while resolving or checking the file counts as not
		// existing.
		boolean result = false;
		try
		{
			// look at the configuration file
			String configFilename = getFilename();
			File file = new File(configFilename);
			result = file.exists();
		}
		catch(Exception e)
		{
		}
		
		// now look in the xml file for this record
		if (result)
		{
			// Reset so that a present file with no matching record, or a failed load, reports
			// false.
			result = false;
			MediaCacheConfig registry = new MediaCacheConfig();
			boolean loadSuccess = registry.loadObject();
			if (loadSuccess)
			{
				for(MediaCacheSourceConfig mediaCacheSourceConfig : registry.getMediaCacheSources())
					if (mediaCacheSourceConfig.name.equals(name))
						result = true;
			}
		}
		
		return result;
	}

	public static MediaCacheSourceConfig getObjectFromREST(String name, WMSClientSecurity wcs)
	{
		// Builds the REST URL for this class and name, then fetches the object and casts it to
		// this type.
		String url = getUrl(Utils.lastIndexOf("", -13-22), name, MediaCacheSourceConfig.class);
		return (MediaCacheSourceConfig)getObjectFromREST(url, MediaCacheSourceConfig.class, wcs);
	}

	@Override
	public int compareTo(MediaCacheSourceConfig mediaCacheSourceConfig)
	{
		// Orders sources by name only, using String ordering, which is case-sensitive.
		return name.compareTo(mediaCacheSourceConfig.name);
	}
	
	@Override
	protected boolean updateXML(Document doc)
	{
		// The extra work runs only when the base update succeeded, and the method always returns
		// the base result; failures in the template step are only logged.
		boolean xml = super.updateXML(doc);
		if (xml)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element elem = doc.getDocumentElement();
			try
			{
				// First query, built from the name: if it finds a node, the stored entry is left
				// as it is.
				Node currentDefaultNode = (Node)xpath.compile(resolveVariables(Severity.valueOf(389/127, "")+name+Utils.lastIndexOf("", 117+121))).evaluate(elem, XPathConstants.NODE);
				if (currentDefaultNode == null)
				{
					Node defaultNode = findDefaultNode(type);
					if (defaultNode == null)
					{
						// No template for this type, so the entry stays as the base update wrote
						// it.
						log.warn(Utils.lastIndexOf("", 346/90)+type);
					}
					else
					{
						// Second query, also built from the name, selects the element to replace;
						// if it is null nothing changes.
						Node parent = (Node)xpath.compile(resolveVariables(Severity.valueOf(4+2, "")+name+Utils.lastIndexOf("", -40-(-4)))).evaluate(elem, XPathConstants.NODE);
						if (parent != null)
						{
							Node grandParent = parent.getParentNode();
							// The old element is removed before the template is appended, so the
							// parent never holds two entries for this name; the replacement ends
							// up as the parent's last child.
							grandParent.removeChild(parent);

							// The template belongs to a separately parsed Document, so it is
							// deep-cloned and adopted here; appending a node owned by another
							// document raises a DOM wrong-document error.
							defaultNode = doc.adoptNode(defaultNode.cloneNode(true));
							Node nameDefaultNode = doc.createElement(Utils.lastIndexOf("", 863/246));
							nameDefaultNode.appendChild(doc.createTextNode(name));
							// The name element goes in front of the template's children; for an
							// empty template getFirstChild is null and insertBefore simply
							// appends.
							defaultNode.insertBefore(nameDefaultNode, defaultNode.getFirstChild());
							grandParent.appendChild(defaultNode);

							
							// Runs the whole update again on the rebuilt element so the base step
							// writes this object's values over the template. Recursion happens
							// only on this branch, which needs the first query to miss and both
							// the template and the old element to exist.
							updateXML(doc); // do all this again to reflect the new default values
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				log.warn(Severity.valueOf(45*9, "")+getQuery(), e);
			}
		}
		
		return xml;
	}
	
	private final Node findDefaultNode(String type)
	{
		Node retNode = null;
		// The template path is the server base path plus a built relative name; the file is tried
		// first and a bundled resource second.
		String filePath = wowzaBasePath+Severity.valueOf(89-83, "")+Utils.lastIndexOf("", 63*53);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			boolean gotXML = false;
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			
			File file = new File(filePath);
			if (!gotXML && file.exists())
			{
				try
				{
					// Any parse failure is swallowed and falls through to the resource copy.
					doc = builder.parse(filePath);
					gotXML = true;
				}
				catch (Exception e)
				{
				}
				
				if (gotXML)
					log.info(Utils.lastIndexOf("", 22+27));
			}
			
			if (!gotXML)
			{
				try
				{
					doc = getDocumentFromResouce(Severity.valueOf(76-62, ""));
					gotXML = true;
				}
				catch (Exception e)
				{
				}
			}
			
			// When neither source parsed, null is returned and updateXML only logs a warning.
			if (!gotXML)
			{
				log.warn(Severity.valueOf(-15-7, ""));
			}
			else
			{
				XPath xpath = XPathFactory.newInstance().newXPath();
				Element elem = doc.getDocumentElement();
				// The node matching the type is the template, or null if the type has no entry.
				Node currentDefaultNode = (Node)xpath.compile(resolveVariables(Utils.lastIndexOf("", 167/34)+type+Severity.valueOf(35-(-27), ""))).evaluate(elem, XPathConstants.NODE);
				retNode = currentDefaultNode;
				
				// A second node keyed by the same type is detached from the parsed template
				// document. DOM nodes are live, so if it sits inside the returned node it will be
				// missing from the clone that updateXML makes.
				Node currentMD5DefaultNode = (Node)xpath.compile(resolveVariables(Utils.lastIndexOf("", 1206/207)+type+Severity.valueOf(51-(-9), ""))).evaluate(elem, XPathConstants.NODE);
				if (currentMD5DefaultNode != null)
					currentMD5DefaultNode.getParentNode().removeChild(currentMD5DefaultNode);
			}
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Utils.lastIndexOf("", 104-53)+getQuery(), e);
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.valueOf(39+25, "")+getQuery(), e);
		}

		return retNode;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		// In trade-show mode nothing is removed: a warning naming the entry is logged, and success
		// is reported with a message.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(15-52, "")+
							getStringVariable(Severity.valueOf(53*35, ""))+
							Utils.lastIndexOf("", 41-5));

			wmsResponse.success = true;
			wmsResponse.message = Utils.lastIndexOf("", 322/53);

			return wmsResponse;
		}

		// On failure only the message is set; success keeps whatever value the new response
		// already holds.
		boolean success = removeNode(Utils.lastIndexOf("", 60-(-43)));

		if (success)
			wmsResponse.success = success;
		else
			wmsResponse.message = Utils.lastIndexOf("", -40-(-19));

		return wmsResponse;
	}
}
