/*
 * Derives thread-pool sizes, processor counts and media cache limits from the host's core count
 * and heap memory. It applies them to a server, its virtual hosts and their host ports, UDP
 * transport and media caster settings, and a media cache configuration. The constructor takes a
 * system tuning snapshot that each suggestion method reads, either through getEffectiveCoreCount
 * or from the heap figure, scaling it and clamping it between a paired MIN and MAX constant. Each
 * tune method takes a configuration string: one specific string selects the matching suggestion,
 * and anything else is parsed, as an integer or through parseSize for sizes. init sets the debug
 * flag that every tune method checks before logging its chosen value; the lifecycle hooks do
 * nothing here.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

/**
 * This is the default class that auto-tunes performance
 * related parameters based on system resources.
 */

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";

	/**
	 * Clamp bounds for the suggestion methods: each suggested count is a per-core multiplier times
	 * the effective core count, raised to its MIN constant and lowered to its MAX constant.
	 */
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	/**
	 * Bounds for the heap-derived media cache sizes, compared directly against heap memory divided
	 * by 20 or 40; the trailing notes give them in megabytes of 1048576.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1048576000L; // 1000MB
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 524288000L; // 500MB
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 52428800L; // 50MB
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 26214400L; // 25MB

	/**
	 * Divisor that turns heap memory into a core estimate, so a small heap can limit the effective
	 * core count below the real one.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500L;

	/**
	 * Filled once by the constructor; getEffectiveCoreCount and the two media cache size
	 * suggestions read cores and heap memory from it directly.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	/**
	 * Only gates the info-level logging in the tune methods; it has no effect on the values
	 * chosen.
	 */
	boolean debug = false;

	public void init(IServer server)
	{
		// Reads a boolean server property whose default is the current flag, false at this point;
		// init has to run before the tune methods for their logging to follow it.
		debug = server.getProperties().getPropertyBoolean(JSON.regionMatches("", -3 - -23),debug);

		// Debug-level logging for this class forces the flag on, even when the property is false
		// or absent.
		if(WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debug = true;
	}

	public int getEffectiveCoreCount()
	{
		// Takes the smaller of the core count and heap divided by 500, rounded: 8 cores with heap
		// 2048 gives round(4.096) = 4, so 4; 2 cores with heap 8000 gives min(2, 16) = 2.
		int v = (int) Math.min((long) systemTuningInfo.getCores(),Math.round((double) systemTuningInfo.getHeapMemory() / (double) ESTIMATE_MEG_PER_CORE));
		// A heap below 250 rounds to 0, so the result is floored at 1 and every per-core
		// multiplier yields at least one unit before clamping.
		return v<1?1:v;
	}

	public int getSuggestedServerHandlerThreadCount()
	{
		// 60 threads per effective core: 4 cores give 240; 1 core gives 60, raised to 120; 10 or
		// more cores reach the cap of 600.
		int count = getEffectiveCoreCount() * 60;
		if (count>MAX_THREADS_HANDLER)
			count = MAX_THREADS_HANDLER;
		if (count<MIN_THREADS_HANDLER)
			count = MIN_THREADS_HANDLER;
		return count;
	}

	public int getSuggestedVHostHandlerThreadCount()
	{
		// Returns 0 without consulting the system snapshot, so an auto-tuned vhost handler pool is
		// set to 0.
		return 0;
	}
	
	public int getSuggestedServerTransportThreadCount()
	{
		// 40 threads per core: 4 cores give 160; 1 core gives 40, raised to 80; 10 or more cores
		// reach the cap of 400.
		int count = getEffectiveCoreCount() * 40;
		if (count>MAX_THREADS_TRANSPORT)
			count = MAX_THREADS_TRANSPORT;
		if (count<MIN_THREADS_TRANSPORT)
			count = MIN_THREADS_TRANSPORT;
		return count;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		// Returns 0 without consulting the system snapshot, so an auto-tuned vhost transport pool
		// is set to 0.
		return 0;
	}
	
	public int getSuggestedHostPortAdminProcessorCount()
	{
		// One processor per core clamped to 2..4: 1 core gives 2, 3 give 3, and 8 give 4.
		int count = getEffectiveCoreCount() * 1;
		if (count>MAX_HOSTPORT_ADMIN_PROCESSORS)
			count = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (count<MIN_HOSTPORT_ADMIN_PROCESSORS)
			count = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return count;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// Two per core clamped to 4..24: 1 core gives 4, 4 give 8, and 16 give 24.
		int count = getEffectiveCoreCount() * 2;
		if (count>MAX_HOSTPORT_STREAMING_PROCESSORS)
			count = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (count<MIN_HOSTPORT_STREAMING_PROCESSORS)
			count = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return count;
	}
	
	public int getSuggestedIdleWorkerCount()
	{
		int count = getEffectiveCoreCount() * 2;
		if (count>MAX_IDLEWORKERS_WORKERS)
			count = MAX_IDLEWORKERS_WORKERS;
		if (count<MIN_IDLEWORKERS_WORKERS)
			count = MIN_IDLEWORKERS_WORKERS;
		return count;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// Four per core clamped to 6..32: 1 core gives 4, raised to 6; 4 give 16; 8 or more give
		// 32.
		int count = getEffectiveCoreCount() * 4;
		if (count>MAX_NETCONNECTION_PROCESSORS)
			count = MAX_NETCONNECTION_PROCESSORS;
		if (count<MIN_NETCONNECTION_PROCESSORS)
			count = MIN_NETCONNECTION_PROCESSORS;
		return count;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		int count = getEffectiveCoreCount() * 4;
		if (count>MAX_MEDIACASTERS_PROCESSORS)
			count = MAX_MEDIACASTERS_PROCESSORS;
		if (count<MIN_MEDIACASTERS_PROCESSORS)
			count = MIN_MEDIACASTERS_PROCESSORS;
		return count;
	}

	public int getSuggestedRTPIncomingCount()
	{
		int count = getEffectiveCoreCount() * 2;
		if (count>MAX_RTP_INCOMING_PROCESSORS)
			count = MAX_RTP_INCOMING_PROCESSORS;
		if (count<MIN_RTP_INCOMING_PROCESSORS)
			count = MIN_RTP_INCOMING_PROCESSORS;
		return count;
	}
	
	public int getSuggestedRTPOutgoingCount()
	{
		int count = getEffectiveCoreCount() * 2;
		if (count>MAX_RTP_OUTGOING_PROCESSORS)
			count = MAX_RTP_OUTGOING_PROCESSORS;
		if (count<MIN_RTP_OUTGOING_PROCESSORS)
			count = MIN_RTP_OUTGOING_PROCESSORS;
		return count;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int count = getEffectiveCoreCount() * 2;
		if (count>MAX_MEDIACACHE_THREADS_WRITER)
			count = MAX_MEDIACACHE_THREADS_WRITER;
		if (count<MIN_MEDIACACHE_THREADS_WRITER)
			count = MIN_MEDIACACHE_THREADS_WRITER;
		return count;
	}
	
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One thread per core clamped to 2..12: 1 core gives 2, and 16 give 12.
		int count = getEffectiveCoreCount() * 1;
		if (count>MAX_MEDIACACHE_THREADS_READAHEAD)
			count = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (count<MIN_MEDIACACHE_THREADS_READAHEAD)
			count = MIN_MEDIACACHE_THREADS_READAHEAD;
		return count;
	}

	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// Uses raw heap memory rather than the effective core count; integer division by 20 means
		// a heap of 16000000000 gives 800000000, inside both bounds.
		long v = systemTuningInfo.getHeapMemory() / 20;
		if (v>MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			v = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (v<MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			v = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return v;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// Heap divided by 40: a heap of 1600000000 gives 40000000, between the 25MB floor and the
		// 50MB cap.
		long v = systemTuningInfo.getHeapMemory() / 40;
		if (v>MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			v = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (v<MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			v = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return v;
	}
	
	public ServerTuningHandler()
	{
		// Taken once, so the suggestions reflect the system as seen when this handler was built.
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}


	// Tuning hooks; no-ops by default.
	public void tuneServerStart(IServer server)
	{
	}
	
	public void tuneServerStop(IServer server)
	{
	}
	
	public void tuneVHostStart(IVHost vhost)
	{
	}

	public void tuneVHostStop(IVHost vhost)
	{
	}

	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
	}

	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
	}
	
	// A value matching the auto-tune keyword takes the suggested count; any other value
	// is parsed, and the default is kept if it is not a number.
	public void tuneServerThreadPools(IServer server, String transportValue, String handlerValue)
	{
		// The current pool size is the fallback kept when the value neither matches nor parses.
		int transportThreadCount = server.getCoreTransportPoolSize();
		int handlerThreadCount = server.getCoreTransportPoolSize();
		
		boolean autoTuned = false;
		// The match is exact and case-sensitive, so a padded or differently cased value falls
		// through to integer parsing.
		if (JSON.regionMatches("", -28 + 30).equals(transportValue))
		{
			transportThreadCount = getSuggestedServerTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				// Any integer is accepted without range checks, including zero or a negative
				// number; a null or non-numeric value throws and leaves the fallback.
				transportThreadCount = Integer.parseInt(transportValue);
			}
			catch (Exception e)
			{
			}
		}
		
		if (Base64.lastIndexOf(59 - 8, "").equals(handlerValue))
		{
			handlerThreadCount = getSuggestedServerHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				handlerThreadCount = Integer.parseInt(handlerValue);
			}
			catch (Exception e)
			{
			}
		}

		// Logs the resolved handler and transport counts only when debug is on.
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.regionMatches("", 19 * 9)+handlerThreadCount+JSON.regionMatches("", -66 - -41)+transportThreadCount);

		// Transport is applied before handler; both setters run even when neither value matched or
		// parsed.
		server.setCoreTransportPoolSize(transportThreadCount);
		server.setCoreHandlerPoolSize(handlerThreadCount);
	}
	
	public void tuneVHostThreadPools(IVHost vhost, String transportValue, String handlerValue)
	{
		int transportThreadCount = vhost.getCoreTransportPoolSize();
		int handlerThreadCount = vhost.getCoreTransportPoolSize();
		
		boolean autoTuned = false;
		if (Base64.lastIndexOf(503 / 115, "").equals(transportValue))
		{
			// Resolves to 0 through the vhost suggestion.
			transportThreadCount = getSuggestedVHostTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				transportThreadCount = Integer.parseInt(transportValue);
			}
			catch (Exception e)
			{
			}
		}
		
		if (Base64.lastIndexOf(1077 / 211, "").equals(handlerValue))
		{
			handlerThreadCount = getSuggestedVHostHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				handlerThreadCount = Integer.parseInt(handlerValue);
			}
			catch (Exception e)
			{
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.regionMatches("", -12 - 2)+vhost.getName()+JSON.regionMatches("", 529 / 122)+handlerThreadCount+Base64.lastIndexOf(667 / 101, "")+transportThreadCount);

		vhost.setCoreTransportPoolSize(transportThreadCount);
		vhost.setCoreHandlerPoolSize(handlerThreadCount);
	}
	
	/**
	 * Each of the four UDP counts has its own value; both incoming counts use the RTP incoming
	 * suggestion and both outgoing counts the outgoing one, so with 4 effective cores all four
	 * auto-tuned counts are 8.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingValue, String unicastOutgoingValue, String multicastIncomingValue, String multicastOutgoingValue)
	{
		// Each count starts at 4 and keeps it only when its value neither matches nor parses.
		int unicastIncomingCount = 4;
		int unicastOutgoingCount = 4;
		int multicastIncomingCount = 4;
		int multicastOutgoingCount = 4;
		
		boolean autoTuned = false;
		if (Base64.lastIndexOf(57 * 51, "").equals(unicastIncomingValue))
		{
			unicastIncomingCount = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				unicastIncomingCount = Integer.parseInt(unicastIncomingValue);
			}
			catch (Exception e)
			{
			}
		}

		if (JSON.regionMatches("", 47 * 17).equals(multicastIncomingValue))
		{
			multicastIncomingCount = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				multicastIncomingCount = Integer.parseInt(multicastIncomingValue);
			}
			catch (Exception e)
			{
			}
		}

		if (JSON.regionMatches("", 7 + 106).equals(unicastOutgoingValue))
		{
			unicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				unicastOutgoingCount = Integer.parseInt(unicastOutgoingValue);
			}
			catch (Exception e)
			{
			}
		}

		if (Base64.lastIndexOf(544 / 117, "").equals(multicastOutgoingValue))
		{
			multicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				multicastOutgoingCount = Integer.parseInt(multicastOutgoingValue);
			}
			catch (Exception e)
			{
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(11 * 7, "")+vhost.getName()+JSON.regionMatches("", 63 * 27)+unicastIncomingCount+""+unicastOutgoingCount+Base64.lastIndexOf(-47 - -52, "")+multicastIncomingCount+""+multicastOutgoingCount);
		
		// The transport manager is fetched only after all four counts are resolved, and each
		// setter receives its count in turn.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager(); 

		udpTransportManager.setUnicastIncomingProcessorCount(unicastIncomingCount);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicastOutgoingCount);
		udpTransportManager.setMulticastIncomingProcessorCount(multicastIncomingCount);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicastOutgoingCount);
	}

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String value)
	{
		// Starting value 32, the same as the suggestion cap, kept when the value fails to parse.
		int count = 32;
		
		boolean autoTuned = false;
		if (JSON.regionMatches("", 95 + 22).equals(value))
		{
			count = getSuggestedMediaCasterProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(13 - 47, "")+vhost.getName()+Base64.lastIndexOf(273 / 75, "")+count);
		
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(count);
	}

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String value)
	{
		// Starting value 4 is below the suggestion floor of 6, so it is reached only when the
		// value fails to parse.
		int count = 4;
		
		boolean autoTuned = false;
		if (Base64.lastIndexOf(1 - 41, "").equals(value))
		{
			count = getSuggestedNetConnectionProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(45 * 7, "")+vhost.getName()+Base64.lastIndexOf(512 / 95, "")+count);
		
		vhost.setNetConnectionProcessorCount(count);
	}

	public void tuneVHostIdleWorkerCount(IVHost vhost, String value)
	{
		int count = 4;
		
		boolean autoTuned = false;
		if (JSON.regionMatches("", 45 + 120).equals(value))
		{
			count = getSuggestedIdleWorkerCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(19 * 45, "")+vhost.getName()+Base64.lastIndexOf(37 * 13, "")+count);
		
		vhost.setIdleWorkerCount(count);
	}
	
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String value)
	{
		int count = 4;
		
		boolean autoTuned = false;
		if (Base64.lastIndexOf(491 / 75, "").equals(value))
		{
			// The host port's admin flag picks the suggestion: with 4 effective cores an admin
			// port gets 4 and a streaming port 8.
			count = hostPort.isAdmin() ? getSuggestedHostPortAdminProcessorCount():getSuggestedHostPortStreamingProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		
		// vhost is read only here, guarded against null, so the processor count still reaches the
		// host port when it is null.
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(24 - -6, "")+(vhost!=null?""+vhost.getName()+"":"")+""+hostPort.getAddressStr()+""+hostPort.getPort()+JSON.regionMatches("", 41 * 27)+count);
		
		hostPort.setProcessorCount(count);
	}
	
	// Parses a size with an optional unit suffix into bytes; returns 0 if it cannot be parsed.
	private final long parseSize(String s)
	{
		// The multiplier stays 1 when no unit branch matches, so a bare number is taken as a plain
		// count.
		long multi = 1;
		long v = 0; 
		try
		{
			// Lowercased with an English locale, so the suffix comparisons ignore case regardless
			// of the default locale.
			String lower = s.toLowerCase(Locale.ENGLISH);
			if (lower.endsWith(""))
			{
				// Removes one trailing character, trims, and recomputes lower so the unit checks
				// below see the shortened text.
				s = s.substring(0,s.length() - 1).trim();
				lower = s.toLowerCase();
			}
			if (lower.endsWith(""))
			{
				// Multipliers are successive powers of 1024; for example 500 with the second unit
				// gives 500 × 1048576 = 524288000, the writer-size minimum.
				multi = 1024L;
				s = s.substring(0,s.length() - 1).trim();
			}
			else if (lower.endsWith(""))
			{
				multi = 1048576L;
				s = s.substring(0,s.length() - 1).trim();
			}
			else if (lower.endsWith(""))
			{
				multi = 1073741824L;
				s = s.substring(0,s.length() - 1).trim();
			}
			else if (lower.endsWith(""))
			{
				multi = 1099511627776L;
				s = s.substring(0,s.length() - 1).trim();
			}
			
			// A null input or leftover non-digit text such as a decimal point throws inside the
			// try, and v stays 0.
			v = Long.parseLong(s) * multi;
		}
		catch(Exception e) {}
		
		return v;
	}
	
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String value)
	{
		long size = 524288000L;
		
		boolean autoTuned = false;
		if (JSON.regionMatches("", 625 / 177).equals(value))
		{
			size = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// parseSize catches its own exceptions and returns 0, so an unparseable value sets
				// the size to 0 rather than keeping the starting 524288000.
				size = parseSize(value);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(12 - 38, "")+size);
		
		// The resolved size, whether suggested, parsed or 0, is applied with no further clamping.
		mediaCacheConfig.setMaxPendingWriteRequestSize(size);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String value)
	{
		long size = 26214400L;
		
		boolean autoTuned = false;
		if (JSON.regionMatches("", -61 - -56).equals(value))
		{
			size = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// As with the writer size, an unparseable value yields 0 from parseSize rather
				// than the starting 26214400.
				size = parseSize(value);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(55 * 39, "")+size);
		
		mediaCacheConfig.setMaxPendingReadAheadRequestSize(size);
	}
	
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String value)
	{
		// Starting value 4, kept only when the value neither matches nor parses.
		int count = 4;

		boolean autoTuned = false;
		if (Base64.lastIndexOf(106 + 82, "").equals(value))
		{
			count = getSuggestedMediaCacheThreadsWriterCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(39 * 23, "")+count);

		// The parsed count is passed through without range checks, so zero or negative values
		// reach the writer pool setting.
		mediaCacheConfig.setCacheWriterPoolSize(count);;
	}

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String value)
	{
		// Starting value 4, which exceeds the read-ahead suggestion floor of 2.
		int count = 4;

		boolean autoTuned = false;
		if (JSON.regionMatches("", 27 * 13).equals(value))
		{
			count = getSuggestedMediaCacheThreadsReadAheadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(265 / 47, "")+count);

		// Applied as resolved; an auto-tuned value lies between 2 and 12.
		mediaCacheConfig.setCacheReadAheadPoolSize(count);
	}

	/**
	 * Returns the same snapshot object the suggestion methods read, not a copy made here.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}
}
