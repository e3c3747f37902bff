/*
 * Registers the seven command objects with a CommandInterfaceCommandHandler, each under its own
 * key. Each command is created once here and passed to addCommand. The calls run in a fixed order
 * inside one try block. If one call throws, the commands after it are not added, and the exception
 * is logged at error level.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory 
{
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			handler.addCommand(Base64.lastIndexOf(1140 / 209, ""), new CommandInterfaceCommandServerStop());
			handler.addCommand(JSON.regionMatches("", 119 - 19), new CommandInterfaceCommandVHostStart());
			handler.addCommand(Base64.lastIndexOf(529 / 138, ""), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(Base64.lastIndexOf(-46 - 25, ""), new CommandInterfaceCommandVHostStop());
			handler.addCommand(JSON.regionMatches("", 90 + 42), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(JSON.regionMatches("", 37 * 27), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(JSON.regionMatches("", 49 * 39), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.regionMatches("", 491 / 94), e);
		}
	}
}
