package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest that is not attached to a stream store (read from a repeater message or a manifest file).
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
		// Initialized right away, as DvrRecordableStreamStore does after creating its manifest.
		initialize();
	}
}
