/*
 * Base listener that collects the sections of one table version, keyed by section number, and
 * calls buildTable once the count reaches the last section number plus one. headerNotify decides
 * from each header whether a section should be assembled, and sectionNotify stores it. Subclasses
 * report the version already built and turn the sections map into a table.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public final static int INVALID = -1;

	public boolean deliver = false;
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = INVALID;

	private String shortName = null;
	
	public abstract boolean tableExist();
	public abstract int tableVersion();
	public abstract void buildTable();
	public abstract void adaptationHeader(AdaptationField adaptationField);

	/**
	 * Accepts only current sections. A version other than tableVersion() creates the map; once a
	 * map exists, a version change replaces it, and otherwise only section numbers not yet held
	 * are accepted. Example: with sections 0 and 1 of version 3 held, section 1 of version 3 is
	 * refused and section 0 of version 4 starts a new map.
	 */
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		deliver = false;
		if (!section.isCurrent())
			return deliver;

		if(section.getVersion() != tableVersion() || sections != null)
		{
			if(sections == null)
			{
				sections = new HashMap<Integer, MPEG2Section>();
				currentVersion = section.getVersion();
				deliver = true;
			}
			else	
			{
				// did the version change
				if(section.getVersion() != currentVersion)
				{
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = section.getVersion();
					deliver = true;
				}
				else if(! sections.containsKey(section.getSectionNo()) )
					deliver = true;
			}
		}

		return deliver;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{
		// did we miss any packet
		if(section.CRCIsValid() && !discontinuity)
		{
			// put returns null only for a new section number. Completeness is judged by count:
			// with lastSectionNo 2, the third distinct section calls buildTable.
			if(sections.put(section.getSectionNo(), section) == null)
			{
				// have we got last?
				if(sections.size() == section.getLastSectionNo() + 1)
					buildTable();
				else
					if(discontinuity)
						System.out.println(getShortClassName() + JSON.regionMatches("", 224 / 45) + Integer.valueOf(section.getSectionNo()).toString());
					else
						System.out.println(getShortClassName() + JSON.regionMatches("", 98 - 65) + Integer.valueOf(section.getSectionNo()).toString());
			}
		}
		deliver = false;
	}
	
	public String getShortClassName()
	{
		// Computed once from the class name and cached in shortName.
		if(shortName == null)
		{
			String buf[] = getClass().getName().split(Base64.lastIndexOf(29 * 31, ""));
			shortName = buf[buf.length - 1];
		}
		return shortName;
	}
	
}
