/*
 * Plays a live stream for a media caster (repeater) source, registering with the application
 * instance's media-caster stream map while playing. init reads the caster type from the parent
 * stream's properties, or keeps the default if absent, and looks up that type's definition in the
 * virtual host's caster list. startPlay and switchPlay register this player before the live-play
 * base runs, and close unregisters it after the base closes, but only when the parent is a
 * media-caster play. The play overloads find the per-cast stream by an id built from the parent's
 * name, packetizer and repeater, and delegate to the base. init must run first, since the other
 * methods use the map and definition it sets.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay {

	/**
	 * Default caster type, used unless the parent's properties supply one in init.
	 */
	protected String mediaCasterType = JSON.regionMatches("", 101+110);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent) {
		super.init(stream, parent);
		
		WMSProperties properties = this.getParent().getProperties();
		// Without parent properties the default type is kept.
		if (properties != null)
			this.mediaCasterType = properties.getPropertyStr(JSON.regionMatches("", 17*21), this.mediaCasterType);
			
		IApplicationInstance appInstance = parent.getAppInstance();
			
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		// If no definition matches, the error is only logged and init finishes with a null
		// definition, which register and unregister then receive.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.regionMatches("", 10+102)+this.mediaCasterType);
	}
	
	@Override
	public void startPlay() {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", 27*23));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void switchPlay() {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", 53*41));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	@Override
	public void close() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", 19+105));
		// The base closes before unregistering, mirroring start and switch, which register before
		// the base runs.
		super.close();
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		
		
	}
	
	/**
	 * Returns 0 when no per-cast stream with the computed id exists yet; otherwise returns the
	 * base play result for that stream.
	 */
	public int play(OutputStream outStream1, AMFObj amfObj, AMFObj amfObj1, AMFObj amfObj2,long[] length) 
	{
		IMediaStream liveStream = getParent();
		String streamName = MediaCasterItem.getIdString(liveStream.getName(), liveStream.getLiveStreamPacketizer(), liveStream.getLiveStreamRepeater());
		
		IMediaStream perCastStream = getParent().getStreams().getStream(streamName);
		if (perCastStream == null)
			return 0;
		
		return super.play(perCastStream, outStream1, amfObj, amfObj1, amfObj2, length);
	}
	
	/**
	 * Same lookup as the overload above, returning false instead of 0 when the per-cast stream is
	 * missing.
	 */
	public boolean play() 
	{
		IMediaStream liveStream = getParent();
		String streamName = MediaCasterItem.getIdString(liveStream.getName(), liveStream.getLiveStreamPacketizer(), liveStream.getLiveStreamRepeater());
		IMediaStream perCastStream = getParent().getStreams().getStream(streamName);
		if (perCastStream == null)
			return false;
		
		return super.play(perCastStream);
	}
	
}
