/*
 * Sets up a multi-bitrate playlist alignment over parallel bitrate and store lists held by the
 * base class. The constructor picks the alignment track type, merges the application's DVR
 * properties, reads gap sizes and debug flags, and chooses the time scale. recalculateAlignment
 * hands the work to a fresh resolver each time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrateList, List<IDvrStreamStore> storeList)
	{
		super(bitrateList, storeList);
		
		// set the alignment type based on what kind of alignment tracks we have
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : storeList)
		{
			if(appInstance == null)
				appInstance = store.getAppInstance();
			
			// Any store without video switches alignment to type 8, the value DvrMbrUtils passes
			// for a manifest's first audio entry.
			if(!store.hasVideo())
				alignmentType = 8;
		}
		
		// The properties come from the first store's application; with no stores, the properties
		// stay as the base class set them.
		if(appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", -36 - 1), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", 34 + 122), minimumUtcTimeGapSize);
		// Defaults to doDebug as it stands before the next line rereads it.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.regionMatches("", 13 * 19), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.regionMatches("", -35 - 40), doDebug);
		// Forcing UTC skips the per-store check. Otherwise PACKET_TIME is chosen only when every
		// non-null store's time map has strictly rising packet timecodes.
		boolean forceUseOfUtcTime = properties.getPropertyBoolean(Base64.lastIndexOf(17 + 28, ""), false);
		if(forceUseOfUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
	}
	
	/**
	 * Create or update the alignment of the stores
	 */
	@Override
	public void recalculateAlignment(boolean create)
	{
		// Each call builds a new resolver, so logging flags are reread from the current
		// properties.
		IDvrMbrAlignmentResolver ree = new DvrMbrSimpleAlignmentResolver(this);
		if(create)
			ree.createAlignment();
		else
			ree.updateAlignment();
	}
}
