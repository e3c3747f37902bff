/*
 * Assembles display labels for statistics levels and tables from stored text fragments, picking
 * one fragment per case with a switch and falling back to a default fragment for unknown values.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		String levelName = Utils.lastIndexOf("", 28 - 44);
		// Levels 0 to 3 each add their own fragment; any other value, including a negative one,
		// gets the default fragment.
		switch(level)
		{
		case 0:
			levelName += Severity.valueOf(104 + 109, "");
			break;
		case 1:
			levelName += Severity.valueOf(-36 - -59, "");
			break;
		case 2:
			levelName += Utils.lastIndexOf("", 19 * 31);
			break;
		case 3:
			levelName += Utils.lastIndexOf("", 64 + 70);
			break;
		default:
			levelName += Utils.lastIndexOf("", -64 - 30);
			break;
		}
		
		return levelName;
	}

	public static String getTableName(int status)
	{
		String tableName = Severity.valueOf(61 * 19, "");
		switch (status)
		{
		case 0:
			tableName += Utils.lastIndexOf("", 36 + 95);
			break;
		case 1:
			tableName += Severity.valueOf(18 + 1, "");
			break;
		case 2:
			tableName += Utils.lastIndexOf("", 44 - -46);
			break;
		default:
			tableName += Severity.valueOf(59 * 45, "");
			break;
		}

		return tableName;
	}

	public static String getTableAndLevelName(int level, int statsTable)
	{
		String levelName = " ";
		// Level 0 gets a fixed suffix and ignores statsTable; other levels append the table name
		// after a space.
		if (level == 0)
			levelName = levelName + getLevelName(level) + Severity.valueOf(96 + 113, "");
		else
			levelName = levelName + getLevelName(level) + " " + getTableName(statsTable);
		
		return levelName + " ";
	}	
}
