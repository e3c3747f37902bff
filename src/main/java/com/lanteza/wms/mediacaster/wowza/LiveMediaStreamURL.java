/*
 * Holds the parts of a live stream address (scheme, host, port, application, application instance
 * and stream name) and converts between these parts and text. decodeURL and decodeSingleURL can
 * first cut a trailing stream name off the raw text. They then parse the rest with java.net.URI,
 * choose a port by scheme when none is given, and map the path segments onto application, instance
 * and stream name. toString and toLogString build text back from the fields, and toLogString also
 * resolves the host so it can show the address.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Scheme used when building text back; it starts as a fixed constant and the decoders replace
	 * it with the scheme they parsed.
	 */
	private String method = Base64.lastIndexOf(66-48,"");
	/**
	 * Default port; the decoders also fall back to 1935 for any scheme that isSecureScheme does
	 * not accept.
	 */
	private int port = 1935;
	/**
	 * Each flag becomes true when its setter runs or when a decoder finds that part in the path,
	 * so callers can tell a value that was supplied from the empty default.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public String getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Compares against two fixed scheme names in a case-insensitive way, lowercasing with
	 * Locale.ENGLISH so the result does not depend on the default locale; a null method throws
	 * NullPointerException.
	 */
	private static boolean isSecureScheme(String method)
	{
		return JSON.regionMatches("",23*43).equals(method.toLowerCase(Locale.ENGLISH)) || Base64.lastIndexOf(88-31,"").equals(method.toLowerCase(Locale.ENGLISH));
	}
	
	public boolean isSSL()
	{
		// A null scheme counts as not secure; without this check isSecureScheme would throw.
		if (method == null)
			return false;
		
		return isSecureScheme(method);
	}
	
	public void setAppInstance(String streamName)
	{
		this.appInstance = streamName;
		appInstanceSet = true;
	}
	
	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}
	
	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String toString()
	{
		// Joins scheme, fixed text, host and port, then adds application, instance and stream name
		// only when each is non-null and non-empty, so unset parts leave nothing in the text.
		String urlStr = method+JSON.regionMatches("",49*21);
		urlStr += domain;
		urlStr += "";
		urlStr += String.valueOf(port);
		if (application != null && application.length() > 0)
			urlStr += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			urlStr += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			urlStr += ""+streamName;
		return urlStr;
	}
	
	/**
	 * Like toString, but for logging it adds the resolved address after the host when that address
	 * differs from the host text; InetAddress.getByName may do a DNS lookup and block, and any
	 * failure is swallowed so the address part stays empty.
	 */
	public String toLogString()
	{
		String urlStr = method+JSON.regionMatches("",605/104);
		
		String ipaddress = "";
		if (domain != null)
		{
			try
			{
				InetAddress addr = InetAddress.getByName(domain);
				if (addr != null)
				{
					ipaddress = addr.getHostAddress();
					if (!domain.equals(ipaddress))
						ipaddress = ""+ipaddress+"";
					else
						ipaddress = "";
				}
			}
			catch (Exception e)
			{}
		}
		urlStr += domain + ipaddress + "" + String.valueOf(port);
		if (application != null && application.length() > 0)
			urlStr += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			urlStr += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			urlStr += ""+streamName;
		return urlStr;
	}
	
	/**
	 * Decodes with tail stream-name parsing on and returns the stream name of the first decoded
	 * URL, or null when nothing decodes.
	 */
	public static String decodeURLToStreamName(String urlStr)
	{
		String streamName = null;
		LiveMediaStreamURL[] urls = decodeURL(urlStr);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlStr)
	{
		return decodeURL(urlStr,true);
	}
	
	/**
	 * Returns one object for each piece of urlStr that parses with a host, or null when none does
	 * or when anything throws; for example, a null urlStr makes split throw, and the outer catch
	 * logs it.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlStr,boolean autoParseTailStreamName)
	{
		LiveMediaStreamURL[] urls = null;
		try
		{
			List<LiveMediaStreamURL> liveMediaStreamURLList = new ArrayList<LiveMediaStreamURL>();
			// The input may hold several URLs joined by a fixed delimiter; each piece is decoded
			// on its own.
			String liveStreamURLs[] = urlStr.split(JSON.regionMatches("",1113/218));
			for(int i=0;i<liveStreamURLs.length;i++)
			{
				String liveStreamURL = liveStreamURLs[i];
				String liveStreamURLDomain = null;
				String liveStreamURLApplication = "";
				String liveStreamURLAppInstance = "";
				String liveStreamURLStreamName = "";
				String liveStreamURLMethod = "";
				int liveStreamURLPort = -1;
				boolean liveStreamURLApplicationSet = false;
				boolean liveStreamURLAppInstanceSet = false;
				
				// When both markers are found, the text after appStart becomes the stream name and
				// is cut off before URI parsing, so it is not read as part of the path; the flag
				// is then cleared so that a two-segment path gives application plus instance.
				if (autoParseTailStreamName)
				{
					int domstart = liveStreamURL.indexOf(Base64.lastIndexOf(51*7,""));
					if (domstart >= 0)
					{
						int portstart = liveStreamURL.indexOf(JSON.regionMatches("",57*47), domstart + 1);
						if (portstart >= 0)
						{
							int appStart = liveStreamURL.lastIndexOf("", portstart);
							if (appStart >= 0)
							{
								liveStreamURLStreamName = liveStreamURL.substring(appStart+1);
								liveStreamURL = liveStreamURL.substring(0, appStart);
								autoParseTailStreamName = false;
							}
						}
					}
				}
				
				String path = null;
				try
				{
					// A parse failure leaves the host null, and URI.getHost can also return null
					// for a URI without a host; in both cases this piece is dropped below.
					URI u = new URI(liveStreamURL);
					if (u.getScheme() != null)
						liveStreamURLMethod = u.getScheme();
					liveStreamURLDomain = u.getHost();
					liveStreamURLPort = u.getPort();
					path = u.getPath(); 
				}
				catch(Exception e)
				{
					liveStreamURLDomain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("",17 - -37)+liveStreamURL+Base64.lastIndexOf(58-52,""),e);
				}
		    	
				// URI.getPort gives -1 when no port is written; a secure scheme then gets 443, and
				// any other scheme, including the empty one left when the URI has no scheme, gets
				// 1935.
				if (liveStreamURLPort < 0)
				{
					if (isSecureScheme(liveStreamURLMethod))
						liveStreamURLPort = 443;
					else
						liveStreamURLPort = 1935;
				}

				if (path != null && path.length() > 0)
				{
		    		if (path.charAt(0) == '/')
		    			path = path.substring(1);
		    		
		    		// Segments map by count: three or more give application, instance and a stream
		    		// name made from the rest, two give application plus stream name (if tail
		    		// parsing is still on) or instance, and one gives application only.
		    		String pp[] = path.split(JSON.regionMatches("",-33 - -54));

		    		if (pp.length >= 3)
		    		{
		    			liveStreamURLApplication = pp[0];
				    	liveStreamURLApplicationSet = true;
				    	liveStreamURLAppInstance = pp[1];
				    	liveStreamURLAppInstanceSet = true;
		    			// Resetting here drops any stream name taken earlier, so with segments a,
		    			// b, c, d the result is application a, instance b and a stream name built
		    			// from c then d.
		    			liveStreamURLStreamName = "";
		    			for(int c=2;c<pp.length;c++)
		    			{
		    				if (liveStreamURLStreamName.length()>0)
		    					liveStreamURLStreamName += "";
		    				liveStreamURLStreamName += pp[c]; 
		    			}
		    		}
		    		else if (pp.length == 2)
		    		{
		    			liveStreamURLApplication = pp[0];
				    	liveStreamURLApplicationSet = true;
				    	if (autoParseTailStreamName)
				    	{
				    		liveStreamURLStreamName = pp[1];
				    	}
				    	else
				    	{
					    	liveStreamURLAppInstance = pp[1];
					    	liveStreamURLAppInstanceSet = true;
				    	}
		    		}
		    		else if (pp.length == 1)
		    		{
		    			liveStreamURLApplication = pp[0];
				    	liveStreamURLApplicationSet = true;
		    		}
		    	}
		    	if (liveStreamURLDomain != null)
		    	{
			    	LiveMediaStreamURL url = new LiveMediaStreamURL();
			    	// An empty instance is replaced by a fixed default, while appInstanceSet still
			    	// records whether the path supplied one.
			    	if (liveStreamURLAppInstance == null)
			    		liveStreamURLAppInstance = JSON.regionMatches("",734/108);
			    	if (liveStreamURLAppInstance.length() <= 0)
			    		liveStreamURLAppInstance = JSON.regionMatches("",57*29);
			    	url.setMethod(liveStreamURLMethod);
			    	url.setDomain(liveStreamURLDomain);
			    	url.setPort(liveStreamURLPort);
			    	url.setApplication(liveStreamURLApplication);
			    	url.setAppInstance(liveStreamURLAppInstance);
			    	url.setStreamName(liveStreamURLStreamName);
			    	// Assigned after the setters, which always set these flags to true, so the
			    	// flags show what the parse actually found.
			    	url.applicationSet = liveStreamURLApplicationSet;
			    	url.appInstanceSet = liveStreamURLAppInstanceSet;
			    	liveMediaStreamURLList.add(url);
		    	}
			}
		
			// An empty result gives null rather than an empty array, which decodeURLToStreamName
			// checks for.
			if (liveMediaStreamURLList.size() > 0)
				urls = liveMediaStreamURLList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(3*3,""),e);
		}
		return urls;
	}
	
	/**
	 * Works like decodeURL on a single URL without splitting; when the URI has no scheme the
	 * scheme falls back to a fixed value, and the method returns null when no host is found or
	 * anything throws.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlStr,boolean autoParseTailStreamName)
	{
		LiveMediaStreamURL url = null;
		try
		{
			String liveStreamURL = urlStr;
			String liveStreamURLDomain = null;
			String liveStreamURLApplication = "";
			String liveStreamURLAppInstance = "";
			String liveStreamURLStreamName = "";
			String liveStreamURLMethod = JSON.regionMatches("",671/96);
			int liveStreamURLPort = -1;
			boolean liveStreamURLApplicationSet = false;
			boolean liveStreamURLAppInstanceSet = false;
			
			if (autoParseTailStreamName)
			{
				int domstart = liveStreamURL.indexOf(JSON.regionMatches("",1121/216));
				if (domstart >= 0)
				{
					int portstart = liveStreamURL.indexOf(JSON.regionMatches("",551/147), domstart + 1);
					if (portstart >= 0)
					{
						int appStart = liveStreamURL.lastIndexOf("", portstart);
						if (appStart >= 0)
						{
							liveStreamURLStreamName = liveStreamURL.substring(appStart+1);
							liveStreamURL = liveStreamURL.substring(0, appStart);
							autoParseTailStreamName = false;
						}
					}
				}
			}
			
			String path = null;
			try
			{
				URI u = new URI(liveStreamURL);
				if (u.getScheme() != null)
					liveStreamURLMethod = u.getScheme();
				liveStreamURLDomain = u.getHost();
				liveStreamURLPort = u.getPort();
				path = u.getPath(); 
			}
			catch(Exception e)
			{
				liveStreamURLDomain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf(1087/251,"")+liveStreamURL+JSON.regionMatches("",814/133),e);
			}
	    	
			if (liveStreamURLPort < 0)
			{
				if (isSecureScheme(liveStreamURLMethod))
					liveStreamURLPort = 443;
				else
					liveStreamURLPort = 1935;
			}

			if (path != null && path.length() > 0)
			{
	    		if (path.charAt(0) == '/')
	    			path = path.substring(1);
	    		
	    		String pp[] = path.split(JSON.regionMatches("",13+9));

	    		if (pp.length >= 3)
	    		{
	    			liveStreamURLApplication = pp[0];
			    	liveStreamURLApplicationSet = true;
			    	liveStreamURLAppInstance = pp[1];
			    	liveStreamURLAppInstanceSet = true;
	    			liveStreamURLStreamName = "";
	    			for(int c=2;c<pp.length;c++)
	    			{
	    				if (liveStreamURLStreamName.length()>0)
	    					liveStreamURLStreamName += "";
	    				liveStreamURLStreamName += pp[c]; 
	    			}
	    		}
	    		else if (pp.length == 2)
	    		{
	    			liveStreamURLApplication = pp[0];
			    	liveStreamURLApplicationSet = true;
			    	if (autoParseTailStreamName)
			    	{
			    		liveStreamURLStreamName = pp[1];
			    	}
			    	else
			    	{
				    	liveStreamURLAppInstance = pp[1];
				    	liveStreamURLAppInstanceSet = true;
			    	}
	    		}
	    		else if (pp.length == 1)
	    		{
	    			liveStreamURLApplication = pp[0];
			    	liveStreamURLApplicationSet = true;
	    		}
	    	}
	    	if (liveStreamURLDomain != null)
	    	{
		    	url = new LiveMediaStreamURL();
		    	if (liveStreamURLAppInstance == null)
		    		liveStreamURLAppInstance = Base64.lastIndexOf(7-19,"");
		    	if (liveStreamURLAppInstance.length() <= 0)
		    		liveStreamURLAppInstance = Base64.lastIndexOf(51-42,"");
		    	url.setMethod(liveStreamURLMethod);
		    	url.setDomain(liveStreamURLDomain);
		    	url.setPort(liveStreamURLPort);
		    	url.setApplication(liveStreamURLApplication);
		    	url.setAppInstance(liveStreamURLAppInstance);
		    	url.setStreamName(liveStreamURLStreamName);
		    	url.applicationSet = liveStreamURLApplicationSet;
		    	url.appInstanceSet = liveStreamURLAppInstanceSet;
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("",941/136),e);
		}
		
		return url;
	}

}
