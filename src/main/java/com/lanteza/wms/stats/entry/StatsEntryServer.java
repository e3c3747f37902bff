/*
 * Holds one server-wide sample in four int slots of the inherited data array: incoming bandwidth
 * in 0, outgoing in 1, connection count in 2 and heap memory in 3. Both constructors call the
 * superclass first and then install the array, so either path yields the same zeroed layout.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{
	private final void initData()
	{
		data = new int[4];
		for (int i = 0; i < 4; i++)
			data[i] = 0;
	}
	
	public StatsEntryServer()
	{
		super();
		initData();
	}
	
	public StatsEntryServer(DateTime dt)
	{
		super(dt);
		initData();
	}
	
	public void setBandwidthIn(int bandwidth)
	{
		data[0] = bandwidth;
	}
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidth)
	{
		data[1] = bandwidth;
	}
	public int getBandwidthOut()
	{
		return data[1];
	}
	
	/**
	 * Heap memory sits in the last slot, after the connection count, even though its accessors
	 * come first in the class.
	 */
	public void setHeapMemory(int heap)
	{
		data[3] = heap;
	}
	public int getHeapMemory()
	{
		return data[3];
	}
	
	public void setConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}
	public int getConnectionCount()
	{
		return data[2];
	}
	
	
	@Override
	public String toString()
	{
		// Prints dateTime and both bandwidths, then heap memory before the connection count, each
		// value behind a fixed label.
		StringBuilder sb = new StringBuilder((Severity.valueOf((17 * 59), "")) + dateTime);
		sb.append((Utils.lastIndexOf("", (794 / 116))) + getBandwidthIn() + (Utils.lastIndexOf("", (63 * 23))) + getBandwidthOut());
		sb.append((Utils.lastIndexOf("", (12 - 51))) + getHeapMemory() + (Severity.valueOf((13 * 57), "")) + getConnectionCount());
		return sb.toString();
	}

}
