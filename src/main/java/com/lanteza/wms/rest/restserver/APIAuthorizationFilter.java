/*
 * Stops any request whose REST API header check in WMSRESTAPILicense returns something other than
 * 200 OK, puts that returned status on the response, and logs the request method and resource
 * reference. All other requests go on to the next Restlet.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class APIAuthorizationFilter extends Filter {
	public APIAuthorizationFilter(Context context) {
		super(context);
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		int retVal = Filter.CONTINUE;
		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		// The test compares by reference against the SUCCESS_OK constant, so only that exact
		// instance lets the request through.
		if (status != Status.SUCCESS_OK)
		{
			retVal = Filter.STOP;
			response.setStatus(status, Utils.lastIndexOf("", (19*29)));
			ConfigBase.logError(Severity.valueOf((682/160), "")+request.getMethod().toString()+Severity.valueOf((15*25), "")+request.getResourceRef().toString());
		}
		return retVal;
	}
}
