/*
 * Streams the samples of an MP4/QuickTime container, parsed by QTUtils into moov/trak/stbl atoms,
 * as media packets. init() creates the readers. open() parses the container into `container`,
 * builds an H264Cursor over the selected video, audio and data tracks, and calls readMetadata() to
 * build one serialized AMF metadata message. seek() turns a time into sample positions, preferring
 * key video samples. The writePackets variants then walk the cursor one sample at a time under
 * `lock`, fetching sample bytes through a read-ahead pipeline
 * (getReadAheadPacket/tiggerNextReadAhead). They either frame the bytes onto an OutputStream with
 * directOutput/directOutputBuf or build AMFPacket objects, and they send codec config first
 * whenever the sample description changes. Call order matters: setMediaReaderItem, then init, then
 * open, then seek or write; close() clears the parsed state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Also implements IQTDataDataToAMF, so the reader itself is the default converter of raw
 * data-track samples into serialized AMF (see dataDataToAMFHandler and dataDataToAMF).
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
    /**
     * Prefix placed in the warning logged when VODTimedTextDelegateFactory returns no delegate.
     */
    private static final String LOG_PREFIX = Base64.lastIndexOf(27 * 33, "");
	private static final Class<MediaReaderH264> THIS_CLASS = MediaReaderH264.class;

	public static final String H264_DATATYPE_3GPP		= "";
	
	// for reading packets
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for the per-sample work in the write loops and for open(). init() replaces it with
	 * the stream object when one is given, so other code locking the same stream is serialized
	 * with this reader.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.regionMatches("", -7 - -18);
	protected String mediaReaderExt = Base64.lastIndexOf(215 / 53, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.regionMatches("", 239 / 44);

	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor. It moves through the samples of the chosen tracks and reports each
	 * sample's type (8 audio, 9 video, 15/18 data), time, size, file location and sample
	 * description. open() rebuilds it; seek, rewind and the writers move it.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructor in open(); debugPackets builds its own cursor with 1
	 * instead. Settable through setCursorType before open.
	 */
	protected int cursorType = 2;
	
	// custom read ahead support
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the batch of sample reads being consumed; nextReadAhead is the batch
	 * already queued on the IO scheduler. Both, cursorReadAhead and readAheadCache are touched
	 * only under readAheadLock inside getReadAheadPacket and tiggerNextReadAhead.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, exhausted read-ahead requests are kept in readAheadCache and reused by
	 * tiggerNextReadAhead instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget of one read-ahead batch: tiggerNextReadAhead keeps adding samples while the
	 * running total is at most this value.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Given to each request as its trigger. Once a returned packet reports isAfterTrigger, the
	 * following batch is queued. Default is half the batch size, 65536 / 2 = 32768.
	 */
	protected int readAheadTrigger = readAheadSize /2;
	/**
	 * Buffer size for index parsing; used by QTParseContext and, with half of it as the second
	 * argument, by the scheduled reader wrapper when bufferSeekIO is on.
	 */
	protected int indexBufferSize = 65536;
	protected boolean useDisplaySize = true;

	// for open
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Separate reader over the same file used for parsing the index; videoFileStream is the one
	 * sample bytes are read from. open() closes and nulls metaFileStream when the parse context
	 * reports no index references.
	 */
	protected IRandomAccessReader metaFileStream = null;
	protected List metaData = null;
	/**
	 * Duration in milliseconds set by readMetadata; -1 means not computed yet, in which case
	 * getDuration() reparses the file.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	// for write packets
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared header slots reused by every write loop: [0] packet type, [1] payload size (set
	 * inside directOutput), [2] timecode as a 32-bit value, [3] first payload byte from
	 * getFirstByte. chunkWorkBuffer above is the matching scratch buffer, grown by
	 * checkWorkBuffer.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	protected boolean errorReported = false;

	/**
	 * First byte written before each audio payload. readMetadata may switch it to 47, 178 or 31;
	 * in every case its high four bits equal audioCodec (0xAF >> 4 = 10, 47 >> 4 = 2, 178 >> 4 =
	 * 11, 31 >> 4 = 1).
	 */
	protected int audioType = 0xAF; // AAC first byte
	/**
	 * Bytes of header written before each audio payload: 2 for the default AAC path (format byte
	 * plus a packet type byte), 1 for the codecs readMetadata selects.
	 */
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = JSON.regionMatches("", 35 - -44);
	protected String randomAccessReadOptimizerClass = Base64.lastIndexOf(31 - 41, "");
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Low four bits of every video first byte, OR'd with 0x10 for key frames and 0x20 otherwise,
	 * so a default key frame starts with 0x17. readMetadata may switch it to 12.
	 */
	protected int videoCodec = 7; // AVC
	protected int audioCodec = 10; // AAC

	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Which video, audio and data track of each kind to open. -1 for data means none was chosen
	 * explicitly; readMetadata then treats the data track as non-chapter and sets the index to 0.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;
	protected String trackDataCharSet = JSON.regionMatches("", 55 * 19);
	
	/**
	 * Sample index of the data sample whose AMF content was merged into the metadata object; every
	 * write loop skips that sample so it is not sent twice. -1 when none was merged.
	 */
	protected long onMetadataSample = -1;

	/**
	 * When true, open() parses the index through a third reader wrapped in
	 * ScheduledRandomAccessReaderWrapper and closes it after parsing.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Handler given to each new read-ahead request to turn data-track samples into AMF.
	 * tiggerNextReadAhead replaces it with the caption cursor when a caption provider is active.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	/**
	 * Whether timed text is set up at open; init() reads it from the application properties and
	 * then from the timed-text properties, the latter winning.
	 */
	protected boolean captionsEnabled = true;
	/**
	 * Created once by initTimedTextDelegates and kept across reopens; null until then or when the
	 * factory fails.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.lastIndexOf(45 * 13, "");
	/**
	 * Chosen by initTimedTextDelegates. A non-null provider makes open() swap in
	 * H264CursorCaptionProvider and makes readMetadata describe the caption track from the
	 * provider.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	/**
	 * Names of the stream query-string parameters that buildCaptionRequest reads for caption
	 * languages and a caption file name.
	 */
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(414 / 132, "");
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(65 + 43, "");

	/**
	 * true: a seek reports the video sample's time; false: the earlier of the audio and video
	 * sample times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * When true, readMetadata adds an average kbit/s figure per track.
	 */
	protected boolean calculateDatarate = false;
	/**
	 * Time in ms of the last logged write error, -1 if none; the write methods log at most once
	 * per 3000 ms.
	 */
	protected long reportDirectOutputError = -1;

	public MediaReaderH264()
	{
		// Five slots; the write methods use indexes 0 to 3 of this one array for every packet.
		chunkHeaderValues = new int[5];
	}

	/**
	 * Each value is read with the current field as default, so a missing property keeps the
	 * existing value.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(JSON.regionMatches("", 26 - 20), readAheadSize);
		// The trigger is reset to half of the possibly new size before its own property is read;
		// e.g. a size of 131072 with no trigger property gives a trigger of 65536.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = properties.getPropertyInt(JSON.regionMatches("", 21 * 49), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(JSON.regionMatches("", -25 + 55), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(JSON.regionMatches("", 100 - 45), cacheReadAhead);
		
		randomAccessReaderClass = properties.getPropertyStr(Base64.lastIndexOf(964 / 208, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.regionMatches("", 390 / 122), randomAccessReadOptimizerClass);
		
		useDisplaySize= properties.getPropertyBoolean(Base64.lastIndexOf(19 - -1, ""), useDisplaySize);
		// Read from two keys in turn; when both are present the second one decides.
		bufferSeekIO= properties.getPropertyBoolean(Base64.lastIndexOf(118 - 109, ""), bufferSeekIO);
		bufferSeekIO= properties.getPropertyBoolean(Base64.lastIndexOf(110 + 36, ""), bufferSeekIO);
		onSeekUseVideoTimecode = properties.getPropertyBoolean(JSON.regionMatches("", 40 + 120), onSeekUseVideoTimecode);

		calculateDatarate = properties.getPropertyBoolean(JSON.regionMatches("", 43 * 25), calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(-39 - -37, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(579 / 132, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(47 - -55, "")+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", -24 - -16)+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(-63 - 63, "")+randomAccessReadOptimizerClass);			
		}
	}

	/**
	 * Must be called before init(), which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context, creates the two file readers (nothing is opened yet) and loads the
	 * caption settings, each pair read first from the application properties and then overridden
	 * by the timed-text properties.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String mediaName)
	{
		this.appInstance =appInstance;
		this.stream = stream;
		// With a stream, locking `lock` means locking the stream object itself.
		this.lock = this.stream == null ? this.lock : this.stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension =mediaReaderItem.getFileExtension();
		// Two independent readers over the same file, so index parsing and sample reads keep
		// separate file positions.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();
		this.captionsEnabled = props.getPropertyBoolean(JSON.regionMatches("", 75 + 115), this.captionsEnabled);
		this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.regionMatches("", -45 - 44), this.captionsEnabled);
		
		this.captionsEnabled = props.getPropertyBoolean(Base64.lastIndexOf(23 * 27, ""), this.captionsEnabled);
		this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 27 * 25), this.captionsEnabled);
		
		this.captionsDelegateClass = props.getPropertyStr(Base64.lastIndexOf(51 * 33, ""), this.captionsDelegateClass);
		this.captionsDelegateClass = timedTextProps.getPropertyStr(JSON.regionMatches("", 1484 / 237), this.captionsDelegateClass);
		
		this.captionLanguageQueryParameter = props.getPropertyStr(Base64.lastIndexOf(1 - 32, ""), this.captionLanguageQueryParameter);
		this.captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.regionMatches("", 304 / 84), this.captionLanguageQueryParameter);
		
		this.captionFilenameQueryParameter = props.getPropertyStr(JSON.regionMatches("", -7 - 53), this.captionFilenameQueryParameter);
		this.captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.regionMatches("", -59 - -51), this.captionFilenameQueryParameter);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Text used in log messages: application context (empty without one), extension and media name
	 * joined together.
	 */
	public String getContextStr()
	{
		return (this.appInstance != null?this.appInstance.getContextStr():"")+""+this.mediaExtension+""+this.mediaName;
	}

    /**
     * Runs from readMetadata during open. It builds the caption request from the stream's query
     * string, when there is a stream, and then sets up the delegates; it does nothing when
     * captions are disabled.
     */
    protected void initTimedTextOnOpen() 
    {
    	if (this.captionsEnabled)
    	{
    		String queryStr = null;
    		if (this.stream != null)
    			queryStr = this.stream.getQueryStr();
    		
    		this.captionRequest = buildCaptionRequest(HTTPUtils.splitQueryStr(queryStr));
    		
    		initTimedTextDelegates(this.captionRequest);
    	}		
	}
	
    
    /**
	 * Prepares and indexes timed text in the specified file.
	 * 
	 */
    protected void initTimedTextDelegates(TimedTextRequest captionRequest) 
    {
		// Guarded by the null check, so the delegate and the provider choice are made only on the
		// first open of this reader.
		if (this.captionsEnabled && this.captionsDelegate == null)
		{
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, captionRequest), this.captionsDelegateClass); 
			
			// Without a delegate the method returns early, captionProvider stays null, and open()
			// keeps the plain cursor and the file's own data track.
			if (this.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(THIS_CLASS).warn(String.format(Base64.lastIndexOf(641 / 103, ""), LOG_PREFIX, this.captionsDelegateClass));
				return;
			}
			
			this.captionsDelegate.indexTimedText();
			
			@SuppressWarnings("unchecked")
			Map<String, IVODTimedTextProvider> ccMap = this.captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			
			// Takes the first entry, in the map's iteration order, whose provider implements
			// ITimedTextProviderAMF; its key becomes captionLanguage. An empty or null map leaves
			// no provider.
			if (ccMap != null && !ccMap.isEmpty()) {
				Iterator<String> it = ccMap.keySet().iterator();
				String ccLangStr = null;
				IVODTimedTextProvider ccProvider = null;
				while (it.hasNext()) {
					ccLangStr = it.next();
					ccProvider = ccMap.get(ccLangStr);
					if (ccProvider instanceof ITimedTextProviderAMF) {
						this.captionProvider = (ITimedTextProviderAMF)ccProvider;
						this.captionLanguage  = ccLangStr;
						break;
					}
				}
			}

		}
	}

	/**
	 * Everything runs under `lock`. An open reader is closed first. Open and parse failures are
	 * logged only once per reader through errorReported. On failure container stays null, so
	 * isOpen() returns false and the writers return 0.
	 */
	public void open(String path, String name)
	{
		synchronized (this.lock) 
		{
			if (metaFileStream.isOpen())
				close();			

			try
			{
				// If either open throws, the failure is logged and metaFileStream.isOpen() decides
				// below whether parsing is still tried.
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e) 
			{
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.lastIndexOf(16 + 31, ""), (appInstance != null?appInstance.getContextStr():""), path, this.mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(-58 - 50, "") + e.toString(), null, Base64.lastIndexOf(-62 - 53, ""), "", 404, this.mediaName, e);
					errorReported = true;
				}
			}
			
			// mediaReadStream is the reader given to the parser. It falls back to metaFileStream
			// whenever the buffered reader cannot be set up.
			IRandomAccessReader mediaReadStream = null;
			IRandomAccessReader bufferedIndexReadStream = null;
	
			if (metaFileStream != null && metaFileStream.isOpen()) 
			{
				try
				{
					length = metaFileStream.length();
					
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(this.stream.getClientId());
					parseContext.setIndexBufferSize(this.indexBufferSize);
					parseContext.setParseAudioTrack(this.openAudioTrack);
					parseContext.setParseVideoTrack(this.openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);
	
					mediaReadStream = metaFileStream;
					
					bufferedIndexReadStream = null;
					// Opens a third reader and wraps it in the scheduled wrapper with
					// indexBufferSize and half of it (65536 and 32768 by default). A failure in
					// either step leaves the parse on metaFileStream.
					if (this.bufferSeekIO)
					{
						try
						{
							bufferedIndexReadStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, path, mediaName, mediaExtension, this.stream);
							bufferedIndexReadStream.open();
						}
						catch (Exception e)
						{
							bufferedIndexReadStream = null;
						}
						
						try
						{
							if (bufferedIndexReadStream != null)
							{
								ScheduledRandomAccessReaderWrapper scheduledFileStream = new ScheduledRandomAccessReaderWrapper(this.stream, bufferedIndexReadStream, indexBufferSize, this.indexBufferSize/ 2);
								scheduledFileStream.open();
								mediaReadStream = scheduledFileStream;
							}
						}
						catch (Exception e)
						{
							mediaReadStream = null;
						}
						
						if (mediaReadStream == null)
							mediaReadStream = metaFileStream;
					}
	
					// Parses the whole container from offset 0 to the reader's length; a null
					// result is treated as a parse failure below.
					container = QTUtils.parseQTMediaContainer(mediaReadStream, mediaReadStream.length(), parseContext);
					
					// The buffered readers are used only for parsing, so they are closed right
					// after it.
					if (this.bufferSeekIO)
					{
						try
						{
							if (mediaReadStream != null)
								mediaReadStream.close();
							mediaReadStream = null;
						}
						catch (Exception e)
						{
						}
						
						try
						{
							if (bufferedIndexReadStream != null)
								bufferedIndexReadStream.close();
							bufferedIndexReadStream = null;
						}
						catch (Exception e)
						{
						}					
					}
					
					// Track lookups use the configured indexes. The sample counts are cached from
					// the cursor so the writers can spot the last video sample.
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						
						cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
		
						// Needs the cursor built above: readMetadata reads the first data samples
						// through it and may disable its data side. It also runs the caption setup
						// that the next block checks.
						readMetadata();
						
						// With a caption provider, the cursor is rebuilt without the file's data
						// track, so caption samples come from the provider; the sample counts are
						// refreshed to match.
						if (this.captionProvider != null) {
							cursor = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, videoTrack, audioTrack, this.cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
	
						// When the parsed index holds no references into metaFileStream (count 0
						// or less), that reader is closed and dropped. Otherwise it stays open,
						// and the PlayReady getters read through it.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					
					// A parse with no exception and no container is logged with code 500, once.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.regionMatches("", 51 * 41), null, JSON.regionMatches("", 807 / 200), "", 500, this.mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					// Any exception during parsing is logged with code 404, once, and leaves the
					// reader closed (container null).
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(62 - -37, "") + e.toString(), null, Base64.lastIndexOf(-29 - 2, ""), "", 404, this.mediaName, e);
					errorReported = true;
					container = null;
				}
			}
			
			// Second cleanup of the buffered readers, reached also when parsing threw before the
			// first cleanup.
			if (this.bufferSeekIO)
			{
				try
				{
					if (mediaReadStream != null)
						mediaReadStream.close();
					mediaReadStream = null;
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (bufferedIndexReadStream != null)
						bufferedIndexReadStream.close();
					bufferedIndexReadStream = null;
				}
				catch (Exception e)
				{
				}					
			}
		}
	}

	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * container is cleared first, so isOpen() is false from here on. Stream or cursor close
	 * failures are logged, but the counters and metadata are still reset. The application is
	 * notified at the end.
	 */
	public void close()
	{
		container = null;
		
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(99 + 36, "")+getContextStr()+Base64.lastIndexOf(572 / 174, ""), e);
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
	    appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds metaData as a single ByteBuffer holding a serialized AMF list: a name string followed
	 * by a mixed array of track, codec, size, rate and duration entries. It also sets duration,
	 * onMetadataSample and the audio and video codec fields the writers use.
	 */
	protected void readMetadata()
	{
		// Without a parsed container there is no metadata, and the caption setup below is skipped.
		if (container == null)
		{
			metaData = null;
			return;
		}

		// Runs first so captionProvider is known before the per-track entries are built.
		initTimedTextOnOpen();
		
		boolean hasEmbededChapterDataTrack = false;
		long embededChapterDataTrackID = -1;
		
		// An explicitly chosen data track is treated as an embedded chapter track, and its track
		// ID is kept so that only that track's timed-text entry is shown.
		if (trackIndexData != -1)
		{
			hasEmbededChapterDataTrack = true;
			embededChapterDataTrackID = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			// Without an explicit choice, the first data track is used for the checks below.
			trackIndexData = 0;
		}
		
		// Raw List holding ByteBuffers; getMetadata() returns this same list.
		metaData = new ArrayList();
		
		AMFDataMixedArray firstObject = new AMFDataMixedArray();
		
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoTrackStbl = videoTrack == null? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioTrackStbl = audioTrack == null? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();


		// read metadata carried in the first data samples
		if (this.cursor != null && this.cursor.getDataSampleCount() > 0 && canReadDataTrackMetadata(moov, trackIndexData)) {
			// remember cursor position
			IMediaReaderStreamPosition savedStreamPos = this.getStreamPosition();
			// Scans at most 10 samples from the current cursor position. It stops at the first
			// sample with a time above 0, after the first merged metadata sample, or at the end.
			// The position is restored afterwards so playback is unaffected.
			for(int i = 0; i < 10; i++)
			{
				int type = this.cursor.getCurrentType();
				long timecode = this.cursor.getTimeMillis();
				if (timecode > 0)
					break;
				
				// Only data samples (types 15 and 18) are parsed; audio and video samples are just
				// stepped over.
				if (type == 18 || type == 15)
				{
					try
					{
						long fileloc = this.cursor.getFileLoc();
						long filesize = this.cursor.getSize();
						if (filesize > 0)
						{
							// The whole sample is read into a fresh buffer; the seek and read are
							// done under the reader's monitor so they stay paired.
							byte[] buff = new byte[(int)filesize];
							int rc = 0;
							synchronized (this.videoFileStream)
							{
								this.videoFileStream.seek(fileloc);
								rc = this.videoFileStream.read(buff, 0, (int)filesize);
							}
							// A short read (rc below the sample size) skips the sample.
							if (rc == filesize)
							{
								AMFDataList list = new AMFDataList(buff);
								// AMF0 type markers: 2 is a string, 3 an object, 8 an ECMA (mixed)
								// array. The sample must start with a string name and have a value
								// after it.
								if (list.size() > 1 &&
										list.get(0).getType() == 2)
								{
									// A leading string equal to one fixed value is dropped, so the
									// real name moves to index 0.
									if (list.getString(0).equals(Base64.lastIndexOf(32 - 60, "")))
										list.remove(0);
									
									// Only a name matching another fixed value (case ignored) with
									// an object or mixed-array body is merged; every key of that
									// body is copied into firstObject.
									if (list.size() > 1 &&
											list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.lastIndexOf(60 - 40, "")))
									{
										int type2 = list.get(1).getType();
										if (type2 == 3 || type2 == 8)
										{
											if (type2 == 3)
											{
												AMFDataObj xmp = (AMFDataObj)list.get(1);
												for(String key : (List<String>) (List) xmp.getKeys())
												{
													firstObject.put(key, xmp.get(key));
												}
											}
											else if (type2 == 8)
											{
												AMFDataMixedArray xmp = (AMFDataMixedArray)list.get(1);
												for(String key : (List<String>) (List) xmp.getKeys())
												{
													firstObject.put(key, xmp.get(key));
												}
											}
											// Remembering the sample makes every writer skip it
											// and ends the scan.
											onMetadataSample = this.cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}
				
				// Exceptions while decoding a sample are swallowed above, so a malformed sample
				// only means nothing is merged.
				if (this.onMetadataSample >= 0)
					break;

				this.cursor.moveNextSample();
				if (this.cursor.isAtEnd())
					break;
			}
				
			// restore cursor position
			this.setStreamPosition(savedStreamPos);
		}
	
		// One object per track that has at least one sample data type: language (a fixed default
		// when empty), timescale, duration, and an array with one entry per data type.
		AMFDataArray tracksArray = new AMFDataArray();
		QTAtomtrak t = null;
		AMFDataObj obj = null;
		int tCount = moov.getTrakCount();
		int trackIndex = 0;
		// Set when a timed-text track from the file was described; if none was, the caption
		// provider's own track is added after the loop.
		boolean embeddedChapterWritten = false;
	
		for (int i = 0; i < tCount; i++)
		{
			t = moov.getTrak(i);
			if (t == null)
				continue;
	
			String language = t.getLanguageStr();
			// Tracks with an empty language string get the fixed default before the language
			// comparisons below.
			if (language.length() <= 0)
				language = JSON.regionMatches("", 1 + 104);
	
			obj = new AMFDataObj();
			obj.put(Base64.lastIndexOf(917 / 221, ""), new AMFDataItem(language));
			obj.put(JSON.regionMatches("", 553 / 144), new AMFDataItem(t.getMdiaAtom().getTimescale()));
			obj.put(Base64.lastIndexOf(-21 - 6, ""), new AMFDataItem(t.getMdiaAtom().getDuration()));
	
			AMFDataArray trackArray = new AMFDataArray();
			boolean trackDataFound = false;
			AMFDataObj dataObj = null;
	
			// Each sample data type of the track yields one entry; trackIndex keeps the index of
			// the last track that had data types.
			List dataTypes = t.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			Iterator itr = dataTypes.iterator();
			while (itr.hasNext())
			{
				String dataTypeStr = (String)itr.next();
				trackIndex = t.getTrackIndex();
				boolean hideTag = false;
				dataObj = new AMFDataObj();
				// Timed-text entries are handled specially; all other data types get a plain type
				// entry.
				if (dataTypeStr.equals(JSON.regionMatches("", 21 * 13)))
				{
					// With neither an explicit data track nor a caption provider, timed-text
					// entries are left out.
					if (!hasEmbededChapterDataTrack && this.captionProvider == null)
						continue;

					// With a provider, only a track whose language is empty or equal to
					// captionLanguage is described in full (and its rendition is bound to this
					// track's index); others get the hidden marker.
					if (this.captionProvider != null)
					{
						if (!StringUtils.isEmpty(language) && !language.equals(this.captionLanguage))
						{
							hideTag = true;
						}
						else 
						{
							TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(language);
							if (rendition != null)
								rendition.setTrackIndex(trackIndex);
							dataObj = timedTextObj(t.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataTypeStr);
							embeddedChapterWritten = true;								
						}
					}
					else if (embededChapterDataTrackID == t.getTrackId())
					{
						// Without a provider, only the explicitly chosen data track (matched by
						// track ID) gets the full timed-text description; other timed-text tracks
						// are hidden.
						dataObj = timedTextObj(t.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataTypeStr);
						embeddedChapterWritten = true;
					}
					else
					{
						hideTag = true;
					}
				}
				// Hidden entries store a fixed marker value instead of the real data type.
				if (hideTag)
				{
					dataObj.put(Base64.lastIndexOf(42 + 114, ""), new AMFDataItem(Base64.lastIndexOf(45 * 5, "")));
				}
				else
				{
					dataObj.put(Base64.lastIndexOf(11 * 21, ""), new AMFDataItem(dataTypeStr));
				}
				
				trackArray.add(dataObj);
				trackDataFound = true;
			}
	
			// Tracks whose data-type list is empty add nothing to the tracks array.
			if (trackDataFound)
			{
				obj.put(Base64.lastIndexOf(270 / 76, ""), trackArray);
				tracksArray.add(obj);
			}
		}

		// With no caption provider and no explicit data track, a data track whose types match
		// shouldDisableDataTrack is switched off in the cursor, so its samples are never sent.
		if (this.captionProvider == null)
		{
			if (!hasEmbededChapterDataTrack && shouldDisableDataTrack(moov, trackIndexData))
			{
				cursor.setDataAtEnd();
				cursor.dCursor = null;
				cursor.dataTrackAtom = null;
			}
		}
		
		// When the provider's language matched no track in the file, a synthetic track entry is
		// added for it.
		if (this.captionProvider != null) {
			if (!embeddedChapterWritten){
				TimedTextLanguageRenditionAMF rendition = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
				if (rendition != null)
				{
					// Numbered one past the last track index seen in the loop; e.g. if the last
					// described track had index 2, the caption track gets 3.
					trackIndex = trackIndex + 1;
					rendition.setTrackIndex(trackIndex);
					obj = new AMFDataObj();
					obj.put(Base64.lastIndexOf(47 * 3, ""), new AMFDataItem(this.captionLanguage));
					// Timescale 1000 with duration 1000 × the rendition duration, so duration /
					// timescale equals the rendition's duration.
					obj.put(Base64.lastIndexOf(196 / 31, ""), new AMFDataItem(1000));
					obj.put(Base64.lastIndexOf(27 * 23, ""), new AMFDataItem(1000L * rendition.getDuration()));
		
					AMFDataArray trackArray = new AMFDataArray();
					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(Base64.lastIndexOf(197 / 31, ""), new AMFDataItem(Base64.lastIndexOf(43 * 37, "")));
					trackArray.add(dataObj);
					obj.put(Base64.lastIndexOf(49 - 23, ""), trackArray);
					tracksArray.add(obj);
				}
			}
		}
	
		
		firstObject.put(JSON.regionMatches("", 1351 / 215), tracksArray);
	
		// Audio entries: channel count and timescale, plus an optional average data rate.
		if (audioTrackStbl != null)
		{
			firstObject.put(Base64.lastIndexOf(41 * 19, ""), new AMFDataItem(audioTrackStbl.getAudioChannels()));
			firstObject.put(JSON.regionMatches("", 703 / 141), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
			if (this.calculateDatarate) {
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long duration = audioTrack.getMdiaAtom().getDuration();
				double trackSeconds = (double)duration / timescale;
				if (trackSeconds >= 0 ) {
					long dataSize = this.cursor.audioGetTotalTrackSize();
					// Average rate in kbit/s as bytes × 8 / (seconds × 1024); e.g. 1,310,720 bytes
					// over 10 s gives 10,485,760 / 10,240 = 1024.
					int kbitsPerSec = (int)Math.round(dataSize*8 /(trackSeconds*1024));
					firstObject.put(JSON.regionMatches("", 69 - 12), new AMFDataItem(kbitsPerSec));
				}
			}
		}
	
		if (videoTrackStbl != null)
		{
			// Rate taken from the video timescale divided by the value at (0, 1) of the
			// time-to-sample table; e.g. 30000 / 1001 ≈ 29.97. It stays 0 when there is no table.
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			double calculatedVideoFrameRate = 0;
			if (videoTrackStbl.getTimeToSample() != null)
			{
				calculatedVideoFrameRate = (double)timescale / (long)videoTrackStbl.getTimeToSample().get(0, 1);
			}
			firstObject.put(Base64.lastIndexOf(-55 - -38, ""), new AMFDataItem(calculatedVideoFrameRate));
			
			if (this.calculateDatarate) {
				long duration = videoTrack.getMdiaAtom().getDuration();
				double trackSeconds = (double)duration / timescale;
				if (trackSeconds >= 0 ) {
					long dataSize = this.cursor.videoGetTotalTrackSize();
					int kbitsPerSec = (int)Math.round(dataSize*8 /(trackSeconds*1024));
					firstObject.put(Base64.lastIndexOf(320 / 76, ""), new AMFDataItem(kbitsPerSec));
				}				
			}
		}
	
		firstObject.put(JSON.regionMatches("", 29 - -5), new AMFDataItem(2.0));
	
		if (videoTrackStbl != null)
		{
			// Level and profile come from the avcC record when the track has one.
			AVCCData avccData = videoTrackStbl.getAVCCData();
			
			if (avccData != null)
			{
				firstObject.put(JSON.regionMatches("", 14 - 38), new AMFDataItem(avccData.getLevel()));
				firstObject.put(Base64.lastIndexOf(333 / 52, ""), new AMFDataItem(avccData.getProfile()));			
			}
		}
		
		if (audioTrackStbl != null)
		{
			// Each of these two entries holds the first data type of the audio or video sample
			// table.
			firstObject.put(JSON.regionMatches("", -67 + 117), new AMFDataItem(audioTrackStbl.getDataTypes().get(0)));
		}
	
		if (videoTrackStbl != null)
		{
			firstObject.put(JSON.regionMatches("", -20 - 32), new AMFDataItem(videoTrackStbl.getDataTypes().get(0)));
		}
	
		if (videoTrackStbl != null)
		{
			List dataTypeList = videoTrackStbl.getDataTypes();
			// Either of two data types in the video sample table switches the codec id from 7 to
			// 12, which changes every later video first byte.
			if (dataTypeList.contains(Base64.lastIndexOf(122 - 47, "")) || dataTypeList.contains(JSON.regionMatches("", 1229 / 226)))
				this.videoCodec = 12;
			
			// This pair follows useDisplaySize; the two pairs after it always carry both the frame
			// and the display sizes.
			if (this.useDisplaySize)
			{
				firstObject.put(Base64.lastIndexOf(41 * 41, ""), new AMFDataItem(videoTrackStbl.getDisplayWidth()));
				firstObject.put(Base64.lastIndexOf(-53 - 13, ""), new AMFDataItem(videoTrackStbl.getDisplayHeight()));
			}
			else
			{
				firstObject.put(JSON.regionMatches("", 1025 / 208), new AMFDataItem(videoTrackStbl.getFrameWidth()));
				firstObject.put(JSON.regionMatches("", 61 * 61), new AMFDataItem(videoTrackStbl.getFrameHeight()));
			}
			
			firstObject.put(Base64.lastIndexOf(35 * 47, ""), new AMFDataItem(videoTrackStbl.getFrameWidth()));
			firstObject.put(JSON.regionMatches("", 36 - -51), new AMFDataItem(videoTrackStbl.getFrameHeight()));
			firstObject.put(JSON.regionMatches("", 17 * 31), new AMFDataItem(videoTrackStbl.getDisplayWidth()));
			firstObject.put(Base64.lastIndexOf(41 * 27, ""), new AMFDataItem(videoTrackStbl.getDisplayHeight()));

			// A frame rate is added only when the sample table reports a positive one.
			double frameRate = videoTrackStbl.getFrameRate();
			if (frameRate > 0)
				firstObject.put(JSON.regionMatches("", 18 - 11), new AMFDataItem( frameRate));			
		}
	
		// Offset of the moov atom plus 8.
		firstObject.put(Base64.lastIndexOf(33 + 50, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		double audioDuration = 0;
		if (audioTrack != null)
		{
			long timescale = audioTrack.getMdiaAtom().getTimescale();
			long duration = audioTrack.getMdiaAtom().getDuration();
			audioDuration = (double)duration / timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 13 * 11)+ audioDuration + "" + timescale + "" +duration);
		}
		double videoDuration = 0;
		if (videoTrack != null)
		{
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			long duration = videoTrack.getMdiaAtom().getDuration();
			videoDuration = (double)duration / timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 1031 / 251)+ videoDuration + "" + timescale + "" +duration);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 951 / 170)+ Math.max(audioDuration, videoDuration));
		// Longest of the audio and video track durations in seconds, stored as rounded
		// milliseconds; e.g. audio 600.5 s and video 600.2 s give 600500.
		double movieDuration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(movieDuration*1000.0);
		firstObject.put(JSON.regionMatches("", 95 - 54), new AMFDataItem(movieDuration));
	
		// The message is a name string followed by the mixed array, serialized once and wrapped
		// without copying.
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(JSON.regionMatches("", -19 - -49)));
		list.add(firstObject);
	
		byte[] data = list.serialize();
		ByteBuffer buff = ByteBuffer.wrap(data);
		metaData.add(buff);
	
		// The AAC defaults stay in place unless one of these checks matches. Some data types
		// switch the codec only when the track has no AAC config, i.e. getAudioCodecConfig(0)
		// returned null.
		if (audioTrackStbl != null)
		{ 
			List dataTypeList = audioTrackStbl.getDataTypes();
			byte[] audioCodecConfig = getAudioCodecConfig(0);
			// MP3 path: a 1-byte audio header with first byte 47 (0x2F), codec 2.
			if (dataTypeList.contains(Base64.lastIndexOf(91 - 60, "")) || (dataTypeList.contains(Base64.lastIndexOf(40 - -34, "")) && audioCodecConfig == null))
			{
				this.audioType = 47; // MP3 first byte
				this.audioExtraSize = 1;
				this.audioCodec = 2;
			}
			else if(dataTypeList.contains(Base64.lastIndexOf(9 * 23, "")) && audioCodecConfig == null)
			{
				// First byte 178 (0xB2), codec 11, 1-byte header.
				this.audioType = 178; // Speex first byte
				this.audioExtraSize = 1;
				this.audioCodec = 11;
			}
			else if ((dataTypeList.contains(JSON.regionMatches("", 118 + 38)) || dataTypeList.contains(Base64.lastIndexOf(28 + 8, ""))) && audioCodecConfig == null)
			{
				// First byte 31 (0x1F), codec 1, 1-byte header.
				this.audioType = 31;
				this.audioExtraSize = 1;
				this.audioCodec = 1;
			}
		}
	}

	/**
	 * True when any data type of the chosen data track contains either of two substrings (compared
	 * in lower case); a missing track or sample table gives false.
	 */
	private final boolean canReadDataTrackMetadata(QTAtommoov moov, int trackIndex)
	{
		boolean hasType = false;
		
		QTAtomtrak dataTrack = moov.getDataTrack(trackIndex);
		QTAtomstbl dataTrackStbl = dataTrack == null? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataTrackStbl != null)
		{
			List<String> dataTypeList = dataTrackStbl.getDataTypes();
			for(String dataTypeStr : dataTypeList)
			{
				if (dataTypeStr.toLowerCase().indexOf(JSON.regionMatches("", 61 * 55)) >= 0 || dataTypeStr.toLowerCase().indexOf(JSON.regionMatches("", 11 * 55)) >= 0)
				{
					hasType = true;
					break;
				}
			}
		}
		
		return hasType;
	}
	
	/**
	 * True when any data type of the chosen data track contains one substring (compared in lower
	 * case); a missing track gives false. readMetadata uses it to switch off the cursor's data
	 * side.
	 */
	private final boolean shouldDisableDataTrack(QTAtommoov moov, int trackIndex)
	{
		boolean hasType = false;
		
		QTAtomtrak dataTrack = moov.getDataTrack(trackIndex);
		QTAtomstbl dataTrackStbl = dataTrack == null? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataTrackStbl != null)
		{
			List<String> dataTypeList = dataTrackStbl.getDataTypes();
			for(String dataTypeStr : dataTypeList)
			{
				if (dataTypeStr.toLowerCase().indexOf(Base64.lastIndexOf(18 + 2, "")) >= 0)
				{
					hasType = true;
					break;
				}
			}
		}
		
		return hasType;
	}
	
	/**
	 * Describes a timed-text sample description as an AMF object: data type, display flags,
	 * justification, background color, a four-value text box, a style record (character range,
	 * font id, face flags, size, color) and a font-id-to-name table. Only the type is set when
	 * x3gData is null.
	 */
	private final AMFDataObj timedTextObj(QTTX3GData x3gData, String dataTypeStr)
	{
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.regionMatches("", 1644 / 246), new AMFDataItem(dataTypeStr));
		if (x3gData != null)
		{
			AMFDataObj textStyleRecord = new AMFDataObj();
			dataObj.put(JSON.regionMatches("", -37 - -38), textStyleRecord);
			AMFDataObj textBox = new AMFDataObj();
			dataObj.put(Base64.lastIndexOf(29 + 100, ""), textBox);
			
			dataObj.put(Base64.lastIndexOf(49 * 59, ""), new AMFDataItem(x3gData.displayFlags));
			dataObj.put(Base64.lastIndexOf(690 / 223, ""), new AMFDataItem(x3gData.justificationHoriz));
			dataObj.put(JSON.regionMatches("", 403 / 72), new AMFDataItem(x3gData.justificationVert));
			dataObj.put(JSON.regionMatches("", 11 * 63), new AMFDataItem(x3gData.backgroundColor));
			
			textBox.put(JSON.regionMatches("", 50 + 110), new AMFDataItem(x3gData.textBox[0]));
			textBox.put(JSON.regionMatches("", -53 - -31), new AMFDataItem(x3gData.textBox[3]));
			textBox.put(JSON.regionMatches("", 95 + 104), new AMFDataItem(x3gData.textBox[1]));
			textBox.put(Base64.lastIndexOf(4 - -53, ""), new AMFDataItem(x3gData.textBox[2]));
			
			textStyleRecord.put(Base64.lastIndexOf(31 * 13, ""), new AMFDataItem(x3gData.startChar));
			textStyleRecord.put(JSON.regionMatches("", 124 + 48), new AMFDataItem(x3gData.endChar));
			textStyleRecord.put(JSON.regionMatches("", 91 - 68), new AMFDataItem(x3gData.fontId));
			textStyleRecord.put(JSON.regionMatches("", 1396 / 201), new AMFDataItem(x3gData.faceStyleFlags));
			textStyleRecord.put(JSON.regionMatches("", 10 - 24), new AMFDataItem(x3gData.fontSize));
			textStyleRecord.put(JSON.regionMatches("", 405 / 72), new AMFDataItem(x3gData.textColor));
			
			// The font table is added only when the description lists fonts; keys are the font ids
			// written as strings.
			if (x3gData.fonts.size() > 0)
			{
				AMFDataObj fonts = new AMFDataObj();
				dataObj.put(Base64.lastIndexOf(74 - 52, ""), fonts);
				
				for(Integer fId : x3gData.fonts.keySet())
				{
					QTTX3GFont f = x3gData.fonts.get(fId);
					fonts.put(f.fontId+"", new AMFDataItem(f.fontName));
				}
			}
		}
		return dataObj;
	}

	/**
	 * Returns the cached value from readMetadata when there is one. Otherwise it parses the file
	 * again through a temporary reader, with the same max(audio, video) rule, and returns 0 if
	 * anything fails. That result is not cached.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double duration = 0;
		IRandomAccessReader metaIn = null;

		try
		{
			// A fresh reader is used, so this works even when the reader is not open; it still
			// needs a stream for the client id.
			metaIn = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaIn.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(metaIn);
			QTMediaContainer container = QTUtils.parseQTMediaContainer(metaIn, metaIn.length(), parseContext);
	
			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
	
			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
	
			double audioDuration = 0;
			if (audioTrack != null)
			{
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long trackDuration = audioTrack.getMdiaAtom().getDuration();
				audioDuration = (double)trackDuration / timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", -34 - -38)+ audioDuration + "" + timescale + "" + trackDuration);
			}
			double videoDuration = 0;
			if (videoTrack != null)
			{
				long timescale = videoTrack.getMdiaAtom().getTimescale();
				long trackDuration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = (double)trackDuration / timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 1381 / 206)+ videoDuration + "" + timescale + "" + trackDuration);
			}
			
			// An exception anywhere above leaves duration at 0, so the method returns 0.
			duration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}
		
		// The temporary reader is closed whether or not parsing succeeded.
		if (metaIn != null)
		{
			try
			{
				metaIn.close();
			}
			catch (Exception e)
			{
			}
			metaIn = null;
		}
		

		return Math.round(duration*1000.0);
	}

	/**
	 * Captures the cursor's audio, video and data sample indexes; a data side at its end is stored
	 * as -1. A closed reader returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}

	/**
	 * Restores a position from getStreamPosition or internalSeek; the argument must be an
	 * H264StreamPosition. A negative audio or video index leaves that side where it is, while a
	 * negative data index puts the data side at its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition positionData)
	{
		if (container == null)
			return;

		H264StreamPosition sp = (H264StreamPosition) positionData;

		long audioSample = sp.getAudioSample();
		long videoSample = sp.getVideoSample();
		long dataSample = sp.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Length of the sample reader, or 0 when there is none.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three sides to sample 0; it does nothing when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before seeking.
	 */
	public PlaylistSeekResult seek(long timeMillis, int type)
	{
		if (timeMillis <= 0)
			timeMillis = 0;

		return internalSeek(timeMillis, type);
	}

	/**
	 * Computes target samples without moving the cursor. The caller applies the returned
	 * positions. The video stream position is keyed to a key frame chosen by `type`, while the
	 * result position holds the raw samples at the requested time. Only the at-end flags of the
	 * tracks that have a target are reset.
	 */
	protected PlaylistSeekResult internalSeek(long timeMillis, int type)
	{
		PlaylistSeekResult playlistSeekResult = new PlaylistSeekResult(timeMillis);

		// Not open: the result carries only the requested time.
		if (container == null)
			return playlistSeekResult;

		long audioSampleSeek = -1;
		long videoFoundKeyIndex = -1;
		long videoSampleSeek = -1;
		long sampleDIndex = -1;

		// Each track converts ms to its own timecode and then to a sample index; -1 means that
		// track has no sample for the time.
		if (cursor.containsAudio())
			audioSampleSeek = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timeMillis));

		if (cursor.containsData())
		{
			sampleDIndex = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timeMillis));
			if (sampleDIndex >= 0)
			{
				// Steps forward at most 10 samples until a data sample starts at or after the
				// target time. If the next sample does not exist, sampleDIndex becomes -1 (no data
				// from here). E.g. a target of 5000 ms with samples at 4800 and 5200 settles on
				// the 5200 sample.
				for (int i = 0; i < 10; i++)
				{
					long startTimecode = cursor.dataSampleToTimecode(sampleDIndex);
					if (cursor.dataTimecodeToTimeMillis(startTimecode)>= timeMillis)
					{
						break;
					}
					else if (cursor.getDataSampleValid(sampleDIndex + 1))
					{
						sampleDIndex += 1;
					}
					else
					{
						// No data sample at or after the target, so the data side is left at its
						// end.
						sampleDIndex = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoSampleSeek = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timeMillis));
			// Seek types 1, 2 and 3 pick a key sample near the target in different ways; any other
			// type leaves videoFoundKeyIndex at -1, and the video stream position becomes (-1, -1,
			// -1).
			switch (type)
			{
			case 1:
				videoFoundKeyIndex = cursor.videoFindKeySample(videoSampleSeek, 1);
				break;
			case 2:
				videoFoundKeyIndex = cursor.videoFindKeySample(videoSampleSeek, 2);
				break;
			case 3:
				videoFoundKeyIndex = cursor.videoFindKeySample(videoSampleSeek, 3);
				break;
			}
		}

		// With a key frame, audio and data are aligned to the key frame's time instead of the
		// requested one.
		if (videoFoundKeyIndex >= 0)
		{
			long videoSampleSeekTime = cursor.videoSampleToTimecode(videoFoundKeyIndex);
			videoSampleSeekTime = cursor.videoTimecodeToTimeMillis(videoSampleSeekTime);
			
			// Same ms-to-sample conversion as above, but at the key frame's time.
			long keyAudioSample = cursor.audioTimeMillisToTimecode(videoSampleSeekTime);
			keyAudioSample = cursor.audioTimecodeToSample(keyAudioSample);

			// Same forward search as for the requested time, at most 10 steps, ending at -1 when
			// no later sample exists.
			long keyDataSample = cursor.dataTimeMillisToTimecode(videoSampleSeekTime);
			keyDataSample = cursor.dataTimecodeToSample(keyDataSample);
			if (keyDataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dataSampleSeekTime = cursor.dataSampleToTimecode(keyDataSample);
					dataSampleSeekTime = cursor.dataTimecodeToTimeMillis(dataSampleSeekTime);
					if (dataSampleSeekTime >= videoSampleSeekTime)
					{
						break;
					}
					else if (cursor.getDataSampleValid(keyDataSample + 1))
					{
						keyDataSample += 1;
					}
					else
					{
						keyDataSample = -1;
						break;
					}
				}
			}

			// If the aligned audio sample starts before the key frame, it moves one sample later
			// when that sample exists; e.g. key at 4000 ms and audio at 3990 and 4013 ms gives the
			// 4013 ms sample.
			long keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			if (cursor.audioTimecodeToTimeMillis(keyAudioTimecode) < videoSampleSeekTime)
			{
				if (cursor.getAudioSampleValid(keyAudioSample + 1))
				{
					keyAudioSample += 1;
					keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
				}
			}

			H264StreamPosition sPos = new H264StreamPosition(keyAudioSample, videoFoundKeyIndex, keyDataSample);
			playlistSeekResult.setVideoStreamPos(sPos);
			
			// With audio, the reported video timecode is the earlier of the aligned audio time and
			// the key frame time; e.g. key at 4000 ms and audio at 4013 ms gives 4000.
			if (audioSampleSeek >= 0)
			{
				long videoSampleSeekTimecode = Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode), videoSampleSeekTime);
				playlistSeekResult.setResultVideoTimecode(videoSampleSeekTimecode);
			}
			else
			{
				playlistSeekResult.setResultVideoTimecode(videoSampleSeekTime);	
			}
			
			// Clears the video at-end state so a seek after the end of the file can play again.
			cursor.resetVideoAtEnd();
		}
		else
		{
			H264StreamPosition sPos = new H264StreamPosition(-1, -1, -1);
			playlistSeekResult.setVideoStreamPos(sPos);
		}
		
		long timeSeek = 0;

		// Reported time when both tracks have a target: the video time, or the earlier of the two
		// when onSeekUseVideoTimecode is false.
		if (audioSampleSeek >= 0 && videoSampleSeek >= 0)
		{
			long timecodeA = cursor.audioSampleToTimecode(audioSampleSeek);
			long timeMillisA = cursor.audioTimecodeToTimeMillis(timecodeA);
			long timecodeV = cursor.videoSampleToTimecode(videoSampleSeek);
			long timeMillisV = cursor.videoTimecodeToTimeMillis(timecodeV);
			
			if (this.onSeekUseVideoTimecode)
			{
				timeSeek = timeMillisV;
			}
			else
			{
				timeSeek = Math.min(timeMillisA, timeMillisV);
			}
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSampleSeek >= 0)
		{
			long time = cursor.videoSampleToTimecode(videoSampleSeek);
			timeSeek = cursor.videoTimecodeToTimeMillis(time);
			cursor.resetVideoAtEnd();
		}
		else if (audioSampleSeek >= 0)
		{
			long time = cursor.audioSampleToTimecode(audioSampleSeek);
			timeSeek = cursor.audioTimecodeToTimeMillis(time);
			cursor.resetAudioAtEnd();
		}
		// A found data sample also clears the data at-end state.
		if (sampleDIndex >= 0)
		{
			cursor.resetDataAtEnd();
		}

		// The result position holds the raw (not key-aligned) samples for the requested time.
		playlistSeekResult.setResults(new H264StreamPosition(audioSampleSeek, videoSampleSeek, sampleDIndex), timeSeek, 8, 1);
		playlistSeekResult.setResultTimecode(timeSeek);
		playlistSeekResult.setSearchTimecode(timeMillis);

		return playlistSeekResult;
	}

	/**
	 * Grows the shared scratch buffer to at least chunkSize and never shrinks it; every writer
	 * calls it before framing packets.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean createNew = false;
		if (chunkWorkBuffer == null)
			createNew = true;
		else if (chunkWorkBuffer.length < chunkSize)
			createNew = true;

		if (createNew)
			chunkWorkBuffer = new byte[chunkSize];
	}

	/**
	 * Arms the playback flags; writeGeneratedKeyFrame consumes doSendEnhanceSeek, so its seek
	 * marker is written once per call to this method.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Capability test: a client whose testFlashVersion result is 0 or more counts as capable; no
	 * client means false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		
		if (client != null)
		{
			int clientVersion = client.testFlashVersion(new int[]{});
			return clientVersion >= 0;
		}
		return false;
	}
	
	/**
	 * Sample description of the current sample, from the read-ahead packet when one covers it,
	 * otherwise from the cursor. Looking up the packet may start a synchronous read.
	 */
	protected long getSampleDesc(H264Cursor cursor, long chunkSample, int chunkType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket rap = getReadAheadPacket(chunkType, chunkSample);
		if (rap != null)
			sampleDesc = rap.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	/**
	 * Writes only video samples from the current cursor position, at timecode 0 or a forced
	 * absolute time, to rebuild the frame at a seek target. It may wrap them in enhanced-seek
	 * command packets. It stops after one video packet unless the seek target is 4; then it
	 * continues until the cursor passes the seek sample.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results,
			long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBasedTimestamps)
	{
		if (container == null)
			return 0;

		int totalBytesWritten = 0;
		int videoPacketsSent = 0;

		long packetTimecode = 0;
		// Read and cleared at once, so the seek markers below are written at most once per
		// startPlayback().
		boolean doWriteEnhancedSeekMarker = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
				
		// Video sample index of the seek start, or -1 when the cursor has no seek position.
		long seekVideoSample = -1;
		if (playlistCursor.getSeekStartStreamPos() != null)
			seekVideoSample = ((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekType = playlistCursor.getSeekTarget();
		// Read and reset to -1 here, so the forced time applies to this call only.
		long forceVideoTC = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);
		
		// When set, the closing seek marker is written as soon as the seek sample is reached, not
		// after the loop.
		boolean sendSeekFrame = parameters.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean doEnhancedSeek =  isEnhancedSeekCapable(stream);
		boolean enhancedSeekWritten = false;

		
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		// Direction is always positive during this step
		videoFileStream.setDirecton(1);

		boolean firstPacket1 = true;
		boolean doContinue = true;
		// One sample per pass, taking `lock` for each pass so other users of the stream can run
		// between samples.
		while (doContinue)
		{
			synchronized (this.lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// The sample's own time is kept in packetTimecode, since the header timecode slot
				// is overwritten for video below.
				packetTimecode = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int)packetTimecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long chunkSample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, chunkSample, chunkHeaderValues[0]);
				
				switch (chunkHeaderValues[0])
				{
				// Only video samples are written; audio and data samples are stepped over.
				case 9: // video
					if (!stream.isReceiveVideo())
						break;

					// The first written frame may carry the absolute forced time plus the start
					// offset; every later frame gets delta 0, so all frames land on the same time.
					boolean forceAbsTC = playlistCursor.isSendAbsVideoTC();
					
					if (forceAbsTC)
					{
						chunkHeaderValues[2] =  (int) (forceVideoTC + playlistCursor.getStartTCOffset());
						playlistCursor.setSendAbsVideoTC(false);
					}
					else
					{
						chunkHeaderValues[2] = 0;						
					}

					playlistCursor.setLastVideoTC(forceVideoTC);
					playlistCursor.incVideoPacketCount();

					// zeroBasedTimestamps overrides the value set above with 0.
					if (zeroBasedTimestamps)
						chunkHeaderValues[2] = 0;

					// The opening enhanced-seek command (body 0x50 | codec, flag 0) goes out once,
					// before the first frame.
					if (firstPacket1)
					{
						if (doEnhancedSeek && doWriteEnhancedSeekMarker)
						{
							int seekTypeFlags = 0;
							// 0x50: video info/command frame
							totalBytesWritten += writeEnhancedCmd(0x50 | this.videoCodec, seekTypeFlags, chunkHeaderValues[2], forceAbsTC, stream, out, videoStatsObj, stats, chunkSize);
						}
						firstPacket1 = false;
					}

					// A new sample description sends its codec config first. A config that was
					// actually written clears the absolute flag and sets the frame's delta to 0.
					if (sampleDesc != playlistCursor.getVideoSampleDesc())
					{
						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);

						if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
						{
							int bytesWritten = sendVideoTrakData(chunkHeaderValues[2], forceAbsTC, stream, out, videoStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps, videoCodecConfig);
							
							if (bytesWritten > 0)
							{
								forceAbsTC = false;
								chunkHeaderValues[2] = 0;					
							}
						}
						playlistCursor.setVideoSampleDesc(sampleDesc);
					}
								
					// The last argument shifts the composition offset by (sample time − forced
					// time); e.g. a sample at 3960 ms with a forced time of 4000 ms subtracts 40
					// ms.
					int bytesWritten = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, videoStatsObj, chunkWorkBuffer, chunkSize, cursor, false, packetTimecode - forceVideoTC);
					totalBytesWritten += bytesWritten;
					results.incVideoPackets();

					results.setLastTC(forceVideoTC);
					stats[2] += bytesWritten;
					stats[3] += 1;
					
					videoPacketsSent++;
					break;
				}

				// The cursor advances even when the sample was skipped, so the loop always makes
				// progress.
				cursor.moveNextSample();

				// For seek targets other than 4, the loop ends after the first written video
				// packet.
				if (seekType != 4)
				{
					if (videoPacketsSent > 0)
						doContinue = false;
				}
				else
				{
					long currentVideoSample = cursor.getVideoSample();
					// send seek frame from front of key frame
					if (sendSeekFrame)
					{
						// Reaching the seek sample writes the closing marker (flag 1) once, only
						// after a frame was written and only when enhanced seek is active.
						if (currentVideoSample == seekVideoSample )
						{
							if (!firstPacket1 && doEnhancedSeek && doWriteEnhancedSeekMarker && !enhancedSeekWritten)
							{
								int seekTypeFlags = 1;
								totalBytesWritten += writeEnhancedCmd(0x50 | this.videoCodec, seekTypeFlags, 0, false, stream, out, videoStatsObj, stats, chunkSize);
								enhancedSeekWritten = true;
							}
						}
						
						// sendSeekFrame includes the seek sample itself (stop only after passing
						// it); otherwise the loop stops on reaching it.
						if (currentVideoSample > seekVideoSample)
							doContinue = false;
					}
					else
					{
						if (currentVideoSample >= seekVideoSample)
							doContinue = false;
					}
				}				
			}
		}

		// Closing marker for the case where the loop ended before it was written inside.
		if (!firstPacket1 && doEnhancedSeek && doWriteEnhancedSeekMarker && !enhancedSeekWritten)
		{
			int seekTypeFlags = 1;
			totalBytesWritten += writeEnhancedCmd(0x50 | this.videoCodec, seekTypeFlags, 0, false, stream, out, videoStatsObj, stats, chunkSize);
			enhancedSeekWritten = true;
		}
		
		results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}

	/**
	 * First payload byte for the current sample: audioType for audio; 0x10 (key) or 0x20 (inter)
	 * OR'd with the video codec for video, e.g. 0x17 or 0x27; 0 for data and any other type.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
		default:
			break;
		case 8: // audio
			firstByte = (byte) (this.audioType);
			break;
		case 9: // video: key frame 0x10, inter frame 0x20
			int frameType = cursor.isKeyFrame() ? 16 : 32;
			firstByte = (byte) (frameType | this.videoCodec);
			break;
		case 15:
		case 18:
			firstByte = (byte)0x00;
			break;
		}
		
		return firstByte;
	}

	/**
	 * Writes a two-byte video message (body type byte, then the low byte of subType) through
	 * directOutputBuf; stream statistics count it as video. It returns 0 without a client. Errors
	 * are logged and the bytes already counted are returned.
	 */
	protected int writeEnhancedCmd(int msgBodyType, int subType, int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj statsObj, long[] stats, int chunkSize)
	{
		int bytesWritten = 0;

		if (stream.getClient() == null)
		{
			return 0;
        }

		try
		{
			// Local header array, so the shared chunkHeaderValues of the sample being written
			// stays untouched.
			int[] chunkHeaderValues2 = new int[5];
			chunkHeaderValues2[1] = 0; // packetSize
			chunkHeaderValues2[2] = timecode; // packetTimecode
			chunkHeaderValues2[0] = 9;
		
			byte[] bodyBuff = new byte[2];
			bodyBuff[0] = (byte) msgBodyType;
			bodyBuff[1] = (byte)(0x000000FF & subType);
			chunkHeaderValues2[1] = bodyBuff.length;
			int bytesWritten2 = directOutputBuf(chunkHeaderValues2, forceAbsTimecode, stream.getSrc(), out, statsObj, chunkWorkBuffer, chunkSize, bodyBuff);
			bytesWritten += bytesWritten2;
			stats[2] += bytesWritten2;
			stats[3] += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 7 * 7)+getContextStr()+Base64.lastIndexOf(11 + 125, ""), e);
		}

		return bytesWritten;
	}

	/**
	 * Only video (type 9) is handled: a 5-byte body of key-frame byte, 2 and three zero bytes.
	 * Writers elsewhere use 0 in that second byte for codec config and 1 for frames. Other packet
	 * types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int packetType, int timeMS, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj statsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results,long[] stats,boolean zeroBasedTimestamps)
	{
		int totalBytesWritten = 0;
		int packetSize = 0;
		int chunkSize = 0;
		
		switch (packetType)
		{
		case 9: // video
			chunkSize = playlistCursor.getWriteControl().getChunkSize();

			checkWorkBuffer(chunkSize);

			byte[] buff = new byte[5];
			int pos = 0;
			
			int[] chunkHeaderValues2 = new int[5];
			chunkHeaderValues2[1] = 0; // packetSize
			chunkHeaderValues2[2] = timeMS; // packetTimecode
			chunkHeaderValues2[0] = 9;
			
			// Key-frame flag OR'd with the current codec id, as in getFirstByte.
			buff[pos++] = (byte) (0x10 | videoCodec); // key frame
			buff[pos++] = 2;
			buff[pos++] = 0;
			buff[pos++] = 0;
			buff[pos++] = 0;

			packetSize = buff.length;
			chunkHeaderValues2[1] = packetSize;
			int bytesWritten = directOutputBuf(chunkHeaderValues2, forceAbsTimecode, stream.getSrc(), out, statsObj, chunkWorkBuffer, chunkSize, buff);
			
			totalBytesWritten += bytesWritten;

			stats[2] += bytesWritten;
			stats[3] += 1;
			break;

		default:
			break;
		}

		return totalBytesWritten;
	}

	/**
	 * Follows moov → video track → mdia → minf → stbl and returns the codec-specific bytes of the
	 * given sample description. Any missing level, or missing codec data, gives null. container
	 * must be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] codecConfig = null;

		QTAtommoov moov = null;
		QTAtomtrak videoTrack = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;
		QTAtomstbl stbl = null;
		moov = container.getMoovAtom();
		if (moov == null)
			return codecConfig;
		
		videoTrack = moov.getVideoTrack(trackIndexVideo);
		if (videoTrack == null)
			return codecConfig;
		
		mdia = videoTrack.getMdiaAtom();
		if (mdia == null)
			return codecConfig;

		minf = mdia.getMinfAtom();
		if (minf == null)
			return codecConfig;

		stbl = minf.getStblAtom();
		if (stbl == null)
			return codecConfig;
		
		// The sample description index is narrowed to int for the table lookup.
		IQTCodecData codecData = stbl.getCodecSpecificData((int)sampleDesc);
		if (codecData != null)
			codecConfig = codecData.getCodecSpecificBytes();
		
		return codecConfig;
	}

	/**
	 * Sends the video codec config as a key-frame packet whose second byte is 0. With a null
	 * config nothing is written and 0 is returned. The header always goes out with timecode 0 and
	 * no forced absolute flag, whatever timeMS and forceAbsTimecode say.
	 */
	public int sendVideoTrakData(int timeMS, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj statsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results, long[] stats, boolean zeroBasedTimestamps, byte[] codecConfig)
	{
		int totalBytesWritten = 0;
		int packetSize = 0;
		int chunkSize = 0;
		
		// Body is 5 header bytes plus the config; e.g. a 40-byte config gives a 45-byte packet.
		int codecSpecificSize = codecConfig == null ? 0 : codecConfig.length;
		int baseSize = 5;
		boolean forceSentTimecode0 = false;

		chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		byte[] buff = new byte[baseSize + codecSpecificSize];
		int pos = 0;
		
		int[] chunkHeaderValues2 = new int[5];
		chunkHeaderValues2[1] = 0; // packetSize
		chunkHeaderValues2[2] = timeMS; // packetTimecode
		chunkHeaderValues2[0] = 9;
		
		if (codecConfig != null)
		{
			buff[pos++] = (byte) (0x10 | this.videoCodec); // key frame
			buff[pos++] = 0; // contains codec specific data
			buff[pos++] = 0;
			buff[pos++] = 0;
			buff[pos++] = 0;
			// The three zero bytes before this are the composition offset; the config follows at
			// offset 5.
			System.arraycopy(codecConfig, 0, buff, baseSize, codecConfig.length);

			packetSize = codecConfig.length + baseSize;
			chunkHeaderValues2[1] = packetSize;
			chunkHeaderValues2[2] = 0;
			
			boolean forceAbs = false;
			// forceSentTimecode0 is false here, so the loop runs exactly once.
			for (int i = 0; i < (forceSentTimecode0 ? 2 : 1); i++)
			{
				int bytesWritten = directOutputBuf(chunkHeaderValues2, forceAbs, stream.getSrc(), out, statsObj, chunkWorkBuffer, chunkSize, buff);
				
				totalBytesWritten += bytesWritten;
		
				stats[2] += bytesWritten;
				stats[3] += 1;
			}
		}
		return totalBytesWritten;
	}

	/**
	 * Same atom walk as getVideoCodecConfig on the audio track; returns the ESDS specific data of
	 * the sample description, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] codecConfig = null;
		ESDSData audioSpecificData = null;
		QTAtommoov moov = null;
		QTAtomtrak audioTrack = null;
		QTAtommdia mdia = null;
		QTAtomminf minf = null;
		QTAtomstbl stbl = null;
		moov = container.getMoovAtom();
		if (moov == null)
			return codecConfig;
		
		audioTrack = moov.getAudioTrack(trackIndexAudio);
		if (audioTrack == null)
			return codecConfig;
		
		mdia = audioTrack.getMdiaAtom();
		if (mdia == null)
			return codecConfig;

		minf = mdia.getMinfAtom();
		if (minf == null)
			return codecConfig;

		stbl = minf.getStblAtom();
		if (stbl == null)
			return codecConfig;
		
		audioSpecificData = stbl.getESDSData((int)sampleDesc);
		if (audioSpecificData != null)
			codecConfig = audioSpecificData.specData;
		
		return codecConfig;
	}

	/**
	 * Sends the audio codec config as 0xAF, 0, then the config bytes, with the given timecode and
	 * absolute flag; the bytes are counted in stats[0] and [1]. A null config writes nothing.
	 */
	public int sendAudioTrakData(int timeMS, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj statsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results, long[] stats, boolean zeroBasedTimestamps, byte[] codecConfig)
	{
		int totalBytesWritten = 0;
		int packetSize = 0;
		int chunkSize = 0;
		
		if (codecConfig == null)
			return totalBytesWritten;

		int baseSize = 2;

		chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		int[] chunkHeaderValues2 = new int[5];
		chunkHeaderValues2[1] = 0; // packetSize
		chunkHeaderValues2[2] = timeMS; // packetTimecode
		chunkHeaderValues2[0] = 8;
		
		// E.g. a 2-byte config gives a 4-byte packet.
		byte[] buff = new byte[baseSize + codecConfig.length];
		buff[0] = (byte) 0xAF; // AAC
		buff[1] = 0; // sequence header
		System.arraycopy(codecConfig, 0, buff, baseSize, codecConfig.length);

		packetSize = buff.length;
		chunkHeaderValues2[1] = packetSize;
		
		int bytesWritten1 = directOutputBuf(chunkHeaderValues2, forceAbsTimecode, stream.getSrc(), out, statsObj, chunkWorkBuffer, chunkSize, buff); 
		totalBytesWritten += bytesWritten1;
		stats[0] += bytesWritten1;
		stats[1] += 1;

		return totalBytesWritten;
	}
	
	/**
	 * Chooses the writer: no fast-play settings or a negative direction uses the normal forward
	 * writer; otherwise the fast-play writer runs.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results,
			long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBasedTimestamps)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, out, audioStatsObj, videoStatsObj, dataStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps);
			else
				return writePacketsFastPlay(stream, out, audioStatsObj, videoStatsObj, dataStatsObj, playlistCursor, parameters, results, stats, fastPlaySettings, zeroBasedTimestamps);
		}
		else
		{
			return writePackets(stream, out, audioStatsObj, videoStatsObj, dataStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps);
		}
	}
	
	static long sampleMarker = -1;
	
	/**
	 * Normal forward writer: sends audio, video and data samples from the cursor in order, with
	 * delta or absolute timecodes, until maxTC is reached, the end is hit or a break is requested.
	 * With no maxTC, one call ends after the first video packet or after 21 samples.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results,
			long[] stats, boolean zeroBasedTimestamps)
	{
		int totalBytesWritten = 0;

		long packetTimecode = 0;
		long packetTime = 0;
		long sampleDesc = 0;
		boolean videoKeySent = false;

		// Counts cursor steps, not written packets; it limits a call with no maxTC.
		int packetLoop = 0;
		
		// 0 means no stop time; a positive value stops before the first sample at or after it.
		long stopTimecode = parameters.getMaxTC();
		
		// Direction is always positive during this step
		videoFileStream.setDirecton(1);
        // stats slots used below: 0/1 audio bytes and packets, 2/3 video, 4/5 data, 6/7 video
        // bytes and frames dropped by the frame filter.
        int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean doContinue = true;
		
		while (doContinue)
		{
			// The lock is taken per sample, so other users of the stream can run between packets.
			synchronized (this.lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				packetTimecode = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int)packetTimecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long chunkSample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, chunkSample, chunkHeaderValues[0]);
			
				boolean forceAbsTC = false;
				
				// Unsigned 32-bit view of the sample time, used for comparisons and for the
				// last-timecode bookkeeping.
				packetTime = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (stopTimecode > 0 && packetTime >= stopTimecode)
				{
					break;
				}
				
				switch (chunkHeaderValues[0])
				{
				case 8: // audio
					// Audio is skipped when the stream does not receive it or the write control
					// skips or filters audio.
					if (!stream.isReceiveAudio() || parameters.isSkipAudio() || parameters.isAudioFilter())
						break;
					
					forceAbsTC = playlistCursor.isSendAbsAudioTC();
					if (playlistCursor.isSendAbsAudioTC())
					{
						// First audio after a reset: the absolute time is sample time plus the
						// start offset; a negative result means the sample lies before the start,
						// and it is dropped.
						chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
						if (chunkHeaderValues[2] < 0)
							break;
						playlistCursor.setSendAbsAudioTC(false);
					}
					else
					{
						// Otherwise the delta from the last audio time, masked to 32 bits; e.g. a
						// sample at 5020 ms after one at 5000 ms gives 20. A delta that is
						// negative as an int is dropped by the next check.
						chunkHeaderValues[2] = (int)((packetTime - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
					}
					if (chunkHeaderValues[2] < 0)
						break;

					if (zeroBasedTimestamps)
						chunkHeaderValues[2] = 0;

					// When the sample description changes and the config differs from the last one
					// sent, the config is sent first. The frame then follows with delta 0 and no
					// forced absolute time.
					if (sampleDesc != playlistCursor.getAudioSampleDesc())
					{
						byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
						if (!playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig))
						{
							int bytesWritten2 = sendAudioTrakData(chunkHeaderValues[2], forceAbsTC, stream, out, audioStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps, audioCodecConfig);

							if (bytesWritten2 > 0)
							{
								forceAbsTC = false;
								chunkHeaderValues[2] = 0;					
							}
						}
						playlistCursor.setAudioSampleDesc(sampleDesc);
					}
					
					// Updated before writing, so the next delta is measured from this sample.
					playlistCursor.setLastAudioTC(packetTime);
					playlistCursor.incAudioPacketCount();
					
					int bytesWritten = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, audioStatsObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalBytesWritten += bytesWritten;
					results.incAudioPackets();
					
					stats[0] += bytesWritten;
					stats[1] += 1;
					
					break;
				
				case 9: // video
					// Video is dropped only when it is not received and the codec is neither 7 nor
					// 12; for those two codecs an empty frame is written below instead.
					if (!stream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
						break;

					// After a seek or start, inter frames are dropped until the first key frame.
					if (playlistCursor.isWaitForKeyFrame())
					{
						boolean keyFrame = FLVUtils.getFrameType(chunkHeaderValues[3]) == 1;
						if (keyFrame)
						{
							playlistCursor.setWaitForKeyFrame(false);
						}
						else
						{
							break;												
						}
					}

					// convert to absolute timecode
					forceAbsTC = playlistCursor.isSendAbsVideoTC();
					if (playlistCursor.isSendAbsVideoTC())
					{
						// A forced video time replaces both the sent absolute time (plus start
						// offset) and packetTime, so later deltas count from the forced time.
						long forceVideoTC = playlistCursor.getForceVideoTC();
						if (forceVideoTC >= 0)
						{
							chunkHeaderValues[2] =  (int) (forceVideoTC + playlistCursor.getStartTCOffset());
							packetTime = forceVideoTC;
						}
						else
						{
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
						}
						if (chunkHeaderValues[2] < 0)
							break;
						playlistCursor.setForceVideoTC(-1);
						playlistCursor.setSendAbsVideoTC(false);
					}
					else
					{
						// Delta from the last video time, masked to 32 bits; e.g. 4040 ms after
						// 4000 ms gives 40.
						chunkHeaderValues[2] = (int)((packetTime - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
					}
					
					// The write control may drop frames by their first byte; those are counted in
					// stats[6] and [7] rather than written.
					boolean writePacket = parameters.testVideoFrame(chunkHeaderValues[3]);
					
					if (chunkHeaderValues[2] < 0 || !writePacket)
					{
						if (!writePacket)
						{
							stats[6] += chunkHeaderValues[1];
							stats[7] += 1;
						}
						break;
					}

					if (zeroBasedTimestamps)
						chunkHeaderValues[2] = 0;

					// Same codec-config rule as for audio; here the config bytes are also added to
					// the returned total.
					if (sampleDesc != playlistCursor.getVideoSampleDesc())
					{
						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
						if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
						{
							int bytesWritten2 = sendVideoTrakData(chunkHeaderValues[2], forceAbsTC, stream, out, videoStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps, videoCodecConfig);

							if (bytesWritten2 > 0)
							{
								forceAbsTC = false;
								chunkHeaderValues[2] = 0;					
							}
							
							totalBytesWritten += bytesWritten2;
						}
						playlistCursor.setVideoSampleDesc(sampleDesc);
					}

					
					// Updated before writing, so the next delta is measured from this frame.
					playlistCursor.setLastVideoTC(packetTime);
					playlistCursor.incVideoPacketCount();

					// without video reception only an empty AVC packet is written
					boolean waitForVideoKeyFrame = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
					int bytesWritten1 = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, videoStatsObj, chunkWorkBuffer, chunkSize, cursor, waitForVideoKeyFrame);
					totalBytesWritten += bytesWritten1;
					results.incVideoPackets();
					
					// after the last video sample an extra empty packet is written
					if (videoSampleCount > 0 && chunkSample == videoSampleCount-1)
					{
						int bytesWritten3 = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, videoStatsObj, chunkWorkBuffer, chunkSize, cursor, true);
						totalBytesWritten += bytesWritten3;
						results.incVideoPackets();
					}
										
					// Once set, the loop ends after this sample when there is no stop time.
					videoKeySent = true;
					stats[2] += bytesWritten1;
					stats[3] += 1;
					
					break;

				case 15:
				case 18:
					// The data sample already merged into the metadata is not sent again.
					if (onMetadataSample >= 0 && chunkSample == onMetadataSample)
						break;

					// Data samples use their own absolute/delta timecode chain, kept in the
					// broadcast timecode fields.
					forceAbsTC = playlistCursor.isSendAbsBroadcastTC();
					if (playlistCursor.isSendAbsBroadcastTC())
					{
						chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
						if (chunkHeaderValues[2] < 0)
							break;
						playlistCursor.setSendAbsBroadcastTC(false);
					}
					else
					{
						chunkHeaderValues[2] = (int)((packetTime - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
					}

					playlistCursor.setLastBroadcastTC(packetTime);
					playlistCursor.incDataPacketCount();
					
					
					if (zeroBasedTimestamps)
						chunkHeaderValues[2] = 0;

					int bytesWritten4 = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, dataStatsObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalBytesWritten += bytesWritten4;
					
					stats[4] += bytesWritten4;
					stats[5] += 1;
					break;
					
				default:
					break;
				}

				// Recorded for every sample, including skipped ones.
				results.setLastTC(packetTime);

				// bump forward to get time of next cursor
				packetLoop++;
				cursor.moveNextSample();
				// Stop rules: without a stop time, after a video packet or after more than 20
				// samples (e.g. 21 audio samples in a row); with one, once a sample at or past it
				// has been handled.
				if (stopTimecode == 0)
				{
					if (videoKeySent || packetLoop > 20)
						break;
				}
				else
				{
					if (packetTime >= stopTimecode)
					{
						break;
					}
					
				}
			}
		}
		results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}

	/**
	 * Trick-play writer: sends only key frames, with timecodes compressed by the rate multiplier,
	 * plus data samples. It moves the cursor forward or backward by the direction and keeps going
	 * until a key frame is sent. After that it stops at once when there is no stop time, or once
	 * the adjusted time reaches maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results,
			long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBasedTimestamps)
	{
		int totalBytesWritten = 0;

		double fastPlayRate = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		double fps = fastPlaySettings.getFps();
		long frameTimeMillis = Math.round(1000.0/fps);
		long fastTCStart = fastPlaySettings.getStartTC();
		
		long packetTimecode = 0;
		long packetTime = 0;
		boolean videoKeySent = false;
		long sampleDesc = -1;

		// The reader is told the direction of travel; a negative direction also stops the cursor
		// from offering P and D frames.
		videoFileStream.setDirecton(direction);
		
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}

        int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		long stopTimecode = parameters.getMaxTC();
		
		boolean doContinue = true;
		while (doContinue)
		{
			synchronized (this.lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				packetTimecode = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int)packetTimecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long chunkSample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, chunkSample, chunkHeaderValues[0]);
				
				// Unsigned 32-bit view of the sample time.
				packetTime = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (stopTimecode > 0 && packetTime >= stopTimecode)
					break;

				switch (chunkHeaderValues[0])
				{
				case 9: // video

					// 1 means key frame; only key frames can end a wait and be sent.
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

					if (playlistCursor.isWaitForKeyFrame())
					{
						if (frameType == 1)
						{
							playlistCursor.setWaitForKeyFrame(false);
						}
						else
						{
							break;												
						}
					}
					
					boolean sendThis = true;

					// convert to absolute timecode
					boolean forceAbsTC = playlistCursor.isSendAbsVideoTC();
					// An absolute resync (with an optional forced time) also resets the fast-play
					// clock to this packet's time.
					if (forceAbsTC)
					{
						long forceVideoTC = playlistCursor.getForceVideoTC();
						if (forceVideoTC >= 0)
						{
							chunkHeaderValues[2] =  (int) (forceVideoTC + playlistCursor.getStartTCOffset());
							packetTime = forceVideoTC;
						}
						else
						{
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
						}
						if (chunkHeaderValues[2] < 0)
							break;
						playlistCursor.setForceVideoTC(-1);
						playlistCursor.setSendAbsVideoTC(false);
						playlistCursor.setLastVideoFastTC(packetTime);
					}
					else
					{
						// Output delta = |start − sample time| / rate − (last fast time − start).
						// E.g. start 10000, rate 4, sample 18000, last fast time 11500: 8000 / 4 =
						// 2000, minus 1500 = 500. The fast time then becomes 12000, i.e. 2000
						// output ms after the start.
						long desiredTC = (playlistCursor.getLastVideoFastTC() - fastTCStart);
						long currentTC = Math.round(Math.abs(fastTCStart - packetTime)/fastPlayRate) - desiredTC;
						
						// only key frames are sent in fast play
						sendThis = frameType == 1;
						// Inter frames in the delta path are never sent.
						if (sendThis)
						{
							chunkHeaderValues[2] = (int) (currentTC & 0xFFFFFFFFL);
							playlistCursor.incLastVideoFastTC(currentTC);
						}
					}

					if (sendThis)
					{
						if (zeroBasedTimestamps)
							chunkHeaderValues[2] = 0;

						// Codec config is sent first when the sample description changes, as in
						// the normal writer.
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
							{
								int bytesWritten2 = sendVideoTrakData(chunkHeaderValues[2], forceAbsTC, stream, out, videoStatsObj, playlistCursor, parameters, results, stats, zeroBasedTimestamps, videoCodecConfig);

								if (bytesWritten2 > 0)
								{
									forceAbsTC = false;
									chunkHeaderValues[2] = 0;					
								}
							}
							playlistCursor.setVideoSampleDesc(sampleDesc);
						}
						
						playlistCursor.setLastVideoTC(packetTime);
						playlistCursor.incVideoPacketCount();
						int bytesWritten = directOutput(chunkHeaderValues, chunkSample, forceAbsTC, stream.getSrc(), out, videoStatsObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalBytesWritten += bytesWritten;
						
						videoKeySent = true;					
	
						stats[2] += bytesWritten;
						stats[3] += 1;
						results.incVideoPackets();

						// Moving forward, sending a frame lets the cursor offer P frames again,
						// and D frames after a key frame; skipping one turns these off below.
						if (direction > 0)
						{
							playlistCursor.setVideoCanPFrame(true);
							if (frameType == 1)
								playlistCursor.setVideoCanDFrame(true);
						}
						break;
					}
					
					if (direction > 0)
					{
						playlistCursor.setVideoCanPFrame(false);
						if (frameType == 1)
							playlistCursor.setVideoCanDFrame(false);
					}
					break;

				case 15:
				case 18:
					// The merged metadata sample is skipped here too.
					if (onMetadataSample >= 0 && chunkSample == onMetadataSample)
						break;
					
					// Data is always sent with an absolute time: sample time plus start offset,
					// adjusted by the cursor's calcTCAdj; negative times are dropped.
					boolean forceAbsTC2 = true;
					long absTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
					if (absTimecode < 0)
						break;
					chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(absTimecode) & 0xFFFFFFFFL);

					if (zeroBasedTimestamps)
						chunkHeaderValues[2] = 0;

					int bytesWritten = directOutput(chunkHeaderValues, chunkSample, forceAbsTC2, stream.getSrc(), out, dataStatsObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalBytesWritten += bytesWritten;

					playlistCursor.setLastBroadcastTC(packetTime);
					playlistCursor.incDataPacketCount();
					
					stats[4] += bytesWritten;
					stats[5] += 1;
					break;
					
				default:
					break;
				}
				
				results.setLastTC(packetTime);

				// Moves in the direction of play.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// Keeps looping until at least one key frame has been sent in this call.
				if (!videoKeySent)
					continue;

				if (stopTimecode == 0)
				{
					break;
				}
				else
				{
					if (playlistCursor.calcTCAdj(packetTime) >= stopTimecode)
					{
						break;
					}					
				}
			}
		}

		results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}

	/**
	 * Writes the current sample with no extra composition shift.
	 */
	protected int directOutput(int[] chunkHeaderValues, long chunkSample, boolean forceAbsTimecode, int streamSrc, OutputStream out, AMFObj statsObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean doDummyWrite)
	{
		return directOutput(chunkHeaderValues, chunkSample, forceAbsTimecode, streamSrc, out, statsObj, chunkWorkBuffer, chunkSize, cursor, doDummyWrite, 0);
	}
	/**
	 * Frames the current sample onto `out` and returns the bytes counted. Payload comes from the
	 * read-ahead packet. Audio gets audioExtraSize header bytes and video gets 5 (first byte, 1,
	 * 24-bit composition offset); data gets none. Protocol 4 uses WOWZSession framing; every other
	 * stream gets a chunk header, then the body in chunks of at most chunkSize bytes.
	 */
	protected int directOutput(int[] chunkHeaderValues, long chunkSample, boolean forceAbsTimecode, int streamSrc, OutputStream out, AMFObj statsObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean doDummyWrite, long compositionOffsetMillis)
	{
		int bytesWritten = 0;

		try
		{
			// The header slot is an int, read here as unsigned 32 bits.
			long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

			int dataType = chunkHeaderValues[0];
			int dataSize = 0;
			int headerSize = 0;
			byte[] readAheadBuff = null;
			int readAheadBuffOffet = 0;
			// Fetches the sample bytes; with no packet the payload size stays 0 and only the
			// header bytes are sent.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(dataType, chunkSample);
			
			if (readAheadPacket != null)
			{
				readAheadBuff = readAheadPacket.getBuffer();
				readAheadBuffOffet = readAheadPacket.getBufferOffet();
				int readAheadSize = (int)readAheadPacket.getSize();
				// data packets starting with a zero byte are sent as type 15
				if (readAheadSize > 0 && (dataType == 18 || dataType == 15) && readAheadBuff[readAheadBuffOffet] == 0)
					dataType = 15;					
				dataSize = readAheadSize;
			}
			// A dummy write keeps the type and media header bytes but sends no payload.
			if (doDummyWrite)
				dataSize = 0;
			// Payload size without the media header is written back into the shared slot.
			chunkHeaderValues[1] = dataSize;
			
			if (dataType == 8)
				headerSize = audioExtraSize;
			else if (dataType == 9)
				headerSize = 5;
			// E.g. a 1000-byte video sample gives 1005; a 300-byte AAC sample gives 302.
			int packetSize = dataSize + headerSize;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			// The stats object supplies the chunk stream id and remembers the last size, type,
			// timecode and source sent on it.
			int cid = statsObj.getId();
			boolean lastSentAbsTimecode = statsObj.isNew();
			// A stats object that is new forces an absolute timecode for its first packet; it is
			// marked not new right after.
			boolean forceAbs = lastSentAbsTimecode | forceAbsTimecode;
			WOWZHeader wowzHeader = null;
			WOWZSession wowzSession = null;
			boolean isExtendedTimecode = false;

			statsObj.setNew(false);

			// WOWZ framing: session start, a header with id, time, absolute flag, size, type and
			// source, then the body in chunkSize pieces, then session stop.
			if (protocol == 4) // WOWZ
			{
				wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = forceAbs;
				wowzHeader.size = packetSize;
				wowzHeader.type = dataType;
				wowzHeader.src = streamSrc;
				wowzHeader.updateFlags();

				statsObj.setSize(packetSize);
				statsObj.setType(dataType);
				statsObj.setTimecode(timecode);
				statsObj.setLastSentAbsTimecode(lastSentAbsTimecode);
				statsObj.setSrc(streamSrc);

				bytesWritten += wowzSession.sendStart(out);
				bytesWritten += wowzSession.writeHeader(out, wowzHeader);

				if (packetSize > 0)
				{
					int chunkPos = 0;
					int byteInc = 0;

					byte[] inBuff = readAheadBuff;
					int inBuffOffset = readAheadBuffOffet;
                    
					boolean firstPacket = true;
					// Each pass writes up to chunkSize bytes; the media header counts toward the
					// first chunk, so that chunk carries chunkSize − headerSize payload bytes.
					do
					{
						byteInc = chunkSize;
						if (byteInc > packetSize - chunkPos)
							byteInc = packetSize - chunkPos;

						try
						{
							// chunkWorkBuffer is reused for the media header here, since the
							// packet header is already on the wire.
							if (headerSize > 0 && firstPacket)
							{
								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = (byte) 1;
								
								if (headerSize >= 5)
								{
									if (cursor.getCurrentType() == 9)
									{
										// Composition offset = the cursor's CTTS plus the extra
										// shift, written as 24 bits big-endian. Negative values
										// keep their low 24 bits; e.g. −40 becomes FF FF D8.
										long compositionOffset = cursor.getCTTSMillis() + compositionOffsetMillis;
										
										chunkWorkBuffer[2] = (byte)((compositionOffset >> 16) & 0x000000FF);
										chunkWorkBuffer[3] = (byte)((compositionOffset >> 8) & 0x000000FF);
										chunkWorkBuffer[4] = (byte)(compositionOffset & 0x000000FF);
									}
								}
								
								out.write(chunkWorkBuffer, 0, headerSize); 
							}
							if (inBuff != null)
							{
								if (firstPacket)
								{
									out.write(inBuff, inBuffOffset, byteInc - headerSize);
									inBuffOffset += byteInc - headerSize;
								}
								else
								{
									out.write(inBuff, inBuffOffset, byteInc);
									inBuffOffset += byteInc;
								}
							}
							firstPacket = false;
						}
						catch (Exception e)
						{
	                        // A failed write is logged at most once per 3000 ms, and the chunk is
	                        // still counted so the loop can finish.
	                        long ts = System.currentTimeMillis();
	                        if (reportDirectOutputError<0 || (ts-reportDirectOutputError) >= 3000)
	                        {
	                        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(41 * 33, "")+getContextStr()+JSON.regionMatches("", 41 - -58), e);
	                        	reportDirectOutputError = ts;
	                        }
						}
						bytesWritten += byteInc;
						chunkPos += byteInc;
					} while (chunkPos != packetSize);
				}
				bytesWritten += wowzSession.sendStop(out);
			}
			else
			{
				int bytesLength = 0;
				isExtendedTimecode = false;

				// Message header in chunkWorkBuffer: byte 0 id, 1–3 timestamp, 4–6 length, 7 type,
				// 8–11 optional little-endian source. Its size is 8 or 12 bytes.
				chunkWorkBuffer[0] = (byte) (0x000000FF & cid);
				// Times from 0xFFFFFF upward store FF FF FF here, and the full 32-bit time follows
				// the header as 4 extra bytes.
				if (timecode >= 0xFFFFFF)
				{
					isExtendedTimecode = true;
					chunkWorkBuffer[1] = (byte) 255;
					chunkWorkBuffer[2] = (byte) 255;
					chunkWorkBuffer[3] = (byte) 255;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);
					chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);
					chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);
				}

				// Three-byte big-endian length of header plus payload; e.g. 1005 gives 00 03 ED.
				chunkWorkBuffer[4] = (byte) ((packetSize >> 16) & 0x000000FF);				
				chunkWorkBuffer[5] = (byte) ((packetSize >> 8) & 0x000000FF);
				chunkWorkBuffer[6] = (byte) (packetSize & 0x000000FF);

				chunkWorkBuffer[7] = (byte) dataType;

				bytesLength += 8;

				statsObj.setSize(packetSize);
				statsObj.setType(dataType);
				statsObj.setTimecode(timecode);

				// The 4-byte source is sent only with a forced absolute time or when the source
				// differs from the last one sent on this id, giving a 12-byte header instead of 8.
				boolean sendStreamSrc = forceAbs || statsObj.getSrc() != streamSrc;
				if (sendStreamSrc)
				{
					chunkWorkBuffer[8] = (byte) (0x000000FF & streamSrc);
					chunkWorkBuffer[9] = (byte) (0x000000FF & (streamSrc >> 8));
					chunkWorkBuffer[10] = (byte) (0x000000FF & (streamSrc >> 16));
					chunkWorkBuffer[11] = (byte) (0x000000FF & (streamSrc >> 24));
					bytesLength += 4;

					statsObj.setSrc(streamSrc);
				}

				// Ids from 64 up are written as a marker byte plus id − 64 in one byte, or in two
				// little-endian bytes when id − 64 exceeds 255. The header bytes from index 1
				// follow.
				if (cid >= 64)
				{
					int chunkTypeId = cid - 64;
					int len = chunkTypeId > 0xFF ? 3 : 2;
					byte[] tmpBuff = new byte[len];

					// Top two bits of the first byte: 0x40 marks the 8-byte form without source,
					// and 0x00 the 12-byte form.
					if (bytesLength < 12)
						tmpBuff[0] = (byte) (64 + (len - 2));
					tmpBuff[1] = (byte) (0x000000FF & chunkTypeId);
					if (len == 3)
						tmpBuff[2] = (byte) (0x000000FF & (chunkTypeId >> 8));

					out.write(tmpBuff, 0, len);
					out.write(chunkWorkBuffer, 1, bytesLength - 1);
					bytesWritten = bytesLength + 1;
				}
				else
				{
					if (bytesLength < 12)
						chunkWorkBuffer[0] |= 0x40;
					out.write(chunkWorkBuffer, 0, bytesLength);
					bytesWritten = bytesLength;
				}
				
				// The extended 4-byte big-endian time follows the header when the 3-byte field
				// held FF FF FF.
				if (isExtendedTimecode)
				{
					chunkWorkBuffer[0] = (byte) ((timecode >> 24) & 0x000000FF);					
					chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);					
					chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);					
					chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);										
					out.write(chunkWorkBuffer, 0, 4); // 4 = extended timestamp size
					bytesWritten += 4;
				}

				// E.g. 1005 bytes with chunkSize 128: seven full chunks (896 bytes) and a last one
				// of 109; the first carries 5 header and 123 payload bytes.
				if (packetSize > 0)
				{
					int chunkPos = 0;
					int byteInc = 0;
					boolean firstPacket = true;
					byte[] inBuff = readAheadBuff;
					int inBuffOffset = readAheadBuffOffet;

					do
					{
						// Each later chunk starts with a one-byte continuation header (top bits
						// 0xC0), or the longer form for ids from 64 up, plus the extended time
						// again when used.
						if (chunkPos > 0)
						{
							if (cid >= 64)
							{
								// write the c chunk header
								int chunkTypeId = cid - 64;
								int len = chunkTypeId > 0xFF ? 3 : 2;
								chunkWorkBuffer[0] = (byte) (192 + (len - 2));
								chunkWorkBuffer[1] = (byte) (0x000000FF & chunkTypeId);
								if (len == 3)
									chunkWorkBuffer[2] = (byte) (0x000000FF & (chunkTypeId >> 8));

								out.write(chunkWorkBuffer, 0, len);
								bytesWritten += len;
							}
							else
							{
								chunkWorkBuffer[0] = (byte) (0x000000FF & cid | 0xC0);
								out.write(chunkWorkBuffer, 0, 1);
								bytesWritten += 1;
							}
							
							if (isExtendedTimecode)
							{
								chunkWorkBuffer[0] = (byte) ((timecode >> 24) & 0x000000FF);
								chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);
								chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);
								chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);										
								out.write(chunkWorkBuffer, 0, 4); // 4 = extended timestamp size
								bytesWritten += 4;
							}
						}

						byteInc = chunkSize;
						if (byteInc > packetSize - chunkPos)
							byteInc = packetSize - chunkPos;

						try
						{
							if (headerSize > 0 && firstPacket)
							{
								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = (byte) 1;
								
								if (headerSize >= 5)
								{
									if (cursor.getCurrentType() == 9)
									{
										long compositionOffset = cursor.getCTTSMillis() + compositionOffsetMillis;
										chunkWorkBuffer[2] = (byte)((compositionOffset >> 16) & 0x000000FF);
										chunkWorkBuffer[3] = (byte)((compositionOffset >> 8) & 0x000000FF);
										chunkWorkBuffer[4] = (byte)(compositionOffset & 0x000000FF);
									}
								}
								out.write(chunkWorkBuffer, 0, headerSize); 
							}

							if (inBuff != null)
							{
								if (firstPacket)
								{
									out.write(inBuff, inBuffOffset, byteInc - headerSize);
									inBuffOffset += byteInc - headerSize;
								}
								else
								{
									out.write(inBuff, inBuffOffset, byteInc);
									inBuffOffset += byteInc;
								}
							}
							firstPacket = false;
						}
						catch (Exception e)
						{
	                        long ts = System.currentTimeMillis();
	                        if (reportDirectOutputError<0 || (ts-reportDirectOutputError) >= 3000)
	                        {
	                        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 61 * 51)+getContextStr()+Base64.lastIndexOf(758 / 171, ""), e);
	                        	reportDirectOutputError = ts;
	                        }
						}
						bytesWritten += byteInc;
						chunkPos += byteInc;
					} while (chunkPos != packetSize);
				}
			}
		}
		catch (Exception e)
		{
            // Any other failure is logged with the same 3000 ms throttle, and the bytes counted so
            // far are returned.
            long ts = System.currentTimeMillis();
            if (reportDirectOutputError<0 || (ts-reportDirectOutputError) >= 3000)
            {
            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(-22 - -6, "")+this.getContextStr()+JSON.regionMatches("", -11 - -14), e);
            	reportDirectOutputError = ts;
            }
		}

		return bytesWritten;
	}

	/**
	 * Same framing as directOutput, but the body is the caller's buffer of chunkHeaderValues[1]
	 * bytes with no media header added; used for config and command packets.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean forceAbsTimecode, int streamSrc, OutputStream out, AMFObj statsObj, byte[] chunkWorkBuffer, int chunkSize, byte[] buff)
	{
		int bytesWritten = 0;

		try
		{
			long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

			// The caller sets the body size in slot 1 beforehand, unlike directOutput, which sets
			// it itself.
			int dataSize = chunkHeaderValues[1];
			int dataType = chunkHeaderValues[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = statsObj.getId();
			boolean lastSentAbsTimecode = statsObj.isNew();
			boolean forceAbs = lastSentAbsTimecode | forceAbsTimecode;
			WOWZHeader wowzHeader = null;
			WOWZSession wowzSession = null;
			boolean isExtendedTimecode = false;

			statsObj.setNew(false);

			// WOWZ framing; the whole body goes out in one write between session start and stop.
			if (protocol == 4) // WOWZ
			{
				wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = forceAbs;
				wowzHeader.size = dataSize;
				wowzHeader.type = dataType;
				wowzHeader.src = streamSrc;
				wowzHeader.updateFlags();

				statsObj.setSize(dataSize);
				statsObj.setType(dataType);
				statsObj.setTimecode(timecode);
				statsObj.setLastSentAbsTimecode(lastSentAbsTimecode);
				statsObj.setSrc(streamSrc);

				bytesWritten += wowzSession.sendStart(out);
				bytesWritten += wowzSession.writeHeader(out, wowzHeader);

				if (dataSize > 0)
				{
					out.write(buff, 0, dataSize);
					bytesWritten += dataSize;
				}
				bytesWritten += wowzSession.sendStop(out);
			}
			else
			{
				// Same 8- or 12-byte header, long-id and extended-time rules as in directOutput.
				int bytesLength = 0;

				chunkWorkBuffer[0] = (byte) (0x000000FF & cid);
				if (timecode >= 0xFFFFFF)
				{
					isExtendedTimecode = true;
					chunkWorkBuffer[1] = (byte) 255;
					chunkWorkBuffer[2] = (byte) 255;
					chunkWorkBuffer[3] = (byte) 255;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);
					chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);
					chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);
				}

				chunkWorkBuffer[4] = (byte) ((dataSize >> 16) & 0x000000FF);				
				chunkWorkBuffer[5] = (byte) ((dataSize >> 8) & 0x000000FF);
				chunkWorkBuffer[6] = (byte) (dataSize & 0x000000FF);

				chunkWorkBuffer[7] = (byte) dataType;

				bytesLength += 8;

				statsObj.setSize(dataSize);
				statsObj.setType(dataType);
				statsObj.setTimecode(timecode);

				boolean sendStreamSrc = forceAbs || statsObj.getSrc() != streamSrc;
				if (sendStreamSrc)
				{
					chunkWorkBuffer[8] = (byte) (0x000000FF & streamSrc);
					chunkWorkBuffer[9] = (byte) (0x000000FF & (streamSrc >> 8));
					chunkWorkBuffer[10] = (byte) (0x000000FF & (streamSrc >> 16));
					chunkWorkBuffer[11] = (byte) (0x000000FF & (streamSrc >> 24));
					bytesLength += 4;

					statsObj.setSrc(streamSrc);
				}

				if (cid >= 64)
				{
					int chunkTypeId = cid - 64;
					int len = chunkTypeId > 0xFF ? 3 : 2;
					byte[] tmpBuff = new byte[len];

					if (bytesLength < 12)
						tmpBuff[0] = (byte) (64 + (len - 2));
					tmpBuff[1] = (byte) (0x000000FF & chunkTypeId);
					if (len == 3)
						tmpBuff[2] = (byte) (0x000000FF & (chunkTypeId >> 8));

					out.write(tmpBuff, 0, len);
					out.write(chunkWorkBuffer, 1, bytesLength - 1);
					bytesWritten = bytesLength + 1;
				}
				else
				{
					if (bytesLength < 12)
						chunkWorkBuffer[0] |= 0x40;
					out.write(chunkWorkBuffer, 0, bytesLength);
					bytesWritten = bytesLength;
				}
				
				if (isExtendedTimecode)
				{
					chunkWorkBuffer[0] = (byte) ((timecode >> 24) & 0x000000FF);					
					chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);					
					chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);					
					chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);										
					out.write(chunkWorkBuffer, 0, 4); // 4 = extended timestamp size
					bytesWritten += 4;
				}

				// Body split into chunkSize pieces, each after the first preceded by a
				// continuation header.
				if (dataSize > 0)
				{
					int chunkPos = 0;
					int byteInc = 0;

					do
					{
						if (chunkPos > 0)
						{
							if (cid >= 64)
							{
								// write the c chunk header
								int chunkTypeId = cid - 64;
								int len = chunkTypeId > 0xFF ? 3 : 2;
								chunkWorkBuffer[0] = (byte) (192 + (len - 2));
								chunkWorkBuffer[1] = (byte) (0x000000FF & chunkTypeId);
								if (len == 3)
									chunkWorkBuffer[2] = (byte) (0x000000FF & (chunkTypeId >> 8));

								out.write(chunkWorkBuffer, 0, len);
								bytesWritten += len;
							}
							else
							{
								chunkWorkBuffer[0] = (byte) (0x000000FF & cid | 0xC0);
								out.write(chunkWorkBuffer, 0, 1);
								bytesWritten += 1;
							}
							
							if (isExtendedTimecode)
							{
								chunkWorkBuffer[0] = (byte) ((timecode >> 24) & 0x000000FF);
								chunkWorkBuffer[1] = (byte) ((timecode >> 16) & 0x000000FF);
								chunkWorkBuffer[2] = (byte) ((timecode >> 8) & 0x000000FF);
								chunkWorkBuffer[3] = (byte) (timecode & 0x000000FF);										
								out.write(chunkWorkBuffer, 0, 4); // 4 = extended timestamp size
								bytesWritten += 4;
							}
						}

						byteInc = chunkSize;
						if (byteInc > dataSize - chunkPos)
							byteInc = dataSize - chunkPos;

						try
						{
							// Buffer offset equals chunkPos here because the buffer holds only
							// this body.
							out.write(buff, chunkPos, byteInc);
						}
						catch (Exception e)
						{
	                        long ts = System.currentTimeMillis();
	                        if (reportDirectOutputError<0 || (ts-reportDirectOutputError) >= 3000)
	                        {
	                        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 753 / 116)+this.getContextStr()+JSON.regionMatches("", 55 * 43), e);
	                        	reportDirectOutputError = ts;
	                        }
						}
						bytesWritten += byteInc;
						chunkPos += byteInc;
					} while (chunkPos != dataSize);
				}
			}
		}
		catch (Exception e)
		{
            long ts = System.currentTimeMillis();
            if (reportDirectOutputError<0 || (ts-reportDirectOutputError) >= 3000)
            {
            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(115 - 58, "")+this.getContextStr()+Base64.lastIndexOf(11 * 39, ""), e);
            	reportDirectOutputError = ts;
            }
		}

		return bytesWritten;
	}

	/**
	 * Diagnostic: walks every sample from the start with a separate cursor (cursor type 1) and
	 * logs samples whose size is 0 or less, or maxSize or more; then logs the count. Requires an
	 * open container.
	 */
	public void debugPackets(int maxSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		H264Cursor tmpCursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
		
		long timecode = 0;
		int packetCount = 0;
		int size = 0;
		// The count is one less than the samples visited; e.g. with 3 samples it logs 2.
		while(true)
		{
			size = (int)tmpCursor.getSize();
			timecode = tmpCursor.getTimeMillis();
			if (size <= 0 || size >= maxSize)
			{
				logger.info(Base64.lastIndexOf(-5 - -12, "")+size+""+maxSize);
			}
			
			tmpCursor.moveNextSample();
			
			if (tmpCursor.isAtEnd())
				break;			
			packetCount++;
		}
		
		logger.info(Base64.lastIndexOf(891 / 190, "")+packetCount);
	}
	
	/**
	 * Queues the next read ahead request starting at the given request's end position,
	 * or at the current cursor position when none is given.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevReadAhead)
	{
		// Returns null when the read-ahead cursor is already at the end.
		H264ReadAheadRequest nextReadAhead = null;
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		// The read-ahead cursor is built once; with a caption provider it is the caption cursor,
		// and it also becomes the data-to-AMF handler for new requests.
		if (this.cursorReadAhead == null)
		{
			if (this.captionProvider == null) {
				this.cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
			}
			else {
				this.cursorReadAhead = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, videoTrack, audioTrack);
				this.dataDataToAMFHandler = (IQTDataDataToAMF)this.cursorReadAhead;
			}
		}
		
		// Continues where the previous batch ended, or starts at the main cursor's position for a
		// synchronous read.
		if (prevReadAhead != null)
			cursorReadAhead.setCurrentPosition(prevReadAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
		
		if (cursorReadAhead.isAtEnd())
			return nextReadAhead;
		
		// Recycled requests are cleared first; they keep the data track and handler set when they
		// were created.
		if (readAheadCache.size() > 0)
		{
			nextReadAhead = readAheadCache.remove(0);
			nextReadAhead.clear();
		}
		else
		{
			nextReadAhead = new H264ReadAheadRequest();
			nextReadAhead.setDataTrack(dataTrack);
			nextReadAhead.setDataDataToAMFHandler(this.dataDataToAMFHandler);
		}
		

		long packetSize = 0;
		long totalSize = 0;
		
		nextReadAhead.setFileStream(this.videoFileStream);
		nextReadAhead.setReadAheadTrigger(this.readAheadTrigger);
		
		// Adds at least one sample, then more while the running total is at most readAheadSize.
		// E.g. samples of 30000, 30000 and 10000 bytes with a 65536 budget: 60000 still fits, so
		// the third is added and the batch ends at 70000.
		do
		{
			packetSize = cursorReadAhead.getSize();
			int indexType = cursorReadAhead.getCurrentType();
			long sample = cursorReadAhead.getSample();
			long sampleDesc = cursorReadAhead.getSampleDesc();
			nextReadAhead.addPacket(indexType, sample, cursorReadAhead.getFileLoc(), packetSize, sampleDesc);
			
			totalSize += packetSize;

			cursorReadAhead.moveNextSample();
		} while(totalSize <= this.readAheadSize && !cursorReadAhead.isAtEnd());
			
		
		if (nextReadAhead != null)
		{
			// The end position is stored so the next batch starts where this one stopped.
			nextReadAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());
			if (this.stream != null)
			{
				MediaStreamMap mmapStreams = this.stream.getStreams();
				if (mmapStreams != null)
				{
					IVHost vhost = mmapStreams.getVHost();
					if (vhost != null)
					{
				    	// The read runs on the virtual host's IO scheduler when the stream, stream
				    	// map, host and scheduler all exist.
				    	IOScheduler ioScheduler = vhost.getIOScheduler();
				    	if (ioScheduler != null)
				    		ioScheduler.executeRaw(nextReadAhead);
					}
				}
			}
		}
		
		return nextReadAhead;
	}
	
	/**
	 * Looks up the packet in the current read ahead, then the next one, and finally
	 * reads synchronously. Queues the following read ahead once the trigger point is passed.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int indexType, long sample)
	{
		// All of the lookup runs under readAheadLock; callers from the write loops also hold
		// `lock`.
		H264ReadAheadPacket rapData = null;
		
		synchronized (readAheadLock)
		{
			if (currReadAhead != null)
			{
				// Blocks until the batch's reads are done before searching it.
				currReadAhead.waitForComplete();
				rapData = currReadAhead.getReadAheadPacket(indexType, sample);
				if (rapData == null)
				{
					// A batch that does not hold the sample is finished; it is recycled when
					// caching is on.
					if (this.cacheReadAhead)
						this.readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
	
			if (rapData == null)
			{
				// The queued batch becomes current, and nothing is queued after it until the
				// trigger check below.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					rapData = currReadAhead.getReadAheadPacket(indexType, sample);
					if (rapData == null)
					{
						if (this.cacheReadAhead)
							this.readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// sync read
			if (rapData == null)
			{
				// Neither batch had it (e.g. after a seek), so a new batch is started at the main
				// cursor and waited for.
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					rapData = currReadAhead.getReadAheadPacket(indexType, sample);
					if (rapData == null)
					{
						if (this.cacheReadAhead)
							this.readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// Passing the trigger inside the current batch queues the next one from where the
			// current batch ends, so reading stays one batch ahead.
			if (rapData != null && nextReadAhead == null && rapData.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		return rapData;
	}

	/**
	 * Packet-list writer: instead of writing to a stream, it appends AMFPackets with absolute
	 * times to packetList. It uses the same skipping rules as the stream writer and the same stop
	 * time. Without one, the call ends when the last added packet is video or after more than 20
	 * packets.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings)
	{
		int totalBytesWritten = 0;
		long packetTimecode = 0;
		long packetTime = 0;
		long sampleDesc = 0;
		boolean videoKeySent = false;

		int packetCount = 0;
		
		// 0 means no stop time.
		long stopTimecode = control.getMaxTC();
		
		// Direction is always positive during this step
		videoFileStream.setDirecton(1);

		boolean doContinue = true;
		
		while (doContinue)
		{
			synchronized (this.lock)
			{
				// Also stops when the reader has no cursor, e.g. after close().
				if (playlistCursor.isBreakLoop() || cursor == null)
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				packetTimecode = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int)packetTimecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long chunkSample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, chunkSample, chunkHeaderValues[0]);
			
				AMFPacket packet = null;
				packetTime = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (stopTimecode > 0 && packetTime >= stopTimecode)
					break;
				
				switch (chunkHeaderValues[0])
				{
				case 8: // audio
					if (!stream.isReceiveAudio() || control.isSkipAudio() || control.isAudioFilter())
						break;					
					playlistCursor.setLastAudioTC(packetTime);
					playlistCursor.incAudioPacketCount();
					// Config packets are added only for AAC (codec 10). The recorded sample
					// description is updated only when a config packet was actually built.
					if (this.audioCodec == 10 && sampleDesc != playlistCursor.getAudioSampleDesc())
					{
						byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
						if (!playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig))
						{
							packet = createAudioConfigPacket(chunkHeaderValues[2], audioCodecConfig);
							if (packet != null)
							{
								packet.setAbsTimecode(packetTime);
								packetList.add(packet);
								packetCount++;

								totalBytesWritten += packet.getSize();
								stats[0] += packet.getSize();
								stats[1] += 1;

								playlistCursor.setAudioSampleDesc(sampleDesc);							
							}
						}
					}
					
					// The audio frame is added even when no config was sent.
					packet = getFramePacket(chunkHeaderValues, chunkSample);
					if (packet != null)
					{
						packet.setAbsTimecode(packetTime);
						packetList.add(packet);
						packetCount++;

						totalBytesWritten += packet.getSize();
						results.incAudioPackets();
					
						// Audio and data packets clear this flag, so a call without a stop time
						// ends only when the last packet added was video.
						videoKeySent = false;
						stats[0] += packet.getSize();
						stats[1] += 1;
					}
					break;

				case 9: // video
					if (!stream.isReceiveVideo())
						break;

					if (playlistCursor.isWaitForKeyFrame())
					{
						boolean keyFrame = FLVUtils.getFrameType(chunkHeaderValues[3]) == 1;
						if (keyFrame)
						{
							playlistCursor.setWaitForKeyFrame(false);
						}
						else
						{
							break;												
						}
					}
					
					// Frames rejected by the write control are counted in stats[6] and [7] and not
					// added.
					boolean writePacket = control.testVideoFrame(chunkHeaderValues[3]);
					if (writePacket)
					{
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
							{
								packet = createVideoConfigPacket(chunkHeaderValues[2], videoCodecConfig);
								if (packet != null)
								{
									packet.setAbsTimecode(packetTime);
									packetList.add(packet);
									packetCount++;

									totalBytesWritten += packet.getSize();
									results.incVideoPackets();
									stats[2] += packet.getSize();
									stats[3] += 1;
									
									playlistCursor.setVideoSampleDesc(sampleDesc);										
								}
							}
						}

						playlistCursor.setLastVideoTC(packetTime);
						playlistCursor.incVideoPacketCount();
											
						packet = getFramePacket(chunkHeaderValues, chunkSample);
						if (packet != null)
						{
							packet.setAbsTimecode(packetTime);
							packetList.add(packet);
							packetCount++;

							totalBytesWritten += packet.getSize();
							results.incVideoPackets();
							
							stats[2] += packet.getSize();
							stats[3] += 1;
							
							videoKeySent = true;
						}
					}
					else
					{
						stats[6] += chunkHeaderValues[1];
						stats[7] += 1;
					}

					break;

				case 15:
				case 18:
					// The data sample merged into the metadata is skipped.
					if (onMetadataSample >= 0 && chunkSample == onMetadataSample)						
						break;

					playlistCursor.incDataPacketCount();
					
					packet = getFramePacket(chunkHeaderValues, chunkSample);
					if (packet != null)
					{
						packet.setAbsTimecode(packetTime);
						packetList.add(packet);
						packetCount++;

						totalBytesWritten += packet.getSize();
						results.incDataPackets();
					
						videoKeySent = false;
						stats[4] += packet.getSize();
						stats[5] += 1;
					}
					
					break;
					
				default:
					break;
				}

				results.setLastTC(packetTime);

				// bump forward to get time of next cursor
				cursor.moveNextSample();
				// Stop rules: without a stop time, after a video packet or once more than 20
				// packets were added; with one, once a sample at or past it has been handled.
				if (stopTimecode == 0)
				{
					if (videoKeySent || packetCount > 20)
						break;
				}
				else
				{
					if (packetTime >= stopTimecode)
					{
						break;
					}
					
				}
			}
		}
		results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;		
	}

	/**
	 * Builds a video config packet: key-frame byte, 0, three zero composition bytes, then the
	 * config. Returns null for a null config.
	 */
	private AMFPacket createVideoConfigPacket(int timecode, byte[] videoCodecConfig)
	{
		AMFPacket packet = null;

		if (videoCodecConfig != null)
		{
			packet = new AMFPacket(9, 0, 5+videoCodecConfig.length);
			byte[] buff = packet.getData();
			
			buff[0] = (byte)(0x10 | this.videoCodec); // key frame
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;
			buff[4] = 0;
			packet.addDataEx(videoCodecConfig, 0, 5, videoCodecConfig.length);
		}
		
		return packet;
	}

	/**
	 * Builds an AAC config packet: 0xAF, 0, then the config; returns null for a null config.
	 */
	private AMFPacket createAudioConfigPacket(int timecode, byte[] audioCodecConfig)
	{
		AMFPacket packet = null;

		if (audioCodecConfig != null)
		{
			packet = new AMFPacket(8, 0, 2+audioCodecConfig.length);
			byte[] buff = packet.getData();
			
			buff[0] = (byte)0xAF; // AAC
			buff[1] = 0; // sequence header
			packet.addDataEx(audioCodecConfig, 0, 2, audioCodecConfig.length);
		}
		
		return packet;
	}
	
	/**
	 * Builds one frame packet from the read-ahead bytes. The header is 5 bytes for video,
	 * audioExtraSize for audio and none for data. Returns null when there is no payload or on
	 * error, which is logged.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long chunkSample)
	{
		AMFPacket packet = null;

		try
		{
			int dataType = chunkHeaderValues[0];

			int dataSize = 0;
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(dataType, chunkSample);
			if (readAheadPacket != null)
			{
				dataSize = (int)readAheadPacket.getSize();
			}
			
			// Zero-length samples produce no packet.
			if (dataSize > 0)
			{
				int headerSize = 5;
				if (dataType == 8)
					headerSize = audioExtraSize;
				else if (dataType == 18 || dataType == 15)
					headerSize = 0;
		
				packet = new AMFPacket(chunkHeaderValues[0], 0, dataSize + headerSize);
				byte[] workBuff = packet.getData();
				workBuff[0] = (byte) chunkHeaderValues[3];
				// The 1 in the second byte is written only when the header is longer than one
				// byte.
				if (headerSize > 1)
					workBuff[1] = (byte) 1;
				// A 5-byte header carries the main cursor's composition offset as 24 bits
				// big-endian.
				if (headerSize == 5)
				{
					long compositionOffset = this.cursor.getCTTSMillis();
					workBuff[2] = (byte)((compositionOffset >> 16) & 0x000000FF);
					workBuff[3] = (byte)((compositionOffset >> 8) & 0x000000FF);
					workBuff[4] = (byte)(compositionOffset & 0x000000FF);
				}
				byte[] dataBuff = null;
				int dataOffet = 0;
				if (readAheadPacket != null)
				{
					dataBuff = readAheadPacket.getBuffer();
					dataOffet = readAheadPacket.boffset;
				}
							
				// The payload is copied in after the media header.
				packet.addDataEx(dataBuff, dataOffet, headerSize, dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", -20 - 8)+this.getContextStr()+JSON.regionMatches("", -25 - 14), e);
		}

		return packet;
	}

	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}

	public void setTrackIndexVideo(int track)
	{
		this.trackIndexVideo = track;
	}

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}

	public void setTrackIndexAudio(int track)
	{
		this.trackIndexAudio = track;
	}
	
	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}

	public void setTrackIndexData(int track)
	{
		this.trackIndexData = track;
	}


	/**
	 * These track getters return 0, "", -1 or null when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int videoTrackCount = 0;
		
		if (container != null)
		{
			videoTrackCount = container.getMoovAtom().getVideoTrackCount();
		}
		
		return videoTrackCount;
	}

	public int getTrackCountAudio()
	{
		int audioTrackCount = 0;
		
		if (container != null)
		{
			audioTrackCount = container.getMoovAtom().getAudioTrackCount();
		}
		
		return audioTrackCount;
	}
	
	public int getTrackCountData()
	{
		int dataTrackCount = 0;
		
		if (container != null)
		{
			dataTrackCount = container.getMoovAtom().getDataTrackCount();
		}
		
		return dataTrackCount;
	}

	public String getTrackLanguageAudio(int audioTrackIndex)
	{
		String audioTrackLanguage = "";
		
		if (container != null)
		{
			audioTrackLanguage = container.getMoovAtom().getAudioTrackLanguage(audioTrackIndex);
		}
		
		return audioTrackLanguage;
	}
	
	public String getTrackLanguageData(int audioTrackIndex)
	{
		String dataTrackLanguage = "";
		
		if (container != null)
		{
			dataTrackLanguage = container.getMoovAtom().getDataTrackLanguage(audioTrackIndex);
		}
		
		return dataTrackLanguage;
	}
	
	public long getTrackDataTrackId(int dataTrackIndex)
	{
		long dataTrackId = -1;
		if (container != null)
		{
			// Looks up the track by media type and index and returns its header track id, -1 when
			// it is missing.
			QTAtomtrak audioTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, dataTrackIndex);
			
			if (audioTrack != null)
			{
				dataTrackId = audioTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return dataTrackId;
	}
	
	public long getTrackAudioTrackId(int audioTrackIndex)
	{
		long audioTrackId = -1;
		if (container != null)
		{
			QTAtomtrak audioTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, audioTrackIndex);
			
			if (audioTrack != null)
			{
				audioTrackId = audioTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return audioTrackId;
	}

	public QTAtomtrak getTrackDataAtom(int dataTrackIndex)
	{
		QTAtomtrak dataTrack = null;
		if (container != null)
		{
			dataTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, dataTrackIndex);
		}
		
		return dataTrack;
	}
	
	public QTAtomtrak getTrackAudioAtom(int audioTrackIndex)
	{
		QTAtomtrak audioTrack = null;
		if (container != null)
		{
			audioTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, audioTrackIndex);
		}
		
		return audioTrack;
	}

	public QTAtomtrak getTrackVideoAtom(int videoTrackIndex)
	{
		QTAtomtrak videoTrack = null;
		if (container != null)
		{
			videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, videoTrackIndex);
		}
		
		return videoTrack;
	}

	public long getTrackVideoTrackId(int videoTrackIndex)
	{
		long videoTrackId = -1;
		if (container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, videoTrackIndex);
			
			if (videoTrack != null)
			{
				videoTrackId = videoTrack.getTkhdAtom().getTrackId();
			}
		}
		
		return videoTrackId;
	}

	/**
	 * Width and height come from the track header; -1 when not open or the track is missing.
	 */
	public long getTrackVideoWidth(int videoTrackIndex)
	{
		long videoWidth = -1;
		if (container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, videoTrackIndex);
			
			if (videoTrack != null)
			{
				videoWidth = videoTrack.getTkhdAtom().getTrackWidth();
			}
		}
		
		return videoWidth;
	}

	public long getTrackVideoHeight(int videoTrackIndex)
	{
		long videoHeight = -1;
		if (container != null)
		{
			QTAtomtrak videoTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, videoTrackIndex);
			
			if (videoTrack != null)
			{
				videoHeight = videoTrack.getTkhdAtom().getTrackHeight();
			}
		}
		
		return videoHeight;
	}

	public String getTrackDataCharSet()
	{
		return this.trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet = charSet;
	}

	/**
	 * Converts one data-track sample into a serialized AMF list when the track's data type is 2.
	 * The list holds a fixed name string and an object with a fixed empty entry, track index,
	 * language and, when present, the sample text. Other tracks return null.
	 */
	@Override
	public byte[] dataDataToAMF(long dataTimecode, QTAtomtrak dataTrackAtom, byte[] buffer, int bufferOffset, int bufferLen)
	{
		byte[] buff = null;
		
		AMFDataList amfList = null;
		QTAtomstbl stbl = null;
		
		stbl = dataTrackAtom == null? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		if (stbl != null)
		{
			if (stbl.getDataTrackType() == 2)
			{
				amfList = new AMFDataList();
				AMFDataObj timedTextObj = new AMFDataObj();
				
				amfList.add(new AMFDataItem(JSON.regionMatches("", 36 - 19)));
				amfList.add(timedTextObj);
				
				String language = dataTrackAtom.getLanguageStr();
				
				timedTextObj.put(JSON.regionMatches("", 101 - 17), new AMFDataItem(""));
				timedTextObj.put(Base64.lastIndexOf(1469 / 221, ""), new AMFDataItem(dataTrackAtom.getTrackIndex()));
				timedTextObj.put(Base64.lastIndexOf(629 / 195, ""), new AMFDataItem(language));
				
				int size = 0;
				int offset = 0;
				
				// The sample starts with a 2-byte length; the text is read only when that length
				// is positive and fits the rest of the buffer (e.g. 12 bytes with length 10).
				if (bufferLen >= 2)
				{
					size = BufferUtils.byteArrayToInt(buffer, bufferOffset, 2);
					offset += 2;
					
					if (size > 0 && size <= bufferLen-offset)
					{
						String str = "";
						try
						{
							// Decodes everything after the length prefix with trackDataCharSet; a
							// decoding failure leaves the text empty.
							str = new String(buffer, bufferOffset+offset, bufferLen-offset, this.trackDataCharSet);
						}
						catch (Exception e)
						{
						}
						timedTextObj.put(Base64.lastIndexOf(35 * 39, ""), new AMFDataItem(str));
					}
				}
			}
		}
		
		// With no AMF list built, null is returned.
		if (amfList != null)
			buff = amfList.serialize(0);
		
		return buff;
	}
	
	public int getCursorType()
	{
		return this.cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads the audio track's sample info through metaFileStream; needs an open container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int audioTrackIndex)
	{
		PlayReadySampleInfo prm = null;
		
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(audioTrackIndex);
			if (trak != null)
			{
				prm = trak.getPlayReadySampleInfo(this.metaFileStream, 0);
			}
		}
		
		return prm;
	}
	
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int videoTrackIndex)
	{
		PlayReadySampleInfo prm = null;
		
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(videoTrackIndex);
			if (trak != null)
			{
				prm = trak.getPlayReadySampleInfo(this.metaFileStream, 0);
			}
		}
		
		return prm;
	}

	/**
	 * Needs an open container; returns null when it has no moov atom.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo prm = null;

		if (this.container.getMoovAtom() != null)
		{
			prm = this.container.getMoovAtom().getPlayReadyInfo();
		}
		
		return prm;
	}

    /**
     * Reads the caption language and file-name parameters from the parsed query map. Languages are
     * lowercased before parsing. When parsing fails, no language field is set, since all three
     * setters run only after it succeeds.
     */
    private final TimedTextRequest buildCaptionRequest(Map<String, String> queryMap) 
    {
    	TimedTextRequest request = new TimedTextRequest();

		String languageRequestMultiParam = queryMap.get(this.captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(languageRequestMultiParam)) {
			languageRequestMultiParam = languageRequestMultiParam.toLowerCase();
			
			try {
				List languages = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestMultiParam);
				request.setLanguageURLRequestName(this.captionLanguageQueryParameter);
				request.setLanguageRequestStr(languageRequestMultiParam);
				request.setLanguageIDs(languages);
			}
			catch(Exception e) {}

		}
		
		String fileName = queryMap.get(this.captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(fileName)) {
			request.setFilenameQueryParam(this.captionFilenameQueryParameter);
			request.setFilename(fileName);
		}
		
		return request;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	public int getVideoCodec()
	{
		return this.videoCodec;
	}
	
	public int getAudioCodec()
	{
		return this.audioCodec;
	}
}
