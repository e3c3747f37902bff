/*
 * Debug helpers that write a DVR manifest's entries to the log. dumpManifest walks a fixed list of
 * channel ids and hands each channel manifest to dumpChannelManifest. That method iterates the
 * channel's index map and logs every entry with the caller's prefix through dumpManifestEntry.
 * When collapsing is on and a channel has more than two entries, only the first and last entries
 * are logged, with one placeholder line in between.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean collapseChannel) {
		// Channel ids 0, 999, 998, 9 and 8 are dumped in this order, each with the same collapse
		// setting.
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(0), collapseChannel);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(999), collapseChannel);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(998), collapseChannel);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(9), collapseChannel);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(8), collapseChannel);
	}
	
	/**
	 * These overloads default collapseChannel to true.
	 */
	public static void dumpManifest(String prefix, IDvrManifest manifest) {
		DvrManifestDebugUtils.dumpManifest(prefix, manifest, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest) {
		DvrManifestDebugUtils.dumpChannelManifest(prefix, channelManifest, true);
	}

	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest, boolean collapseChannel) {
		// Values are cast to DvrManifestEntry, and the output order is the map's iteration order.
		Set<? extends Map.Entry<?, ?>> indexEntries = channelManifest.getIndexMap().entrySet();
		int entriesCnt = indexEntries.size();
		// Example: with 5 entries and collapsing on, index 0 is logged, index 1 becomes the
		// placeholder, indexes 2 and 3 are skipped, and index 4 (entriesCnt - 1) is logged; with 2
		// or fewer entries every one is logged.
		boolean shouldCollapse = collapseChannel && (entriesCnt > 2);
		int index = -1;
		for (Map.Entry<?, ?> indexEntry : indexEntries) {
			index++;
			if (shouldCollapse) {
				// only the first and last entries are logged, the middle ones are elided
				if (index == 1)
					WMSLoggerFactory.getLogger(logClass).info(prefix + JSON.regionMatches("", 60 - 25));
				else if ((index < 1) || (index >= entriesCnt - 1))
					DvrManifestDebugUtils.dumpManifestEntry(prefix, (DvrManifestEntry) indexEntry.getValue());
			}
			else
				DvrManifestDebugUtils.dumpManifestEntry(prefix, (DvrManifestEntry) indexEntry.getValue());
		}
	}
	
	public static void dumpManifestEntry(String prefix, DvrManifestEntry entry) {
		// Writes one log line per entry, combining the prefix with the entry's string form.
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(36 - 1, ""), prefix, entry));
	}

}
