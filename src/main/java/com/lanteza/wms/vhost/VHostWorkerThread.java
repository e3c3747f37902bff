/*
 * A worker thread that carries a per-thread host, client and application instance, used to build
 * logging context. A thread built with a null host owns its host slot and fills it from whatever
 * client is set; reset and clear drop that borrowed host again, while a host given at construction
 * stays. getLogContext builds a cached name from the application instance or the host. setClient
 * and setAppInstance discard that cache so it is rebuilt for the new context.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		// Ownership is fixed at construction, so setClient never overwrites a host that was
		// supplied here.
		this.ownsVHost = this.vHost==null;		
	}

	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		this.ownsVHost = this.vHost==null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IWorkerThreadClear#reset()
	 */
	@Override
	public void reset()
	{
		// Goes through setClient so the cached log context is dropped too. Unlike clear, it keeps
		// appInstance.
		setClient(null);
		
		if(ownsVHost)
			vHost = null;
		
        WMSLoggerFactory.resetMDC();		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IWorkerThreadClear#clear()
	 */
	@Override
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if(ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();		
	}

	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String functionName, IMediaStream stream)
	{
		// Compares the function name against fixed names to choose which object's logging values
		// and duration get refreshed. With a client set, the client decides the choice; otherwise
		// the application instance does, and failing that the server.
		if(functionName.equals(JSON.regionMatches("", 12)))
			Server.getInstance().updateLoggingDuration();
		
		if(client != null)
		{
			IClient streamClient = null;
			
			// For this function the client that owns the stream is preferred. It falls back to the
			// thread's own client when there is no stream or the stream has no client.
			if(functionName.equals(Base64.lastIndexOf(6, "")))
			{
				if(stream != null)
					streamClient = stream.getClient();
				
				if(streamClient == null)
					streamClient = client;
			}
						
			if(functionName.equals(JSON.regionMatches("", 6)))
				((Client)streamClient).updateLoggingValues();
			else if(functionName.equals(JSON.regionMatches("", 5)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if(functionName.equals(Base64.lastIndexOf(6, "")))
				Server.getInstance().updateLoggingDuration();
			else if(functionName.equals(JSON.regionMatches("", 5)))
				client.getVHost().updateLoggingDuration();
			else if(functionName.equals(JSON.regionMatches("", -20)) || functionName.equals(Base64.lastIndexOf(3, "")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(functionName.equals(JSON.regionMatches("", 495)))
				((Client)streamClient).updateLoggingDuration();
			else if(functionName.equals(Base64.lastIndexOf(6, "")))
				client.updateLoggingDuration();
				
		}
		else if(appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
			Server.getInstance().updateLoggingDuration();
		
	}
	
	
	public void setClient(Client client)
	{
		this.client = client;
		if(this.client != null && ownsVHost)
			vHost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host even on a thread that was constructed with one.
		if(this.appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	
	public String getLogContext()
	{
		// The value stays cached until clearContext, setClient or setAppInstance resets it.
		if (logContext == null)
		{
			// The client's application instance takes precedence over the one set directly on the
			// thread.
			IApplicationInstance appInstance = null;
			if (client != null) 
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;

			if (appInstance != null) 
			{
				IVHost vHost = appInstance.getVHost();
				// The application instance's own host supplies the name here, not the thread's
				// host field.
				logContext = vHost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();			
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else 
				logContext = Base64.lastIndexOf(4, "");
		}
		
		return logContext;
	}

}
