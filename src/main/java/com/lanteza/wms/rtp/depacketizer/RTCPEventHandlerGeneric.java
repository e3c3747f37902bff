/*
 * Turns RTCP SDES items into a data packet on the track's live stream. onSDES copies each item
 * into a mixed array and serializes it after a leading string item. It writes the result as data
 * type 18 at the later of the stream's current audio and video timecodes. Nothing is written when
 * SDES events are off, when the stream is absent, or when neither timecode is above zero.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	/**
	 * Set by setTimecodeProvider; the ADPCM depacketizer passes itself in at startup.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	public RTCPEventHandlerGeneric()
	{
		super();
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String,String> sdesData)
	{
		try
		{
			// write SDES data to the stream as a data packet when SDES events are enabled
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray sdesObj = new AMFDataMixedArray();
				// Each SDES name becomes a key whose value is the item text; an empty map gives an
				// empty array.
				for(String key: sdesData.keySet())
				{
					sdesObj.put(key, new AMFDataItem(sdesData.get(key)));
				}
				
				AMFDataList amfDataList = new AMFDataList();
				amfDataList.add(new AMFDataItem(Base64.lastIndexOf(227 / 57, "")));
				amfDataList.add(sdesObj);
				
				byte[] outBuffer = amfDataList.serialize();
				
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null && outBuffer != null)
				{
					// The stream lock is held across reading the timecodes and the set/start/add
					// calls, so they run as one step.
					synchronized (rtpTrack.getRTPStream().getStreamLock())
					{
						// The newest media position places the data packet; zero or less means no
						// media yet, and the packet is dropped.
						long timecode = Math.max(stream.getAudioTC(),stream.getVideoTC());
						if (timecode > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(timecode,true);
							stream.setDataSize(outBuffer.length);
							stream.startDataPacket();
							stream.addDataData(outBuffer, 0, outBuffer.length);
						}
					}
				}

			}
		}
		catch(Exception e)
		{
			// Any failure is logged here and does not reach the RTCP handler that called onSDES.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.lastIndexOf(698 / 185, ""),e);
		}

	}

}
