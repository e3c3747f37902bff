// Small stand-in for MINA 1.1.7's org.apache.mina.common.IoSession: the library's interface as the jar declares it,
// plus the session calls the project makes that the jar lacks (write listeners kept for the session, first pending write id, bytes
// waiting, idle time in milliseconds), given as default methods over the jar's own members.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IoSession
{
	String WRITE_LISTENERS = IoSession.class.getName() + ".writeListeners";

	IoService getService();

	IoServiceConfig getServiceConfig();

	IoHandler getHandler();

	IoSessionConfig getConfig();

	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttachment();

	Object setAttachment(Object attachment);

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	Object setAttribute(String key);

	Object removeAttribute(String key);

	boolean containsAttribute(String key);

	Set<String> getAttributeKeys();

	TransportType getTransportType();

	boolean isConnected();

	boolean isClosing();

	CloseFuture getCloseFuture();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	SocketAddress getServiceAddress();

	int getIdleTime(IdleStatus status);

	long getIdleTimeInMillis(IdleStatus status);

	void setIdleTime(IdleStatus status, int idleTime);

	int getWriteTimeout();

	long getWriteTimeoutInMillis();

	void setWriteTimeout(int writeTimeout);

	TrafficMask getTrafficMask();

	void setTrafficMask(TrafficMask trafficMask);

	void suspendRead();

	void suspendWrite();

	void resumeRead();

	void resumeWrite();

	long getReadBytes();

	long getWrittenBytes();

	long getReadMessages();

	long getWrittenMessages();

	long getWrittenWriteRequests();

	int getScheduledWriteRequests();

	int getScheduledWriteBytes();

	long getCreationTime();

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	boolean isIdle(IdleStatus status);

	int getIdleCount(IdleStatus status);

	long getLastIdleTime(IdleStatus status);

	/** Idle time in milliseconds, kept at the second granularity of this MINA version (at least one second). */
	default void setIdleTimeInMillis(IdleStatus status, int idleTimeMillis)
	{
		// Milliseconds round up to whole seconds, so 1 to 1000 ms set 1 second and 1500 ms sets 2,
		// because MINA 1.1.7's setIdleTime takes seconds only.
		setIdleTime(status, idleTimeMillis <= 0 ? 0 : Math.max(1, (idleTimeMillis + 999) / 1000));
	}

	/** Id of the first write request still waiting: the count of requests written so far, or -1 when none waits. */
	default long getFirstWriteRequestId()
	{
		return getScheduledWriteRequests() > 0 ? getWrittenWriteRequests() : -1;
	}

	default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	@SuppressWarnings("unchecked")
	default void addWriteListener(Object listener)
	{
		synchronized (this)
		{
			List<Object> listeners = (List<Object>)getAttribute(WRITE_LISTENERS);
			if (listeners == null)
			{
				listeners = new ArrayList<Object>();
				setAttribute(WRITE_LISTENERS, listeners);
			}
			listeners.add(listener);
		}
	}

	default void clearWriteListeners()
	{
		removeAttribute(WRITE_LISTENERS);
	}
}
