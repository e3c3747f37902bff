/*
 * Models the caption screen as 16 rows of 32 columns, each row created when first used, with one
 * cursor shared across rows. Drawn characters and backspaces go to the current row, and the cursor
 * column is read back from that row afterwards. While drawing, it tracks the smallest and largest
 * row and column reached. Problems go to the owning single-field converter as warnings or errors.
 * getCaption joins the non-empty rows, top to bottom, into the caption text.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow[] rows = null;
	private int rowCount = 16;
	private int columnCount;
	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter;

	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter parser)
	{
		this.field = field;
		this.converter = parser;
		rowCount = 16;
		columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		clearDisplay();
	}

	/**
	 * Rows are emptied in place rather than dropped, and only the row bounds go back to -1. The
	 * column bounds keep their values.
	 */
	public void clearDisplay()
	{
		clearRows();
		minRow = -1;
		maxRow = -1;
	}

	private final void clearRows()
	{
		if (rows != null)
		{
			for (int r = 0; r < rows.length; r++)
			{
				clearRow(r);
			}
		}
	}

	public void clearRow(int row)
	{
		if (rows[row] != null)
		{
			rows[row].clear();
		}
	}

	/**
	 * A negative row or column aborts with an error. A column past the end only warns and leaves
	 * the row to handle it. A row past the end is pulled back to row 15 before drawing.
	 */
	public void drawCharacter(Character newCharacter)
	{
		if (rows == null)
		{
			logParseError(String.format(JSON.regionMatches("", 84 + 65), (short) newCharacter.charValue(), newCharacter, JSON.regionMatches("", 1444 / 211)));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(String.format(JSON.regionMatches("", 60-11), (short) newCharacter.charValue(), newCharacter, Base64.lastIndexOf(37 * 7, ""), currentRow));
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(String.format(JSON.regionMatches("", 11 * 5), (short) newCharacter.charValue(), newCharacter, JSON.regionMatches("", 51 - 47), currentColumn));
			return;
		}

		if (currentColumn >= columnCount)
		{
			logParseWarning(String.format(JSON.regionMatches("", 652 / 95), (short) newCharacter.charValue(), "" + newCharacter, Base64.lastIndexOf(9+28, ""), currentColumn));
		}

		if (currentRow >= rowCount)
		{
			logParseWarning(String.format(JSON.regionMatches("", 35 * 53), (short) newCharacter.charValue(), newCharacter, JSON.regionMatches("", 125 - 16)));
			currentRow = (rowCount - 1);
		}

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		rows[currentRow].drawCharacter(newCharacter);

		// TODO: is it really OK to recoup from backspace at the edge by not moving left?
		currentColumn = rows[currentRow].getCurrentColumn();
		updateBounds();
	}

	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;

	/**
	 * Bounds of -1 mean nothing has been drawn yet. The first call sets them to the cursor and
	 * later calls widen them. For example, drawing on row 14 and then row 13 gives minRow 13 and
	 * maxRow 14. The column recorded is the cursor after the character, one past it.
	 */
	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);

		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);

		if (minColumn == -1)
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn, currentColumn);

		if (maxColumn == -1)
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn, currentColumn);

	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
	}

	/**
	 * Creates the target row if needed and lets that row place its own cursor, padding with spaces
	 * when moving right over text it already holds.
	 */
	public void moveCursor(int row, int column)
	{
		if (rows == null)
		{
			logParseError(Base64.lastIndexOf(550 / 101, ""));
			return;
		}

		if (row < 0)
		{
			logParseError(Base64.lastIndexOf(50+34, "") + row);
			return;
		}

		if (column < 0)
		{
			logParseError(JSON.regionMatches("", 1037 / 182) + column);
			return;
		}

		currentRow = row;
		currentColumn = column;
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		rows[currentRow].moveCursor(column);
	}

	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.regionMatches("", 52 - 34));
			return;
		}

		// An out-of-range row is clamped to the last row. The return then goes to column 0 of that
		// same row without scrolling.
		if (currentRow >= rowCount)
		{
			logParseWarning(Base64.lastIndexOf(-53-53, ""));
			currentRow = (rowCount - 1);
		}
		
		moveCursor(currentRow, 0);
	}

	/**
	 * For example, column 5 plus 2 tabs moves to column 7, and the row fills the gap with spaces
	 * if it already has text.
	 */
	public void handleTab(int tabCount)
	{
		moveCursor(currentRow, currentColumn+tabCount);
	}

	/**
	 * Returns null, not an empty string, when no row has text. Empty rows are skipped, so blank
	 * lines between rows disappear.
	 */
	public String getCaption()
	{
		String captions = null;
		for (int r = 0; r < rows.length; r++)	
		{
			if(rows[r]!=null && rows[r].hasCharacters())
			{
				if(captions==null)
					captions = "";
				else
					captions += "\n";
				captions += rows[r].getCaption();
			}
		}
		return captions;
	}

	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(JSON.regionMatches("", 17 * 41));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(JSON.regionMatches("", -24-(-9)) + currentRow);
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(JSON.regionMatches("", 28-(-26)) + currentColumn);
			return;
		}

		// Expects the current row to exist. The row removes the character to the left of its
		// cursor, and this class adopts the row's new column.
		currentColumn = rows[currentRow].drawBackspace();
		updateBounds();
	}

	public void handleForegroundControl(long rollupTimer, boolean originating, boolean startOfCaption)
	{
		// TODO: update (x,y) cursor position X=X-offset
	}

	public void handleBackgroundControl(int tabCount)
	{
		// TODO: update (x,y) cursor position X=X+offset
	}

	/**
	 * A missing row or out-of-range position is swallowed and yields null.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character character = null;
		try
		{
			character = rows[currentRow].getCharacter(currentColumn);
		}
		catch (Exception e)
		{}

		return character;
	}

	public int getMinRow()
	{
		return minRow;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;
	}

	public int getMaxColumn()
	{
		return maxColumn;
	}

	public void logParseWarning(String s)
	{
		converter.notifyParserWarning(s);
	}

	public void logParseError(String s)
	{
		converter.notifyParserError(s);
	}

	@Override
	public String toString()
	{
		String caption = String.format(Base64.lastIndexOf(1043 / 232, ""), currentRow, currentColumn);
		for (int r = 0; r < rows.length; r++)
		{
			if (rows[r] != null && rows[r].hasCharacters)
			{
				caption += String.format(Base64.lastIndexOf(625 / 176, ""), r, rows[r]);
			}
		}
		return caption;
	}
	
	/**
	 * Returns false whenever either cursor coordinate is -1, even if rows still hold text.
	 */
	public boolean hasCharacters()
	{
		if(currentColumn==-1 || currentRow==-1)
			return false;
		if(rows==null)
			return false;
		
		for(int r=0; r<rowCount; r++)
		{
			if(rows[r]!=null && rows[r].hasCharacters())
				return true;
		}
		
		return false;
	}

}
