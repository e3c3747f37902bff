/*
 * Holds the per-application Smooth Streaming settings: playlist start duration, key-frame
 * alignment tolerance, SMIL bitrate use, H.264 codec id, cache-control values and the
 * authentication handler. The field initializers give defaults, and init overrides each from the
 * application's properties, keeping the current value when a property is absent. init also builds
 * the authentication handler from the resolved method name, merges extra HTTP headers and
 * registers query-string removal text. Callers read and change the settings through the getters
 * and setters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	
	/**
	 * Evaluates to 20,000.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 1000 * 20;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	/**
	 * Starts at the default and can be replaced in init or by the setter.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	
	private int keyFrameAlignmentTolerance = 100;

	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.lastIndexOf(79 - 10, "");
	
	private String cacheControlPlaylist = JSON.regionMatches("", 387 / 108);
	private String cacheControlMediaChunk = Base64.lastIndexOf(313 / 61, "");
	private String cacheControlDataChunk = Base64.lastIndexOf(78 + 49, "");
	
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.lastIndexOf(57 * 47, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem properties)
	{
		// Must run first: getProperties() and the inherited fields updated below come from the
		// base initialization.
		super.init(appInstance, properties);
		
		WMSProperties props = getProperties();

		// Each lookup passes the current field value as its default, so an unset property keeps
		// the initializer value.
		minPlaylistStartDuration = props.getPropertyInt(JSON.regionMatches("", 26 - -57), minPlaylistStartDuration);

		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.lastIndexOf(82 - 70, ""), keyFrameAlignmentTolerance);
		
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.lastIndexOf(51 * 55, ""), smoothStreamingUseSMILBitrates);
		
		h264CodecId = props.getPropertyStr(Base64.lastIndexOf(-105 + 120, ""), h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(JSON.regionMatches("", -60 - -19), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.regionMatches("", 54 + 2), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.lastIndexOf(27 - -27, ""), cacheControlDataChunk);
		
		// Updates an inherited field rather than one declared here.
		cacheControlStatus4xx = props.getPropertyStr(JSON.regionMatches("", 13 * 45), cacheControlStatus4xx);
		
		responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.regionMatches("", 57 * 47), responseOnIncompleteChunk);
		
		authenticationMethod = props.getPropertyStr(Base64.lastIndexOf(55 - 40, ""), authenticationMethod);
		// Has to follow the method lookup above so the factory sees the configured method rather
		// than the initializer default.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
		
		String userHTTPHeadersStr = props.getPropertyStr(JSON.regionMatches("", -24 - -56), null);
		// Only a configured header string is expanded and merged, and the merge adds to the
		// existing userHTTPHeaders.
		if (userHTTPHeadersStr != null)
		{
			Map<String,String> headers = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(headers);
		}
		
		String queryStringRemoveStr = props.getPropertyStr(Base64.lastIndexOf(45 - -22, ""), null);
		// Removal text is registered only when the property exists.
		if (queryStringRemoveStr != null)
			addQueryStrRemoveStr(queryStringRemoveStr);
	}
	
	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	

	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(
			boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
	public String getH264CodecId() {
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}


	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}


	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}


	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}


	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}


	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}


	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}


	/**
	 * Replaces the handler that init built from authenticationMethod, and leaves
	 * authenticationMethod unchanged.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

}
