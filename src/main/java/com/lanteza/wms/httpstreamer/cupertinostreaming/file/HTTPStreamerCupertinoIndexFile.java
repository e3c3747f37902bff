/*
 * Serves a video-on-demand Cupertino index for a stored file. init creates a disconnected stream
 * for the file and reads the encryption settings. open gets a media reader chosen by the stream
 * extension. indexFile has the reader index the file, then attaches encryption info to each
 * segment item. fillChunk has the reader write one segment with ID3 frames and an optional
 * encryptor. Every use of the reader goes through one lock, and open relies on the stream that
 * init creates.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Stays null until open gets a reader that implements IMediaReaderCupertino; close sets it
	 * back to null.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so close cannot release a reader while indexFile
	 * or fillChunk is using it.
	 */
	private Object lock = new Object();
	/**
	 * When set and per-chunk callbacks are off, indexFile builds an internal key URL from this
	 * base.
	 */
	private String encKeyUrlBase = null;
	private String encKeyPrefix = null;
	/**
	 * Audio-only renditions use the audio header and footer pair, all others use the video pair;
	 * fillChunk and getID3Bitrate make the same choice.
	 */
	private ID3Frames videoHeaderFrames = new ID3Frames();
	private ID3Frames videoFooterFrames = new ID3Frames();
	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();
	/**
	 * When true, module callbacks supply the key info both at index time and for each chunk.
	 */
	private boolean encryptionEnabled = false;
	private String sessionName = null;

	@Override
	public void close()
	{
		// The base class closes before the reader is released.
		super.close();

		try
		{
			synchronized (lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				// Clearing the reader makes later indexFile and fillChunk calls skip it and makes
				// a second close do nothing.
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			// A failure while closing the reader is logged and not rethrown.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.regionMatches("", 5 - 10), e);
		}
	}

	@Override
	public void open()
	{
		super.open();
		// Any reader already open is released first through close, which also runs super.close.
		// The lock is reentrant, so the nested synchronized block in close does not block.
		synchronized (lock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			// The factory key is the stream extension followed by a fixed suffix, so each
			// extension resolves to its own reader.
			String mediaReaderName = streamExt + Base64.lastIndexOf(105 - 25, "");
			IMediaReader newMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// A null from the factory leaves mediaReader null, and nothing is opened.
			if (newMediaReader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				// The stream name is resolved against the application instance's storage path.
				String fullPath = appInstance.getStreamStoragePath();
				newMediaReader.init(appInstance, stream, mediaReaderName, fullPath, streamName);
				newMediaReader.open(fullPath, streamName);

				// Only Cupertino readers can fill chunks; any other reader is closed at once and
				// an error is logged.
				if (newMediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						// The reader is published only after init and open succeeded, so fillChunk
						// never sees a reader that is half opened.
						mediaReader = (IMediaReaderCupertino)newMediaReader;
					}
				}
				else
				{
					newMediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(590 / 158, "") + streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from the factory, init or open are logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(-22 - 22, ""), e);
		}
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk liveStreamChunk, CupertinoStreamingRendition cupertinoStreamingRendition, long timecode, boolean lastChunk)
	{
		boolean audioOnly = cupertinoStreamingRendition.isAudioOnly();
		cupertinoStreamingRendition.isVideoOnly();
		boolean keyframeOnly = cupertinoStreamingRendition.isKeyFrameOnly();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, liveStreamChunk, cupertinoStreamingRendition);
		
		// The rendition decides which ID3 pair is written around this chunk.
		ID3Frames id3FramesHeader = audioOnly ? audioHeaderFrames : videoHeaderFrames;
		ID3Frames id3FramesFooter = audioOnly ? audioFooterFrames : videoFooterFrames;
		
		// This per-item key info was assigned by indexFile.
		CupertinoEncInfo encInfo = indexItem.getEncInfo();

		ICupertinoEncryptor encryptor = null;
	
		if (encInfo != null)
		{
			// The callback may change encInfo for this chunk; the last argument is 6 for
			// keyframe-only renditions and 3 for the others.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, liveStreamChunk.getChunkIndexForPlaylist(), keyframeOnly?6:3);
			// Each chunk gets a fresh encryptor, set up with the chunk's playlist index.
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, liveStreamChunk.getChunkIndexForPlaylist());
		}
		
		// If no reader is open, the chunk is left unfilled, but the start and end listeners are
		// still notified.
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, liveStreamChunk, cupertinoStreamingRendition, timecode, id3FramesHeader, id3FramesFooter, encryptor, lastChunk);
		}
		

		// A chunk encryptor encrypts the whole chunk after the reader has written it. Any other
		// encryptor was only passed to the reader's fillChunk.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(liveStreamChunk, encryptor);
		

		// The encryptor is closed after every chunk, whether or not it encrypted the whole chunk.
		if (encryptor != null)
			encryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, liveStreamChunk, cupertinoStreamingRendition);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String username, String streamExt, String streamName, long startOffset, long duration, long windowDuration, TimedTextRequest ttRequest, String eventID)
	{
		super.init(appContext, httpSession, username, streamExt, streamName, startOffset, duration, windowDuration, ttRequest, eventID);
 
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream stands for the file. Its name carries the extension, and it is
		// tied to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		this.sessionName = username;
		
		WMSProperties vhostProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Each setting is read from the vhost properties, then from the application properties
		// with the vhost value as the default, so an application value wins. Example: vhost true
		// and application unset gives true; application false gives false.
		encKeyUrlBase = vhostProps.getPropertyStr(JSON.regionMatches("", 31 - -32), encKeyUrlBase);
		encKeyUrlBase = appProps.getPropertyStr(Base64.lastIndexOf(42 + 102, ""), encKeyUrlBase);

		encKeyPrefix = vhostProps.getPropertyStr(Base64.lastIndexOf(57 * 37, ""), encKeyPrefix);
		encKeyPrefix = appProps.getPropertyStr(JSON.regionMatches("", 1291 / 240), encKeyPrefix);
		
		encryptionEnabled = vhostProps.getPropertyBoolean(JSON.regionMatches("", 497 / 102), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.lastIndexOf(665 / 99, ""), encryptionEnabled);
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader indexes the file into this object before encryption info is attached to the
		// items below.
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		String streamNameDebug = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		TranscoderVODSession transcoderVodSession = httpSession.getTranscoderVODSession();

		if (transcoderVodSession != null)
		{
			// Only positive bitrates are passed on to the transcoder session.
			if (audioBitrate > 0)
				transcoderVodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			
			if (videoBitrate > 0)
				transcoderVodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}

		
		// Key info comes from one of three sources, in this order: module callbacks, an internal
		// key with the configured URL base, or the stream's default encryption info.
		if (encryptionEnabled)
		{
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			// Index -1 with mode 1 asks for the stream-level key. The result is kept only if
			// valid, and its method is defaulted when unset.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, -1, 1);
			if (tmpEncInfo.isValid())
			{
	    		tmpEncInfo.setEncMethodIfNotSet();
	    		encInfo = tmpEncInfo;
			}
			
			// The keyframe-only playlist gets its own stream-level key request, with mode 4.
			if (isCreateKeyFrameOnlyPlaylist())
			{
				tmpEncInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, -1, 4);
				if (tmpEncInfo.isValid())
				{
		    		tmpEncInfo.setEncMethodIfNotSet();
		    		this.encKeyFrameInfo = tmpEncInfo;
				}
			}
		}
		else if (encKeyUrlBase != null)
		{
			// If the streamer context has no key, encInfo keeps its earlier value.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encURL = encKeyUrlBase;
				if (!encKeyUrlBase.endsWith("")) encURL += "";

				// key URL: base + application/instance + stream ext and name + request suffix
				String keyUrl = encURL + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + httpSession.getStreamExt() + "" + httpSession.getStreamName() + Base64.lastIndexOf(41 * 7, "") + JSON.regionMatches("", -7 - -45) + JSON.regionMatches("", 59 - -63) + JSON.regionMatches("", 1305 / 200);

				// Both playlists share the same key bytes, hex string and URL, and are marked
				// internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyUrl);
				encInfo.setInternal(true);
				encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyUrl);
				encKeyFrameInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if (encInfo != null)
		{
			// Logs the key from its 28th character on together with the URL, or only the method
			// name for methods 100 and 101.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 1441 / 243) + streamNameDebug + Base64.lastIndexOf(652 / 200, "") + encInfo.getEncKey().substring(28) + JSON.regionMatches("", 440 / 135) + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 9 * 59) + streamNameDebug + Base64.lastIndexOf(612 / 116, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		// Numbers segments from 0 for the per-segment callbacks.
		long segCount = 0;
		CupertinoEncInfo oldEncInfo = encInfo; 
		
		// Each item gets the current info. With callbacks on, the callback edits a clone of the
		// stream-level info; a valid result that differs becomes current and carries on to later
		// items. Example: key A for segments 0 to 2 and B from 3 gives items 0 to 2 the A object
		// and the rest B; an invalid result keeps the previous info.
		for (IHTTPStreamerCupertinoIndexItem item : items)
		{
			if (encryptionEnabled)
			{
				CupertinoEncInfo tmpEncInfo = null;
				if (encInfo == null)
					tmpEncInfo = new CupertinoEncInfo();
				else
					tmpEncInfo = encInfo.clone();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, segCount++, 2);
				if (tmpEncInfo.isValid())
				{
					if (!tmpEncInfo.equals(oldEncInfo))
					{
			    		tmpEncInfo.setEncMethodIfNotSet();
			    		oldEncInfo = tmpEncInfo;
					}
				}
			}
			item.setEncInfo(oldEncInfo);
		}
		
		// Keyframe items repeat the same walk with mode 5, a counter restarted at 0, and
		// encKeyFrameInfo as the start.
		if (isCreateKeyFrameOnlyPlaylist())
		{
			segCount = 0;
			oldEncInfo = encKeyFrameInfo;
			for (IHTTPStreamerCupertinoIndexItem item : itemKeyFrames)
			{
				if (encryptionEnabled)
				{
					CupertinoEncInfo tmpEncInfo = null;
					if (encKeyFrameInfo == null)
						tmpEncInfo = new CupertinoEncInfo();
					else
						tmpEncInfo = encKeyFrameInfo.clone();
					
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, segCount++, 5);
					if (tmpEncInfo.isValid())
					{
						if (!tmpEncInfo.equals(oldEncInfo))
						{
				    		tmpEncInfo.setEncMethodIfNotSet();
				    		oldEncInfo = tmpEncInfo;
						}
					}
				}
				item.setEncInfo(oldEncInfo);
			}
		}
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition cupertinoStreamingRendition)
	{
		boolean audioOnly = cupertinoStreamingRendition.isAudioOnly();
		cupertinoStreamingRendition.isVideoOnly();
		
		int bitrate = 0;

		ID3Frames id3FramesHeader = audioOnly ? audioHeaderFrames : videoHeaderFrames;
		ID3Frames id3FramesFooter = audioOnly ? audioFooterFrames : videoFooterFrames;
		
		// Turns the per-chunk ID3 bytes into bits per second; the factor 1000 implies a target in
		// milliseconds. Example: a 100-byte header and a 50-byte footer with a 10000 target give
		// 80 plus 40, which is 120. A target of zero or less returns 0 and avoids division by
		// zero.
		if (chunkDurationTarget > 0)
		{
			bitrate += id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget;
			bitrate += id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget;
		}

		return bitrate;
	}
	
	/**
	 * The getters without a suffix return the video pair; the Audio getters return the audio pair.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return videoHeaderFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return videoFooterFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioHeaderFrames;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return audioFooterFrames;
	}

}
