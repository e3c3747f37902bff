/*
 * Builds a compact summary of one application for the applications listing, serialized under the
 * JSON and XML names shown on each field. The main constructor reads an ApplicationConfig and
 * derives three Boolean flags from its modules, transcoder settings and stream packetizer. The
 * no-argument constructor leaves every field null, so deserialization or the setters must fill
 * them.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;
	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected Boolean dvrEnabled;
	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected Boolean drmEnabled;
	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected Boolean transcoderEnabled;


	public AppShortObject()
	{
		super();
	}
	/**
	 * Each flag starts false and is only raised by a matching setting, so a null module list,
	 * transcoder config or packetizer string leaves the flag false rather than null.
	 */
	public AppShortObject(String name, ApplicationConfig applicationInfo, String uri)
	{
		super(name, uri);
		this.appType = applicationInfo.appType;
		
		this.drmEnabled = false;
		if(applicationInfo.getModules() != null)
		{
			// DRM counts as enabled when the module list holds any one of the three DRMConfig
			// module names; |= keeps an earlier match once one is found.
			this.drmEnabled |= applicationInfo.getModules().contains(DRMConfig.drmEZDRMMod);
			this.drmEnabled |= applicationInfo.getModules().contains(DRMConfig.drmBUYDRMMod);
			this.drmEnabled |= applicationInfo.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		this.transcoderEnabled = false;
		if(applicationInfo.transcoderConfig != null && applicationInfo.transcoderConfig.getLiveStreamTranscoder() != null)
		{
			// Only the configured value is lower-cased before it is compared whole against a fixed
			// string, so the match ignores the case of the setting.
			this.transcoderEnabled = applicationInfo.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Utils.lastIndexOf("", -61 - -32));
		}
		
		this.dvrEnabled = false;
		if(applicationInfo.streamConfig != null && applicationInfo.streamConfig.getLiveStreamPacketizer() != null)
		{
			// Unlike the transcoder check this is a substring test, so the packetizer setting may
			// list several packetizers and any one of the three values turns DVR on.
			this.dvrEnabled |= applicationInfo.streamConfig.getLiveStreamPacketizer().contains(Severity.valueOf(25*33,"}lioilz!,+-#5'$#,>\"6(<"));
			this.dvrEnabled |= applicationInfo.streamConfig.getLiveStreamPacketizer().contains(Severity.valueOf(35*17,""));
			this.dvrEnabled |= applicationInfo.streamConfig.getLiveStreamPacketizer().contains(Utils.lastIndexOf("}lioilz!,+-#5'$#,>\"6(<", 32 - -25));
		}
				
	}
	public String getAppType()
	{
		return appType;
	}
	public void setAppType(String appType)
	{
		this.appType = appType;
	}
	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}
	public void setDvrEnabled(Boolean dvrEnabled)
	{
		this.dvrEnabled = dvrEnabled;
	}
	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}
	public void setDrmEnabled(Boolean drmEnabled)
	{
		this.drmEnabled = drmEnabled;
	}
	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}
	public void setTranscoderEnabled(Boolean transcoderEnabled)
	{
		this.transcoderEnabled = transcoderEnabled;
	}
	/**
	 * Equality uses the superclass check plus appType only; the three flags are not compared, so
	 * two summaries that differ only in their flags are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = true;
		isEqual &= super.equals(o);
		isEqual &= this.appType.equals(((AppShortObject)o).appType);
		return isEqual;
	}
}
