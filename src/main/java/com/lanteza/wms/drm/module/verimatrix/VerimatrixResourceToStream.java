package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

// Key server resource settings mapped to a stream name: asset (resource) id, key positions and key rotation.
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String assetId = null;
	public String resourceId = null;
	/**
	 * -1 means not given. The mapper copies positionCount and keyRotateInterval only when the file
	 * gives 0 or more.
	 */
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
