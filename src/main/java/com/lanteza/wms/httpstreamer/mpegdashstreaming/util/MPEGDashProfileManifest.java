package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

// The manifest (MPD) text built for one MPEG-DASH profile.
public class MPEGDashProfileManifest
{
	/**
	 * Null until setManifest is called, so a profile whose text was never built returns null.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
