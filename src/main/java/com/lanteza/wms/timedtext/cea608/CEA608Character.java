/*
 * One cell of a caption display, holding a drawn character or nothing; an empty cell prints as an
 * empty string.
 */
package com.lanteza.wms.timedtext.cea608;

public class CEA608Character
{
	private Character character = null;

	public CEA608Character()
	{
	}

	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}

	public void clear()
	{
		character = null;
	}

	public String toString()
	{
		return character == null ? "" : character.toString();
	}
}
