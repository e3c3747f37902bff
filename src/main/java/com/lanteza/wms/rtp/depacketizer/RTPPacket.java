/*
 * Buffers one media packet rebuilt from RTP as a list of byte fragments with a running byte count,
 * then turns it into an FLV-style tag written to an IMediaStream. Depacketizer code fills the
 * packet through addFragment and the setters for sequence, timecode, type, codec and offset, then
 * calls write. For H.264 video, write walks the 4-byte length-prefixed NAL units to pick the frame
 * type, trim incomplete data, optionally filter NAL units and detect SPS/PPS changes, then emits a
 * tag header plus the fragment bytes. The fragment list and the size field are shared state that
 * write, fixWrappingProblems, h264StartCodesToLengths and the filter step replace or rewrite in
 * place, so size has to stay equal to the sum of the fragment lengths. Stream properties are read
 * on the first write only and cached in the flag fields.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Ordered payload pieces. Each addFragment adds the piece's length to size, so the pieces
	 * joined in order form the packet body.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;								// sequence number 
	protected long timecode = 0;
	protected long timecodeMillis = 0;					// timecode in millis
	protected long timeoffset = 0;						// offset for video packets
	/**
	 * Total bytes across the fragments. getBytes, toArray and the NAL walkers all read it, so code
	 * that changes fragments directly must also reset it.
	 */
	protected int size = 0;
	/**
	 * Tag type that write branches on: 9 video, 8 audio, 18 or 15 data.
	 */
	protected int type = 9;
	/**
	 * Codec id. It goes in the low nibble of the video tag byte or the high nibble of the audio
	 * one, and 7 selects the H.264 NAL parsing in write.
	 */
	protected int codec = 7;
	/**
	 * For video, this is the high nibble of the tag byte: write sets 1 for key, 2 for inter and 3
	 * for B slices. For audio, it fills the low nibble with whatever the caller set.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When write filters, it keeps only NAL units whose type is below this value; zero or less
	 * turns filtering off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Guards loadStreamProperties so that properties are read only on the first write of this
	 * packet object.
	 */
	protected boolean getProperties = true;
	/**
	 * Turns on the fixWrappingProblems pass that runs before NAL parsing in write and
	 * getH264CodecConfigInfo.
	 */
	protected boolean fixH264WrappingProblems = true;
	
	/**
	 * When true, a changed SPS/PPS config is also written to the stream, not only stored on the
	 * track.
	 */
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Copies at most maxSize bytes from the front of the fragments into a new array, or returns
	 * null when size or maxSize is zero or less. For fragments of 10 and 8 bytes and maxSize 15,
	 * it copies 10 bytes and then 5, and the loop stops at 15.
	 */
	public byte[] getBytes(int maxSize){
		byte[] ret = null;
		int bufferSize = Math.min(maxSize, size);
		if(bufferSize>0){
			ret = new byte[bufferSize];
			int bytesCopied = 0;
			for(IPacketFragment pf: fragments){
				int bytesLeft = bufferSize-bytesCopied;
				int len = bytesLeft;
				if(len>pf.getLen())
					len = pf.getLen();
				System.arraycopy(pf.getBuffer(), pf.getOffset(), ret, bytesCopied, len);
				bytesCopied += len;
				if(bytesCopied>=maxSize)
					break;
			}
		}
		return ret;
	}

	public RTPPacket()
	{
	}
	
	/**
	 * Copies the scalar fields and adds the same fragment references to the new list, so both
	 * packets share the fragment objects and their buffers.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket clone = new RTPPacket();
		clone.seq = seq;
		clone.timecode = timecode;
		clone.timecodeMillis = timecodeMillis;
		clone.timeoffset = timeoffset;
		clone.size = size;
		clone.type = type;
		clone.codec = codec;
		clone.frameType = frameType;
		clone.debugLog = debugLog;
		clone.isRTPPacketDebug = isRTPPacketDebug;
		clone.nalUnitFilter = nalUnitFilter;
		clone.isISliceKey = isISliceKey;
		clone.isAllISliceKey = isAllISliceKey;
		clone.getProperties = getProperties;
		clone.fixH264WrappingProblems = fixH264WrappingProblems;

		clone.fragments.addAll(this.fragments);
		
		return clone;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list, so fragments added to it directly are not counted in size.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		else
			return null;
	}

	public IPacketFragment getLastFragment()
	{
		int s = fragments.size();
		if (s > 0)
			return fragments.get(s - 1);
		else
			return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Changes size without touching fragments, so the caller must keep the two in step.
	 */
	public void incSize(int len)
	{
		this.size += len;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Appends the fragment and counts its length into size.
	 */
	public void addFragment(PacketFragment pf)
	{
		fragments.add(pf);
		size += pf.getLen();
	}

	/**
	 * Inserts the fragment at the given list position and counts its length into size.
	 */
	public void addFragment(int index, PacketFragment pf)
	{
		fragments.add(index, pf);
		size += pf.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Writes the packet without forcing a skip.
	 */
	public void write(RTPTrack rtpTrack, long ts)
	{
		write(rtpTrack, ts, false);
	}

	/**
	 * Joins the fragments into one array, or returns null when there are none. A single fragment
	 * starting at offset 0 returns its own buffer without a copy, so writes to the result change
	 * that fragment. Otherwise a new array of size bytes is filled in list order.
	 */
	public byte[] toArray()
	{
		int nFragments = fragments.size();
		if (nFragments <= 0)
			return null;

		byte[] targetArray = null;

		if (nFragments == 1)
		{
			IPacketFragment pf = fragments.get(0);
			if (pf.getOffset() == 0)
			{
				targetArray = pf.getBuffer();
			}
		}

		if (targetArray == null)
		{
			targetArray = new byte[size];
			int pos = 0;

			for (IPacketFragment pf : fragments)
			{
				System.arraycopy(pf.getBuffer(), pf.getOffset(), targetArray, pos, pf.getLen());
				pos += pf.getLen();
			}
		}

		return targetArray;
	}	

	/**
	 * Detects H.264 payloads whose Annex B start codes sit inside the 4-byte length framing,
	 * rewrites those codes into length prefixes and replaces the fragments with one array. It
	 * needs more than 8 bytes and reads the first 8 from reader, so callers rebuild the reader
	 * afterwards. Any exception is swallowed, and the return value says whether a rewrite
	 * happened.
	 */
	private final boolean fixWrappingProblems(RTPTrack rtpTrack, PacketFragmentListReader reader)
	{
		boolean didFixWrappingProblems = false;
		int readerAvailable = 0;
		// p5 is reused: it first holds the leading length, then bytes 4 to 7.
		byte[] p5 = new byte[5];
		int ptSize = getSize();

		readerAvailable = reader.remaining();

		if (readerAvailable > 8)
		{
			try
			{
				// check for double wrapping
				reader.get(p5, 0, 4);
				int nalUnitLen = BufferUtils.byteArrayToInt(p5, 0, 4);
				reader.get(p5, 0, 4);
				// Double wrapping means the leading length covers the whole rest of the packet and
				// is followed by a 00 00 00 01 start code.
				if (nalUnitLen == ptSize - 4 && (p5[0] == 0 && p5[1] == 0 && (p5[2] == 0 && p5[3] == 1)))
				{
					// Each start code found is overwritten with the length of the unit that
					// follows it, up to the next code. In a 21-byte packet of length, code, 6
					// bytes, code, 3 bytes, the codes sit at 4 and 14, so 14-4-4=6 is written at 4
					// and 21-14-4=3 at 14.
					byte[] packetBytes = toArray();
					int p = 4;
					int last = -1;
					while (p < packetBytes.length - 4)
					{
						if (packetBytes[p] == 0 && packetBytes[p + 1] == 0 && (packetBytes[p + 2] == 0 && packetBytes[p + 3] == 1))
						{
							if (last >= 0)
								BufferUtils.intToByteArray(p - last - 4, packetBytes, last, 4);
							last = p;
						}
						p++;
					}
					if (last >= 0)
						BufferUtils.intToByteArray(packetBytes.length - last - 4, packetBytes, last, 4);

					fragments.clear();

					PacketFragment pf = null;
					// Starting the fragment at offset 4 drops the outer length, so size is four
					// less than the array.
					pf = new PacketFragment(packetBytes, 4, packetBytes.length - 4);
					fragments.add(pf);
					size = packetBytes.length - 4;

					didFixWrappingProblems = true;
				}

				// convert embedded start codes to lengths for a single non-slice NAL unit
				int nalUnitType = p5[0] & 0x1f;
				
				// Looks up a track-info value; the second rewrite below can run only when this
				// value is absent or empty.
				String profileLevelId = rtpTrack.getTrackInfo(JSON.regionMatches("", 63 * 43));
				if(profileLevelId == null)
					profileLevelId = "";
				
				// Second case: the leading length covers everything and the first unit is not a
				// slice of type 1 or 5. Any start codes inside are rewritten, and because last
				// starts at 0, the leading length is overwritten to cover only the first unit.
				if (profileLevelId.equals("") && nalUnitLen == ptSize - 4 && nalUnitType != 1 && nalUnitType != 5)
				{
					byte[] packetBytes = toArray();
					int p = 4;
					int last = 0;
					while (p < packetBytes.length - 4)
					{
						if (packetBytes[p] == 0 && packetBytes[p + 1] == 0 && packetBytes[p + 2] == 0 && packetBytes[p + 3] == 1)
						{
							if (last >= 0)
								BufferUtils.intToByteArray(p - last - 4, packetBytes, last, 4);
							last = p;
						}
						p++;
					}
					if (last >= 0)
						BufferUtils.intToByteArray(packetBytes.length - last - 4, packetBytes, last, 4);

					fragments.clear();

					// Unlike the first case, the whole array is kept from offset 0.
					PacketFragment pf = new PacketFragment(packetBytes, 0, packetBytes.length);
					fragments.add(pf);
					size = packetBytes.length;

					didFixWrappingProblems = true;
				}
			}
			catch (Exception e)
			{
			}

		}
		
		// Callers in this class ignore the result and simply re-read size and fragments.
		return didFixWrappingProblems;
	}
	
	/**
	 * Collects SPS and PPS units from the length-prefixed NAL units, including those inside type-9
	 * units through decodeAud, and fills any gap from the track's stored SPS/PPS. It returns null
	 * unless both parts end up present. It may set frameType to 1 and may rewrite the fragments
	 * through fixWrappingProblems.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo configInfo = null;
		int readerAvailable = 0;
		byte[] p5 = new byte[5];
		int ptSize = getSize();

		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, ptSize);

		if (fixH264WrappingProblems)
		{
			fixWrappingProblems(rtpTrack, reader);

			ptSize = getSize();
			reader = new PacketFragmentListReader(fragments, ptSize);
		}

		while (true)
		{
			readerAvailable = reader.remaining();

			if (readerAvailable >= 5)
			{
				// p counts the body bytes of the current unit already read past its header, so the
				// final skip lands on the next length field.
				int p = 0;
				
				reader.get(p5);
				// The 4-byte length includes the header byte read into p5[4], so nalUnitLen - 1
				// body bytes follow.
				int nalUnitLen = BufferUtils.byteArrayToInt(p5, 0, 4);
				int nalUnitType = p5[4] & 0x1f;

				// A negative or overlong length stops the walk, and the units gathered so far
				// still count.
				if (nalUnitLen < 0 || nalUnitLen - 1 > reader.remaining())
					break;

				if (nalUnitLen > 1 && (nalUnitType == 7 || nalUnitType == 8))
				{
					if (reader.remaining() >= nalUnitLen - 1 - p)
					{
						byte[] packetBytes = new byte[nalUnitLen];
						packetBytes[0] = p5[4];
						p += nalUnitLen - 1;
						reader.get(packetBytes, 1, nalUnitLen - 1);

						if(configInfo == null)
							configInfo = new RTPPacketCodecConfigInfo();
						
						if (nalUnitType == 7)
						{
							configInfo.sps = packetBytes;
						}
						else if (nalUnitType == 8)
						{
							if(configInfo.ppss == null)
								configInfo.ppss = new ArrayList<byte[]>();
							configInfo.ppss.add(packetBytes);
						}
					}
				}	
				else if (nalUnitLen > 1 && nalUnitType == 9)
				{
					if (reader.remaining() >= nalUnitLen - 1 - p)
					{
						byte[] packetBytes = new byte[nalUnitLen];
						packetBytes[0] = p5[4];
						p += nalUnitLen - 1;
						reader.get(packetBytes, 1, nalUnitLen - 1);

						// Offset 3 skips the header and the next two bytes of the unit before the
						// scan for embedded start codes.
						AudDecode audDecode = decodeAud(packetBytes, 3, packetBytes.length - 3);
						if (audDecode.isKeyFrame)
							frameType = 1;

						if (audDecode.codecConfigInfo != null)
						{
							// A config found inside the type-9 unit replaces everything gathered
							// so far, including earlier SPS and PPS units.
							configInfo = audDecode.codecConfigInfo;
						}
					}
				}

				// Skips the unread body of the unit; when the unit is only partly present, the
				// walk ends.
				if (reader.remaining() >= nalUnitLen - 1 - p)
				{
					reader.skip(nalUnitLen - 1 - p);
					if (reader.remaining() == 0)
						break;
				}
				else
				{
					break;
				}

			}
			else
			{
				break;
			}
		}
		
		if(configInfo != null)
		{
			// Missing parts are taken from the track when one is given. A result that is still
			// half filled is discarded.
			if(configInfo.sps == null && rtpTrack != null)
				configInfo.sps = rtpTrack.getSPS();
			if(configInfo.ppss == null && rtpTrack != null)
				configInfo.ppss = rtpTrack.getPPS();
			if(configInfo.sps == null || configInfo.ppss == null)
				configInfo = null;
		}
		
		return configInfo;
	}
	
	/**
	 * Result holder for decodeAud: a key-frame flag plus any SPS/PPS found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one start-code-delimited NAL unit of len bytes starting with its header. Type 5
	 * marks a key frame, types 7 and 8 are copied into the config holder, and type 1 is parsed for
	 * its slice type; a len below 1 is ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] packetBytes, int offset, int len)
	{
		if (len >= 1)
		{
			int nalUnitType = packetBytes[offset] & 0x1f;
			if (nalUnitType == 5)
			{
				audDecode.isKeyFrame = true;
			}
			else if (nalUnitType == 7 || nalUnitType == 8)
			{
				if(audDecode.codecConfigInfo == null)
					audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
				byte[] nalUnitBuffer = new byte[len];
				System.arraycopy(packetBytes, offset, nalUnitBuffer, 0, len);
				if (nalUnitType == 7)
				{
					audDecode.codecConfigInfo.sps = nalUnitBuffer;
				}
				else if (nalUnitType == 8)
				{
					if(audDecode.codecConfigInfo.ppss == null)
						audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
					audDecode.codecConfigInfo.ppss.add(nalUnitBuffer);
				}				
			}
			else if (nalUnitType == 1)
			{
				// Copies up to 20 bytes after the header, dropping each 03 that follows 00 00
				// (emulation prevention), which is enough for the two Exp-Golomb fields read next.
				byte[] sliceData = new byte[20];
				int dpos = 0;
				for (int i = 1; i < sliceData.length + 1 && i < len; i++)
				{
					if (i >= 2 && (packetBytes[offset + i] == 3 && packetBytes[offset + i - 1] == 0 && packetBytes[offset + i - 2] == 0))
						continue;
					sliceData[dpos++] = packetBytes[offset + i];
				}

				BitReader br = new BitReader(sliceData, dpos);

				int firstMbInSlice = br.readExpGolomb();
				int sliceType = br.readExpGolomb();
				// I slice
				if (sliceType == 2 || sliceType == 7)
				{
					audDecode.isKeyFrame = true;
				}
			}
		}
	}
	
	/**
	 * Splits the region into NAL units at each 00 00 01 start code, hands each unit to
	 * decodeAudNALUnit and merges the results into one AudDecode. Bytes before the first start
	 * code are ignored, and the last unit runs to the end of the region. For 00 00 01 65 .. 00 00
	 * 01 41 .., the units start at 3 and just after the second code.
	 */
	public AudDecode decodeAud(byte[] packetBytes, int offset, int len)
	{
		AudDecode audDecode = new AudDecode();
		
		int p = 0;
		int xlast = -1;
		
		// The scan stops three bytes before the end so that the start-code test stays inside the
		// region.
		while(p<len-3)
		{
			if (packetBytes[offset + p] == 0 && packetBytes[offset + p + 1] == 0 && packetBytes[offset + p + 2] == 1)
			{
				if(xlast>=0)
				{
					decodeAudNALUnit(audDecode, packetBytes, offset+xlast, p-xlast);
				}
				xlast = p + 3;
			}
			p++;
		}
		
		// xlast is 3 or more once any start code is seen, so this test means at least one was
		// found.
		if(xlast > 0)
		{
			decodeAudNALUnit(audDecode, packetBytes, offset+xlast, len-xlast);
		}
		
		return audDecode;
	}
	
	/**
	 * Reads the filter value and four flags from the stream's properties, using the current field
	 * values as defaults for the flags and 0 for the filter. Turning on the packet-debug flag also
	 * turns on debugLog.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(JSON.regionMatches("", 29 * 43), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf(-48 - -58, ""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.regionMatches("", 57 - 18), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.lastIndexOf(55 - 51, ""), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.regionMatches("", 1020 / 203), isRTPPacketDebug);
			if(isRTPPacketDebug)
				debugLog = true;

			getProperties = false;
		}
	}
		
	/**
	 * Converts an Annex B packet into length-prefixed NAL units, first joining all fragments into
	 * one new array. Packets shorter than 4 bytes, or with no start code at offset 0, keep their
	 * fragments unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		// collapse nal units into one packet
		int ptSize = getSize();

		byte[] packetBytes = new byte[ptSize];
		int s = 0;
		for(IPacketFragment pf: fragments)
		{
			System.arraycopy(pf.getBuffer(), pf.getOffset(), packetBytes, s, pf.getLen());
			s += pf.getLen();
		}

		if(ptSize>=4)
		{
			// four-byte start codes
			if (packetBytes[0] == 0 && packetBytes[1] == 0 && packetBytes[2] == 0 && packetBytes[3] == 1)
			{
				int p = 4;
				int last = 0;
				while (p < packetBytes.length - 4)
				{
					if (packetBytes[p] == 0 && packetBytes[p + 1] == 0 && packetBytes[p + 2] == 0 && packetBytes[p + 3] == 1)
					{
						if (last >= 0)
							BufferUtils.intToByteArray(p - last - 4, packetBytes, last, 4);
						last = p;
					}
					p++;
				}
				if (last >= 0)
					BufferUtils.intToByteArray(packetBytes.length - last - 4, packetBytes, last, 4);

				fragments.clear();

				PacketFragment pf = null;
				pf = new PacketFragment(packetBytes, 0, packetBytes.length);
				fragments.add(pf);
				size = packetBytes.length;
			}
			// three-byte start codes
			else if (packetBytes[0] == 0 && packetBytes[1] == 0 && packetBytes[2] == 1)
			{
				fragments.clear();
				PacketFragment pf = null;
				size = 0;
		
				int p = 3;
				int last = 0;
				while (p < packetBytes.length - 3)
				{
					if (packetBytes[p] == 0 && packetBytes[p + 1] == 0 && packetBytes[p + 2] == 1)
					{
						if (last >= 0)
						{
							int len = p-last-3;
							byte[] t = BufferUtils.intToByteArray(len, 4);
							pf = new PacketFragment(t, 0, t.length);
							fragments.add(pf);
							size += t.length;
							pf = new PacketFragment(packetBytes, last+3, len);
							fragments.add(pf);
							size += len;
						}
						last = p;
					}
					p++;
				}
				if (last >= 0)
				{
					int len = packetBytes.length-last-3;
					byte[] t = BufferUtils.intToByteArray(len, 4);
					pf = new PacketFragment(t, 0, t.length);
					fragments.add(pf);
					size += t.length;
					pf = new PacketFragment(packetBytes, last+3, len);
					fragments.add(pf);
					size += len;
				}
			}
		}
	}
	
	/**
	 * Turns the packet into one tag on the track's stream at timestamp ts; forceSkip drops it. For
	 * H.264 video, it first walks the NAL units to set frameType and success, trims incomplete
	 * trailing data, applies the type filter and handles SPS/PPS changes, then writes the tag
	 * header and the fragments. Nothing is written when no picture-bearing unit is found, when the
	 * stream is null or when the total length is 0. Any exception is logged and swallowed.
	 */
	public void write(RTPTrack rtpTrack, long ts, boolean forceSkip)
	{
		if (forceSkip)
			return;
		
		try
		{
			byte[] tag = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();

			boolean success = true;

			loadStreamProperties(stream);

			if (type == 9)	// video
			{
				if (codec == 7)	// H.264
				{
					frameType = 2;	// inter frame until a key frame is found

					byte[] p5 = new byte[5];
					byte[] headerBytes = new byte[20];
					byte[] sliceData = new byte[20];

					int ptSize = getSize();

					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, ptSize);

					if (fixH264WrappingProblems)
					{
						// The fix reads bytes from the reader and may replace fragments, so both
						// size and the reader are refreshed.
						fixWrappingProblems(rtpTrack, reader);

						ptSize = getSize();

						reader = new PacketFragmentListReader(fragments, ptSize);
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;

					// keep only NAL units whose type is below the filter value
					List<IPacketFragment> filteredIPFList = nalUnitFilter > 0 ? new ArrayList<IPacketFragment>() : null;
					// Set when the filter drops some unit; only then is the filtered list swapped
					// in.
					boolean filterList = false;

					// only written if a NAL unit with picture data is found
					success = false;

					int readerAvailable = 0;
					int nalUnitLen = 0;

					while (true)
					{
						readerAvailable = reader.remaining();

						if(readerAvailable >= 5)
						{
							// Offset of this unit's length field within the packet, used both for
							// the filtered fragment and for trimming.
							int psave = reader.count();

							reader.get(p5);
							nalUnitLen = BufferUtils.byteArrayToInt(p5, 0, 4);
							byte nalUnitHeader = p5[4];

							int nalUnitType = nalUnitHeader & 0x1f;

							// A bad length ends the walk and leaves everything parsed so far as it
							// is.
							if(nalUnitLen-1 > reader.remaining() || nalUnitLen<0)
								break;
							
							// The length field plus the unit: the span one filtered fragment
							// covers.
							int nalUnitPackLen = nalUnitLen + 4;
							
							if (debugLog)
							{
								String debugMessage = Base64.lastIndexOf(7 * 37, "")+Integer.toHexString(nalUnitHeader & 0xFF);
								debugMessage += Base64.lastIndexOf(57 + 40, "")+nalUnitLen+""+ptSize;
								debugMessage += Base64.lastIndexOf(49 * 25, "")+(H264Utils.nalUnitTypeToStr(nalUnitType));
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMessage);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMessage);								
							}

							int p = 0;

							// An IDR unit makes the packet a key frame and marks it writable.
							if (nalUnitType == 5)
							{
								success = true;
								frameType = 1;
							}
							else if (nalUnitType == 9)
							{
								success = true;

								if (reader.remaining() >= nalUnitLen - 1 - p)
								{
									byte[] packetBytes = new byte[nalUnitLen];
									packetBytes[0] = p5[4];
									p += nalUnitLen - 1;
									reader.get(packetBytes, 1, nalUnitLen - 1);

									// The key flag and any SPS/PPS found inside the type-9 unit
									// override what earlier units set.
									AudDecode audDecode = decodeAud(packetBytes, 3, packetBytes.length-3);
									
									if (audDecode.isKeyFrame)
										frameType = 1;

									if(audDecode.codecConfigInfo != null)
									{
										codecConfigInfo = audDecode.codecConfigInfo;
									}
								}
							}
							else if (nalUnitType == 7 || nalUnitType == 8)	// 7 = SPS, 8 = PPS
							{
								// SPS and PPS units are captured for the config but do not make
								// the packet writable on their own.
								if (reader.remaining() >= nalUnitLen - 1 - p)
								{
									byte[] packetBytes = new byte[nalUnitLen];
									packetBytes[0] = p5[4];
									p += nalUnitLen - 1;
									reader.get(packetBytes, 1, nalUnitLen - 1);

									if(codecConfigInfo == null)
										codecConfigInfo = new RTPPacketCodecConfigInfo();
									
									if (nalUnitType == 7)
									{
										codecConfigInfo.sps = packetBytes;
									}
									else if (nalUnitType == 8)
									{
										if(codecConfigInfo.ppss == null)
											codecConfigInfo.ppss = new ArrayList<byte[]>();
										codecConfigInfo.ppss.add(packetBytes);
									}
								}
							}
							else if (nalUnitType == 1)	// non-IDR slice
							{
								success = true;
								// Reads at most 20 body bytes, fewer when less remains in the
								// packet or the unit, and records the count in p so that the later
								// skip accounts for them.
								p += sliceData.length > reader.remaining() ? reader.remaining() : sliceData.length;
								p = p > nalUnitLen - 1 ? nalUnitLen - 1 : p;
								reader.get(sliceData, 0, p);
								int dpos = 0;
								// Drops emulation prevention bytes (03 after 00 00) before the
								// Exp-Golomb reads.
								for (int i = 0; i < p; i++)
								{
									if (i >= 2 && (sliceData[i] == 3 && sliceData[i - 1] == 0 && sliceData[i - 2] == 0))
										continue;
									headerBytes[dpos++] = sliceData[i];
								}
								BitReader br = new BitReader(headerBytes, dpos);
								int firstMbInSlice = br.readExpGolomb();
								int sliceType = br.readExpGolomb();

								if (sliceType == 2 || sliceType == 7)	// I slice
								{
									frameType = isISliceKey ? 1 : 2;
								}
								else if (sliceType == 1 || sliceType == 6)	// B slice
								{
									frameType = 3;
								}
								
								if (isAllISliceKey)
									frameType = 1;
								
								if (debugLog)
								{
									String debugMessage = Base64.lastIndexOf(23 + 44, "")+sliceType;
									debugMessage += JSON.regionMatches("", 39 * 45)+frameType+""+FLVUtils.frameTypeToString(frameType);
									debugMessage += JSON.regionMatches("", 77 - 31)+isISliceKey+JSON.regionMatches("", 85 - 3)+isAllISliceKey;
									if (isRTPPacketDebug)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMessage);
									else
										WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMessage);
									
								}
							}
							else if (nalUnitType <= 6)
							{
								success = true;
							}

							if (filteredIPFList != null)
							{
								if (nalUnitType < nalUnitFilter)
								{
									// This fragment has no buffer yet. Its offset is the unit's
									// position in the packet, and the joined copy is attached
									// after the walk.
									PacketFragment pf = new PacketFragment(null, psave, nalUnitPackLen);
									filteredIPFList.add(pf);
								}
								else
								{
									filterList = true;
								}
							}

							// check if we have the whole packet if not skip it
							if (reader.remaining() >= nalUnitLen - 1 - p)
							{
								reader.skip(nalUnitLen - 1 - p);
								if (reader.remaining() == 0)
									break;
							}
							else
							{
								// The reader count minus the 5 header bytes and the p body bytes
								// is where this unit's length field began, so the trim keeps only
								// the complete units before it. With 100 bytes of complete units
								// followed by a truncated one, the value is 100.
								int psaveSkipBytes = reader.count() - 5 - p;
								// clear the rest of the packet
								if (psaveSkipBytes < 0)
									psaveSkipBytes = 0;
								if(psaveSkipBytes > 0)
									PacketFragmentListReader.trim(fragments, psaveSkipBytes);
								// size must follow the trim, because later steps copy and count by
								// size.
								size = psaveSkipBytes;
								if (!forceSkip)
									WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.regionMatches("", 781 / 229));
								break;
							}

						}
						else
						{
							// With fewer than 5 bytes left, this keeps the bytes already walked
							// and drops the trailing remainder.
							int psaveSkipBytes = reader.count();
							if (psaveSkipBytes < 0)
								psaveSkipBytes = 0;
							if(psaveSkipBytes > 0)
								PacketFragmentListReader.trim(fragments, psaveSkipBytes);
							size = psaveSkipBytes;
							if (!forceSkip)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.regionMatches("", -23 + 102));
							break;
						}
					}

					// The filtered fragments index into one joined copy of the packet, so the
					// current fragments are copied out before the list is replaced.
					if (filteredIPFList != null && filterList && getSize() >= 0)
					{
						byte[] packetBytes = new byte[getSize()];
						int bytesCopied = 0;
						for (IPacketFragment pf : fragments)
						{
							int bytesToCopy = pf.getLen();
							System.arraycopy(pf.getBuffer(), pf.getOffset(), packetBytes, bytesCopied, bytesToCopy);
							bytesCopied += bytesToCopy;
						}

						size = 0;
						for (IPacketFragment pf : filteredIPFList)
						{
							pf.setBuffer(packetBytes);
							size += pf.getLen();
						}
						fragments = filteredIPFList;
					}

					// A config is built only when both SPS and PPS were gathered from this packet.
					if (codecConfigInfo != null)
					{
						boolean changeCodecConfig = false;
						boolean writeCodecConfig = false;
						
						byte[] codecConfig = null;
						if(codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
							if(codecConfig != null)
							{
								byte[] prevCodecConfig = rtpTrack.getCodecConfig();
								// The first config seen for the track is always stored and
								// written.
								if(prevCodecConfig == null)
								{
									writeCodecConfig = changeCodecConfig = true;
								}
								else
								{
									// Debug-only logging of the new config's profile and parameter
									// sets, plus the raw SPS and first PPS in hex.
									if(isRTPPacketDebug)
									{
										H264CodecConfigInfo info2 = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										String debugMessage = "";
										if(parts != null)
										{
											String profileIdStr = parts.getProfileLevelIdStr();
											if(profileIdStr.length() > 0)
												debugMessage += Base64.lastIndexOf(60 - 61, "")+profileIdStr.toUpperCase();
											String spropParmsStr = parts.getSpropParameterSetsStr();
											if(spropParmsStr.length() > 0)
												debugMessage += JSON.regionMatches("", 13 + 74)+spropParmsStr;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", -35 - 62)+debugMessage);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 7 * 57)+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 21 - -16)+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 51 + 9)+info2.toString());
									}
									// Later configs update the track whenever the bytes differ,
									// but a config packet goes to the stream only when
									// sendCodecConfigChanges is on.
									changeCodecConfig = !Arrays.equals(prevCodecConfig, codecConfig);
									if(sendCodecConfigChanges)
										writeCodecConfig = !Arrays.equals(prevCodecConfig,  codecConfig);
								}
							}
						}
						if(changeCodecConfig)
							rtpTrack.setCodecConfig(codecConfig);
						if(writeCodecConfig)
						{
							RTPUtils.writeCodecConfig(rtpTrack, ts, codecConfig);
						}
					}
				}

				// Video tag header with the codec in the low nibble and frameType in the high
				// nibble, so an H.264 key frame gives 7 + 16 = 0x17 and an inter frame 0x27. The
				// listed codecs also add packet type 1 and a 24-bit big-endian timeoffset.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						tag = new byte[5];
						tag[0] = (byte) (codec + (frameType << 4));
						tag[1] = 1; // raw packet type
						tag[2] = (byte) ((timeoffset >> 16) & 0xFF);
						tag[3] = (byte) ((timeoffset >> 8) & 0xFF);
						tag[4] = (byte) (timeoffset & 0xFF);
						break;
					default:
						tag = new byte[1];
						tag[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)	// audio
			{
				// Audio tag header with the codec in the high nibble and frameType in the low
				// nibble; AAC (10) also adds packet type 1.
				switch (codec)
				{
					case 10:	// AAC
						tag = new byte[2];
						tag[0] = (byte) ((codec << 4) + frameType);
						tag[1] = 1; // raw packet type
						break;
					default:
						tag = new byte[1];
						tag[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}

			// For audio and data packets success stays true, so only H.264 video can be held back.
			if (success && stream != null)
			{
				int tlen = 0;
				if(tag!=null)
					tlen = tag.length;
				// Only positive-length fragments count toward tlen, matching the fragments the
				// write loop below sends.
				if (fragments != null)
				{
					for (IPacketFragment p5 : fragments)
					{
						int len = p5.getLen();
						if(len<=0)
							continue;
						tlen += len;
					}
				}

				if (tlen > 0)
				{
					// check to see if we need to send metadata information
					rtpTrack.checkSendMetadata(ts);

					if (debugLog)
					{
						String debugMessage = Base64.lastIndexOf(-44 - 37, "")+((type == 9) ? JSON.regionMatches("", 45 * 31) : Base64.lastIndexOf(4 - -30, ""));
						debugMessage += JSON.regionMatches("", 443 / 73)+tlen+JSON.regionMatches("", 796 / 138)+ts+""+timecode+""+System.currentTimeMillis()+""+timeoffset+((type == 9)?JSON.regionMatches("", 82 - 7)+(frameType == 1):"");
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMessage);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMessage);
					}

					// The size set before startVideoPacket covers the tag header and all fragment
					// bytes added after it; audio and data follow the same order.
					if (type == 9)
					{
						stream.setVideoTC(ts, true);
						stream.setVideoSize(tlen);
						stream.startVideoPacket();
						if (tag != null)
							stream.addVideoData(tag, 0, tag.length);

					}
					else if (type == 8)
					{
						stream.setAudioTC(ts, true);
						stream.setAudioSize(tlen);
						stream.startAudioPacket();
						if (tag != null)
							stream.addAudioData(tag, 0, tag.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(ts, true);
						stream.setDataSize(tlen);
						stream.startDataPacket();
						if (tag != null)
							stream.addDataData(tag, 0, tag.length);
					}

					if (fragments != null)
					{
						for (IPacketFragment p5 : fragments)
						{

							int len = p5.getLen();
							if(len<=0)
								continue;
							
							if (type == 9)
							{
								stream.addVideoData(p5.getBuffer(), p5.getOffset(), len);
							}
							else if (type == 8)
							{
								stream.addAudioData(p5.getBuffer(), p5.getOffset(), len);
							}
							else if (type == 18 || type == 15)
							{
								stream.addDataData(p5.getBuffer(), p5.getOffset(), len);
							}
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// Logs any failure during parsing or writing; the packet is then left partly or wholly
			// unwritten.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.lastIndexOf(71 + 38, ""), e);
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Turns the fixWrappingProblems pass on or off for later write and getH264CodecConfigInfo
	 * calls.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
	
	public long getTimecodeMillis() {
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}
	
}
