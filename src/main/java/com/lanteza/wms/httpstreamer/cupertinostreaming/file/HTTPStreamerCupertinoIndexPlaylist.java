/*
 * Builds a multi-rendition playlist index from a parsed media list and renders it as playlist
 * text. indexFile parses the list and sorts renditions into two groups. Caption renditions flagged
 * for WebVTT go into captionNodes. Playable renditions go into playlistNodes in list order, and
 * into nodesByKey under a bitrate/language/title key. getPlaylistStr then walks playlistNodes and
 * builds each tag's attributes from per-rendition properties, falling back to computed defaults;
 * caption media lines are written once, ahead of the first node's tags. The bitrate lookups and
 * the index-based accessors read the same collections, so indexFile must run first; nothing here
 * clears them, so a second indexFile call appends to them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Used as the logger key for every warning and error this class writes.
	 */
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> ownClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
	
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";
	
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";
	
	/**
	 * Holds one playable rendition: its audio/video/key-frame flags, size, codec strings, play
	 * window, language, title and its own properties object. getPlaylistStr reads these to fill
	 * the tag attributes.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0L;
		/**
		 * The constructor always replaces this default, so the rendition passed in must be
		 * non-null or the is*Only methods throw.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0L;
		/**
		 * Minus one means no duration; getPlaylistStr applies the duration only when it is
		 * positive, and treats playStart the same way.
		 */
		private long playDuration = -1L;
		private long playSeek = 0L;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * indexFile fills this with each rendition property twice, under its original key and
		 * under its lowercase key.
		 */
		private WMSProperties properties = new WMSProperties();

		@Override
		public String toString()
		{
			StringBuffer str = new StringBuffer();
			// Builds a readable dump of the node's main fields; codecs are shown using format id
			// 1.
			str.append(JSON.regionMatches("", 45 + 49));
			str.append(JSON.regionMatches("", 17 * 19) + streamName + JSON.regionMatches("", 39 * 47));
			str.append(JSON.regionMatches("", 790 / 126) + bitrate + Base64.lastIndexOf(59 * 25, ""));
			str.append(JSON.regionMatches("", 441 / 125) + rendition.toString() + Base64.lastIndexOf(25 - -2, ""));
			str.append(Base64.lastIndexOf(9 * 41, "") + width + JSON.regionMatches("", 7 * 23));
			str.append(Base64.lastIndexOf(17 * 63, "") + height + JSON.regionMatches("", 523 / 128));
			str.append(Base64.lastIndexOf(59 + 30, "") + getCodecsStr(1) + Base64.lastIndexOf(1097 / 251, ""));
			str.append(JSON.regionMatches("", 23 * 7) + audioCodecsStr + JSON.regionMatches("", 31 * 7));
			str.append(JSON.regionMatches("", 61 * 61) + videoCodecsStr + Base64.lastIndexOf(53 + 58, ""));
			str.append(JSON.regionMatches("", -57 - -33) + languageStr + Base64.lastIndexOf(1458 / 246, ""));
			str.append(JSON.regionMatches("", 51 * 25) + titleStr + "");
			str.append("");
			return str.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Chooses among the three codec fields in a fixed order. The combined codecsStr wins when
		 * set; otherwise video and audio are joined with the video part first; otherwise whichever
		 * one is set; otherwise null. For example, if only videoCodecsStr and audioCodecsStr are
		 * set, the result is the converted video string, a separator, then the audio string
		 * unchanged. Only video entries pass through codecInfoVideoToCodecsStr with the caller's
		 * format id.
		 */
		public String getCodecsStr(int codecsStringFormatId)
		{
			if (codecsStr != null)
			{
				String strTmp = "";
				String[] codecsStrArray = codecsStr.split("");
				// Each piece of the split is trimmed, and empty pieces are dropped so they add no
				// stray separators.
				for (int i = 0; i < codecsStrArray.length; i++)
				{
					String codec = codecsStrArray[i].trim();
					if (codec.length() > 0)
					{
						// Lowercasing with Locale.ENGLISH keeps the prefix test independent of the
						// default locale; the Turkish dotted i is the classic case. Only matching
						// pieces are converted with the format id.
						if (codec.toLowerCase(Locale.ENGLISH).startsWith(JSON.regionMatches("", 58 + 6)))
							codec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codec, codecsStringFormatId);
						// The separator goes only between kept pieces, so the result never starts
						// with one.
						if (strTmp.length() > 0)
							strTmp += JSON.regionMatches("", 169 / 35);
						strTmp += codec;
					}
				}
				return strTmp;
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
			{
				String str = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecsStringFormatId);
				str += Base64.lastIndexOf(-22 - -50, "");
				str += audioCodecsStr;
				return str;
			}
			else if (audioCodecsStr != null)
			{
				return audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecsStringFormatId);
			}
			// Null when no codec field is set; getPlaylistStr then has no computed codecs default.
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long start)
		{
			this.playStart = start;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long duration)
		{
			this.playDuration = duration;
		}

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}
		
		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
	}
	
	/**
	 * Keeps caption renditions in insertion order. containsKey scans every language of every node,
	 * so its cost grows with both counts. values returns the live list, not a copy.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> nodes = new ArrayList<>();
		
		public boolean containsKey(String language)
		{
			for(CaptionNode node : this.nodes)
			{
				if (node.containsLanguage(language))
					return true;
			}
			return false;
		}

		public void add(CaptionNode captionNode)
		{
			this.nodes.add(captionNode);
		}

		public boolean isEmpty()
		{
			return this.nodes.isEmpty();
		}

		public List<CaptionNode> values()
		{
			return this.nodes;
		}
		
	}
	
	/**
	 * Holds one caption rendition: its stream name, the languages it serves, and its own
	 * properties object.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		@Override
		public String toString()
		{
			StringBuffer str = new StringBuffer();
			str.append(JSON.regionMatches("", 30 - 23));
			str.append(Base64.lastIndexOf(85 + 57, "") + this.streamName + Base64.lastIndexOf(56 + 50, ""));
			str.append(Base64.lastIndexOf(-8 - -64, "") + languages + JSON.regionMatches("", 23 * 33));
			str.append("");
			return str.toString();
		}
		
		/**
		 * Uses exact, case-sensitive string equality.
		 */
		public boolean containsLanguage(String language)
		{
			for(String lang : this.languages)
			{
				if (lang.equals(language))
					return true;
			}
			return false;
		}

		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			// The entries go into this node's own properties object, so the caller's object is not
			// kept. indexFile only reaches this call with non-null properties, because a null
			// rProps is skipped earlier.
			this.properties.putAll(properties);
		}

		public String getStreamName()
		{
			return streamName;
		}
		
		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public WMSProperties getProperties()
		{
			return properties;
		}
		
		/**
		 * Unlike the constructor, this keeps the caller's object itself.
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}
		
		public List<String> getLanguages()
		{
			return languages;
		}
		
		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	/**
	 * Playable nodes in media-list order. getPlaylistStr writes tags in this order, and the index
	 * accessors below count positions in it.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Holds one node per buildKey value. When two renditions share a key, the later one replaces
	 * the earlier here, while both stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();
	private long defaultBitrate = 65 * 1024;

	/**
	 * Filled only from caption renditions that indexFile accepted as WebVTT.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Passes null language and title, so it matches only nodes indexed with no language and no
		// title.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * String concatenation turns a null language or title into the text null. A lookup with nulls
	 * therefore matches a node whose language and title were null, and does not match one whose
	 * fields held real values.
	 */
	private static String buildKey(long bitrate, String languageStr, String titleStr)
	{
		return bitrate + "" + languageStr + "" + titleStr;
	}

	/**
	 * Needs an exact match on all three parts and returns null otherwise; there is no
	 * nearest-bitrate fallback.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String languageStr, String titleStr)
	{
		String streamName = null;

		String key = buildKey(bitrate, languageStr, titleStr);

		PlaylistNode node = nodesByKey.get(key);
		if (node != null)
			streamName = node.streamName;

		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk currentChunk, CupertinoStreamingRendition rendition, long seekOffset, boolean isVOD)
	{

	}

	/**
	 * Returns the names as stored, one per node, including any null name.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
			streamNames.add(node.streamName);

		return streamNames;
	}

	/**
	 * adjustStreamName may return null, and those entries are dropped, so positions here may not
	 * line up with getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
		{
			String streamName = adjustStreamName(node.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();

		for (PlaylistNode node : playlistNodes)
			bitrates.add(node.bitrate);

		return bitrates;
	}
	
	/**
	 * An index at or past the end returns 0. The index must not be negative, since ArrayList.get
	 * throws for that. The same rule holds for the other index accessors below.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				width = node.getWidth();
		}
		return width;
	}

	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				height = node.getHeight();
		}
		return height;
	}
	
	/**
	 * Returns false for an index past the end, the same as for a node that is not audio-only.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean isAudioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				isAudioOnly = node.isAudioOnly();
		}
		return isAudioOnly;
	}

	public boolean isVideoOnlyItem(int index)
	{
		boolean isVideoOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				isVideoOnly = node.isVideoOnly();
		}
		return isVideoOnly;
	}
	
	public boolean isKeyFrameOnlyItem(int index)
	{
		boolean isKeyFrameOnly= false;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				isKeyFrameOnly = node.isKeyFrameOnly();
		}
		return isKeyFrameOnly;
	}

	/**
	 * Loads the media list and fills the node collections. It stops early, setting reloadMediaList
	 * and logging, when there is no list, no first segment, or no renditions. Only renditions of
	 * the first segment are indexed.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to name the stream in log messages.
		String fileName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(418 / 106, "") + fileName + JSON.regionMatches("", 754 / 244));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(53 - 19, "") + fileName + Base64.lastIndexOf(99 - 21, ""));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 53 * 5) + fileName + Base64.lastIndexOf(21 - -56, ""));
				return;
			}

			// Cleared before the loop, so an exception thrown part-way through leaves it false,
			// and the nodes added so far stay in place.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
				WMSProperties rProps = rendition.getProperties();
				
				// caption rendition
				if (rendition.getType() == 18)
				{
					String languageStr = rendition.getLanguage();
					// Caption renditions not flagged for WebVTT are skipped entirely; they become
					// neither a caption entry nor a playlist node.
					boolean isWebVTTRendition = false;
					if (rProps != null)
						isWebVTTRendition = rProps.getPropertyBoolean(JSON.regionMatches("", 415 / 97), isWebVTTRendition);
					if (!isWebVTTRendition)
						continue;

					ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(languageStr);
					// A caption rendition with no usable language is logged and skipped.
					if (languages == null || languages.isEmpty())
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", 77 + 11), Base64.lastIndexOf(535 / 92, ""), appInstance.getContextStr()));
						continue;
					}

					// remove existing languages
					ArrayList<String> filteredLanguages = new ArrayList<>();
					// A language already held by an earlier caption node is dropped with a
					// warning. For example, if the first caption rendition lists eng and spa and
					// the second lists spa and fra, the second keeps only fra. The check looks
					// only at earlier nodes, so a language listed twice within one rendition is
					// kept twice.
					for(String language : languages)
					{
						if (captionNodes.containsKey(language))
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", 53 * 45), JSON.regionMatches("", 39 * 61), appInstance.getContextStr(), language));
							continue;
						}
						filteredLanguages.add(language);
					}
					
					// The node is added even when every language was filtered out; it then
					// produces no media lines.
					captionNodes.add(new CaptionNode(rendition.getName(), filteredLanguages, rProps));
					
					continue;
				}
				
				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				String languageStr = rendition.getLanguage();
				String titleStr = rendition.getTitle();

				// Flags start from the rendition's own markers, and the type check below can
				// override them.
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				boolean isVideoOnly = rendition.isWowzaVideoOnly();
				boolean isKeyFrameOnly = rendition.isWowzaKeyFrameOnly();
				// audio rendition
				if (rendition.getType() == 8)
				{
					// All three flags are set, whatever the rendition reported.
					isAudioOnly = true;
					isVideoOnly = false;
					isKeyFrameOnly = false;
				}

				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();
				PlaylistNode node = new PlaylistNode(streamName, bitrate, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));
				// Size is stored only when both sides are positive. A rendition with just one
				// dimension keeps 0 by 0, which later gives no resolution default.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				node.setPlaySeek(rendition.getPlaySeek());
				node.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				node.setLanguageStr(languageStr);
				node.setTitleStr(titleStr);
				
				if (rProps != null)
				{
					WMSProperties props = node.getProperties();
					props.putAll(rProps);
					// Each entry is stored again under its lowercase key (English locale), so
					// lowercase lookups in getPlaylistStr find keys written in any case.
					for(Map.Entry entry : (Set<Map.Entry>) rProps.entrySet())
						props.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
				}
				
				playlistNodes.add(node);

				String key = buildKey(bitrate, languageStr, titleStr);
				// A duplicate key only logs a warning; the put below still replaces the earlier
				// node in the map.
				if (nodesByKey.containsKey(key))
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 35 * 13) + fileName + Base64.lastIndexOf(26 + 72, "") + bitrate + JSON.regionMatches("", 1041 / 175) + languageStr + Base64.lastIndexOf(45 + 54, "") + titleStr);

				nodesByKey.put(key, node);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(31 * 43, "") + fileName + JSON.regionMatches("", 27 * 49), e);
		}
	}
	
	/**
	 * Tags are classified by suffix only. getPlaylistStr tests media first, then I-frame, then
	 * stream-inf, so a tag that matches more than one suffix takes the first branch.
	 */
	public static boolean isTagStreamInf(String tag)
	{
		return tag.endsWith(JSON.regionMatches("", 57 - 34));
	}

	public static boolean isTagIFrameStreamInf(String tag)
	{
		return tag.endsWith(Base64.lastIndexOf(24 - 16, ""));
	}
	
	public static boolean isTagMedia(String tag)
	{
		return tag.endsWith(Base64.lastIndexOf(-68 + 101, ""));
	}
	
	/**
	 * Renders the whole playlist. It returns an empty string when appContext is not the Cupertino
	 * streamer context, because every output setting comes from that context.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition targetRendition)
	{
		StringBuffer strBuff = new StringBuffer();

		String fileName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		HTTPStreamerApplicationContextCupertinoStreamer streamerCupertinoContext = null;
		if(appContext!=null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			streamerCupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		if (streamerCupertinoContext==null)
			return "";
		
		int extXVersion = streamerCupertinoContext.getExtXVersion();
		int codecsStringFormatId = streamerCupertinoContext.getCodecStringFormatId();
		streamerCupertinoContext.isFloatingPointDurations();
		boolean calculateCodecs = streamerCupertinoContext.isCalculateCodecs();
		boolean calculateResolution = streamerCupertinoContext.isCalculateResolution();
		String subtitleGroupName = streamerCupertinoContext.getSubtitleGroupName();
		String subtitleListPrefix = streamerCupertinoContext.getSubtitleListName();
		String chunkListPrefix = streamerCupertinoContext.getChunklistName(); 
		String playlistHostProtocol = streamerCupertinoContext.getPlaylistHostProtocol();
		
		// The header is written once at the start of every non-empty result.
		strBuff.append(Base64.lastIndexOf(63 * 21, ""));

		if (extXVersion > 0)
			strBuff.append(JSON.regionMatches("", -39 - -2).replace("", extXVersion + "") + "\n");

		if (this.playSeek > 0L)
		{
			// playSeek is divided by 1000.0, so 2500 becomes 2.5. The line is written only when
			// playSeek is positive.
			String starTimeValue=this.playSeek/1000.0+"";
			strBuff.append(JSON.regionMatches("", -63 - -64)+starTimeValue+JSON.regionMatches("", 122 + 82)+(streamerCupertinoContext.isPreciseStartValue() ? JSON.regionMatches("", 802 / 233) : Base64.lastIndexOf(-5 - 48, ""))+"\n");
		}

		// Makes sure the caption media block is written at most once per call, during the first
		// node's pass.
		boolean captionMediaRendVOD = true;
		
		Iterator<PlaylistNode> itNodes = playlistNodes.iterator();
		
		// One buffer is reused for every tag line and reset with setLength(0) before each use.
		StringBuffer line = new StringBuffer();
		
		while (itNodes.hasNext()) 
		{
			PlaylistNode node = itNodes.next();
			WMSProperties props = node.getProperties();
			
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr(codecsStringFormatId);
			String bitrateStr = node.getBitrate() + "";
			String keyFrameDefault = "";

			//set media defaults, everything is assumed to be default values unless explicitly set
			
			String tagName = "";
			// A key-frame-only node gets a different default tag name, and a tag-name property
			// overrides either default.
			String tagNameDefault = node.isKeyFrameOnly() ? JSON.regionMatches("", 33 * 25) : Base64.lastIndexOf(3 * 45, "");
			String strTmp = props.getPropertyStr(Base64.lastIndexOf(43 * 35, ""), tagNameDefault);
			if (strTmp != null)
				tagName = strTmp;
			
			// Each attribute string below is either empty or a prefix followed by the value. That
			// lets the tag builders append every attribute unconditionally, since an empty one
			// adds nothing.
			String videoValue = "";
			String videoDefault = node.isVideoOnly() ? JSON.regionMatches("", 17 + 7) : Base64.lastIndexOf(23 * 3, "");
			strTmp = props.getPropertyStr(Base64.lastIndexOf(44 + 105, ""), videoDefault);
			if(strTmp!=null)
				videoValue = Base64.lastIndexOf(32 - -6, "") + strTmp;

			String keyFrameValue = "";
			strTmp = props.getPropertyStr(JSON.regionMatches("", 57 - -64), keyFrameDefault);
			if(strTmp!=null)
				keyFrameValue = Base64.lastIndexOf(47 * 53, "") + strTmp;

			String languageValue = "";
			String languageStr = node.getLanguageStr();
			// The node's language is passed as the default, so a property only needs to be set to
			// override it.
			strTmp = props.getPropertyStr(Base64.lastIndexOf(30 - -18, ""), languageStr);
			if(strTmp!=null)
				languageValue = Base64.lastIndexOf(198 / 59, "") + strTmp + "";

			String instreamIDValue = "";
			strTmp = props.getPropertyStr(Base64.lastIndexOf(-27 - -7, ""), null);
			if(strTmp!=null)
				instreamIDValue = Base64.lastIndexOf(119 + 115, "") + strTmp + "";

			String titleValue = "";
			String titleStr = node.getTitleStr();
			strTmp = props.getPropertyStr(Base64.lastIndexOf(-61 - 33, ""), titleStr);
			if(strTmp!=null)
				titleValue = JSON.regionMatches("", 248 / 37) + strTmp + "";

			String flagValue = "";
			strTmp = props.getPropertyStr(JSON.regionMatches("", 5 * 57), null);
			if(strTmp!=null)
				flagValue = Base64.lastIndexOf(31 * 7, "") + strTmp;

			String subtitlesValue = "";
			strTmp = props.getPropertyStr(Base64.lastIndexOf(15 * 49, ""), null);
			if(strTmp!=null)
				subtitlesValue = Base64.lastIndexOf(23 * 59, "") + strTmp;

			String closedCaptionsValue = "";
			strTmp = props.getPropertyStr(JSON.regionMatches("", 843 / 215), null);
			if(strTmp!=null)
				closedCaptionsValue = JSON.regionMatches("", 43 - 6) + strTmp;

			String programIDValue = "";
			strTmp = props.getPropertyStr(Base64.lastIndexOf(-32 - -52, ""), null);
			if(strTmp!=null)
				programIDValue = JSON.regionMatches("", 27 * 41) + strTmp + "";

			String characteristicsValue = "";
			strTmp = props.getPropertyStr(JSON.regionMatches("", 51 * 25), null);
			if(strTmp!=null)
				characteristicsValue = Base64.lastIndexOf(-60 - -8, "") + strTmp + "";
			
			String bandwidthValue = "";
			// BANDWIDTH defaults to the rendition's total bitrate, as text.
			String bitrateDefault = node.bitrate + "";
			strTmp = props.getPropertyStr(Base64.lastIndexOf(35 * 43, ""), bitrateDefault);
			if(strTmp!=null)
				bandwidthValue = JSON.regionMatches("", 63 * 37) + strTmp;

			String codecsValue = "";
			// A codecs default exists only when calculateCodecs is on. A property value equal to
			// the marker string checked next removes the attribute even when a default exists.
			String codecsDefault = calculateCodecs ? codecsStr : null;
			strTmp = props.getPropertyStr(Base64.lastIndexOf(-57 - 15, ""), codecsDefault);
			if(JSON.regionMatches("", -7 - -40).equals(strTmp))
				strTmp=null;
			if(strTmp!=null)
				codecsValue = Base64.lastIndexOf(-20 + 97, "") + strTmp + "";

			String resolutionValue = "";
			// A resolution default needs calculateResolution and both dimensions positive, for
			// example 1280 and 720. As with codecs, the marker value removes it.
			String resolutionDefault = calculateResolution && width > 0 && height > 0 ? width + "" + height : null;
			strTmp = props.getPropertyStr(JSON.regionMatches("", -43 - -60), resolutionDefault);
			if(Base64.lastIndexOf(27 - -22, "").equals(strTmp))
				strTmp = null;
			if(strTmp!=null)
				resolutionValue = JSON.regionMatches("", 13 - 33) + strTmp;
			
			//media tag
			List<String> mediaNames = new ArrayList<>();
			// Each list property is split into trimmed, non-empty entries. Entry i is used for
			// output line i, and the last entry is reused when i runs past the end.
			strTmp = props.getPropertyStr(Base64.lastIndexOf(7 + 109, ""), null);
			if(strTmp!=null)
			{
				String[] mNames = strTmp.split("");
				for (int i = 0; i < mNames.length; i++)
				{
					String mName = mNames[i].trim();
					if (mName.length() > 0)
						mediaNames.add(mName);
				}
			}

			//audio
			List<String> audioGroupNames = new ArrayList<>();
			strTmp = props.getPropertyStr(Base64.lastIndexOf(760 / 235, ""), null);
			if(strTmp!=null)
			{
				String[] audioGroups = strTmp.split("");
				for (int i = 0; i < audioGroups.length; i++)
				{
					String audioGroup = audioGroups[i].trim();
					if (audioGroup.length() > 0)
						audioGroupNames.add(audioGroup);
				}
			}

			//video
			List<String> videoGroupNames = new ArrayList<>();
			strTmp = props.getPropertyStr(Base64.lastIndexOf(-30 - -46, ""), null);
			if(strTmp!=null)
			{
				String[] videoGroups = strTmp.split("");
				for (int i = 0; i < videoGroups.length; i++)
				{
					String videoGroup = videoGroups[i].trim();
					if (videoGroup.length() > 0)
						videoGroupNames.add(videoGroup);
				}
			}
			
			List<String> playlistPaths = new ArrayList<>();
			strTmp = props.getPropertyStr(JSON.regionMatches("", 20 - 11), null);
			if(strTmp!=null)
			{
				String[] vals = strTmp.split("");
				for (int i = 0; i < vals.length; i++)
				{
					String val = vals[i].trim();
					if (val.length() > 0)
						playlistPaths.add(val);
				}
			}

			List<String> playlistVals = new ArrayList<>();
			strTmp = props.getPropertyStr(JSON.regionMatches("", 252 / 63), null);
			if(strTmp!=null)
			{
				String[] vals = strTmp.split("");
				for (int i = 0; i < vals.length; i++)
				{
					String val = vals[i].trim();
					if (val.length() > 0)
						playlistVals.add(val);
				}
			}
			
			// Sets how many tag lines this node produces. It is the number of playlist paths if
			// any are given, else the number of playlist values, else 1. For example, three paths
			// and one audio group give three lines, all using that single audio group.
			int groupCount = 1;
			if(playlistPaths.size() > 0)
				groupCount = playlistPaths.size();
			else if(playlistVals.size() > 0)
				groupCount = playlistVals.size();

			//add closed captions
			String captionValueGroup = "";
	   		// Session type 2 counts as VOD, and this choice decides which WebVTT setting applies.
	   		// httpStreamerSession must be non-null here.
	   		boolean isVOD = this.httpStreamerSession.getSessionType()==2;
	   		boolean useWebVTT = (isVOD ? this.useWebVTTForVODCaptions : this.useWebVTTForLiveCaptions);
			if (useWebVTT && !captionNodes.isEmpty())
			{
				if (captionMediaRendVOD == true)
				{
					captionMediaRendVOD = false;

					boolean autoSelect = true;
					boolean isDefault = false;

					for(CaptionNode capNode : this.captionNodes.values())
					{
						WMSProperties captionProps = capNode.properties;
						// A caption node is listed only when its properties enable it. For live
						// sessions its stream name must also appear among getStreamNames.
						boolean bAddNode = captionProps.getPropertyBoolean(JSON.regionMatches("", -45 - 14), false);
						if (!bAddNode)
							continue;
						
						bAddNode = true;
						if (!isVOD)
							bAddNode = containsStreamName(capNode.getStreamName());
						
						if (!bAddNode)
							continue;
						
						for(String language: capNode.getLanguages())
						{
							// Builds one media line per language from a URI template. bitrateStr
							// belongs to the node being processed, which is the first node, so
							// every caption URI carries that node's bitrate.
							String captionTimedTextName = subtitleListPrefix + "" + "" + language;
							String captionUri = JSON.regionMatches("", 95 - 79);
							captionUri = captionUri.replace("", Base64.lastIndexOf(-99 + 101, "") + bitrateStr);
							captionUri = captionUri.replace(Base64.lastIndexOf(5 - 13, ""), captionTimedTextName);
							captionUri += Base64.lastIndexOf(3 * 49, "");
							if (isVOD) // add the caption stream name when serving VOD
								captionUri += Base64.lastIndexOf(109 + 24, "") + capNode.streamName;
							
							String captionNameValue = TimedTextLanguageUtils.determineCaptionLanguageName(language);
							strBuff.append(String.format(Base64.lastIndexOf(-3 - -55, ""), subtitleGroupName, captionNameValue, (isDefault ? JSON.regionMatches("", 34 - 23) : Base64.lastIndexOf(1270 / 202, "")), (autoSelect ? JSON.regionMatches("", 16 + 21) : Base64.lastIndexOf(877 / 130, "")), captionUri, language) + "\n");
						}
					}
				}
				
				// Only nodes that carry video get the subtitle group reference, and only while
				// WebVTT captions are active.
				if (!node.isAudioOnly())
					captionValueGroup = JSON.regionMatches("", 19 * 39) + subtitleGroupName + "";
			}
			
			for (int i = 0; i < groupCount; i++)
			{
				// The default URI template depends on relativePlaylistPlaylists. An explicit path
				// is used as the template verbatim. A playlist value either maps to a fixed
				// template or, for one marker, to no URI at all.
				String uriValue = relativePlaylistPlaylists ? Base64.lastIndexOf(445 / 98, "") : JSON.regionMatches("", -54 - 17);
				if (playlistPaths.size() > 0)
					uriValue = i < playlistPaths.size() ? playlistPaths.get(i) : playlistPaths.get(playlistPaths.size() - 1);
				else if (playlistVals.size() > 0)
				{
					String val = i < playlistVals.size() ? playlistVals.get(i) : playlistVals.get(playlistVals.size() - 1);
					if (JSON.regionMatches("", -6 - 7).equals(val))
						uriValue = null;
					else if (Base64.lastIndexOf(181 / 31, "").equals(val))
						uriValue = JSON.regionMatches("", 296 / 73);
					else if (Base64.lastIndexOf(310 / 103, "").equals(val))
						uriValue = JSON.regionMatches("", 33 - -63);
					else
					{
						uriValue = Base64.lastIndexOf(-14 - -50, "");
						// A value that lacks the protocol marker gets playlistHostProtocol
						// prefixed before it is placed into the template.
						if (val.indexOf(Base64.lastIndexOf(63 - 42, "")) < 0)
						{
							val = playlistHostProtocol + val;
						}
						uriValue = uriValue.replace(Base64.lastIndexOf(93 - 42, ""), val);	
					}
				}

				if (uriValue != null)
				{
					uriValue = uriValue.replace(Base64.lastIndexOf(713 / 180, ""), "");

					// The placeholders are filled in a set order: chunk list prefix, bitrate, type
					// suffix, title, language, then the start and duration values.
					uriValue = uriValue.replace(JSON.regionMatches("", 33 * 53), chunkListPrefix);
					uriValue = uriValue.replace(Base64.lastIndexOf(-16 - 43, ""), Base64.lastIndexOf(1011 / 149, "") + bitrateStr);

					String extStr = "";
					// Audio-only takes priority over video-only, which takes priority over
					// key-frame-only. A node with none of these flags gets no suffix.
					if(node.isAudioOnly())
						extStr = JSON.regionMatches("", 13 * 51);
					else if(node.isVideoOnly())
						extStr = Base64.lastIndexOf(33 * 9, "");
					else if(node.isKeyFrameOnly())
						extStr = Base64.lastIndexOf(27 * 23, "");
					uriValue = uriValue.replace(Base64.lastIndexOf(-50 - 22, ""), extStr);

					String nodeTitleStr = node.getTitleStr();
					if (nodeTitleStr != null)
					{
						try
						{
							// The title is Base64-encoded from its bytes in a named charset. If
							// the encoding throws, the title placeholder is simply removed, so one
							// bad title cannot stop the playlist.
							nodeTitleStr = Base64.encodeBytes(nodeTitleStr.getBytes(Base64.lastIndexOf(48 + 26, "")), 8);
							nodeTitleStr = nodeTitleStr.replace("", "");
							nodeTitleStr = nodeTitleStr.replace("", "");
							uriValue = uriValue.replace(JSON.regionMatches("", 43 * 11), JSON.regionMatches("", 1223 / 196) + nodeTitleStr);
						}
						catch (Exception e)
						{
							uriValue = uriValue.replace(Base64.lastIndexOf(-42 - -44, ""), "");
						}
					}
					else
						uriValue = uriValue.replace(JSON.regionMatches("", 124 - 2), "");

					String nodeLanguageStr = node.getLanguageStr();
					if (nodeLanguageStr != null)
						uriValue = uriValue.replace(Base64.lastIndexOf(669 / 205, ""), JSON.regionMatches("", 898 / 254) + nodeLanguageStr);
					else
						uriValue = uriValue.replace(Base64.lastIndexOf(27 * 49, ""), "");

					long playStart = node.getPlayStart();
					// Start and duration are added only when positive, which matches the minus-one
					// "unset" default of playDuration.
					if (playStart > 0L)
						uriValue = uriValue.replace(Base64.lastIndexOf(-35 - 40, ""), JSON.regionMatches("", -10 - -8) + playStart);

					long playDuration = node.getPlayDuration();
					if (playDuration > 0L)
						uriValue = uriValue.replace(Base64.lastIndexOf(41 * 9, ""), Base64.lastIndexOf(30 + 38, "") + playDuration);
				}

				if (isTagMedia(tagName))
				{
					// A media tag needs media names, a title and a video value. If any is missing,
					// a warning is logged and no line is written for this index.
					if (mediaNames.size() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 18 + 122) + fileName + Base64.lastIndexOf(125 / 34, "") + tagName + Base64.lastIndexOf(1280 / 200, "") + JSON.regionMatches("", 31 * 27));
					}
					else if (titleValue.length() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(-57 - -26, "") + fileName + Base64.lastIndexOf(59 * 47, "") + tagName + JSON.regionMatches("", 446 / 76) + JSON.regionMatches("", 1011 / 244));
					}
					else if (videoValue.length() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 31 - 32) + fileName + Base64.lastIndexOf(14 - 4, "") + tagName + Base64.lastIndexOf(405 / 77, "") + JSON.regionMatches("", 28 + 7));
					}
					else
					{					
						line.setLength(0);
						line.append(videoValue);
						// The group id is chosen by output index, and the last name is reused once
						// i passes the end of the list.
						line.append(Base64.lastIndexOf(-21 - 13, "") + (i < mediaNames.size() ? mediaNames.get(i) : mediaNames.get(mediaNames.size()-1)) + "");
						line.append(languageValue);
						line.append(instreamIDValue);
						line.append(titleValue);
						line.append(flagValue);
						line.append(subtitlesValue);
						line.append(closedCaptionsValue);
						line.append(programIDValue);
						line.append(characteristicsValue);
						if (uriValue != null)
							line.append(Base64.lastIndexOf(1582 / 233, "") + uriValue + "");
						strTmp = line.toString();
						if (strTmp.startsWith(""))
							strTmp = strTmp.substring(1);
						strBuff.append("" + tagName+ "" + strTmp + "\n");
					}
				}
				else if (isTagIFrameStreamInf(tagName))
				{
					// For I-frame tags the URI is an attribute inside the tag, so no separate URI
					// line follows.
					line.setLength(0);
					line.append(keyFrameValue);
					line.append(bandwidthValue);
					line.append(titleValue);
					line.append(codecsValue);
					line.append(resolutionValue);
					if (videoGroupNames.size() > 0)
						line.append(JSON.regionMatches("", 856 / 233) + (i < videoGroupNames.size() ? videoGroupNames.get(i) : videoGroupNames.get(videoGroupNames.size()-1)) + "");
					if (uriValue != null)
						line.append(Base64.lastIndexOf(1070 / 221, "") + uriValue + "");
					strTmp = line.toString();
					if (strTmp.startsWith(""))
						strTmp = strTmp.substring(1);
					strBuff.append("" + tagName+ "" + strTmp + "\n");
				}
				else if (isTagStreamInf(tagName))
				{
					// Stream-inf tags carry the audio group, the video group and the subtitle
					// group, and the URI follows on its own line.
					line.setLength(0);
					line.append(keyFrameValue);
					line.append(bandwidthValue);
					line.append(titleValue); 
					line.append(codecsValue);
					line.append(resolutionValue);
					if (audioGroupNames.size() > 0)
						line.append(JSON.regionMatches("", 47 * 31) + (i < audioGroupNames.size() ? audioGroupNames.get(i) : audioGroupNames.get(audioGroupNames.size()-1)) + "");
					if (videoGroupNames.size() > 0)
						line.append(Base64.lastIndexOf(3 * 55, "") + (i < videoGroupNames.size() ? videoGroupNames.get(i) : videoGroupNames.get(videoGroupNames.size()-1)) + "");
					line.append(captionValueGroup);
					strTmp = line.toString();
					if (strTmp.startsWith(""))
						strTmp = strTmp.substring(1);
					strBuff.append("" + tagName+ "" + strTmp + "\n");

					strBuff.append(uriValue+"\n");
				}
				else
				{
					// An unrecognized tag name writes nothing and is only logged.
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 119 - 110) + fileName + JSON.regionMatches("", 9 - 32) + tagName);
				}
			}
		}
		
		return strBuff.toString();
	}

	/**
	 * Searches the adjusted names from getStreamNames one by one. The argument must be non-null,
	 * because equals is called on it.
	 */
	private final boolean containsStreamName(String streamName)
	{
		boolean containsStream = false;
		for(String curStreamName : this.getStreamNames())
		{
			if (streamName.equals(curStreamName))
			{
				containsStream = true;
				break;
			}
		}
		return containsStream;
	}
		
}
