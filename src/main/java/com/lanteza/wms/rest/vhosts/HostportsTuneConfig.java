/*
 * Lets the advanced settings of every host port in a virtual host be read or written in a single
 * REST call. `loadObject` gets the port names from `HostPortsConfig`, then builds and loads one
 * `HostPortConfigAdv` per port. `saveObject` points each child at the current vhost and saves the
 * children one by one, stopping at the first failure.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TuneHostPorts")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/tunehostports", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class HostportsTuneConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name = null;
	
	/**
	 * `loadObject` appends to this list without clearing it, so its contents depend on what was
	 * there before the call.
	 */
	@JsonProperty("hostports")
	@XStreamAlias("HostPorts")
	List<HostPortConfigAdv> hostPortAdvs = new ArrayList<HostPortConfigAdv>();

	public HostportsTuneConfig()
	{
	}
	
	public HostportsTuneConfig(String name)
	{
		this.name = name;
		addToStringKeyMap(Severity.valueOf(121 + 125, ""), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(49 * 29, ""));
	}
	
	
	public List<HostPortConfigAdv> getHostPortAdv()
	{
		return hostPortAdvs;
	}
	
	public void setHostPortAdv(List<HostPortConfigAdv> hostPortAdvs)
	{
		this.hostPortAdvs = hostPortAdvs;
	}
	
	@Override
	public boolean loadObject()
	{
		String vhost = getStringVariable(Utils.lastIndexOf("", 57 * 17));
		
		HostPortsConfig hostPortsConfig = new HostPortsConfig(vhost);
		
		List<String> hostPortNames = hostPortsConfig.getHostports();
		
		// `HostPortsConfig`'s constructor has already read the names, so this list is non-null; it
		// is empty when the vhost file is missing. The boolean result of each child's `loadObject`
		// is not checked.
		for (String portname : hostPortNames)
		{
			HostPortConfigAdv hostPortAdv = new HostPortConfigAdv(vhost, portname);
			hostPortAdv.loadObject();
			hostPortAdvs.add(hostPortAdv);
		}

		return super.loadObject();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode nothing is written: a warning is logged and a success response is
		// returned.
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.valueOf(874 / 211, ""));
			response.success = true;
			response.message = Utils.lastIndexOf("", 16 - -45);
			return response;
		}

		for (HostPortConfigAdv hostPortAdv : hostPortAdvs)
		{
			// Looked up inside the loop, but it returns the same vhost on every pass.
			String vhost = getStringVariable(Severity.valueOf(21 * 27, ""));
			hostPortAdv.setVhost(vhost);
			// Both key entries are set before saving, so each child resolves its `{portname}`
			// XPath and its file path against this request's vhost and its own name.
			hostPortAdv.stringKeyMap.put(Severity.valueOf(-35 - -41, ""), hostPortAdv.getVhost());
			hostPortAdv.stringKeyMap.put(Severity.valueOf(3 + 95, ""), hostPortAdv.getName());
			
			response = hostPortAdv.saveObject();
			
			// Ports earlier in the list stay saved; later ports are not attempted. With an empty
			// list, the freshly created default response is returned.
			if (!response.isSuccess())
				break;
		}

		return response;
	}
	
	@Override
	public String getFilename()
	{
		// Same path scheme as `HostPortConfigAdv.getFilename`: the vhost directory from a string
		// variable, a separator string, then the XML filename.
		String vhostHome = VHostsConfig.getVHostDir(getStringVariable(Utils.lastIndexOf("", 17 * 7)));
		return vhostHome + Utils.lastIndexOf("", 27 * 29) + getXMLFilename();
	}
	
	public static HostportsTuneConfig getObjectFromREST(String vhost, WMSClientSecurity security)
	{
		// Client-side helper that fills this class's URL template with the vhost and fetches the
		// aggregate over REST.
		return (HostportsTuneConfig) getObjectFromREST(getUrl(Severity.valueOf(60 + 27, ""), vhost, HostportsTuneConfig.class), HostportsTuneConfig.class, security);
	}
}
