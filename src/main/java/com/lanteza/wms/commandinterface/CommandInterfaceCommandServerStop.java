/*
 * Shuts the server down on request without blocking the reply. invoke logs the request, sets 200
 * and passes the request's IoSession to a new ServerStopper thread, then returns at once. The
 * thread closes that session if there is one, waits 500 ms, then calls stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * session has to be assigned before start(), because run reads the field only once. If it is
	 * left null, the close step is skipped.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		@Override
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				// The 500 ms sleep separates the session close from stopServer. If it is
				// interrupted, the exception is caught and logged, and stopServer is not called.
				Thread.sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.lastIndexOf(13 - -59, ""), e);
			}
		}
	}
	
	@Override
    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) 
	{        	
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.lastIndexOf(439 / 80, ""));

		responseMessage.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = requestMessage.getIoSession();
		serverStopper.start();		
	}
	
	@Override
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
