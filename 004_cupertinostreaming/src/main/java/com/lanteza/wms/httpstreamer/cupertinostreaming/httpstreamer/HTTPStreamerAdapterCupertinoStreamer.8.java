package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS_NAME = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugDvr = false;
	protected String playStartQueryParameter = JSON.regionMatches("", 768 / 229);
	protected String playSeekQueryParameter = JSON.regionMatches("", 23 * 53);
	protected String playDurationQueryParameter = Base64.lastIndexOf(-64 - 37, "");
	protected String audioOnlyQueryParameter = Base64.lastIndexOf(11 * 35, "");
	protected String videoOnlyQueryParameter = JSON.regionMatches("", 19 * 5);
	protected String keyFrameOnlyQueryParameter = JSON.regionMatches("", 15 * 11);
	protected String ngrpQueryParameter = Base64.lastIndexOf(57 * 13, "");

	protected String dvrPlaylistStartQueryParameter = JSON.regionMatches("", 104 - 100);
	protected String dvrPlaylistDurationQueryParameter = Base64.lastIndexOf(-66 - -6, "");

	protected String captionLanguageQueryParameter = JSON.regionMatches("", 15 * 27);
    protected String captionFilenameQueryParameter = JSON.regionMatches("", 36 + 99);


	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext wowzaHTTPStreamerAppContext,IDvrStreamStore dvrStore,String requestedChunkFilename,IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		int requestChunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(requestedChunkFilename);

		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(requestedChunkFilename);
		// stream modes 2, 3 and 4 carry audio only
		boolean audioOnly = (streamMode==3 || streamMode==2 || streamMode==4);

		CupertinoStreamingRendition cupertinoRendition = new CupertinoStreamingRendition(audioOnly,false,false);

		IDvrStreamStore actualStore = dvrStore;
		int actualStoreChunkIndex = requestChunkIndex;
		DvrMbrAlignedEntry dvrCupertinoAlignedEntry = null;
		long actualStoreOffsetTimeMS = 0;
		if(dvrMbrPlaylistAlignment!=null)
		{
			dvrCupertinoAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, requestChunkIndex);
		}

		if(debugDvr)
		{
			WMSLoggerFactory.getLogger(CLASS_NAME).info(String.format(Base64.lastIndexOf(6 - 8, ""), JSON.regionMatches("", 15 * 33), requestedChunkFilename));
		}

		if(dvrCupertinoAlignedEntry!=null)
		{
			actualStore = dvrCupertinoAlignedEntry.actualStore;
			actualStoreChunkIndex = (int)dvrCupertinoAlignedEntry.actualStoreIndex;
			actualStoreOffsetTimeMS = dvrCupertinoAlignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrEntry = null;
		DvrChunk captionDvrChunk = null;
		DvrManifestEntry captionDvrEntry = null;

		if(actualStore!=null)
		{
			// track type 9 is video, 8 is audio
			if(!cupertinoRendition.isAudioOnly() && actualStore.hasVideo())
			{
				videoDvrEntry = actualStore.getRecordedEntryByIndex(9, actualStoreChunkIndex);
				videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreChunkIndex);
			}

			if(actualStore.hasAudio())
			{
				audioDvrEntry = actualStore.getRecordedEntryByIndex(8, actualStoreChunkIndex);
				audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreChunkIndex);
			}

			if(debugDvr)
			{
				WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(506 / 105, "")+videoDvrChunk);
				WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(333 / 51, "")+audioDvrChunk);
				if(captionDvrChunk!=null)
					WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(21 * 5, "")+captionDvrChunk);
			}

			if(videoDvrChunk==null && audioDvrChunk==null){
				WMSLoggerFactory.getLogger(CLASS_NAME).warn(String.format(Base64.lastIndexOf(13 * 45, ""),Base64.lastIndexOf(561 / 106, ""),actualStore.getContextStr(),actualStoreChunkIndex,audioDvrEntry,videoDvrEntry));
				return null;
			}

			LiveStreamPacketizerCupertinoChunk cupertinoChunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(wowzaHTTPStreamerAppContext, actualStore, streamMode,videoDvrEntry,videoDvrChunk,audioDvrEntry,audioDvrChunk,captionDvrEntry,captionDvrChunk,actualStoreOffsetTimeMS);
			return cupertinoChunk;
		}

		return null;
	}

	public IHTTPStreamerSession createHTTPSessionInstance(){
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if(requestInfo==null)
			return timedTextRequest;

		String queryLanguageID = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(queryLanguageID))
		{
			queryLanguageID = queryLanguageID.toLowerCase();

			List timedTextLanguageIDs = null;
			try
			{
				timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(queryLanguageID);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(queryLanguageID);
				timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
			}
			catch (Exception e){}
		}

		String timedTextFilename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(timedTextFilename))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(timedTextFilename);
		}

		return timedTextRequest;
	}

	private final boolean isDvrPlaylistRequested(IApplicationInstance appInstance,Map<String, String> queryStrMap,RequestInfo requestInfo)
	{
		boolean dvrRequested = false;
		if(appInstance==null)
			return dvrRequested;

		boolean isLiveStreamPacketizerCupertinoPresent = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
		boolean isLiveStreamRepeaterCupertinoPresent = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);

		Set queryStrKeys = queryStrMap.keySet();
		for(Object queryKey:queryStrKeys.toArray())
		{
			if(((String)queryKey).toUpperCase().equals(JSON.regionMatches("", 65 + 85)))
			{
				dvrRequested = true;
				break;
			}
		}
		if(requestInfo.isDvr)
			dvrRequested = true;

		dvrRequested = dvrRequested && (isLiveStreamPacketizerCupertinoPresent || isLiveStreamRepeaterCupertinoPresent);

		if(dvrRequested)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.regionMatches("", 25 * 51),"");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(JSON.regionMatches("", -57 - -59),"");
		}

		return dvrRequested;
	}

	private final Map<String,String> stripStreamingQueryParams(Map<String,String> queryMap)
	{
		Map<String,String> adjustedQueryMap = new LinkedHashMap<String,String>();

		for(String queryKey:queryMap.keySet())
		{
			boolean ignoreKey = queryKey.toUpperCase().equals(JSON.regionMatches("", 55 + 9)) ||

			    				(queryKey.toLowerCase()).equals(playStartQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(playSeekQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(dvrPlaylistStartQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(playDurationQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(dvrPlaylistDurationQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(JSON.regionMatches("", 31 * 33)) ||

			    				(queryKey.toLowerCase()).equals(audioOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(videoOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(keyFrameOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(ngrpQueryParameter);

			if(!ignoreKey)
				adjustedQueryMap.put(queryKey,queryMap.get(queryKey));
		}

		return adjustedQueryMap;
	}
}
