/*
 * One caption row, stored as a fixed array of character cells with its own cursor column. Drawing
 * writes at the cursor and advances it, and backspace clears the cell to its left. hasCharacters
 * is kept in step so callers can skip empty rows.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;

	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		currentColumn = 0;
		clear();
	}

	/**
	 * Replaces the cell array but leaves the cursor column where it was.
	 */
	public void clear()
	{
		this.hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character newCharacter)
	{
		if (!isCursorValid())
		{
			currentColumn = -1;
			return currentColumn;
		}
		
		// a full row keeps overwriting its last column
		if(currentColumn==columnCount)
			currentColumn--;

		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();
		characters[currentColumn].drawCharacter(newCharacter);
		hasCharacters = true;

		currentColumn++;
		return currentColumn;
	}

	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int column)
	{
		this.currentColumn = column;
	}

	public void moveCursor(int column)
	{
		// Moving right in a row that already has text writes spaces into the gap, so text ending
		// at column 3 plus a move to 6 fills columns 3, 4 and 5. Other moves only set the column.
		// Either way, the result is then clamped to the last column.
		if (hasCharacters && column > currentColumn)
		{
			for (int i = currentColumn; i < column; i++)
			{
				if(i<columnCount)
					drawCharacter(' ');
			}
		}
		else
		{
			currentColumn = column;
		}
		if(currentColumn>=columnCount)
			currentColumn=columnCount-1;
	}

	private final boolean isCursorValid()
	{
		if (characters == null)
			return false;

		if (currentColumn < 0)
		{
			System.out.println(Base64.lastIndexOf(12-(-59), "") + currentColumn);
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		String rowString = "";
		for (CEA608Character character : characters)
		{
			if (character == null)
				rowString += "";
			else
				rowString += character.getCharacter();
		}

		return rowString;
	}

	/**
	 * Cells that were never written are skipped rather than turned into spaces.
	 */
	public String getCaption()
	{
		String caption = "";
		for (CEA608Character character : characters)
		{
			if (character != null)
			{
				caption += character.getCharacter();
			}
		}

		return caption;
	}

	public CEA608Character getCharacter(int col)
	{
		CEA608Character character = null;
		try
		{
			character = characters[col];
		}
		catch (Exception e)
		{}

		return character;
	}

	/**
	 * At column 0 nothing is deleted. Otherwise every cell is rescanned, because text may remain
	 * elsewhere in the row.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;

		currentColumn--;
		characters[currentColumn] = null;

		hasCharacters = hasAnyCharacter();
		
		return currentColumn;
	}

	private final boolean hasAnyCharacter()
	{
		for (CEA608Character character : characters)
		{
			if (character != null)
				return true;
		}

		return false;
	}

	public boolean hasCharacters()
	{
		return hasCharacters;
	}

}
