package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Supplies the encryption info of a manifest entry to the DVR player adapters; by default the encryption of the
 * requested type that was stored with the chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int encGroupSeq, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore)
	{
		// Only chunk entries carry stored encryptions. Any other entry, or a chunk with no
		// encryptions, yields null rather than an empty holder lookup.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
