/*
 * Decodes the event body of an SCTE 35 splice command from a ByteBuffer into public fields. It
 * reads in the order the section defines and advances the buffer as it goes. The isInsert argument
 * chooses the layout. An insert event carries splice_time() structures and an immediate flag. A
 * schedule event carries 32-bit UTC times instead. Per-component times go into Component entries
 * when the event does not splice the whole program. toString renders the decoded fields for
 * logging.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The event part of splice_insert() (SCTE 35 9.3.3) or of an event in splice_schedule() (9.3.2).
 */
public class SpliceEvent
{
	/**
	 * Per-component timing, filled only when programSpliceFlag is false; which of its two time
	 * fields is set depends on isInsert.
	 */
	public static class Component
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = 0;
	}

	public boolean isInsert = true;
	public long spliceEventId = 0;
	public boolean spliceEventCancelIndicator = false;
	public boolean outOfNetworkIndicator = false;
	public boolean programSpliceFlag = false;
	public boolean durationFlag = false;
	public boolean spliceImmediateFlag = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = 0;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = 0;
	public int uniqueProgramId = 0;
	public int availNum = 0;
	public int availsExpected = 0;

	/**
	 * The buffer must be positioned at splice_event_id; reading past its limit throws
	 * BufferUnderflowException from ByteBuffer.
	 */
	public SpliceEvent(ByteBuffer bb, boolean isInsert)
	{
		this.isInsert = isInsert;
		// Masking keeps the 32-bit id unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
		spliceEventId = bb.getInt() & 0xffffffffL;
		spliceEventCancelIndicator = (bb.get() & 0x80) == 0x80;
		// A cancelled event carries nothing after this byte, so every later field keeps its
		// default.
		if (spliceEventCancelIndicator)
			return;
		int flags = bb.get() & 0xff;
		outOfNetworkIndicator = (flags & 0x80) == 0x80;
		programSpliceFlag = (flags & 0x40) == 0x40;
		durationFlag = (flags & 0x20) == 0x20;
		// The immediate bit exists only in the insert layout; for schedule events the flag stays
		// false.
		if (isInsert)
			spliceImmediateFlag = (flags & 0x10) == 0x10;
		if (programSpliceFlag)
		{
			if (isInsert)
			{
				// With splice_immediate set no splice_time() is present, so spliceTime stays null.
				if (!spliceImmediateFlag)
					spliceTime = new SpliceTime(bb);
			}
			else
				utcSpliceTime = bb.getInt() & 0xffffffffL;
		}
		else
		{
			// The component count is one unsigned byte, so 0 to 255 components follow, each with a
			// one-byte tag.
			int componentCount = bb.get() & 0xff;
			for (int i = 0; i < componentCount; i++)
			{
				Component component = new Component();
				component.componentTag = bb.get() & 0xff;
				if (isInsert)
				{
					if (!spliceImmediateFlag)
						component.spliceTime = new SpliceTime(bb);
				}
				else
					component.utcSpliceTime = bb.getInt() & 0xffffffffL;
				components.add(component);
			}
		}
		if (durationFlag)
		{
			// The break duration is 33 bits: the low bit of this byte is bit 32. For example, byte
			// 0x81 followed by int 0x00000010 gives autoReturn true and breakDuration (1 << 32) |
			// 16 = 4294967312.
			int b = bb.get() & 0xff;
			autoReturn = (b & 0x80) == 0x80;
			breakDuration = ((long)(b & 0x01)) << 32;
			breakDuration |= bb.getInt() & 0xffffffffL;
		}
		// These three trailing fields are read for every event that is not cancelled.
		uniqueProgramId = bb.getShort() & 0xffff;
		availNum = bb.get() & 0xff;
		availsExpected = bb.get() & 0xff;
	}

	/**
	 * A cancelled event prints only its id and "cancel"; components are shown as a count, not
	 * listed.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{eventId:").append(spliceEventId);
		if (spliceEventCancelIndicator)
			return sb.append(", cancel}").toString();
		sb.append(", outOfNetwork:").append(outOfNetworkIndicator);
		sb.append(", programSplice:").append(programSpliceFlag);
		if (isInsert)
			sb.append(", immediate:").append(spliceImmediateFlag);
		if (spliceTime != null)
			sb.append(", spliceTime:").append(spliceTime);
		if (!isInsert && programSpliceFlag)
			sb.append(", utcSpliceTime:").append(utcSpliceTime);
		if (!programSpliceFlag)
			sb.append(", components:").append(components.size());
		if (durationFlag)
			sb.append(", autoReturn:").append(autoReturn).append(", breakDuration:").append(breakDuration);
		sb.append(", uniqueProgramId:").append(uniqueProgramId).append(", availNum:").append(availNum).append(", availsExpected:").append(availsExpected).append("}");
		return sb.toString();
	}
}
