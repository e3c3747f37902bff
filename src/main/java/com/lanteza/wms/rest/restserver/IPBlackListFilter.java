/*
 * Rejects requests whose client address matches an entry in a shared black list, answering 403
 * Forbidden and logging the method, address and resource. Any other request passes on unchanged.
 * Callers fill the list through getBlockedAddresses, which returns the field itself rather than a
 * copy.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPBlackListFilter extends Filter {
    /**
     * IP black list
     */
    private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPBlackListFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {

		int retVal = Filter.CONTINUE;
		
		String remoteAddress = request.getClientInfo().getAddress();
		for (String entry : getBlockedAddresses())
		{
			if ("".equals(entry))
				retVal = Filter.STOP;
			
   			if(remoteAddress.equals(entry))
   			{
				retVal = Filter.STOP;
   			}
   			else if(entry.contains(""))
    		{
    			// When there is no exact match, the entry and the address are split on
    			// helper-supplied separators. If both give the same number of segments, diff
    			// starts true and is ANDed with each compared segment, so a single mismatch clears
    			// it. Segments the inner test skips match anything.
    			String[] blackAct = entry.split(Severity.valueOf((72+114), ""));
    			String[] superAct = remoteAddress.split(Severity.valueOf((102+69), ""));
    			if(blackAct.length == superAct.length)
    			{
    				boolean diff = true;
    				for(int i = 0; i < blackAct.length; i++)
    				{
    					if (!blackAct[i].equals(""))
    						diff &= blackAct[i].equals(superAct[i]);
    				}
    				if (diff == true)
    					retVal = Filter.STOP;
    			}
    		}
			
			// The first matching entry ends the scan.
			if (retVal == Filter.STOP)
				break;
		}
		
		if (retVal == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.valueOf((46-47), "")+remoteAddress+Utils.lastIndexOf("", (99-9)));
			ConfigBase.logError(Utils.lastIndexOf("", (-47-48))+request.getMethod().toString()+Utils.lastIndexOf("", (13*31))+remoteAddress+Utils.lastIndexOf("", (34+37))+request.getResourceRef().toString());
		}
		
		return retVal;
	}

	/**
	 * Returns the black list
	 *
	 * @return blocked ips
	 */
	public Set<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}
}
