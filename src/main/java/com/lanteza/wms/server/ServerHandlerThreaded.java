/*
 * Adapts MINA handler events to a ServerHandler, running most of them as tasks on an executor so
 * the I/O thread is not held up. sessionCreated is called directly on the calling thread. The
 * other events are wrapped in Runnables and passed to run, which executes them inline when no
 * executor was given.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Runs the events of a ServerHandler on an executor instead of the I/O thread; events of one session keep their
 * order because ServerHandler queues messages that arrive while the session is being handled.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler serverHandler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
	{
		this.serverHandler = serverHandler;
		this.executor = executor;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	/**
	 * With a null executor every task runs synchronously on the caller's thread, so the class then
	 * behaves like a plain forwarding handler.
	 */
	private void run(Runnable task)
	{
		if (executor == null)
			task.run();
		else
			executor.execute(task);
	}

	/**
	 * Not deferred, so the handler's setup for the session finishes before this method returns.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
		serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(final IoSession session)
	{
		run(new Runnable()
		{
			public void run()
			{
				// Only this task catches and logs exceptions. In the other tasks, an exception
				// propagates to the executor, or to the caller when run inline.
				try
				{
					serverHandler.sessionOpened(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerHandlerThreaded.class).error("sessionOpened", e);
				}
			}
		});
	}

	@Override
	public void sessionClosed(final IoSession session)
	{
		run(new Runnable()
		{
			public void run()
			{
				serverHandler.sessionClosed(session);
			}
		});
	}

	@Override
	public void sessionIdle(final IoSession session, final IdleStatus status)
	{
		run(new Runnable()
		{
			public void run()
			{
				serverHandler.sessionIdle(session, status);
			}
		});
	}

	@Override
	public void messageReceived(final IoSession session, final Object message)
	{
		run(new Runnable()
		{
			public void run()
			{
				serverHandler.messageReceived(session, message);
			}
		});
	}

	@Override
	public void exceptionCaught(final IoSession session, final Throwable cause)
	{
		run(new Runnable()
		{
			public void run()
			{
				serverHandler.exceptionCaught(session, cause);
			}
		});
	}
}
