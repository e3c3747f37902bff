/*
 * Provides a process-wide registry, reached through getInstance, that reference-counts listener
 * threads per address. acquireAuthorizer creates and initializes one
 * SmoothStreamingMulticastAuthorizer the first time an address is seen, and returns a new id on
 * every call. releaseAuthorizer drops an id and shuts the thread down once its address has no ids
 * left. Map changes happen under one lock, while init and shutdown run after that lock is
 * released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		/**
		 * Ids currently held for this address; the entry stays in entriesByAddress only while this
		 * set is non-empty.
		 */
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Lazy creation under staticLock, so concurrent first callers all receive the same instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
        synchronized (staticLock)
        {
	        if (instance == null)
	        	instance = new SmoothStreamingMulticastAuthorizers();

	        return instance;
        }
	
	}
	
	/**
	 * Ids start at 1 and grow by one per acquire, and a released id is never handed out again.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public SmoothStreamingMulticastAuthorizers()
	{
		
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
    {
		SmoothStreamingMulticastAuthorizer authorizer = null;
		// Returns null for an id that was never issued or has already been released.
		Long lid = new Long(id);
        synchronized (this.lock)
        {
        	AuthorizerEntry entry = this.entriesById.get(lid);
        	if (entry != null)
        		authorizer = entry.authorizer;
        }
		return authorizer;
    }
	
	public boolean releaseAuthorizer(long id)
    {
		boolean success = false;
		Long lid = new Long(id);

		AuthorizerEntry tmpEntryToKill = null;
		boolean kill = false;
        synchronized (this.lock)
        {
    		// An unknown or already released id returns false and changes nothing, so releasing an
    		// id twice is harmless.
    		AuthorizerEntry entry = this.entriesById.remove(lid);
        	if (entry != null)
        	{
        		success = true;
        		entry.ids.remove(lid);
        		// The last holder also removes the address mapping, so a later acquire of the same
        		// address creates and starts a fresh thread.
        		if (entry.ids.size() <= 0)
        		{
        			this.entriesByAddress.remove(entry.address);
        			tmpEntryToKill = entry;
        			kill = true;
        		}
        	}
        }
        
        if (kill)
        {
        	try
        	{
        		// Called outside the lock; shutdown only sets a flag, and the thread stops after
        		// its current receive or timeout.
        		tmpEntryToKill.authorizer.shutdown();
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf(1 + 124, ""), e);
        	}
        }
        return success;
    }
	
	public long acquireAuthorizer(String address)
	{
		return this.acquireAuthorizer(address, 0);
	}
	
	public long acquireAuthorizer(String address, int port)
    {
		long id = -1;
		
		AuthorizerEntry tmpEntryToStart = null;
		boolean start = false;
        synchronized (this.lock)
        {
        	AuthorizerEntry entry = this.entriesByAddress.get(address);
        	if (entry == null)
        	{
        		entry = new AuthorizerEntry();
        		entry.address = address;
        		// The thread object is built inside the lock so that concurrent callers share it,
        		// but init runs outside the lock so socket setup does not hold other callers up.
        		entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
        		start = true;
        		tmpEntryToStart = entry;
        		this.entriesByAddress.put(address, entry);
        	}
        	
        	// Example: the first acquire of address A returns 1 and starts a thread; a second
        	// acquire returns 2 with no new thread. Releasing 1 leaves it running, and releasing 2
        	// stops it.
        	id = this.nextId;
        	Long lid = new Long(this.nextId);
        	entry.ids.add(lid);
        	this.entriesById.put(lid, entry);
        	
        	this.nextId++;
        }
        
        if (start)
        {
        	try
        	{
        		tmpEntryToStart.authorizer.init();
        	}
        	catch(Exception e)
        	{
        		// If init throws, the error is logged but the id is still returned and the entry
        		// stays registered.
        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.regionMatches("", 120 + 54), e);
        	}
        }
        
		return id;
    }
}
