/*
 * Takes one snapshot of the core count, the maximum heap and the physical memory; each
 * getSystemTuningInfo call fills a new instance, and the getters only read it.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * What the machine offers for tuning: processor cores, maximum heap of this VM and physical memory (bytes).
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		info.cores = Runtime.getRuntime().availableProcessors();
		info.heapMemory = Runtime.getRuntime().maxMemory();
		try
		{
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			// Physical memory comes only from the com.sun.management bean; on other VMs, or when
			// anything throws, it stays 0, which stands for unknown.
			if (osBean instanceof com.sun.management.OperatingSystemMXBean)
				info.physicalMemory = ((com.sun.management.OperatingSystemMXBean)osBean).getTotalPhysicalMemorySize();
		}
		catch (Throwable e)
		{
			info.physicalMemory = 0;
		}
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}

	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
