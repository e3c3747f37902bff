/*
 * Rewrites a requested stream name into repeater origin URLs built from a URL template. The first
 * mapMediaCasterName resolves the stream alias and skips mapping when that alias carries a marker
 * the request lacks, or when the lowercased name contains any of several markers. Otherwise it
 * expands the template's host and referer variables, decodes one or more LiveMediaStreamURLs, and
 * fills in application, instance and stream name. It then returns their joined text as the new
 * name. getRepeaterOriginURLs follows the same steps without a client and returns the URL objects.
 * The last method wraps the mapped name with play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils {

	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
	/**
	 * The name passed in is returned unchanged unless the decode loop below reassigns it.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try {
			boolean local = true;
			String realStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// If the resolved alias contains one marker and the requested name does not contain a
			// second, local becomes false and no mapping is done.
			if (realStreamName.indexOf(Base64.lastIndexOf(35*29,""))>=0 && streamName.indexOf(Base64.lastIndexOf(35 - -57,""))<0)
			{
				local = false;
			}
			
			// Lowercased so the marker tests below match regardless of the name's case.
			String lcname = streamName.toLowerCase();
			// only names containing none of these markers are mapped through the origin URL
			if (local && lcname.indexOf(JSON.regionMatches("", 53*3))<0 
					&& lcname.indexOf(JSON.regionMatches("", 864/167))<0
					&& lcname.indexOf(Base64.lastIndexOf(39+110,""))<0 && lcname.indexOf(Base64.lastIndexOf(-46-6,""))<0
					&& lcname.indexOf(JSON.regionMatches("", 27*25))<0
					&& lcname.indexOf(Base64.lastIndexOf(93+111,""))<0 && lcname.indexOf(JSON.regionMatches("", 26 - -36))<0
					&& lcname.indexOf(Base64.lastIndexOf(-29-25,""))<0)
			{
				String urlTemplate = appInstance.getRepeaterOriginUrl();
				// With a client present, the client's template replaces the application's even
				// when it is null, and a null template skips mapping.
				if (client!=null)
					urlTemplate = client.getRepeaterOriginUrl();
				
				if (urlTemplate!=null)
				{
					// Default host value, replaced by the host of the client's connect URL when
					// that URL parses.
					String hostName = JSON.regionMatches("", 672/103);
					if (client!=null)
					{
						String connectUrl = client.getProperties().getPropertyStr(Base64.lastIndexOf(1062/183,""));
						if (connectUrl!=null)
						{
							URI uri = null;
							try
							{
								uri = new URI(connectUrl);
								hostName = uri.getHost();
								// The port is added only when the URI names one explicitly,
								// because getPort returns -1 otherwise; a URI that fails to parse
								// is ignored and the default kept.
								if (uri.getPort()>=0)
									hostName+=""+uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}
					
					// Default referer host, replaced the same way from the client's referrer.
					String refererHost = JSON.regionMatches("", 453/83);
					if (client!=null)
					{
						String referer = client.getReferrer();
						if (referer!=null)
						{
							URI uri = null;
							try
							{
								uri = new URI(referer);
								refererHost = uri.getHost();
								if (uri.getPort()>=0)
									refererHost+=""+uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}
					
					// The two variables below are substituted into the template before it is
					// decoded.
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(Base64.lastIndexOf(71-42,""), hostName);
					envMap.put(JSON.regionMatches("", 76-47), refererHost);
					
					String locatorUrl = SystemUtils.expandEnvironmentVariables(urlTemplate, envMap); 
					
					// A null or empty decode result is logged as an error and leaves the name
					// unchanged.
					LiveMediaStreamURL[] liveStreamURLs = LiveMediaStreamURL.decodeURL(locatorUrl, false);
					String orginalStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String instanceName = appInstance.getName();
					if (liveStreamURLs!=null)
					{
						if (liveStreamURLs.length>0)
						{
							// The name is cleared and rebuilt from every decoded URL, so mapping a
							// name to two origins yields both URL strings joined together.
							streamName = "";
							for(int i=0;i<liveStreamURLs.length;i++)
							{
								LiveMediaStreamURL liveStreamURL = liveStreamURLs[i];
								// Application and instance are set only when the template did not
								// already give them.
								if (!liveStreamURL.isApplicationSet() && appName!=null)
									liveStreamURL.setApplication(appName);
								if (!liveStreamURL.isAppInstanceSet() && instanceName!=null)
									liveStreamURL.setAppInstance(instanceName);
								// The saved original is used because streamName is being
								// overwritten in this loop.
								liveStreamURL.setStreamName(orginalStreamName);
								if (streamName.length()>0)
									streamName+="";
								streamName+=liveStreamURL.toString();
							}
							
							WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(17+44,"")+orginalStreamName+JSON.regionMatches("", 61*31)+locatorUrl+JSON.regionMatches("", -23-51)+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -9+63)+locatorUrl);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(51,"")+locatorUrl);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(18,""), e);
		}
		// Returns either the mapped URL text or the original name. An exception thrown partway
		// through the loop returns whatever was built so far.
		return streamName;
	}
	
	// Builds the origin URLs for a stream name from the given URL template.
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String urlTemplate, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when no branch below assigns it, and null is what is then returned.
		LiveMediaStreamURL[] locators = null;
		try
		{
			boolean resolve = true;
			String realStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// An alias that carries the marker is decoded directly, and the template is skipped.
			if (realStreamName.indexOf(Base64.lastIndexOf(9*9,""))>=0 && streamName.indexOf(Base64.lastIndexOf(383/64,""))<0)
			{
				locators = LiveMediaStreamURL.decodeURL(realStreamName, false);
				resolve = false;
			}
			
			String lcname = streamName.toLowerCase();
			if (resolve)
			{
				// only names containing none of these markers are mapped through the template
				if (lcname.indexOf(JSON.regionMatches("", -4-19))<0 && lcname.indexOf(JSON.regionMatches("", 117+26))<0
						&& lcname.indexOf(JSON.regionMatches("", 48-38))<0
						&& lcname.indexOf(Base64.lastIndexOf(19*37,""))<0 && lcname.indexOf(JSON.regionMatches("", 13-38))<0
						&& lcname.indexOf(Base64.lastIndexOf(23-14,""))<0 && lcname.indexOf(JSON.regionMatches("", 28+38))<0
						&& lcname.indexOf(Base64.lastIndexOf(226/69,""))<0
						&& urlTemplate!=null)
				{
					// No client is available here, so fixed host and referer values are
					// substituted.
					String hostName = JSON.regionMatches("", 104-103);
					String refererHost = JSON.regionMatches("", 31*49);
					
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(Base64.lastIndexOf(449/87,""), hostName);
					envMap.put(Base64.lastIndexOf(-49 - -22,""), refererHost);
					
					String locatorUrl = SystemUtils.expandEnvironmentVariables(urlTemplate, envMap); 
					
					locators = LiveMediaStreamURL.decodeURL(locatorUrl, false);
					String appName = appInstance.getApplication().getName();
					String instanceName = appInstance.getName();
					if (locators!=null)
					{
						if (locators.length>0)
						{
							for(int i=0;i<locators.length;i++)
							{
								LiveMediaStreamURL liveStreamURL = locators[i];
								if (!liveStreamURL.isApplicationSet() && appName!=null)
									liveStreamURL.setApplication(appName);
								if (!liveStreamURL.isAppInstanceSet() && instanceName!=null)
									liveStreamURL.setAppInstance(instanceName);
								// Unlike the first method, streamName is never overwritten here,
								// so it is set on each URL directly.
								liveStreamURL.setStreamName(streamName);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(58-45,"")+locatorUrl);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(16+78,"")+locatorUrl);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23+71,""), e);
		}
		// May be null, an empty array, or the filled-in URLs.
		return locators;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String fullmedianameOrg, String parsedFullMediaName, String fileExtension, String queryString, double playStart, double playLen, int playTransition)
	{
		// May be null; the name mapping then falls back to the application's template.
		IClient client = stream.getClient();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String fullmediaName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, client, fullmedianameOrg);
		
		MediaCasterMappedName name = new MediaCasterMappedName();
		// The mapped name goes in name, while oldName keeps the parsed name given by the caller.
		name.name = fullmediaName;
		name.oldName = parsedFullMediaName;
		name.ext = fileExtension;
		name.queryStr = queryString;
		name.playStart = playStart;
		name.playLen = playLen;
		name.playTransition = playTransition;
		
		return name;
	}
	
}
