/*
 * Collects MPEG-2 transport payload bytes as RTP-style fragments, then splits those bytes into PES
 * packets and parses each PES header into public fields. After construction or clear(), the caller
 * adds fragments with addFragment, which tracks how many bytes were added. findPESHeaders then
 * scans the bytes from toArray for 00 00 01 start codes and returns one slice per stream id. A
 * PESHeader built from such a slice decodes the fixed header, the optional header and its
 * extension, and copies the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Continuity and start state are reset by clear(), which both constructors call, so a fresh
 * instance always starts with no fragments, a zero byte count and continuityCounter at -1.
 */
public class MPEG2PESPacket extends RTPPacket
{

	/**
	 * Marker value for fields that have not been set.
	 */
	public static final int INVALID = -1; // Invalid

	/**
	 * Set to -1 by clear() so that no counter value is known until one is assigned elsewhere.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;

	/**
	 * Running total of fragment lengths added since the last clear(), kept by addFragment.
	 */
	public int bufferPos = 0;
	/**
	 * Becomes true on the first addFragment after clear() and stays true until the next clear().
	 */
	public boolean packetStarted = false;

	public MPEG2PESPacket()
	{
		super();
		clear();
	}

	public MPEG2PESPacket(long jitter, long delta)
	{
		super(jitter, delta);
		clear();
	}

	public void clear()
	{
		continuityCounter = -1;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	@Override
	public void addFragment(PacketFragment fragment)
	{
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}

	// Packetized Elementary Stream header
	public class PESHeader
	{
		private boolean debug = false;

		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xB2;
		public static final int PES_SEQUENCE_HEADER = 0xB3;
		public static final int PES_SEQUENCE_ERROR = 0xB4;
		public static final int PES_EXTENSION = 0xB5;
		public static final int PES_SEQUENCE_END = 0xB7;
		public static final int PES_GROUP = 0xB8;

		public static final int PES_PROGRAM_MAP = 0xBC;
		public static final int PES_PRIVATE_STREAM_1 = 0xBD;
		public static final int PES_PADDING_STREAM = 0xBE;
		public static final int PES_PRIVATE_STREAM_2 = 0xBF;
		public static final int PES_ECM_STREAM = 0xF0;
		public static final int PES_EMM_STREAM = 0xF1;
		public static final int PES_DSMCC_STREAM = 0xF2;
		public static final int PES_H222_TYPE_A = 0xF4;
		public static final int PES_H222_TYPE_B = 0xF5;
		public static final int PES_H222_TYPE_C = 0xF6;
		public static final int PES_H222_TYPE_D = 0xF7;
		public static final int PES_H222_TYPE_E = 0xF8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xFF;

		// packet start code prefix
		// 24 bits
		public int startCodePrefix;
		// stream id
		// 8 bits
		public int streamId;
		// PES packet length
		// 16 bits
		public int length = -1;

		// optional pes header flags
		// 2 bits reserved
		// scrambling control
		public int scramblingControl;
		// priority
		public boolean priority;
		// data alignment indicator
		public boolean dataAlignment;
		// copyright
		public boolean copyright;
		// original or copy
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;

		// presentation time stamp
		public long PTS = -1;
		// decoding time stamp
		public long DTS = -1;

		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte[] escrBuf = new byte[6];

		public int ESRate = 0;
		public int previousPacketCRC = 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;

		// 16 bytes 
		public byte[] privateData = null;

		// length is 8 bits, value is in bytes
		public byte[] packetHeaderBytes = null;

		// 7 bits
		public int programPacketSequenceCounter = 0;

		// scale bit selects units of 1024 or 128 bytes
		public int PSTDBufferSize = 0;

		// length is 7 bits
		public byte[] PESExt2Data = null;
		public byte[] packetDataBytes = null;

		public PESHeader()
		{

		}
		
		public PESHeader(ByteBuffer buf)
		{
			// Combines a 16-bit and an 8-bit read into the 24-bit prefix, so the bytes 00 00 01
			// give 1. Any other value is only reported, and parsing continues from the same
			// position.
			startCodePrefix = ((buf.getShort() & 0xFFFF) << 8) | (buf.get() & 0xFF);
			// The debug field is private and never set to true, so every debug block below is
			// skipped.
			if (startCodePrefix != 1)
				System.out.println(JSON.regionMatches("", 11 - -49) + startCodePrefix);

			// stream ID
			streamId = buf.get() & 0xFF;

			// pes packet length
			length = buf.getShort() & 0xFFFF;

			// these stream types carry no optional PES header
			if (streamId != PES_PROGRAM_MAP
					&& streamId != PES_PADDING_STREAM
					&& streamId != PES_PRIVATE_STREAM_2
					&& streamId != PES_ECM_STREAM
					&& streamId != PES_EMM_STREAM
					&& streamId != PES_PROGRAM_STREAM_DIRECTORY
					&& streamId != PES_DSMCC_STREAM
					&& streamId != PES_H222_TYPE_E)
			{
				// The listed stream ids have no optional header, so for them length stays the raw
				// payload count read above.
				int b = buf.get() & 0xFF;

				// The top two bits of this byte are the fixed marker bits, and the shift-and-mask
				// drops them. For example, b = 0x84 gives scrambling 0, priority false and data
				// alignment true.
				scramblingControl = (b >> 4) & 0x3;
				priority = (b & 0x8) == 0x8;
				dataAlignment = (b & 0x4) == 0x4;
				copyright = (b & 0x2) == 0x2;
				originalOrCopy = (b & 0x1) == 0x1;

				int flags = buf.get() & 0xFF;
				PTSDTSFlags = (flags >> 6) & 0x3;
				ESCRFlag = (flags & 0x20) == 0x20;
				ESRateFlag = (flags & 0x10) == 0x10;
				DSMTrickMode = (flags & 0x8) == 0x8;
				additionalCopyInfoFlag = (flags & 0x4) == 0x4;
				CRCFlag = (flags & 0x2) == 0x2;
				extFlag = (flags & 0x1) == 0x1;

				// This counts the optional field bytes plus any stuffing after the flags byte.
				int pesHeaderDataLength = (buf.get() & 0xFF);

				// Subtracts the two flag bytes, the length byte and the header data, leaving the
				// payload size. For example, 100 - 5 - 3 = 92. A negative result is clamped to 0,
				// so no payload is copied.
				length = length - pesHeaderDataLength - 3;
				if (length < 0)
					length = 0;

				if (debug)
				{
					System.out.println(JSON.regionMatches("", 697 / 174) + Integer.toHexString(flags));
					System.out.println(Base64.lastIndexOf(27 * 41, "") + startCodePrefix);
					System.out.println(Base64.lastIndexOf(33 - 13, "") + Integer.toHexString(streamId));
					System.out.println(JSON.regionMatches("", -61 - -48) + length);
					System.out.println(JSON.regionMatches("", 56 - 45) + scramblingControl);
					System.out.println(JSON.regionMatches("", -56 - -39) + priority);
					System.out.println(Base64.lastIndexOf(-1 - 52, "") + dataAlignment);
					System.out.println(JSON.regionMatches("", 29 - -57) + copyright);
					System.out.println(Base64.lastIndexOf(29 * 45, "") + originalOrCopy);
					System.out.println(Base64.lastIndexOf(-7 - -32, "") + PTSDTSFlags);
					System.out.println(JSON.regionMatches("", 2 + 4) + ESCRFlag);
					System.out.println(JSON.regionMatches("", 1199 / 246) + ESRateFlag);
					System.out.println(Base64.lastIndexOf(7 * 21, "") + DSMTrickMode);
					System.out.println(Base64.lastIndexOf(39 - 1, "") + additionalCopyInfoFlag);
					System.out.println(JSON.regionMatches("", 19 * 51) + CRCFlag);
					System.out.println(JSON.regionMatches("", 540 / 103) + extFlag);
					System.out.println(JSON.regionMatches("", 39 + 90) + pesHeaderDataLength);
				}

				if (pesHeaderDataLength > 0)
				{
					// This is a separate view over the same array covering only the header data,
					// so the optional fields below cannot read past it into the payload.
					ByteBuffer bbuf3 = ByteBuffer.wrap(buf.array(), buf.position(), pesHeaderDataLength);
					// Advancing buf past the whole header data here skips unparsed or stuffing
					// bytes, so the payload read always starts right after the header.
					buf.position(buf.position() + pesHeaderDataLength);

					if ((PTSDTSFlags & 0x2) == 0x2)
					{
						// Rebuilds the 33-bit timestamp from five bytes as 3+8+7+8+7 bits. The >>1
						// and the masks drop the marker bit in bytes one, three and five. Starting
						// from -1 means "absent" whenever flag bit 0x2 is clear.
						PTS = 0;
						PTS += (bbuf3.get() >> 1) & 0x7;
						PTS <<= 8;
						PTS += (bbuf3.get() &0xFF);
						PTS <<= 7;
						PTS += (bbuf3.get() >> 1) & 0x7F;
						PTS <<= 8;
						PTS += (bbuf3.get() &0xFF);
						PTS <<= 7;
						PTS += (bbuf3.get() >> 1) & 0x7F;

						// DTS is read only when both flag bits are set (value 3), directly after
						// the PTS bytes.
						if ((PTSDTSFlags & 0x1) == 0x1)
						{
							DTS = 0;
							DTS += (bbuf3.get() >> 1) & 0x7;
							DTS <<= 8;
							DTS += (bbuf3.get() &0xFF);
							DTS <<= 7;
							DTS += (bbuf3.get() >> 1) & 0x7F;
							DTS <<= 8;
							DTS += (bbuf3.get() &0xFF);
							DTS <<= 7;
							DTS += (bbuf3.get() >> 1) & 0x7F;
						}
					}
					
					if(debug)
						System.out.println(Base64.lastIndexOf(-22 - -21, "") + PTSDTSFlags + Base64.lastIndexOf(-40 - -53, "") + PTS + JSON.regionMatches("", 63 * 23) + DTS);

					if (ESCRFlag)
					{
						// Skips 2 reserved bits, then reads 3+15+15 base bits with a marker bit
						// skipped between parts, followed by 9 extension bits. The += operators
						// build on the field values, which start at 0.
						bbuf3.get(escrBuf, 0, 6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						br.skip(1);
						ESCRExt += br.getInt(9);
					}
					
					if(debug)
						System.out.println(JSON.regionMatches("", 47 * 21) + ESCRBase);

					if (ESRateFlag)
					{
						// Reads 24 bits, shifts out the trailing marker bit and keeps the low 22
						// bits as the rate.
						ESRate = (bbuf3.getShort() &0xFFFF) << 8;
						ESRate |= bbuf3.get() & 0xFF;
						ESRate >>= 1;
						ESRate &= 0x3FFFFF;
					}
					
					if(debug)
						System.out.println(Base64.lastIndexOf(7 * 3, "") + ESRate);

					if (DSMTrickMode)
					{
						@SuppressWarnings("unused")
						int dsmTrickMode = bbuf3.get() & 0xFF;
					}

					if (additionalCopyInfoFlag)
					{
						@SuppressWarnings("unused")
						int additionalCopyInfo = bbuf3.get() & 0xFF;
					}

					// Each flag that is present consumes its bytes in the fixed order of this
					// block, because bbuf3 is read sequentially.
					if (CRCFlag)
						previousPacketCRC = bbuf3.getShort() & 0xFFFF;
					
					if(debug)
						System.out.println(Base64.lastIndexOf(19 * 63, "") + previousPacketCRC);

					if (extFlag)
					{
						// Bits 0x08 to 0x02 are not decoded, and only the five named flags are
						// taken from this byte.
						int b2 = bbuf3.get() & 0xFF;
						privateDataFlag = (b2 & 0x80) == 0x80;
						packHeaderFieldFlag = (b2 & 0x40) == 0x40;
						programPacketSeqCounterFlag = (b2 & 0x20) == 0x20;
						PSTDBufferFlag = (b2 & 0x10) == 0x10;
						PES2ExtFlag = (b2 & 0x1) == 0x1;

						if (privateDataFlag)
						{
							// Fixed 16-byte private data, read only when the flag is set.
							privateData = new byte[16];
							bbuf3.get(privateData, 0, 16);
						}

						if (packHeaderFieldFlag)
						{
							// One length byte gives the size of the pack header that follows, and
							// 0 yields an empty array.
							int packetHeaderLength = bbuf3.get() & 0xFF;
							packetHeaderBytes = new byte[packetHeaderLength];
							if (packetHeaderLength > 0)
								bbuf3.get(packetHeaderBytes, 0, packetHeaderLength);
						}

						if (programPacketSeqCounterFlag)
						{
							// Takes the low 7 bits of the counter byte and the low 6 bits of the
							// following byte.
							programPacketSequenceCounter = bbuf3.get() & 0x7F;
							orginalStuffLen = bbuf3.get() & 0x3F;
						}

						if (PSTDBufferFlag)
						{
							int b3 = bbuf3.get() & 0xFF;

							// The 0x20 bit selects the scale. For example, b3 = 0x23 gives 3 << 10
							// = 3072, and b3 = 0x03 gives 3 << 7 = 384.
							PSTDBufferSize = b3 & 0x1F;
							if ((b3 & 0x20) == 0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}

						if (PES2ExtFlag)
						{
							// A 7-bit length, followed by that many extension bytes.
							int len = bbuf3.get() & 0x7F;
							PESExt2Data = new byte[len];
							if (len > 0)
								bbuf3.get(PESExt2Data, 0, len);
						}
					}

					if (debug)
					{
						System.out.println(Base64.lastIndexOf(57 + 13, "") + privateDataFlag);
						System.out.println(JSON.regionMatches("", 45 * 45) + (privateData == null ? JSON.regionMatches("", 44 - -10) : "" + privateData.length + JSON.regionMatches("", 51 * 57) + DebugUtils.formatBytesShort(privateData)));
						System.out.println(Base64.lastIndexOf(8 + 71, "") + packHeaderFieldFlag);
						System.out.println(JSON.regionMatches("", 3 * 15) + (packetHeaderBytes == null ? Base64.lastIndexOf(57 * 39, "") : "" + packetHeaderBytes.length + JSON.regionMatches("", 33 * 23) + DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(JSON.regionMatches("", 33 + 55) + programPacketSeqCounterFlag);
						System.out.println(Base64.lastIndexOf(887 / 127, "") + programPacketSequenceCounter);
						System.out.println(Base64.lastIndexOf(55 * 53, "") + orginalStuffLen);
						System.out.println(JSON.regionMatches("", 731 / 189) + PSTDBufferFlag);
						System.out.println(JSON.regionMatches("", 47 * 29) + PSTDBufferSize);
						System.out.println(JSON.regionMatches("", 808 / 230) + PES2ExtFlag);
						System.out.println(JSON.regionMatches("", 117 + 46) + (PESExt2Data == null ? Base64.lastIndexOf(-28 - -49, "") : "" + PESExt2Data.length + JSON.regionMatches("", 33 * 39) + DebugUtils.formatBytesShort(PESExt2Data)));
					}

					
				}
			}
			
			// Payload copying consumes exactly length bytes from buf, which must hold that many or
			// the read throws.
			if(length > 0)
			{
				// Padding bytes are consumed and discarded, so packetDataBytes stays null for
				// padding streams.
				if(streamId == PES_PADDING_STREAM)
				{
					byte[] b3 = new byte[length];
					buf.get(b3, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					buf.get(packetDataBytes, 0, length);
				}
			}		
		}
	}

	/**
	 * Returns the slices in discovery order, keyed by stream id. If a stream id appears again, its
	 * new slice replaces the old value but keeps the key's original place in the order.
	 */
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		Map<Integer, ByteBuffer> pesBuffers = new LinkedHashMap<Integer, ByteBuffer>();
		byte[] buf = this.toArray();
		ByteBuffer bbuf = ByteBuffer.wrap(buf);
		System.out.println(Base64.lastIndexOf(822 / 180, "") + bbuf.limit() + JSON.regionMatches("", 9 * 63));
		// startPos is the index of the first 00 of a start code, so each slice begins with its own
		// 00 00 01 prefix.
		int startPos = -1;
		int endPos = -1;
		try
		{
			
			// If no start code exists, the read runs past the limit and the outer catch returns an
			// empty map.
			startPos = findStartCode(bbuf);
			while (true)
			{
				// After findStartCode, the buffer sits just past the 01, so this byte is the
				// stream id.
				int pesStreamID = bbuf.get() & 0xFF;
				try
				{
					// For stream id 0, the scan skips any start code whose next byte is non-zero,
					// ends at a start code followed by a zero byte, and sets endPos one byte
					// before that code.
					if (pesStreamID == 0)
					{
						while (true)
						{
							endPos = findStartCode(bbuf) - 1;
							int lastBufByte = bbuf.get() & 0xFF;
							if (lastBufByte == 0)
								break;
						} 
					}
					else
					{
						// For other ids, the slice ends where the next start code begins.
						endPos = findStartCode(bbuf);
					}
				}
				catch (Exception e)
				{
					// When no further start code is found, the read overruns and the slice extends
					// to the end of the data.
					endPos = bbuf.limit();
				}

				ByteBuffer pesbuf = ByteBuffer.wrap(buf, startPos, endPos - startPos);
				pesBuffers.put(pesStreamID, pesbuf);
				System.out.println(String.format(JSON.regionMatches("", 23 * 55), pesStreamID, startPos, endPos-startPos));
				
				// The next slice starts where this one ended.
				startPos = endPos;

				// This stops after the last slice ends at the buffer limit.
				if(!bbuf.hasRemaining())
					break;
			}
			
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("", 13 - -31) + e.toString());
		}

		return pesBuffers;
	}

	// returns the position of the next 00 00 01 start code; runs off the buffer if none is found
	private final int findStartCode(ByteBuffer bbuf)
	{
		// Counts consecutive zero bytes, and any non-zero byte resets the count.
		int numZeros = 0;
		while (true)
		{
			byte b = bbuf.get();
			if (b == 0)
			{
				numZeros++;
			}
			else
			{
				if (b == 1)
				{
					// Only exactly two zeros before a 01 count as a match. A run of three or more
					// zeros followed by 01 is not reported, because the count exceeds two.
					if (numZeros == 2)
						return bbuf.position()-3;
				}

				numZeros = 0;
			}
		}
	}
}
