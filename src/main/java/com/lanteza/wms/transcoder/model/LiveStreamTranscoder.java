/*
 * Wraps a per-stream live transcoder: the constructor runs a license check, `init` finds and loads
 * a transcoding template, reads tuning overrides from the item's properties and then initializes
 * the session and stream objects. Incoming packets and metadata reach the `TranscoderSession` only
 * while the `LicenseHolder` reports valid. `close` and `shutdown` tear down the `TranscoderStream`
 * before the session. Registered `ILiveStreamTranscoderActionNotify` listeners are told about
 * lifecycle, template-loading, encoder-creation and codec-info events through the `notify*`
 * methods, each of which works on a copy of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Session and template-described stream are created with the object and handed to each other
	 * only in `init`, so they are not usable for transcoding before `init` has run.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();

	
	/**
	 * Buffer counts per decode or encode stage; these are defaults that `init` replaces whenever
	 * the matching property is present, using the current value as the fallback.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default of 5000 is kept unless the property read in `init` overrides it; only a getter
	 * exposes it, there is no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * Packet-sorting defaults (enabled, buffer size 750, flush interval 75); like the buffer
	 * counts, each is overridable through the item's properties in `init`.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	private String templateName = null;
	private String templateDir  = null;
	
	/**
	 * Listener set: being a `HashSet`, adding the same listener twice keeps one entry, and
	 * callback order is not defined. All access goes through a `synchronized` block on this set.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Assumed and upper-bound source frame rates (29.97 and 80 by default), both overridable by
	 * property in `init` or by setter.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
 
	/**
	 * Checked on every `handlePacket` and `handleOnMetadata` call; while it is not valid those
	 * calls do nothing.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Source stream passed to `init`; `setStream` can later replace it.
	 */
	private IMediaStream stream = null;
	
	private boolean addTranscoderInfoToOnMetadata = true;
	
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Defaults to 1; `init` does not change it, only `setTranscoderType` does.
	 */
	private int transcoderType = 1;
	
	/**
	 * Construction fails with `LicensingException` unless the license check passes. Two entries of
	 * `MediaStreamBase.sinfo` are combined by `RTMPRequestAdapter.fS` into a string that must
	 * contain two expected substrings, each built from another `sinfo` entry plus a fixed suffix.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{		
		try
		{
			// verify the license information
			String le1 = (String) MediaStreamBase.sinfo.get("");
			// First `sinfo` entry is used as a string key, the second is read as a `BigInteger`
			// and passed as its byte array; a wrong type or a missing entry throws, which the
			// catch below turns into the same `LicensingException`.
			String le2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),le1);
			// Each `indexOf` returning -1 means the required substring is absent, and construction
			// is refused.
			if (le2.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.regionMatches("",118 + 12)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException	(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (le2.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.regionMatches("",795 / 231)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException	(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Every failure, including the explicit throws above and any cast or null error, ends
			// here with one uniform message, so callers cannot tell which step failed.
			throw new LicensingException	(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Returns true if the transcoder native library is supported on this operating system
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * @param warn Log a warning if not available
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		// Availability depends on two system properties, one naming the architecture and one the
		// OS; the architecture is never inferred, so a missing value makes the result false.
		String arch = System.getProperty(JSON.regionMatches("",978 / 165));		
		String os = System.getProperty(Base64.lastIndexOf(288 / 49,""));
				
		// With no OS property, the OS string is derived from the commons-lang `SystemUtils` flags
		// for Windows, Linux or Mac OS X; any other platform leaves `os` null and therefore
		// unsupported.
		if (os == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				os = JSON.regionMatches("",40 - -15);
			else if (SystemUtils.IS_OS_LINUX)
				os = Base64.lastIndexOf(124 + 6,"");	
			else if (SystemUtils.IS_OS_MAC_OSX)
				os = Base64.lastIndexOf(51 * 15,"");
		}
				
		// Valid only when the OS matches one of two accepted values and the architecture matches
		// the single accepted value; both must be non-null.
		boolean isValidOS =  (os != null && (os.equals(Base64.lastIndexOf(80 + 79,"")) || os.equals(Base64.lastIndexOf(29 * 23,"")))) && (arch != null && (arch.equals(Base64.lastIndexOf(1462 / 224,""))));
		
		// The warning, logged only when `warn` is true, includes the OS and architecture strings
		// that failed the test.
		if (warn && !isValidOS)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(27 * 9,"")+os+JSON.regionMatches("",75 - 62)+arch);
		
		return isValidOS;
	}

	/**
	 * Call order matters here: listeners hear `onInitStart` before the base class is initialized,
	 * then the template is loaded between the before- and after-template notifications, properties
	 * are applied, and the session and stream are initialized last, followed by `onInitStop`.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoder, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		notifyInitStart(streamName, transcoder, appInstance, liveStreamTranscoderItem);
		
		// `super.init` must run before the property reads below, since `super.properties` is read
		// from there and the configured values would otherwise not be in effect.
		super.init(streamName, stream, transcoder, appInstance, liveStreamTranscoderItem);

		this.stream = stream;
		
		// Template name and directory come from the application's transcoder context, so every
		// stream of the application starts from the same settings.
		LiveStreamTranscoderApplicationContext ctx = appInstance.getTranscoderApplicationContext();		
		this.templateName = ctx.getTemplateName();
		this.templateDir = ctx.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Base64.lastIndexOf(58 + 104,""), vhost.getName());
		vars.put(JSON.regionMatches("",50 - -10), vhost.getHomePath());			
		vars.put(Base64.lastIndexOf(156 / 50,""), appInstance.getApplication().getName());
		vars.put(Base64.lastIndexOf(122 - 104,""), appInstance.getName());
		
		// The directory may contain variables; they are expanded from a map holding the vhost
		// name, vhost home path, application name and application instance name.
		this.templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, vars);
		
		notifyInitBeforeLoadTemplate();
		
		// load the first template that can be found
		String templateNames[] = this.templateName.split("");
		// Each trimmed, non-empty piece of the split template name is tried in turn, and the loop
		// stops at the first one that `loadTemplate` accepts. If none loads, `transcodingStream`
		// stays empty and `isTemplateLoaded` returns false.
		for (int i = 0; i < templateNames.length; i++)
		{
			String templateName = templateNames[i].trim();
			if (templateName.length() > 0)
			{
				// A token in the template name is replaced by the stream name, so one configured
				// name can select a different template per stream.
				templateName = templateName.replace(JSON.regionMatches("",32 - -7), streamName);
				
				String templateUrl = null;
			
				// try template file name
				if (templateUrl == null)
				{
					// A name containing the marker checked here is taken as a URL as-is; otherwise
					// it is treated as a file under `templateDir` and used only if that file
					// exists.
					if (templateName.indexOf(Base64.lastIndexOf(6 - 49,"")) >= 0)
					{
						templateUrl = templateName;
					}
					else
					{
						// The directory and name are joined by a plain concatenation, so
						// `templateDir` must already end with whatever separator the name needs.
						String filePath = templateDir + "" + templateName;
						File tmpFile = new File(filePath);
						if (tmpFile.exists())
							templateUrl = URLUtils.pathToFileURL(filePath);
					}
				}
							
				// try the config service url
				String serviceUrl = null;
				// The config-service fallback is tried only when neither a URL-style name nor an
				// existing local file matched this entry.
				if (templateUrl == null)
				{
				 	serviceUrl = Bootstrap.getConfigURL();
					if (serviceUrl != null)
					{
						String appName = appInstance.getApplication().getName();
						
						// The service is first asked whether the template exists, using
						// URL-encoded vhost, fixed value, application and template names as
						// parameters; only a positive answer sets `templateUrl`, so a missing
						// template lets the loop move on to the next name.
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(serviceUrl, JSON.regionMatches("",168 / 31)+URLUtils.encodeValue(vhost.getName())+Base64.lastIndexOf(35 * 43,"")+URLUtils.encodeValue(Base64.lastIndexOf(82 - 9,""))+JSON.regionMatches("",-31 - 35)+URLUtils.encodeValue(appName)+JSON.regionMatches("",1076 / 169)+URLUtils.encodeValue(templateName))))
							templateUrl = URLUtils.appendParamsToUrl(serviceUrl, Base64.lastIndexOf(4 + 18,"")+URLUtils.encodeValue(vhost.getName())+JSON.regionMatches("",69 + 64)+URLUtils.encodeValue(JSON.regionMatches("",42 - 60))+JSON.regionMatches("",63 - -48)+URLUtils.encodeValue(appName)+JSON.regionMatches("",32 - 61)+URLUtils.encodeValue(templateName));
					}
				}
				
				if (templateUrl != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(-44 - 22,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",67 + 33)+templateUrl);
					// A failed load does not break the loop, so the next listed name is tried; an
					// entry with no URL is skipped without logging.
					if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateUrl))
						break;
				}
			}			
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.lastIndexOf(137 / 35,"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(29 + 16,"")+transcodingStream.toString());	
		
		// Each setting is read with the current field as its default, so an absent property leaves
		// the initial value (for example 2 video decoding buffers) in place.
		this.videoDecodingBuffers = super.properties.getPropertyInt(JSON.regionMatches("",638 / 115),this.videoDecodingBuffers);
		this.videoEncodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(638 / 139,""),this.videoEncodingBuffers);
		this.audioDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(63 * 19,""),this.audioDecodingBuffers);
		this.audioEncodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(118 - 86,""),this.audioEncodingBuffers);

		this.sortPackets = super.properties.getPropertyBoolean(Base64.lastIndexOf(3 * 29,""),this.sortPackets);
		this.sortBufferSize = super.properties.getPropertyInt(Base64.lastIndexOf(55 * 45,""), this.sortBufferSize);
		this.sortFlushInterval = super.properties.getPropertyInt(JSON.regionMatches("",52 - 39),this.sortFlushInterval);
		
		// Read with `getPropertyLong`, unlike the int-valued settings above, because the field is
		// a `long`.
		this.streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.regionMatches("",27 * 55),this.streamNameGroupDelayStartTimeout);

		this.sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.lastIndexOf(33 * 37,""),this.sourceStreamFrameRate);
		this.sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.regionMatches("",23 * 51),this.sourceStreamMaxFrameRate);
		this.addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.regionMatches("",-52 - 45),this.addTranscoderInfoToOnMetadata);
		this.extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(JSON.regionMatches("",48 - -3),this.extractSEIDataFromDecodedStream);
		
		// Session and stream are initialized only after the template is loaded and all overrides
		// are applied, so they are set up with the final configuration.
		this.transcodingSession.init(this, this.transcodingStream);
		this.transcodingStream.init(this, this.transcodingStream);
		
		notifyInitStop();
	}
	
	/**
	 * True once a template has filled the stream description; false when every name in `init`
	 * failed to load.
	 */
	public boolean isTemplateLoaded()
	{
		return !this.transcodingStream.isEmpty();
	}
	
	/**
	 * Joins vhost name, application context string and stream name, used as a label for this
	 * transcoder.
	 */
	public String getContextStr()
	{
		return this.getAppInstance().getVHost().getName()+""+this.getAppInstance().getContextStr()+""+this.getStreamName();
	}
	
	/**
	 * Uses the template's source audio implementation as the default and lets a property override
	 * it per codec; the property name is a fixed prefix, the codec string from
	 * `FLVUtils.audioCodecToString` and a fixed suffix, so each audio codec can have its own
	 * setting.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int decoderImplementation = 0;
		int defaultValue = this.transcodingStream.getSource().getAudio().getImplementation();
		String name = Base64.lastIndexOf(43 * 25,"")+FLVUtils.audioCodecToString(audioCodec)+JSON.regionMatches("",63 * 35);
		return super.properties.getPropertyInt(name, defaultValue);
	}

	/**
	 * Same lookup as the audio variant, with the default from the template's source video and the
	 * name built from `FLVUtils.videoCodecToString`.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int decoderImplementation = 0;
		int defaultValue = this.transcodingStream.getSource().getVideo().getImplementation();
		String name = Base64.lastIndexOf(51 - 50,"")+FLVUtils.videoCodecToString(videoCodec)+Base64.lastIndexOf(35 * 57,"");
		return super.properties.getPropertyInt(name, defaultValue);
	}

	public TranscoderSession getTranscodingSession()
	{
		return this.transcodingSession;
	}
	public TranscoderStream getTranscodingStream()
	{
		return this.transcodingStream;
	}
	
	/**
	 * Packets are forwarded to the session only while the license holder is valid; otherwise they
	 * are dropped here without any message.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (this.licenseHolder.isValid())
			this.transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Metadata is gated by the same license test as packets, and `length` and `addToStream` are
	 * passed through unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long length, boolean addToStream)
	{
		if (this.licenseHolder.isValid())
			this.transcodingSession.handleOnMetadata(stream, amfPacket, length, addToStream);
	}
	
	/**
	 * Listeners are notified before the session resets, so they observe the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		this.transcodingSession.resetStream(stream);
	}
	
	/**
	 * Closes the template stream first and then the session for the given stream; unlike
	 * `shutdown`, no listener is notified.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		this.transcodingStream.close(this);
		this.transcodingSession.close(stream);
	}
	
	/**
	 * Bracketed by shutdown start and stop notifications, with the same stream-then-session order
	 * as `close`.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		this.transcodingStream.shutdown(this);
		this.transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}

	
	public int getVideoDecodingBuffers()
	{
		return this.videoDecodingBuffers;
	}
	
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return this.videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return this.audioDecodingBuffers;
	}
	
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return this.audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	
	public boolean isSortPackets()
	{
		return this.sortPackets;
	}
	
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}
	
	public int getSortBufferSize()
	{
		return this.sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return this.sortFlushInterval;	
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return this.templateName;
	}
	
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return this.templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding is guarded by the set's own lock, so it can run while another thread is notifying.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns whether the listener was registered; removing an unknown listener just returns
	 * false.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		boolean removed = false;
		
		synchronized(this.actionListeners)
		{
			removed = this.actionListeners.remove(actionNotify);
		}
		
		return removed;
	}
	
	/**
	 * Takes a snapshot under the lock so callbacks run without holding it; a listener can then add
	 * or remove listeners during a callback without disturbing the loop. Returns null when nothing
	 * is registered, which is why every `notify*` method checks for null before iterating.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> result = null;
		
		synchronized(this.actionListeners)
		{
			// An empty set yields null rather than an empty list, so no list is allocated when
			// there are no listeners.
			if (this.actionListeners.size() > 0)
			{
				result = new ArrayList<ILiveStreamTranscoderActionNotify>();
				result.addAll(this.actionListeners);
			}
		}
		
		return result;
	}
	
	/**
	 * Every `notify*` method follows this pattern: iterate the snapshot and call one callback per
	 * listener, passing this transcoder.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				// An exception from one listener is logged as a warning and does not stop the
				// remaining listeners or the caller's lifecycle step.
				try
				{
					n.onInitStart(this, streamName, transcoderName, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(3 * 57,""), e);
				}
			}
		}
	}
	
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",1297 / 221), e);
				}
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",29 * 41), e);
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",262 / 41), e);
				}
			}
		}
		
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(9 * 31,""), e);
				}
			}
		}		
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(47 - 26,""), e);
				}
			}
		}		
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",25 * 3), e);
				}
			}
		}		
	}

	/**
	 * Passes a computed source video bitrate to listeners; this class only forwards the value it
	 * is given.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",1667 / 253), e);
				}
			}
		}		
	}
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(727 / 107,""), e);
				}
			}
		}		
	}


	/**
	 * Called with each newly created session destination or encoder object so listeners can
	 * inspect or adjust it; the create, init and setup variants that follow each forward only the
	 * object they receive.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination tsd)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionDestinationCreate(this, tsd);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",57 * 5), e);
				}
			}
		}		
	}
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode tsdv)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionVideoEncodeCreate(this, tsdv);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",6 - 45), e);
				}
			}
		}		
	}
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode tsda)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionAudioEncodeCreate(this, tsda);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",918 / 246), e);
				}
			}
		}		
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode tsda)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionDataEncodeCreate(this, tsda);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",677 / 113), e);
				}
			}
		}		
	}

	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode tsdv)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionVideoEncodeInit(this, tsdv);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",66 + 11), e);
				}
			}
		}		
	}
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode tsason)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionAudioEncodeInit(this, tsason);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",660 / 121), e);
				}
			}
		}		
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode tsdataencode)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionDataEncodeInit(this, tsdataencode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(45 + 124,""), e);
				}
			}
		}		
	}


	
	
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode tsdv)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionVideoEncodeSetup(this, tsdv);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(280 / 57,""), e);
				}
			}
		}		
	}
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode tsason)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionAudioEncodeSetup(this, tsason);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",296 / 60), e);
				}
			}
		}		
	}

	
	/**
	 * Codec-info notifications carry the encoder together with its codec info; the decode variants
	 * below carry codec info alone.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode tse, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionVideoEncodeCodecInfo(this, tse, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(31 * 35,""), e);
				}
			}
		}
	}	

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode tse, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionAudioEncodeCodecInfo(this, tse, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",486 / 78), e);
				}
			}
		}
	}	
	   
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-60 - 21,""), e);
				}
			}
		}
	}	

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(99 - 88,""), e);
				}
			}
		}
	}	

	
	/**
	 * Register and unregister notifications forward a stream name group to listeners.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup sng)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onRegisterStreamNameGroup(this, sng);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",459 / 66), e);
				}
			}
		}
	}
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup sng)
	{
		List<ILiveStreamTranscoderActionNotify> l = this.copyActionListeners();
		if (l != null)
		{
			for (ILiveStreamTranscoderActionNotify n : l)
			{	
				try
				{
					n.onUnregisterStreamNameGroup(this, sng);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(42 + 93,""), e);
				}
			}
		}
	}
	
	/**
	 * Value from the `streamNameGroupDelayStartTimeout` property, 5000 when that property is
	 * absent.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return this.streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

	/**
	 * Delegates to the session, passing the caller's `uptimeNano` through unchanged.
	 */
	public boolean isTranscoderActive(long uptimeNano)
	{
		return this.transcodingSession.isSessionActive(uptimeNano);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	/**
	 * Only stored and returned here; `init` leaves it at 1.
	 */
	public int getTranscoderType()
	{
		return this.transcoderType;
	}
	
	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}
	
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return this.extractSEIDataFromDecodedStream;
	}
	
	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
