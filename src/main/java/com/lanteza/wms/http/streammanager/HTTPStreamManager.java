/*
 * Serves a stream-manager admin page over HTTP and carries out the page's stream actions. An
 * action request is sent to one of four static handlers: connectStream, deleteStream, resetStream
 * or removeStreamGroup. Each handler looks up the application instance through
 * touchApplicationInstance and gathers its results in a NextLoadMessages. The request stores those
 * messages in pendingMessages under a counter id and redirects with that id. The next page render
 * takes the messages by that id, merges them with a listing of applications, instances,
 * mediacaster streams and name groups, and writes the result into a classpath template that is
 * cached in pageTemplate. Other resource paths are streamed as-is.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	// forward http characters to their entity equivalents
	private final static char escapeChars[] = {  };
	
	/**
	 * Parallel to escapeChars: the entity at index e replaces the character at the same index e in
	 * escapeChars.
	 */
	private final static String escapeEntities[] = { JSON.regionMatches("", 103 + 34), 
		Base64.lastIndexOf(631 / 106, ""), Base64.lastIndexOf(65 + 86, ""), Base64.lastIndexOf(53 * 59, "") };
	
	/**
	 * Walks the string one character at a time and searches escapeChars for it; the first match
	 * appends the entity at the same index and stops the search, otherwise the character itself is
	 * appended. A null str throws NullPointerException at str.length().
	 */
	static public String HTMLEncode(String str)
    {
		StringBuffer entityStr = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
        	boolean keep=true;
        	char c = str.charAt(i);
        	for(int e=0;e<escapeChars.length;e++)
	        {
	        	if(escapeChars[e]==c) 
	        	{
	        		keep=false;
	        		entityStr.append(escapeEntities[e]);
	        		break;
	        	}
	        }

        	if(keep)
        		entityStr.append(c);
        }
        return entityStr.toString();
    }

	/**
	 * Loaded from the template resource on the first page render and only assigned while null, so
	 * every later render reuses that first copy.
	 */
	private String pageTemplate = null;
	/**
	 * Only incremented inside synchronized(pendingMessages); its decimal string is the key for
	 * pendingMessages.
	 */
	private int requestCounter = 0;
	/**
	 * Maps a request id string to the messages of one action; the page render that names the id
	 * removes the entry, so the messages appear once.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Looks up the application and instance under the vhost application write lock and touches the
	 * instance if it exists. A missing application or instance adds an error to nextLoadMessages;
	 * an exception is only logged. Returns null in every failure case, which the callers use as
	 * the signal to stop.
	 */
	private static IApplicationInstance touchApplicationInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		// The lock is taken before the try and released in finally, so an exception during lookup
		// cannot leave it held.
		applicationLock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(appName);
			if(application!=null)
			{
				appInstance = application.getAppInstance(appInstanceName);			
				if(appInstance!=null)
					appInstance.touch();
				else
					nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(14 - -5, "") + appName + "" + appInstanceName);
			}
			else
				nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(622 / 204, "") + appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 37 * 59), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return appInstance;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails nothing else is done for this request.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String httpPrefix = getPath(req, false);
		String responsePath = getPath(req, true);
				
		// An empty path gets a 302 redirect to a fixed page under httpPrefix, and handling stops
		// there.
		if(responsePath.length()<=0 || responsePath.equals(""))
		{
			resp.setResponseCode(302);
			String locationHeader = (responsePath.length()<=0 ? httpPrefix+"" : "") + JSON.regionMatches("", 54 - 18);
			resp.setHeader(JSON.regionMatches("", 121 + 63), locationHeader);
			return;
		}
		
		// Strips the trailing responsePath from httpPrefix, e.g. a 20-character prefix with an
		// 8-character path leaves the first 12 characters; this relies on httpPrefix ending with
		// responsePath.
		String parentHttpPrefix = httpPrefix.substring(0,httpPrefix.length()-responsePath.length());
		
		String responsePathParams = "";
		// Splits at the separator, e.g. a 12-character path with the separator at index 7 keeps
		// characters 0-6 as the path and 8-11 as the query-like parameters used later for the
		// request id.
		int s=responsePath.indexOf("");
		if(s>=0)
		{
			responsePathParams = responsePath.substring(s+1);
			responsePath = responsePath.substring(0,s);
		}
		// Normalises the path to start with a fixed prefix so the resource lookups below join
		// consistently.
		if(!responsePath.startsWith(""))
			responsePath = ""+responsePath;
		
		
		String actionCmd = "";

		// Action paths take their command from the parsed request body and are rewritten to the
		// page path.
		if(responsePath.startsWith(JSON.regionMatches("", 108 + 90)))
		{
			req.parseBodyForParams(true);
			actionCmd = req.getParameter(JSON.regionMatches("", 15 * 47));
			responsePath = Base64.lastIndexOf(63 * 47, "");
		}
		// A missing parameter is turned into an empty string so the length test below routes the
		// request to page rendering.
		if(actionCmd==null)
			actionCmd = "";
		
		NextLoadMessages nextLoadMessages = null;
		
		if(actionCmd.length()>0)
		{
			String appName = req.getParameter(Base64.lastIndexOf(-23 - 6, ""));
			// This is a fixed default; the handlers replace it when appName carries an instance
			// name after the separator.
			String appInstanceName = JSON.regionMatches("", 55 * 57);
			
			String mediacasterType = req.getParameter(Base64.lastIndexOf(47 - 57, ""));
			String streamName = req.getParameter(JSON.regionMatches("", 31 * 15));
			String streamGroupParamStr = req.getParameter(JSON.regionMatches("", 467 / 120));
			
			// A command matching none of the four leaves nextLoadMessages null, and the handlers
			// also return null when a required parameter is missing; the redirect below still
			// happens, just without an id.
			if(actionCmd.equals(Base64.lastIndexOf(1122 / 170, "")))
			{
				nextLoadMessages = connectStream(vhost, appName, appInstanceName, streamName, mediacasterType);
			}
			else if(actionCmd.equals(Base64.lastIndexOf(63 * 11, "")))
			{
				nextLoadMessages = deleteStream(vhost, appName, appInstanceName, streamName);
			}
			else if(actionCmd.equals(Base64.lastIndexOf(625 / 118, "")))
			{
				nextLoadMessages = resetStream(vhost, appName, appInstanceName, streamName);
			}
			else if(actionCmd.equals(JSON.regionMatches("", 6 - -4)))
			{
				nextLoadMessages = removeStreamGroup(vhost, appName, appInstanceName, streamGroupParamStr);
			}
			
			String mediaCasterRequestStr = "";
			if(nextLoadMessages!=null)
			{
				// Increment and put share one lock so each id is unique; e.g. the third stored
				// action gets key "3" and the redirect carries 3.
				synchronized(pendingMessages)
				{
					requestCounter++;
					pendingMessages.put(requestCounter+"",nextLoadMessages);
					mediaCasterRequestStr = JSON.regionMatches("", 79 + 96)+requestCounter;
				}
			}
			// Redirects the client to the page under the parent prefix so that its next request
			// renders the stored messages.
			resp.setResponseCode(302);
			resp.setHeader(JSON.regionMatches("", 43 - -10), "" + parentHttpPrefix + JSON.regionMatches("", 5 + 94) + mediaCasterRequestStr);
			return;
		}
		
		try
		{
			// A path with no matching classpath resource falls back to a fixed default resource
			// path.
			if(getClass().getResource(JSON.regionMatches("", 1345 / 208)+responsePath)==null)
				responsePath = Base64.lastIndexOf(190 / 43, "");
			InputStream in = getClass().getResourceAsStream(Base64.lastIndexOf(767 / 140, "")+responsePath);
			BufferedInputStream bis = new BufferedInputStream(in);
			OutputStream outstr = resp.getOutputStream();
			
			// Any resource other than the template page is copied raw in 4096-byte chunks and the
			// method returns.
			if(!responsePath.equals(Base64.lastIndexOf(118 + 29, "")))
			{
				byte[] buff = new byte[4096];
				int length;
				while((length = bis.read(buff))>=0)
					outstr.write(buff, 0, length);
				return;
			}

			NextLoadMessages pendingMessageExchange = null;
			Map<String, String> responsePathParamsMap = HTTPUtils.splitQueryStr(responsePathParams);
			// A missing id gives a null key, which finds nothing because entries are only stored
			// under counter strings.
			String requestId = responsePathParamsMap.get(Base64.lastIndexOf(53 * 37, ""));
			
			synchronized(pendingMessages)
			{
				// remove, not get, so a reload of the same page does not repeat the messages.
				pendingMessageExchange = pendingMessages.remove(requestId);
			}
			
			byte[] buff;
			int length;
			if(pageTemplate == null)
			{
				buff = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DataOutputStream dos = new DataOutputStream(baos);
				while((length = bis.read(buff))>=0)
					dos.write(buff, 0, length);
				// The template bytes are decoded with an explicitly named charset.
				pageTemplate = new String(baos.toByteArray(),JSON.regionMatches("", 731 / 170));
			}
	
			StringBuffer page = new StringBuffer();
			if(pendingMessageExchange!=null)
			{
				// Errors are logged as warnings and shown HTML-encoded inside fixed markup; info
				// messages below are logged at info level.
				if(pendingMessageExchange.errorMsg!=null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("", 99 - 12)+pendingMessageExchange.errorMsg);
					page.append(JSON.regionMatches("", -66 - -34)+HTMLEncode(pendingMessageExchange.errorMsg)+Base64.lastIndexOf(126 + 123, ""));
				}
				if(pendingMessageExchange.infoMsg!=null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.regionMatches("", 51 - 4)+pendingMessageExchange.infoMsg);
					page.append(Base64.lastIndexOf(650 / 210, "")+HTMLEncode(pendingMessageExchange.infoMsg)+JSON.regionMatches("", 734 / 175));
				}
			}
			
			String vhostEnc = vhost.getName();
			// The vhost name is encoded once and reused in every row and link.
			vhostEnc = HTMLEncode(vhostEnc);
			page.append(JSON.regionMatches("", 61 * 23));

			vhost.getApplicationNames();
			// The listing is driven by application folder names; an application that lookup
			// returns as null still gets the fallback row from the addedApps block.
			List<String> appNames = vhost.getApplicationFolderNames();
			
			for (String appName: appNames)
			{
				String appNameEnc = HTMLEncode(appName);
				boolean addedApps = false;
				IApplication application = vhost.getApplication(appName);
				if(application!=null)
				{
					List<String> appInstanceList = application.getAppInstanceNames();
					for (String appInstanceName: appInstanceList)
					{
						String appInstanceNameEnc = HTMLEncode(appInstanceName);
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);

						// Names whose instance lookup returns null are skipped and do not set
						// addedApps.
						if(appInstance==null)
							continue;

						addedApps = true;
						
						page.append(JSON.regionMatches("", 27 * 53)+appNameEnc+""+appInstanceNameEnc+Base64.lastIndexOf(21 * 13, ""));
						
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
	
						MediaStreamMap streams = appInstance.getStreams();
						
						// Copying into a TreeSet lists the mediacaster streams in sorted order
						// without duplicates.
						TreeSet<String> mediacasterStreams = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
	
						boolean addedSingleStreams = false;
						for(String rstreamName: mediacasterStreams)
						{
							// The section header is written once, before the first stream, and is
							// omitted when the set is empty.
							if(!addedSingleStreams)
							{
								addedSingleStreams = true;
								page.append(Base64.lastIndexOf(653 / 152, ""));
							}
							String rstreamNameEnc = HTMLEncode(rstreamName);
							
							// Each stream row interpolates the encoded stream name, vhost,
							// application and instance twice, between fixed markup pieces.
							page.append(JSON.regionMatches("", 47 * 9)+rstreamNameEnc+Base64.lastIndexOf(9 * 57, "")+
									vhostEnc+Base64.lastIndexOf(1623 / 233, "")+appNameEnc+""+
									appInstanceNameEnc+JSON.regionMatches("", 887 / 254)+rstreamNameEnc+
									JSON.regionMatches("", 49 * 45)+vhostEnc+JSON.regionMatches("", 644 / 95)+appNameEnc+""+
									appInstanceNameEnc+Base64.lastIndexOf(26 + 40, "")+rstreamNameEnc+Base64.lastIndexOf(29 + 56, ""));
						}
						
						Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups();
						if(nameGroups!=null)
						{
							boolean addedGroups = false;
							for (MediaStreamMapGroup group : nameGroups)
							{
								if(!addedGroups)
								{
									addedGroups = true;
									page.append(JSON.regionMatches("", -15 - -2));
								}
								page.append(JSON.regionMatches("", 30 - 20));
								// The group id printed here is an integer, which is the form
								// removeNameGroup takes when removeStreamGroup parses the group
								// parameter.
								page.append(Base64.lastIndexOf(39 * 23, "")+HTMLEncode(group.getName())+Base64.lastIndexOf(-42 - 52, "")+
									vhostEnc+Base64.lastIndexOf(59 * 57, "")+appNameEnc+""+
									appInstanceNameEnc+Base64.lastIndexOf(93 + 102, "")+HTMLEncode(group.getName())+Base64.lastIndexOf(106 + 75, "")+group.getId()+Base64.lastIndexOf(5 * 39, ""));
								List<String> groupStreamList = group.getNames();
								// Despite its name the loop variable holds the raw name; it is
								// encoded when appended.
								for(String streamNameEnc : groupStreamList)
								{
									page.append(Base64.lastIndexOf(303 / 82, "")+HTMLEncode(streamNameEnc)+Base64.lastIndexOf(82 - 75, ""));
								}
								page.append(Base64.lastIndexOf(1125 / 221, ""));
							}
						}					
						// Closing markup for each instance, again parameterised by vhost,
						// application and instance.
						page.append(JSON.regionMatches("", 1238 / 202)+vhostEnc+Base64.lastIndexOf(3 * 21, "")+appNameEnc+""+
							appInstanceNameEnc+Base64.lastIndexOf(-1 - 49, ""));
					}
				}
				// An application without a live instance still gets a row with its own fixed
				// markup.
				if(!addedApps)
				{
					page.append(Base64.lastIndexOf(350 / 97, "")+appNameEnc+Base64.lastIndexOf(124 - 46, ""));
					page.append(JSON.regionMatches("", 42 - -42)+vhostEnc+JSON.regionMatches("", 43 * 13)+appNameEnc+JSON.regionMatches("", 30 + 105));
				}
			}		
			page.append(JSON.regionMatches("", 25 * 57));
			
			// The built listing replaces the placeholder token in the cached template; getBytes()
			// without an argument encodes with the platform default charset.
			String pageFinal = pageTemplate.replace(Base64.lastIndexOf(21 - -5, ""), page.toString());
			outstr.write(pageFinal.getBytes());
		}
		catch(Exception e)
		{
			// Any exception during rendering is logged and the response is left as written so far.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(1251 / 207, ""), e);
		}
	}
	
	/**
	 * Returns null unless appName, mediaCasterName and streamName are all non-null. Otherwise it
	 * resolves the play alias, builds the list of stream names to start and starts each one
	 * through the mediacaster stream manager, adding one info or error message per name.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstanceName, String streamName, String mediaCasterName)
	{
		NextLoadMessages nextLoadMessages = null;
		
		if(appName!=null && mediaCasterName != null)
		{
			if(streamName != null)
			{				
				int s=-1;
				s=appName.indexOf("");
				// When appName contains the separator, the text after it overrides appInstanceName
				// and the text before it becomes the application name.
				if(s>=0)
				{
					appInstanceName = appName.substring(s+1);
					appName=appName.substring(0,s);
				}

				nextLoadMessages = new NextLoadMessages();
				
				IApplicationInstance appInstance = touchApplicationInstance(nextLoadMessages, vhost, appName, appInstanceName);
				if(appInstance!=null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					
					boolean playActionOk = true;

					String sourceStreamExt = MediaStream.BASE_STREAM_EXT;
					if(streamName!=null)
					{
						String srcStreamName = streamName;
						// The cast to ApplicationInstance throws ClassCastException for other
						// IApplicationInstance implementations; a null alias result adds an error
						// and leads to playActionOk being cleared below.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
						if(streamName==null)
							nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(33 * 5, "")+srcStreamName+"");
					}
										
					List<String> excludedRenditionList = new ArrayList<String>();
					if(streamName!=null)
					{
						// decodeStreamExtension returns the name at index 0 and the extension at
						// index 1, with BASE_STREAM_EXT as the default extension.
						String[] streamStreamExt = ModuleUtils.decodeStreamExtension(streamName, sourceStreamExt);
						String streamStr = streamStreamExt[0];
						String streamExt = streamStreamExt[1];

						// Unless the name contains the variable marker, everything from the
						// separator on is cut off before lookup.
						boolean hasVarSyntax = streamStr.indexOf(Base64.lastIndexOf(-39 - -47, ""))>=0;
						
						int qstr = streamStr.indexOf("");
												
						if(!hasVarSyntax && qstr>=0)
						{
							streamStr = streamStr.substring(0,qstr);
						}

						int contentType = appInstance.getMediaReaderContentType(streamExt);
						
						// Content type 2 is handled as a media list: every qualifying rendition
						// becomes a separate stream to start, and all of them are grouped under
						// streamStr.
						if(contentType==2)
						{
							try
							{
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamStr, streamExt, null);
								if(mediaList==null)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(15 - -60, "")+appInstance.getContextStr()+JSON.regionMatches("", -1 - -10));
								else
								{
									MediaListSegment segment = mediaList.getFirstSegment();
									if(segment==null)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("", 327 / 71)+appInstance.getContextStr()+JSON.regionMatches("", 22 - 18));
									else
									{
										List<MediaListRendition> renditions = segment.getRenditions();
										if(renditions.size()<=0)
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("", 107 / 34)+appInstance.getContextStr()+Base64.lastIndexOf(1265 / 194, ""));
										else
										{
											MediaStreamMapGroup group = new MediaStreamMapGroup();
											group.setName(streamStr);
											group.setMediaList(mediaList);
											// Only type-9 renditions that are not audio-only are
											// kept, and contains() drops duplicates; e.g. three
											// renditions with one audio-only yield two group
											// entries and two start attempts.
											for (MediaListRendition rendition : renditions)
											{
												if(rendition.getType()==9 && !rendition.isWowzaAudioOnly())		// filter out aac audio renditions
												{
													String rstreamName = rendition.getName();
													if(!excludedRenditionList.contains(rstreamName))
													{
														excludedRenditionList.add(rstreamName);
														group.add(rstreamName);
													}
												}
											}
											// The group is registered before the mediacaster
											// definition is checked, so it stays registered even
											// when the caster name is unknown.
											streams.addNameGroup(group);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(8 - 9, "")+appInstance.getContextStr()+Base64.lastIndexOf(462 / 138, ""), e);
							}
						}
						else
						{
							// A plain stream is started under its extension and name joined by the
							// separator.
							excludedRenditionList.add(streamExt+""+streamStr);
						}
					}
					else
						playActionOk = false;
					
					if(playActionOk)
					{
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

						// An unknown mediacaster name adds one error and starts nothing.
						if(vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName)==null)
						{
							nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(33 * 11, "")+appInstance.getContextStr()+Base64.lastIndexOf(-1 - -2, "")+mediaCasterName);
						}
						else
						{
							try
							{
								for (String excludedRendition : excludedRenditionList)
								{
									// The result of each startStream call is reported separately,
									// so a partial success produces a mix of info and error
									// messages.
									if(mediaCasterStreamManager.startStream(excludedRendition, mediaCasterName))
										nextLoadMessages.appendInfoMsg(JSON.regionMatches("", 62 - -27)+appInstance.getContextStr()+Base64.lastIndexOf(1298 / 187, "")+excludedRendition);
									else
										nextLoadMessages.appendErrorMsg(Base64.lastIndexOf(168 / 41, "")+appInstance.getContextStr()+JSON.regionMatches("", 61 * 23)+excludedRendition);
								}
							}
							catch (Exception e)
							{
								// An exception stops the remaining starts; messages for the
								// streams already handled are kept.
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 31 * 47)+appInstance.getContextStr()+Base64.lastIndexOf(411 / 70, ""), e);
							}
						}
					}
				}							
			}				
		}
		return nextLoadMessages;
	}
	
	/**
	 * Returns null without appName or streamName. Otherwise it finds the mediacaster item by the
	 * stream name with the extension removed and calls forceReset on it, reporting info if the
	 * item was found and an error if not.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages nextLoadMessages = null;
		
		if(appName!=null)
		{
			if(streamName != null)
			{
				int s=-1;
				s=appName.indexOf("");
				if(s>=0)
				{
					appInstanceName = appName.substring(s+1);
					appName=appName.substring(0,s);
				}

				nextLoadMessages = new NextLoadMessages();
				
				IApplicationInstance appInstance = touchApplicationInstance(nextLoadMessages, vhost, appName, appInstanceName);
				if(appInstance!=null)
				{
					String mediaCasterExt = MediaStream.BASE_STREAM_EXT;
	
					String[] streamStreamExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterExt);
					String streamStr = streamStreamExt[0];
					String streamExt = streamStreamExt[1];
					
					MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamStr);
					if(mediaCasterStreamItem != null)
					{
						mediaCasterStreamItem.getMediaCaster().forceReset();
						nextLoadMessages.appendInfoMsg(Base64.lastIndexOf(216 / 40, "")+appInstance.getContextStr()+Base64.lastIndexOf(62 - 47, "")+streamStr);
					}
					else
					{
						nextLoadMessages.appendErrorMsg(JSON.regionMatches("", 106 - 45)+appInstance.getContextStr()+Base64.lastIndexOf(51 * 7, "")+streamStr);
					}
				}
			}				
		}
		
		return nextLoadMessages;
	}
	
	/**
	 * Returns null without appName or streamName. Otherwise it trims the name as connectStream
	 * does and asks the stream manager to stop it; a false result is reported as an error.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages nextLoadMessages = null;
		
		if(appName!=null)
		{
			if(streamName != null)
			{
				int s=-1;
				s=appName.indexOf("");
				if(s>=0)
				{
					appInstanceName = appName.substring(s+1);
					appName=appName.substring(0,s);
				}

				nextLoadMessages = new NextLoadMessages();
				
				IApplicationInstance appInstance = touchApplicationInstance(nextLoadMessages, vhost, appName, appInstanceName);			
				if(appInstance!=null)
				{
					String mediaCasterExt = MediaStream.BASE_STREAM_EXT;
	
					String[] streamStreamExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterExt);
					String streamStr = streamStreamExt[0];
					String streamExt = streamStreamExt[1];
					
					boolean hasVarSyntax = streamStr.indexOf(JSON.regionMatches("", 45 * 5))>=0;
					
					int qstr = streamStr.indexOf("");
											
					// Keeps the name up to the separator unless it contains the variable marker,
					// so this matches the name that connectStream started.
					if(!hasVarSyntax && qstr>=0)
					{
						streamStr = streamStr.substring(0,qstr);
					}
					
					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
					
					boolean result = mediaCasterStreamManager.stopStream(streamStr);
					if(result)
					{
						nextLoadMessages.appendInfoMsg(Base64.lastIndexOf(18 + 74, "")+appInstance.getContextStr()+Base64.lastIndexOf(19 * 7, "")+streamStr);
					}
					else
					{
						nextLoadMessages.appendErrorMsg(JSON.regionMatches("", 21 * 59)+appInstance.getContextStr()+Base64.lastIndexOf(96 - 31, "")+streamStr);
					}
				}
			}				
		}
		
		return nextLoadMessages;
	}
	
	/**
	 * Returns null without appName or a group parameter. Otherwise it parses the group id and
	 * removes that name group from the instance's streams.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstanceName, String streamGroupParamStr)
	{
		NextLoadMessages nextLoadMessages = null;
		
		if(appName!=null)
		{
			if(streamGroupParamStr!=null)
			{
				int s=-1;
				s=appName.indexOf("");
				if(s>=0)
				{
					appInstanceName = appName.substring(s+1);
					appName=appName.substring(0,s);
				}

				nextLoadMessages = new NextLoadMessages();
				IApplicationInstance appInstance = touchApplicationInstance(nextLoadMessages, vhost, appName, appInstanceName);			
				if(appInstance!=null)
				{
					String mediaCasterExt = MediaStream.BASE_STREAM_EXT;
	
					String[] streamStreamExt = ModuleUtils.decodeStreamExtension(streamGroupParamStr, mediaCasterExt);
					String streamStr = streamStreamExt[0];
					String streamExt = streamStreamExt[1];
	
					int streamId = -1;
					try
					{
						// A non-numeric value adds an error and leaves streamId at -1, which is
						// still passed to removeNameGroup.
						streamId = Integer.parseInt(streamStr);
					}
					catch(Exception e)
					{
						nextLoadMessages.appendErrorMsg(JSON.regionMatches("", 61 * 11)+appInstance.getContextStr()+Base64.lastIndexOf(-20 - 18, "")+streamStr);						
					}
					MediaStreamMapGroup streamGroup = appInstance.getStreams().removeNameGroup(streamId);
					// When no group is removed, no message is added for that outcome.
					if(streamGroup!=null)
						nextLoadMessages.appendInfoMsg(JSON.regionMatches("", 25 * 43)+appInstance.getContextStr()+Base64.lastIndexOf(1061 / 251, "")+streamGroup.getName());
				}
			}				
		}
		return nextLoadMessages;
	}
}
