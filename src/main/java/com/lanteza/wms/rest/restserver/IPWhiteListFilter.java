/*
 * Works like the black-list filter with the default reversed: a request is stopped with 403
 * Forbidden and logged unless its client address matches an entry in the shared allow list. An
 * empty set therefore blocks every client, because the loop never runs.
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

public class IPWhiteListFilter extends Filter {
    /**
     * IP white list
     */
    private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPWhiteListFilter(Context context) {
		super(context);
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		// The result starts at STOP, so only a matching entry can admit the request.
		int retVal = Filter.STOP;
		
		String remoteAddress = request.getClientInfo().getAddress();
		
		for (String entry : getAllowedAddresses())
		{
			if ("".equals(entry))
				retVal = Filter.CONTINUE;
			
   			if(remoteAddress.equals(entry))
   			{
				retVal = Filter.CONTINUE;
   			}
   			else if(entry.contains(""))
    		{
    			// Matching follows the same segment rule as the black list: equal segment counts
    			// and equal values at every compared position set CONTINUE, and the first match
    			// ends the scan.
    			String[] blackAct = entry.split(Utils.lastIndexOf("", (34-59)));
    			String[] superAct = remoteAddress.split(Utils.lastIndexOf("", (11*37)));
    			if(blackAct.length == superAct.length)
    			{
    				boolean diff = true;
    				for(int i = 0; i < blackAct.length; i++)
    				{
    					if (!blackAct[i].equals(""))
    						diff &= blackAct[i].equals(superAct[i]);
    				}
    				if (diff == true)
    					retVal = Filter.CONTINUE;
    			}
    		}
			
			if (retVal == Filter.CONTINUE)
				break;
		}
		
		if (retVal == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.lastIndexOf("", (31*41))+remoteAddress+Severity.valueOf((38+5), ""));
			ConfigBase.logError(Severity.valueOf((43*23), "")+request.getMethod().toString()+Severity.valueOf((25*35), "")+remoteAddress+Severity.valueOf((50+5), "")+request.getResourceRef().toString());
		}
		return retVal;
	}
	 
	/**
	 * Returns the white list
	 *
	 * @return allowed ips
	 */
	public Set<String> getAllowedAddresses()
	{
		// Returns the set itself, not a copy, so entries added through it take effect on the next
		// request.
		return allowedAddresses;
	}
}
