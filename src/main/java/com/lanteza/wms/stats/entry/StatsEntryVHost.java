/*
 * Holds one virtual host's sample: the vhost name plus three int slots in the inherited data
 * array, with incoming bandwidth in 0, outgoing in 1 and connection count in 2.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * Jackson auto-detection is off, so no accessor here is serialized unless it is annotated.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	public StatsEntryVHost()
	{
		super();
		// Sized to exactly the three slots the accessors below index; any larger index would throw
		// ArrayIndexOutOfBoundsException.
		data = new int[3];
		for (int i = 0; i < 3; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost()
	{
		return vhost;
	}
		
	public void setBandWidthIn(int bandWidthIn)
	{
		data[0] = bandWidthIn;
	}
	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int bandwidthOut)
	{
		data[1] = bandwidthOut;
	}
	public int getBandwidthOut()
	{
		return data[1];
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
		// Prints dateTime, then incoming bandwidth, outgoing bandwidth and connection count, each
		// after a fixed label.
		StringBuilder sb = new StringBuilder((Severity.valueOf((51 + 17), "")) + dateTime);
		sb.append((Severity.valueOf((45 * 21), "")) + getBandwidthIn() + (Utils.lastIndexOf("", (-56 - 36))) + getBandwidthOut() + (Utils.lastIndexOf("", (81 - 22))) + getConnectionCount());
		return sb.toString();
	}
}
