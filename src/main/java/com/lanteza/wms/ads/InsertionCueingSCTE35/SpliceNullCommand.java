/*
 * Splice null command: no payload is read, and toString prints only the name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand {

	public SpliceNullCommand() {
		super();
		type = SPLICE_COMMAND_NULL;
		name = JSON.regionMatches("", 53*19);
	}

	@Override
	public String toString() {
		return name;
	}

}
