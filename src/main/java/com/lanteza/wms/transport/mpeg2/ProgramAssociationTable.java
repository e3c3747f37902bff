/*
 * Decodes a program association table from its sections, keyed by section number, into entries
 * that map program numbers to PMT PIDs. The constructor walks from section 0 up to the last
 * section number read from the current section. For each section it skips the 8-byte header and
 * reads 4-byte entries until only the CRC remains.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public final static int INVALID = -1;
	public final static int PAT_TABLE_ID = 0x00;

	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;

		/**
		 * Bytes 0–1 hold the program number and the low 13 bits of bytes 2–3 hold the PID.
		 * Example: 00 01 E1 00 gives program 1 and PID 0x100.
		 */
		ProgramEntry(byte data[])
		{
			programNo = BufferUtils.byteArrayToInt(data, 0, 2);
			pmtPID = BufferUtils.byteArrayToInt(data, 2, 2) & 0x1fff;
		}
				
		public String toString()
		{
			return String.format(JSON.regionMatches("", 25 + 37), new Object[] {programNo, pmtPID});
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProgramEntry other = (ProgramEntry) obj;
			if (programNo != other.programNo)
				return false;
			if (pmtPID != other.pmtPID)
				return false;
			return true;
		}
	}

	public int version = INVALID;
	/**
	 * Keeps insertion order, and a repeated program number replaces the earlier entry.
	 */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();

	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		int sectionNo = 0;
		MPEG2Section section = null;
		do
		{
			section = sections.get(sectionNo);
			// A gap in the section numbers throws. Only section 0 checks the table id and sets the
			// version.
			if(section == null)
				throw new IllegalArgumentException(JSON.regionMatches("", 33 + 62) + sectionNo);

			if(sectionNo == 0)
			{
				if(section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(JSON.regionMatches("", 30 + 68) + section.getTableID());

				version = section.getVersion();
			}

			section.skip(8);

			byte packedData[] = new byte[4];
			// getAvailableData leaves out the 4 CRC bytes, so the loop stops before them.
			while(section.getAvailableData() >= packedData.length)
			{
				section.readBytes(packedData, 0, packedData.length);
				ProgramEntry entry = new ProgramEntry(packedData);
				programs.put(entry.programNo, entry);
			}
			sectionNo++;
		} while(sectionNo <= section.getLastSectionNo());
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.regionMatches("", 104 - 35), new Object[] {version}));
		for(Map.Entry<Integer, ProgramEntry> entry : programs.entrySet())
			sb.append("\t" + entry.getValue().toString() + System.getProperty(Base64.lastIndexOf(63 - 18, "")));
		return sb.toString(); 
	}
}
