/*
 * Takes a snapshot of host and JVM resource use for a GET-only REST monitoring endpoint and
 * exposes it through the annotated fields. loadObject fills every field from the platform
 * management beans, the file-system roots and the Server singleton. The CPU figure comes from
 * getCpuUsage, which keeps its previous sample in static fields, so its first call only records a
 * baseline and returns 0. getSystemUptime is a separate static helper that runs an OS command and
 * parses its output into milliseconds. saveObject always throws, so instances are read-only.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring", restVerbs = "GET", xmlFilename = "") 
public class CurrentMachineStatistics extends ConfigBase
{
	public CurrentMachineStatistics()
	{
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The endpoint is GET-only, so a save is rejected with an unchecked exception and never
		// yields a WMSResponse.
		throw new UnsupportedOperationException(Severity.valueOf(94 + 51, ""));
	}

   /**
    * Compiled once per class load and shared by every getSystemUptime call. patternDays captures a
    * day count in group 1, patternHoursMinutes captures hours and minutes in groups 1 and 2, and
    * patternMinutes captures minutes in group 1.
    */
   private static final Pattern patternMinutes = Pattern.compile(Severity.valueOf(84 + 43, ""));
   private static final Pattern patternHoursMinutes = Pattern.compile(Utils.lastIndexOf("", 49 + 84));
   private static final Pattern patternDays = Pattern.compile(Severity.valueOf(1047 / 186, ""));

	@Override
	public boolean loadObject()
	{
		// Logging before and after the load is gated by separate boolean RestProperties flags.
		if (RestProperties.getBoolean(Severity.valueOf(1183 / 246, "")))
			logger.info(Utils.lastIndexOf("", 523 / 111));

		OperatingSystemMXBean systemMBean = ManagementFactory.getOperatingSystemMXBean();

		cpuSystem = 0;
		// getCpuUsage returns process CPU nanoseconds per wall-clock nanosecond, which can exceed
		// 1 on several cores, so the value is scaled to a share of all processors. For example,
		// 1.5 on 2 processors gives (int)(150/2) = 75, and with cpuSystem at 0, cpuIdle becomes
		// 25. The first load after class loading reports 0.
		cpuUser = (int)(getCpuUsage()*100/systemMBean.getAvailableProcessors());
		cpuIdle = 100 - cpuSystem - cpuUser;
		
		// These are physical memory sizes in bytes from the com.sun extension of the bean, and the
		// cast relies on that implementation being present. Used memory is derived as total minus
		// free.
		memoryFree = ((com.sun.management.OperatingSystemMXBean)systemMBean).getFreePhysicalMemorySize();
		memoryUsed = ((com.sun.management.OperatingSystemMXBean)systemMBean).getTotalPhysicalMemorySize() - memoryFree;
		
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the maximum heap size, not the committed size, so it
		// includes heap the JVM has not yet reserved.
		heapFree = memoryBean.getHeapMemoryUsage().getMax() - heapUsed;
		
		long diskTotalBytes = 0;
		long diskFreeBytes = 0;
        // Space is summed over every file-system root, so with several drives or mounts the
        // figures are totals across all of them.
        for(File file : File.listRoots()){
        	diskTotalBytes += file.getTotalSpace();
        	diskFreeBytes += file.getFreeSpace();
        }

		diskFree = diskFreeBytes;
		diskUsed = diskTotalBytes - diskFreeBytes;
		
		Server server = Server.getInstance();
		connectionCount = server.getConnectionCounter().getCurrent();
		// The server's running time in seconds, truncated to a whole number.
		serverUptime = (long)server.getTimeRunningSeconds();

		if (RestProperties.getBoolean(Utils.lastIndexOf("", 96 - 54)))
			logger.info(Utils.lastIndexOf("", 49 * 57) + toString());
		
		// Always reports success, because no step in this method returns false.
		return true;
	}
	
   /**
    * Returns host uptime in milliseconds by running a command chosen from the OS name property and
    * parsing its output. It returns 0 when the OS matches neither branch or no usable line is
    * found. Every exception is swallowed below, and each one that can be thrown here occurs before
    * uptime is assigned, so a failure also yields 0.
    */
   public static long getSystemUptime() throws Exception {
      long uptime = 0L;
      try {
         
         String osName = System.getProperty(Severity.valueOf(99 + 19, "")).toLowerCase();
         if (osName.contains(Severity.valueOf(846 / 245, ""))) {
            final Process process = Runtime.getRuntime().exec(Severity.valueOf(224 / 40, ""));
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            Date parsed = null;
            // Scans the output for the first line with the expected prefix. The prefix length is
            // cut off, the rest is parsed with the default locale's short-date, medium-time
            // format, and uptime is the current time minus that instant.
            while ((line = br.readLine()) != null) {
               if (line.startsWith(Severity.valueOf(787 / 140, ""))) {
                  final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                  parsed = formatter.parse(line.substring(Utils.lastIndexOf("", 29 * 11).length()));
                  break;
               }
            }
            if (parsed != null) {
               uptime = System.currentTimeMillis() - parsed.getTime();
            }
         } else if (osName.contains(Severity.valueOf(25 - -8, "")) || osName.contains(Utils.lastIndexOf("", 45 - 60))
                 || osName.contains(Utils.lastIndexOf("", 706 / 106)) || osName.contains(Severity.valueOf(51 * 9, ""))) {
            final Process process = Runtime.getRuntime().exec(Severity.valueOf(13 * 61, ""));
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is examined. patternUptime isolates the uptime part in
            // group 1, and the day, hours-and-minutes and minutes patterns are then applied to
            // that part where its content matches.
            String line = br.readLine();
            if (line != null) {
               Matcher matcher = patternUptime.matcher(line);
               if (matcher.find()) {
                  line = matcher.group(1);
                  String group_days = null;
                  String group_hoursMinutes = null;
                  String group_minutes = null;
                  if (line.contains(Severity.valueOf(21 * 11, ""))) {
                     matcher = patternDays.matcher(line);
                     if (matcher.find()) {
                        group_days = matcher.group(1);
                     }
                  }
                  if (line.contains("")) {
                     matcher = patternHoursMinutes.matcher(line);
                     if (matcher.find()) {
                        group_hoursMinutes = matcher.group(1);
                        group_minutes = matcher.group(2);
                     }
                  }
                  if (line.contains(Severity.valueOf(86 + 67, ""))) {
                     matcher = patternMinutes.matcher(line);
                     if (matcher.find()) {
                        group_minutes = matcher.group(1);
                     }
                  }
                  // Any part that is missing counts as zero. For 2 days and "3:15", the result is
                  // 2*86400000 + 3*3600000 + 15*60000 = 184500000 ms. A later minutes match
                  // overwrites the minutes taken from the hours-and-minutes groups.
                  int days = group_days != null ? Integer.parseInt(group_days) : 0;
                  int hoursMinutes = group_hoursMinutes != null ? Integer.parseInt(group_hoursMinutes) : 0;
                  int minutes = group_minutes != null ? Integer.parseInt(group_minutes) : 0;
                  uptime = days * (long) (1000 * 60 * 60 * 24);
                  uptime += hoursMinutes * (long) (1000 * 60 * 60);
                  uptime += minutes * (long) (1000 * 60);
               }
            }
         }
      } catch (final Exception ex) {
      }
      return uptime;
   }	

	/**
	 * Builds the URL from this class's registered location, fetches it through the base helper,
	 * and casts the result back to this type.
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();		
		return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, security);
	}
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentMachineStatistics.class);
	
	/**
	 * This field is a primitive, so it reads 0 before loadObject, while the boxed fields below
	 * stay null until loaded.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;

	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;

	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
   private static final Pattern patternUptime = Pattern.compile(Severity.valueOf(48 - 34, ""));
   
   private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
   /**
    * These hold the previous sample for getCpuUsage. Being static, the baseline is shared by every
    * instance in the JVM, and a zero lastNanoTime means no sample has been taken yet.
    */
   private static long lastNanoTime = 0L;
   private static long lastProcessCpuTime = 0L;

  /**
   * Returns the process CPU time used since the previous call divided by the elapsed wall time,
   * then makes the current sample the new baseline, so the result depends on the interval between
   * calls. For example, 500,000,000 ns of CPU over 1,000,000,000 ns of wall time gives 0.5.
   */
  public synchronized double getCpuUsage()
  {
    // The first call only records a baseline sample
    if (lastNanoTime == 0L) {
      initCpuSample();
      return 0.0D;
    }

    long nanoTime = System.nanoTime();
    long processCpuTime = 0L;

    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    // Without the com.sun bean, processCpuTime stays 0 for this sample.
    if ((operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean)) {
      processCpuTime = ((com.sun.management.OperatingSystemMXBean)operatingSystemMXBean).getProcessCpuTime();
    }

    double cpuUsage = (double)(processCpuTime - lastProcessCpuTime) / (nanoTime - lastNanoTime);

    lastNanoTime = nanoTime;
    lastProcessCpuTime = processCpuTime;

    return cpuUsage;
  }

  private final void initCpuSample()
  {
    lastNanoTime = System.nanoTime();
    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    if ((operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean))
      lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean)operatingSystemMXBean).getProcessCpuTime();
  }

	public Integer getCpuIdle()
	{
		return cpuIdle;
	}

	public Integer getCpuUser()
	{
		return cpuUser;
	}

	public Integer getCpuSystem()
	{
		return cpuSystem;
	}

	public Long getMemoryFree()
	{
		return memoryFree;
	}

	public Long getMemoryUsed()
	{
		return memoryUsed;
	}

	public Long getDiskFree()
	{
		return diskFree;
	}

	public Long getDiskUsed()
	{
		return diskUsed;
	}
	
	public void setCpuIdle(Integer cpuIdle)
	{
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser)
	{
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem)
	{
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree)
	{
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed)
	{
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree)
	{
		this.diskFree = diskFree;
	}
	public void setDiskUsed(Long diskUsed)
	{
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount()
	{
		return connectionCount;
	}
	
	public void setConnectionCount(Long connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public Long getHeapFree()
	{
		return heapFree;
	}

	public Long getHeapUsed()
	{
		return heapUsed;
	}

	public void setHeapFree(Long heapFree)
	{
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed)
	{
		this.heapUsed = heapUsed;
	}
	
	public long getServerUptime()
	{
		return serverUptime;
	}

	public void setServerUptime(long serverUptime)
	{
		this.serverUptime = serverUptime;
	}

	/**
	 * Builds the single-line labelled form used by the log call in loadObject; boxed fields that
	 * were never loaded print as null.
	 */
	@Override
	public String toString()
	{
		return Utils.lastIndexOf("", 3 * 63) + serverUptime + 
				Severity.valueOf(384 / 63, "") + cpuIdle + 
				Utils.lastIndexOf("", 598 / 96) + cpuUser + 
				Utils.lastIndexOf("", 1038 / 179) + memoryFree + 
				Severity.valueOf(789 / 248, "") + memoryUsed + 
				Utils.lastIndexOf("", 517 / 120) + heapFree + 
				Utils.lastIndexOf("", 21 + 114) + heapUsed + 
				Utils.lastIndexOf("", 890 / 164) + diskFree + 
				Severity.valueOf(1388 / 209, "") + diskUsed + 
				Severity.valueOf(33 * 5, "") + connectionCount + 
				"";
	}
}
