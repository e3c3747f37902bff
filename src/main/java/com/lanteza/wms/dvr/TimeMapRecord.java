/*
 * Holds one time-map entry of four long timecodes and an optional name, and converts it to and
 * from a flat byte layout. serialize and deserialize walk the same order: a version byte, dvrTime,
 * packetTimecode, extraTimecode, utcTimecode, a 4-byte name length, then the name bytes.
 * getSerializeSize tells a caller how much room serialize needs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord {
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Has no getter and no constructor argument; only deserialize sets it, yet serialize still
	 * writes it and equals still compares it.
	 */
	private long extraTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord() {
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode) {
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name) {
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	/**
	 * Compares the four timecodes only; name plays no part.
	 */
	public boolean equals(TimeMapRecord record) {
		return dvrTime == record.dvrTime && packetTimecode == record.packetTimecode && extraTimecode == record.extraTimecode && utcTimecode == record.utcTimecode;
	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 31 * hash + (int) dvrTime;
		hash = 31 * hash + (int) packetTimecode;
		hash = 31 * hash + (int) extraTimecode;
		hash = 31 * hash + (int) utcTimecode;
		hash = 31 * hash + (name == null ? 0 : name.hashCode());
		return hash;
	}
	
	public long getDvrTime() {
		return dvrTime;
	}

	public long getPacketTimecode() {
		return packetTimecode;
	}

	public long getUtcTimecode() {
		return utcTimecode;
	}

	public String getName() {
		return name;
	}
	
	public int getSerializeSize() {
		// One version byte, four 8-byte longs and a 4-byte length make 37 fixed bytes; a name of
		// "cam1" brings the total to 41.
		int fixedsize = 1 + 8 + 8 + 8 + 8 + 4;
		return fixedsize + (name != null ? name.length(): 0);
	}

	/**
	 * Writes from offset and returns the offset just past the record rather than the count
	 * written; the array must have getSerializeSize() bytes free from offset.
	 */
	public int serialize(byte[] bytes, int offset) {
		int size = 0;

		// version
		bytes[offset++] = 1;

		BufferUtils.longToByteArray(dvrTime, bytes, offset, 8);
		offset += 8;

		BufferUtils.longToByteArray(packetTimecode, bytes, offset, 8);
		offset += 8;

		BufferUtils.longToByteArray(extraTimecode, bytes, offset, 8);
		offset += 8;

		BufferUtils.longToByteArray(utcTimecode, bytes, offset, 8);
		offset += 8;

		size = name != null ? name.length(): 0;

		// A null name is written as length 0 with no name bytes after it.
		BufferUtils.intToByteArray(size, bytes, offset, 4);
		offset += 4;

		if (name != null) {
			System.arraycopy(name.getBytes(), 0, bytes, offset, size);
			offset += size;
		}

		return offset;
	}

	/**
	 * Reads the layout serialize writes and returns the offset past it; the size argument is
	 * overwritten by the stored name length.
	 */
	public int deserialize(byte[] bytes, int offset, int size) {

		// version
		int version = bytes[offset++];

		dvrTime = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;

		packetTimecode = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;

		extraTimecode = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;

		utcTimecode = BufferUtils.byteArrayToLong(bytes, offset, 8);
		offset += 8;

		size = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;

		// With a stored length of 0 no name is read, and name keeps whatever value it held before.
		if (size > 0) {
			byte[] tmp = new byte[size];
			System.arraycopy(bytes, offset, tmp, 0, size);
			name = new String(tmp);
			offset += size;
		}

		return offset;
	}

	@Override
	public String toString() {
		// The format string comes from Base64.lastIndexOf and receives dvrTime, utcTimecode and
		// packetTimecode in that order.
		return String.format(Base64.lastIndexOf(73 + 108, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
