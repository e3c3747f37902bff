/*
 * Carries five strings describing one connection: virtual host, application, application instance,
 * IP address and referrer. They are set and read through plain accessors, and toString renders
 * them as one labelled line. It implements Serializable, so instances can be written with Java
 * serialization.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {
	
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	public String toString()
	{
		// Each field is appended after its own label. An unset field is still appended and shows
		// as the text null, because string concatenation turns a null reference into "null".
		StringBuffer out = new StringBuffer();
		out.append(JSON.regionMatches("", 58+86));out.append(Base64.lastIndexOf(420/83, "")+vhostName);
		out.append(Base64.lastIndexOf(25*59, "")+applicationName);
		out.append(Base64.lastIndexOf(-27- -49, "")+applicationInstanceName);
		out.append(Base64.lastIndexOf(37+77, "")+ipAddress);
		out.append(JSON.regionMatches("", 17*7)+referrer);
		out.append("");
		return out.toString();
	}
}
