/*
 * Relays packets from a live stream held by the application instance into a Publisher, each play
 * call forwarding what has arrived since the previous call. The constructor and the first play
 * that finds packets pick a start point (lastSeq, lastTimecode). sendPacket rewrites every
 * timecode relative to that start plus timeOffset, and sequence numbers track which buffered
 * packets were already sent. Optionally playback begins at an earlier key frame and then stays
 * behind the live edge by that key frame's lead time. Metadata and codec config packets go out
 * once, ahead of the first matching packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing relative timecode, so the first forwarded packet lands at this value
	 * instead of zero.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needsStart = true;
	/**
	 * Sequence number of the last packet forwarded; play sends only packets whose seq is greater.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode of the start packet, subtracted in sendPacket so output timecodes count
	 * from zero.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While set, video packets are dropped until a key frame arrives; audio and data packets still
	 * pass.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;
	/**
	 * Each flag is cleared after its first audio or video packet, so each codec config goes out
	 * once.
	 */
	private boolean sendVideoCodecConfig = true, sendAudioCodecConfig = true;

	/**
	 * Playback limit in milliseconds of wall time since the first play call; zero or less means no
	 * limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	/**
	 * Cleared by the first sendPacket call, whether or not metadata was sent.
	 */
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * How far back, in milliseconds of summed video timecode gaps, the start search may look for a
	 * key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span from the chosen earlier key frame to the newest video packet; when positive, play holds
	 * back that much of the newest video.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		
		// With no stream or no packets, lastSeq and lastTimecode stay -1; the first play that
		// finds packets sets them in any case.
		if(stream==null)
			return;
		List<AMFPacket> packets = stream.getPlayPackets();
		if(packets.size()==0)
			return;

		AMFPacket packet = packets.get(packets.size()-1);

		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();

		
		// Reached only when the stream has packets.
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * Called repeatedly; returns false once playback should end and true while it goes on,
	 * including calls where nothing new was sent.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();
		
		// The duration limit is measured from the first call.
		if (startTime < 0)
			startTime = curTime;
		
		if(duration > 0 && (curTime - startTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if(stream == null)
		{
			// When stopIfStreamMissing is off, play keeps returning true and waits for the stream
			// to appear.
			if(stopIfStreamMissing)
				playing = false;
			return playing;
		}

		List<AMFPacket> packets = stream.getPlayPackets();
		
		if(packets.size() <= 0)
			return playing;

		if(realTimeStart < 0)
			realTimeStart = curTime;
		
		// Runs once, on the first call that sees packets: by default it starts at the newest
		// packet and primes the output with the stream's last key frame.
		if(needsStart)
		{
			AMFPacket packet = packets.get(packets.size()-1);
			AMFPacket keyFrame = stream.getLastKeyFrame();
			if(startOnPreviousKeyFrame)
			{
				long prevTimecode = -1;
				long bufferEnd = 0;
				// Walks back from the newest packet over type 9 packets only, summing the gaps
				// between their timecodes. Negative gaps count as 0 and gaps over 1500 count as
				// 33, so a jump in timecodes cannot end the search early. Example: video at 10000,
				// 9967, 9934 adds 33 and then 66 to the sum. The search stops once the sum reaches
				// startOnPreviousBufferTime.
				for (int i = packets.size() - 1; i >= 0; i--)
				{
					AMFPacket prevPacket = packets.get(i);
					
					if(prevPacket == null || prevPacket.getType() != 9)
						continue;
					
					long timecode = prevPacket.getAbsTimecode();
					
					if(prevTimecode >= 0)
					{
						long timecodeDiff = prevTimecode - timecode;
						if(timecodeDiff < 0)
							timecodeDiff = 0;
						if(timecodeDiff > 1500)
							timecodeDiff = 33;
						bufferEnd +=  timecodeDiff;
						if(bufferEnd >= startOnPreviousBufferTime)
							break;
					}
					prevTimecode = timecode;
					
					// The newest key frame within the window becomes the start; keyFrame is
					// cleared so the default priming is skipped.
					if(!FLVUtils.isVideoKeyFrame(prevPacket))
						continue;
					
					packet = prevPacket;
					keyFrame = null;
					
					// record the leadtime
					long keyFrameTimecode = prevPacket.getAbsTimecode();
					long lastTimecode = keyFrameTimecode;
					long totalTime = keyFrameTimecode;
					
					// Sums the same clamped gaps forward from the key frame to the newest video
					// packet to get keyFrameLeadTime.
					for(int t=i+1;t<packets.size();t++)
					{
						AMFPacket nextPacket = packets.get(t);
						
						if(nextPacket == null || nextPacket.getType() != 9)
							continue;
						
						timecode = nextPacket.getAbsTimecode();
						long timecodeDiff = timecode - lastTimecode;
						if(timecodeDiff < 0)
							timecodeDiff = 0;
						if(timecodeDiff > 1500)
							timecodeDiff = 33;
						
						totalTime += timecodeDiff;
						lastTimecode = timecode;
					}
					keyFrameLeadTime = totalTime-keyFrameTimecode;
					break;
				}
			}
			
			if(packet != null)
			{
				// One below the start packet's seq, so the send loop below includes the start
				// packet itself.
				lastSeq = packet.getSeq() - 1;
				lastTimecode = packet.getAbsTimecode();
			}
			
			// An empty audio packet and then the last key frame, both stamped with lastTimecode,
			// so both go out at relative time zero plus timeOffset.
			if (keyFrame != null)
			{
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, keyFrame, lastTimecode);
			}
			
			needsStart = false;
		}
		
		AMFPacket packet = packets.get(packets.size()-1);

		// The same seq as the last one sent means nothing new has arrived.
		if(packet.getSeq() == lastSeq)
			return playing;
		
		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 1202 / 226)+packets.size()+""+packet.getSeq()+""+lastSeq);

		// Assumes consecutive seq numbers in the buffer. With 100 packets, newest seq 500 and
		// lastSeq 495, startIndex is 95 and indices 95..99 carry seqs 496..500. A negative index
		// means some unsent packets have already left the buffer, so sending restarts at index 0
		// and waits for a key frame.
		int startIndex = (int) (packets.size() - (packet.getSeq() - lastSeq));
		if(startIndex < 0)
		{
			waitForKeyFrame = true;
			startIndex = 0;
		}
		
		int endIndex = packets.size();
		if(keyFrameLeadTime > 0)
		{
			long bufferEnd = 0;
			long prevTimecode = -1;
			// Walks back over video packets with the same clamped gaps and pulls endIndex back to
			// just past the oldest one still less than keyFrameLeadTime-1 from the newest. The
			// newer packets are held back, and because lastSeq stops at the last packet sent,
			// later calls pick them up.
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				packet = packets.get(i);
				if(packet == null)
					continue;
				if(packet.getType() != 9)
					continue;
				long timecode = packet.getAbsTimecode();
				if(prevTimecode >= 0)
				{
					long timecodeDiff = prevTimecode - timecode;
					if(timecodeDiff < 0)
						timecodeDiff = 0;
					if(timecodeDiff > 1500)
						timecodeDiff = 33;
					bufferEnd +=  timecodeDiff;
					if(bufferEnd >= keyFrameLeadTime-1)
						break;
					endIndex = i+1;
				}
				prevTimecode = timecode;
			}
		}
		
		for (int i = startIndex; i < endIndex; i++)
		{
			packet = packets.get(i);
			// Skipped non-key video frames leave lastSeq untouched, but any later packet sent in
			// the same pass moves lastSeq past them.
			if(waitForKeyFrame && (packet.getType() == 9))
			{
				if(!FLVUtils.isVideoKeyFrame(packet))
					continue;
				waitForKeyFrame = false;
			}
			sendPacket(stream, publisher, packet, -1);
			lastSeq = packet.getSeq();
		}

		return playing;
	}

	
	/**
	 * A timecode below zero means the packet's own absolute timecode is used; a null packet emits
	 * an empty audio packet.
	 */
	final private void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long timecode)
	{
		long packetTimecode = (timecode<0)?packet.getAbsTimecode():timecode;
		long relTimecode = packetTimecode - lastTimecode;
		
		// Packets older than the start point are dropped.
		if(relTimecode < 0)
			return;

		relTimecode += timeOffset;
		
		// Before the first packet, forwards the metadata provider's output when sendOnMetadata is
		// set; a failure is logged and the metadata is not retried.
		if(metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						for (AMFPacket metaDataPacket : metaDataPackets)
						{
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;
							
							byte[] data = metaDataPacket.getData();
							if (data == null)
								continue;

							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 52 - -42) + relTimecode);

							publisher.addDataData(data, data.length, relTimecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.lastIndexOf(6 + 66, ""), e);
				}
			}
				
			metadataPending = false;
		}
		
		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 15 * 33)+relTimecode+Base64.lastIndexOf(1116 / 175, ""));
			publisher.addAudioData(new byte[0], 0, relTimecode);
		}
		else
		{
			switch (packet.getType())
			{
			case 8:
				if(debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(29 * 59, "")+relTimecode+""+packet.getSeq());

				// The config packet looked up for this packet's timecode goes out just before the
				// first audio packet, at the same relative time.
				if(sendAudioCodecConfig)
				{
					AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if(audioConfigPacket != null)
					{
						publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(),relTimecode);
					}
					sendAudioCodecConfig = false;
				}
				
				publisher.addAudioData(packet.getData(), packet.getSize(), relTimecode);
				break;
			case 9:
				if(debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 55 * 47)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+relTimecode+""+packet.getSeq());
				
				if (sendVideoCodecConfig)
				{
					AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoConfigPacket != null)
						publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), relTimecode);
					sendVideoCodecConfig = false;
				}
				
				publisher.addVideoData(packet.getData(), packet.getSize(), relTimecode);
				break;
			// Types 15 and 18 go out as data; all other types are ignored.
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(27 * 47, "") + relTimecode + "" + packet.getSeq());

				publisher.addDataData(packet.getData(), packet.getSize(), relTimecode);
				break;

			default:
				break;
			}
		}
		
	}
	
	
	/**
	 * Stub, live publishing does not support seek.  The MediaReader implementation does support seek.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	/**
	 * Stub, live publishing does not support seek.  The MediaReader implementation does support seek.
	 */
	public boolean seek(long timecode, int flags)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
