/*
 * Holds one application's settings and the file and runtime operations on that application, bound
 * to REST JSON through the Jackson annotations, to XStream through the aliases, and to the XML
 * file through the xpath and property annotations that the base class reads and writes. loadObject
 * first fills httpStreamersOptions from the running vhost, and isValid checks and tidies
 * httpStreamers against that list. saveNewObject, deleteObject and copyAction create,
 * archive-and-remove, or duplicate the application's directory, and each keeps the shared
 * application info cache in step through ApplicationsConfig. startAction and shutdownAction act on
 * the live vhost only when a class probe succeeds and the vhost instance exists.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
public class ApplicationConfig extends ApplicationConfigBase
{
	/**
	 * Set by the two-argument constructor to the application name, and required to be non-blank by
	 * isValid when it is among the fields being saved.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	protected String name;
	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	protected String appType;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;
	
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;
	
	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int pingTimeout;
	
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;
	
	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;
	
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;
	
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;
	
	/**
	 * isValid rewrites this list in place (trimmed, blanks dropped, de-duplicated, sorted), so it
	 * must be a mutable list.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * Read as a named property under the MediaReader root rather than by xpath, falling back to
	 * the empty string when the property is absent.
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;

	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;

	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;

	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	public ApplicationConfig()
	{
	}

	/**
	 * The base class keeps vhost and appName for file and REST lookups; name is copied from
	 * appName so a freshly built object already passes the blank-name check.
	 */
	public ApplicationConfig(String vhost, String appName)
	{
		super(vhost, appName);
		this.name = appName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	/**
	 * Collects the keys of the vhost's HTTP streamer definitions into a new list and sorts it. If
	 * the probed class cannot be loaded or no vhost instance exists, the previous value is kept
	 * untouched, which leaves validation of httpStreamers disabled.
	 */
	private final void loadHttpStreamersOptions()
	{
		try
		{
			Class.forName(Utils.lastIndexOf("", 21 - -23));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				httpStreamersOptions = new ArrayList<String>();
				Set<String> hsnames = vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet();
				for (String hsname : hsnames)
					httpStreamersOptions.add(hsname);
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
			
		}
	}

	/**
	 * Options are loaded before the base load so they are present for any validation that follows,
	 * even if the base load fails.
	 */
	@Override
	public boolean loadObject()
	{
		loadHttpStreamersOptions();
		boolean result = super.loadObject();
		return result;
	}

	/**
	 * The info cache is updated before the base save, so it reflects this object even when the
	 * save throws.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}
	
	/**
	 * Creates the application directory, copies a file named after the XML filename from the vhost
	 * directory onto this application's file, saves over it, and refreshes the cache and stats. In
	 * trade show mode nothing is written but success is reported.
	 */
	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(47 - 37, "") + this.name + Utils.lastIndexOf("", 90 + 3));
			response.success = true;
			response.message = Severity.valueOf(9 * 37, "");
		}
		else
		{
			String appName = this.name;
			String vhostName = this.getStringVariable(Severity.valueOf(54 + 26, ""));
	
			String appFilename = this.getFilename();
	
			// The directory is the file path up to its last separator character; for an example
			// path a/b/c.xml this keeps a/b.
			String dirPath = appFilename.substring(0, appFilename.lastIndexOf((char) 47));
	
			// mkdir creates a single level and its false result is ignored, so the derived path
			// without a substring is made first and the application directory second.
			new File(dirPath.replace(Severity.valueOf(879 / 181, ""), "")).mkdir();
			new File(dirPath).mkdir();
	
			try
			{
				String vhostDir = VHostsConfig.getVHostDir(vhostName);
	
				// The copy lays down a starting file before saveObject writes this object's values
				// over it; a missing source surfaces as FileNotFoundException below.
				copyFile(vhostDir + Severity.valueOf(35 * 3, "") + getXMLFilename(), getFilename());
	
				// response is replaced by the save result, so the cache, stats and message below
				// run only when the save reports success.
				response = saveObject();
				if (response.isSuccess())
				{
					IStatsManager statsManager = StatsManager.getInstance();
					// When statistics are enabled, the stats database manager is asked for the
					// database of this vhost and application.
					if (statsManager.isEnabled())
						statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
	
					response.message = Severity.valueOf(958 / 222, "") + appName + Severity.valueOf( 2 + 2, "");
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
				}
	
			}
			catch (ConfigBaseException e)
			{
				// Each failure puts the exception text in the message and logs it; success is not
				// set in these branches.
				response.message = e.getMessage();
				log.warn(Utils.lastIndexOf("", 59 * 31), e);
			}
			catch (FileNotFoundException e)
			{
				response.message = e.getMessage();
				log.warn(Severity.valueOf(1140 / 179, ""), e);
			}
			catch (IOException e)
			{
				response.message = e.getMessage();
				log.warn(Utils.lastIndexOf("", 125 + 95), e);
			}
		}
		return response;
	}
	
	/**
	 * Shuts the application down, archives its directory into the vhost home path, then deletes
	 * the directory and a derived sibling path and drops the cache entry. Names come from the
	 * stored variables rather than the name field.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		String appName = this.getStringVariable(Utils.lastIndexOf("", 44 + 94));
		String vhostName = this.getStringVariable(Severity.valueOf(35 * 25, ""));
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(59 * 47, "") + appName + Severity.valueOf(63 * 7, ""));
			response.success = true;
			response.message = Severity.valueOf(-5-(-51), "");
			return response;
		}

		try
		{
			// Probe for a runtime class; a ClassNotFoundException lands in the general catch below
			// and its text becomes the message.
			Class.forName(Utils.lastIndexOf("", 82 + 29));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// The application is shut down before its files are zipped and removed, so running
				// instances are not left reading a deleted directory.
				vhost.shutdownApplication(appName, true);
				String appFilename = this.getFilename();
				String dirPath = appFilename.substring(0, appFilename.lastIndexOf('/'));
				// The archive name joins the application name with the current time formatted by a
				// pattern string and a suffix, so repeated deletes of one name yield distinct
				// archives.
				String zipFilename = appName + "" + DateTime.now().toString(Severity.valueOf(43 + 84, "")) + Severity.valueOf(27 * 25, "");
				String zipPath = vhost.getHomePath() + Severity.valueOf(24 - -58, "");

				boolean res = ZipUtils.zipDirectory(dirPath, zipPath, zipFilename);
				// A failed archive is only logged; the folders are still deleted and success is
				// still reported.
				if (!res)
					log.error(Utils.lastIndexOf("", 49 * 7) + appName + Severity.valueOf( 21 * 21, "") + zipPath + "" + zipFilename);

				deleteFolder(new File(dirPath));
				deleteFolder(new File(dirPath.replace(Severity.valueOf(889 / 231, ""), "")));
				response.success = true;
				response.message = Utils.lastIndexOf("", 119 - 5) + appName + Severity.valueOf(5 * 5, "");
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
				response.message  = Severity.valueOf(103 + 63, "");
		}
		catch (Exception e)
		{
			response.success = false;
			response.message = e.getMessage();
		}
		if (response.isSuccess())
			log.info(Utils.lastIndexOf("", 39 * 15) + response.message);
		else 
			log.error(Severity.valueOf(684 / 152, "") + response.message);
		return response;
	}
	
	/**
	 * Fills the vhost and application variables, expands this class's restLocation template with
	 * them, and fetches the object over REST, casting the base result.
	 */
	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.lastIndexOf("", 11 * 19), vhostName);
		variables.put(Utils.lastIndexOf("", 3 * 23), appName);

		String urlTemplate = getUrl(variables, ApplicationConfig.class);

		return (ApplicationConfig) getObjectFromREST(urlTemplate, ApplicationConfig.class, security);
	}
	
	public boolean hasWarnings()
	{
		boolean foundWarnings = super.hasWarnings();

		// A null saveFieldList means all fields are in play; otherwise each check runs only when
		// its field name is listed.
		if ((saveFieldList == null || saveFieldList.contains(Utils.lastIndexOf("", 11 - -46))) && name == null)
		{
		}
		// Adds a warning without failing validation when the description starts with a given
		// prefix.
		if ((saveFieldList == null || saveFieldList.contains(Utils.lastIndexOf("", 2 - -16))) 
				&& description != null 
					&& description.startsWith(Utils.lastIndexOf("", 51 - -12)))
		{
			addWarningMessage(Severity.valueOf(699 / 211, ""), "");
			foundWarnings = true;
		}
		return foundWarnings;
	}
	
	/**
	 * Combines the base result with three checks, each gated by saveFieldList. The streamer check
	 * needs httpStreamersOptions, so it runs only after loadObject found a vhost.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{ 
		boolean isValid = super.isValid(context);

		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(1400 / 220, ""))) 
				&& httpStreamers != null && httpStreamersOptions != null)
		{
			// hslist keeps first occurrences of trimmed, non-blank entries; for example ["b ",
			// "a", "b", " "] becomes ["b", "a"] and, after sorting, ["a", "b"], with an error
			// added for each entry not in the options.
			List<String> hslist = new ArrayList<String>();
			for (String httpStreamer : httpStreamers)
			{
				if (httpStreamer.trim().length() > 0 && httpStreamersOptions != null)
				{
					if (!httpStreamersOptions.contains(httpStreamer.trim()))
					{
						addErrorMessage(context, Severity.valueOf(45 * 39, ""), Severity.valueOf(763 / 242, "") + httpStreamer);
						isValid = false;
					}
					if (!hslist.contains(httpStreamer.trim()))
						hslist.add(httpStreamer.trim());
				}
			}
			// The cleaned list replaces the contents in place; an unmodifiable list here would
			// throw UnsupportedOperationException.
			httpStreamers.clear();
			httpStreamers.addAll(hslist);
			Collections.sort(httpStreamers);
		}
		// A null or whitespace-only name fails validation.
		if ((saveFieldList == null || saveFieldList.contains(Utils.lastIndexOf("", 3 * 63))) &&
				(name == null || name.trim().length() == 0))
		{
			addErrorMessage(context, Utils.lastIndexOf("", 31 * 61), "");
			isValid = false;
		}
		// The same prefix test on the description as in hasWarnings, here raised as an error that
		// fails validation.
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(632 / 199, ""))) 
				&& description != null 
					&& description.startsWith(Severity.valueOf(512 / 147, "")))
		{
			addErrorMessage(context, Severity.valueOf(8 + 111, ""), "");
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Deletes depth-first so each directory is empty before its own delete; listFiles returns null
	 * for a non-directory or an I/O error, in which case only the given file is deleted, and
	 * delete results are ignored.
	 */
	public static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Copies this application's directory under a new URL-decoded name, then loads and saves a new
	 * ApplicationConfig for it and caches it. Checks run in order: the name stays a direct child
	 * of the applications base, the target does not exist, the source does exist.
	 */
	public WMSResponse copyAction(String name)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			String newAppName = URLDecoder.decode(name, Severity.valueOf(102 - 9, ""));
			String vhostName = this.getStringVariable(Utils.lastIndexOf("", 1226 / 245));
			String currentAppDir = VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(28 + 4, "") + this.name;
			String newAppDir = VHostsConfig.getVHostDir(vhostName) + Severity.valueOf( -47 - 43, "") + newAppName;

			File newAppDirFile = new File(newAppDir);
			File currentAppDirFile = new File(currentAppDir);
			// The base directory is the new path with the trailing application name cut off, used
			// to confirm the decoded name does not escape it.
			File newAppBaseFile = new File(newAppDir.substring(0, newAppDir.length() - newAppName.length()));

			// A decoded name containing a separator or a parent reference, such as one starting
			// with "..", resolves to a parent other than the base and is rejected.
			if (!isDirectChild(newAppBaseFile, newAppDirFile))
				response.message = "Invalid application name: " + newAppName;
			else if (newAppDirFile.exists())
				response.message = Utils.lastIndexOf("", 43 - -15) + newAppName + Utils.lastIndexOf("", 61 - 1);
			else if (!currentAppDirFile.exists())
				response.message = Severity.valueOf(425 / 80, "") + this.name + Utils.lastIndexOf("", -66 - 13);
			else
			{
				copyDirectory(currentAppDirFile, newAppDirFile);

				String dirPath = newAppDir.replace(Utils.lastIndexOf("", 132 / 42), "");
				new File(dirPath).mkdir();

				// Success is set before the new application is loaded and saved, so a
				// ConfigBaseException there is logged but the copy is still reported as
				// successful.
				response.success = true;
				response.message = Severity.valueOf(-6 - -9, "") + newAppName + Severity.valueOf(45+108, "");

				ApplicationConfig newApplication = new ApplicationConfig(super.vhost, newAppName);
				try
				{
					// Loading reads the copied files for the new name, and saving writes them back
					// before the cache entry is added.
					newApplication.loadObject();
					newApplication.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newAppName, newApplication);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Utils.lastIndexOf("", 37 * 15), e);
				}
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.valueOf(42 + 112, ""), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", 37 * 29), e);
		}

		if (response.isSuccess())
			log.info(Utils.lastIndexOf("", 57 - 63) + response.message);
		else
			log.error(Utils.lastIndexOf("", -54 - 32) + response.message);

		return response;
	}
	
	/**
	 * Canonical forms resolve "." and ".." segments and symbolic links, so the comparison uses
	 * real locations; a child with no parent yields false.
	 */
	private static boolean isDirectChild(File baseDir, File child) throws IOException
	{
		File parent = child.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(baseDir.getCanonicalFile());
	}

	/**
	 * Starts an instance of this application on the live vhost; the probe and vhost lookup mirror
	 * shutdownAction.
	 */
	public WMSResponse startAction(String sourceSock)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			Class.forName(Severity.valueOf(29 + 88, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				vhost.startApplicationInstance(appName);
				response.success = true;
				response.message = Severity.valueOf(15 * 9, "") + appName + Utils.lastIndexOf("", 181 / 33);
			}
			else
				response.message = Utils.lastIndexOf("", 39 * 15);
		}
		catch (ClassNotFoundException e)
		{
			log.error(Utils.lastIndexOf("", 47 * 7), e);
			response.message =  Severity.valueOf( 16 + 64, "");
		}
		catch (Exception e)
		{
			log.error(Utils.lastIndexOf("", 19 * 33), e);
			response.message = e.getMessage();
		}

		// Only success is logged; failures were already logged in the catch blocks, while a
		// missing vhost only sets the message.
		if (response.isSuccess())
			log.info(Utils.lastIndexOf("", 52 - -18) + response.message);
		return response;
	}

	/**
	 * Returns the result of shutdownAction with the same argument; no start step is taken here.
	 */
	public WMSResponse restartAction(String targetSock)
	{
		return shutdownAction(targetSock);
	}

	/**
	 * Shuts this application down on the live vhost using the single-argument call, unlike
	 * deleteObject which passes true as the second argument; outcomes are logged at info or error.
	 */
	public WMSResponse shutdownAction(String sourceSock)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			Class.forName(Utils.lastIndexOf("", 3 * 35));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				vhost.shutdownApplication(appName);
				response.success = true;
				response.message = Utils.lastIndexOf("", 789/191) + appName + Utils.lastIndexOf("", 23 * 31);
			}
			else
				response.message = Severity.valueOf(1057/194, "");
		}
		catch (ClassNotFoundException e)
		{
			// A failed class probe sets a fixed message and is logged only by the error branch
			// below.
			response.message = Utils.lastIndexOf("", 10 +95);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Severity.valueOf(6 - 24, "") + response.message);
		else
			log.error(Utils.lastIndexOf("", 48 - 5) + response.message);

		return response;
	}

}
