/*
 * Builds the Smooth Streaming index for a media-list source by reading the first segment of a
 * parsed media list and turning its renditions into audio and video index entries. indexFile first
 * sets reloadMediaList: true when the list, its first segment or its renditions are missing, false
 * otherwise. It then makes two passes, type-8 renditions into audio entries and type-9 into video
 * entries, and ends by calling super.indexFile(). getStreamNames later reads the inherited
 * videoEntries and audioEntries maps that those add calls fill.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase 
{
	/**
	 * Evaluates to 66,560 (5 × 13 × 1024).
	 */
	private long bufferSize = 5 * 13 * 1024;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> videoEntryItr = videoEntries.values().iterator();
		while(videoEntryItr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntryItr.next();
			String entryStreamName = entry.getStreamName();
			// List.contains keeps a name shared by a video and an audio entry from being listed
			// twice.
			if (!streamNames.contains(entryStreamName))
				streamNames.add(entryStreamName);
		}

		Iterator<HTTPStreamerSmoothStreamerIndexEntry> audioEntryItr = audioEntries.values().iterator();
		while(audioEntryItr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntryItr.next();
			String entryStreamName = entry.getStreamName();
			if (!streamNames.contains(entryStreamName))
				streamNames.add(entryStreamName);
		}
		
		return streamNames;
	}

	@Override
	public void indexFile()
	{
		String logStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			// A null result is not an error here; it only marks the list for reloading.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Each of the three failure branches sets this flag and logs, adds no entries and
				// still falls through to super.indexFile() below.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf(15 - 43, "")+logStr+Base64.lastIndexOf(-11 - 45, ""));
			}
			else
			{
				MediaListSegment segment1st = mediaList.getFirstSegment();
				
				if (segment1st == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.regionMatches("", 22 - -27)+logStr+Base64.lastIndexOf(19 - 2, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment1st.getRenditions();
					
					int nRenditions = renditions.size();
					if (nRenditions <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf(7 * 19, "")+logStr+Base64.lastIndexOf(49 * 17, ""));
					}
					else
					{
						// Cleared only once at least one rendition exists, before any entry is
						// built.
						reloadMediaList = false;
						
						// These int counters shadow the inherited audioEntries and videoEntries
						// maps, so inside this block those names mean counts, not maps.
						int audioEntries = 0;
						int videoEntries = 0;
						
						// index audio renditions (type 8)
						for(int i=0;i<renditions.size();i++)
						{
							MediaListRendition rendition = renditions.get(i);

							// Renditions with the audio-only flag set are skipped in this pass and
							// in the video pass alike.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;

							String extSep = JSON.regionMatches("", 29 + 122);
							// This local streamName shadows the inherited field, which the log
							// text above still uses.
							String streamName = rendition.getName();
							// The total bitrate as text becomes the playlist bitrate, e.g. 800000
							// gives "800000".
							String entryIndex = rendition.getBitrateTotal()+"";
							String fileName = "";

							String streamNamePlayAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
							
							// A rendition whose play alias resolves to null is skipped and not
							// counted.
							if (streamNamePlayAlias == null)
								continue;

							// The resolved alias is split into [name, extension]; both become part
							// of the entry.
							String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNamePlayAlias, extSep);
							streamName = streamNameExt[0];
							String ext = streamNameExt[1];
							
							boolean hasQueryStr = (streamName.indexOf(JSON.regionMatches("", 105 - 23))>=0);
							int qpos = streamName.indexOf("");
							if (!hasQueryStr && qpos >= 0)
							{
								fileName = streamName.substring(qpos+1);
								streamName = streamName.substring(0,qpos);
							}
							
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, ext, JSON.regionMatches("", 37 + 99));
							entry.setPlaylistBitrate(entryIndex);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
							// A positive session-level playStart, playDuration or playSeek wins
							// over the rendition's own value; e.g. playStart 0 falls back to
							// rendition.getPlayStart().
							entry.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
							entry.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
							entry.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
							entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
							entry.setEntryType(rendition.getType());
							addAudioEntry(Base64.lastIndexOf(25 * 47, ""), entry);
							// Counted so the video pass knows whether any audio entry exists.
							audioEntries++;
						}

						// index video renditions (type 9)
						for(int i=0;i<renditions.size();i++)
						{
							MediaListRendition rendition = renditions.get(i);
							
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamName = rendition.getName();
							String entryIndex = rendition.getBitrateTotal()+"";
							String fileName = "";

							String extSep = Base64.lastIndexOf(677 / 218, "");
							
							String streamNamePlayAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
							
							if (streamNamePlayAlias == null)
								continue;

							String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNamePlayAlias, extSep);
							streamName = streamNameExt[0];
							String ext = streamNameExt[1];
							
							boolean hasQueryStr = (streamName.indexOf(JSON.regionMatches("", 74 + 27))>=0);
							int qpos = streamName.indexOf("");
							if (!hasQueryStr && qpos >= 0)
							{
								fileName = streamName.substring(qpos+1);
								streamName = streamName.substring(0,qpos);
							}
							
							// The current video count is appended, so the first video entry gets
							// suffix 0, the second 1, and so on.
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, ext, Base64.lastIndexOf(21 * 3, "") + videoEntries);
							entry.setPlaylistBitrate(entryIndex);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
							entry.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
							entry.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
							entry.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
							entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
							entry.setEntryType(rendition.getType());
							addVideoEntry(JSON.regionMatches("", 44 - -24) + videoEntries, entry);
							
							// no audio rendition found: use the first video rendition as audio source
							if (audioEntries == 0 && videoEntries == 0)
							{
								// Runs at most once: only when the first pass added no audio and
								// this is the first video rendition; audioEntries++ below then
								// blocks later runs. Unlike the other entries, no playlist bitrate
								// is set on it.
								HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, ext, JSON.regionMatches("", 43 + 2));
								audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								audioEntry.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
								audioEntry.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
								audioEntry.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
								audioEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
								audioEntry.setEntryType(rendition.getType());
								addAudioEntry(Base64.lastIndexOf(23 * 23, ""), audioEntry);
								audioEntries++;
							}
							// Counts only added renditions, since skipped ones left the loop
							// earlier, so suffixes stay gap-free.
							videoEntries++;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while parsing or building entries is logged with the stream context
			// and swallowed, so entries added before the failure remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.regionMatches("", 5 * 37)+logStr+JSON.regionMatches("", -30 - 15), e);
		}
				
		// Runs on every path, including reload and exception cases.
		super.indexFile();
	}
}
