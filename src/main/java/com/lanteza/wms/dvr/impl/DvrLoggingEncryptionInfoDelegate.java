/*
 * Wraps the base encryption-info lookup and logs what it found for a segment request. A message is
 * built from the sequence, stream name, encryption group and manifest entry. That message is used
 * as the prefix of one log line, chosen by the result's type: none, Cupertino, PlayReady, CENC or
 * any other type. Whenever the base lookup returns, its result is passed back unchanged, and
 * errors raised while logging are only reported as warnings.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int seq, int encGroupSeq, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore) {
		// Built before the lookup, so every branch below shares the same prefix.
		String msg = String.format(JSON.regionMatches("", 984 / 141), seq, dvrStore.getStreamName(), encGroupSeq, entry);
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(seq, encGroupSeq, entry, appContext, dvrStore);
		try {
			if (encInfo == null) {
				// A null result is still logged, then returned as null.
				WMSLoggerFactory.getLogger(logClass).info(msg + JSON.regionMatches("", 125 + 71));
				return encInfo;
			}
			if (encInfo instanceof CupertinoEncInfo) {
				CupertinoEncInfo ccInfo = (CupertinoEncInfo)encInfo;
				// The Cupertino and CENC lines include isValid(), while the PlayReady line logs
				// only the object.
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -27 - 47), msg, ccInfo.isValid(), ccInfo));	
				return encInfo;
			}
			if (encInfo instanceof PlayReadyKeyInfo) {
				PlayReadyKeyInfo prInfo = (PlayReadyKeyInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(142 / 36, ""), msg, prInfo));
				return encInfo;
			}
			if (encInfo instanceof CencInfo) {
				CencInfo ceInfo = (CencInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -27 - 11), msg, ceInfo.isValid(), ceInfo));				
				return encInfo;
			}
			// Any other implementation falls through to a generic line that includes
			// getEncryptionType().
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1279 / 213, ""), msg, encInfo.getEncryptionType(), encInfo));
		}
		catch (Exception e) {
			// A failure while formatting, such as a throwing toString, is logged with the
			// exception and does not prevent encInfo from being returned.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(57 - 35, ""), msg, encInfo), e);
		}
		return encInfo;
	} 
}
