package com.lanteza.wms.timedtext.cea608;

/**
 * CEA-608 code tables. Control code arrays are indexed by data channel (0: CC1/CC3, 1: CC2/CC4); codes carry no parity.
 */
public class ClosedCaptionCEA608Utils
{
	// ATSC A/53 user_data_registered_itu_t_t35: country code, provider code, user identifier GA94
	public static final byte[] SEI_STARTCODE = {(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1c20};
	public static final short[] CONTROLCODES_BS = {0x1421, 0x1c21};
	public static final short[] CONTROLCODES_AOF = {0x1422, 0x1c22};
	public static final short[] CONTROLCODES_AON = {0x1423, 0x1c23};
	public static final short[] CONTROLCODES_DER = {0x1424, 0x1c24};
	public static final short[] CONTROLCODES_RU2 = {0x1425, 0x1c25};
	public static final short[] CONTROLCODES_RU3 = {0x1426, 0x1c26};
	public static final short[] CONTROLCODES_RU4 = {0x1427, 0x1c27};
	public static final short[] CONTROLCODES_FON = {0x1428, 0x1c28};
	public static final short[] CONTROLCODES_RDC = {0x1429, 0x1c29};
	public static final short[] CONTROLCODES_TR = {0x142a, 0x1c2a};
	public static final short[] CONTROLCODES_RTD = {0x142b, 0x1c2b};
	public static final short[] CONTROLCODES_EDM = {0x142c, 0x1c2c};
	public static final short[] CONTROLCODES_CR = {0x142d, 0x1c2d};
	public static final short[] CONTROLCODES_ENM = {0x142e, 0x1c2e};
	public static final short[] CONTROLCODES_EOC = {0x142f, 0x1c2f};
	public static final short[] CONTROLCODES_TO1 = {0x1721, 0x1f21};
	public static final short[] CONTROLCODES_TO2 = {0x1722, 0x1f22};
	public static final short[] CONTROLCODES_TO3 = {0x1723, 0x1f23};

	// background attribute codes (opaque / semi-transparent)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102a, 0x182a};
	public static final short[] CONTROLCODES_BYS = {0x102b, 0x182b};
	public static final short[] CONTROLCODES_BMO = {0x102c, 0x182c};
	public static final short[] CONTROLCODES_BMS = {0x102d, 0x182d};
	public static final short[] CONTROLCODES_BAO = {0x102e, 0x182e};
	public static final short[] CONTROLCODES_BAS = {0x102f, 0x182f};
	public static final short[] CONTROLCODES_BT = {0x172d, 0x1f2d};
	public static final short[] CONTROLCODES_FA = {0x172e, 0x1f2e};
	public static final short[] CONTROLCODES_FAU = {0x172f, 0x1f2f};

	// preamble address code first byte for rows 1-15 (column 0)
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	// second byte base for rows 1-15
	private static final int[] PAC_ROW_LOWBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	// [channel][row-1] first byte shifted into the high byte
	public static final short[][] COL0_HIBYTE = new short[2][15];
	// [color][row-1] second byte; colors 0 white, 1 green, 2 blue, 3 cyan, 4 red, 5 yellow, 6 magenta, 7 white italics
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			// Channel 1 differs only by bit 0x08 of the first byte, e.g. row 1: 0x11 becomes 0x19,
			// stored as 0x1900.
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_HIBYTE[row] << 8);
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_HIBYTE[row] | 0x08) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] + color * 2);
		}
	}

	// basic characters that differ from ASCII
	private static final char[][] BASIC_CHARS = {
		{0x2a, '\u00e1'}, {0x5c, '\u00e9'}, {0x5e, '\u00ed'}, {0x5f, '\u00f3'}, {0x60, '\u00fa'},
		{0x7b, '\u00e7'}, {0x7c, '\u00f7'}, {0x7d, '\u00d1'}, {0x7e, '\u00f1'}, {0x7f, '\u2588'}};

	// special characters 0x1130-0x113f
	private static final char[] SPECIAL_CHARS = {
		'\u00ae', '\u00b0', '\u00bd', '\u00bf', '\u2122', '\u00a2', '\u00a3', '\u266a',
		'\u00e0', '\u00a0', '\u00e8', '\u00e2', '\u00ea', '\u00ee', '\u00f4', '\u00fb'};

	// extended Spanish/French characters 0x1220-0x123f
	private static final char[] EXTENDED_CHARS_12 = {
		'\u00c1', '\u00c9', '\u00d3', '\u00da', '\u00dc', '\u00fc', '\u2018', '\u00a1',
		'*', '\'', '\u2014', '\u00a9', '\u2120', '\u2022', '\u201c', '\u201d',
		'\u00c0', '\u00c2', '\u00c7', '\u00c8', '\u00ca', '\u00cb', '\u00eb', '\u00ce',
		'\u00cf', '\u00ef', '\u00d4', '\u00d9', '\u00f9', '\u00db', '\u00ab', '\u00bb'};

	// extended Portuguese/German/Danish characters 0x1320-0x133f
	private static final char[] EXTENDED_CHARS_13 = {
		'\u00c3', '\u00e3', '\u00cd', '\u00cc', '\u00ec', '\u00d2', '\u00f2', '\u00d5',
		'\u00f5', '{', '}', '\\', '^', '_', '|', '~',
		'\u00c4', '\u00e4', '\u00d6', '\u00f6', '\u00df', '\u00a5', '\u00a4', '\u2502',
		'\u00c5', '\u00e5', '\u00d8', '\u00f8', '\u250c', '\u2510', '\u2514', '\u2518'};

	/**
	 * Sets bit 7 so the byte has odd parity.
	 */
	public static byte calcParity(byte value)
	{
		// Any parity bit already set is dropped first, so the result depends only on the low seven
		// bits. Example: 0x41 has two ones, so it becomes 0xc1.
		int b = value & 0x7f;
		int ones = Integer.bitCount(b);
		if ((ones & 0x01) == 0)
			b |= 0x80;
		return (byte)b;
	}

	/**
	 * True when both bytes of the pair have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		// Masking after the shift drops the sign bits a negative short would bring in.
		int hi = (command >> 8) & 0xff;
		int lo = command & 0xff;
		return (Integer.bitCount(hi) & 0x01) == 1 && (Integer.bitCount(lo) & 0x01) == 1;
	}

	/**
	 * Character of the basic CEA-608 character set (0x20-0x7f).
	 */
	public static Character cea608CharToCharUTF8(short character)
	{
		// The parity bit is ignored. Codes below 0x20 are control bytes and give null.
		int c = character & 0x7f;
		if (c < 0x20)
			return null;
		for (char[] mapping : BASIC_CHARS)
		{
			if (mapping[0] == c)
				return Character.valueOf(mapping[1]);
		}
		// Everything else in 0x20-0x7f matches ASCII.
		return Character.valueOf((char)c);
	}

	/**
	 * Character of a special (0x11 0x30-0x3f) or extended (0x12/0x13 0x20-0x3f) two byte code, either data channel.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// 0x77 clears both parity and the channel bit 0x08, so channel 1 codes 0x19, 0x1a and 0x1b
		// resolve like 0x11, 0x12 and 0x13.
		int hi = (command >> 8) & 0x77;
		int lo = command & 0x7f;
		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3f)
			return Character.valueOf(SPECIAL_CHARS[lo - 0x30]);
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3f)
			return Character.valueOf(EXTENDED_CHARS_12[lo - 0x20]);
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3f)
			return Character.valueOf(EXTENDED_CHARS_13[lo - 0x20]);
		return null;
	}

	/**
	 * Sets the channel bit only on the first byte; parity is not added.
	 */
	private static byte[] twoByteCode(int hi, int lo, int channel)
	{
		if (channel == 1)
			hi |= 0x08;
		return new byte[]{(byte)hi, (byte)lo};
	}

	/**
	 * Encodes the character at index i of str as CEA-608 bytes: one byte for basic characters, a two byte
	 * code for special characters, and for extended characters a basic fallback byte followed by the two
	 * byte code (decoders that know the code replace the fallback). Characters with no code become '?'.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String str, int i, String characterSet, int channel)
	{
		char c = str.charAt(i);
		// Context mappings take precedence over every built-in table.
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getMapping(c);
			if (mapping != null && mapping.getCEA608Character() != null)
			{
				int code = mapping.getCEA608Character().charValue();
				// The channel bit is applied only to two byte codes; a single byte code is sent as
				// given.
				if (code > 0xff)
					return twoByteCode((code >> 8) & 0xff, code & 0xff, channel);
				return new byte[]{(byte)code};
			}
		}
		for (char[] mapping : BASIC_CHARS)
		{
			if (mapping[1] == c)
				return new byte[]{(byte)mapping[0]};
		}
		// A printable ASCII character whose slot holds another character must not be sent as
		// itself. For example, '*' falls through and is found in EXTENDED_CHARS_12 as 0x1228.
		if (c >= 0x20 && c < 0x7f)
		{
			boolean replaced = false;
			for (char[] mapping : BASIC_CHARS)
			{
				if (mapping[0] == c)
					replaced = true;
			}
			if (!replaced)
				return new byte[]{(byte)c};
		}
		for (int n = 0; n < SPECIAL_CHARS.length; n++)
		{
			if (SPECIAL_CHARS[n] == c)
				return twoByteCode(0x11, 0x30 + n, channel);
		}
		for (int n = 0; n < EXTENDED_CHARS_12.length; n++)
		{
			if (EXTENDED_CHARS_12[n] == c)
			{
				byte[] code = twoByteCode(0x12, 0x20 + n, channel);
				// The fallback byte must come before the two byte code.
				return new byte[]{(byte)fallbackChar(c), code[0], code[1]};
			}
		}
		for (int n = 0; n < EXTENDED_CHARS_13.length; n++)
		{
			if (EXTENDED_CHARS_13[n] == c)
			{
				byte[] code = twoByteCode(0x13, 0x20 + n, channel);
				return new byte[]{(byte)fallbackChar(c), code[0], code[1]};
			}
		}
		return new byte[]{(byte)'?'};
	}

	/**
	 * A basic character resembling c, shown by decoders without the extended set.
	 */
	private static char fallbackChar(char c)
	{
		String decomposed = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD);
		char base = decomposed.charAt(0);
		// Every excluded character is one whose basic code shows something else (see BASIC_CHARS),
		// so it cannot stand in. Non-ASCII bases fall back to a space.
		if (base >= 0x20 && base < 0x7f && base != '*' && base != '\\' && base != '^' && base != '_' && base != '`' && base != '{' && base != '|' && base != '}' && base != '~')
			return base;
		return ' ';
	}
}
