/*
 * Immutable set of five DVR store state flags. serialize packs them into two bytes, a version byte
 * then a flag byte, and deserialize unpacks them into a new instance.
 */
package com.lanteza.wms.dvr;

public class DvrStreamStoreState
{
	private static final int VERSION = 1;
	/**
	 * Byte 0 holds VERSION and byte 1 holds the flag bits.
	 */
	private static final int SERIALIZED_SIZE = 2;

	/**
	 * Each flag is its own bit, so all five fit in one byte.
	 */
	private static final int FLAG_RECORDING = 0x01;
	private static final int FLAG_RECORDINGPAUSED = 0x02;
	private static final int FLAG_LIVE = 0x04;
	private static final int FLAG_CANRECORD = 0x08;
	private static final int FLAG_CANPLAY = 0x10;

	private boolean isRecording = false;
	private boolean isRecordingPaused = false;
	private boolean isLive = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.isRecording = isRecording;
		this.isRecordingPaused = isRecordingPaused;
		this.isLive = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		byte[] ret = new byte[SERIALIZED_SIZE];
		int flags = 0;
		if (isRecording)
			flags |= FLAG_RECORDING;
		if (isRecordingPaused)
			flags |= FLAG_RECORDINGPAUSED;
		if (isLive)
			flags |= FLAG_LIVE;
		if (canRecord)
			flags |= FLAG_CANRECORD;
		if (canPlay)
			flags |= FLAG_CANPLAY;
		// Example: with isRecording and canPlay set, flags are 0x01 | 0x10 = 0x11, so the result
		// is {1, 0x11}.
		ret[0] = (byte)VERSION;
		ret[1] = (byte)flags;
		return ret;
	}

	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		// Null input or input shorter than two bytes gives null; any extra bytes are ignored.
		if (bytes == null || bytes.length < SERIALIZED_SIZE)
			return null;
		// The version byte is not checked. Masking with 0xff keeps the flag byte unsigned so each
		// bit test sees the raw bits.
		int flags = bytes[1] & 0xff;
		return new DvrStreamStoreState((flags & FLAG_RECORDING) != 0, (flags & FLAG_RECORDINGPAUSED) != 0, (flags & FLAG_LIVE) != 0, (flags & FLAG_CANRECORD) != 0, (flags & FLAG_CANPLAY) != 0);
	}

	public String toString()
	{
		return "recording:" + isRecording + " paused:" + isRecordingPaused + " live:" + isLive + " canRecord:" + canRecord + " canPlay:" + canPlay;
	}
}
