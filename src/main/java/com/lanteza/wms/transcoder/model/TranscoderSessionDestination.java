/*
 * Keeps one transcoder output rendition of a source stream. It owns the Publisher that republishes
 * encoded frames under the destination stream name, and it rebuilds the onMetadata data message
 * sent with that output. init creates and publishes the Publisher, reset and close re-arm the
 * codec-config flags for a restart, and shutdown unpublishes and drops it. Codec info and source
 * metadata arrive through the update methods, which call updateWaitingOnMetadata to merge them
 * into a pending AMF list; sendOnMetadataUpdate later serializes that list and hands it to the
 * session's data encoder worker. The lock object guards the mutable state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-destination state shared between the transcoder session's workers; each accessor
 * synchronizes on lock, so reads and writes from different threads see a consistent value.
 */
public class TranscoderSessionDestination
{
	/**
	 * Destination name; also the key passed to session.getDataEncoderWorker when metadata is sent,
	 * and the label used in error logs.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	
	/**
	 * Output stream name and extension, split out of the destination's stream name in the
	 * constructor; init later expands the name against the source stream name.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	
	/**
	 * Current output publisher; null before init succeeds and after shutdown.
	 */
	private Publisher publisher = null;
	
	/**
	 * Guards the fields here; getLock exposes it so callers can group several calls under one
	 * hold.
	 */
	private Object lock = new Object();
	
	/**
	 * Latest encoder output codec info, set by the update methods and read when the onMetadata
	 * list is rebuilt.
	 */
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Raw bytes of the last onMetadata packet from the source, parsed again on every rebuild so
	 * each rebuild starts from the source values.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized form of the last list sent, without the prefix item; each rebuild is compared
	 * byte for byte against it so an unchanged list is not queued again.
	 */
	private byte[] lastSentOnMetadata = null;
	/**
	 * List built by updateWaitingOnMetadata and waiting for sendOnMetadataUpdate, which clears it;
	 * absTimecode is the timecode stamped on that packet.
	 */
	private AMFDataList pendingOnMetadata = null;
	private long absTimecode = -1L;
	/**
	 * When true, the next send goes out without the extra item inserted at index 0; set only by a
	 * forced update.
	 */
	private boolean metadataResetPending = false;
	
	/**
	 * True until codec config has gone to the publisher; reset and close set them back to true so
	 * the config is sent again after a restart.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags consumed by the getAndClear methods so an encoder start is logged once.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	/**
	 * Only splits the stream name; no publisher exists until init is called.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		
		// decodeStreamExtension returns a two-element array, name at index 0 and extension at
		// index 1; the second argument is the fallback extension.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.lastIndexOf(94-62,""));
		this.dstStreamName = streamNameAndExt[0];
		this.dstStreamExt = streamNameAndExt[1];

	}

	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Builds and publishes a new Publisher for the source stream, then swaps it in for any
	 * existing one. The slow create and publish steps run outside the lock so other threads are
	 * not held while the stream starts; the lock is taken only to read and write fields.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();			
			// The single variable offered for expansion maps to the source stream name, so the
			// destination name can embed it.
			Map<String, String> envlist = new HashMap<String, String>();
			envlist.put(JSON.regionMatches("", 57-54), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envlist);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.regionMatches("",-64 - -27)+appInstance.getContextStr()+""+stream.getName()+JSON.regionMatches("",1072/157)+dstStreamName);

		Publisher publisher = null;
		try
		{
			// Order matters: extension and stream type are set before createStream, and the stream
			// is flagged as a transcode result and given its tss value before publish makes it
			// visible.
			publisher = Publisher.createInstance(appInstance);
			publisher.setFileExtension(dstStreamExt);
			publisher.setStreamType(appInstance.getStreamType());
			publisher.createStream();
			
			IMediaStream mediaStream = publisher.getStream();
			mediaStream.setTranscodeResult(true);

			byte[] md5hash = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			
			// The hashed key combines extension, output name, the hex form of md5hash and a fixed
			// suffix, so the value depends on the output stream's identity.
			byte[] encKey = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(md5hash)+Base64.lastIndexOf(496-416,"")).getBytes();
			// The shifts add up to multiplying by 16777619 (1+2+16+128+256+2^24), with int
			// overflow wrapping, and each key byte is then XORed in. Starting from
			// Integer.MAX_VALUE, one step gives 0x7EFFFE6D before the XOR; a byte 0x41 then yields
			// 0x7EFFFE2C. Bytes of 0x80 and above are sign-extended by the cast.
			int tls = Integer.MAX_VALUE;
			for(int i=0;i<encKey.length;i++)
				tls=(tls+(tls<<1)+(tls<<4)+(tls<<7)+(tls<<8)+(tls<<24))^(int)encKey[i];
			// Masking clears the sign bit, so the value passed to setTss is never negative.
			tls = (int)(tls&Integer.MAX_VALUE);
			
			((MediaStream)mediaStream).setTss((int)tls);
			
			publisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(mediaStream, 2);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(43 - -35,"")+appInstance.getContextStr()+""+stream.getName()+Base64.lastIndexOf(119+90,"")+dstStreamName+JSON.regionMatches("",620/103),e);
		}
		
		// If createInstance itself threw, the local stays null and the old publisher is kept;
		// otherwise the old one is unpublished and closed before the new one replaces it.
		synchronized(lock)
		{
			if (publisher != null)
			{
				// A failure while closing the old publisher is logged and does not stop the swap.
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("",33*53)+dstStreamName+Base64.lastIndexOf(19*63,""), e);
					}
				}
				this.publisher = publisher;
			}
		}
	}

	/**
	 * Prepares for a restart without tearing down the publisher: codec config will be sent again,
	 * and the output stream's timecodes start over when that stream supports
	 * IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream mediaStream = this.publisher.getStream();
					
					if (mediaStream != null && mediaStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("",-5 - -27)+dstStreamName+Base64.lastIndexOf(680/173,""), e);
				}
			}
		}
	}
	
	/**
	 * Closes the output stream but keeps the publisher reference, so a later init replaces it
	 * through the unpublish-and-close path.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream mediaStream = this.publisher.getStream();
					if (mediaStream != null)
					{
						mediaStream.close();
						mediaStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(694/125,"")+dstStreamName+JSON.regionMatches("",81-4),e);
				}
			}
		}
	}
	
	/**
	 * Final teardown; the field is cleared even when unpublish or close throws, so getPublisher
	 * returns null afterwards.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (this.publisher != null)
			{
				try
				{
					this.publisher.unpublish();
					this.publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("",993/236)+dstStreamName+JSON.regionMatches("",34-17),e);
				}
			}
			this.publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoder's video codec info and then rebuilds; the lock is released between the
	 * two steps and updateWaitingOnMetadata takes it again. With update false, a rebuild is queued
	 * only if its bytes differ from the last sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode,MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfo;
		}
		updateWaitingOnMetadata(absTimecode,false);
	}
	
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		updateWaitingOnMetadata(absTimecode,false);
	}
	
	/**
	 * Stores the source metadata bytes, then rebuilds the outgoing list from them.
	 */
	public void updateOnMetadata(AMFPacket packet, long absTimecode, boolean update)
	{
		synchronized(lock)
		{
			this.onMetadataData = packet.getData();
			// The caller's flag is inverted before it reaches updateWaitingOnMetadata: passing
			// false here forces a queue with metadataResetPending set, while passing true queues
			// only on a change.
			update = !update;
		}
		updateWaitingOnMetadata(absTimecode,update);
	}

	/**
	 * Rebuilds the outgoing onMetadata list from the stored source bytes plus the current codec
	 * and destination settings, and queues it in pendingOnMetadata. Parse failures fall back to a
	 * fresh list, so a list is always built. Video properties and entries are replaced only when
	 * video is not passed through, and audio likewise, so pass-through tracks keep the source
	 * values. The result is queued when update is true or its serialized bytes differ from
	 * lastSentOnMetadata.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean update)
	{
		synchronized(lock)
		{
			AMFDataList dataList = null;
			IAMFDataObj dataObj = null;
			AMFDataArray currentFrame = null;
			if (onMetadataData != null)
			{
				try
				{
					byte[] data = onMetadataData;
					if (data.length > 0)
					{
						int parseStart = 0;
						// A leading zero byte is skipped before parsing.
						if (data[parseStart] == 0)
							parseStart++;
						AMFDataList parsedList = new AMFDataList(data, parseStart, data.length - parseStart);
						
						if (parsedList.size() > 1)
						{
							if (parsedList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								// If the first string matches one fixed key, the name check moves
								// to the next item; at least one item must follow that name.
								int objIndex = 0;
								String str = parsedList.getString(objIndex);
								if (str.equals(JSON.regionMatches("",79-23)))
									objIndex++;
								
								if (parsedList.size() > objIndex + 1)
								{
									if (parsedList.get(objIndex).getType() == AMFData.DATA_TYPE_STRING)
									{
										if (parsedList.getString(objIndex).equalsIgnoreCase(Base64.lastIndexOf(-22 - -24,"")))
										{
											dataList = parsedList;
											if (dataList.size() > 1)
												dataObj = (IAMFDataObj)dataList.get(1);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",110+76)+name+JSON.regionMatches("",-60 - -63),e);
				}
			}
			
			// A missing properties object becomes an empty mixed array, and a missing list becomes
			// a new two-item list holding a default name and that object.
			if (dataObj == null)
				dataObj = new AMFDataMixedArray();
			if (dataList == null)
			{
				dataList = new AMFDataList();
				dataList.add(new AMFDataItem(JSON.regionMatches("",2+109)));
				dataList.add((AMFData)dataObj);
			}
			
			if (dataObj != null)
			{
				try
				{
					// The per-track entry array may arrive as a mixed array; it is copied element
					// by element into a plain AMFDataArray stored on the object, so later code
					// handles only AMFDataArray.
					AMFData currentFrameObj = dataObj.get(JSON.regionMatches("", -61-39));
					if (currentFrameObj instanceof AMFDataMixedArray)
					{
						currentFrame = new AMFDataArray();
						dataObj.put(JSON.regionMatches("", 23*53), currentFrame);
						
						AMFDataMixedArray currentFrameOld = (AMFDataMixedArray)currentFrameObj;
						int pos = currentFrameOld.size();
						for(int i=0;i<pos;i++)
							currentFrame.add(currentFrameOld.get(i));
					}
					else if (currentFrameObj instanceof AMFDataArray)
						currentFrame = (AMFDataArray)currentFrameObj;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",41*23)+name+"",e);
				}
			}

			// Any other type, or no value at all, gets a new empty array so entries can always be
			// appended.
			if (currentFrame == null)
			{
				currentFrame = new AMFDataArray();
				dataObj.put(JSON.regionMatches("", 108+64), currentFrame);
			}

			// Stays -1 unless an H.264 config decodes; it is written to the object only when
			// positive.
			int h264_profile = -1;
			
			// Stale video properties are removed first so source values do not sit beside the
			// encoder's.
			if (!destination.isVideoPassThru())
			{
				dataObj.remove(Base64.lastIndexOf(33*5,""));
				dataObj.remove(JSON.regionMatches("",490/83));
				dataObj.remove(Base64.lastIndexOf(113-75,""));
				dataObj.remove(JSON.regionMatches("",24 - 59));
				dataObj.remove(JSON.regionMatches("",-63 - -20));
				dataObj.remove(JSON.regionMatches("",43*57));
				dataObj.remove(JSON.regionMatches("",10-31));
				dataObj.remove(JSON.regionMatches("",1083/221));
				dataObj.remove(JSON.regionMatches("",418/133));
				dataObj.remove(Base64.lastIndexOf(331/82,""));
				dataObj.remove(JSON.regionMatches("",243));

				// remove the old video entry from the current frames
				if (currentFrame != null)
				{
					// Scans from the end and removes only the last entry whose type field matches,
					// so one video entry is replaced per rebuild; each entry must be an AMFDataObj
					// for the cast.
					for(int i=currentFrame.size()-1; i>=0; i--)
					{
						AMFDataObj data = (AMFDataObj)currentFrame.get(i);
						String currentFrameDataType = data.getString(JSON.regionMatches("",3 - 17));
						if (currentFrameDataType != null && currentFrameDataType.equalsIgnoreCase(Base64.lastIndexOf(1003/146,"")))
						{
							currentFrame.remove(i);
							break;
						}
					}
				}

				// With no codec info yet, the video properties stay removed and no video entry is
				// added.
				if (codecInfoVideo != null)
				{
					int streamWidth = codecInfoVideo.getVideoWidth();
					int streamHeight = codecInfoVideo.getVideoHeight();
					// Stream and frame sizes start from the encoder's video size; the decoded
					// config overrides them only when both width and height are not positive.
					int frameWidth = codecInfoVideo.getVideoWidth();
					int frameHeight = codecInfoVideo.getVideoHeight();
					int displayWidth = codecInfoVideo.getDisplayWidth();
					int displayHeight = codecInfoVideo.getDisplayHeight();
					
					double frameRate = 0;
					
					AMFDataObj meta = new AMFDataObj();
					meta.put(Base64.lastIndexOf(1156/210,""), "");
					
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (codecInfoVideo.getCodecId())
						{
							case 7: // H.264
								try {
									// break it down into parts
									H264CodecConfigParts avcParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (avcParts != null)
									{
										String profileLevelId = avcParts.getProfileLevelIdStr();
										String spropParameterSets = avcParts.getSpropParameterSetsStr();
										meta.put(Base64.lastIndexOf(25*5, ""),profileLevelId);
										meta.put(Base64.lastIndexOf(8-49, ""),spropParameterSets);								
									}
									
									// A decode error is logged, and the entry is still added with
									// whatever was collected before it.
									H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
									
									if (info != null)
									{
										meta.put(JSON.regionMatches("",7*31), info.toString());

										AMFDataArray h264ProfileInfo = new AMFDataArray();
										
										AMFDataObj h264ProfileInfoData = new AMFDataObj();
										h264ProfileInfoData.put(Base64.lastIndexOf(1057/190,""),"");

										h264ProfileInfo.add(h264ProfileInfoData);

										meta.put(JSON.regionMatches("",-7-22), h264ProfileInfo);
										
										h264_profile = info.getProfile();
										if (h264_profile > 0)
											dataObj.put(JSON.regionMatches("",1214/203), new AMFDataItem(h264_profile));
										
										int level = info.getLevel();
										if (level > 0) 
											dataObj.put(JSON.regionMatches("",111 + 94), new AMFDataItem(level));
										
										if (streamWidth <= 0 && streamHeight <= 0)
										{
											streamWidth = info.displayWidth;
											streamHeight = info.displayHeight;
											frameWidth = info.width;
											frameHeight = info.height;
											displayWidth = info.displayWidth;
											displayHeight = info.displayHeight;
										}
										frameRate = info.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",53 - -11)+name+JSON.regionMatches("",99-63),e);
								}
								break;
							case 12: // H.265
								try {
									H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
									H265CodecConfigInfo info = H265Utils.decodeHVCC(codecConfig);
									if (info != null)
									{
										meta.put(JSON.regionMatches("",119+16),info.toString());
										
										AMFDataArray h265ProfileInfo = new AMFDataArray();
										
										AMFDataObj h265ProfileInfoData = new AMFDataObj();
										h265ProfileInfoData.put(JSON.regionMatches("",-40 - 8), "");

										h265ProfileInfo.add(h265ProfileInfoData);

										meta.put(Base64.lastIndexOf(1272/247,""), h265ProfileInfo);

										if (streamWidth <= 0 && streamHeight <= 0)
										{
											streamWidth = info.getDisplayWidth();
											streamHeight = info.getDisplayHeight();
											frameWidth = info.getFrameWidth();
											frameHeight = info.getFrameHeight();
											displayWidth = info.getDisplayWidth();
											displayHeight = info.getDisplayHeight();
										}
										frameRate = info.getFrameRate();
									}									
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(456/137,"")+name+JSON.regionMatches("",-20-1),e);
								}
								break;
						}
					}
					
					dataObj.put(JSON.regionMatches("", 51*7), FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId()));

					// Sizes are written only when both are positive, so a zero size from both
					// encoder and config leaves them out.
					if (streamWidth > 0 && streamHeight > 0)
					{
						dataObj.put(JSON.regionMatches("", 1116/226), new AMFDataItem(streamWidth));
						dataObj.put(Base64.lastIndexOf(97-35,""), new AMFDataItem(streamHeight));
						
						dataObj.put(JSON.regionMatches("", 13*59), new AMFDataItem(frameWidth));
						dataObj.put(Base64.lastIndexOf(105+92,""), new AMFDataItem(frameHeight));

						dataObj.put(JSON.regionMatches("", 33*59), new AMFDataItem(displayWidth));
						dataObj.put(Base64.lastIndexOf(1306/236,""), new AMFDataItem(displayHeight));
					
					}

					if (frameRate > 0)
						dataObj.put(Base64.lastIndexOf(7-36,""), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo != null)
					{
						int dataRate = destinationVideo.getBitrate();

						// Bitrate is divided by 1024 with integer division; for example 2,000,000
						// becomes 1953.
						if (dataRate > 0)
							dataObj.put(Base64.lastIndexOf(158/39,""), new AMFDataItem(dataRate/1024));						
					}

					// add the new video entry to the current frames
					currentFrame.add(meta);
				}
			}

			// Same pattern as video: remove stale audio properties and the last audio entry, then
			// add fresh ones if codec info exists.
			if (!destination.isAudioPassThru())
			{
				dataObj.remove(Base64.lastIndexOf(62 - -51,""));
				dataObj.remove(Base64.lastIndexOf(53 - -56,""));
				dataObj.remove(Base64.lastIndexOf(53-3,""));
				dataObj.remove(Base64.lastIndexOf(28+58,""));
				
				// remove the old audio entry from the current frames
				if (currentFrame != null)
				{
					for(int i=currentFrame.size()-1; i>=0; i--)
					{
						AMFDataObj data = (AMFDataObj)currentFrame.get(i);
						String currentFrameDataType = data.getString(JSON.regionMatches("",361/120));

						if (currentFrameDataType != null && currentFrameDataType.equalsIgnoreCase(JSON.regionMatches("",45*13)))
						{
							currentFrame.remove(i);
							break;
						}
					}
				}	

				
				if (codecInfoAudio != null)
				{
					AMFDataObj meta = new AMFDataObj();
					meta.put(Base64.lastIndexOf(24-52,""), "");
					
					int audioChannels = codecInfoAudio.getAudioChannels();
					int audioSampleRate = codecInfoAudio.getAudioSampleFrequency();
					// The entry's sample rate is the encoder's value, recorded before an AAC
					// decode can change audioSampleRate.
					meta.put(Base64.lastIndexOf(60-18,""), new AMFDataItem(audioSampleRate));
					
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
						// The codec config is stored as a hex string.
						meta.put(JSON.regionMatches("",-51 - 19), BufferUtils.encodeHexString(codecConfig));
						
						switch (codecInfoAudio.getCodecId())
						{
							case 10: // AAC
								try
								{
									// For AAC, the decoded config's channel count and sample rate
									// replace the encoder's values in the top-level properties.
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if (frame != null)
									{
										meta.put(Base64.lastIndexOf(100-5,""), frame.toString());
										audioChannels = frame.getChannels();
										audioSampleRate = frame.getSampleRate();

										AMFDataArray aacProfileInfo = new AMFDataArray();
										AMFDataObj aacProfileInfoData = new AMFDataObj();
										aacProfileInfoData.put(Base64.lastIndexOf(300/50,""),"");
										
										aacProfileInfo.add(aacProfileInfoData);

										meta.put(JSON.regionMatches("", 19*9), aacProfileInfo);										
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(53*13,"")+name+JSON.regionMatches("",14-11),e);
								}
								break;
						}
					}
					
					String codecName = FLVUtils.audioCodecToMetaDataString(codecInfoAudio.getCodecId());
					
					// Channels, sample rate and codec name are written even when zero.
					dataObj.put(Base64.lastIndexOf(967/220,""), new AMFDataItem(audioChannels));
					
					dataObj.put(JSON.regionMatches("",-43 - -2), new AMFDataItem(audioSampleRate));
					
					dataObj.put(Base64.lastIndexOf(55 - -28,""), new AMFDataItem(codecName));
					
					TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
					if (destinationAudio != null)
					{
						int dataRate = destinationAudio.getBitrate();
						if (dataRate > 0)
							dataObj.put(Base64.lastIndexOf(-25 - -21,""), new AMFDataItem(dataRate/1024));						
					}
					
					// add the new audio entry to the current frames
					currentFrame.add(meta);

				}
			}
			
			// Optional summary of the destination's transcoder settings, added only when the live
			// stream transcoder asks for it; it is built from configuration, so pass-through
			// tracks appear too.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfo = new AMFDataObj();
				
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					if (destinationAudio.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf(5*5,""),"");
					else
						transcoderInfo.put(Base64.lastIndexOf(768/171,""),FLVUtils.audioCodecToString(destinationAudio.getCodec()));
					if (destinationAudio.getBitrateStr() != null)
						transcoderInfo.put(Base64.lastIndexOf(450/109,""),destinationAudio.getBitrateStr());
					else
						transcoderInfo.put(Base64.lastIndexOf(19*23,""),destinationAudio.getBitrate());
					// The encoding-parameter flag is true when any custom parameters are set.
					if (!destinationAudio.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf(498/124,""),destinationAudio.getEncodingParameters().size() > 0);
				}
				
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					if (destinationVideo.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf(94+66,""),"");
					else
						transcoderInfo.put(JSON.regionMatches("", 51*39) ,FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					if (destinationVideo.getBitrateStr() != null)
						transcoderInfo.put(Base64.lastIndexOf(493/79,""),destinationVideo.getBitrateStr());
					else
						transcoderInfo.put(JSON.regionMatches("",-11-25),destinationVideo.getBitrate());
					if (!destinationVideo.isPassThrough())
					{
						transcoderInfo.put(Base64.lastIndexOf(543/84,""),TranscoderStreamUtils.videoEncoderImplementationIdToString(destinationVideo.getCodec(),destinationVideo.getImplementation()));
						transcoderInfo.put(JSON.regionMatches("",48-30),destinationVideo.getProfile().toUpperCase());
						transcoderInfo.put(Base64.lastIndexOf(51*11,""),TranscoderStreamUtils.frameSizeFitModeToString(destinationVideo.getFrameSizeFitMode()));
						transcoderInfo.put(Base64.lastIndexOf(6+111,""),destinationVideo.getFrameSizeWidth());
						transcoderInfo.put(Base64.lastIndexOf(33*25,""),destinationVideo.getFrameSizeHeight());
						transcoderInfo.put(Base64.lastIndexOf(17*59,""),destinationVideo.isKeyFrameIntervalFollowSource());
						// The interval value is written only when the keyframe interval does not
						// follow the source.
						if (!destinationVideo.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(JSON.regionMatches("",88+15),destinationVideo.getKeyFrameIntervalInterval());
						transcoderInfo.put(Base64.lastIndexOf(-7+35,""),destinationVideo.getEncodingParameters().size() > 0);
					}
				}
				
				// An empty summary, with neither audio nor video settings, is not added.
				if (transcoderInfo.size() > 0)
					dataObj.put(JSON.regionMatches("", -48 - -26), transcoderInfo);
			}

			byte[] data = null;
			try
			{
				// A serialization failure leaves data null, and nothing is queued.
				data = dataList.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",9 - -53)+name+JSON.regionMatches("",9-52),e);
			}
			if (data != null)
			{
				// Compares against the same unprefixed form that sendOnMetadataUpdate stores, so
				// identical rebuilds are dropped. A newer rebuild overwrites a pending one not yet
				// sent, along with its timecode.
				if (update || !Arrays.equals(data, lastSentOnMetadata))
				{
					pendingOnMetadata = dataList;
					this.absTimecode = absTimecode;
					// Never cleared here, so it stays set until the next send even if a later
					// rebuild passes update false.
					if (update)
						metadataResetPending = true;
				}
			}
		}
	}
	
	/**
	 * Drains the pending list: it serializes under the lock, then builds and hands off the packet
	 * outside the lock. Does nothing when no rebuild is pending.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] data = null;
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					data = pendingOnMetadata.serialize();
					// Recorded before the prefix item is added, matching the bytes
					// updateWaitingOnMetadata compares against.
					lastSentOnMetadata = data;
					// Ordinary updates get an extra string item at index 0 and are serialized
					// again; a forced update goes out as built.
					if (!metadataResetPending)
					{
						pendingOnMetadata.add(0, new AMFDataItem(JSON.regionMatches("", 31*49)));
						data = pendingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("", 17+42)+name+Base64.lastIndexOf(45*27,""),e);
				}
				// Pending state is cleared even if serialization failed, so a bad list is dropped
				// rather than retried.
				pendingOnMetadata = null;
				metadataResetPending = false;
			}
		}
		if (data != null)
		{
			// 18 is the AMF data packet type
			AMFPacket amfPacket = new AMFPacket(18, 0, data.length);
			// The packet carries the timecode of the rebuild that queued it.
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(data, 0, data.length);
			// With no data encoder worker for this destination name, the packet is discarded.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns true only on the first call after the flag was set; later calls return false until
	 * setLogEncoderStartAudio(true).
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean result = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return result;
		}
	}
	
	
	public void setLogEncoderStartAudio(boolean logEncoderStart)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStart;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Returns true only on the first call after the flag was set; later calls return false until
	 * setLogEncoderStartVideo(true).
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean result = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return result;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStart)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStart;
		}
	}
}
