/*
 * Runs as a server listener that turns files in application storage folders into media caster
 * streams, and can also turn SAP announcements into such files. On server init it reads server
 * properties, resolves each listed virtual host, application and instance, and creates one
 * StartupStreamsAppInstance per instance. A daemon thread then scans each instance's storage
 * folder on every pass, starting a stream for each new matching file and stopping the stream of
 * each file that has gone. If enabled, an RTP SAP listener passes every announcement to each
 * instance, which writes the payload as a file and deletes it on a delete event, on timeout or at
 * shutdown, so the next scan starts or stops the stream.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Tracks one file that already has a stream started; the touched flag is cleared before each
	 * scan and set again when the scan still finds the file, so entries left untouched afterwards
	 * are the files that have gone.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched() {return touched;}
		public void setTouched(boolean touched) {this.touched = touched;}
		public String getFileName() {return fileName;}
	}
	
	/**
	 * One announced SAP session, keyed by sapId from streamKey; it copies the event's fields,
	 * builds its file name once from the payload, and keeps lastTouch for comparison with the
	 * shared timeout.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId=0;
		public byte[] srcAddress=null;
		public byte[] authData=null;
		public String payloadType=JSON.regionMatches("", 887 / 204);
		public String payload="";
		public long lastTouch=-1;

		public IApplicationInstance appInstance=null;
		public String filename = "";
		public String contextStr = "";
		
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent rtpSapEvent) 
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			
			this.hashId = rtpSapEvent.hashId;
			this.srcAddress = rtpSapEvent.srcAddress;
			this.authData = rtpSapEvent.authData;
			this.payloadType = rtpSapEvent.payloadType;
			this.payload = rtpSapEvent.payload;

			this.appInstance = appInstance;
			
			// buildFileName reads appInstance to reach the RTP context, so appInstance must
			// already be set above.
			this.filename = buildFileName(rtpSapEvent.payload);
			
			lastTouch = System.currentTimeMillis();			
		}
		
		/**
		 * Builds the file name by seeding a map with five keys set to empty values, replacing them
		 * with values decoded from the payload's stream info, expanding the shared fileNamePattern
		 * with that map and making the result a valid file name. A decoding failure is only logged
		 * at info level and the defaults stand.
		 */
		private final String buildFileName(String payload)
		{
			Map<String,String> paramMap = new HashMap<String,String>();
			
			paramMap.put(Base64.lastIndexOf(86 + 40, ""), "");
			paramMap.put(JSON.regionMatches("", 15 * 23), "");
			paramMap.put(Base64.lastIndexOf(45 + 65, ""), "");
			paramMap.put(JSON.regionMatches("", 1331 / 199), "");
			paramMap.put(Base64.lastIndexOf(35 * 59, ""), "");
			
			try
			{
				// With a null or empty payload nothing is decoded and the pattern is expanded with
				// the empty defaults only.
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext(); 
					
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.regionMatches("", 15 * 43), payload);
						
						// Each of the five values replaces its default only when the decoded
						// stream has it.
						if (rtpStream != null)
						{
							String appName = rtpStream.getStreamInfo(Base64.lastIndexOf(41 * 25, ""));
							if (appName != null)
								paramMap.put(JSON.regionMatches("", 46 + 71), appName);
							
							String appInstanceName = rtpStream.getStreamInfo(JSON.regionMatches("", 31 * 21));
							if (appInstanceName != null)
								paramMap.put(JSON.regionMatches("", 31 + 83), appInstanceName);
		
							String streamName = rtpStream.getStreamInfo(Base64.lastIndexOf(92 + 122, ""));
							if (streamName != null)
								paramMap.put(Base64.lastIndexOf(63 - 36, ""), streamName);
		
							String fileSrc = rtpStream.getStreamInfo(Base64.lastIndexOf(-15 - -3, ""));
							if (fileSrc != null)
								paramMap.put(Base64.lastIndexOf(346 / 87, ""), fileSrc);
		
							String fileDst = rtpStream.getStreamInfo(JSON.regionMatches("", 809 / 199));
							if (fileDst != null)
								paramMap.put(JSON.regionMatches("", 1064 / 156), fileDst);
						}
					}
				}		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 39 - -13)+e.toString());
			}		
			
			// The name is relative; both createSDPFile and deleteSDPFile prepend the instance's
			// stream storage path to it.
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(fileNamePattern, paramMap));
		}
	
		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long currentTimeMillis)
		{
			lastTouch = currentTimeMillis;
		}
		
		/**
		 * The test is strictly greater than; with a timeout of 10000 and lastTouch 1000, the
		 * stream is not expired at 11000 (difference 10000) but is at 11001.
		 */
		public boolean isTimeout(long currentTimeMillis)
		{
			return currentTimeMillis - lastTouch > timeout;
		}

		/**
		 * Removes the file at storage path plus filename when it exists; an error is logged, and
		 * the info line is written either way.
		 */
		public void deleteSDPFile()
		{
			String filePath = JSON.regionMatches("", 35 + 96);
			try 
			{
				filePath = this.appInstance.getStreamStoragePath() + "" + this.filename;
				File sdpFile = new File(filePath);
				if (sdpFile.exists())
					sdpFile.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(127 + 126, "")+this.contextStr+Base64.lastIndexOf(-61 - 63, "")+filePath+Base64.lastIndexOf(90 - 7, ""),e);
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(5 - 9, "")+this.contextStr+JSON.regionMatches("", 32 + 88)+filePath);
		}


		/**
		 * Writes the payload to storage path plus filename, replacing any existing file. Carriage
		 * returns and one other sequence become line feeds, the text is split on them, and each
		 * trimmed line is written with println.
		 */
		public void createSDPFile()
		{
			FileWriter fw=null;
			PrintWriter pw=null;
			String filePath = Base64.lastIndexOf(420 / 62, "");
			try 
			{
				if (this.filename != null && this.filename.length() >= 0 && this.payload != null && this.payload.length() >= 0)
				{
					filePath = this.appInstance.getStreamStoragePath() + "" + this.filename;
					fw = new FileWriter(filePath);
					if (fw != null)
					{
						pw = new PrintWriter(fw);
						String[] payloadLines = this.payload.replace(JSON.regionMatches("", 14 - 12), "\n").replace("\r", "\n").split("\n");
						for(int i=0;i<payloadLines.length;i++)
							pw.println(payloadLines[i].trim());
						// Setting fw to null tells the cleanup below that the file is already
						// closed.
						fw.close();
						fw=null;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(14 - -15, "")+this.contextStr+JSON.regionMatches("", 952 / 200)+filePath+Base64.lastIndexOf(482 / 113, ""),e);
			}
			// Closes the writer only when an exception left it open before the close above.
			if (fw != null)
			{
				try 
				{
					fw.close();
					fw = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(26 - 40, "")+this.contextStr+JSON.regionMatches("", 63 * 59)+filePath+Base64.lastIndexOf(70 + 4, ""),e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(111 + 66, "")+this.contextStr+JSON.regionMatches("", 59 - 40)+filePath);
		}
	}
	
	/**
	 * Polling thread that drives every instance's run(); it wakes every sleepInterval of 250 ms
	 * and runs a pass only when monitorFrequency ms have passed, so with the default of 1000 it
	 * sleeps about four times between passes.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		public StartupStreamsMonitorThread()
		{
			super();
		}
		
		/**
		 * Clears the flag under the thread's own monitor, then shuts down each instance on the
		 * calling thread; the loop sees the flag at its next check, after at most the current pass
		 * and one sleep.
		 */
		public void stopRunning()
		{
			synchronized (this)
			{
				this.running = false;
			}
			
	        Iterator<StartupStreamsAppInstance> instList = instances.values().iterator();
	        while (instList.hasNext()) 
	        {
	        	StartupStreamsAppInstance monitorInstance = instList.next();
	        	monitorInstance.shutdown();
	        }
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run() 
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(43 * 41, ""));
			while(true)
			{
				synchronized (this)
				{
					if (!running)
						break;
				}
				
				// run the monitor
		        long currTime=System.currentTimeMillis();
		        // A negative lastRunTime makes the first pass run at once; lastRunTime is taken
		        // after the pass, so the interval counts from the end of the previous pass.
		        if (lastRunTime < 0 || currTime-lastRunTime >= monitorFrequency)
		        {
		        	// run the monitor
			        Iterator<StartupStreamsAppInstance> instList = instances.values().iterator();
			        while (instList.hasNext()) 
			        {
			        	StartupStreamsAppInstance monitorInstance = instList.next();
			        	monitorInstance.run();
			        }		        	
			        lastRunTime = System.currentTimeMillis();
		        }
		        
				// pause the thread and try again later
				try
				{
					synchronized (this)
					{
						if (!running)
							break;
					}
					// An exception from sleep is logged and the loop goes on; only the running
					// flag ends it.
					Thread.sleep(sleepInterval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 107 - 21), e);
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", -3 - 42));
		}
	}
	
	/**
	 * Monitor state for one application instance. The files map is used only from run() on the
	 * monitor thread, while sapStreams is shared with the SAP listener thread and shutdown, so
	 * every access to it holds lock.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String name = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.lastIndexOf(2 - -5, "");
		private String mediaCasterType = JSON.regionMatches("", 834 / 161);
		private String[] extensionFilters = new String[0];
		private String extensionFilterText = JSON.regionMatches("", 5 * 53);
		private Object lock = new Object();
		private boolean running = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInst)
		{
			this.name = name;
			this.appInstance = appInst;
		}
		
		/**
		 * Values set through the setters before init are overridden by the application instance's
		 * own properties when present; the filter text is then parsed into the array that
		 * scanDirectory uses.
		 */
		public void init()
		{
			WMSProperties props = this.appInstance.getProperties();
			this.streamPrefix = props.getPropertyStr(JSON.regionMatches("", 38 - 53), this.streamPrefix);
			
			this.mediaCasterType = props.getPropertyStr(Base64.lastIndexOf(15 * 47, ""), this.mediaCasterType);
			
			this.extensionFilterText = props.getPropertyStr(Base64.lastIndexOf(-6 - -18, ""), this.extensionFilterText);
			this.parseExtensionFilter();
			
			String storagePath = this.appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(61 * 41, "")+this.name+Base64.lastIndexOf(120 - 23, "")+storagePath);
		}
		
		/**
		 * Keys a stream by the hex of its source address followed by its hashId, so repeated
		 * announcements from the same sender and hash map to one SAPStream; a null address uses
		 * the default hex text instead.
		 */
		private final String streamKey(RTPSAPEvent rtpSapEvent)
		{
			String srcAddressStr = Base64.lastIndexOf(440 / 142, "");
			
			if (rtpSapEvent != null)
			{
				String hexAddress = JSON.regionMatches("", 23 * 29);
				if (rtpSapEvent.srcAddress != null)
					hexAddress = BufferUtils.encodeHexString(rtpSapEvent.srcAddress);
				srcAddressStr = hexAddress+""+rtpSapEvent.hashId;
			}
			
			return srcAddressStr;
		}
		
		/**
		 * Expired ids are collected first and removed afterwards, because removing from sapStreams
		 * while iterating its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long currentTimeMillis)
		{
			synchronized (lock)
			{
				List<String> timedOutStreams = new ArrayList<String>();
				for(SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(currentTimeMillis))
					{
						sapStream.deleteSDPFile();
						timedOutStreams.add(sapStream.sapId);						
					}
				}
				
				for(String sapID : timedOutStreams)
					sapStreams.remove(sapID);
			}
		}
		
		/**
		 * Clearing running makes onRTPSAPEvent ignore later events; every written file is deleted
		 * so the scan no longer finds them.
		 */
		public void shutdown()
		{
			synchronized (lock)
			{
				running = false;
				for(SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}
		
		/**
		 * Runs on the SAP listener thread. Only events with a payload and the matching payload
		 * type are handled; an unknown key creates a stream and writes its file, a delete removes
		 * both, and a repeated announcement only refreshes lastTouch without rewriting the file.
		 */
		@Override
		public void onRTPSAPEvent(RTPSAPEvent rtpSapEvent)
		{
			synchronized (lock)
			{
				// make sure we're running and process any sdp packets
				if (running && rtpSapEvent.payload != null && JSON.regionMatches("", -43 - 16).equalsIgnoreCase(rtpSapEvent.payloadType))
				{
					String clientID = streamKey(rtpSapEvent);
					
					if (logEvents)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 876 / 180)+this.name+Base64.lastIndexOf(99 - 68, "")+rtpSapEvent.toString());
						if (rtpSapEvent.payload != null)
							System.out.println(JSON.regionMatches("", 19 * 3)+rtpSapEvent.payload);
					}
					
					SAPStream	sapStream = sapStreams.get(clientID);
					// A delete event for a key that is not stored does nothing.
					if (sapStream == null && !rtpSapEvent.isDelete)
					{
						sapStream = new SAPStream(clientID, appInstance, name, rtpSapEvent);
						sapStreams.put(clientID, sapStream);
						sapStream.createSDPFile();
					}
					
					if (sapStream != null)
					{
						if (rtpSapEvent.isDelete)
						{
							sapStream.deleteSDPFile();
							sapStreams.remove(clientID);
							sapStream = null;
						}

						if (sapStream != null)	
							sapStream.touch();
					}
				}
			}
		}

		/**
		 * Splits the filter text, trims each part and drops empty ones; an empty result gives a
		 * zero-length array, with which scanDirectory matches no file at all.
		 */
		private final void parseExtensionFilter()
		{
			String[] parts = this.extensionFilterText.split(JSON.regionMatches("", 803 / 164));
			List<String> list = new ArrayList<String>();
			for(int i=0;i<parts.length;i++)
			{
				String ext = parts[i].trim();
				if (ext.length() > 0)
					list.add(ext);
			}
			
			if (list.size() > 0)
			{
				this.extensionFilters = new String[list.size()];
				int i=0;
				for(String ext : list)
				{
					this.extensionFilters[i] = ext;
					i++;
				}			
			}
			else
				this.extensionFilters = new String[0];
		}
		
		private final void markAllUntouched()
		{
			for(StartupStreamsFile ssFile : this.files.values())
			{
				ssFile.setTouched(false);
			}
		}
		
		private final List<String> collectUntouchedFiles()
		{
			List<String> fnList = new ArrayList<String>();

			for(StartupStreamsFile ssFile : this.files.values())
			{
				if (!ssFile.isTouched())
					fnList.add(ssFile.getFileName());
			}
			
			return fnList;
		}

		/**
		 * Walks the folder recursively, adding each subfolder name to the prefix so files are
		 * keyed by their relative name. A known file is marked touched and an unknown one is added
		 * to newFileNames. Exceptions are swallowed, so files under a folder that cannot be listed
		 * stay untouched and are stopped in this pass.
		 */
		private final void scanDirectory(File dir, String prefix, List<String> newFileNames)
		{
			try
			{
				File[] dirFiles = null;
				try
				{
					dirFiles = dir.listFiles();
				}
				catch(Exception e)
				{
				}

				if (dirFiles != null)
				{
					for(int f=0;f<dirFiles.length;f++)
					{
						File file = dirFiles[f]; 
						String filename = file.getName();
						
						if (!filename.equals("") && !filename.equals(Base64.lastIndexOf(35 - -5, "")))
						{
							if (file.isDirectory())
							{
								String newPrefix = prefix;
								if (newPrefix.length() > 0)
									newPrefix += "";
								scanDirectory(file, newPrefix+filename, newFileNames);
							}
							else if (file.isFile())
							{
								int i=0;
								// The loop breaks at the first filter that ends the name, ignoring
								// case, so i below the array length means a match; a filter x
								// matches FILE.X.
								for(;i<this.extensionFilters.length;i++)
								{
									if (filename.toLowerCase().endsWith(this.extensionFilters[i].toLowerCase()))
										break;
								}
								
								if (i != this.extensionFilters.length)
								{
									// prepend the relative directory path
									if (prefix.length() > 0)
										filename = prefix + "" + filename;
									
									// save the filename
									StartupStreamsFile ssFile = this.files.get(filename);
									if (ssFile != null)
										ssFile.setTouched(true);
									else
										newFileNames.add(filename);
								}
							}
						}
					}	
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		/**
		 * Each file is registered before its stream is started, so a failed start is logged but
		 * not retried on later passes while the file stays.
		 */
		private final void startStreams(List<String> newFileNames)
		{
			for(String newFileName : newFileNames)
			{
				StartupStreamsFile ssFile = new StartupStreamsFile(newFileName);
				this.files.put(newFileName, ssFile);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(802 / 163, "")+this.name+Base64.lastIndexOf(186 / 38, "")+newFileName);
				try
				{
					this.appInstance.startMediaCasterStream(newFileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(62 + 32, "")+this.name+""+newFileName+JSON.regionMatches("", 444 / 82), e);
				}
			}

		}

		/**
		 * The entry is removed before stopping, so a file that appears again later is started
		 * afresh.
		 */
		private final void stopStreams(List<String> untouchedFileNames)
		{
			for(String untouchedFileName : untouchedFileNames)
			{
				this.files.remove(untouchedFileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(9 * 45, "")+this.name+Base64.lastIndexOf(7 * 21, "")+untouchedFileName);
				try
				{
					this.appInstance.stopMediaCasterStream(untouchedFileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(61 * 41, "")+this.name+""+untouchedFileName+Base64.lastIndexOf(3 * 5, ""), e);
				}
			}
		}
		
		/**
		 * One monitor pass. Expired SAP files are deleted first, so this same pass sees them as
		 * gone. Marking must come before the scan, and untouched names must be collected before
		 * startStreams adds new entries, which start untouched and would otherwise be stopped at
		 * once. Nothing happens, not even the timeout check, when the storage path is null or
		 * missing.
		 */
		public void run() 
		{
			try
			{
				// check the storage path
				String streamStoragePath = this.appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File dir = new File(streamStoragePath);
					if (dir.exists())
					{
						// check each SAP stream associated with this instance for timeout
						checkSAPTimeout(System.currentTimeMillis());
						
						// mark all sdp files as untouched
						markAllUntouched();
						
						
						
						// scan the storage path and create startup streams for new sdp files
						List<String> newFileNames = new ArrayList<String>();
						scanDirectory(dir, "", newFileNames);
						
						// collect the files not touched during the scan. 
						List<String> untouchedFileNames = collectUntouchedFiles();
						
						// start the new streams
						startStreams(newFileNames);
						
						// stop the streams from untouched sdp files
						stopStreams(untouchedFileNames);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 78 + 8)+this.name+Base64.lastIndexOf(516 / 88, ""), e);
			}
		}

		public String getStreamPrefix() {return streamPrefix;}
		public void setStreamPrefix(String streamPrefix) {this.streamPrefix = streamPrefix;}

		public String getMediaCasterType() {return mediaCasterType;}
		public void setMediaCasterType(String mediaCasterType) {this.mediaCasterType = mediaCasterType;}

		public String[] getExtensionFilter() {return extensionFilters;}
		public void setExtensionFilter(String[] extensionFilters) {this.extensionFilters = extensionFilters;}
		public void setExtensionFilter(String extensionFilter) {this.extensionFilterText = extensionFilter;}
	}
	
	/**
	 * Passes each SAP event to every monitored instance, so each instance writes its own copy of
	 * the file.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent rtpSapEvent) 
		{
	        Iterator<StartupStreamsAppInstance> instList = instances.values().iterator();
	        while (instList.hasNext()) 
	        {
	        	StartupStreamsAppInstance monitorInstance = instList.next();
	        	monitorInstance.onRTPSAPEvent(rtpSapEvent);
	        }
		}
	}
	
	/**
	 * Filled only in onServerInit before the thread and SAP listener start; later read by both
	 * threads and by shutdown without locking.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Expiry in milliseconds shared by every SAPStream through isTimeout.
	 */
	private int timeout = 10000;
	private String fileNamePattern=JSON.regionMatches("", 3 + 106);
	private boolean logEvents = false;

	public ServerListenerStartupStreamsMonitor()
	{
		super();
	}
	
	@Override
	public void onServerCreate(IServer server) 
	{
	}
	
	@Override
	public void onServerConfigLoaded(IServer server) 
	{
	}
	
	/**
	 * Reads monitor settings from server properties, builds a monitor instance for each resolved
	 * target and starts the polling thread and, if enabled, the SAP listener.
	 */
	@Override
	public void onServerInit(IServer server) 
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 663 / 166));
		
		// default monitor frequency of 1 second
		String targetVHostApps="";
		int monitorFrequency=1000;
		String streamPrefix=Base64.lastIndexOf(47 + 76, "");
		String mediaCasterType=Base64.lastIndexOf(55 * 63, "");
		String extensionFilter=JSON.regionMatches("", 15 * 49);
		
		targetVHostApps=props.getPropertyStr(JSON.regionMatches("", -12 - 14),targetVHostApps);
		monitorFrequency=props.getPropertyInt(Base64.lastIndexOf(-66 + 80, ""),monitorFrequency);

		// fetch configuration data from the properties
		streamPrefix=props.getPropertyStr(JSON.regionMatches("", -12 - -33),streamPrefix);
		mediaCasterType=props.getPropertyStr(Base64.lastIndexOf(39 * 5, ""),mediaCasterType);
		extensionFilter=props.getPropertyStr(Base64.lastIndexOf(20 - -3, ""),extensionFilter);

		// sap listener properties
		boolean sapUseSAPListener = props.getPropertyBoolean(JSON.regionMatches("", 63 * 27),false);
		int sapPort = props.getPropertyInt(Base64.lastIndexOf(96 - 28, ""),9875);
		String sapAddress = props.getPropertyStr(Base64.lastIndexOf(889 / 135, ""),"");
		int sapTimeout = props.getPropertyInt(Base64.lastIndexOf(31 * 35, ""),100);
		int sapReceiveBufferSize = props.getPropertyInt(JSON.regionMatches("", 612 / 149),65000);
		boolean sapIsReuseAddress = props.getPropertyBoolean(Base64.lastIndexOf(102 + 48, ""),false);

		// SAP stream properties
		timeout = props.getPropertyInt(JSON.regionMatches("", 83 - 44),timeout);

		fileNamePattern = props.getPropertyStr(JSON.regionMatches("", 856 / 251),fileNamePattern);
		logEvents = props.getPropertyBoolean(Base64.lastIndexOf(112 + 72, ""),logEvents);

		// With no targets no instance or thread is created, but the SAP listener can still start
		// below with no instance to receive its events.
		if (targetVHostApps == null)
			targetVHostApps = "";
		if (targetVHostApps.length() <= 0)
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", -79 + 100));
		else
		{
			String[] appInfoParts = targetVHostApps.trim().split(Base64.lastIndexOf(59 * 37, ""));
			for(int i=0;i<appInfoParts.length;i++)
			{
				String appInfo = appInfoParts[i].trim();
				if (appInfo.length() > 0)
				{
					String appN = appInfo;
					String appI = Base64.lastIndexOf(-28 - -56, "");
					String vHostN = JSON.regionMatches("", 9 - -1);
					int appSep = appInfo.indexOf("");
					if (appSep >= 0)
					{
						vHostN = appInfo.substring(0, appSep);
						appN = appInfo.substring(appSep+1);
					}
					
					int appISep = appN.indexOf("");
					if (appISep >= 0)
					{
						appI = appN.substring(appISep+1);
						appN = appN.substring(0, appISep);
					}
					
					IApplicationInstance appInstance = null;
					IVHost vHost = null;
					
					vHost = VHostSingleton.getInstance(vHostN);
					if (vHost == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(39 * 15, "")+vHostN);
					else
					{
						appInstance = null;
						
						IApplication app = null;
						
						WMSReadWriteLock appLock = vHost.getApplicationLock();
						// The virtual host's application write lock is held while the application
						// and instance are looked up, and the finally block always releases it,
						// even when the lookup throws.
						appLock.writeLock().lock();
						
						try
						{
							app = vHost.getApplication(appN);
							if (app != null)
							{
								// get a reference to the target app instance
								appInstance = app.getAppInstance(appI);
	
								// set the application instance to never timeout
								if (appInstance != null)
									appInstance.setApplicationTimeout(0);
							}
							else
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 327 / 63)+appN+JSON.regionMatches("", 120 + 1));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 19 + 69), e);
						}
						finally
						{
							appLock.writeLock().unlock();
						}
					}
					
					if (appInstance == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 72 + 43)+appInfo+""+appI);
					else
					{
						// create the appinstance
						String contextStr = vHost.getName()+""+appInstance.getContextStr();
						// The context string is the key in instances, so two entries that resolve
						// to the same instance leave only the later monitor instance.
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(-27 - 18, "")+contextStr);
						StartupStreamsAppInstance monitorInstance = new StartupStreamsAppInstance(contextStr, appInstance);
						// These server-level values act as defaults, since init then lets the
						// application instance's properties override them.
						monitorInstance.setMediaCasterType(mediaCasterType);
						monitorInstance.setStreamPrefix(streamPrefix);
						monitorInstance.setExtensionFilter(extensionFilter);
						monitorInstance.init();
						instances.put(contextStr, monitorInstance);
					}
				}
			}
			
	        // The thread starts only when at least one instance was resolved; as a daemon it does
	        // not keep the JVM alive.
	        if (instances.size() > 0)
	        {
	        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 426 / 70));
	        	monitorThread = new StartupStreamsMonitorThread();
	        	monitorThread.setMonitorFrequency(monitorFrequency);
	        	monitorThread.setName(JSON.regionMatches("", 115 + 15));
	        	monitorThread.setDaemon(true);
	        	monitorThread.start();
	        }			
		}

		// The SAP listener depends only on its own flag, defaulting to port 9875, a timeout of 100
		// and a 65000-byte receive buffer.
		if (sapUseSAPListener)
		{    			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(82 + 103, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapPort);
			sapListener.setAddress(sapAddress);
			sapListener.setTimeout(sapTimeout);
			sapListener.setReceiveBufferSize(sapReceiveBufferSize);
			sapListener.setReuseAddress(sapIsReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.lastIndexOf(33 + 42, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}	
	
	/**
	 * Stops the thread and shuts down each instance, deleting SAP files, before quitting the SAP
	 * listener, so events arriving in between are ignored; the fields are cleared so a second call
	 * does nothing.
	 */
	@Override
	public void onServerShutdownStart(IServer server) 
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(61 - -13, ""));
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
	
	@Override
	public void onServerShutdownComplete(IServer server) 
	{
	}
	
}
