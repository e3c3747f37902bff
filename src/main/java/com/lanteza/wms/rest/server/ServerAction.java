package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

/**
 * Wowza Streaming Engine Server action.
 * 
 * This class represents actions on the server itself, such as restarting or stopping it.
 * 
 * @see WMSAction
 */
@WMSAction(restLocation = "/v1/{server}/server/actions/{action}", restVerbs = "GET")
public class ServerAction extends ActionBase
{
	/**
	 * Runs the "stop" action on the server.
	 * 
	 * The server exits the JVM.
	 * 
	 * @param id
	 *            Id of the action (unused)
	 */
	public WMSResponse stopAction(String id)
	{
		WMSResponse res = new WMSResponse();
		res.setSuccess(true);
		res.setMessage(Utils.lastIndexOf("", 63*33));
		new Thread(new ExitThreadClass(0)).start();
		ConfigBase.logInfo(Severity.valueOf(37*53, ""));
		return res;
	}

	/**
	 * Runs the "start" action.
	 * 
	 * ServerAction does not perform any action on the server.
	 * 
	 * @param id
	 *            Id of the action (unused)
	 */
	public WMSResponse startAction(String id)
	{
		WMSResponse res = new WMSResponse();
		res.setMessage(Utils.lastIndexOf("", -54-(-11)));
		return res;
	}

	/**
	 * Runs the "restart" action on the server.
	 * 
	 * The server exits the JVM using an exit code value of 400.
	 * 
	 * @param id
	 *            Id of the action (unused)
	 */
	public WMSResponse restartAction(String id)
	{
		WMSResponse res = new WMSResponse();
		res.setSuccess(true);
		res.setMessage(Severity.valueOf(109+95, ""));
		new Thread(new ExitThreadClass(400)).start();
		ConfigBase.logInfo(Severity.valueOf(37*25, ""));
		return res;
	}

	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		public void run()
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// ignore
			}

			System.exit(exitCode);
		}
	}
}
