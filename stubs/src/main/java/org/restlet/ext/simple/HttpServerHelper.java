// Small stand-in for the Restlet Simple extension (org.restlet.ext.simple), which is not served:
// only the members this project calls; the plain HTTP server connector hands on to the Jetty connector.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpServerHelper extends org.restlet.ext.jetty.HttpServerHelper
{
	public HttpServerHelper(Server server)
	{
		super(server);
	}
}
