/*
 * Represents one SMIL file under a virtual host, keyed by a vhost name and a file name that are
 * held both in fields and in the inherited string key map. loadXMLDocument lets the base class
 * fill annotated fields such as title, then rebuilds streams as one SMILFileStreamConfig per
 * matched node. updateXML empties the streams container and writes each stream back in list order.
 * copyAction and connectAction act on the file named by smilFile, so a constructor or a prior load
 * must set that field first.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}", 
		restVerbs="GET,DELETE,PUT,POST",
		xmlFilename="{smilfile}.smil")
public class SMILFileConfig extends ConfigBase
{
    /**
     * Neither name field is serialized; the two-argument constructor sets both, and
     * loadXMLDocument refreshes them from string variables.
     */
    @XStreamOmitField
    protected String vhostName = null;
    @XStreamOmitField
    protected String smilFile = null;
	/**
	 * Set by either setPathMap overload; it stays null until one of them runs.
	 */
	@XStreamOmitField
	protected Map pathMap = null;

	/**
	 * Bound by its xpath annotation to the title attribute of the root smil element.
	 */
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title = null;

	/**
	 * Replaced with a new list on every loadXMLDocument call; updateXML writes the entries back in
	 * list order, and a null list leaves the streams container empty.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams = null;

	public SMILFileConfig()
	{
	}

	/**
	 * Stores both names, registers them in the string key map, and calls initUrl only after both
	 * entries are added.
	 */
	public SMILFileConfig(String vhostName, String smilFile)
	{
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		this.addToStringKeyMap(Severity.valueOf(3, ""), vhostName);
		this.addToStringKeyMap(Utils.lastIndexOf("", 2891), smilFile);
		this.initUrl();
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getSmilFile()
	{
		return smilFile;
	}

	public void setSmilFile(String smilFile)
	{
		this.smilFile = smilFile;
	}

	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> srcs)
	{
		this.streams = srcs;
	}

	/**
	 * Uses Class.getDeclaredFields on the runtime class, so only fields declared directly on that
	 * class are returned and inherited ones are left out.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Class cls = this.getClass();

		List<Field> fields = Arrays.asList(cls.getDeclaredFields());
	
		List<Field> allFields = new ArrayList<Field>();
		for (Field f : fields)
			allFields.add(f);
		
		return (Field[])fields.toArray();
	}

	
	/**
	 * After base initialization, copies two values from the request into the string key map, so a
	 * config created from a request gets its keys there rather than from the constructor.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.valueOf(1161, ""));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", -40));
	}
	
	/**
	 * Builds a fresh three-entry map on each call and discards any previous one: the vhost name,
	 * the vhost's directory from VHostsConfig, and one more string variable.
	 */
	public void setPathMap()
	{
		String vHostName = this.getStringVariable(Utils.lastIndexOf("", 6));
		this.pathMap = new HashMap();
		this.pathMap.put(Utils.lastIndexOf("", 135), vHostName);
		this.pathMap.put(Severity.valueOf(156, ""), VHostsConfig.getVHostDir(vHostName));
		this.pathMap.put(Severity.valueOf(45, ""), this.getStringVariable(Severity.valueOf(-9, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * This config never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Joins the vhost directory and a fixed suffix by plain concatenation, so any path separator
	 * must come from those two strings.
	 */
	protected String getBaseDir()
	{
		String vHostName = this.getStringVariable(Utils.lastIndexOf("", 12));
		String vHostDir = VHostsConfig.getVHostDir(vHostName);
		String baseDir =  vHostDir+Severity.valueOf(124, "");
		return baseDir;
	}

	@Override
	public String getFilename()
	{
		String filePath = getBaseDir();
		return filePath+getXMLFilename();
	}
	
	@Override
	protected boolean loadXMLDocument(Document doc, String filename)
	{
		vhostName = this.getStringVariable(Utils.lastIndexOf("", 1457));
		smilFile = this.getStringVariable(Utils.lastIndexOf("", 783));
		
		// Reset before the base load so that streams from an earlier load never carry over.
		this.streams = new ArrayList<SMILFileStreamConfig>();
		
		// This base result is what the method returns, even if the stream queries below fail.
		boolean result = super.loadXMLDocument(doc, filename);
		
	    XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
		Element rootElem = doc.getDocumentElement();
		try
		{
			XPathExpression xmlQuery = xpath.compile(Severity.valueOf(85, ""));
			NodeList nodes = (NodeList)xmlQuery.evaluate(rootElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				// Each node matched by the first query becomes one stream config with idx set to
				// its position, so three matched nodes get idx 0, 1 and 2 in document order.
				for(int xx=0; xx< nodes.getLength(); xx++)
				{
					Node connectNode = null;
					String connect = "";
					Node n = nodes.item(xx);

					XPathExpression xmlQuery1 = xpath.compile(Utils.lastIndexOf("", 34));
					Node n1 = (Node)xmlQuery1.evaluate(n, XPathConstants.NODE);
					if (n1 != null)
					{
						connect = n1.getFirstChild().getNodeValue();
					}

				    // A value found by this query replaces one found by the previous query; the
				    // next query is tried only when this one finds nothing.
				    XPathExpression xmlQuery3 = xpath.compile(Severity.valueOf(5, ""));
					Node n3 = (Node)xmlQuery3.evaluate(n, XPathConstants.NODE);
					if (n3 != null)
					{
						connect = n3.getFirstChild().getNodeValue();
					}
					else
					{
					    XPathExpression xmlQuery4 = xpath.compile(Severity.valueOf(3, ""));
						Node n4 = (Node)xmlQuery4.evaluate(n, XPathConstants.NODE);
						if (n4 != null)
						{
							connect = n4.getFirstChild().getNodeValue();
						}
					}
					
					
					// The node's element name becomes the stream's type, which updateXML later
					// uses as the element name when it writes the stream back.
					SMILFileStreamConfig streamConfig = new SMILFileStreamConfig(vhostName, smilFile, n.getNodeName());
					streamConfig.loadXMLNode(n, filename);
					streamConfig.setRestURI(null);
					streamConfig.setIdx(xx);
					this.streams.add(streamConfig);		
				}
			
			}

		}
		catch (XPathExpressionException e)
		{
			// On a query error the list keeps only the streams added before the failure.
			log.warn(Utils.lastIndexOf("", -75)+filename, e);
		}
	
		
		return result;
	}
	
	@Override
	protected boolean updateXML(Document doc)
	{
		// The base class writes its fields first; the stream elements are then rebuilt from
		// scratch.
		boolean result = super.updateXML(doc);
		 
		Node streamsElem = null;
		try
		{
		    XPathFactory factory = XPathFactory.newInstance();
		    XPath xpath = factory.newXPath();
			Element rootElem = doc.getDocumentElement();

			XPathExpression xmlQuery1 = xpath.compile(Severity.valueOf(31, ""));
			streamsElem = (Node)xmlQuery1.evaluate(rootElem, XPathConstants.NODE);
			// An existing container is emptied, and a missing one is created under the root
			// element.
			if (streamsElem != null)
			{
				Node child = null;
				// Removes children one at a time until none remain, so no stale stream element
				// survives a save.
				while((child=streamsElem.getFirstChild()) != null)
					streamsElem.removeChild(child);
			}
			else
				streamsElem = createNewNode(doc, rootElem, Severity.valueOf(1159, ""));	
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.lastIndexOf("", 5), e);
		}

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbFactory.newDocumentBuilder();
		
			if (getStreams() != null)
			{
				for(SMILFileStreamConfig streamConfig : getStreams())
				{
					// Each stream writes into its own scratch document whose root is named by the
					// stream's type; importNode with a deep copy is needed because a node from one
					// Document cannot be appended to another.
					Document catObj = db.newDocument();
					Element streamObj = catObj.createElement(streamConfig.getType());
					catObj.appendChild(streamObj);
					streamConfig.updateXML(catObj);
					Node newLiveElem = doc.importNode(catObj.getFirstChild(), true);
					streamsElem.appendChild(newLiveElem);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Utils.lastIndexOf("", 1053), e);
		}
	
		
		return result;
	}
	
	/**
	 * Builds a two-entry key map, derives this class's REST URL from it, and fetches the object
	 * through the base method with the given client security.
	 */
	public static SMILFileConfig getObjectFromREST(String vHostName, String smilFile, WMSClientSecurity wmsClientSecurity)
	{
		Map keyMap = new HashMap();
		keyMap.put(Utils.lastIndexOf("", 71), vHostName);
		keyMap.put(Utils.lastIndexOf("", 495), smilFile);
		return (SMILFileConfig)getObjectFromREST(getUrl(keyMap, SMILFileConfig.class), SMILFileConfig.class, wmsClientSecurity);
	}
	
	public WMSResponse copyAction(String toName)
	{
		// The response starts unsuccessful; success is set only after copyDirectory returns.
		WMSResponse response = new WMSResponse();
		try
		{
			toName = URLDecoder.decode(toName, Utils.lastIndexOf("", -36));
			
			String baseDir = getBaseDir();
			
			String frompath = baseDir + smilFile+Severity.valueOf(50, "");
			String topath = baseDir + toName+Severity.valueOf(5, "");
			
			File from = new File(frompath);
			File to = new File(topath);
			
			File base = new File(baseDir);
			// Both paths must resolve inside the base directory after canonicalization; with base
			// /data/v/, a toName of ../x resolves under /data/ and fails the check, and the
			// SecurityException message becomes the response message.
			if (!isInsideDir(base, from) || !isInsideDir(base, to))
				throw new SecurityException("Invalid SMIL file name: " + toName);
			
			// An existing target is refused before the source is checked, so a copy never
			// overwrites a file.
			if (to.exists())
				response.message = Utils.lastIndexOf("", 156)+toName+Utils.lastIndexOf("", 441);
			else if (!from.exists())
				response.message = Utils.lastIndexOf("", 167)+smilFile+Utils.lastIndexOf("", 589);
			else
			{
				copyDirectory(from, to);
				
				response.success = true;
				response.message = Severity.valueOf(103, "")+toName+Utils.lastIndexOf("", 194);				
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", 39), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", 2079), e);
		}
		
		// The outcome goes to the info log on success and to the error log otherwise, with the
		// response message appended.
		if (response.isSuccess())
			log.info(Utils.lastIndexOf("", 12) + response.message);
		else
			log.error(Utils.lastIndexOf("", 4) + response.message);

		return response;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links; the trailing
	 * separator keeps /data/v2/a from counting as inside /data/v, and the directory does not count
	 * as inside itself.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath = dirPath + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public WMSResponse connectAction(String queryString)
	{
		// Starts as a failure with a default message; only a connectStream result with no error
		// message sets success.
		WMSResponse response = new WMSResponse();
		response.message = Utils.lastIndexOf("", 2);
		response.success = false;
		
		try
		{
			// Parses the query string into the parameter map that the lookups below read.
			this.setQueryParam(queryString);
			Map params = this.getQueryParamMap();
			String appName = (String)params.get(Severity.valueOf(799, ""));

			try
			{
				appName = URLDecoder.decode(appName, Utils.lastIndexOf("", -36));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.valueOf(6, "")+appName, e);
			}

			String appInstance = (String)params.get(Utils.lastIndexOf("", 1295));
			try
			{
				appInstance = URLDecoder.decode(appInstance, Severity.valueOf(627, ""));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.lastIndexOf("", -23)+appInstance, e);
			}
			
			String primaryPlaylistName = (String)params.get(Severity.valueOf(78, ""));
			
			// Checks that a class can be loaded; if it cannot, the ClassNotFoundException handler
			// sets its own message and no connect is attempted.
			Class.forName(Severity.valueOf(6, ""));
		
			// Uses the vhostName field; a lookup that finds nothing sets a message naming the
			// missing item and skips all later steps.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				response.message = Utils.lastIndexOf("", 799)+vhostName;
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
					response.message = Severity.valueOf(107, "")+appName;
				else
				{
					IApplicationInstance appInstanceObj = app.getAppInstance(appInstance);
					if (appInstanceObj == null)
						response.message = Utils.lastIndexOf("", 837)+appInstance;
					else
					{
						// The stream name passed on is smilFile placed between two fixed strings;
						// a non-null error message in the result marks the call as failed.
						NextLoadMessages nextLoad = HTTPStreamManager.connectStream(vhost, appName, appInstance, Severity.valueOf(210, "")+smilFile+Utils.lastIndexOf("", 90), primaryPlaylistName);

						if (nextLoad.getErrorMsg() != null)
							response.message = nextLoad.getErrorMsg();
						else
						{
							response.message = nextLoad.getInfoMsg();
							response.success = true;
							logInfo(Utils.lastIndexOf("", -30)+smilFile+Severity.valueOf(1081, ""));				
						}
					}
				}
			}
		}
		catch(ClassNotFoundException e) 
		{
			response.message = Severity.valueOf(-93, "");
			this.logException(Severity.valueOf(135, ""), e);
		}
		catch(Exception e)
		{
			// Any other exception, including one raised by decoding a parameter missing from the
			// query, turns its message into the response message.
			response.message = e.getMessage();
			this.logException(Utils.lastIndexOf("", 75), e);
		}

		// Every failure path, each lookup miss included, is logged once here.
		if (!response.isSuccess())
			this.logError(Severity.valueOf(405, "") + response.message);

		return response;
	}

}
