/*
 * Carries one virtual host entry as a name and a REST URI, passing both to the ShortObject base.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
		super();
	}

	public VHostShortObject(String name, String uri)
	{
		super(name, uri);
	}
}
