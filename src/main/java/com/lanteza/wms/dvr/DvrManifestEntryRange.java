/*
 * Names a span of manifest entry indexes for one entry type, backed by an IndexRange. serialize
 * and deserialize convert it to and from a fixed 13-byte record: a version byte followed by the
 * type, start and end as ints.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	/**
	 * Stays -1 when the no-argument constructor is used, until deserialize assigns a type.
	 */
	private int rangeType = -1; // manifest entry type
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both bounds are -1, giving the range (-1, -1).
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int rangeStart, int rangeEnd)
	{
		this.rangeType = type;
		// An end below the start is raised to the start, e.g. (type, 5, 3) becomes 5..5; readFrom
		// does not apply this clamp to stored data.
		if (rangeEnd < rangeStart)
			rangeEnd = rangeStart;
		this.range = new IndexRange(rangeStart, rangeEnd);
	}

	public int getType()
	{
		return this.rangeType;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int idx)
	{
		return range.isInRange(idx);
	}
	
	/**
	 * No length prefix is written; readFrom relies only on the fixed field order.
	 */
	private final void writeTo(DataOutputStream dos)
	{
		try
		{
			// serialization version
			dos.writeByte(1);
			dos.writeInt(this.rangeType);
			dos.writeInt(this.range.getStartIndex());
			dos.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -37 - 4),e);
		}

	}
	
	public byte[] serialize()
	{
	    // serialize to ByteArrayOutputStream
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    writeTo(new DataOutputStream(baos));
	    return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
	    readFrom(ByteBuffer.wrap(data));
	}
	
	private final void readFrom(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read but not checked, so any value is accepted.
			buffer.get(); // read version 
			// rangeType is assigned before the bounds are read, so a buffer too short for them
			// leaves the new type with the old range, and the failure is only logged.
			this.rangeType = buffer.getInt();
			int rangeStart = buffer.getInt();
			int rangeEnd = buffer.getInt();
			this.range = new IndexRange(rangeStart, rangeEnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(11 * 53, "")+buffer.capacity()+""+buffer.position()+JSON.regionMatches("", 268 / 85), e);
		}

	}

	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(42 + 6, ""), JSON.regionMatches("", -62 - 9), rangeType, range.getStartIndex(), range.getEndIndex());
	}

}
