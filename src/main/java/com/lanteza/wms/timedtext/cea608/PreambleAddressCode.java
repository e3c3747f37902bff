/*
 * Decodes a CEA-608 preamble address code byte pair into channel, row, indent column, color,
 * italics and underline. getPreambleAddressCode masks off parity bits, returns null for pairs
 * outside the PAC ranges or with no row, takes the row from ROWS, and splits the second byte into
 * an underline bit and a four-bit attribute.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded CEA-608 preamble address code: row (1-15), column indent, color or italics and underline.
 */
public class PreambleAddressCode
{
	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GREEN = 1;
	public static final int COLOR_BLUE = 2;
	public static final int COLOR_CYAN = 3;
	public static final int COLOR_RED = 4;
	public static final int COLOR_YELLOW = 5;
	public static final int COLOR_MAGENTA = 6;

	// row by (first byte & 0x07) and bit 0x20 of the second byte
	private static final int[][] ROWS = {
		{11, -1}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10}};

	public int channel = 0;
	public int row = 0;
	public int column = 0;
	public int color = COLOR_WHITE;
	public boolean italics = false;
	public boolean underline = false;

	public PreambleAddressCode()
	{
	}

	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = (command.command >> 8) & 0x7f;
		int lo = command.command & 0x7f;
		if (hi < 0x10 || hi > 0x1f || lo < 0x40 || lo > 0x7f)
			return null;
		// For example, 0x1170 gives hi & 0x07 = 1 with bit 0x20 set, so row 2; lo 0x70 gives
		// attribute 8 (column 0) and no underline.
		int row = ROWS[hi & 0x07][(lo & 0x20) != 0 ? 1 : 0];
		// A first byte of 0x10 with bit 0x20 set maps to -1 and is rejected.
		if (row < 0)
			return null;
		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (hi & 0x08) != 0 ? 1 : 0;
		pac.row = row;
		pac.underline = (lo & 0x01) != 0;
		// Attributes 0-6 are colors, 7 is white italics, and 8-15 are indents of 0 to 28 columns
		// in steps of four.
		int attribute = (lo >> 1) & 0x0f;
		if (attribute < 7)
			pac.color = attribute;
		else if (attribute == 7)
		{
			pac.color = COLOR_WHITE;
			pac.italics = true;
		}
		else
		{
			pac.color = COLOR_WHITE;
			pac.column = (attribute - 8) * 4;
		}
		return pac;
	}

	public String toString()
	{
		return "{PAC: channel:" + channel + ", row:" + row + ", column:" + column + ", color:" + color + ", italics:" + italics + ", underline:" + underline + "}";
	}
}
