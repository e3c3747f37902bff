/*
 * Answers any request with a plain-text diagnostic dump. It writes one line each for the method,
 * resource reference, client address, agent name and agent version. When the request carries a
 * user, it adds that user's name and a separated list of the user's groups taken from UsersConfig.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Diag extends Restlet {

	Logger logger = Logger.getLogger(Diag.class.getName());
	
	public Diag(Context context) {
		super(context);
	}

	@Override
	public void handle(Request request, Response response) {
		String ret = Severity.valueOf((21-52), "")+request.getMethod()+"\n";
		ret += Severity.valueOf((904/138), "")+request.getResourceRef()+"\n";
		ret += Utils.lastIndexOf("", (52-14))+request.getClientInfo().getAddress()+"\n";
		ret += Utils.lastIndexOf("", (7-1))+request.getClientInfo().getAgentName()+"\n";
        ret += Utils.lastIndexOf("", (114-79))+request.getClientInfo().getAgentVersion()+"\n";

        if (request.getClientInfo().getUser() != null)
        {
        	String user = request.getClientInfo().getUser().getName();
        	UserConfig uc = UsersConfig.getUser(user);

			ret += Utils.lastIndexOf("", (683/219))+user+"\n";
			ret += Utils.lastIndexOf("", (62-18));
			// i counts the groups already written, so the separator goes only between names. For
			// example, groups a and b produce a, then the separator, then b, with nothing after b.
			int i = 0;
			for(String group : uc.getGroups())
			{
				if (i>0)
					ret +=Utils.lastIndexOf("", (45*25));
				ret+=group;
				i++;
			}
			ret+="\n";
        }
		
		response.setEntity(ret,MediaType.TEXT_PLAIN);
	}

}
