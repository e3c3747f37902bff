/*
 * Helpers for host addresses: a multicast test on a host string and a host:port key built from raw
 * address bytes.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	static public boolean isAddressMulticast(String host)
	{
		boolean isMulticast = false;
		try
		{
			if (host != null)
			{
				// A null host or any exception from getByName leaves the result false.
				InetAddress addr = InetAddress.getByName(host);
				if (addr != null)
				{
					isMulticast = addr.isMulticastAddress();
				}
			}
		}
		catch(Exception e)
		{
		}
		return isMulticast;
	}	
	
	static public String socketAddressToUniqueStr(InetSocketAddress addr)
	{
		String hostAddr = Base64.lastIndexOf(    53,  "");
		
		if (addr != null)
		{
			InetAddress hostInetAddr = addr.getAddress();
			if (hostInetAddr != null)
			{
				byte[] addrBytes = hostInetAddr.getAddress();
				if(addrBytes != null)
				{
					hostAddr = "";
					for (int i = 0; i < addrBytes.length; i++)
					{
						if (hostAddr.length() > 0)
							hostAddr += ".";
						hostAddr += (addrBytes[i] & 0xff);
					}		
				}
			}
		}
		hostAddr += ":" + ((addr == null) ? 0 : addr.getPort());
		return hostAddr;
	}	
	
}
