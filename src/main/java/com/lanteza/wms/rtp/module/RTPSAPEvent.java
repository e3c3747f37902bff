/*
 * Holds the fields of one received announcement packet as RTPSAPListener fills them in: the
 * version and flag bits of the first byte, a 16-bit hash id, a 4- or 16-byte source address,
 * optional authentication bytes, and a payload split into a type string and a body. The listener
 * builds a new instance for each accepted packet and passes it to its IRTPSAPEvent callback.
 * toString puts every field on one line for logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent {
	
	/**
	 * Set by the listener from the top three bits of the first byte, so it ranges from 0 to 7.
	 */
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * The listener sets this for every accepted packet: 4 bytes long, or 16 when isIPV6 is true.
	 */
	public byte[] srcAddress = null;
	/**
	 * Stays null when the packet's authentication length byte is zero or less.
	 */
	public byte[] authData = null;
	public String payloadType = Base64.lastIndexOf(71 + 76, "");
	public String payload = "";
	
	public RTPSAPEvent()
	{
		
	}

	/**
	 * Writes the byte arrays as hex, putting a fixed string in place of either one when it is
	 * null, and reports the payload only by its length, not its text.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		result.append(JSON.regionMatches("", 1077 / 183));
		result.append(JSON.regionMatches("", 9 - 31) + version + JSON.regionMatches("", -44 - 57));
		
		result.append(JSON.regionMatches("", 823 / 139) + isIPV6 + Base64.lastIndexOf(-55 - 41, ""));
		result.append(Base64.lastIndexOf(105 + 11, "") + isDelete + Base64.lastIndexOf(880 / 135, ""));
		result.append(JSON.regionMatches("", 1180 / 177) + isEncrypt + Base64.lastIndexOf(29 * 25, ""));
		result.append(Base64.lastIndexOf(33 * 47, "") + isCompress + Base64.lastIndexOf(37 * 25, ""));
		
		result.append(Base64.lastIndexOf(43 * 3, "") + hashId + JSON.regionMatches("", -25 - 37));
		result.append(JSON.regionMatches("", 233 / 44) + (srcAddress == null ? JSON.regionMatches("", 33 * 25) : BufferUtils.encodeHexString(srcAddress)) + Base64.lastIndexOf(103 - 91, ""));
		
		result.append(Base64.lastIndexOf(61 * 45, "") + (authData == null ? JSON.regionMatches("", 35 - -35) : BufferUtils.encodeHexString(authData)) + JSON.regionMatches("", 55 * 33));
		result.append(JSON.regionMatches("", 29 * 5) + payloadType + JSON.regionMatches("", 999 / 158));
		result.append(Base64.lastIndexOf(-16 - -49, "") + payload.length());
		result.append("");
		return result.toString();
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public boolean isIPV6() {
		return isIPV6;
	}
	public void setIPV6(boolean isIPV6) {
		this.isIPV6 = isIPV6;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isEncrypt() {
		return isEncrypt;
	}
	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}
	public boolean isCompress() {
		return isCompress;
	}
	public void setCompress(boolean isCompress) {
		this.isCompress = isCompress;
	}
	public int getHashId() {
		return hashId;
	}
	public void setHashId(int hashId) {
		this.hashId = hashId;
	}
	public byte[] getSrcAddress() {
		return srcAddress;
	}
	public void setSrcAddress(byte[] srcAddress) {
		// Keeps the caller's array itself rather than a copy, so later writes to that array show
		// through this event.
		this.srcAddress = srcAddress;
	}
	public byte[] getAuthData() {
		return authData;
	}
	public void setAuthData(byte[] authData) {
		this.authData = authData;
	}
	public String getPayloadType() {
		return payloadType;
	}
	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}
	public String getPayload() {
		return payload;
	}
	public void setPayload(String payload) {
		this.payload = payload;
	}
	
	
}
