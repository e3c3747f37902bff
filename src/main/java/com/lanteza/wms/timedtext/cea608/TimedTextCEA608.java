package com.lanteza.wms.timedtext.cea608;

/**
 * A run of CEA-608 byte pairs for one caption event.
 */
public class TimedTextCEA608
{
	public long startTime = 0;
	public long endTime = 0;
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		// Null becomes an empty array, so the loops and toString need no null check.
		this.ccCommands = ccCommands == null ? new CEA608Command[0] : ccCommands;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}

	/**
	 * True when a command other than null padding is present.
	 */
	public boolean hasParseableCommands()
	{
		for (CEA608Command command : ccCommands)
		{
			// The mask ignores parity, so the padding pair 0x8080 counts as null.
			if (command != null && (command.command & 0x7f7f) != 0)
				return true;
		}
		return false;
	}

	/**
	 * Scenarist SCC form: SMPTE timecode (30 fps) followed by the byte pairs with parity in hex.
	 */
	public String getSCCRepresentation()
	{
		// Truncates to whole frames at exactly 30 fps without drop frame. Example: 61500 ms gives
		// 1845 frames, shown as 00:01:01:15.
		long frames = (startTime * 30) / 1000;
		long hours = frames / (30 * 3600);
		long minutes = (frames / (30 * 60)) % 60;
		long seconds = (frames / 30) % 60;
		long frame = frames % 30;
		StringBuilder sb = new StringBuilder(String.format("%02d:%02d:%02d:%02d\t", hours, minutes, seconds, frame));
		boolean first = true;
		for (CEA608Command command : ccCommands)
		{
			if (command == null)
				continue;
			// Stored parity is stripped and recomputed, so commands may be held with or without
			// it.
			int hi = ClosedCaptionCEA608Utils.calcParity((byte)((command.command >> 8) & 0x7f)) & 0xff;
			int lo = ClosedCaptionCEA608Utils.calcParity((byte)(command.command & 0x7f)) & 0xff;
			if (!first)
				sb.append(' ');
			sb.append(String.format("%02x%02x", hi, lo));
			first = false;
		}
		return sb.toString();
	}

	public String toString()
	{
		return "{TimedTextCEA608: startTime:" + startTime + ", endTime:" + endTime + ", commands:" + ccCommands.length + "}";
	}
}
