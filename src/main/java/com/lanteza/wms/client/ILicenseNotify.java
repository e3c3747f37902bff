/*
 * Callbacks for a licence session being accepted, rejected or disconnected, shaped like the
 * connection callbacks but given the licence counter and holder.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date sessionDate, long clientId);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int limit, Date sessionDate, long clientId);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isRejected, Date sessionDate, long clientId);
}
