/*
 * Narrows a DVR playlist request using start and duration query parameters. Both
 * getDvrPlaylistRequest overloads get the default DVR_TIME request for the store or stores and
 * pass it to applyQueryParameters. That method copies the default range and reads the parameter
 * names and a logging flag from the DVR properties. It then moves the start and end only where the
 * requested values fall inside the default range, and values that are out of range or cannot be
 * parsed leave the copied bounds unchanged.
 */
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
public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> loggerClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reassigned from the DVR properties on every applyQueryParameters call, with its previous
	 * value as the default, so the setting persists on this instance between requests.
	 */
	private boolean logRequests = false;	
		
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
		// Starts as a copy of the default range, so each bound rejected below keeps its default
		// value.
		DvrPlaylistRequest newDvrPlaylistRequest = new DvrPlaylistRequest();
		if (forcedRequest != null)
		{
			newDvrPlaylistRequest.setPlaylistEnd(forcedRequest.getPlaylistEnd());
			newDvrPlaylistRequest.setPlaylistStart(forcedRequest.getPlaylistStart());
		}
	    WMSProperties dvrProperties = getDvrProperties(appContext);
	    // When a configured name is not a key in the query map, get returns null and the matching
	    // step below is skipped.
	    String startQueryParameterKey = dvrProperties.getPropertyStr(Base64.lastIndexOf(-16-58, ""), "");
	    String durationQueryParameterKey = dvrProperties.getPropertyStr(Base64.lastIndexOf(268/89, ""), "");
	    logRequests = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(63*53, ""), logRequests);

		String requestedStartStr = queryParameters.get(startQueryParameterKey);
		String requestedDurationStr = queryParameters.get(durationQueryParameterKey);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 164/45), JSON.regionMatches("", 687/185), startQueryParameterKey, requestedStartStr, durationQueryParameterKey, requestedDurationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(877/138, ""), Base64.lastIndexOf(807/134, ""), forcedRequest)); // THIS SHOULD NEVER BE NULL	
		}
		// Without a default range there are no bounds to check against, so the new request is
		// returned with nothing set on it.
		if (forcedRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", -15-29), Base64.lastIndexOf(-42-2, ""))); // THIS SHOULD NEVER BE NULL
			return newDvrPlaylistRequest;
		}
	
		// set start
		if (requestedStartStr != null)
		{
			try 
			{
				// A non-numeric value throws NumberFormatException, which is caught below and
				// leaves the start unchanged.
				long requestedStart = Long.parseLong(requestedStartStr);				
				// For a default range of 1000 to 5000, a start of 500 stays 1000, a start of 6000
				// also stays 1000 when the default reports a specified end, and a start of 2000 is
				// applied.
				if (requestedStart < forcedRequest.getPlaylistStart())
				{
					if (logRequests && requestedStart !=-1)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(3*35, ""), JSON.regionMatches("", 13*33), requestedStart, forcedRequest.getPlaylistStart()));
					// do not change it
				}
				else if (forcedRequest.hasSpecifiedEnd() && requestedStart > forcedRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 3*39), Base64.lastIndexOf(-9-1, ""), requestedStart, forcedRequest.getPlaylistEnd()));
					// do not change it
				}		
				else
					newDvrPlaylistRequest.setPlaylistStart(requestedStart);				
			}
			catch (Exception e) {}
		}
		// set end
		if (requestedDurationStr != null)
		{
			try 
			{
				long requestedDuration = Long.parseLong(requestedDurationStr);
				// The end is measured from the start chosen above, so a rejected start makes the
				// duration count from the default start. For example, start 500 and duration 1500
				// against 1000 to 5000 give an end of 2500.
				long requestedEnd = newDvrPlaylistRequest.getPlaylistStart()+requestedDuration;
				// A duration that ends at or before the default start is not applied and the
				// copied end stays. For example, -1500 from 2000 gives an end of 500.
				if (requestedEnd <=forcedRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(58 - -12, ""), JSON.regionMatches("", -3 - -38), requestedEnd, forcedRequest.getPlaylistStart()));
						// the requested duration would result in an end before the intended start time; do not apply
				}
				else if (forcedRequest.hasSpecifiedEnd() && requestedEnd > forcedRequest.getPlaylistEnd())
				{
					// An end past a specified default end is not applied, so the end stays 5000.
					// For example, duration 10000 from 2000 gives 12000 against an end of 5000.
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 729/123), Base64.lastIndexOf(117-7, ""), requestedEnd, forcedRequest.getPlaylistEnd()));
						// the calculated end is beyond the designated end; do not apply
				}
				else
				{
					// Start 2000 and duration 1500 within 1000 to 5000 give an end of 3500.
					newDvrPlaylistRequest.setPlaylistEnd(requestedEnd);
				}
			}
			catch (Exception e) {}
		}
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 36+82), Base64.lastIndexOf(17+69, ""), newDvrPlaylistRequest));
		}
		
		// Either bound may still hold its default value if its parameter was missing, could not be
		// parsed or was out of range.
		return newDvrPlaylistRequest;
	}

}
