/*
 * Routes each UDP bind either to one lazily created underlying transport or to the port-sharing
 * manager, and remembers which one was used for each address. The port-sharing manager is used
 * only when a single session binds a port that the manager auto-assigned. Otherwise the address
 * goes to the underlying transport, which is multicast or unicast depending on the flag. A map
 * keyed by a unique string for each socket address records that choice, so single and bulk unbinds
 * go back the same way. One lock guards both the map and the lazy creation, while the bind and
 * unbind calls themselves run outside it. init must supply the manager before bind, because bind
 * calls it directly.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records how one address was bound, so unbinding can follow the same path: sharedPort true
	 * means the port-sharing manager holds the address, false means the underlying transport does.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean sharedPort = false;
		
		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	};
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
    /**
     * Keyed by NetworkUtils' unique string for the socket address, so a repeated bind to the same
     * address replaces the earlier entry; read and written only under lock.
     */
    private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
    private Object lock = new Object();

	public UDPTransportShared()
	{
		super();
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
    /**
     * Creates the single underlying transport on first use, under lock. The multicast flag is read
     * only at creation, so calling setMulticast later does not replace a transport that already
     * exists. copyContext runs before the field is returned to any caller. Calls from blocks that
     * already hold lock work because Java monitors are reentrant.
     */
    private final IUDPTransport getOrCreateTransport()
    {
    	IUDPTransport transport = null;
    	synchronized(lock)
    	{
    		if (this.transport == null)
    		{
    			if (multicast)
    				this.transport = new RTPMulticastTransport();
    			else
    				this.transport = new RTPUDPTransportMina();
    			
    			this.transport.copyContext(this);
			}
    		transport = this.transport;
		}
    	return transport;
    }

    public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler rtpUDPMessageHandler, String address, int port, String unicastAddress, int timeout, int numSessions)
    {
    	InetSocketAddress socketAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
    	
    	// Sharing needs both conditions. For example, numSessions 2 on an auto-assigned port gives
    	// false, and the dedicated transport is used.
    	boolean sharedPort = (numSessions == 1) && portSharingManager.isPortAutoAssigned(port);
    	
    	WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.lastIndexOf(5 * 19, "") + getLoggingContextStr() + Base64.lastIndexOf(45 * 61, "") + port + JSON.regionMatches("", 81 - 73) + (numSessions == 1) + JSON.regionMatches("", 65 - 5) + portSharingManager.isPortAutoAssigned(port) + JSON.regionMatches("", 33 * 3) + sharedPort);
    	IUDPTransport transport = null;
    	
    	String addressStr = NetworkUtils.socketAddressToUniqueStr(socketAddress);
    	// The entry is recorded and the transport obtained while holding the lock, but the bind
    	// call itself happens after the lock is released.
    	synchronized(lock)
    	{
        	if (!sharedPort)
        		transport = getOrCreateTransport();
    		addressHolders.put(addressStr, new AddressHolder(socketAddress, sharedPort));
    	}
    	
    	Executor executor = getExecutor();
    	if (transport != null)
    		transport.bind(config, rtpUDPMessageHandler, address, port, unicastAddress, timeout, numSessions);
    	else
    		portSharingManager.bind(this, socketAddress, rtpUDPMessageHandler, executor, config);
		// Returns the address built here, not anything produced by the underlying bind.
		return socketAddress; 
    }

    /**
     * For a non-shared holder the caller has to pass the transport; unbind and unbindAll fetch it
     * only when a non-shared entry exists. A null holder is ignored.
     */
    protected void unbind(AddressHolder holder, IUDPTransport transport)
    {
    	if (holder == null)
    		return;
    	if (!holder.sharedPort)
    		transport.unbind(holder.address);
    	else
    		portSharingManager.unbind(this, holder.address);
    }
    
    public void unbind(InetSocketAddress socketAddress)
    {
    	IUDPTransport transport = null;
    	AddressHolder holder = null;
    	
    	String addressStr = NetworkUtils.socketAddressToUniqueStr(socketAddress);
    	synchronized(lock)
    	{
    		holder = addressHolders.remove(addressStr);
        	if (holder != null && !holder.sharedPort)
        		transport = getOrCreateTransport();
    	}
    	
		unbind(holder, transport);
    }

    /**
     * Copies and clears the map under the lock, then unbinds outside it. transport stays null when
     * every entry is shared, and only non-shared entries use it.
     */
    public void unbindAll()
    {
    	List<AddressHolder> addressHolderArr = new ArrayList<AddressHolder>();
    	IUDPTransport transport = null;
		synchronized(lock)
		{
			for (AddressHolder holder : addressHolders.values())
			{
				if (holder == null)
					continue;
				if (!holder.sharedPort)
	        		transport = getOrCreateTransport();
				addressHolderArr.add(holder);
			}
			addressHolders.clear();
		}    			

		for (AddressHolder holder : addressHolderArr)
			unbind(holder, transport);
    }

	public boolean isMulticast()
    {
    	return multicast;
    }

	public void setMulticast(boolean multicast)
    {
    	this.multicast = multicast;
    }
}
