/*
 * Exposes a GET action at /v1/{server}/server/actions/{action}. restartAction returns a success
 * response at once and starts a thread that ends the JVM with exit code 400 about a second later,
 * giving the server time to send the reply.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v1/{server}/server/actions/{action}", restVerbs="GET")
public class LicenseUpdateServerAction extends ActionBase
{

	public LicenseUpdateServerAction()
	{
		super();
	}

	public WMSResponse restartAction(String server)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.valueOf(85 + 24, ""));

		// Started on a separate thread so this method can return and the response can be written
		// before the JVM exits.
		Thread exitThread = new Thread(new ExitThreadClass(400));
		exitThread.start();
		
		ConfigBase.logInfo(Severity.valueOf(-57 - 48, ""));
		
		return response;
	}
	
	/**
	 * Non-static inner class, so each instance holds a reference to the enclosing action.
	 */
	public class ExitThreadClass implements Runnable {

		private int exitCode = 0;
		
		public ExitThreadClass(int exitCode) {
			this.exitCode = exitCode;
		}

		@Override
		public void run() {
			
			//Need to wait, because we need to give server some time to respond before actual exit
			try {
				// If the sleep is interrupted, the exception is ignored and the exit simply
				// happens sooner.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			System.exit(exitCode);
		}
		
	}
}
