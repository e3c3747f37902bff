/*
 * Static decoders for single MP4 box payloads: the fragment boxes mfhd, tfhd, trun and sdtp, plus
 * several uuid boxes whose payload starts with a 16 byte GUID. Each method takes an IAtom's data
 * and reads big-endian fields with readUInt. The offsets follow a version/flags word and, for tfhd
 * and trun, flag bits that decide which optional fields are present. Each method then fills a
 * plain holder object. Callers pick the method by box type or GUID, and the payload must hold
 * every field that the layout and flags announce.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Decodes the payload of single MP4 boxes (the atom data after the box header).
 */
public class AtomDetailParser
{
	public static final int GUID_SIZE = 16;

	/**
	 * Bits of the 24-bit trun flags. Each set bit adds one 4-byte field, either once per run (data
	 * offset, first sample flags) or once per sample.
	 */
	public static final int TRUN_DATA_OFFSET = 0x000001;
	public static final int TRUN_FIRST_SAMPLE_FLAGS = 0x000004;
	public static final int TRUN_SAMPLE_DURATION = 0x000100;
	public static final int TRUN_SAMPLE_SIZE = 0x000200;
	public static final int TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int TRUN_SAMPLE_CTS = 0x000800;

	/**
	 * Bits of the 24-bit tfhd flags. The base data offset takes 8 bytes and the others 4. Example:
	 * flags 0x000028 reads the trackId, the default duration and the default flags, 16 payload
	 * bytes in all.
	 */
	public static final int TFHD_BASE_DATA_OFFSET = 0x000001;
	public static final int TFHD_SAMPLE_DESC_IDX = 0x000002;
	public static final int TFHD_SAMPLE_DURATION = 0x000008;
	public static final int TFHD_SAMPLE_SIZE = 0x000010;
	public static final int TFHD_SAMPLE_FLAGS = 0x000020;

	public static class MfhdData
	{
		public int version = 0;
		public int flags = 0;
		public long sequenceNumber = 0;

		public String toString()
		{
			return "{sequenceNumber:" + sequenceNumber + "}";
		}
	}

	public static class TfhdData
	{
		public int version = 0;
		public int flags = 0;
		public long trackId = 0;
		public long baseDataOffset = 0;
		public long sampleDescriptionIndex = 0;
		public long defaultSampleDuration = 0;
		public long defaultSampleSize = 0;
		public long defaultSampleFlags = 0;

		public String toString()
		{
			return "{flags:0x" + Integer.toHexString(flags) + ", trackId:" + trackId + ", baseDataOffset:" + baseDataOffset + ", sampleDescriptionIndex:" + sampleDescriptionIndex
					+ ", defaultSampleDuration:" + defaultSampleDuration + ", defaultSampleSize:" + defaultSampleSize + ", defaultSampleFlags:0x" + Long.toHexString(defaultSampleFlags) + "}";
		}
	}

	/**
	 * records holds one entry per decoded sample, in payload order.
	 */
	public static class TrunData
	{
		public int version = 0;
		public int flags = 0;
		public int dataOffset = 0;
		public int firstSampleFlags = 0;
		public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

		public String toString()
		{
			return "{flags:0x" + Integer.toHexString(flags) + ", dataOffset:" + dataOffset + ", sampleCount:" + records.size() + ", records:" + records + "}";
		}
	}

	public static class SdtpData
	{
		public int version = 0;
		public int flags = 0;
		public byte[] data = null;

		public String toString()
		{
			StringBuilder sb = new StringBuilder("{sampleCount:" + (data == null ? 0 : data.length) + ", flags:[");
			if (data != null)
			{
				for (int i = 0; i < data.length; i++)
				{
					if (i > 0)
						sb.append(',');
					sb.append(Integer.toHexString(data[i] & 0xff));
				}
			}
			return sb.append("]}").toString();
		}
	}

	/**
	 * Reads size bytes big-endian into a long; it is called with sizes 2, 3, 4 and 8.
	 */
	private static long readUInt(byte[] data, int pos, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		MfhdData mfhd = new MfhdData();
		// Full box layout: a version byte and 3 flag bytes, then a 4-byte sequence number, so the
		// payload needs 8 bytes.
		mfhd.version = data[0] & 0xff;
		mfhd.flags = (int)readUInt(data, 1, 3);
		mfhd.sequenceNumber = readUInt(data, 4, 4);
		return mfhd;
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TfhdData tfhd = new TfhdData();
		tfhd.version = data[0] & 0xff;
		tfhd.flags = (int)readUInt(data, 1, 3);
		// Optional fields are read in a fixed order and only when their bit is set; absent ones
		// stay 0.
		int pos = 4;
		tfhd.trackId = readUInt(data, pos, 4);
		pos += 4;
		if ((tfhd.flags & TFHD_BASE_DATA_OFFSET) != 0)
		{
			tfhd.baseDataOffset = readUInt(data, pos, 8);
			pos += 8;
		}
		if ((tfhd.flags & TFHD_SAMPLE_DESC_IDX) != 0)
		{
			tfhd.sampleDescriptionIndex = readUInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & TFHD_SAMPLE_DURATION) != 0)
		{
			tfhd.defaultSampleDuration = readUInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & TFHD_SAMPLE_SIZE) != 0)
		{
			tfhd.defaultSampleSize = readUInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & TFHD_SAMPLE_FLAGS) != 0)
		{
			tfhd.defaultSampleFlags = readUInt(data, pos, 4);
			pos += 4;
		}
		return tfhd;
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TrunData trun = new TrunData();
		trun.version = data[0] & 0xff;
		trun.flags = (int)readUInt(data, 1, 3);
		int pos = 4;
		int sampleCount = (int)readUInt(data, pos, 4);
		pos += 4;
		if ((trun.flags & TRUN_DATA_OFFSET) != 0)
		{
			trun.dataOffset = (int)readUInt(data, pos, 4);
			pos += 4;
		}
		if ((trun.flags & TRUN_FIRST_SAMPLE_FLAGS) != 0)
		{
			trun.firstSampleFlags = (int)readUInt(data, pos, 4);
			pos += 4;
		}
		// Reads at most sampleCount records and stops once the payload is used up, so there can be
		// fewer records than the count. Per-sample fields absent from the flags stay 0. Example:
		// flags 0x000301 with 3 samples has a data offset and 8 bytes per sample, 4 + 4 + 4 + 24 =
		// 36 bytes.
		for (int i = 0; i < sampleCount && pos < data.length; i++)
		{
			long duration = 0;
			int size = 0;
			int flags = 0;
			int ctts = 0;
			if ((trun.flags & TRUN_SAMPLE_DURATION) != 0)
			{
				duration = readUInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & TRUN_SAMPLE_SIZE) != 0)
			{
				size = (int)readUInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & TRUN_SAMPLE_FLAGS) != 0)
			{
				flags = (int)readUInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & TRUN_SAMPLE_CTS) != 0)
			{
				ctts = (int)readUInt(data, pos, 4);
				pos += 4;
			}
			trun.records.add(new TrunDataRecord(duration, size, flags, ctts));
		}
		return trun;
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		SdtpData sdtp = new SdtpData();
		sdtp.version = data[0] & 0xff;
		sdtp.flags = (int)readUInt(data, 1, 3);
		// sdtp holds one byte per sample after the version/flags word, so the length of the copied
		// array is the sample count.
		sdtp.data = new byte[Math.max(0, data.length - 4)];
		System.arraycopy(data, 4, sdtp.data, 0, sdtp.data.length);
		return sdtp;
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Layout after the GUID: a version byte and 3 flag bytes, then an 8-byte start time and an
		// 8-byte duration, 36 bytes in all.
		int pos = GUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		long startTime = readUInt(data, pos, 8);
		pos += 8;
		long duration = readUInt(data, pos, 8);
		return new UUIDDurationData(version, startTime, duration);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the GUID and the version/flags word. A one-byte count follows, then 16 bytes per
		// entry. Example: count 2 needs 16 + 4 + 1 + 32 = 53 bytes.
		int pos = GUID_SIZE + 4;
		int count = data[pos++] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = readUInt(data, pos, 8);
			pos += 8;
			durations[i] = readUInt(data, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// After the GUID and version/flags come a 2-byte timescale, a 4-byte composition time
		// offset and a 2-byte config size, then the serialized codec info.
		int timescale = (int)readUInt(data, pos, 2);
		pos += 2;
		int compositionTimeOffset = (int)readUInt(data, pos, 4);
		pos += 4;
		int configSize = (int)readUInt(data, pos, 2);
		pos += 2;
		MediaCodecInfoBase codecInfo = null;
		// A config under 9 bytes leaves codecInfo null. Otherwise a type value of 9 picks the
		// video model and any other value the audio one, and deserialize gets the start and end
		// offsets of the config.
		if (configSize >= 9)
		{
			// serialized codec info: version(1) type(4) codec id(4) ...
			int type = (int)readUInt(data, pos + 1, 4);
			if (type == 9)
				codecInfo = new MediaCodecInfoVideo();
			else
				codecInfo = new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, pos + configSize);
		}
		return new UUIDCodecInfoData(version, timescale, compositionTimeOffset, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// The fixed part after the GUID is 4 + 4 × 8 + 4 + 4 = 44 bytes.
		long dvrStart = readUInt(data, pos, 8);
		pos += 8;
		long realStart = readUInt(data, pos, 8);
		pos += 8;
		long packetStart = readUInt(data, pos, 8);
		pos += 8;
		long packetStart90 = readUInt(data, pos, 8);
		pos += 8;
		int duration = (int)readUInt(data, pos, 4);
		pos += 4;
		int bitrate = (int)readUInt(data, pos, 4);
		pos += 4;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: a 4-byte length and then that many bytes. encrypts
		// stays null when the length field is missing, is zero or is longer than the remaining
		// payload.
		if (pos + 4 <= data.length)
		{
			int encSize = (int)readUInt(data, pos, 4);
			pos += 4;
			if (encSize > 0 && pos + encSize <= data.length)
			{
				byte[] encBytes = new byte[encSize];
				System.arraycopy(data, pos, encBytes, 0, encSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Everything after the GUID is copied as metadata; a payload holding only the GUID gives
		// an empty array.
		int len = Math.max(0, data.length - GUID_SIZE);
		byte[] metadata = new byte[len];
		System.arraycopy(data, GUID_SIZE, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE;
		// Only the 3 flag bytes are read; the version byte at the start of the word is skipped.
		int flags = (int)readUInt(data, pos + 1, 3);
		pos += 4;
		int objectType = 0;
		int recordLength = 0;
		// Flag bit 0x01 adds a 3-byte object type, a 1-byte record length and a 16-byte key id,
		// which is skipped rather than kept.
		if ((flags & 0x01) != 0)
		{
			objectType = (int)readUInt(data, pos, 3);
			pos += 3;
			recordLength = data[pos] & 0xff;
			pos += 1;
			pos += 16; // key id
		}
		int recordCount = (int)readUInt(data, pos, 4);
		pos += 4;
		// After the record count, the remaining bytes are copied raw without being split into
		// records.
		byte[] records = new byte[Math.max(0, data.length - pos)];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(objectType, recordCount, recordLength, flags, 0, records);
	}
}
