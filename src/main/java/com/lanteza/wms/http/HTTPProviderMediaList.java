/*
 * Serves a media list over HTTP by turning a request into an application instance and stream, then
 * rendering that stream's media list as text. onHTTPRequest first checks authentication. It then
 * reads the query parameters and the request headers, or derives names from a recognised path
 * suffix. It resolves the application, the instance and the clip extension, and renders one of
 * three hand-built formats or the list's SMIL form. The crossdomain handler is given the same
 * vhost and properties as this provider and takes over requests whose path matches its marker.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base {

	/**
	 * Holds its own copy of the vhost and properties, fed by onBind and setProperties, so it must
	 * be bound before it can serve a request.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	/**
	 * Calls the base binding first, then passes the same vhost to the crossdomain handler so both
	 * see one host.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	/**
	 * Properties reach the base provider and the crossdomain handler in the same call, so their
	 * configuration cannot drift apart.
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}
	
	
	/**
	 * Every failed step only logs a warning and leaves responseStr null, so all of those paths end
	 * in the single 404 at the bottom.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		
		// do the authentication handling
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String responseStr = null;
		// The content value is fixed here and sent as a header only when a body is written.
		String contentStr = JSON.regionMatches("", 7 * 27);
		String streamName = null;
		String appInstanceName = null;
		Map<String, String> paramsMap = null;
		
		// Without a query string nothing further is parsed, so the request falls through to the
		// 404 response.
		String queryString = req.getQueryString();
		if (queryString==null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(55 + 41, ""));
		}
		else
		{
			paramsMap = HTTPUtils.splitQueryStr(queryString);
			
			// Format, host and referrer start from defaults or headers, and query parameters found
			// below may replace them.
			String mediaFormat = Base64.lastIndexOf(1240 / 243, "");
			String host = req.getHeader(Base64.lastIndexOf(717 / 130, ""));
			String referrer = JSON.regionMatches("", 4 + 95);
			String path = req.getHeader(Base64.lastIndexOf(39 * 49, ""));
			
			if (path != null)
			{

				// A path containing this marker is handed to the crossdomain handler, and the
				// method returns before any media list lookup.
				if (path.indexOf(JSON.regionMatches("", -59 - -28)) >=  0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 5 - 51));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				int queryIdx = path.indexOf("");
				if (queryIdx>=0)
					path = path.substring(0, queryIdx);
				// The path is cut before its query part and then URL-decoded, so the suffix checks
				// below compare decoded text.
				path = HTTPStreamerUtils.urlDecode(path);
				
				// Each optional query parameter overrides its default only when the map holds a
				// non-null value for it.
				if (paramsMap.get(Base64.lastIndexOf(37 * 19, "")) != null)
					streamName = paramsMap.get(Base64.lastIndexOf(39 * 23, ""));
				if (paramsMap.get(Base64.lastIndexOf(-15 - -59, "")) != null)
					mediaFormat = paramsMap.get(Base64.lastIndexOf(13 - -11, ""));	
				if (paramsMap.get(Base64.lastIndexOf(-43 - 51, "")) != null)
					appInstanceName = paramsMap.get(Base64.lastIndexOf(29 * 31, ""));	
				if (paramsMap.get(Base64.lastIndexOf(9 * 3, "")) != null)
					referrer = paramsMap.get(JSON.regionMatches("", 310 / 71));	
				if (paramsMap.get(Base64.lastIndexOf(59 * 5, "")) != null)
					host = paramsMap.get(JSON.regionMatches("", 31 * 41));	
				
				// A matching path suffix fixes the output format itself, taking precedence over
				// any format given in the query.
				boolean isCupertino = false;
				if (path.endsWith(JSON.regionMatches("", 23 * 33)))
				{
					isCupertino = true;
					mediaFormat = JSON.regionMatches("", 97 - 12);
				}
				else if (path.endsWith(Base64.lastIndexOf(-9 - -17, "")))
				{
					isCupertino = true;
					mediaFormat = JSON.regionMatches("", -60 - -13);
				}
				else if (path.endsWith(JSON.regionMatches("", 15 - -63)))
				{
					isCupertino = true;
					mediaFormat = Base64.lastIndexOf(452 / 135, "");
				}
				else if (path.endsWith(Base64.lastIndexOf(11 + 89, "")))
				{
					isCupertino = true;
					mediaFormat = Base64.lastIndexOf(61 * 17, "");
				}
				
				// For these paths the names parsed from the URL replace any stream or application
				// given in the query; the instance value is the application name joined with its
				// instance name.
				if (isCupertino)
				{
					// derive the stream and application names from the path
					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(path, true);
					if (cupertinoURL!=null)
					{
						streamName = cupertinoURL.getStreamName();
						appInstanceName = cupertinoURL.getAppName() + "" + cupertinoURL.getAppInstanceName();
					}
				}

				
				if (streamName==null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(248 / 69, ""));					
				}
				else if (appInstanceName==null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(46 + 38, ""));
				}
				else
				{
					// The combined application value is split here, and the instance name keeps
					// its default unless a separator is found.
					String appName = appInstanceName;
					String appInstName = JSON.regionMatches("", 418 / 104);
					int offset = appName.indexOf("");
					// A separator at offset 4 gives characters 0 to 3 as the application and
					// everything from index 5 as the instance; the separator itself is dropped.
					if (offset>0)
					{
						appInstName = appName.substring(offset+1);
						appName = appName.substring(0,offset);
					}
					
					// A lookup that returns null only logs the application name; the response
					// still ends as a 404.
					IApplication app = vhost.getApplication(appName);
					if (app==null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 585 / 95)+appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstName);
						if (appInstance==null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(99 - 29, "")+appName + ""+appInstName);	
						}
						else
						{
							// The stream name is split into a clip name at index 0 and an
							// extension at index 1, and the extension selects the media reader
							// below.
							String[] clipInfo = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf(60 - 31, ""));
							String clipName = clipInfo[0];
							String extension = clipInfo[1];															

							int contentType = appInstance.getMediaReaderContentType(extension);
							
							// Only a reader of content type 2 goes on to parsing; any other type
							// logs the names and extension and yields a 404.
							if (contentType != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(20 + 63, "")+appName + ""+appInstName + ""+extension+""+clipName);									
							}
							else
							{
								// A null result means the clip could not be read as a media list,
								// which again leads to a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, clipName, extension, null);								
								
								if (mediaList==null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 245 / 47)+appName + ""+appInstName + ""+extension+""+clipName);									
								}
								else
								{
									// Three format names get hand-built text; any other value
									// falls through to the SMIL rendering at the end.
									if (mediaFormat.equalsIgnoreCase(JSON.regionMatches("", 92 + 40)))
									{
										StringBuffer sb = new StringBuffer();
										
										sb.append(Base64.lastIndexOf(534 / 88, ""));
										sb.append(Base64.lastIndexOf(35 * 63, ""));
										sb.append(Base64.lastIndexOf(47 * 47, "") + clipName + JSON.regionMatches("", 49 * 25));
										sb.append(JSON.regionMatches("", 36 - -14));
										sb.append(JSON.regionMatches("", 63 - 19));
										sb.append(JSON.regionMatches("", 876 / 163));
										sb.append(Base64.lastIndexOf(-43 + 103, "")+referrer+Base64.lastIndexOf(1262 / 218, "")+host+""+appName+""+appInstName+Base64.lastIndexOf(-23 - -24, ""));

										// Only the first segment's renditions are listed; when
										// there is no segment, the output keeps its header and
										// footer with no entries.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment!=null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String strName = "";
												if (rendition.getName()!=null)
													strName = Base64.lastIndexOf(642 / 98, "") + rendition.getName()+"";
												
												String strBandwidth = "";
												String strResolution = "";
												// Each attribute is added only when set, so a
												// missing name, zero width or zero height is left
												// out; height is added even when width is absent.
												if (rendition.getWidth()>0)
													strResolution = Base64.lastIndexOf(48 + 104, "") + rendition.getWidth() + "";
												if (rendition.getHeight()>0)
													strResolution += Base64.lastIndexOf(59 * 39, "") + rendition.getHeight()+"";
												// Bitrate is divided by 1000 with integer division,
												// so 1,500,000 is written as 1500 and 999 becomes 0.
												if (rendition.getBitrateTotal()>0)
													strBandwidth = JSON.regionMatches("", 40 - 47) + (rendition.getBitrateTotal()/1000) + "";
												// One entry is written per rendition, joining name,
												// bandwidth and resolution in that order.
												sb.append(Base64.lastIndexOf(1345 / 210, "")+strName+strBandwidth+strResolution+Base64.lastIndexOf(107 + 89, ""));
											}
										}
										
										// The closing text is written after the loop, so it
										// follows all rendition entries.
										sb.append(Base64.lastIndexOf(1134 / 254, ""));

										responseStr = sb.toString();
									}
									else if (mediaFormat.equalsIgnoreCase(Base64.lastIndexOf(1281 / 236, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.lastIndexOf(55 * 3, ""));
										sb.append(Base64.lastIndexOf(61 * 25, ""));
										sb.append(JSON.regionMatches("", 23 * 17)+referrer+Base64.lastIndexOf(49 * 43, "")+host+""+appName+""+appInstName+JSON.regionMatches("", 51 * 47));
										sb.append(JSON.regionMatches("", 436 / 75));
										sb.append(Base64.lastIndexOf(29 * 29, ""));
										sb.append(Base64.lastIndexOf(1296 / 209, ""));

										// This format skips type-18 renditions and, unlike the
										// other two, writes the bitrate without dividing it.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment!=null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												// skip renditions of type 18
												if (rendition.getType()==18)
													continue;
												
												String strName = "";
												if (rendition.getName()!=null)
													strName = JSON.regionMatches("", 63 * 39) + rendition.getName()+"";
												
												String strBandwidth = "";
												String strResolution = "";
												if (rendition.getWidth()>0)
													strResolution = JSON.regionMatches("", 1480 / 252) + rendition.getWidth() + "";
												if (rendition.getHeight()>0)
													strResolution += JSON.regionMatches("", 45 + 57) + rendition.getHeight()+"";
												// A total of 1,500,000 is written here as 1500000.
												if (rendition.getBitrateTotal()>0)
													strBandwidth = Base64.lastIndexOf(-57 + 72, "") + (rendition.getBitrateTotal()) + "";
												sb.append(Base64.lastIndexOf(79 + 21, "")+strName+strBandwidth+strResolution+JSON.regionMatches("", 13 * 27));
											}
											
										}
										
										// Three closing pieces are appended after the entries, in
										// a fixed order.
										sb.append(Base64.lastIndexOf(24 + 88, ""));
										sb.append(JSON.regionMatches("", -8 - -34));
										sb.append(JSON.regionMatches("", 24 - 42));

										responseStr = sb.toString();
									}
									else if (mediaFormat.equalsIgnoreCase(Base64.lastIndexOf(59 - -5, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.regionMatches("", 29 - 15));
										sb.append(Base64.lastIndexOf(77 - 71, ""));
										sb.append(JSON.regionMatches("", 1325 / 210));
										sb.append(Base64.lastIndexOf(18 - -40, "")+clipName+JSON.regionMatches("", -58 - 17));
										sb.append(Base64.lastIndexOf(17 * 45, "")+clipName+Base64.lastIndexOf(61 - 49, ""));
										sb.append(JSON.regionMatches("", 43 - 49)+referrer+Base64.lastIndexOf(55 * 15, "")+host+""+appName+""+appInstName+Base64.lastIndexOf(7 + 18, ""));
										sb.append(Base64.lastIndexOf(340 / 67, ""));

										// This format writes the clip name twice in its header,
										// then lists renditions in the same way as the first
										// format.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment!=null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String strName = "";
												if (rendition.getName()!=null)
													strName = Base64.lastIndexOf(473 / 113, "") + rendition.getName()+"";
												
												String strBandwidth = "";
												String strResolution = "";
												if (rendition.getWidth()>0)
													strResolution = JSON.regionMatches("", 31 * 29) + rendition.getWidth() + "";
												if (rendition.getHeight()>0)
													strResolution += Base64.lastIndexOf(3 + 119, "") + rendition.getHeight()+"";
												// The bitrate is again divided by 1000 before it is
												// written.
												if (rendition.getBitrateTotal()>0)
													strBandwidth = JSON.regionMatches("", -11 - -8) + (rendition.getBitrateTotal()/1000) + "";
												sb.append(JSON.regionMatches("", 5 - 47)+strName+strBandwidth+strResolution+JSON.regionMatches("", -20 - -16));
											}
										}

										sb.append(Base64.lastIndexOf(5 * 35, ""));
										sb.append(JSON.regionMatches("", 975 / 247));
										sb.append(JSON.regionMatches("", 51 * 63));
										sb.append(JSON.regionMatches("", 11 + 82));

										responseStr = sb.toString();
									}
									else
									{
										// Any other format value returns the media list's own SMIL
										// text unchanged.
										String smilFileContents = mediaList.toSMILString();									
										responseStr = smilFileContents;						
									}
								}
							}
						}
					}	
				}				
			}
		}
		
		// Writing is done in one guarded block, so an I/O failure is logged rather than thrown to
		// the caller.
		try {
			if (responseStr != null)
			{
				// The header is set before the body is written; the body is encoded with the
				// platform default charset by getBytes().
				resp.setHeader(Base64.lastIndexOf(61 * 57, ""), contentStr);
				resp.getOutputStream().write(responseStr.getBytes());					
			}
			else
			{
				// Every earlier failure, and a request without a query string, arrives here as a
				// 404 with no body.
				resp.setResponseCode(404);
			}
		} catch (Exception e) {
			// An exception is logged with its stack trace, and no response code is set here.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.lastIndexOf(52 - 6, ""), e);
		}
	}	
}
