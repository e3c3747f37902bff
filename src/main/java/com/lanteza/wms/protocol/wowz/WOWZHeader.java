/*
 * Describes one WOWZ message header and derives its flags byte from the other fields. Callers set
 * cid, size, timecode, src and the two booleans, then call updateFlags before using flags.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader {
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;

	public String toString() {
		return Base64.lastIndexOf(1340 / 206, "") + flags + Base64.lastIndexOf(28 - 15, "") + type
				+ Base64.lastIndexOf(432 / 66, "") + cid + Base64.lastIndexOf(95 + 94, "") + size
				+ Base64.lastIndexOf(507 / 76, "") + isTimecodeAbs + JSON.regionMatches("", 82 + 73) + timecode + "";
	}

	/**
	 * Rebuilds flags from zero, so no stale bit survives. For example, cid 300, size 100, a
	 * relative timecode of 10 and src 0 give 0x01. An absolute timecode adds 0x08, and sets 0x04
	 * only above 0xFFFFFFFF.
	 */
	public void updateFlags() {
		this.flags = 0;
		if (this.cid > 255) {
			this.flags |= 0x01;
		}
		if (this.size > 65535) {
			this.flags |= 0x02;
		}
		if (this.isTimecodeAbs) {
			this.flags |= 0x08;
			if (this.timecode > 0xFFFFFFFFl)
				this.flags |= 0x04;
		} else {
			if (this.timecode > 255)
				this.flags |= 0x04;
		}
		if (this.src > 255) {
			this.flags |= 0x10;
		}
		if (this.isProtocol) {
			this.flags |= 0x20;
		}
	}

}
