/*
 * Sends a live stream to one player. Each call to play copies new packets from the source stream's
 * buffer to the output stream, starting after the last sequence number handled. On the first send
 * after a reset it waits for the buffer to fill, may choose an instant-on start point, and sends
 * metadata, codec config and a key frame before the regular packets. After that, LiveTracker
 * records attached to the client's write trackers estimate how far the client lags, and video
 * frames or audio are dropped to match. A switch requested through switchName is resolved over
 * later calls and then carried out by playAll. Player state lives in fields guarded by lock; the
 * reset methods restore the first-send state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Records the absolute timecode span and byte total of one playAllInternal call. It is
	 * attached to the client's pending write tracker so a later call can work out how much of it
	 * the client has received and how far behind playback is.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Pre-increment, so the first tracker gets 1. The counter belongs to the enclosing
			// player and has no locking of its own; trackers are only created inside
			// playAllInternal's synchronized(lock) block.
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long trackerSeqSource = 0;

	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet handled, or -1 to start from the first buffered packet.
	 * The next call starts at index lastSeq - firstSeq + 1.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent since reset. Outgoing timecodes are relative to
	 * it unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;

	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	
	protected long lastSendTime = -1;
	/**
	 * Set after packet loss, a filter of 0 or 1, an fps mode of -3, or video being turned back on.
	 * While set, video is skipped until a key frame arrives.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Latest lag estimate in ms, exposed through getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Frame-type bitmask from the last lag estimate. 7 passes all frames, 3 drops disposable
	 * frames, 1 keeps key frames only and 0 sends no video (see testVideoFrame).
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in ms between the newest buffered packet and the instant-on start point. It is
	 * subtracted from the lag so the intended start buffer does not count as lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker written with the first key frame. Trackers from earlier calls are
	 * ignored when estimating lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first buffer-fill check, or -1 before it.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in ms for the initial buffer-fill wait.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in ms. With the defaults, a lag over 500 drops disposable frames, over 1500
	 * keeps key frames only, and over 3000 drops all video and audio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio   = 3000;
	
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * These values come from setName. A playLen of 0 selects key-frame-only mode in play. A
	 * positive playLen stops playback once packet timecodes reach it.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	/**
	 * Set once a call finds the buffer empty. Afterwards instant-on runs only if waitForBufferFill
	 * is also set.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the player state. It can be replaced through setLock so several objects share one
	 * monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch target. switchName sets it; playAllInternal and playAll read and clear it
	 * under lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packetOutput call. startPacketsSent is the count at the start of a
	 * play call, so burst start goes out before the first packet and burst end only if something
	 * was written.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight sent packet sizes. Its average decides referenceWrite.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable keeps its current value and no client check runs.
	 */
	private boolean checkBurstCapable = true;
	
	/**
	 * Created only when a debug property or debug logging is on. For the first 30 packets of each
	 * type it keeps moving the wall-clock and timecode baseline to the latest packet. After that
	 * it logs how far each packet's expected wall time leads or trails the actual time.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallStart = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallStart = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	};
	
	private PacketTimecodeDebug timecodeDebug = null; 
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Capable only when a client exists and its version test returns zero or more. Without a
	 * client the answer is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;	
	}
	
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;	
	}
	
	/**
	 * Written only when burst capable. Protocol code 4 goes through the session's wrapWrite;
	 * anything else is a raw write. Any exception from the write is discarded.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packet = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, packet, 0, packet.length);
				else
					out.write(packet);
			}
			catch(Exception e) {}
		}
	}
	
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packet = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, packet, 0, packet.length);
				else
					out.write(packet);
			}
			catch(Exception e) {}
		}
	}

	/**
	 * The first packet written in a play call triggers the burst-start marker. The return value is
	 * the byte count reported by StreamUtils.packetOutput, which play methods sum into their
	 * length.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj obj, byte[] workBuffer, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		packetsSent++;
		return StreamUtils.packetOutput(out, stream, packet, timecode, obj, workBuffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a transition sequence on lastStream, all at currentTC. The order is: empty audio, an
	 * end packet for codec ids 7 and 12, play status code 1, play start, empty audio again, an
	 * optional seek message with seekPacket, and an optional last video frame with its own end
	 * packet, enhanced-seek brackets and lastVideoConfigPacket. Returns the bytes written.
	 */
	protected int doSwitch(IMediaStream lastStream,OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts, long currentTC, byte videoHeader, AMFPacket seekPacket, AMFPacket lastVideoConfigPacket, AMFPacket lastVideoFrame)
	{
		int len = 0;
		int chunkSize = ((Client)lastStream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);
	
		AMFPacket emptyAudioPacket = new AMFPacket(8, lastStream.getSrc(), 0);	// audio
		if (emptyAudioPacket != null)
		{
			pktCounts[0] += 0;
			pktCounts[1]++;
			len += packetOutput(out, lastStream, emptyAudioPacket, currentTC, audio, workBuffer, chunkSize);
			audio.setNew(true);
		}
		
		AMFPacket lastVideoConfigPacket2 = null;
		
		// The low nibble of the header is the codec id. The five-byte packet has 0x10 plus the
		// codec id in its first byte and 2 in its second; for example, codec 7 gives first byte
		// 0x17.
		if ((videoHeader&0x0F) == 7 || (videoHeader&0x0F) == 12)
		{
			lastVideoConfigPacket2 = new AMFPacket(9, lastStream.getSrc(), 5);	// video config
			if (lastVideoConfigPacket2 != null)
			{
				byte[] data2 = new byte[5];
				data2[0] = (byte)(0x10+(byte)(videoHeader&0x0F));
				data2[1] = 2;
				data2[2] = 0;
				data2[3] = 0;
				data2[4] = 0;
				lastVideoConfigPacket2.addData(data2, 0, data2.length);
			}
		}
		
		if (lastVideoConfigPacket2 != null)
		{
			pktCounts[2] += lastVideoConfigPacket2.getSize();
			pktCounts[3]++;
			
			len += packetOutput(out, lastStream, lastVideoConfigPacket2, currentTC, video, workBuffer, chunkSize);
			video.setNew(true);
		}
			
		len += lastStream.sendPlayStatus(out, currentTC, 1, 0.0, 0.0);
		len += lastStream.sendPlayStart(out, lastStream.getName(), true, true, currentTC, null);
		
		if (emptyAudioPacket != null)
		{
			pktCounts[0] += 0;
			pktCounts[1]++;
			len += packetOutput(out, lastStream, emptyAudioPacket, currentTC, audio, workBuffer, chunkSize);
			audio.setNew(true);
		}
		
		if (seekPacket != null)
		{
			ResponseFunction resp = null;
			resp = new ResponseFunction(lastStream.getClient(),lastStream.getRespAMFDataObj());
			resp.createSeekMessage(Base64.lastIndexOf(-44 - -35, ""));
			resp.setSrc(lastStream.getSrc());
			resp.setType(18);
			resp.setTimecode((currentTC));
			AMFDataObj argsObj = new AMFDataObj();
			AMFDataItem item = new AMFDataItem(JSON.regionMatches("", 63 - 26));
			argsObj.put(JSON.regionMatches("", 21 * 51),item);
			resp.addBody(argsObj);		
			len += resp.write(out, true,chunkSize);
			
			len += packetOutput(out, lastStream, seekPacket, currentTC, data, workBuffer, chunkSize);				
		}
		
		if (lastVideoFrame != null)
		{
			// The header is re-read from lastVideoFrame, so the codec test below follows that
			// frame rather than the header passed in.
			videoHeader = (byte)lastVideoFrame.getFirstByte();
			
			AMFPacket lastVideoConfigPacket3 = null;
			
			if ((videoHeader&0x0F) == 7 || (videoHeader&0x0F) == 12)
			{
				lastVideoConfigPacket3 = new AMFPacket(9, lastStream.getSrc(), 5);	// video config
				if (lastVideoConfigPacket3 != null)
				{
					byte[] data2 = new byte[5];
					data2[0] = (byte)(0x10+(byte)(videoHeader&0x0F));
					data2[1] = 2;
					data2[2] = 0;
					data2[3] = 0;
					data2[4] = 0;
					lastVideoConfigPacket3.addData(data2, 0, data2.length);
				}				
			}
			
			// The enhanced-seek start and end packets bracket the config and frame only when a
			// codec 7 or 12 packet was built.
			if (isEnhancedSeekCapable && lastVideoConfigPacket3 != null)
			{
				len += packetOutput(out, lastStream, getEnhanceSeekPacket(lastStream, videoHeader,true), currentTC, video, workBuffer, chunkSize);
			}			

			if (lastVideoConfigPacket3 != null)
			{
				pktCounts[2] += lastVideoConfigPacket3.getSize();	// video config
				pktCounts[3]++;
				
				len += packetOutput(out, lastStream, lastVideoConfigPacket3, currentTC, video, workBuffer, chunkSize);
			}				
			
			pktCounts[2] += lastVideoFrame.getSize();
			pktCounts[3]++;
			
			len += packetOutput(out, lastStream, lastVideoFrame, currentTC, video, workBuffer, chunkSize);
			
			if (isEnhancedSeekCapable && lastVideoConfigPacket3 != null)
				len += packetOutput(out, lastStream, getEnhanceSeekPacket(lastStream, videoHeader,false), currentTC, video, workBuffer, chunkSize);
	
			if (lastVideoConfigPacket != null)
			{
				len += packetOutput(out, lastStream, lastVideoConfigPacket, currentTC, video, workBuffer, chunkSize);
			}
		}	
		return len;		
	}
	
	/**
	 * Every property read passes the current field value as its default, so keys that are absent
	 * leave the built-in defaults in place.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();				
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.lastIndexOf(5 * 43, ""), disableLowBandwidthThrottling);
			
			instantOn = props.getPropertyBoolean(JSON.regionMatches("", 254 / 59), instantOn);
			instantOnBufferTime = props.getPropertyInt(JSON.regionMatches("", 20 - 19), instantOnBufferTime);
			
			// buffer fill
			waitForBufferFill = props.getPropertyBoolean(Base64.lastIndexOf(55 - 3, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.lastIndexOf(12 + 125, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(Base64.lastIndexOf(722 / 175, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.lastIndexOf(49 + 67, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.regionMatches("", 22 - -25), behindDropKFrames);
			// The audio-drop threshold first takes the key-frame threshold. It differs only when
			// its own property is set.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.lastIndexOf(49 * 61, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(JSON.regionMatches("", 78 - 15), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.regionMatches("", 662 / 112), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.lastIndexOf(57 - 10, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.regionMatches("", 42 - -54), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(JSON.regionMatches("", 571 / 103), checkBurstCapable);
			
			// Timecode debugging turns on when its property is true or when debug logging is on
			// for this class.
			if (props.getPropertyBoolean(Base64.lastIndexOf(682 / 200, ""), false) || isDebugLog)
				this.timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Bits 4 and 5 of the FLV video header give the frame type (1 key, 2 inter, 3 disposable),
	 * which maps to bit 1, 2 or 4 of the filter. For example, header 0x27 gives type 2 and bit 2,
	 * which passes filter 3 but not 1. A type of 0 gives a shift of -1, which Java masks to 31, so
	 * it matches no filter up to 7.
	 */
	protected boolean testVideoFrame(int filter, int videoHeader)
	{
		int v = 1<<(((videoHeader&0x30)>>4)-1);
		return (filter & v) != 0; 
	}
	
	/**
	 * The buffer only grows to the largest chunk size seen; it is never shrunk.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		
		boolean allocate = workBuffer == null ? true : workBuffer.length < chunkSize;
		if (allocate)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds a two-byte video packet. The first byte is 0x50 with the codec id, which is FLV frame
	 * type 5. The second byte is 0 for the start marker and 1 for the end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream lastStream, int videoHeader, boolean start)
	{
		AMFPacket enhancedSeekPacket = new AMFPacket(9, lastStream.getSrc(), 2);
		byte data[] = new byte[2];
		data[0] = (byte)(0x50 | (byte)((videoHeader & 0x0F)));
		data[1] = (byte)(start?0:1);
		enhancedSeekPacket.addData(data, 0, data.length);
		return enhancedSeekPacket;
	}
	
	/**
	 * Key-frame-only mode. It sends play start if needed, optional metadata, codec config, the
	 * last key frame, an empty audio packet, an end packet for codec 7 or 12, play status code 2
	 * and play stop, all at timecode 0. It then sets playlistEnd so later calls return 0. If the
	 * stream has no key frame yet, nothing is sent and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		int len = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;
				
		startPacketsSent = packetsSent;
		synchronized(lock)
		{
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());	
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			int lastVideoHeader = -1;
			AMFPacket seekPacket = getLastKeyFrame(stream);
			
			if (seekPacket != null)
			{
				lastVideoHeader = FLVUtils.getVideoCodec(seekPacket.getFirstByte());
				long currentTC = 0;
				
				if (!sentPlayStart)
				{
					// A stop left over from an earlier play start is sent first, so the client
					// sees stop before the new start.
					if (sendPlayStop)
					{
						len += this.stream.getParent().sendPlayStop(out, currentTC, this.stream.getParent().getName());
						sendPlayStop = false;					
					}

					len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), currentTC, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 13 + 35), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.regionMatches("", 11 * 57), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					data.setNew(true);	
					audio.setNew(true);	
					video.setNew(true);	
				}
				
				// Everything below runs once, guarded by sendFirstKeyFrame, and ends by stopping
				// playback.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(dataPackets, 0);
						if (dataPackets.size() > 0)
						{
							ResponseFunction resp = null;
							resp = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());		
							resp.createSeekMessage(Base64.lastIndexOf(31 * 45, ""));
							resp.setSrc(this.stream.getParent().getSrc());
							resp.setType(18);
							resp.setTimecode((currentTC));
							AMFDataObj argsObj = new AMFDataObj();
							AMFDataItem item = new AMFDataItem(Base64.lastIndexOf(756 / 157, ""));
							argsObj.put(JSON.regionMatches("", 259 / 72), item);
							resp.addBody(argsObj);		
							len += resp.write(out, true,chunkSize);
							
							for(AMFPacket p:dataPackets)
								len += packetOutput(out, this.stream.getParent(), p, currentTC, data, workBuffer, chunkSize);
						}
					}

					boolean configSent = false;

					if (sendFirstVideoFrame)
					{
						AMFPacket lastVideoConfigPacket2 = stream.getVideoCodecConfigPacket(seekPacket.getAbsTimecode());	
						if (lastVideoConfigPacket2 != null)
							len += packetOutput(out, this.stream.getParent(), lastVideoConfigPacket2, currentTC, video, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						configSent = true;
					}
					
					if (configSent && isEnhancedSeekCapable)
					{
						len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(),true), currentTC, video, workBuffer, chunkSize);
					}
					
					pktCounts[2] += seekPacket.getSize();
					pktCounts[3]++;
					
					len += packetOutput(out, this.stream.getParent(), seekPacket, currentTC, video, workBuffer, chunkSize);
					
					if(configSent && isEnhancedSeekCapable)
						len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(),false), currentTC, video, workBuffer, chunkSize);
					
					// send an empty audio packet
					AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);	// audio
					if (emptyAudioPacket != null)
					{
						pktCounts[0] += 0;
						pktCounts[1]++;
						len += packetOutput(out, this.stream.getParent(), emptyAudioPacket, currentTC, audio, workBuffer, chunkSize);
						audio.setNew(true);
					}
					
					// lastVideoHeader holds the codec id of the key frame. Only codecs 7 and 12
					// get the five-byte end packet, whose first byte is fixed at 23 here.
					if (lastVideoHeader == 7 || lastVideoHeader == 12)
					{
						AMFPacket lastVideoConfigPacket = new AMFPacket(9, stream.getSrc(), 5);	// video config
						if (lastVideoConfigPacket != null)
						{
							pktCounts[2] += 5;
							pktCounts[3]++;
							byte[] data2 = new byte[5];
							data2[0] = 23;
							data2[1] = 2;
							data2[2] = 0;
							data2[3] = 0;
							data2[4] = 0;
							lastVideoConfigPacket.addData(data2, 0, data2.length);
							len += packetOutput(out, this.stream.getParent(), lastVideoConfigPacket, currentTC, video, workBuffer, chunkSize);
						}
					}
					
					// If a play-stop log event is pending it is logged and stop listeners are
					// notified once, before the stop status is written.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(
								ModuleCore.class).info(null,this.stream.getParent(), Base64.lastIndexOf(1402 / 236, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					len += this.stream.getParent().sendPlayStatus(out, currentTC, 2, 0.0, 0.0);
					len += this.stream.getParent().sendPlayStop(out, currentTC, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				
				playlistEnd = true;
			}
		}
		
		// Burst end goes out only if this call wrote at least one packet, matching the burst start
		// inside packetOutput.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return len;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet backward. Index 0 gets the latest audio timecode and index 1
	 * the latest video timecode, or -1 when the list has none of that type. The scan stops as soon
	 * as both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] tc = new long[] {-1,-1};
		for(int i = playPackets.size()-1;i>=0;i--)
		{
			AMFPacket packet = playPackets.get(i);
			int type = packet.getType();
			long packetTC = packet.getAbsTimecode();			
			if (type == 8)	// audio
			{
				if (tc[0] == -1)
					tc[0] = packetTC;
			}
			else if (type == 9)	// video
			{
				if (tc[1] == -1)
					tc[1] = packetTC;				
			}
			
			if (tc[0] >= 0 && tc[1] >= 0)
				break;
		}
		return tc;
	}

	/**
	 * Plays the current stream. If that pass reached the switch point, it moves to the target
	 * stream and plays it in the same call, so one burst covers both.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		int len = 0;
		startPacketsSent = packetsSent;
		len = playAllInternal(stream, out, audio, video, data, pktCounts);			
		IMediaStream secondStream = null;
		
		LivePlayerSwitch lpSwitch = liveSwitch.get();
		// switchTimecodeFound is set by playAllInternal when a source video packet reaches the
		// switch target timecode.
		if (lpSwitch != null && lpSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			// The first-frame flags are re-armed so codec config goes out again before the target
			// stream's first audio and video packets.
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is the sequence just before the target key frame. The target
			// pass's startAt therefore lands on that key frame.
			this.lastSeq = lpSwitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(lpSwitch.getName());
			secondStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();		
			liveSwitch.set(null);
		}

		if (secondStream != null)
		{
			len += playAllInternal(secondStream, out, audio, video, data, pktCounts);
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return len;
	}
	
	/**
	 * Main live path. It snapshots receive settings, checks buffer fill, picks a start index,
	 * estimates lag and sets a frame filter, advances any pending switch, then walks the buffer
	 * sending packets with relative timecodes. It finishes by updating lastSeq, the packet-size
	 * average and the tracker for this call. Returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;

		int snapTimecode = 1;
		int snapTimecodeTagTS = 1;
		int timecodeFilter = 7;
		int filter = timecodeFilter;
		long currentTC = -1;
		int audioTCInc = -1; 
		
		boolean skipAudio = false;
		long behind = 0;
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// The three receive settings are read under the parent's monitor so they form one
		// consistent snapshot for this call.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long timeNow = System.currentTimeMillis();
		
		// Logs the wall time elapsed since the previous call, or 0 on the first call.
		if (timecodeDebug != null)
		{
			long timeElapsed = 0;
			if (timecodeDebug.lastCallTime >= 0)
				timeElapsed = timeNow-timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = timeNow;
			String timeElapsedLog = Base64.lastIndexOf(57 - 37, "")+this.stream.getParent().getContextStr()+JSON.regionMatches("", 60 + 117)+timeElapsed;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(timeElapsedLog);
			else
				WMSLoggerFactory.getLogger(null).info(timeElapsedLog);
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch lpSwitch = liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Client capabilities are checked once after each reset, not on every call.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());	
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				// A client reporting live-repeater capabilities always gets original timecodes.
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
				{
					sendOriginalTimecodes = true;
				}				
				
				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();

			AMFPacket seekPacket = null;
			LiveTracker pendingTracker = null;

			ClientWriteListener clientWriteListener = client.getWriteListener();				
			// The tracker key includes the stream src, so each stream keeps its own info on the
			// client's shared write trackers.
			String trackerID = JSON.regionMatches("", 243 / 68)+this.stream.getParent().getSrc();
					
			int len2 = playPackets.size();
			// Every "break bufferCheck" stops sending for this call but still runs the averaging,
			// logging and tracker code after the block. In that case no tracker is stored.
			bufferCheck:
			if (len2 == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				
				// don't start the stream until the buffer is full
				if (waitForBufferFill)
				{
					// while we are waiting to send the first frame check the buffer fill
					if(sendFirstKeyFrame)
					{
						// Buffer-fill waiting applies only before the first key frame is sent.
						boolean checkBufferFill = true;
						
						// check if the maximum amount of time allotted to wait for buffer fill at the start of a live stream has elapsed
						long waitForBufferFillMaxTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
						if (waitForBufferFillStarTime == -1)
							waitForBufferFillStarTime = timeNow;
						else if ((timeNow - waitForBufferFillStarTime) > waitForBufferFillMaxTime)
						{
							if (waitForBufferKeyFrame == false)
								checkBufferFill = false;
						}
						
						// if within allowed time to wait for buffer fill
						if (checkBufferFill)
						{
							if (waitForBufferFillMaxTime > 0)
							{
								// get the difference in time between the first and last packets in the buffer
								
								long bufferLenMs = ((AMFPacket)playPackets.get(len2-1)).getAbsTimecode() - firstPacket.getAbsTimecode();
								
								// if the buffer does not contain the desired amount of time then send nothing and wait for more packets
								if (bufferLenMs < waitForBufferFillMaxTime)
									break bufferCheck;
								
								// if the stream has no key frame yet then check the number of video frames in the buffer
								if (waitForBufferKeyFrame && (lastKeyFrame == null)) 
								{
									
									// This counts video packets of any frame type, not only key
									// frames, and stops at three.
									int keyFrameCount = 0;
									
									// traverse each packet in the buffer, count the number of video frames
									for (int i = 0; i < len2; i++)
									{
										AMFPacket packet = (AMFPacket)playPackets.get(i);
										
										// get the type of content
										int type = packet.getType();

										if (type == 9)
										{
											// stop counting once more than 2 video frames have been found
											keyFrameCount++;
											if (keyFrameCount > 2)
												break;
										}
									}
									
									// more than 2 video frames: send nothing and wait for more packets
									if (keyFrameCount > 2)
										break bufferCheck;	
								}
							}								
						}
					}
				}
				
				long firstPacketSeq = firstPacket.getSeq();                           
				
				// For example, lastSeq 105 with first buffered seq 100 gives index 6. If older
				// packets have left the buffer, the index goes negative and is clamped to 0. An
				// index past the end means nothing new has arrived.
				int startAt = lastSeq == -1 ? 0 : (int)(lastSeq - firstPacketSeq + 1);
				if (startAt < 0)
					startAt = 0;
				
				if (startAt >= len2)
					break bufferCheck;
				
				// Instant-on runs only before the first key frame. It starts playback about one
				// buffer time behind the newest packet instead of at the oldest buffered packet.
				if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
				{
							
					int startAtPort = -1;
					long prevTS = -1;
					
					trackerBufferTime = 0;
					
					// get the desired buffer length for live instant on
					long bt = this.stream.getParent().getBufferTime();
					
					// find the index that contains the desired length of play back buffer for live instant on
					for(int i=len2-1;i>=0;i--)
					{
						AMFPacket p = (AMFPacket)playPackets.get(i);
						int type = p.getType();
						if (type != 9 && type != 8)
							continue;
						
						long ts = p.getAbsTimecode();
						// prevTS is set once to the newest packet's timecode, so every difference
						// below is the span back from the live edge. For example, with newest
						// 10000 and buffer time 3000, the first packet older than 7000 becomes
						// startAtPort.
						if (prevTS == -1)
							prevTS = ts;
						else
						{
							if (startAtPort == -1)
								trackerBufferTime = prevTS - ts;
							if (startAtPort == -1 && (prevTS - ts) > bt)
								startAtPort = i;
						}
						
						if (type == 9)
						{
							// If the connection is enhanced-seek capable start playing at the last keyframe but make sure that the packet at least 
							// the desired amount of buffer
							if (isEnhancedSeekCapable)
							{
								// With enhanced seek, the scan goes on to the first key frame at
								// or before the start point. If instantOnBufferTime is positive,
								// it keeps going to older key frames until the span reaches that
								// value. startAt stays at the start point, and seekPacket is the
								// older key frame that frames are back-sent from.
								if ((startAtPort != -1) && (FLVUtils.isVideoKeyFrame(p)))
								{
									seekPacket = p;
									if ((instantOnBufferTime > 0) && ((prevTS - ts) < instantOnBufferTime))
										continue;							
									break;
								}
							}
							else if (FLVUtils.isVideoKeyFrame(p))
								seekPacket = p;
						}
						
						// without enhanced seek stop at the point that contains the desired length of play back buffer
						if (!isEnhancedSeekCapable && startAtPort != -1)
							break;
					}
					if (startAtPort < 0)
						startAtPort = 0;
					startAt = startAtPort;
				}
				
				// If reading restarts at index 0 and the first buffered packet does not follow
				// lastSeq, packets were lost, so video waits for a key frame.
				if (startAt == 0 && lastSeq != -1)
				{
					if (((AMFPacket)playPackets.get(startAt)).getSeq() != (lastSeq + 1))
						waitForKeyFrame = true;
				}

				ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
				LiveTracker lt = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerID);
				// The lag is estimated only from a tracker created after the first key frame and
				// only when this player has stored one.
				if (lt != null && (lastSentLiveTracker != null && lt.trackerSeq >= trackerStartSeq))
				{
					long bw = lastTracker.getSent();
					long size = lastTracker.getSize();
				
					// The client's position is found by linear interpolation over the tracker's
					// timecode span, using the fraction of bytes sent. For example, firstTC 1000,
					// lastTC 2000, size 10000 and sent 2500 give 1250.
					currentTC = lt.firstTC + (((lt.lastTC - lt.firstTC) * bw) / size);

					// Continuing the example, a last sent timecode of 5000 and no instant-on
					// buffer give a lag of 3750. With the defaults, that drops audio and sets
					// filter 0.
					behind = lastSentLiveTracker.lastTC-currentTC-trackerBufferTime;
					
					if (!disableLowBandwidthThrottling)
					{	
						if (behind>behindDropAudio)
							skipAudio = true;
						if (behind>behindDropKFrames)
							timecodeFilter = 0;
						else if (behind>behindDropPFrames)
							timecodeFilter = 1;
						else if (behind>behindDropDFrames)
							timecodeFilter = 3;
					}
					
					// timecodeFilter starts at 7 on every call, so the filter recovers as soon as
					// the lag falls.
					filter = timecodeFilter;
					
					if (lastTCFilter != filter)
					{
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.regionMatches("", 26 - -59) + trackerID + Base64.lastIndexOf(47 * 51, "") + lastTCFilter + "" + filter + Base64.lastIndexOf(15 + 72, "") + behind + JSON.regionMatches("", 1556 / 243) + lastSentLiveTracker.lastTC + Base64.lastIndexOf(99 + 49, "") + lt.lastTC + Base64.lastIndexOf(83 + 33, "") + trackerBufferTime + Base64.lastIndexOf(958 / 247, "") + lastTC);
					}
					
					lastTCFilter = timecodeFilter;
				}
				
				lastTCOffset = behind;
				
				// receiveVideoFPS: -2 drops disposable frames, -3 sends key frames only
				
				int filterFPS = receiveVideoFPS;
				// receiveVideoFPS only tightens the filter: -2 turns 7 into 3, and -3 turns 7 or 3
				// into 1 and waits for a key frame. A stricter filter chosen from lag stays as it
				// is.
				if (filterFPS < -1)
				{
					if (filterFPS == -2)
					{
						if (filter == 7)
							filter = 3;
					}	
					else if (filterFPS == -3)
					{
						if (filter == 7 || filter == 3)
						{
							filter = 1;
							waitForKeyFrame = true;
						}
					}	
				}
				
				// Buffers whose newest timecodes differ by no more than this many ms are treated
				// as aligned.
				long maxCTSSwitchDiff = 300;
				
				if (lpSwitch != null)
				{
				
					IMediaStream targetStream = this.stream.getParent().getStreams().getStream(lpSwitch.getName());
					List lsPlayPackets = null;
					
					if (targetStream != null)
					{
						lsPlayPackets = targetStream.getPlayPackets();
					}

					// switchMode -1 means not yet decided. Mode 0 switches with no timecode
					// offset, and mode 1 applies diff as the offset. Transition 12 forces mode 1
					// with diff left at 0.
					if (lpSwitch.switchMode == -1)
					{
						if (lpSwitch.getPlayerTransition() == 12)
							lpSwitch.switchMode = 1;
						
						long diff = 0;
						if (lpSwitch.switchMode == -1)
						{
							int switchMode = 1;
														
							if (lsPlayPackets != null && lsPlayPackets.size() > 0)
							{
								long[] sourceTimecodes = getLastPacketTimecodes(playPackets);
								long[] targetTimecodes = getLastPacketTimecodes(lsPlayPackets);
																
								long audioDiff = -1;
								boolean validAudioDiff = false;
								long videoDiff = -1;
								boolean validVideoDiff = false;
								
								if (sourceTimecodes[0] >=0 && targetTimecodes[0] >= 0)
								{
									audioDiff = targetTimecodes[0]-sourceTimecodes[0];
									validAudioDiff = true;
								}
								if (sourceTimecodes[1] >= 0 && targetTimecodes[1] >= 0)
								{
									videoDiff = targetTimecodes[1]-sourceTimecodes[1];
									validVideoDiff = true;
								}
								
								// use the smaller of the audio and video differences
								if (validAudioDiff && validVideoDiff)
								{
									if (Math.abs(videoDiff) < Math.abs(audioDiff))
										diff = videoDiff;
									else
										diff = audioDiff;
								}
								else if (validVideoDiff)
									diff = videoDiff;
								else
									diff = audioDiff;
								
								if (Math.abs(diff) <= maxCTSSwitchDiff)
									switchMode = 0;
							}
							
							lpSwitch.switchMode = switchMode;
						}
						
						switch(lpSwitch.switchMode)
						{
							case 0:
								lpSwitch.switchTimecodeOffset = 0;
								break;
							case 1:
								lpSwitch.switchTimecodeOffset = diff;
								break;
						}
					}
					
					// Places the target at the same distance behind its live edge as the unsent
					// part of the source buffer. lenMS is the larger of the unsent audio and video
					// spans.
					if (lpSwitch.lastSeq == -1 && lsPlayPackets != null)
					{
						int len3 = lsPlayPackets.size();
						if (len3 > 0)
						{
							long audioTCStart = -1;
							long videoTCStart = -1;
							long audioTCEnd = -1;
							long videoTCEnd = -1;
							long targetAudioTCEnd = -1;
							long targetVideoTCEnd = -1;
							int targetStartAt = -1;
							
							for(int i=startAt;i<len2;i++)
							{
								AMFPacket p = (AMFPacket)playPackets.get(i);
								int type = p.getType();
								long ts = p.getAbsTimecode();
								if (type == 8)
								{
									if (audioTCStart == -1)
										audioTCStart = ts;
									audioTCEnd = ts;
								}
								else if (type == 9)
								{
									if (videoTCStart == -1)
										videoTCStart = ts;
									videoTCEnd = ts;
								}									
							}
							
							long lenMS = Math.max(videoTCEnd-videoTCStart, audioTCEnd-audioTCStart);
														
							// Walking back from the target's newest packet, the first audio or
							// video packet whose span from that type's newest reaches lenMS
							// becomes the start point. If none does, the start is the oldest
							// target packet.
							for(int i=len3-1;i>=0;i--)
							{
								AMFPacket p = (AMFPacket)lsPlayPackets.get(i);
								int type = p.getType();
								long ts = p.getAbsTimecode();
								if (type == 8)
								{
									if (targetAudioTCEnd == -1)
										targetAudioTCEnd = ts;
									else if ((targetAudioTCEnd - ts) >= lenMS)
									{
										targetStartAt = i;
										break;
									}
								}
								else if (type == 9)
								{
									if (targetVideoTCEnd == -1)
										targetVideoTCEnd = ts;
									else if ((targetVideoTCEnd - ts) >= lenMS)
									{
										targetStartAt = i;
										break;
									}
								}	
							}
							if (targetStartAt < 0)
								targetStartAt = 0;

							lpSwitch.lastSeq = ((AMFPacket)lsPlayPackets.get(targetStartAt)).getSeq();
	
						}
					}
					
					// Runs once after the target start is known. It scans the target from just
					// after lastSeq, moving lastSeq to the last scanned packet. The loop does not
					// stop at the first key frame, so the newest key frame in that range sets the
					// switch sequence and target timecode.
					if (lpSwitch.lastSeq >= 0 && lpSwitch.switchVideoKeyFrameSeq < 0)
					{
						if (lsPlayPackets != null)
						{
							int len3 = lsPlayPackets.size();
							if (len3 > 0)
							{
								long lsPlayPacketFirstSeq = ((AMFPacket)lsPlayPackets.get(0)).getSeq();
								
								int startAtSwitch = lpSwitch.lastSeq == -1 ? 0 : (int)(lpSwitch.lastSeq - lsPlayPacketFirstSeq + 1);
								if (startAtSwitch < 0)
									startAtSwitch = 0;
								
								if (startAtSwitch < len3)
								{
									for(int i=startAtSwitch;i<len3;i++)
									{
										AMFPacket p = (AMFPacket)lsPlayPackets.get(i);
										long seq = p.getSeq();
										int type = p.getType();
										lpSwitch.lastSeq = seq;
										if (type == 9)
										{
											if (FLVUtils.isVideoKeyFrame(p))
											{
												int videoHeader = p.getFirstByte();
												long ts = p.getAbsTimecode();
												lpSwitch.switchVideoKeyFrameSeq = seq-1;
												lpSwitch.switchTimecodeTarget = ts+lpSwitch.switchTimecodeOffset;
											}
										}
									}
								}	
							}
						}
					}
				}	
								
				if (!sendFirstKeyFrame)
				{
					// After the first key frame, turning video back on makes video wait for a key
					// frame.
					if (lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}
				}
				
				checkWorkBuffer(chunkSize);
				
				long lastPlayedSeq = -1;
				
				for(int i=startAt;i<len2;i++)
				{
					AMFPacket p = (AMFPacket)playPackets.get(i);
					AMFObj obj = null;
					long ts = p.getAbsTimecode();
					long packetTimecode = 0;
					int type = p.getType();
					int plen = 0;
					
					if (lpSwitch != null)
					{
						// The first source video packet at or past the target timecode ends the
						// source pass. That packet is not sent and is not recorded in lastSeq.
						if (type == 9 && lpSwitch.switchVideoKeyFrameSeq >= 0 && ts >= lpSwitch.switchTimecodeTarget && !lpSwitch.switchTimecodeFound)
						{
							lpSwitch.switchTimecodeFound = true;
						}
						
						if (lpSwitch.switchTimecodeFound)
						{
							break;
						}
					}
											
					switch (type)
					{
						case 8:	// audio
							// Each "break" inside this switch leaves only the switch. obj stays
							// null, so a dropped packet is not sent, but its sequence is still
							// recorded as played.
							if (receiveAudio && !skipAudio)
							{
								if (firstPacketTC == -1)
								{
									firstPacketTC = ts;
									packetTimecode = 0;
								}
								else
									packetTimecode = ts - firstPacketTC;
								
								if (sendOriginalTimecodes)
									packetTimecode = ts;						
								
								// A packet older than the first packet sent gives a negative
								// timecode and is dropped.
								if (packetTimecode < 0)
									break;
								
								obj = audio;
								lastTC = packetTimecode;
								lastAudioTC = packetTimecode;
								plen = p.getSize();
								pktCounts[0] += plen;
								pktCounts[1]++;
							}
							break;
							
						case 9:	// video
							int lastVideoHeader = p.getFirstByte();
							int frameType = FLVUtils.getVideoCodec(lastVideoHeader);
							// When video is off, only codec 7 and 12 frames continue. Further down
							// they are cut to at most five bytes.
							if (!receiveVideo && (frameType != 7 && frameType != 12))
							{
								break;
							}
							if (filter == 7 || testVideoFrame(filter, lastVideoHeader))
							{
								if (waitForKeyFrame)
								{
									if ((!FLVUtils.isVideoKeyFrame(p)))
										break;
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(921 / 233, ""));
									waitForKeyFrame = false;
								}
								if (firstPacketTC == -1)
								{
									firstPacketTC = ts;
									packetTimecode = 0;
								}
								else
									packetTimecode = ts - firstPacketTC;
							
								if (sendOriginalTimecodes)
									packetTimecode = ts;
								
								if (packetTimecode < 0)
									break;
								
								obj = video;
								lastTC = packetTimecode;
								lastVideoTC = packetTimecode;

								if (!receiveVideo && (frameType == 7 || frameType == 12))
								{
									int ncs = Math.min(p.getSize(), 5);
									// The packet is cloned before truncating, so the shared
									// buffered packet keeps its full data.
									p = p.clone();
									p.truncatePacket(ncs);
								}
								plen = p.getSize();
								pktCounts[2] += plen;
								pktCounts[3]++;
							}
							else
							{
								// Filtered-out video is counted in slots 6 and 7. Slots 0–1, 2–3
								// and 4–5 hold audio, video and data bytes and counts.
								plen = p.getSize();
								pktCounts[6] += plen;
								pktCounts[7]++;
							}
							break;
							
						case 15:
						case 18:	// data
							if (firstPacketTC == -1)
							{
								firstPacketTC = ts;
								packetTimecode = 0;
							}
							else
								packetTimecode = ts - firstPacketTC;							
							
							if (sendOriginalTimecodes)
								packetTimecode = ts;
							
							// Data packets older than the first packet are sent at 0 rather than
							// dropped.
							if (packetTimecode < 0)
								packetTimecode = 0;
	
							obj = data;
							lastTC = packetTimecode;
							lastDataTC = packetTimecode;
							pktCounts[4] += p.getSize();
							pktCounts[5]++;
							break;
	
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.lastIndexOf(20 + 84, "") + p.getType());
							break;										
					}
					
					// Updates the ring buffer: the slot's old size is subtracted from the total
					// and replaced. Filtered video counts here too; data and dropped audio do not.
					if (plen > 0)
					{
						avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
						avgPacketSizeTotal += plen;
						avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)] = plen;
						avgPacketSizeCount++;
					}
					
					if (obj != null)
					{
						// Play start goes out once per reset, before the first packet actually
						// sent, with the first timecode as its base.
						if (!sentPlayStart)
						{
							if (sendPlayStop)
							{
								len += this.stream.getParent().sendPlayStop(out, packetTimecode, this.stream.getParent().getName());
								sendPlayStop = false;					
							}
							
							len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), packetTimecode, sendOriginalTimecodes ? 0 : firstPacketTC);
							sentPlayStart = true;
							sendPlayStop = true;
							this.stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(288 / 48, ""), new Long(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), Base64.lastIndexOf(635 / 108, ""), "", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
							data.setNew(true);
							audio.setNew(true);	
							video.setNew(true);						
						}
						
						// After a switch, a switch notification and the new stream's metadata go
						// out before its first packet.
						if (sendPlaySwitch)
						{
							sendPlaySwitch = false;
							len += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), packetTimecode);	
							
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
							metaDataProvider.onStreamStart(dataPackets, p.getAbsTimecode());
							if (dataPackets.size() > 0)
							{
								for(AMFPacket p2:dataPackets)
									len += packetOutput(out, this.stream.getParent(), p2, packetTimecode, data, workBuffer, chunkSize);
							}
						}
						
						// The tracker spans the absolute timecodes of the packets actually sent in
						// this call.
						if (pendingTracker == null)
						{
							pendingTracker = new LiveTracker();
							pendingTracker.firstTC = ts;
						}
						pendingTracker.lastTC = ts;
						
						boolean configSent = false;
						
						// The first packet sent starts the stream. It is preceded by metadata,
						// codec config and a key frame: either the instant-on seekPacket
						// (back-sent) or the stream's last key frame. No key frame is sent when
						// video is off.
						if (sendFirstKeyFrame)
						{
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(dataPackets, p.getAbsTimecode());
								if (dataPackets.size() > 0)
								{
									ResponseFunction resp = null;
									resp = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());		
									resp.createSeekMessage(Base64.lastIndexOf(-11 - 42, ""));
									resp.setSrc(this.stream.getParent().getSrc());
									resp.setType(18);
									resp.setTimecode((packetTimecode));
									AMFDataObj argsObj = new AMFDataObj();
									AMFDataItem item = new AMFDataItem(Base64.lastIndexOf(48 - -57, ""));
									argsObj.put(Base64.lastIndexOf(121 / 31, ""), item);
									resp.addBody(argsObj);		
									len += resp.write(out, true,chunkSize);
									
									for(AMFPacket p2:dataPackets)
										len += packetOutput(out, this.stream.getParent(), p2, packetTimecode, data, workBuffer, chunkSize);
								}
							}
								
							boolean backSend = true;
							
							if (seekPacket == null)
							{
								seekPacket = getLastKeyFrame(stream);
								backSend = false;
							}
							
							if (!receiveVideo)
								seekPacket = null;
							
							if (seekPacket != null)
							{
								if (sendFirstVideoFrame)
								{
									AMFPacket lastVideoConfigPacket2 = stream.getVideoCodecConfigPacket(seekPacket.getAbsTimecode());	
									if (lastVideoConfigPacket2 != null)
										len += packetOutput(out, this.stream.getParent(), lastVideoConfigPacket2, packetTimecode, obj, workBuffer, chunkSize);
									sendFirstVideoFrame = false;
									configSent = true;
								}
								
								if (configSent && isEnhancedSeekCapable)
								{
									len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(),true), packetTimecode, obj, workBuffer, chunkSize);
								}
								
								pktCounts[2] += seekPacket.getSize();
								pktCounts[3]++;
								
								// The key frame is stamped with the current packet's timecode, so
								// the player shows it at the start point.
								len += packetOutput(out, this.stream.getParent(), seekPacket, packetTimecode, video, workBuffer, chunkSize);
								video.setNew(true);
								
								int lastVideoFrameHeader = FLVUtils.getVideoCodec(seekPacket);
															
								if (isEnhancedSeekCapable)
								{
									// lastSearchSeq is the buffer index just after seekPacket. If
									// it falls outside the buffer, nothing is back-sent.
									int lastSearchSeq = (int)(seekPacket.getSeq() - firstPacketSeq + 1);
									
									if (backSend)	// if back send seek packets from key frame in streams buffer
									{
										waitForKeyFrame = false;
										if (lastSearchSeq < 0)
											backSend = false;
										else if (lastSearchSeq >= len2)
											backSend = false;
									}
									
									if (backSend)	// if back send seek packets from key frame in streams buffer
									{
										int nSent = 0;
										
										// Sends video between the key frame and the current
										// packet, all at the current timecode. For codecs 7 and
										// 12, each clone's three-byte composition offset is
										// shifted by its timecode distance from the current
										// packet. For example, offset 40 at 9800 against 10000
										// becomes -160. For other codecs, disposable frames are
										// skipped.
										for(int j = lastSearchSeq;j<i;j++)
										{
											AMFPacket p2 = (AMFPacket)playPackets.get(j);
											if (p2.getType() != 9)
												continue;
											
											if ((lastVideoFrameHeader == 7 || lastVideoFrameHeader == 12) && (p2.getSize() >= 5))
											{
												p2 = p2.clone(true);
												byte[] data2 = p2.getData();
												
												long ctsBase = FLVUtils.getVideoTimecodeOffset(data2);
												ctsBase += (p2.getAbsTimecode()-p.getAbsTimecode());
												BufferUtils.intToByteArray((int)ctsBase,data2, 2, 3);
											}
											else
											{
												// skip disposable inter frames
												if (FLVUtils.getFrameType(p2.getFirstByte()) == 3)
													continue;
											}
											
											pktCounts[2] += p2.getSize();
											pktCounts[3]++;
											
											len += packetOutput(out, this.stream.getParent(), p2, packetTimecode, video, workBuffer, chunkSize);
											nSent++;
										}
									}
								}	
								
								if(configSent && isEnhancedSeekCapable)
									len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(),false), packetTimecode, obj, workBuffer, chunkSize);
								
								configSent = false;
							}
							
							// Trackers older than this one began before playback really started,
							// so lag estimation ignores them.
							trackerStartSeq = pendingTracker.trackerSeq;
							sendFirstKeyFrame = false;
							
							lastReceiveAudio = receiveAudio;		
							lastReceiveVideo = receiveVideo;
							lastReceiveVideoFPS = receiveVideoFPS;
						}
						else
						{
							// Any audio on/off change sends an empty audio packet. Turning audio
							// on also sends a seek notification first.
							if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
									len += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), packetTimecode);
								AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (emptyAudioPacket != null)
								{
									pktCounts[0] += 0;
									pktCounts[1]++;
									len += packetOutput(out, this.stream.getParent(), emptyAudioPacket, packetTimecode, audio, workBuffer, chunkSize);
								}
								lastReceiveAudio = receiveAudio;
							}
						}
						
						// Before the first audio or video packet after a reset or switch, the
						// matching codec config goes out. Audio is also preceded by an empty audio
						// packet. configSent makes the enhanced-seek markers bracket that first
						// video frame.
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (type == 8 && sendFirstAudioFrame)
							{
								AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (emptyAudioPacket != null)
								{
									pktCounts[0] += 0;
									pktCounts[1]++;
									len += packetOutput(out, this.stream.getParent(), emptyAudioPacket, packetTimecode, audio, workBuffer, chunkSize);
									audio.setNew(true);
								}
								
								AMFPacket lastAudioConfigPacket = stream.getAudioCodecConfigPacket(p.getAbsTimecode());				
								if (lastAudioConfigPacket != null)
									len += packetOutput(out, this.stream.getParent(), lastAudioConfigPacket, packetTimecode, obj, workBuffer, chunkSize);
								sendFirstAudioFrame = false;
							}
							else if (type == 9 && sendFirstVideoFrame)
							{
								AMFPacket lastVideoConfigPacket2 = stream.getVideoCodecConfigPacket(p.getAbsTimecode());				
								if (lastVideoConfigPacket2 != null)
								{
									len += packetOutput(out, this.stream.getParent(), lastVideoConfigPacket2, packetTimecode, obj, workBuffer, chunkSize);
								}
								sendFirstVideoFrame = false;
								configSent = true;
							}							
						}
						
						if (timecodeDebug != null)
						{
							long currentTime = System.currentTimeMillis();
							if (type == 8)
							{
								if (timecodeDebug.audioCount < 30)
								{
									timecodeDebug.audioWallStart = currentTime;
									timecodeDebug.audioStartTC = packetTimecode;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = packetTimecode;
								}
								else
								{
									String typeHex = StringUtils.intToHexStr(0xFF&p.getFirstByte(),2);
									String plenHex = StringUtils.intToStr(p.getSize(),5);
								
									// lag is the wall time the packet was due at, given the
									// baseline, minus the time now. Positive values mean it was
									// sent early.
									long lag = (timecodeDebug.audioWallStart + (packetTimecode - timecodeDebug.audioStartTC)) - currentTime;
									
									String lagStr = ""+lag;
									if (lag > 0)
										lagStr = " "+lag;
									long diff = packetTimecode - timecodeDebug.audioLastTC;
									String timeElapsedLog = Base64.lastIndexOf(30 + 88, "")+this.stream.getParent().getContextStr()+JSON.regionMatches("", 85 - 11)+typeHex+JSON.regionMatches("", -6 - -52)+plenHex+JSON.regionMatches("", 525 / 175)+packetTimecode+""+diff+""+currentTime+""+lagStr;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(timeElapsedLog);
									else
										WMSLoggerFactory.getLogger(null).info(timeElapsedLog);
									timecodeDebug.audioLastTC = packetTimecode;
								}
							}
							else if (type == 9)
							{
								if (timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoWallStart = currentTime;
									timecodeDebug.videoStartTC = packetTimecode;
									timecodeDebug.videoLastTC = packetTimecode;
									timecodeDebug.videoCount++;
								}
								else
								{
									String typeHex = StringUtils.intToHexStr(0xFF&p.getFirstByte(),2);
									String plenHex = StringUtils.intToStr(p.getSize(),5);
									
									long lag = (timecodeDebug.videoWallStart + (packetTimecode - timecodeDebug.videoStartTC)) - currentTime;
									
									String lagStr = ""+lag;
									if (lag > 0)
										lagStr = " "+lag;
									long diff = packetTimecode - timecodeDebug.videoLastTC;
									String timeElapsedLog = JSON.regionMatches("", 33 * 19)+this.stream.getParent().getContextStr()+Base64.lastIndexOf(114 - 8, "")+typeHex+Base64.lastIndexOf(790 / 132, "")+plenHex+Base64.lastIndexOf(1205 / 216, "")+packetTimecode+""+diff+""+currentTime+""+lagStr;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(timeElapsedLog);
									else
										WMSLoggerFactory.getLogger(null).info(timeElapsedLog);
									timecodeDebug.videoLastTC = packetTimecode;
								}								
							}
						}
						
						if (configSent && isEnhancedSeekCapable)
						{
							len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(),true), packetTimecode, obj, workBuffer, chunkSize);
						}
						
						len += packetOutput(out, this.stream.getParent(), p, packetTimecode, obj, workBuffer, chunkSize);			
						
						if(configSent && isEnhancedSeekCapable)
							len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(),false), packetTimecode, obj, workBuffer, chunkSize);	 
						
						snapTimecodeTagTS = 0;
					}
					
					lastPlayedSeq = p.getSeq();
					
					if (playLen > 0.0)
					{
						// The limit is compared with the relative packet timecode. For example,
						// playLen 5000.4 stops at the first packet at 5000 or later, then sends
						// stop status and ends playback.
						if (packetTimecode >= Math.round(playLen))
						{

							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.regionMatches("", 953 / 209), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							len += this.stream.getParent().sendPlayStatus(out, packetTimecode, 2, 0.0, 0.0);
							len += this.stream.getParent().sendPlayStop(out, packetTimecode, this.stream.getParent().getName());
							
							playlistEnd = true;
							
							break;
						}
					}
				}
				
				// After frames were dropped down to key frames only or no video, the next call
				// resumes on a key frame.
				if (filter == 0 || filter == 1)
				{
					waitForKeyFrame = true;
					
				}

				if (lastPlayedSeq != -1)
					lastSeq = lastPlayedSeq;
			}
	
			long avgPacketSize = 0;
			// The average is used only after more than 16 sizes have been recorded. For example, a
			// total of 4800 over eight slots gives 600, which meets the default 500 and enables
			// reference writes.
			if (avgPacketSizeCount > (avgPacketSizes.length*2))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				long currentTime = System.currentTimeMillis();
				
				long delta = 0;
				
				if (lastSendTime != -1)
					delta = currentTime-lastSendTime;
				lastSendTime = currentTime;
								
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf(618 / 127, "") + this.stream.getParent().getClientId() + JSON.regionMatches("", 17 - 51) + len + "" + avgPacketSize + JSON.regionMatches("", 9 - -53) + filter + JSON.regionMatches("", 13 * 17) + delta + JSON.regionMatches("", -29 - 16) + behind + Base64.lastIndexOf(29 * 35, "")+referenceWrite);				
			}
			
			// The tracker goes onto the client's pending write tracker under this stream's key. A
			// later call reads it back through getLastTracker.
			if (pendingTracker != null)
			{
				pendingTracker.totalLen = len;
				
				lastSentLiveTracker = pendingTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerID, (Object)pendingTracker);
			}
		}

		return len;
	}
	
	/**
	 * A playLen of exactly 0 selects key-frame-only mode. Any other value, including the default
	 * -1, plays continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		if (playLen != 0.0)
			return playAll(stream, out, audio, video, data, pktCounts);
		return playKeyFrame(stream, out, audio, video, data, pktCounts);
	}
	
	/**
	 * The source stream is looked up by the parent's current name, so after a switch renames the
	 * parent, later calls read the new stream.
	 */
	public int play(OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		int len = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			len += play(stream, out, audio, video, data, pktCounts);
		}
		return len;		
	}
	
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}
	
	/**
	 * The not-found notice is sent once per reset, however often play is retried.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		
		sendStreamNotFound = false;
		return stream != null;
	}
	
	/**
	 * Clears all per-play state under lock, including any pending switch. With the flag set,
	 * lastSeq becomes the newest buffered packet, so playback resumes after it instead of
	 * re-sending the buffer.
	 */
	protected void resetInternal(boolean testArg, boolean lastSeqFromLastPacketFlag)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
	
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			this.trackerStartSeq = -1;
			this.trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (lastSeqFromLastPacketFlag)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lp = getLastPacket(stream);
					if (lp != null)
						lastSeq = lp.getSeq();
				}
			}
		}		
	}

	/**
	 * Logs a pending stop with the last timecode, then resets with lastSeq -1, so the next call
	 * reads from the first buffered packet.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(29 * 53, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.regionMatches("", 59 * 57), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}	
		
		resetInternal(true, false);		
	}
	
	/**
	 * Like resetNoLookup, but continues after the newest packet already buffered.
	 */
	public void reset(boolean testArg)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 38 + 1), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.regionMatches("", 7 * 31), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}	

		resetInternal(testArg, true);
	}
	
	
	public void pause(int paused, long tc)
	{
		
	}
	
	public void pauseRaw(int paused, long tc)
	{
		
	}	
	
	/**
	 * Only lastSeq is cleared. The first-send flags are kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	public void seek(int position)
	{
		
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
		
	}

	public void startPlay()
	{
		
	}

	public void stopName(String name, String itemName,String path, String srcExtension, double nullValue, double nullValue2, int n)	
	{			
		
	}

	/**
	 * If the stream type's definition enables a flag, the name is first mapped through
	 * MediaCaster. The switch is stored and carried out by later play calls, replacing any switch
	 * not yet resolved.
	 */
	public void switchName(String name, String itemName, String path, String srcExtension, double nullValue, double nullValue2, int transition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		String streamType = this.stream.getParent().getStreamType();
		
		boolean useMediaCasterStream = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			useMediaCasterStream = streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(15 * 3, ""), useMediaCasterStream);
		
		if (useMediaCasterStream)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);

		liveSwitch.set(new LivePlayerSwitch(name, itemName, transition));
	}

	/**
	 * Only the start time, play length and transition are kept; the other arguments are ignored.
	 */
	public void setName(String name, String itemName, String path, String srcExtension, double startTime, double playTime, int transition)
	{
		this.playStart = startTime;
		this.playLen = playTime;
		this.playTransition = transition;
	}

	public void interruptPlay()
	{

	}

	public void switchPlay()
	{
		
	}

	/**
	 * Stores lastTC, raised to 0 if negative, as a global log value, but only when the key checked
	 * first has no value yet.
	 */
	public void updateLoggingValues()
	{
		long playTCurl = lastTC;
		if (playTCurl < 0)
			playTCurl = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", 63 * 49)))
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(10 - -24, ""), new Long(playTCurl));		
	}
	
	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}	
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * This is the filter chosen from lag alone. The receiveVideoFPS adjustments are not included.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
