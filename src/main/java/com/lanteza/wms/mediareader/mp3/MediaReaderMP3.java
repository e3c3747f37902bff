/*
 * Reads an MP3 file frame by frame and turns each frame into an audio message, either written
 * straight to an output stream in a chunked wire format or collected as AMFPacket objects.
 * setMediaReaderItem and setProperties come first, then init builds a read-ahead file reader, and
 * open starts a Bitstream decoder over it; readMetadata then takes frequency, frame size, channels
 * and duration from the first frame, plus ID3 tags, into serialized AMF metadata. seek maps a
 * millisecond timecode to a byte offset and sample count by proportion, and writePackets advances
 * currentSample frame by frame, deriving each timecode from the running sample count. A lock
 * shared with the stream, when one exists, guards decoder and position state across these calls.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads after its estimated byte offset when it searches for the next
	 * frame header.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;

	/**
	 * Defaults to a private monitor; init swaps in the stream object itself so reader and stream
	 * code synchronize on the same monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.regionMatches("", -5 - -47);
	protected String mediaReaderExt = Base64.lastIndexOf(60 + 43, "");
	protected byte[] syncHeader = null;
	protected byte[] packetHeader = null;
	protected byte[] workBuffer = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet computed, which makes getDuration scan the file itself; close puts it back
	 * to -1, and readMetadata sets 0 or more.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.lastIndexOf(1152 / 188, "");
	/**
	 * Count of audio samples already written; writePackets advances it by samplesPerFrame per
	 * frame and every output timecode is derived from it.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Half the read-ahead size by default; setProperties recomputes it from the configured size
	 * before applying its own override.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.regionMatches("", 953 / 165);
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header h = null;
	/**
	 * Keyed by ID3 picture type, so a later picture of the same type replaces an earlier one.
	 */
	protected Map<Integer,ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer,ID3V2FrameAttachedPicture>();
	
	/**
	 * The buffers are sized for the largest header written: workBuffer holds 1 + 3 + 3 + 1 + 4 =
	 * 12 bytes of chunk header, syncHeader the 4-byte MPEG frame header, packetHeader the single
	 * audio-format byte that readMetadata later recomputes.
	 */
	public MediaReaderMP3()
	{
		super();
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte) 0x2f;
	}
	
	/**
	 * Each property falls back to the field's current value, except the first flag, which falls
	 * back to false. Call this before init, because init passes the read-ahead sizes and reader
	 * class to the objects it creates.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(JSON.regionMatches("", -64 - -6), false);
		readID3Tags = props.getPropertyBoolean(JSON.regionMatches("", 63 * 41), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(JSON.regionMatches("", 830 / 119), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.lastIndexOf(383 / 102, ""),readAheadSize);
		// The trigger is reset from the new size before its own property is read, so an unset
		// trigger follows the configured size: a size of 32768 gives a trigger of 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.lastIndexOf(-57 - -53, ""),readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(42 + 31, ""),randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(JSON.regionMatches("", 5 * 21), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(JSON.regionMatches("", 11 - 47), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(276 / 64, "")+readAheadSize);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(17 + 40, "")+readAheadTrigger);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(90 - 23, "")+justID3Tags);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 36 - 52)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(731 / 141, "")+readAttachedPictures);		
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(98 + 83, "")+randomAccessReaderClass);		
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem item)
	{
		mediaReaderItem = item;
	}
	

	/**
	 * Needs setMediaReaderItem to have run first, since the extension comes from the item. Creates
	 * the raw reader and wraps it in the scheduled read-ahead wrapper, which open later opens and
	 * hands to the decoder.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String randomAccessReaderClass, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = (stream == null)?lock:(Object)stream;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension,this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Re-opening an open reader closes it first, which also resets the derived fields. Errors from
	 * opening or from readMetadata are logged once and swallowed, so callers see no exception and
	 * must check isOpen or duration.
	 */
	public void open(String mediaId, String playStart)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				
				fileReader.open();
				// The decoder reads through the read-ahead wrapper, so frame reads and
				// getFilePointer calls go through the same position.
				bitstream = new Bitstream(fileReader);
				
				// Cleared on each open so the first failure of this open is logged even if an
				// earlier open already reported one.
				errorReported  = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);

				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
				
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 13 - 45), e);
		
				errorReported  = true;
			}
		}
	}

	/**
	 * The wrapper and the raw reader are closed in separate try blocks so a failure in one still
	 * lets the other close. The audio fields are then zeroed and duration is set to -1, so a later
	 * getDuration rescans the file. The close notification is sent outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(36 + 9, ""));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 3 - -4), e);
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -62 - 14));
						fileStream.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", -46 - 4), e);
				}
				
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				
				duration = -1;
				length = 0;
				bitrate = 0;
			}				
			
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-10 - -57, ""), e);
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}

	/**
	 * Fills the audio fields from the first decoded frame, optionally refines the frame count,
	 * builds the metadata list and the one-byte audio header. It ends by throwing when no positive
	 * duration was found, which open logs.
	 */
	protected void readMetadata()
		throws Exception
	{
		try
		{
			length = fileStream.length();
	
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Audio bytes exclude the leading header area reported by header_pos and the
				// trailing tag area reported by tail_size.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int) streamSize);
				
				// Duration in ms is samples per frame times frame count over frequency: 1152
				// samples, 11484 frames at 44100 Hz gives 1000*1152*11484/44100, rounded to 299990
				// ms.
				if (frequency > 0)
					duration = Math.round(1000 * (double)samplesPerFrame * maxFrames / (double)frequency);
				else
					duration = 0;
				
				// Header mode 3 is the single-channel mode; the stereo, joint-stereo and
				// dual-channel modes all count as two channels.
				switch(h.mode())
				{
					case 3:
						channels = 1;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 0:
						channels = 2;
						break;
				}
				
				layers = h.layer();
	
				// Tags are decoded while the first frame is still open, so metaData is reset and
				// filled with the tag entry before the duration entry below is appended.
				if (readID3Tags)
					decodeID3V2Tags();
					
				bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 723 / 174), e);
			}
			
			errorReported = true;
		}
		
		// For constant-bitrate files, the frame count is re-estimated from measured frame sizes:
		// up to calculateMoreAccurateFrameWindow + 1 frames are read from the start, and the bytes
		// consumed between header reads are averaged.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();

				long filepos = -1;
				int framecount = 0;
				int totalbytes = 0;
				while (true)
				{
					// On the first pass filepos is still -1, so only the reads that follow a
					// recorded start position add a frame size.
					if (filepos > 0)
					{
						int byteDiff = (int)(fileReader.getFilePointer() - filepos);
						totalbytes += byteDiff;
						framecount++;
						
						if (framecount > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filepos = fileReader.getFilePointer();
	
					if (bitstream.readFrame() != null)
					{
						bitstream.closeFrame();
					}
					else
					{
						break;
					}
				}
				
				if (framecount > 0)
				{
					double avgFrameSize = (double)totalbytes / framecount;
					if (avgFrameSize>0)
					{
						// Example: 4,800,000 audio bytes with an average of 417.8 bytes per frame
						// gives 11489 frames, and the duration is recomputed from that count.
						maxFrames = (int) Math.round((double)streamSize / avgFrameSize);
						
						if (frequency > 0)
						{
							duration = Math.round(1000 * (double)samplesPerFrame * maxFrames / (double)frequency);
						}
						
					}
				}
			}
			catch(Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 1231 / 178), e);
				}
				
				errorReported = true;
			}
		}
		
		// Metadata is added only when a duration exists. It is an AMF list of a name item followed
		// by an object holding the duration in seconds, a fixed string, the frequency and a rate.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj amfObj = new AMFDataObj();
			double durationd = ((double)duration / 1000.0);
			amfObj.put(JSON.regionMatches("", 4 - -27), new AMFDataItem(durationd));
			amfObj.put(JSON.regionMatches("", 125 - 52), new AMFDataItem(JSON.regionMatches("", 15 * 27)));
			if (frequency > 0)
				amfObj.put(Base64.lastIndexOf(41 - -41, ""), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				amfObj.put(Base64.lastIndexOf(629 / 163, ""), new AMFDataItem((streamSize * 1000) / (duration * 1024)));
	
			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(JSON.regionMatches("", 9 + 65)));
			amfList.add(amfObj);
			byte[] data = amfList.serialize();
			metaData.add(ByteBuffer.wrap(data));
		}
		
		try
		{
			// The decoder goes back to the start so playback begins at the first frame, not after
			// the frames read for metadata.
			bitstream.rewind();
			
			// The low bit carries channels minus one and bits 2-3 a rate class picked by frequency
			// thresholds: stereo at 44100 Hz gives 0x22 + 1 = 0x23, then OR 0x0c gives 0x2f; mono
			// at 22050 Hz gives 0x22 OR 0x08 = 0x2a.
			packetHeader[0] = (byte) 0x22;
			packetHeader[0] += (channels - 1);
			if (frequency >= 32000)
			{
				packetHeader[0] |= 0x0c;
			}
			else if (frequency >= 22050)
			{
				packetHeader[0] |= 0x08;
			}
			else if (frequency >= 11025)
			{
				packetHeader[0] |= 0x04;
			}
			
			// For a capable client the byte is fixed at 0x2e whatever the frequency, with only the
			// low bit set for two or more channels, giving 0x2f.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte) 0x2e;
				if (channels >= 2)
				{
					packetHeader[0] |= 1;
				}
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(51 + 125, ""), e);
			}
		
			errorReported = true;
		}
		
		// Reached after all catches, so any path that left duration at 0 or -1 ends in this
		// exception, and open catches and logs it.
		if (duration <= 0)
			throw new Exception(Base64.lastIndexOf(21 - 7, "")+mediaName);
	}
	
	/**
	 * True only with both a stream and a client, and only when client.testFlashVersion, given an
	 * empty version array, returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int fmlvmin[] = {};
				int fmlvres = client.testFlashVersion(fmlvmin);
				return fmlvres >= 0;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Parses tags through its own reader so the playback reader's position is left alone. Each
	 * ID3v2 frame, and each of the seven ID3v1 fields, is handled in its own try block so one bad
	 * entry does not stop the rest. Values go into one AMF object under either the raw key or a
	 * name mapped through the virtual host's tag map.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader br = null;
		try
		{
			br = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension,stream);
			br.open();
			int numberOfMetaDataEntries = 0;
			AMFDataObj amfObj = new AMFDataObj();

			MP3File mp3File = new MP3File(br, false);
			if (mp3File != null)
			{
				Map<String, Map<String, String>> mp3TagsMap;
				// Without a stream there is no virtual host, so an empty map is used and every tag
				// keeps its own identifier as key.
				if (stream != null)
					mp3TagsMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagsMap = new HashMap<String, Map<String, String>>();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator frames = mp3File.getID3v2Tag().iterator();
					while (frames.hasNext())
					{
						String key = JSON.regionMatches("", 1008 / 233);
						String value = JSON.regionMatches("", 965 / 223);
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) frames.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
	
								key = frame.getIdentifier();
								String metaKey = key;
	
								// only the first four characters identify the frame type
								if (metaKey.length() > 4)
									metaKey = metaKey.substring(0, 4);
	
								value = body.getBriefDescription();
								
								if (value != null)
								{
									if (readAttachedPictures)
									{
										if (metaKey.equals(JSON.regionMatches("", 14 - 16)))
										{
											// Defaults used when the frame body lacks the field:
											// encoding 0 and picture type 0x10. Field read errors
											// are swallowed, and a picture is stored only if its
											// byte data was found.
											int textEncoding = 0x00;
											int pictureType = 0x10;
											String mimeType = null;
											String description = null;
											byte[] picture = null;
											try
											{
												Object o = body.getObject(Base64.lastIndexOf(103 - 8, ""));
												if (o != null)
													textEncoding = ((Long)o).intValue();
												o = body.getObject(JSON.regionMatches("", 51 * 47));
												if (o != null)
													pictureType = ((Long)o).intValue();
												mimeType = (String)(body.getObject(Base64.lastIndexOf(31 * 59, "")));
												description = (String)(body.getObject(Base64.lastIndexOf(102 - 77, "")));
												picture = (byte[])(body.getObject(Base64.lastIndexOf(2 - 43, "")));
											}
											catch(Exception e) {}
											if (picture != null)
											{
												ID3V2FrameAttachedPicture am = new ID3V2FrameAttachedPicture();
												am.setTextEncoding(textEncoding);
												am.setPictureType(pictureType);
												am.setPictureData(picture);
												if (mimeType != null)
													am.setMimeType(mimeType);
												if (description != null)
													am.setDescription(description);
												
												attachedPictures.put(new Integer(pictureType), am);
											}
										}
									}
									
									// A mapped entry renames the key only when the map holds a
									// name under the lookup key; otherwise the frame identifier is
									// kept.
									Map<String, String> map = mp3TagsMap.get(metaKey);
									if (map != null)
									{
										String mappedKey = map.get(JSON.regionMatches("", 62 - 26));
										if (mappedKey != null)
										{
											amfObj.put(mappedKey, new AMFDataItem(value));
										}
										else
										{
											amfObj.put(key, new AMFDataItem(value));
										}
	
									}
									else
									{
										amfObj.put(key, new AMFDataItem(value));
									}
	
									numberOfMetaDataEntries++;
								}
							}
						}
						catch (UnsupportedOperationException uoe)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 52 + 25) + key + Base64.lastIndexOf(110 - 27, "") + value + JSON.regionMatches("", 59 - 39) + uoe.toString(), uoe);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(59 * 55, "") + key + Base64.lastIndexOf(21 - -47, "") + value + Base64.lastIndexOf(62 + 127, ""), e);
						}
					}
				}
				
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();
					
					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							String key = JSON.regionMatches("", 26 + 52);
							String value = id3v1Tag.getSongTitle();
	
							// Unlike the ID3v2 branch, a present map entry is used without
							// checking that the mapped name exists.
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(Base64.lastIndexOf(55 * 17, "")), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 5 * 23) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 31 * 11), e);
					}
	
					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							String key = Base64.lastIndexOf(37 * 11, "");
							String value = id3v1Tag.getLeadArtist();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(JSON.regionMatches("", -41 - 7)), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 13 - 40) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 61 * 23), e);
					}
	
					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							String key = Base64.lastIndexOf(-29 - -43, "");
							String value = id3v1Tag.getAlbumTitle();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(Base64.lastIndexOf(876 / 183, "")), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 114 + 23) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 23 * 53), e);
					}
	
					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							String key = JSON.regionMatches("", 958 / 181);
							String value = id3v1Tag.getYearReleased();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(JSON.regionMatches("", 123 + 84)), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 395 / 57) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(63 * 33, ""), e);
					}
	
					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							String key = Base64.lastIndexOf(624 / 132, "");
							String value = id3v1Tag.getSongComment();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(Base64.lastIndexOf(801 / 118, "")), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(54 - 29, "") + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 10 + 36), e);
					}
	
					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							String key = Base64.lastIndexOf(191 / 61, "");
							String value = id3v1Tag.getSongGenre();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(JSON.regionMatches("", 99 - 75)), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 36 - -58) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(56 + 74, ""), e);
					}
	
					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String key = Base64.lastIndexOf(1095 / 211, "");
							String value = id3v1Tag.getTrackNumberOnAlbum();
	
							Map<String, String> map = mp3TagsMap.get(key);
							if (map != null)
								amfObj.put(map.get(Base64.lastIndexOf(56 - 50, "")), new AMFDataItem(value));
							else
								amfObj.put(key, new AMFDataItem(value));
	
							numberOfMetaDataEntries++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 893 / 171) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 1141 / 184), e);
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Resets any list from an earlier open; readMetadata appends the duration entry after
			// this method returns, so the tag entry comes first.
			metaData = null;
			
			if (numberOfMetaDataEntries > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if (logger != null)
				{
					// Logs each stored key and value only when debug logging is on, walking the
					// object by index up to the entry count.
					for (int i = 0; i < numberOfMetaDataEntries; i++)
					{
						String key = amfObj.getKey(i);
						AMFDataItem item = (AMFDataItem)amfObj.get(key);
						logger.debug(JSON.regionMatches("", 45 - 23) + key + "" + item.toString());
					}
				}
	
				// Same AMF shape as the duration entry: a name item followed by the object of tag
				// values, serialized and wrapped in a ByteBuffer.
				AMFDataList amfList = new AMFDataList();
				amfList.add(new AMFDataItem(JSON.regionMatches("", 115 - 107)));
				amfList.add(amfObj);
				byte[] data = amfList.serialize();
	
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(33 * 29, ""), e);
		}
		
		// The tag reader is closed here after both the success and failure paths.
		try
		{
			if (br != null)
				br.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(50 + 38, ""), e);
		}
	}
	
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Does nothing before open or after close, since bitstream is null then.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Integer ms from a sample count, computed from the total each time so frame deltas never
	 * accumulate rounding: 1152 samples at 44100 Hz give 26 ms, 2304 give 52. Callers keep
	 * frequency above zero by first checking duration.
	 */
	protected long sample2TC(long sample)
	{
		return sample * 1000 / frequency;
	}
	
	/**
	 * Same conversion on a 90000 Hz clock: 1152 samples at 44100 Hz give 2351.
	 */
	protected long sample290(long sample)
	{
		return sample * 90000 / frequency;
	}
	
	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return tc * frequency / 1000;
	}
	
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}

	/**
	 * Timecode is clamped to 0..duration, then scaled to a byte offset within the audio bytes, and
	 * the next frame header found there becomes the seek position. The sample position is scaled
	 * the same way. When no position is found, or duration is unknown, the result points at the
	 * first audio byte with sample 0.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		PlaylistSeekResult seekResult = null;

		if (timecode <= 0)
			timecode = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			// adjust timecode
			if (timecode > duration) // past end
				timecode = duration;
			
			long headerPos = this.headerOffset;
	
			long totalSize = streamSize;
	
			long seekPosition = -1;
			long samplePosition = 0;
			IRandomAccessReader testReader = null;
	
			if (timecode <= 0)
			{
				seekPosition = headerPos;
				samplePosition = 0;
			}
			else
			{
				// approx position in the file
				long guessSeekPosition = headerPos + (totalSize * timecode) / duration;
	
				if (guessSeekPosition >= headerPos + totalSize) // past the end of the stream, seek to the last sample
				{
					seekPosition = headerPos + totalSize;
					samplePosition = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// look for the next header
						// create a reader so we don't mess up the stream
	
						testReader = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension,stream);
						testReader.open();
	
						long readRange = SYNCBLOCKSIZE;
	
						// Near the file end the window shrinks to what remains, after first
						// stepping back one average frame so a whole header can still fall inside
						// it; 256 bytes is used when the frame count is unknown.
						if ((guessSeekPosition + readRange) > testReader.length())
						{
							long frameSize = 256;
							if (maxFrames > 0)
								frameSize = streamSize / maxFrames;
	
							if (frameSize > 0 && frameSize < guessSeekPosition)
								guessSeekPosition -= frameSize;
	
							readRange = testReader.length() - guessSeekPosition;
						}
	
						// we assume that the header is within the next block
						testReader.seek(guessSeekPosition);
						byte[] buffer = new byte[(int) readRange];
						touchClient();
						testReader.read(buffer, 0, buffer.length);
						touchClient();
	
						// search for the next header
						// Try to decode a frame
						int headerOffset = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						touchClient();
						if (headerOffset >= 0)
						{
							seekPosition = guessSeekPosition + headerOffset;
							// Samples scale like bytes: 11484 frames of 1152 samples at 60,000 of
							// 300,000 ms gives 2,645,913 samples, reported as 59,998 ms.
							samplePosition = maxFrames * samplesPerFrame * timecode / duration;
						}
						else
						{
							// No header in the window: past 95% of the duration the seek goes to
							// the end, otherwise seekPosition stays -1 and the start-of-file
							// result below is used.
							double percentOfDuration = timecode * 100.0 / duration;
							if (percentOfDuration > 95.0)
							{ 
								seekPosition = headerPos + totalSize;
								samplePosition = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}
	
			try
			{
				if (testReader != null)
					testReader.close();
			}
			catch (Exception e)
			{
			}
	
			if (seekPosition >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				seekResult.setResults(new MP3StreamPosition(seekPosition, samplePosition), sample2TC(samplePosition), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}	
	
	/**
	 * Captures the running sample count and the wrapper's file pointer so setStreamPosition can
	 * later restore both.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();

		try
		{
			pos.setSample(currentSample);
			if (fileReader != null)
				pos.setFilePos(fileReader.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 1375 / 206), e);
		}

		return pos;
	}

	/**
	 * The position must be an MP3StreamPosition, as built by getStreamPosition or seek; the file
	 * pointer is moved first, then the sample count restored.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		MP3StreamPosition pos = (MP3StreamPosition) position;
		try
		{
			if (fileReader != null)
				fileReader.seek(pos.getFilePos());
			currentSample = pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 59 - 6), e);
		}
	}	
	
	/**
	 * Returns 0 without writing anything.
	 */
	public int rewriteLastPacket(int streamId, long startTC, boolean clearAll, IMediaStream sourceStream, OutputStream outputStream, AMFObj packetObj, PlaylistCursor cursor, long[] outputTotals, FastPlaySettings fastPlaySettings) {
		return 0;
	}
	

	public void startPlayback()
	{
		
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj videoObj, AMFObj audioObj, AMFObj audioObj2, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTotals, FastPlaySettings fastPlaySettings, boolean setAbsTC) {
		return 0;
	}


	/**
	 * Reads frames from the current position and writes each as an audio message of type 8, until
	 * the cursor asks to stop, the decoder runs out, or the target timecode is reached. A max
	 * timecode of 0 means one frame per call. Returns bytes written, also added to
	 * outputTotals[0], while outputTotals[1] counts messages.
	 */
	public int writePackets(IMediaStream sourceStream, OutputStream outputStream, AMFObj packetObj, AMFObj audioObj, AMFObj audioObj2, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTotals, FastPlaySettings fastPlaySettings, boolean setAbsTC)
	{
		int totalSize = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		// A positive duration implies a positive frequency, so the sample2TC divisions below
		// cannot divide by zero.
		if (duration<=0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}

		int packetCount = 0;

		long writeToTC = writeControl.getMaxTC();
		
		long lastTC = cursor.getLastAudioTC();
		long sample = currentSample;
				
		try
		{
			Header h = null;
			while (true)
			{
				h = bitstream.readFrame();
				
				if (h == null)
					break;
				
				synchronized(lock)
				{
					
					if (cursor.isBreakLoop())
						break;

					boolean sendAbsTC = cursor.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						int muxId = IFasterByteArrayOutputStream.getProtocol(outputStream);
						int streamID = packetObj.getId();
						int src = this.stream.getSrc();
						int messageType = 8;
						// framesize excludes the 4-byte frame header, which goes out separately
						// from syncHeader, so the message is frame bytes + 4 + the 1 packetHeader
						// byte.
						int msgSize = bitstream.framesize + 5;
						boolean isNew = packetObj.isNew();
						boolean doAbsTC = isNew | sendAbsTC;
						packetObj.setNew(false);

						long outputTC = 0;
						// An absolute timecode is sent once, then the flag is cleared; frames
						// whose absolute time would fall before zero are dropped.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							outputTC = sample2TC(sample) + cursor.getStartTCOffset();
							
							if (outputTC < 0) // skip before absolute 0
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Relative timecode is the gap between this frame's start and the
							// previous end, and lastTC += outputTC makes lastTC that start: deltas
							// run 26, 26, 26, 26 ms and so on at 44100 Hz, with an occasional 27.
							outputTC = sample2TC(sample) - lastTC;
						}
						
						lastTC += outputTC;
						
						sample += samplesPerFrame;
						
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTC);
						
						currentSample = sample;
						results.setLastTC(lastTC);
						results.incAudioPackets();
						
						packetCount++;
						
						// set when the timecode needs the extended 4-byte field
						int headerTC = 0;
						
						// The timecode is zeroed only in the bytes written; cursor and results
						// above already hold the computed value.
						if (setAbsTC)
							outputTC = 0;

						// Protocol 4 takes the session's framing: start marker, header, then the
						// frame in chunks of the configured size, then stop marker. No
						// continuation headers are written between chunks on this path.
						if (muxId == 4)
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = streamID;
							wowzHeader.timecode = outputTC;
							wowzHeader.isTimecodeAbs = doAbsTC;
							wowzHeader.size = msgSize;
							wowzHeader.type = messageType;
							wowzHeader.src = src;
							wowzHeader.updateFlags();

							packetObj.setSize(msgSize);
							packetObj.setType(messageType);
							packetObj.setTimecode(outputTC);
							packetObj.setLastSentAbsTimecode(isNew);
							packetObj.setSrc(src);

							totalSize += wowzSession.sendStart(outputStream);
							totalSize += wowzSession.writeHeader(outputStream, wowzHeader);
							h.getSyncHeader(syncHeader);
							outputStream.write(packetHeader, 0, 1);
							totalSize++;

							outputStream.write(syncHeader, 0, 4);
							totalSize += 4;

							outputTotals[1]++;
						
							if (msgSize > 0)
							{
								int remainingArrayBytes = bitstream.framesize;
								int arrayPtr = 0;

								do
								{
									int chunkSize = cursor.getWriteControl().getChunkSize();
									if (chunkSize > remainingArrayBytes - arrayPtr)
										chunkSize = remainingArrayBytes - arrayPtr;
								
									try
									{
										outputStream.write(bitstream.frame_bytes, arrayPtr, chunkSize);
										totalSize += chunkSize;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
												JSON.regionMatches("", 585 / 143) + arrayPtr + "" + chunkSize
														+ JSON.regionMatches("", 7 * 13), e);
									}

									arrayPtr += chunkSize;
								}
								while (arrayPtr != remainingArrayBytes);
								
							}

							totalSize += wowzSession.sendStop(outputStream);
						}
						else
						{
							// Otherwise a chunk header is built in workBuffer: id byte, 3-byte
							// timecode, 3-byte size, type, then a 4-byte little-endian source for
							// new or absolute packets or when the source changed. That makes 8 or
							// 12 bytes.
							int workBufferPtr = 0;
							
							workBuffer[workBufferPtr++] = (byte) (0xff & streamID);
							// Timecodes of 0xffffff or more put 0xffffff in the 3-byte field, and
							// the full 4-byte value follows the header and every continuation
							// header.
							if (outputTC >= 0xffffff)
							{
								workBuffer[workBufferPtr++] = (byte) 0xff;
								workBuffer[workBufferPtr++] = (byte) 0xff;
								workBuffer[workBufferPtr++] = (byte) 0xff;
								headerTC = 1;
							}
							else
							{
								workBuffer[workBufferPtr++] = (byte) (0xff & (outputTC >> 16));
								workBuffer[workBufferPtr++] = (byte) (0xff & (outputTC >> 8));
								workBuffer[workBufferPtr++] = (byte) (0xff & outputTC);
						
							}

							workBuffer[workBufferPtr++] = (byte) (0xff & (msgSize >> 16));
							workBuffer[workBufferPtr++] = (byte) (0xff & (msgSize >> 8));
							workBuffer[workBufferPtr++] = (byte) (0xff & (msgSize));
							workBuffer[workBufferPtr++] = (byte) messageType;

							packetObj.setSize(msgSize);
							packetObj.setType(messageType);
							packetObj.setTimecode(outputTC);

							if (doAbsTC || (packetObj.getSrc() != src))
							{
								workBuffer[workBufferPtr++] = (byte) (0xff & src);
								workBuffer[workBufferPtr++] = (byte) (0xff & (src >> 8));
								workBuffer[workBufferPtr++] = (byte) (0xff & (src >> 16));
								workBuffer[workBufferPtr++] = (byte) (0xff & (src >> 24));
								packetObj.setSrc(src);
							}

							// Ids of 64 or more take a two-byte form: a format byte, then id minus
							// 64. Id 70 writes 0x40 then 6 when the header is 8 bytes.
							if (streamID >= 64)
							{
								byte[] writeBuffer2 = new byte[2];
								// A 12-byte header keeps format bits 0; the shorter 8-byte one,
								// without source, is flagged with 0x40.
								if (workBufferPtr < 12)
									writeBuffer2[0] = 0x40;
								writeBuffer2[1] = (byte) ((streamID - 64) & 0xff);
								outputStream.write(writeBuffer2, 0, 2);
								outputStream.write(workBuffer, 1, workBufferPtr - 1);
								// Two id bytes replace the single byte at workBuffer[0], so one
								// byte more than workBufferPtr is written.
								totalSize += workBufferPtr + 1;
							}
							else
							{
								if (workBufferPtr < 12)
									workBuffer[0] |= 0x40;
								outputStream.write(workBuffer, 0, workBufferPtr);
								totalSize += workBufferPtr;
							}

							if (headerTC == 1)
							{
								workBuffer[0] = (byte) (0xff & (outputTC >> 24));
								workBuffer[1] = (byte) (0xff & (outputTC >> 16));
								workBuffer[2] = (byte) (0xff & (outputTC >> 8));
								workBuffer[3] = (byte) (0xff & outputTC);
								outputStream.write(workBuffer, 0, 4);
								totalSize += 4;
							}

							h.getSyncHeader(syncHeader);
							outputStream.write(packetHeader, 0, 1);
							totalSize++;

							outputStream.write(syncHeader, 0, 4);
							totalSize += 4;

							outputTotals[1]++;
							
							if (msgSize > 0)
							{
								int remainingArrayBytes = bitstream.framesize;
								int bytesWrittenFromFrame = 0;

								int tempStreamID = 0;
								// The first chunk already holds the 5 bytes of packetHeader and
								// sync header, so it carries 5 fewer frame bytes: with 128-byte
								// chunks and a 413-byte frame the pieces are 123, 128, 128 and 34.
								int segmentSize = 5;
								do
								{
									// every chunk after the first starts with a continuation header
									if (segmentSize == 0)
									{
										if (streamID >= 64)
										{
											// Continuation header: format bits 0xC0 with the id,
											// in the two-byte form for ids of 64 or more.
											workBuffer[0] = (byte) 0xC0;
											workBuffer[1] = (byte) ((streamID - 64) & 0xff);
											outputStream.write(workBuffer, 0, 2);
											totalSize += 2;
										}
										else
										{
											workBuffer[0] = (byte) (0xc0 | (byte) (0xff & streamID));
											outputStream.write(workBuffer, 0, 1);
											totalSize += 1;
										}

										if (headerTC == 1)
										{
											workBuffer[0] = (byte) (0xff & (outputTC >> 24));
											workBuffer[1] = (byte) (0xff & (outputTC >> 16));
											workBuffer[2] = (byte) (0xff & (outputTC >> 8));
											workBuffer[3] = (byte) (0xff & outputTC);
											outputStream.write(workBuffer, 0, 4);
											totalSize += 4;
										}

									}

									int chunkSize = cursor.getWriteControl().getChunkSize()
											- segmentSize;
									segmentSize = 0;

									if (chunkSize > remainingArrayBytes - bytesWrittenFromFrame)
										chunkSize = remainingArrayBytes - bytesWrittenFromFrame;

									try
									{
										outputStream.write(bitstream.frame_bytes, bytesWrittenFromFrame, chunkSize);
										totalSize += chunkSize;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-11 - -13, "") + bytesWrittenFromFrame + ""
												+ chunkSize + JSON.regionMatches("", 85 + 37), e);
									}

									bytesWrittenFromFrame += chunkSize;
								}
								while (bytesWrittenFromFrame != remainingArrayBytes);
							}
						}
						
						bitstream.closeFrame();
						
						// A max timecode of 0 stops after the first frame written; otherwise
						// writing stops once the last timecode reaches the target.
						if (writeToTC == 0)
						{
							if (packetCount>0)
								break;
						}
						else if (lastTC >= writeToTC)
							break;
					}
					else
					{
						// A frame with no body bytes ends the call; the error is logged only once
						// per reader.
						if (!bitrateErrorSent)
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
									Base64.lastIndexOf(53 * 59, "") + bitstream.framesize + Base64.lastIndexOf(26 + 49, ""));
						bitrateErrorSent = true;
						break;
					}
				}
			}

			// A null header means the decoder reached the end, which is reported as hitting the
			// end; breaks for the cursor or target timecode leave that unset.
			if (h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(1369 / 209, ""), e);
		}

		results.setTotalSize(totalSize);
		outputTotals[0] += totalSize;

		return totalSize;
	}

	/**
	 * Returns the cached duration when known. Otherwise it repeats readMetadata's first-frame
	 * estimate and optional averaging on its own reader and decoder, leaving the reader's fields
	 * unchanged; failures give 0.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		long rval = 0;
		boolean varBR = false;
		
		int hFrequency = 0;
		int hSamplesPerFrame = 0;
		long hMaxFrames = 0;
		long hStreamSize = 0;
		long hDuration = 0;
		
		Bitstream _bitstream = null;
		IRandomAccessReader testReader = null;
		
		try
		{
			testReader = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension,stream);
			testReader.open();
			
			_bitstream = new Bitstream(testReader);
			
			Header h = _bitstream.readFrame();
			
			if (h!=null)
			{
				hFrequency = h.frequency();
				hSamplesPerFrame = h.samples_per_frame();
				long hHeaderOffset = _bitstream.header_pos();
				long hTailOffset = _bitstream.tail_size();
				long hLength = testReader.length();
				hStreamSize = hLength - hHeaderOffset - hTailOffset;
				varBR = h.vbr();
				hMaxFrames = h.max_number_of_frames((int) hStreamSize);
				if (hFrequency > 0)
					hDuration = Math.round(1000 * (double)hSamplesPerFrame * hMaxFrames / (double)hFrequency);
				else
					hDuration = 0;
				_bitstream.closeFrame();
			}
			
			_bitstream.close();
			
			testReader.close();
			
			rval = hDuration;
		}
		catch(Exception e)
		{
		}
		
		if (calculateMoreAccurateFrameSize && !varBR)
		{
			try
			{
				_bitstream.rewind();

				long filepos = -1;
				int framecount = 0;
				int totalbytes = 0;
				while (true)
				{
					if (filepos > 0)
					{
						int ldiff = (int)(testReader.getFilePointer() - filepos);
						totalbytes += ldiff;
						framecount++;
						
						if (framecount > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filepos = testReader.getFilePointer();
	
					Header h = _bitstream.readFrame();
					if (h != null)
					{
						_bitstream.closeFrame();
					}
					else
					{
						break;
					}
				}
				
				if (framecount > 0)
				{
					double avgFrameSize = (double)totalbytes / framecount;
					if (avgFrameSize>0)
					{
						// Same averaging as readMetadata: a 4,800,000-byte stream at 417.8 bytes
						// per frame gives 11489 frames.
						int maxFrames = (int) Math.round((double)hStreamSize / avgFrameSize);
						
						if (hFrequency > 0)
						{
							hDuration = Math.round(1000 * (double)hSamplesPerFrame * maxFrames / (double)hFrequency);
						}
						
						rval = hDuration;
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		try
		{
			if (testReader != null)
				testReader.close();
		}
		catch(Exception e)
		{
		}

		return rval;
	}
	
	public long getLength()
	{
		return fileStream != null ? fileStream.length() : 0;
	}

	public String getPath()
	{
		return this.fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Returns 0 without writing anything.
	 */
	public int sendZeroLengthPacket(int streamId, int seekType, boolean ft, IMediaStream sourceStream, OutputStream outputStream, AMFObj audioObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTotals, boolean isVideo) {
		return 0;
	}
	
	/**
	 * Same frame walk and timecode rules as the stream-writing writePackets, but each frame
	 * becomes an AMFPacket stamped with its absolute timecode and appended to replicantList.
	 * Totals are added to outputTotals per packet instead of once at the end.
	 */
	public int writePackets(List<AMFPacket> replicantList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTotals, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		if (duration<=0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}

		int packetCount = 0;

		long writeToTC = writeControl.getMaxTC();
		
		long lastTC = cursor.getLastAudioTC();
		long sample = currentSample;
				
		try
		{
			Header h = null;
			while (true)
			{
				h = bitstream.readFrame();
				
				if (h == null)
					break;
				
				synchronized(lock)
				{
					
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						long outputTC = 0;
						
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							outputTC = sample2TC(sample) + cursor.getStartTCOffset();
							
							if (outputTC < 0) // skip before absolute 0
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							outputTC = sample2TC(sample) - lastTC;
						}
						
						lastTC += outputTC;
						
						sample += samplesPerFrame;
						
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTC);
						
						currentSample = sample;
						results.setLastTC(lastTC);
						results.incAudioPackets();
						
						packetCount++;
						
						AMFPacket amfPacket = createPacket(h);
						amfPacket.setAbsTimecode(lastTC);
						replicantList.add(amfPacket);
						
						int size = amfPacket.getSize();
						totalSize += size;
						outputTotals[0] += size;
						outputTotals[1]++;
						
						bitstream.closeFrame();
						
						if (writeToTC == 0)
						{
							if (packetCount>0)
								break;
						}
						else if (lastTC >= writeToTC)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 7 - 38) + bitstream.framesize + JSON.regionMatches("", 61 + 7));
						bitrateErrorSent = true;
						break;
					}
				}
			}

			if (h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(48 - -35, ""), e);
		}

		results.setTotalSize(totalSize);

		return totalSize;
	}


	/**
	 * Packet of type 8 sized framesize + 5: byte 0 holds packetHeader, the frame's 4 sync-header
	 * bytes go at offsets 1-4, and the frame body starts at offset 5. Copy errors are logged and
	 * the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize+4+1);
		try
		{
			amfPacket.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 112 + 80), e);
		}
		return amfPacket;
	}
}
