package com.lanteza.wms.bootstrap;

/**
 * Heap size (megabytes) and garbage collector options worked out from the tuning settings and the machine.
 */
public class BootstrapTuningResult
{
	public static final long MEGABYTE = 1024L * 1024L;

	private long heapSize = 0;
	private String gcStr = null;

	/**
	 * Parses a size: "50%" of physical memory, "4G", "2000M", "512K" or plain megabytes.
	 * @return megabytes, or 0 when it cannot be worked out
	 */
	public static long parseHeapSize(String value, BootstrapSystemTuningInfo info)
	{
		if (value == null)
			return 0;
		String v = value.trim().toUpperCase();
		try
		{
			if (v.endsWith("%"))
			{
				double percent = Double.parseDouble(v.substring(0, v.length() - 1).trim());
				// Divided to megabytes first, e.g. 17179869184 bytes is 16384 MB, and 16384 × 50 /
				// 100 = 8192.
				return (long)(info.getPhysicalMemory() / MEGABYTE * percent / 100.0);
			}
			if (v.endsWith("G"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 1024L;
			if (v.endsWith("M"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim());
			if (v.endsWith("K"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim()) / 1024L;
			return Long.parseLong(v);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * A result of 0 or less (missing, unparsable or under 1 MB) falls back to this VM's maximum
	 * heap in MB.
	 */
	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		long heap = parseHeapSize(config.getHeapSize(), info);
		if (heap <= 0)
			heap = info.getHeapMemory() / MEGABYTE;
		result.heapSize = heap;
		result.gcStr = config.getGarbageCollector();
		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
