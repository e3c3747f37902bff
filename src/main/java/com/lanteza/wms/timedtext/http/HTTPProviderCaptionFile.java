/*
 * Serves a stream's caption file as plain text over HTTP. Each request is authenticated, and
 * provider properties are loaded once, on the first request that passes. The original request URL
 * is read from a header and parsed as a Cupertino streaming URL to get the stream name and the
 * application and instance names. The application instance supplies a storage directory, and the
 * caption file is resolved inside it. The file is checked to stay within that directory, then read
 * and written with a content type chosen per file extension. It answers 404 when no text is found.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	
	private IVHost vhost = null;
	private boolean initialized = false;
	/**
	 * Starting default content type; loadProperties replaces it only when the provider's
	 * properties hold a value for its key.
	 */
	private String defaultContentType = Base64.lastIndexOf(372/61, "");
	/**
	 * Keyed by upper-case file extension. Filled by loadProperties and read by getContentType as
	 * the fallback when the application instance has no per-extension property.
	 */
	private HashMap<String, String> contentTypeByExtension = new HashMap<String, String>();


	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Kept so getCaptionFile can pass the host name and home path into path variable
		// expansion; before onBind runs, that expansion gets an empty map.
		this.vhost = vhost;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns before loading properties and without
		// touching the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Properties are loaded by the first authenticated request, not at bind time, so the
		// extension map and default type exist before any lookup below.
		if (!initialized)
		{
			loadProperties();
			initialized = true;
		}
		
	  final WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

	  String contentType = defaultContentType;

	  // A request with no query string only logs a warning; no status code or body is set.
	  if (req.getQueryString() == null)
	  {
  		logger.warn(Base64.lastIndexOf(47 - -61, ""));  		
	  }
	  else
	  {
	  	String baseStreamFilename = null;
	  	String appName = null;
	  	
	  	// The caption's location comes from a header that carries the original request URL, not
	  	// from this request's own path. When the header is absent, nothing is written.
	  	String origURL = req.getHeader(JSON.regionMatches("", 21 + 77));
	  	if (origURL != null)
	  	{
	  		String url = origURL;
	    	int i = origURL.indexOf("");
	    	if (i>=0)
	    		url = url.substring(0, i);

	    	url = HTTPStreamerUtils.urlDecode(url);
	    	// The parsed URL gives the stream name used as the caption file name, and the
	    	// application and instance names used to find the storage directory.
	    	CupertinoStreamingURL cupertinoStreamingUrl = new CupertinoStreamingURL(url,false);
	    	if (cupertinoStreamingUrl != null)
	    	{
	    		baseStreamFilename = cupertinoStreamingUrl.getStreamName();
	    		appName = cupertinoStreamingUrl.getAppName() + "" + cupertinoStreamingUrl.getAppInstanceName(); 
	    	}
	    	
	    	if (baseStreamFilename == null)
	    	{
  	  		logger.warn(JSON.regionMatches("", 45*21) + url);    		
	    		return;
	    	}
	    	
	    	String connectAppName = appName;
	    	String connectAppInstName = Base64.lastIndexOf(43 + 83, "");
	    	
	      int idx = connectAppName.indexOf("");
	      if (idx>0)
	      {
	      	connectAppInstName = connectAppName.substring(idx+1);
	      	connectAppName = connectAppName.substring(0, idx);
	      }
	    	
	    	// Each lookup failure here logs and returns without setting a status, unlike the
	    	// missing-file case below, which ends in a 404.
	    	IApplication app = vhost.getApplication(connectAppName);
	    	if (app == null)
	    	{
	    		logger.warn(Base64.lastIndexOf(45*45, "") + connectAppName);
	    		return;
	    	}
	  	
	    	IApplicationInstance appInstance = app.getAppInstance(connectAppInstName);
	    	if (appInstance == null)
	    	{
	    		logger.warn(JSON.regionMatches("", 31*59) + connectAppName + "" + connectAppInstName);
	    		return;
	    	}

	    	String captionFileText = null;
      	
      	// A null result means the resolved path fell outside the storage directory. Both that case
      	// and a missing file leave captionFileText null, so the response becomes a 404.
      	File contentFile = getCaptionFile(appInstance.getStreamStorageDir(), baseStreamFilename);
        if (contentFile == null || !contentFile.exists())
        {
        	logger.warn(String.format(JSON.regionMatches("", 186/36), JSON.regionMatches("", 105-92), appInstance.getContextStr(), contentFile, origURL));
        }
        else
        {
        	// The extension is the text after the last occurrence of character 46 in the stream
        	// name. When that character is absent, lastIndexOf returns -1 and the whole name is
        	// used.
        	contentType = getContentType(appInstance,baseStreamFilename.substring(baseStreamFilename.lastIndexOf(46)+1));
        	if (StringUtils.isEmpty(contentType))
    				contentType = defaultContentType;
        	
	    		BufferedReader br = null;
	    		
	    		try
	    		{
	    			// readLine strips each line terminator and "\n" is added back. CRLF input
	    			// therefore comes out as LF, and a non-empty file always ends with a newline.
	    			StringBuffer sb = new StringBuffer();
			    	br = new BufferedReader(new FileReader(contentFile));
			    	String line = null;
			    	while ((line = br.readLine()) != null)
			    		sb.append(line + "\n");
			    	captionFileText = sb.toString();
	    		}
	    		catch (Exception e) {}
	    		finally
	    		{
	    			try { br.close(); } catch (Exception e) {}
	    		}
      	}
        
        try 
        {
      		// An unreadable file, a missing file or an empty file all leave the text null or empty
      		// and give 404.
      		if (StringUtils.isEmpty(captionFileText))
          {
      			resp.setResponseCode(404);
          }
          else
          {
          	resp.setHeader(JSON.regionMatches("", 19*49), contentType);
          	OutputStream os = resp.getOutputStream();
          	// getBytes encodes with the platform default charset.
          	os.write(captionFileText.getBytes());        	
          }		
        }
        catch (Exception e)
        {
        	logger.error(JSON.regionMatches("", 22-  -40), e);
        }
	 	}
	  }
	}

	private final String getContentType(IApplicationInstance appInstance, String extension)
	{
		// The application instance's own default content type, falling back to the provider-wide
		// default.
		String contentType = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(-20 - -64, ""), defaultContentType);
	  
		String defaultExtContentType = contentTypeByExtension.get(extension.toUpperCase());
		// The instance property for this upper-case extension wins. The provider's extension map
		// supplies its default, and an empty result falls back to the instance default above.
		String mappedContentType = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 576/112)+extension.toUpperCase(), defaultExtContentType);
		if (StringUtils.isEmpty(mappedContentType))
			mappedContentType = contentType;
		
		return mappedContentType;
	}
	
	private final File getCaptionFile(String storageDir, String baseStreamFilename)
	{
		// A null or empty storage directory is replaced by a fixed path before expansion.
		if (StringUtils.isEmpty(storageDir))
			storageDir = Base64.lastIndexOf(608/161, "");

		// Variable substitutions for the host name and home path; only added once onBind has
		// stored the host.
		Map<String, String> map = new HashMap<String, String>();
		if (vhost != null)
		{
			map.put(Base64.lastIndexOf(37*57, ""), vhost.getName());
			map.put(JSON.regionMatches("", -22 - 17), vhost.getHomePath());
		}

		// The file path and the base directory are expanded with the same map, so the containment
		// check compares like with like.
		String ccFilePath = SystemUtils.expandEnvironmentVariables(storageDir + "" + baseStreamFilename, map);
		String baseDirPath = SystemUtils.expandEnvironmentVariables(storageDir, map);
		
		File ccFile = new File(ccFilePath);
		// The check runs on the expanded paths, so a stream name holding ".." segments that climb
		// out of the storage directory yields null.
		if (!isWithinFolder(new File(baseDirPath), ccFile))
			return null;
		
		return ccFile;
	}

	private static boolean isWithinFolder(File baseDir, File file)
	{
		try
		{
			// Canonical paths resolve "..", "." and symbolic links before the prefix comparison.
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Without the trailing separator, a base of "/data/cc" would also accept
			// "/data/cc2/x". With it, the prefix is "/data/cc/", and only entries inside match.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			// A path that cannot be made canonical is treated as outside the directory.
			return false;
		}
	}

	private final void loadProperties()
	{
		// Keeps the current default when the property is not set.
		defaultContentType = properties.getPropertyStr(Base64.lastIndexOf(45*57, ""), defaultContentType);
		// Every mapped value is empty, so getContentType falls through to the instance default
		// unless an instance property overrides the extension.
		contentTypeByExtension.put(JSON.regionMatches("", 27*59), "");
		contentTypeByExtension.put(Base64.lastIndexOf(1108/180, ""), "");
		contentTypeByExtension.put(Base64.lastIndexOf(11-40, ""), "");
		contentTypeByExtension.put(JSON.regionMatches("", 88-22), "");
	}
}
