package com.lanteza.wms.timedtext.cea608;

/**
 * Maps a UTF-8 character to the CEA-608 code sent for it (one byte, or two bytes when above 0xff).
 */
public class CEAUTF8CharacterMapping
{
	private Character utf8Character = null;
	private Character cea608Character = null;

	public CEAUTF8CharacterMapping(Character utf8Character, Character cea608Character)
	{
		this.utf8Character = utf8Character;
		this.cea608Character = cea608Character;
	}

	public Character getUTF8Character()
	{
		return utf8Character;
	}

	/**
	 * Used by charUTF8ToCAE608: values above 0xff are sent as two bytes, high byte first; others
	 * as one byte.
	 */
	public Character getCEA608Character()
	{
		return cea608Character;
	}
}
