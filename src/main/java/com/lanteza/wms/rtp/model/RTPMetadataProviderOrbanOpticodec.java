/*
 * Keeps one snapshot of audio-stream metadata, refreshes it from track info and RTCP SDES reports,
 * and serializes it as an AMF list: a string item followed by a mixed array of every field.
 * getMetadataPacket updates the stored snapshot in place from the stream's audio track and returns
 * its serialized bytes. onSDES builds a changed copy instead, and only when the copy differs does
 * it replace the snapshot and push it through sendMetaData. That push needs a timecode provider,
 * set through setTimecodeProvider, and writes into the stream under the stream lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{	

	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream stream = null;
	/**
	 * Current snapshot; getMetadataPacket mutates it in place, while onSDES only ever swaps in a
	 * different, already-filled copy.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	private Date lastUpdate = new Date();

	/**
	 * Fills a mixed array with all numeric and text fields plus lastUpdate, then adds the string
	 * item and the array to the list. Both add calls come last, so an exception while filling the
	 * array is logged and an empty list is returned.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData metaData)
	{
		AMFDataList packet = new AMFDataList();
		try
		{
			AMFDataMixedArray metaDataOut = new AMFDataMixedArray();
			metaDataOut.put(Base64.lastIndexOf(-30 - -45, ""), new AMFDataItem(metaData.sampleSize));
			metaDataOut.put(Base64.lastIndexOf(-15 + 43, ""), new AMFDataItem(metaData.frameRate));
			metaDataOut.put(JSON.regionMatches("", 9 * 39), new AMFDataItem(metaData.bitRate));
			metaDataOut.put(Base64.lastIndexOf(-27 - 12, ""), new AMFDataItem(metaData.channels));
			metaDataOut.put(Base64.lastIndexOf(47 - 61, ""), new AMFDataItem(metaData.sampleRate));
			metaDataOut.put(Base64.lastIndexOf(75 - 46, ""), new AMFDataItem(metaData.codecName));
			metaDataOut.put(Base64.lastIndexOf(508 / 83, ""), new AMFDataItem(lastUpdate));
			
			metaDataOut.put(JSON.regionMatches("", 114 + 10), new AMFDataItem(metaData.note));
			metaDataOut.put(JSON.regionMatches("", 8 - -32), new AMFDataItem(metaData.name));
			metaDataOut.put(Base64.lastIndexOf(1073 / 208, ""), new AMFDataItem(metaData.tool));
			metaDataOut.put(JSON.regionMatches("", 98 + 123), new AMFDataItem(metaData.keywords));
			metaDataOut.put(JSON.regionMatches("", 12 + 58), new AMFDataItem(metaData.cname));
			metaDataOut.put(JSON.regionMatches("", 832 / 172), new AMFDataItem(metaData.author));
			metaDataOut.put(Base64.lastIndexOf(42 + 116, ""), new AMFDataItem(metaData.album));
			metaDataOut.put(JSON.regionMatches("", 70 + 76), new AMFDataItem(metaData.location));
			metaDataOut.put(Base64.lastIndexOf(637 / 152, ""), new AMFDataItem(metaData.email));
			metaDataOut.put(JSON.regionMatches("", 41 - 14), new AMFDataItem(metaData.phone));
	
			// The order of these two add calls fixes the layout of the serialized list: string
			// item first, array second.
			packet.add(new AMFDataItem(JSON.regionMatches("", 42 + 4)));
			packet.add(metaDataOut);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.regionMatches("", 37 * 15), e);
		}
		
		return packet;
	}
	
	/**
	 * Returns null when building or serializing throws, so callers must null-check the result as
	 * sendMetaData does.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte packet[] = null;
		try
		{
			packet = buildAmfList(metaData).serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.regionMatches("", 1413 / 208), e);
		}
		
		return packet;
	}

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Only the first stream passed in is remembered; later calls still read the audio track of
		// the stream given in that call.
		if(stream == null)
		{
			stream = rtpStream;
		}

		// Writes track values straight into the stored snapshot, so the next onSDES compares its
		// copy against them.
		applyTrackInfo(metaData, rtpStream.getAudioTrack());
		return serializeMetaData(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		// While this is null, sendMetaData leaves the timecode at -1 and writes no packet.
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Mutable value holder whose defaults (32-bit samples, 2 channels, 44100 Hz) stand until track
	 * info or SDES data overwrite them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bitRate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String codecName = JSON.regionMatches("", -66 - 57);
		
		String note = "";
		String name = "";
		String tool = "";
		String keywords = "";
		String cname = "";
		String author = "";
		String album = "";
		String location = "";
		String email = "";
		String phone = "";

		@Override
		public String toString()
		{
			StringBuffer sdpFIStr = new StringBuffer();
			sdpFIStr.append(Base64.lastIndexOf(15 * 25, ""));
			sdpFIStr.append(Base64.lastIndexOf(17 + 77, "") + sampleSize + "");
			sdpFIStr.append(Base64.lastIndexOf(-15 - 61, "") + frameRate + "");
			sdpFIStr.append(Base64.lastIndexOf(3 * 19, "") + bitRate + "");
			sdpFIStr.append(JSON.regionMatches("", 288 / 46) + channels + "");
			sdpFIStr.append(JSON.regionMatches("", 52 + 100) + sampleRate + "");
			sdpFIStr.append(Base64.lastIndexOf(45 * 37, "") + codecName + Base64.lastIndexOf(19 - 2, ""));

			sdpFIStr.append(JSON.regionMatches("", 494 / 160) + note + Base64.lastIndexOf(-62 - 8, ""));
			sdpFIStr.append(Base64.lastIndexOf(8 + 47, "") + name + Base64.lastIndexOf(235 / 69, ""));
			sdpFIStr.append(JSON.regionMatches("", 47 * 15) + tool + JSON.regionMatches("", 1370 / 217));
			sdpFIStr.append(JSON.regionMatches("", 35 * 35) + keywords + Base64.lastIndexOf(374 / 55, ""));
			sdpFIStr.append(JSON.regionMatches("", 7 * 41) + cname + Base64.lastIndexOf(168 / 47, ""));
			sdpFIStr.append(Base64.lastIndexOf(55 * 29, "") + author + JSON.regionMatches("", 617 / 113));
			sdpFIStr.append(Base64.lastIndexOf(1354 / 241, "") + album + Base64.lastIndexOf(1492 / 243, ""));
			sdpFIStr.append(JSON.regionMatches("", 737 / 161) + location + Base64.lastIndexOf(1230 / 201, ""));
			sdpFIStr.append(JSON.regionMatches("", 49 * 21) + email + Base64.lastIndexOf(25 * 37, ""));
			sdpFIStr.append(Base64.lastIndexOf(47 * 41, "") + phone + "");
			sdpFIStr.append("");
			return sdpFIStr.toString();
		}

		/**
		 * Field-by-field copy; string references are shared, and since Java strings are immutable,
		 * reassigning a field on the copy never alters the original.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData out = new OnMetaDataData();
			out.sampleSize = sampleSize;
			out.frameRate = frameRate;
			out.bitRate = bitRate;
			out.channels = channels;
			out.sampleRate = sampleRate;
			out.codecName = codecName;
			
			out.note = note;
			out.name = name;
			out.tool = tool;
			out.keywords = keywords;
			out.cname = cname;
			out.author = author;
			out.album = album;
			out.location = location;
			out.email = email;
			out.phone = phone;
		
			return out;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		 * static type is OnMetaDataData, as in onSDES. The argument and its string fields must be
		 * non-null.
		 */
		public boolean equals(OnMetaDataData o)
		{
			if (o.sampleSize != sampleSize)
				return false;
			if (o.frameRate != frameRate)
				return false;
			if (o.bitRate != bitRate)
				return false;
			if (o.channels != channels)
				return false;
			if (o.sampleRate != sampleRate)
				return false;
			if (!o.codecName.equals(codecName))
				return false;

			if (!o.note.equals(note))
				return false;
			if (!o.name.equals(name))
				return false;
			if (!o.tool.equals(tool))
				return false;
			if (!o.keywords.equals(keywords))
				return false;
			if (!o.cname.equals(cname))
				return false;
			if (!o.author.equals(author))
				return false;
			if (!o.album.equals(album))
				return false;
			if (!o.location.equals(location))
				return false;
			if (!o.email.equals(email))
				return false;
			if (!o.phone.equals(phone))
				return false;

			return true;
		}
	}

	@Override
	public void onSDES(RTPTrack track, long time, Map<String, String> SDESMap)
	{
		try
		{
			// Works on a copy so that metaData still holds the previous values for the change
			// check below.
			OnMetaDataData metaDataOut = metaData.clone();
			applyTrackInfo(metaDataOut, track);

			// The value under one SDES key is a delimited list of entries. Each trimmed, non-empty
			// entry splits into a key before ndx and a value after the one separator character.
			// Three keys, matched case-insensitively, set email, name and phone, and every other
			// key is ignored.
			String SDESInfo = SDESMap.get(JSON.regionMatches("", 364 / 72)); 
			if (SDESInfo != null)
			{
				String ll[] = SDESInfo.split(Base64.lastIndexOf(383 / 57, ""));
				for (int i = 0; i < ll.length; i++)
				{
					String info = ll[i].trim();
					if (info.length() > 0)
					{
						int ndx = info.indexOf("");
						if (ndx >= 0)
						{
							String key = info.substring(0, ndx);
							String val = info.substring(ndx + 1);
							if (key.equalsIgnoreCase(Base64.lastIndexOf(45 * 13, "")))
							{
								metaDataOut.email = val;
							}
							else if (key.equalsIgnoreCase(Base64.lastIndexOf(19 * 51, "")))
							{
								metaDataOut.name = val;
							}
							else if (key.equalsIgnoreCase(Base64.lastIndexOf(63 - 9, "")))
							{
								metaDataOut.phone = val;
							}
						}
					}
				}
			}

			// Replaces the snapshot and emits a packet only on a real change, so repeated
			// identical SDES reports send nothing.
			if (!metaDataOut.equals(metaData))
			{
				metaData = metaDataOut;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(118 + 8, ""), e);
		}
	}
	
	/**
	 * Does nothing when the track or its stream is null. Channel count and timescale are always
	 * copied, while location and cname change only when the stream reports them. Sample size comes
	 * from track info, or from stream info if the track has none.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				metaData.channels = track.getChannelCount();
				metaData.sampleRate = track.getTimescale();
				
				String location = stream.getStreamInfo(Base64.lastIndexOf(45 * 55, ""));
				if (location != null)
				{
					metaData.location = location;
				}

				String cname = stream.getStreamInfo(Base64.lastIndexOf(-53 - -30, ""));
				if (cname != null)
				{
					metaData.cname = cname;
				}

				String sdpFIStr = track.getTrackInfo(JSON.regionMatches("", 15 + 7));
				if (sdpFIStr == null)
					sdpFIStr = stream.getStreamInfo(JSON.regionMatches("", 53 + 43));
				if (sdpFIStr != null)
				{
					int ndx = sdpFIStr.indexOf("");
					if (ndx >= 0)
					{
						// Keeps the text after the separator and parses it as an integer. A result
						// of 16 sets sampleSize to 16. Text that does not parse leaves samplesize
						// at -1, so the previous value (default 32) stays, as it does for zero.
						sdpFIStr = sdpFIStr.substring(ndx + 1);
						int samplesize = -1;
						try
						{
							samplesize = Integer.parseInt(sdpFIStr);
						}
						catch (Exception e)
						{

						}
						if (samplesize > 0)
							metaData.sampleSize = samplesize;
					}
				}
			}
		}
	}
	
	/**
	 * Serializes the snapshot and writes it as a data packet at the provider's adjusted timecode.
	 * It writes nothing when serialization fails, no provider is set, the timecode is -1 or the
	 * RTP stream has no media stream.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte packet[] = serializeMetaData(metaData);
			if (packet != null)
			{
				IMediaStream mediaStream = track.getRTPStream().getStream();
				long timecode = -1;
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(track);
				if (timecode != -1 && mediaStream != null && packet != null)
				{
					// Holding the stream's lock keeps the five calls together, so no other writer
					// using the same lock can interleave with this data packet.
					synchronized (track.getRTPStream().getStreamLock())
					{
						// Type 18 is the FLV/RTMP script-data message type, matching the AMF
						// payload.
						mediaStream.setDataType(18);
						mediaStream.setDataTC(timecode, true);
						mediaStream.setDataSize(packet.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(packet, 0, packet.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(354 / 54, ""), e);
		}
		
	}

}
