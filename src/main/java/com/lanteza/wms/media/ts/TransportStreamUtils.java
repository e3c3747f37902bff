package com.lanteza.wms.media.ts;

/**
 * Builds the MPEG-2 transport stream program tables (PAT, PMT) into 188 byte packets.
 */
public class TransportStreamUtils
{
	/**
	 * Every table packet is padded out to this length by finishSection, so one section must fit in
	 * 188 - 5 = 183 bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_NULL = 0x1fff;
	public static final int PROGRAM_NUMBER = 1;
	public static final int TRANSPORT_STREAM_ID = 1;

	public static final int STREAMTYPE_MPEG2VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AAC = 0x0f;
	public static final int STREAMTYPE_MPEG4VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;

	/**
	 * MPEG-2 CRC32 (polynomial 0x04C11DB7, not reflected, initial value 0xFFFFFFFF).
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		// The bits are processed most significant first with no reflection and no final inversion,
		// as MPEG-2 sections expect. A len of 0 returns the initial 0xffffffff.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			// The byte goes into the top 8 bits because the register shifts left and tests bit 31.
			crc ^= (data[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : (crc << 1);
		}
		// Writing these four bytes after the section makes the CRC over the whole section come out
		// as 0.
		return crc;
	}

	/**
	 * Stream type for a video codec id (7 H.264, 10 MPEG-4 part 2, 11 MPEG-2, 12 H.265); -1 for none.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return STREAMTYPE_H264;
			case 10:
				return STREAMTYPE_MPEG4VIDEO;
			case 11:
				return STREAMTYPE_MPEG2VIDEO;
			case 12:
				return STREAMTYPE_H265;
			default:
				return -1;
		}
	}

	/**
	 * Stream type for an audio codec id (10 AAC, 2 MP3, 1 AC-3); -1 for none.
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case 10:
				return STREAMTYPE_AAC;
			case 2:
				return STREAMTYPE_MPEG1AUDIO;
			case 1:
				return STREAMTYPE_AC3;
			default:
				return -1;
		}
	}

	/**
	 * Writes the TS header and pointer field of a packet starting a section; returns the payload position.
	 */
	private static int writeSectionHeader(byte[] block, int pos, int pid, long continuityCounter)
	{
		// 0x47 is the transport stream sync byte that every packet starts with.
		block[pos++] = 0x47;
		// 0x40 sets payload_unit_start, which tells the receiver that a pointer field follows.
		// Only the low 13 bits of the PID are kept.
		block[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pos++] = (byte)(pid & 0xff);
		// 0x10 means payload only, with no adaptation field. Only the low 4 bits of the counter
		// are used, so the caller may pass a count that keeps growing.
		block[pos++] = (byte)(0x10 | (continuityCounter & 0x0f));
		// A value of 0 means the section starts right after this byte.
		block[pos++] = 0; // pointer field
		return pos;
	}

	private static void finishSection(byte[] block, int packetStart, int sectionStart, int pos)
	{
		// The CRC covers the section from the table id up to the byte before the CRC. It leaves
		// out the TS header and the pointer field.
		int crc = crc32(block, sectionStart, pos - sectionStart);
		block[pos++] = (byte)((crc >> 24) & 0xff);
		block[pos++] = (byte)((crc >> 16) & 0xff);
		block[pos++] = (byte)((crc >> 8) & 0xff);
		block[pos++] = (byte)(crc & 0xff);
		// The rest of the packet is stuffed with 0xff up to packetStart + 188.
		while (pos < packetStart + TS_PACKETLEN)
			block[pos++] = (byte)0xff;
	}

	/**
	 * Program association table with the one program.
	 */
	public static void fillPAT(byte[] block, int pptr, long continuityCounter)
	{
		// The block must hold 188 bytes starting at pptr.
		int pos = writeSectionHeader(block, pptr, PID_PAT, continuityCounter);
		int sectionStart = pos;
		// section_length counts the bytes after the length field: 5 (stream id, version, section
		// numbers) + 4 (one program entry) + 4 (CRC) = 13.
		int sectionLength = 5 + 4 + 4;
		block[pos++] = 0x00; // table id
		block[pos++] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[pos++] = (byte)(sectionLength & 0xff);
		block[pos++] = (byte)((TRANSPORT_STREAM_ID >> 8) & 0xff);
		block[pos++] = (byte)(TRANSPORT_STREAM_ID & 0xff);
		block[pos++] = (byte)0xc1; // version 0, current
		block[pos++] = 0; // section number
		block[pos++] = 0; // last section number
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		// 0xe0 sets the 3 reserved bits above the 13 bit PID.
		block[pos++] = (byte)(0xe0 | ((PID_PMT >> 8) & 0x1f));
		block[pos++] = (byte)(PID_PMT & 0xff);
		finishSection(block, pptr, sectionStart, pos);
	}

	/**
	 * Program map table listing the video and audio streams whose stream type is set (above 0).
	 */
	public static void fillPMT(byte[] block, int pptr, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = writeSectionHeader(block, pptr, PID_PMT, continuityCounter);
		int sectionStart = pos;
		// A stream type of 0 or below, such as the -1 the codec mappers return, leaves that stream
		// out of the table and out of the length.
		int streamCount = (videoStreamType > 0 ? 1 : 0) + (audioStreamType > 0 ? 1 : 0);
		// 9 bytes of fixed fields, 5 per stream entry and a 4 byte CRC. With both video and audio
		// this is 9 + 10 + 4 = 23.
		int sectionLength = 9 + streamCount * 5 + 4;
		// The PCR is carried on the video PID when there is video, else on the audio PID, else on
		// the null PID.
		int pcrPID = PID_NULL;
		if (!disablePCRPID)
			pcrPID = videoStreamType > 0 ? videoPID : (audioStreamType > 0 ? audioPID : PID_NULL);
		block[pos++] = 0x02; // table id
		block[pos++] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[pos++] = (byte)(sectionLength & 0xff);
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		block[pos++] = (byte)0xc1;
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		block[pos++] = (byte)(pcrPID & 0xff);
		block[pos++] = (byte)0xf0; // program info length 0
		block[pos++] = 0;
		if (videoStreamType > 0)
			pos = writeStreamEntry(block, pos, videoStreamType, videoPID);
		if (audioStreamType > 0)
			pos = writeStreamEntry(block, pos, audioStreamType, audioPID);
		finishSection(block, pptr, sectionStart, pos);
	}

	private static int writeStreamEntry(byte[] block, int pos, int streamType, int pid)
	{
		block[pos++] = (byte)streamType;
		block[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		block[pos++] = (byte)(pid & 0xff);
		block[pos++] = (byte)0xf0; // ES info length 0
		block[pos++] = 0;
		return pos;
	}
}
