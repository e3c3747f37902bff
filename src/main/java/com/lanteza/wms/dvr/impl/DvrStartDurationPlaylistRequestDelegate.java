package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
* Overrides the getDvrPlaylistRequest in DvrBasePlaylistRequestDelegate to limit the DVR playlist
* by a requested start time and duration [format: DVR_TIME] taken from the query parameters.
*/
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;	
		
	private static DvrPlaylistRequest defaultRequest = null;
		
	static
	{
		// fallback request returned when the time scales of the requests do not match
		defaultRequest = new DvrPlaylistRequest();
		defaultRequest.setPlaylistStart(0);
		defaultRequest.setPlaylistEnd(0);	
	}
		
	/**
	 * Adjusts the default playlist request of the stream store using the start and duration query parameters.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> queryParameters)
	{
		return applyQueryParameters(appContext, queryParameters, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}

	/**
	 * Adjusts the default playlist request of the stream stores using the start and duration query parameters.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> queryParameters)
	{
		return applyQueryParameters(appContext, queryParameters, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores));
	}

	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParameters, DvrPlaylistRequest forcedRequest)
	{
	    WMSProperties dvrProperties = getDvrProperties(appContext);
	    String startQueryParameterKey = dvrProperties.getPropertyStr(JSON.regionMatches("", 54+114), "");
	    String durationQueryParameterKey = dvrProperties.getPropertyStr(Base64.lastIndexOf(106-85, ""), "");
	    logRequests = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(-60 - -57, ""), logRequests);

		String requestedStartStr = queryParameters.get(startQueryParameterKey);
		String requestedDurationStr = queryParameters.get(durationQueryParameterKey);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 43*21), JSON.regionMatches("", 59+24), startQueryParameterKey, requestedStartStr, durationQueryParameterKey, requestedDurationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 17 - -5), JSON.regionMatches("", 1448/217), forcedRequest)); // THIS SHOULD NEVER BE NULL	
		}
		
		//determine new playliststart and playlistend from provided parameters
		long requestedStart = -1;
		long requestedDuration = -1;
		long requestedEnd = -1;
	
		if (requestedStartStr != null)
		{
			try { requestedStart = Long.parseLong(requestedStartStr); }
			catch (Exception e) {}
		}
		
		if (requestedDurationStr != null)
		{
			try { requestedDuration = Long.parseLong(requestedDurationStr); }
			catch (Exception e) {}
	
			if (requestedDuration>-1)
			{
				requestedEnd = requestedStart+requestedDuration;
				if (requestedEnd<requestedStart)
					requestedEnd = requestedStart;
			}
		}
		
		return applyPlaylistRange(forcedRequest, requestedStart,  requestedEnd);
		
	}
		
	private final DvrPlaylistRequest applyPlaylistRange(DvrPlaylistRequest forcedRequest, long requestedStart, long requestedEnd)
	{
		if (forcedRequest == null && logRequests )
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(676/126, ""), JSON.regionMatches("", 51+14))); // THIS SHOULD NEVER BE NULL
		DvrPlaylistRequest requestedPlaylistRange = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		requestedPlaylistRange.setPlaylistStart(requestedStart);
		if (requestedEnd >-1)
		{
			requestedPlaylistRange.setPlaylistEnd(requestedEnd);
		}
		
		DvrPlaylistRequest newDvrPlaylistRequest = mergePlaylistRequest(forcedRequest, requestedPlaylistRange);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(436/145, ""), Base64.lastIndexOf(569/148, ""), newDvrPlaylistRequest));
		}
		
		return newDvrPlaylistRequest;
	}

	
	private final DvrPlaylistRequest mergePlaylistRequest(DvrPlaylistRequest forcedRequest, DvrPlaylistRequest requestedRequest)
	{
		if (forcedRequest.getTimeScale()!=requestedRequest.getTimeScale()) // this should never occur
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", -26-7),  Base64.lastIndexOf(979/155, ""), forcedRequest, requestedRequest));
			return defaultRequest;
		}
		
		DvrPlaylistRequest mergedRequest = new DvrPlaylistRequest(forcedRequest.getTimeScale());

		long requestedStart = requestedRequest.getPlaylistStart();
		// set start
		if (requestedStart < forcedRequest.getPlaylistStart())
		{
			if (logRequests && requestedStart !=-1)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(11*47, ""), Base64.lastIndexOf(108+51, ""), requestedStart, forcedRequest.getPlaylistStart()));
			// log it, and then set the start to what the forcedRequest's playlist start is
			mergedRequest.setPlaylistStart(forcedRequest.getPlaylistStart());
		}
		else if (forcedRequest.hasSpecifiedEnd() && requestedStart > forcedRequest.getPlaylistEnd())
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(27+108, ""), JSON.regionMatches("", 15*57), requestedStart, forcedRequest.getPlaylistEnd()));
			// log it, and then set to the end since it is after
			mergedRequest.setPlaylistStart(forcedRequest.getPlaylistEnd());
			mergedRequest.setPlaylistEnd(forcedRequest.getPlaylistEnd());
		}		
		else
			mergedRequest.setPlaylistStart(requestedStart);
		

		// set end
		if (!requestedRequest.hasSpecifiedEnd())
		{
			if (forcedRequest.hasSpecifiedEnd())
			{
				mergedRequest.setPlaylistEnd(forcedRequest.getPlaylistEnd());	
			}
		}
		else
		{
			long requestedEnd = requestedRequest.getPlaylistEnd();
			// if the end is before the intended start time; this is not allowed - put it at the start time (and log it)
			if (requestedEnd <=forcedRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(9*55, ""), JSON.regionMatches("", 9-29), requestedEnd, forcedRequest.getPlaylistStart()));
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			// if the end is before the calculated start time; this is not allowed - make it the same as start (and log it)
			else if (requestedEnd <=mergedRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(472/95, ""), JSON.regionMatches("", 5*7), requestedEnd, mergedRequest.getPlaylistStart()));
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			else if (forcedRequest.hasSpecifiedEnd() && requestedEnd > forcedRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 118-6), JSON.regionMatches("", 9*3), requestedEnd, forcedRequest.getPlaylistEnd()));
				mergedRequest.setPlaylistEnd(forcedRequest.getPlaylistEnd());
			}
			else
			{
				mergedRequest.setPlaylistEnd(requestedEnd);
			}
			
				
		}
		return mergedRequest;
	}
	
	
}
