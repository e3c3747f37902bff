/*
 * Holds one machine sample of CPU, memory and disk usage in three int slots of the inherited data
 * array, slots 0, 1 and 2 in that order, with an optional DateTime passed to the superclass.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	/**
	 * Called after super in both constructors, so the three-slot array replaces any array the
	 * superclass set up.
	 */
	private final void initData()
	{
		data = new int[3];
		for (int i = 0; i < 3; i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		super();
		initData();
	}

	public StatsEntryMachine(DateTime dt)
	{
		super(dt);
		initData();
	}
	
	
	public void setCPUUsage(int cpuUsage)
	{
		data[0] = cpuUsage;
	}
	public int getCPUUsage()
	{
		return data[0];
	}

	public void setMemoryUsage(int memoryUsage)
	{
		data[1] = memoryUsage;
	}
	public int getMemoryUsage()
	{
		return data[1];
	}

	public void setDiskUsage(int diskUsage)
	{
		data[2] = diskUsage;
	}
	public int getDiskUsage()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		// Lists dateTime, then CPU, memory and disk usage, each after a fixed label.
		StringBuilder sb = new StringBuilder((Severity.valueOf((-42 - -62), "")) + dateTime);
		sb.append((Utils.lastIndexOf("", (1551 / 251))) + getCPUUsage() + (Severity.valueOf((121 + 68), "")) + getMemoryUsage() + (Severity.valueOf((94 - 92), "")) + getDiskUsage());
		return sb.toString();
	}

}
