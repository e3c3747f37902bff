package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * Properties of the main manifest of a DVR stream (can record, can play, chunk group duration, ...).
 */
public class DvrManifestHolder extends WMSProperties
{
	/**
	 * Keys are the leaf element names of the main manifest, read by DvrManifestReader.
	 */
	private static final long serialVersionUID = 1L;
}
