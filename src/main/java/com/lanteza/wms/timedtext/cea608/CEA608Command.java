/*
 * Holds one two-byte closed-caption code pair with the field it arrived in, and pulls parity-free
 * bytes and channel bits out of it.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short command = 0;
	public short field = 0;
	
	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}
	
	public short getField()
	{
		return field;
	}
	
	public byte getHighByteNoParity()
	{
		// Masking with 0x7F00 drops the high byte's parity bit before the shift, so command 0x9420
		// gives 0x14.
		return (byte) ((command & 0x7F00)>>8);
	}
	
	public byte getLowByteNoParity()
	{
		return (byte) ((command & 0x007F));
	}
	
	public short getCommandNoParity()
	{
		return (short) (command & 0x7F7F);
	}
	
	public short getCCChannel()
	{
		return (short) ((getHighByteNoParity() & 0x08)>>3);
	}
	
	public short getCCService()
	{
		// Bit 3 of the high byte selects channel 0 or 1, and field 1 adds 2, so high byte 0x1C in
		// field 1 yields service 3.
		short c = (short) ((getHighByteNoParity() & 0x08)>>3);
		if(field==1)
			c += 2;
		return c;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(59 * 31, "~@NMENT)i.?h4\"'lh"), 1+field, command);
	}
}
