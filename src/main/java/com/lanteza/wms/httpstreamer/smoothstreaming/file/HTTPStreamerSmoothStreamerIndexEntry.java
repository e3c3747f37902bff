/*
 * Represents one audio and/or video rendition in a file-based smooth streaming index: stream name,
 * extension, bitrates, media and codec info, fragment maps and play range. open() builds a
 * disconnected media stream and picks a media reader by extension through MediaReaderFactory. If
 * that reader implements IMediaReaderSmoothStreamer, open() configures and opens it and passes it
 * this entry. getAudioFragment and getVideoFragment then delegate to that reader. baseReader and
 * mediaReader are set and cleared together under mediaReaderLock, so isOpen, the fragment getters
 * and close see them as a pair. An entry that fails to open is marked as neither video nor audio.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	
	/**
	 * Non-null only between a successful open() and close(), and always assigned together with
	 * baseReader under mediaReaderLock; isOpen() tests exactly this field.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	
	/**
	 * A null name or extension on this entry always gives false, while e itself must not be null.
	 * A null field on e just makes equals return false.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry e)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return streamName.equals(e.streamName) && streamExt.equals(e.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				// An exception from the reader's own close is swallowed, so both references are
				// still cleared afterward; the outer catch only logs anything else.
				if (baseReader != null)
				{
					
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.lastIndexOf(60+26, ""),e);
		}

	}
	
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(mediaReaderLock)
		{
			isOpen = mediaReader != null;
		}
		
		return isOpen;
	}
	
	/**
	 * Any exception thrown here is logged rather than rethrown, and in that case the video and
	 * audio flags are left unchanged.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			IMediaReaderSmoothStreamer reader = null;
			
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			// Each open creates a fresh disconnected stream, initialized with the application's
			// stream map and empty properties, named from this entry's name and extension, with
			// the session attached.
			stream = new MediaStreamDisconnected();
			stream.init(mediaStreamMap,0,new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			String playerExt = this.streamExt;
			// The reader is looked up by the entry's extension with a fixed suffix appended; a
			// null streamExt puts the text "null" in front of the suffix.
			playerExt = playerExt + Base64.lastIndexOf(46, "");
			
			String useParams = null;
			String modParams = null;
	
			IMediaReader baseReader = null;
			
        	baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), playerExt);
            // A missing reader or one of another type leaves mediaReader null, which the check
            // below treats as a failed open.
            if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
    		{
            	String streamStoragePath = appInstance.getStreamStoragePath();
        		reader = (IMediaReaderSmoothStreamer)baseReader;
        		// The track flags, version numbers and session are set before init and open, and
        		// indexEntry receives this entry only after the reader is open.
        		reader.setSmoothVideo(isVideo);
        		reader.setSmoothAudio(isAudio);
        		reader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
        		reader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
        		reader.setHttpStreamerSession(httpSession);
        		
        		reader.init(appInstance, stream, playerExt, streamStoragePath, streamName);
        		reader.open(streamStoragePath, streamName);
        		reader.indexEntry(this);
        		
        		// Source codec info goes to the session's VOD transcoder only if the session has
        		// one, and only for a track whose entry bitrate is above zero.
        		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
        		if (transcoderVODSession != null)
        		{
            		if (entryBitrateAudio > 0)
            			transcoderVODSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
            		if (entryBitrateVideo > 0)
            			transcoderVODSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
        		}
        		
        		// The references are published only after setup finishes, so concurrent fragment
        		// calls see either null or a fully opened reader.
        		synchronized(mediaReaderLock)
        		{
        			this.baseReader = baseReader;
        			mediaReader = reader;
        		}
    		}
	
			// The outcome is read back under the lock; on failure both track flags are cleared, so
			// isVideo and isAudio return false.
			boolean failed = false;
			synchronized(mediaReaderLock)
			{
				failed = mediaReader == null;
			}
			
			if (failed)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.lastIndexOf(56+95, ""),e);
		}
	}
	
	// Returns a list holding only the first fragment, shortened by 8 bytes
	private final PacketFragmentList stripHeader(PacketFragmentList fragmentList)
	{
		// The new fragment uses the same buffer and offset and drops the last 8 bytes: offset 16
		// and length 100 becomes offset 16 and length 92. With no fragments, or a first fragment
		// of 8 bytes or fewer, the returned list is empty.
		PacketFragmentList newFragmentList = new PacketFragmentList();
		List<IPacketFragment> newFragments = fragmentList.getFragments();
		if (newFragments.size() > 0)
		{
			IPacketFragment f1 = newFragments.get(0);
			if (f1.getLen() > 8)
				newFragmentList.addPacketFragment(new PacketFragment(f1.getBuffer(), f1.getOffset(), f1.getLen() - 8));			
		}
		return newFragmentList;
	}

	/**
	 * Returns null when the entry is not open or the reader yields nothing. Only the reader call
	 * runs under the lock; stripping then replaces the list inside the returned object.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long timeInTimescale,int audioSampleOffset, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getAudioFragment(this, timeInTimescale, audioSampleOffset);
		}
		if (fragmentList != null && stripHeader)
			fragmentList.fragmentList = stripHeader(fragmentList.fragmentList);
		return fragmentList;
	}

	/**
	 * Works like getAudioFragment but asks the reader for video, using the video sample offset.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long timeInTimescale,int videoSampleOffset, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getVideoFragment(this, timeInTimescale, videoSampleOffset);
		}
		if (fragmentList != null && stripHeader)
			fragmentList.fragmentList = stripHeader(fragmentList.fragmentList);
		return fragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so the getter returns either null or a non-empty
		// bitrate.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
		
}
