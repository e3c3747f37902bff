// Small stand-in for the Restlet Simple extension (org.restlet.ext.simple), which is not served:
// only the members this project calls; the HTTPS server connector hands on to the Jetty connector.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpsServerHelper extends org.restlet.ext.jetty.HttpsServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
