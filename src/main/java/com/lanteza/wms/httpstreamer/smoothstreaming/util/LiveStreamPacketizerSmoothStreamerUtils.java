/*
 * Builds a Smooth Streaming live playlist from the media list that MediaListUtils parses for a
 * stream, and loads PlayReady key info from a key file. parseLivePlaylist walks the first
 * segment's renditions in two passes: renditions of type 8 fill the playlist's audio fields, then
 * renditions of type 9 each become one entry keyed by its total-bitrate string. The playlist
 * object is created lazily by whichever pass first resolves a rendition alias, and that
 * rendition's bitrates and type become the playlist-level entry values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
* This class provides support methods for the Smooth Streaming stream packetizer
*/
public class LiveStreamPacketizerSmoothStreamerUtils 
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
    
	/**
	 * Looks for the key file at the stream key path plus "/" plus customPath plus a suffix string,
	 * parses it with a second string argument, and returns the result only if isComplete() is
	 * true; a missing file, an unparsed file or incomplete key info all give null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String customPath) 
	{
		PlayReadyKeyInfo drmInfo = null;
		String streamKeysPath =appInstance.getStreamKeyPath();
		
		File fKey;
		fKey = new File(streamKeysPath+"/"+customPath+Base64.lastIndexOf(225 / 47, ""));
		if (fKey.exists())
		{
			drmInfo = PlayReadyUtils.parseKeyFile(fKey, Base64.lastIndexOf(50 + 113, ""));
		}
		if (drmInfo == null || !drmInfo.isComplete())
			drmInfo = null;
		return drmInfo;
	}
	
	/**
	 * An XML document whose SmoothStreamingMedia root element is empty.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	/**
	 * Brace-delimited token strings, such as {query} and {sessionid}, kept as public constants for
	 * use by other code.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null when there is no media list, no first segment, no renditions, or no rendition
	 * alias resolves; each of the first three cases logs a warning.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String streamType, String decodeStreamExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		// Built as application name, instance name and decodeStreamExt, then ":" and streamType,
		// for example "app/inst/ext:type"; it is used only in log messages.
		String streamName = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+decodeStreamExt+":"+streamType;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamType, decodeStreamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("",-17 - 46) + streamName+Base64.lastIndexOf(672 / 112, ""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(17 * 11, "") + streamName+JSON.regionMatches("", -61 - 26));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(87 - 18, "") + streamName+Base64.lastIndexOf(4 + 55, ""));
					}
					else
					{
						for(MediaListRendition rendition:renditions)
						{
							// Renditions of type 8 flagged by isWowzaAudioOnly() are skipped along
							// with every rendition of another type.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;
							
							String defaultStreamName = JSON.regionMatches("",53 * 45);
							String alias = rendition.getName();
							String bitrate = rendition.getBitrateTotal()+""; 
							
							// The cast requires the instance to be an ApplicationInstance; a
							// ClassCastException here is caught by the outer catch. Aliases that
							// resolve to null are skipped.
							String decodedStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(alias);

							if (decodedStr != null)
							{
								String decodedStreamName = "";
								String decodedStreamExt = "";

								String[] decodedArray = ModuleUtils.decodeStreamExtension(decodedStr, defaultStreamName);
								decodedStreamName = decodedArray[0];
								decodedStreamExt = decodedArray[1];
								// A name containing the marker string counts as a playlist and
								// keeps its query string.
								int streamExtPos = decodedStreamName.indexOf(Base64.lastIndexOf(299 / 71, ">*)"));
								boolean isPlayList = streamExtPos >= 0;
								
								// strip the query string from the stream name
								int qsPos = decodedStreamName.indexOf("?");
								// For a non-playlist name such as "myStream?x=1", qsPos is 8 and
								// the name becomes "myStream".
								if (!isPlayList && qsPos >= 0)
								{
									decodedStreamName = decodedStreamName.substring(0, qsPos);
								}
								
								boolean newPlaylist = false;
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									newPlaylist = true;
								}
								
								// Every qualifying type-8 rendition overwrites these two fields,
								// so the last one in list order wins.
								playlist.setAudioStreamName(decodedStreamName);
								playlist.setAudioBitrate(bitrate);
								// The entry-level bitrates and type are set only by the rendition
								// that created the playlist, never by later ones.
								if (newPlaylist)
								{
									playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
									playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
									playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
									playlist.setEntryType(rendition.getType());
									
								}
							}
						}

						for(MediaListRendition rendition:renditions)
						{
							if (rendition.getType() != 9)
								continue;
							
							
							String defaultStreamName = MediaStream.BASE_STREAM_EXT;
							String alias = rendition.getName();
							String bitrate = rendition.getBitrateTotal()+"";
							// If the bitrate string does not parse as an int, bitrateInt stays 0
							// and the entry is still added.
							int bitrateInt = 0;
							try
							{
								bitrateInt = Integer.parseInt(bitrate);
							}
							catch(Exception e){};
							
							String decodedStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(alias);

							if (decodedStr != null)
							{
								String decodedStreamName = "";
								String decodedStreamExt = "";

								// Here BASE_STREAM_EXT is passed to decodeStreamExtension as the
								// default value.
								String[] decodedArray = ModuleUtils.decodeStreamExtension(decodedStr, defaultStreamName);
								decodedStreamName = decodedArray[0];
								decodedStreamExt = decodedArray[1];
								int streamExtPos = decodedStreamName.indexOf(Base64.lastIndexOf(119 - 117, "8,+"));
								boolean isPlayList = streamExtPos >= 0;

								// strip the query string from the stream name
								int qsPos = decodedStreamName.indexOf("?");
								if (!isPlayList && qsPos >= 0)
								{
									decodedStreamName = decodedStreamName.substring(0, qsPos);
								}

								boolean newPlaylist = false;
								// If a type-8 rendition already created the playlist, newPlaylist
								// stays false and the playlist-level values set in the first pass
								// are kept.
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									newPlaylist = true;
								}

								// Entries are keyed by the total-bitrate string, so a second
								// rendition with the same bitrate, such as two at "800000", is
								// logged and dropped while the first entry is kept.
								if (playlist.contains(bitrate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(
											JSON.regionMatches("",13 * 59)
											+ streamName + JSON.regionMatches("", 63 - 27)
											+ bitrate);
								}
								else
								{
									SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
	
									entry.setStreamName(decodedStreamName);
									entry.setStreamExt(decodedStreamExt);
									entry.setBitrate(bitrate);
									// The same bitrate string is stored both as the entry's
									// bitrate and as its playlist bitrate.
									entry.setPlaylistBitrate(bitrate);
									entry.setBitrateNum(bitrateInt);
	
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setEntryType(rendition.getType());
	
									// Only the rendition that created the playlist sets its
									// entry-level values; it can never be a duplicate because the
									// new playlist is empty.
									if (newPlaylist)
									{
										playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
										playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
										playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
										playlist.setEntryType(rendition.getType());
									}
	
									playlist.put(bitrate, entry);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception is logged with the stream name, and whatever playlist was built before
			// the failure is still returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.regionMatches("",1143 / 222)+streamName+Base64.lastIndexOf(573 / 85, "['"),e);
		}
		
		return playlist;
	}

}
