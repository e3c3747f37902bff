/*
 * A time and an array of int field values for one row of a stats database; toString prints the
 * time followed by the values, as in "<time>: 5, 7".
 */
package com.lanteza.wms.stats.entry;

import org.joda.time.DateTime;

/**
 * One row of a stats database: a time and its field values.
 */
public class StatsEntry
{
	protected DateTime dateTime = null;
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dt)
	{
		this.dateTime = dt;
	}

	public DateTime getDateTime()
	{
		return this.dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int[] getFieldData()
	{
		return this.data;
	}

	public void setFieldData(int[] fieldData)
	{
		// Copies the array, so later changes to the caller's array don't reach this entry; a null
		// argument throws here.
		this.data = new int[fieldData.length];
		System.arraycopy(fieldData, 0, this.data, 0, fieldData.length);
	}

	public int getFieldCount()
	{
		// data starts as an empty array, but being protected it can be set to null by a subclass,
		// which counts here as zero fields.
		return (this.data == null) ? 0 : this.data.length;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(dateTime);
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
				sb.append(i == 0 ? ": " : ", ").append(data[i]);
		}
		return sb.toString();
	}
}
