package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest of a repeater stream store: kept in memory and filled by the entries the origin sends.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(DvrRepeaterStreamStore store)
	{
		// Unlike DvrInternalManifest, this constructor does not call initialize.
		super(store);
	}
}
