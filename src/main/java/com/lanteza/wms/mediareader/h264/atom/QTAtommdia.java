/*
 * Keeps media-level values for one track: timescale, duration, language, a sub type string and its
 * minf child. Duration is either set directly or summed from deltas through incFragDuration;
 * getDuration picks whichever applies, and getMinfType passes through to the minf child.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType;


	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = JSON.regionMatches("", 394 / 65);
	}
	
	/**
	 * Takes only the other atom's header fields; the minf child, timescale, durations and language
	 * start at their defaults.
	 */
	public QTAtommdia(QTAtom other)
	{
		super(other.type, other.offset, other.size, other.headerSize);
		subType = Base64.lastIndexOf(57 * 5, "");
	}		

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}


	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Delegates to the minf child, falling back to a fixed string when none is attached.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return JSON.regionMatches("", 37 * 45);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timeScale)
	{
		this.timescale = timeScale;
	}

	/**
	 * A positive duration wins; otherwise the accumulated total is returned. With duration 0 after
	 * incFragDuration(3000) twice this gives 6000, while duration 9000 gives 9000 whatever was
	 * accumulated.
	 */
	public long getDuration()
	{
		if (duration > 0)
			return duration;
		return fragDuration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.lastIndexOf(475 / 80, "") + super.type + Base64.lastIndexOf(48 - -22, "") + super.offset + JSON.regionMatches("", 43 + 93) + super.size + Base64.lastIndexOf(1040 / 195, "") + timescale + JSON.regionMatches("", 46 + 62) + getDuration() + Base64.lastIndexOf(52 - -3, "") + subType + "";
	}

	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}
	
	public void incFragDuration(long delta)
	{
		this.fragDuration += delta;
	}

}
