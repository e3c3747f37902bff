/*
 * Holds one application's sample: its vhost and application name plus ten int slots in the
 * inherited data array. Slots 0 and 1 hold incoming and outgoing bandwidth, and slots 2 to 9 hold
 * per-protocol connection counts. Each getter and setter maps straight to one fixed slot. The
 * index layout is the record's only structure and must stay in step with any code that stores or
 * reads data by position.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * Turns off Jackson's automatic detection of fields, getters and setters, so none of these
 * accessors becomes a JSON property by itself.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
	
	public StatsEntryApplication()
	{
		super();
		// Replaces whatever array the superclass constructor set, fixing the length at 10 for this
		// type.
		data = new int[10];
		for (int i = 0; i < 10; i++)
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
		

	public void setRTMPConnectionCount(int rtmpConnectionCount)
	{
		data[2] = rtmpConnectionCount;
	}
	public int getRTMPConnectionCount()
	{
		return data[2];
	}
	
	public void setRTSPConnectionCount(int rtspConnectionCount)
	{
		data[3] = rtspConnectionCount;
	}
	public int getRTSPConnectionCount()
	{
		return data[3];
	}

	public void setSanJoseConnectionCount(int sanJoseConnectionCount)
	{
		data[4] = sanJoseConnectionCount;
	}
	public int getSanJoseConnectionCount()
	{
		return data[4];
	}

	public void setCupertinoConnectionCount(int cupertinoConnectionCount)
	{
		data[5] = cupertinoConnectionCount;
	}
	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int smoothConnectionCount)
	{
		data[6] = smoothConnectionCount;
	}
	public int getSmoothConnectionCount()
	{
		return data[6];
	}
  
	public void setWebRTCConnectionCount(int webrtcConnectionCount)
	{
		data[7] = webrtcConnectionCount;
	}
	public int getWebRTCConnectionCount()
	{
		return data[7];
	}    

	public void setWebMConnectionCount(int webmConnectionCount)
	{
		data[8] = webmConnectionCount;
	}
	public int getWebMConnectionCount()
	{
		return data[8];
	}    	
	
	public void setMPEGDashConnectionCount(int mpegdashConnectionCount)
	{
		data[9] = mpegdashConnectionCount;
	}
	/**
	 * Reads slot 9, the slot written by setMPEGDashConnectionCount.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return data[9];
	}    	
	
		
	/**
	 * Bandwidth occupies the first two slots, ahead of the connection counts, though its accessors
	 * come last in the class.
	 */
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
	
	
	@Override
	public String toString()
	{
		// Builds dateTime followed by every slot's value, bandwidth first and then the eight
		// connection counts in slot order, each value preceded by a fixed label string.
		StringBuilder sb = new StringBuilder((Severity.valueOf((53 + 102), "")) + dateTime);
		sb.append((Severity.valueOf((46 - -45), "")) + getBandwidthIn() + (Severity.valueOf((41 + 57), "")) + getBandwidthOut());
		sb.append((Severity.valueOf((1048 / 215), "")) + getRTMPConnectionCount() + Utils.lastIndexOf("", (47 * 25)) + getRTSPConnectionCount());
		sb.append((Utils.lastIndexOf("", (77 + 54))) + getSanJoseConnectionCount() + (Utils.lastIndexOf("", (51 * 17))) + getCupertinoConnectionCount());
		sb.append((Severity.valueOf((993 / 178), "")) + getSmoothConnectionCount() + (Utils.lastIndexOf("", (1107 / 185))) + getWebRTCConnectionCount());
		sb.append((Utils.lastIndexOf("", (1020 / 186))) + getWebMConnectionCount() + (Utils.lastIndexOf("", (6 - -37))) + getMPEGDashCConnectionCount());
		return sb.toString();
	}
	
}
