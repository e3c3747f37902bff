/*
 * Shared base for caption decoders. It owns the caption-to-timed-text converter and holds the
 * logging and flush settings that subclasses read while decoding. It also keeps a set of listeners
 * that receive finished caption entries and XDS commands. The field, verbosity and XDS switches
 * are forwarded to the converter. Registration and notification both lock the listener set, so
 * they can run on different threads.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608DecoderBase implements ICEA608Decoder
{
	private static final Class logClass = CEA608DecoderBase.class;
	
	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;
	protected int maximumWarnMessages = 20;
	protected int numLogMessages = 0;
	/**
	 * The subclass flushes pending captions when this gap, in the same units as decode timestamps,
	 * has passed since lastCaptionDTS.
	 */
	protected int idleTimeToFlushDecoder = 250;
	/**
	 * Decode time of the last valid caption pair. While it is still -1, any buffer at dts 249 or
	 * later already counts as idle with the default gap.
	 */
	protected long lastCaptionDTS = -1;
	protected IMediaStream stream = null;
	
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();
	
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	private SortedMap<Long,H264SEIMessages> seiMessagesByTime = new TreeMap<Long,H264SEIMessages>();
	
	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.add(listener);
		}
	}
	
	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.remove(listener);
		}
	}


	/**
	 * The listener set is copied under the lock and the listeners are called outside it, so a
	 * callback can add or remove listeners without holding the lock or breaking the iteration.
	 */
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> timedTextEntries)
	{
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners)
		{
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener : listeners)
		{
			listener.onCaptionsAdded(this,timedTextEntries);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyCaptionsAdded.
	 */
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners)
		{
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener : listeners)
		{
			listener.onXDSAdded(this,xdsCommands);
		}
	}
	
	public int getIdleTimeToFlushDecoder() {
		return idleTimeToFlushDecoder;
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder) {
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}
	
	public void setMaximumWarnMessages(int maximumWarnMessages) 
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
	
	public int getMaximumWarnMessages() 
	{
		return maximumWarnMessages;
	}

	/**
	 * Log the raw bytes from the 608 buffer.
	 */
	public boolean isLog608Raw()
	{
		return log608AsRaw;
	}

	/**
	 * Log the messages as raw hex bytes to the log.
	 */
	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public boolean isLog608AsSCC()
	{
		return log608AsSCC;
	}

	/**
	 * Log the 608 messages as SCC strings to the log.
	 */
	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	/**
	 * Field 1 maps to converter index 0 and field 2 to index 1. Without a converter these switches
	 * do nothing and the getters report false.
	 */
	public void setEnableField1(boolean enabled)
	{
		if(parser==null)
			return;
		parser.setFieldEnabled((short)0,enabled);
	}

	public boolean isField1Enabled()
	{
		if(parser==null)
			return false;
		return parser.isFieldEnabled((short)0);
	}

	public void setEnableField2(boolean enabled)
	{
		if(parser==null)
			return;
		parser.setFieldEnabled((short)1,enabled);
	}

	public boolean isField2Enabled()
	{
		if(parser==null)
			return false;
		return parser.isFieldEnabled((short)1);
	}

	public void setVerboseLogging(boolean enabled)
	{
		if(parser==null)
			return;
		parser.setDebugVerboseParsing(enabled);
	}
	
	public boolean isVerboseLogging()
	{
		if(parser==null)
			return false;
		return parser.isDebugVerboseParsing();
	}
	
	public void setXDSParsingEnabled(boolean enabled)
	{
		if(parser==null)
			return;
		parser.setXDSParsingEnabled(enabled);
	}

	public boolean isXDSParsingEnabled()
	{
		if(parser==null)
			return false;
		return parser.isXDSParsingEnabled();
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
}
