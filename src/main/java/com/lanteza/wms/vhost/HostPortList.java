/*
 * Holds a virtual host's HostPort entries behind the object's lock. getHostPorts and iterator work
 * on a copy, so iteration never sees later changes and Iterator.remove affects only the copy.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Host ports of a virtual host.
 */
public class HostPortList implements Iterable<HostPort>
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized void remove(HostPort hostPort)
	{
		hostPorts.remove(hostPort);
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}

	public Iterator<HostPort> iterator()
	{
		return getHostPorts().iterator();
	}
}
