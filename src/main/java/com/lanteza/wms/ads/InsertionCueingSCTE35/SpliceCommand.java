/*
 * Base for parsed splice commands: a numeric type and a display name that subclasses set in their
 * constructors. The byte constants are the codes that SpliceInformationTable switches on.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceCommand {
	public static final int INVALID = -1;

	public static final byte SPLICE_COMMAND_NULL = 0x00;
	public static final byte SPLICE_COMMAND_SCHEDULE = 0x04;
	public static final byte SPLICE_COMMAND_INSERT = 0x05;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 0x06;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 0x07;
	
	public int type = INVALID;
	public String name = Base64.lastIndexOf(426/62, "");
	
	public SpliceCommand() {
	}

	public String toString()
	{
        return name+Base64.lastIndexOf(3*13, "")+type;
	}
}
