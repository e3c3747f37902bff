/*
 * Receives a ShoutCast/Icecast-style HTTP audio feed and republishes it as a live server stream.
 * init creates and publishes a clientless stream, then startStream resolves the source URL and
 * hands connection work to a pooled Reconnector. Bytes from the session arrive in onData and go to
 * a decoder, which calls back into FrameReceiver. FrameReceiver turns MP3 and AAC frames into
 * timecoded audio packets and metadata into AMF data packets. MetaDataProvider replays the cached
 * metadata to newly starting players. The watchdog and sessionClosed both route recovery through
 * scheduleReconnect. Two monitors guard shared state: lock for stream and connection state, and
 * stateLock for the reconnect and watchdog flags.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Decoder callback target that keeps the audio clock for one connection. resetStream drops the
	 * instance, so each new session starts again at firstFrame with fresh format and sample
	 * counters. Every stream write happens under the outer lock.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * Cumulative sample count and emitted timecode are shared by the MP3 and AAC paths; each
		 * frame's timecode is derived from the running sample total, not from a per-frame step.
		 */
		boolean firstFrame = true;
		long startTimecode = 0;
		long sampleCount = 0;
		long timecode = 0;
		/**
		 * The -1 values mean no format has been seen yet; the first frame stores its format and
		 * notifies listeners.
		 */
		int pendingCount = 0;

		// for audio mp3
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		// for audio aac
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		/**
		 * Value of the running timecode at the last AAC format change; it becomes the offset that
		 * later sample counts are measured from.
		 */
		long aacBaseTimecode = 0;

		/**
		 * Format of the MP3 frames currently held in packetBuffer, used to flush a partial group
		 * when the format changes.
		 */
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		/**
		 * Integer division truncates. For example, 11520 samples at 44100 Hz gives 11520000 /
		 * 44100 = 261 ms. A zero frequency throws ArithmeticException.
		 */
		private final long samplesToMillis(long sampleCount, int frequency)
		{
			return (sampleCount * 1000) / frequency;
		}
		
		/**
		 * Builds a two-item AMF list, a name string followed by a mixed array of the metadata. The
		 * result is wrapped as message type 18, the RTMP AMF0 data message. The logger is fetched
		 * only when debug is enabled, so the per-key logging below costs nothing otherwise.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaData, String strData, int src)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(JSON.regionMatches("", 1079 / 215));
						
			Set keys = metaData.keySet();
			for (Object keyObj : keys)
			{
				String key = (String)keyObj;
				String value = (String)metaData.get(key);
				if (logger != null)
					logger.debug(JSON.regionMatches("", -14 - 1) + key + JSON.regionMatches("", 37 * 39) + value);
				
				// Four keys are sent as AMF numbers. Any value that Integer.parseInt rejects,
				// including null, becomes 0 instead of failing the packet.
				if (key.equals(JSON.regionMatches("", 124 - 62)))
				{
					int iVal = 0;
					try
					{
						iVal = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(key, new AMFDataItem((double)iVal));					
				}
				else if (key.equals(Base64.lastIndexOf(-5 - 21, "")))
				{
					int iVal = 0;
					try
					{
						iVal = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(key, new AMFDataItem((double)iVal));	
				}
				else if (key.equals(JSON.regionMatches("", 1135 / 239)))
				{
					int iVal = 0;
					try
					{
						iVal = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(key, new AMFDataItem((double)iVal));	
				}
				else if (key.equals(Base64.lastIndexOf(15 - -37, "")))
				{
					int iVal = 0;
					try
					{
						iVal = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(key, new AMFDataItem((double)iVal));					
				}				
				else
				{
					// Every other key passes through as an AMF string.
					mixedArray.put(key, new AMFDataItem(value));						
				}
			}
					
			list.add(new AMFDataItem(strData));
			list.add(mixedArray);
			byte[] bytes = list.serialize();

			int packetSize = bytes.length;
			AMFPacket packet = new AMFPacket(18, src, packetSize);
			
			packet.addData(bytes, 0, bytes.length);
			
			return packet;
		}
		
		/**
		 * Listener notification runs outside lock, and its exceptions are logged and swallowed so
		 * the stream still gets the metadata.
		 */
		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(59 * 21, ""), Base64.lastIndexOf(61 - 41, ""), getContextStr(), e.toString()), e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// This copy is kept in metaDataPackets with the current absolute timecode, so
					// MetaDataProvider can hand it to players that join later.
					AMFPacket packet = buildMetaDataPacket(metaData, JSON.regionMatches("", 27 * 17), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);
					
					// A second packet with a different name string is written straight into the
					// live stream as a data packet at the current audio timecode.
					AMFPacket streamMetaDataPacket = buildMetaDataPacket(metaData, Base64.lastIndexOf(15 * 9, ""), stream.getSrc());
					
					new AMFDataList(streamMetaDataPacket.getData());
					
					// setDataType, setDataTC, setDataSize, startDataPacket and addDataData are
					// called in that order to begin and fill one data packet.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(streamMetaDataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(streamMetaDataPacket.getData(), 0, streamMetaDataPacket.getSize());
				}
			}
		}

		/**
		 * Header metadata is kept as one packet that replaces the previous one. It is not written
		 * into the stream; MetaDataProvider sends it first to each starting player.
		 */
		@Override
		public void onHeaderData(Map<String, String> metaData)
		{			
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(297 / 46, ""), Base64.lastIndexOf(59 * 49, ""), getContextStr(), e.toString()), e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket packet = buildMetaDataPacket(metaData, Base64.lastIndexOf(21 * 17, ""), stream.getSrc());
					headerMetaDataPacket.set(packet);
				}
			}
		}
				
		/**
		 * Writes the AAC decoder configuration as an absolute-timecode-0 packet ahead of the first
		 * frame.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame codecConfig, byte[] bytes, long baseTimecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					codecConfig.getRateIndex();
					codecConfig.getChannelIndex();

					// Four bytes: 0xAF and 0 form the FLV-style audio tag header for an AAC
					// sequence header. encodeAACCodecConfig fills the last two bytes from offset
					// 2.
					byte[] config = new byte[4];
					config[0] = (byte)0xAF;
					config[1] = 0;

					AACUtils.encodeAACCodecConfig(codecConfig, config, 2);

					stream.setAudioSize(config.length);
					stream.startAudioPacket();
					stream.addAudioData(config, 0, config.length);
				}
			}			
		}

		/**
		 * Converts one AAC frame into a timecoded FLV-style audio packet. When no stream is
		 * attached, the frame is dropped and no timing state changes.
		 */
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] bytes, long baseTimecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{

					int sampleCount = aacFrame.getSampleCount();
					int sampleRate = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();

					// The first frame only records its format, so the change test below does not
					// fire for it.
					if (aacFrequency == -1)
					{
						aacFrequency = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = sampleCount;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
					}

					// Reset sampleCount and timecode on change of frequency
					if (aacFrequency != sampleRate || aacSamplesPerFrame != sampleCount|| aacChannels != channels)
					{
						aacFrequency = sampleRate;
						aacSamplesPerFrame = sampleCount;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
						
						// compute new aacBaseTimecode and reset aacSampleCount
						aacBaseTimecode = this.timecode;
						this.sampleCount = 0;
					}

					// Local per-packet delta, separate from the running this.timecode field.
					long timecode = 0;
					// On the first frame the clock is seeded. The timecode is 0, or the wall clock
					// masked to 40 bits, and sampleCount is set to match it, so later totals
					// continue from that point. Example: timecode 5000 at 44100 Hz gives a
					// sampleCount of 220500.
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							timecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						
						this.sampleCount = (timecode * aacFrequency) / 1000;
						this.timecode = timecode;
					}
					else
					{
						// The delta is the new cumulative time minus the time already emitted.
						// Because truncation is redone on the full total, rounding never builds
						// up. At 44100 Hz with 1024-sample frames, totals of 1024, 2048 and 3072
						// give 23, 46 and 69 ms, so each step is 23.
						this.sampleCount += sampleCount;
						timecode = (aacBaseTimecode + samplesToMillis(this.sampleCount, sampleRate)) - this.timecode;
						this.timecode += timecode;
					}

					// firstFrame makes this timecode absolute; later calls pass relative deltas.
					stream.setAudioTC(timecode, firstFrame);

					// 0xAF with packet type 1 marks raw AAC frame data.
					byte[] hdr = new byte[2];
					hdr[0] = (byte)0xAF;
					hdr[1] = 1;

					// The size leaves out the 7 bytes the copy below skips, plus the 2-byte header
					// added in front.
					stream.setAudioSize(hdr.length +  aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(hdr, 0, hdr.length);
					stream.addAudioData(bytes, (int)(7+baseTimecode), aacFrame.getSize() - 7);

					// Cleared only after a packet has been written, so a frame that arrives before
					// a stream exists still counts as the first.
					firstFrame = false;
				}
			}
		}

		/**
		 * Same timing scheme as the AAC path, but the format is tracked before the stream check.
		 * Frames are either written at once or collected into groups of mp3GroupCount.
		 */
		@Override
		public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] data, byte[] hdr, byte[] extra)
		{
			long timecode = 0;

			synchronized (lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);
				}

				// Reset sampleCount and timecode on change of frequency
				if (mp3Frequency != freq || mp3SamplesPerFrame != samplesPerFrame|| mp3Channels != channels)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq, channels, samplesPerFrame);
					
					// compute new mp3BaseTimecode and reset mp3SampleCount
					mp3BaseTimecode = this.timecode;
					sampleCount = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							timecode = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						
						// Seeds sampleCount from the starting timecode. Example: 0 ms gives 0
						// samples, so the next 1152-sample frame at 44100 Hz gives 26 ms.
						sampleCount = (timecode * mp3Frequency) / 1000;
						this.timecode = timecode;
					}
					else
					{
						// Compute timecode as offset from the first computed timecode
						sampleCount += samplesPerFrame;
						timecode = (mp3BaseTimecode + samplesToMillis(sampleCount, freq)) - this.timecode;
						this.timecode += timecode;
					}

					// In grouped mode, several frames share one packet under a single hdr. The
					// group's timecode comes from its first frame through
					// packetBuffer.setTimecode.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);

						// packetInfo still holds the previous frame's format, while the mp3 fields
						// already hold the new one. A mismatch therefore flushes the frames
						// collected under the old format before this frame is added.
						if (packetInfo.isSet())
						{
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
								packetBuffer.flush(stream, hdr);
						}

						// Only the first frame after a flush sets the pending group timecode;
						// later calls are ignored until the next flush.
						packetBuffer.setTimecode(this.timecode);
						packetBuffer.setSize(data.length + extra.length);
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(extra, 0, extra.length);
						packetBuffer.inc();

						// Example with the default group count of 4: the fourth frame fills the
						// group and sends it as one packet.
						if (packetBuffer.count >= mp3GroupCount)
							packetBuffer.flush(stream, hdr);

						// Recorded after buffering, so the next frame compares against this
						// frame's format.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Ungrouped mode writes hdr, data and extra as one audio packet. Its
						// timecode is absolute only on the first frame.
						stream.setAudioTC(timecode, firstFrame);
						stream.setAudioSize(data.length + hdr.length + extra.length);
						stream.startAudioPacket();
						stream.addAudioData(hdr, 0, hdr.length);
						stream.addAudioData(data, 0, data.length);
						stream.addAudioData(extra, 0, extra.length);
					}

					firstFrame = false;
				}
			}
		}

		/**
		 * The stream is read before taking lock, and the trim itself runs under lock like every
		 * other stream write.
		 */
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}

	}
	
	/**
	 * for ShoutCast MP3 Groups
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		// for audio aac
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		/**
		 * True once either frequency has been set through a setter.
		 */
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int freq, int samplesPerFrame, int channels)
		{
			return aacFrequency == freq && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int freq, int samplesPerFrame, int channels)
		{
			return mp3Frequency == freq && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}		
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
				
	}

	/**
	 * for ShoutCast MP3 Groups
	 */
	class PacketBuffer
	{
		/**
		 * Fixed-capacity byte store for one MP3 group. count is the number of frames added since
		 * the last flush. length is the bytes used.
		 */
		byte[] buffer = null;
		int length = 0;
		int count = 0;
		long sampleTimecode = 0;
		int groupSize = 0;
		/**
		 * pendingTimecode is the first frame's timecode in the current group, and lastTimecode is
		 * the previous flushed group's. -1 means none.
		 */
		long pendingTimecode = -1;
		long lastTimecode = -1;

		public PacketBuffer(int groupSize)
		{
			this.groupSize = groupSize;
		}

		/**
		 * Sends the collected frames as one packet behind hdr. The first flush is written at
		 * absolute timecode 0. Later flushes use the gap between group start times. Example:
		 * groups that start at 0 and 104 ms give a delta of 104. Length and count are reset even
		 * when nothing was sent.
		 */
		public void flush(IMediaStream stream, byte[] hdr)
		{
			if (buffer != null && length > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode - lastTimecode, false); // calc tc
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;

				stream.setAudioSize(hdr.length + length);
				stream.startAudioPacket();
				stream.addAudioData(hdr, 0, hdr.length);
				stream.addAudioData(buffer, 0, length);
			}

			length = 0;
			count = 0;
		}

		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
			{
				pendingTimecode = timecode;
			}
		}

		/**
		 * Allocates once: the larger of size and 512, times groupSize, then doubled, because *
		 * binds tighter than <<. Example: size 418 and groupSize 4 give 512 * 4 * 2 = 4096 bytes.
		 * Later calls leave the buffer as it is.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
			{
				size = Math.max(size, 512) * groupSize << 1;
				buffer = new byte[size];
			}
		}

		public void inc()
		{
			count++;
		}

		/**
		 * Allocates the same way when setSize has not run yet, then appends at length. The
		 * capacity is never enlarged.
		 */
		public void add(byte[] data, int offset, int size)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(size, 512) * groupSize << 1];
			}
			System.arraycopy(data, offset, buffer, length, size);
			length += size;
		}

	}
	
	/**
	 * Runs on the vhost thread pool and retries connections until one opens or the receiver is no
	 * longer meant to run. At most one instance is pending at a time, because scheduleReconnect
	 * gates on reconnectPending.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// The decoder state, frame receiver and stream timecodes are cleared before
				// reconnecting, so the new session's first frame starts a new timeline.
				resetStream();
				resetStreamTimecodes();

				synchronized (lock)
				{
					setStreamRunning(false);
				}

				while (true)
				{
					long currentTime = System.currentTimeMillis();
					
					int delay = getReconnectDelay(currentTime);				
					// At least 100 ms between attempts, whatever getReconnectDelay returns.
					delay = Math.max(delay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 13 * 9) + delay);

					if (delay > 0)
						Thread.sleep(delay);

					// While a watchdog pass is running, the attempt is skipped and the loop goes
					// back to sleep.
					synchronized (stateLock)
					{
						if (watchdogActive)
							continue;
					}

					// Checked before taking lock. A stream item that is no longer valid ends the
					// loop, just like a cleared URL or an inactive receiver.
					boolean exitIfSessionActive = getMediaCasterStreamItem().isValid();
					long reconnectTime = System.currentTimeMillis();
					
					setConnectLastAttempt(reconnectTime);
					resetStreamTimeout();
				
					synchronized (lock)
					{
						// Every exit path clears reconnectPending so a later scheduleReconnect can
						// queue a new Reconnector.
						if (sourceUrl == null || !active || !exitIfSessionActive)
						{
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							return;
						}
					
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// openConnection returns null on failure, and the loop then notifies
						// failure and retries after the next delay.
						IoSession session = openConnection();
						if (session != null)
						{
							setConnectLastSuccess(reconnectTime);
														
							addSession(session);
							
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				} // end while
			} // end try
			catch (Exception e)
			{
				// Any exception ends this Reconnector after logging.
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-47 - -27, ""), Base64.lastIndexOf(983 / 199, ""), getContextStr(), e.toString()), e);
			}			
		}
	}

	private static final Class selfClass = ShoutCastReceiver.class;

	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 4;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	/**
	 * Keeps the low 40 bits of System.currentTimeMillis() when timecodes follow the system clock.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xFFFFFFFFFFL;

	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL sourceUrl = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	private boolean active = false;
	/**
	 * reconnectPending and watchdogActive are guarded only by stateLock, never by lock. This lets
	 * the watchdog and Reconnector coordinate without holding the stream lock.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogActive = false;
	private Object stateLock = new Object();
	
	/**
	 * Held in an AtomicReference so MetaDataProvider can read it before taking lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Event metadata packets in arrival order, each stamped with its absolute timecode. Guarded by
	 * lock.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	
	private String characterEncoding = Base64.lastIndexOf(59 - -35, "");
	/**
	 * Frames per grouped MP3 packet. A value of 1 or less writes each frame alone.
	 */
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = 1;

	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	private boolean icyMetaData = true;
	
	public ShoutCastReceiver()
	{
		// Sets the caster type code and creates one session handler that is reused on every
		// reconnect.
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", -14 - 12));
	}

	/**
	 * Supplies late-joining players with the header packet and the most recent event metadata that
	 * is not newer than their start point.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List pending, long pendingBaseTimecode)
		{
			AMFPacket packet = (AMFPacket)headerMetaDataPacket.get();
			if (packet != null)
				pending.add(packet);

			synchronized (lock)
			{
				AMFPacket eventPacket = null;
				long eventPacketTimecode = -1;

				// Walk up the metaDataPackets to determine if we have a good match.
				for (AMFPacket evtPacket : metaDataPackets)
				{
					// The list is in arrival order, so the scan stops at the first packet newer
					// than the player's base. The last packet passed becomes the anchor.
					if (pendingBaseTimecode < evtPacket.getAbsTimecode())
						break;
					
					eventPacket = evtPacket;
					eventPacketTimecode = evtPacket.getAbsTimecode();
				}

				// We have an anchor event packet so send it and delete out of date packets.
				if (eventPacket != null)
				{
					pending.add(eventPacket);

					Iterator<AMFPacket> packets = metaDataPackets.iterator();
					while (packets.hasNext())
					{
						AMFPacket evtPacket = packets.next();
						// Removes packets from the head while they are more than 600000 ms older
						// than the base, and stops at the anchor or at the first recent packet.
						// Example: with a base of 1000000 and packets at 100000, 300000 and 500000
						// (anchor), the first two are removed.
						long age = pendingBaseTimecode - evtPacket.getAbsTimecode();
						if (evtPacket.getAbsTimecode() == eventPacketTimecode || age <= 600000L)
							break;
						packets.remove();
					}
				}
			}
		}
	}	
	
	/**
	 * The order matters: settings are applied, then a stream is created, configured and published,
	 * then setStream, and only then startStream. scheduleReconnect and openConnection both depend
	 * on getStream.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String spStr, String query )
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, spStr, query);
		
		// Properties-level settings are applied first. A JSON stream alias resolved in startStream
		// can override them later.
		ShoutCastStreamContext streamItem = new ShoutCastStreamContext();
		streamItem.loadSettings(getProperties());
		applyContext(streamItem);
			
		icyMetaData = getProperties().getPropertyBoolean(Base64.lastIndexOf(8 - 1, ""), icyMetaData);
		
		MediaStreamMap streams = appInstance.getStreams();
		int streamIdx = streams.getNextStreamIndex();

		// A clientless stream at the next free index in the application's stream map carries the
		// republished audio.
		IMediaStream stream = streams.getStreamClientless(streamIdx, mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf(25 + 105, ""), "", 200, null);

		String name = mediaCasterItem.idStringToName(spStr);

		boolean record = false;
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(spStr);
		stream.setExt(query);
		stream.setQueryStr("");
		// Installs the provider that replays cached metadata to players as they start.
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-27 - -60, ""), appInstance.getVHost().getName());					
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 354 / 53), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 7 * 55), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(1206 / 208, ""), "", 200, spStr);

		stream.notifyActionPublish(spStr, record, append);

		// Set the stream
		this.setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.regionMatches("", -50 + 67) + mp3GroupCount);
		
		// The source is given as the stream-name form of spStr, which startStream resolves through
		// the stream alias mechanism.
		startStream(name);
	}
	
	/**
	 * Each setting is read by passing the current value as the default argument, then stored on
	 * this receiver.
	 */
	private final void applyContext(ShoutCastStreamContext streamItem)
	{
		setCharacterEncoding(streamItem.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamItem.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamItem.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = streamItem.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(streamItem.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamItem.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Runs under lock. It returns null when there is no source URL or when connect throws.
	 */
	private final IoSession openConnection()
	{
		synchronized (lock)
		{
			if (sourceUrl == null)
				return null;

			// A redirect target received from the session takes precedence over the configured
			// source on every later connect.
			ShoutCastURL urlToUse = redirectUrl == null ? sourceUrl : redirectUrl;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(93 + 52, "") + urlToUse.toLogString());

			// Cached metadata is cleared so players do not get values from the previous
			// connection.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection connection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(this.icyMetaData);
			sessionHandler.setPath(urlToUse.getPathWithQuery());
			sessionHandler.setAuthority(urlToUse.getAuthority());

			// Clearing the decoder makes onData build a fresh one, along with a FrameReceiver, for
			// the new session's bytes.
			decoder = null;

			int timeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
			try
			{
				session = connection.connect(sessionHandler, urlToUse.getIp(), urlToUse.getPort(), timeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-33 - 49, ""), JSON.regionMatches("", 267 / 82), contextStr, e.toString()), e);
			}
			return session;
		}
	}

	/**
	 * Splits a URL string with java.net.URI. A parse failure or a URL without a host returns null.
	 * A missing port defaults to 80.
	 */
	private final ShoutCastURL parseUrl(String urlStr)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;

		try
		{
			URI uri = new URI(urlStr);

			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			authority = uri.getAuthority();
			if (authority != null)
			{
				int userInfoIndex = authority.indexOf("");
				if (userInfoIndex >= 0)
					authority = authority.substring(0, userInfoIndex);
				else
					authority = null;
			}
		}
		catch(Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(41 - -19, ""), Base64.lastIndexOf(95 - 16, ""), contextStr, urlStr, e.toString()), e);
		}

		if (port == -1)
			port = 80;
		if (path == null)
			path = "";
		else if(path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(47 * 23, "") + urlStr + JSON.regionMatches("", 44 + 42) + host + Base64.lastIndexOf(1019 / 202, "") + port + Base64.lastIndexOf(9 * 41, "") + path);

		if (host != null)
		{
			ShoutCastURL url = new ShoutCastURL(host, port, path, authority);
			if (query != null)
				url.setQuery(query);
			return url;
		}
		
		return null;

	}
	
	/**
	 * The flag is checked and set under stateLock, so concurrent callers such as sessionClosed,
	 * resetConnection and startStream queue only one Reconnector. The task is submitted after the
	 * monitor is released.
	 */
	private final void scheduleReconnect()
	{
		boolean reconnectSchedule = false;
		
		synchronized (stateLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				reconnectSchedule = true;
			}
		}
		
		if (reconnectSchedule)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Resolves the stream alias and, when the resolved text is read as JSON, takes the URI and
	 * settings from it. It then parses the URL and starts the first connection through
	 * scheduleReconnect. It returns true only when a source URL was set.
	 */
	private final boolean startStream(String urlStr)
	{
		boolean ret = false;
		String uriStr = null;
		String orgUriStr = urlStr;

		synchronized (lock)
		{
			uriStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(urlStr, this);
			if (uriStr != null && uriStr.trim().startsWith(""))
			{
				try	
				{
					urlStr = uriStr;
					// A JSON parse failure or missing URI leaves uriStr null, so no URL is set.
					JSON jsonObj = new JSON(uriStr);
					uriStr = ShoutCastStreamContext.getURI(jsonObj);
					if (uriStr == null)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 59 * 61), Base64.lastIndexOf(27 * 5, ""), contextStr, urlStr));
					}
					else
					{
						ShoutCastStreamContext streamItem = new ShoutCastStreamContext();
						streamItem.loadSettings(jsonObj);
						applyContext(streamItem);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(3 * 23, ""), Base64.lastIndexOf(42 - -30, ""), contextStr, e.toString()), e);
					uriStr = null;
				}
			}

			if (uriStr != null)
			{
				sourceUrl = parseUrl(uriStr);
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(33 * 31, "") + sourceUrl.toLogString());
	
					active = true;
					ret = true;
	
					// The first connection is made on the thread pool, not on the caller's thread.
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 46 - 2));
					active = false;
				}
			}
			else
			{
				// When the alias resolves to nothing, the receiver stays marked active but has no
				// URL and no connection attempt is queued.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.lastIndexOf(-18 - 11, "") + orgUriStr);
				active = true;   // leave it enabled
			}
		}

		return ret;
	}

	/**
	 * The URL and the active flag are cleared before the session is closed, so a sessionClosed
	 * callback for that session does not schedule a reconnect.
	 */
	private final void stopStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 44 - -47) + sourceUrl);
			sourceUrl = null;
			redirectUrl = null;
			active = false;
	
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(750 / 156, ""));
				session.close();
			}	
			
			IMediaStream stream = getStream(); 
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int src = getStream().getSrc();
				
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(17 * 57, ""), appInstance.getVHost().getName());					
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -35 - -16), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 19 * 63), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(121 + 8, ""), "", 200, stream.getName());
	
					// close, publish, stopPublishing and notifyActionUnPublish run in this order
					// to unpublish the stream. Failures are logged, and the stream is still
					// removed from the map below.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 10 - 2), Base64.lastIndexOf(41 * 43, ""), contextStr, e.toString()), e);
				}
				
				streams.removeStream(src);
				setStream(null);
			}	
		}
	}
	
	/**
	 * Runs under lock for each chunk from the session. It builds the decoder and frame receiver
	 * lazily, hands the bytes over, then adds the count to the stream and application inbound
	 * counters.
	 */
	public void onData(ByteBuffer buf)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			int n = buf.limit();
			byte[] data = null;
			
			// array() throws for buffers without an accessible backing array. In that case the
			// bytes are copied out.
			try
			{
				data = buf.array();
			}
			catch(Exception e)
			{
			}
			if (data == null)
			{
				data = new byte[buf.limit()];
				buf.get(data);
			}
			// Passes limit() as the length from offset 0, so the backing array is assumed to start
			// at the buffer's first byte.
			decoder.addData(data, 0, n);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(n, 1);
			
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getIOPerformanceCounter().incrementMessagesIn(n, 1);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset. Other stream types
	 * only log a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.regionMatches("", -12 - 46));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.lastIndexOf(51 * 13, "") );
		}		
	}	

	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		// Dropping the frame receiver discards all timing and format state. The next onData
		// creates a new one with firstFrame set.
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1L;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(13 * 59, ""));

		synchronized (lock)
		{
			// The current-session check must happen before removeSession. A reconnect is scheduled
			// only when the closed session was the current one and the receiver is still active.
			boolean lastSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 50 - 16) + lastSession + Base64.lastIndexOf(21 * 63, "") + active);

			if (lastSession && active)
			{
				scheduleReconnect();
			}
		}
	}

	public void shutdown(boolean sync)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 40 + 73) + sourceUrl);
		stopStream();
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Stops, closes and removes the current session, then queues a reconnect when active. Because
	 * the session is removed first, its sessionClosed sees it is not current and does not schedule
	 * again.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 19 - 13) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (active)
			{
				scheduleReconnect();
			}
		}
	}
	
	/**
	 * Resets the connection.
	 */
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * The parsed redirect is used by the next openConnection. An unparseable URL sets it to null,
	 * which falls back to sourceUrl.
	 */
	public void doRedirect(String newUrl)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(newUrl);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(662 / 166, "") + redirectUrl);
	}
	
	/**
	 * Skips the check while a reconnect is pending. It sets watchdogActive for the duration so the
	 * Reconnector holds off, and clears it even when the internal check throws.
	 */
	public boolean doWatchdog()
	{
		synchronized (stateLock)
		{
			if (reconnectPending)
				return false;
			
			watchdogActive = true;
		}
		
		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 20 + 87), JSON.regionMatches("", 19 * 61), contextStr, e.toString()), e);
		}
		
		synchronized (stateLock)
		{
			watchdogActive = false;
		}

		return ret;
	}
	
	/**
	 * Records a reason code for each pass: 1 for no timeout configured, 2 for no session, 4 for no
	 * stream, 100 for data flowing, 101 for data missing. A reset is forced once data has been
	 * missing longer than streamTimeout.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;
	
		IMediaStream stream = null;
		int reason = 0;
		int resetReason = 0;
		boolean streamRunning = false;
		
		long currentTime = System.currentTimeMillis();
		if (streamTimeout <= 0)
			reason = 1;
		else
		{
			synchronized (lock)
			{
				IoSession session = getLastSession();
				if (session == null)
					reason = 2;
				else
				{
					stream = getStream();
					if (stream == null)
						reason = 4;
					else
					{
						reason = 100;
						List<AMFPacket> pending = stream.getPlayPackets();
						int size = pending.size();
													
						// Progress is judged by the sequence number of the newest play packet. An
						// empty list, or the same number as the previous pass, counts as missing.
						long seq = -1;
						boolean missing = false;

						if (size == 0)
							missing = true;
						else
						{
							seq = pending.get(size - 1).getSeq();
							if (seq != streamLastSeq)
								streamLastSeq = seq;
							else
								missing = true;
						}
						 
						// The first missing pass only records the time. Example: with
						// streamTimeout 12000, missing at t = 0 and still missing at t = 13000
						// gives 13000 > 12000, which triggers the reset.
						if (missing)
						{
							reason = 101;
							if (streamMissingTime == -1)
								streamMissingTime = currentTime;
							else if ((currentTime - streamMissingTime) > streamTimeout)
								resetReason = 2;
						}
						else
						{
							streamMissingTime = -1;
						}
						
						if (resetReason > 0)
						{ 
							setStreamRunning(false);							
							resetStreamTimeout();
														
							// forceReset runs only when resetMediaCaster allows it, and it closes
							// the session and queues a reconnect.
							if (resetMediaCaster())
							{
								setStreamTimeoutLastReset(currentTime);
								
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(5 + 16, "") + sourceUrl + JSON.regionMatches("", 831 / 125));							
								
								forceReset();
							}
						}
						else if (!missing)
							setStreamRunning(true);
					}
				}
			}
		}
		 
		setStreamTimeoutReason(reason);		
		setStreamTimeoutLastTime(currentTime);
		
		return streamRunning;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the set's monitor and called outside it, so a callback can add or
	 * remove listeners without deadlock or ConcurrentModificationException.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headers)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, headers);
	}
	
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Guarded by lock, matching how MetaDataProvider reads and prunes the list.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
	
	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
}
