/*
 * Exposes read-only transcoder availability and license counts at a GET-only REST location,
 * filling its four public fields from the current thread's server status object instead of from a
 * stored file. Both load paths call loadServerStatus first and then defer to the base class, so
 * the copied values are set before the base load runs. If the class named at runtime cannot be
 * loaded, the fields keep their current values, which are false and 0 on a fresh instance.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig
	(
		restLocation = "/v1/{server}/transcoder",
    	restVerbs = "GET",
    	xmlFilename = ""
	)
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;
	
	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;
	
	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;
	
	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;
	
	public TranscoderConfig()
	{
		// Sets up this instance's URL through the base class as soon as it is constructed.
		this.initUrl();
	}
	
	public boolean isAvailable()
	{
		return this.available;
	}

	public boolean isLicensed()
	{
		return this.licensed;
	}
	
	public int getLicenses()
	{
		return this.licenses;
	}

	public int getLicensesInUse()
	{
		return this.licensesInUse;
	}

	public boolean exists()
	{
		// Always true: the values come from server status, not from a stored object that could be
		// absent.
		return true;
	}

	public boolean loadObject()
	{
		this.loadServerStatus();
		return super.loadObject();
	}
	
	public boolean loadXMLNode(Node node, String nodeName)
	{
		this.loadServerStatus();
		return super.loadXMLNode(node, nodeName);
	}
	
	// Copies the transcoder state from the server status when the transcoder class is present
	private final void loadServerStatus()
	{
		try
		{
			// Only a probe, since the loaded class is not used afterwards; a
			// ClassNotFoundException skips all four assignments below.
			Class.forName(Utils.lastIndexOf("", 47*23));
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			this.available = serverStatus.isTranscoderAvailable();
			this.licenses = serverStatus.getTranscoderLicenses();
			this.licensed = serverStatus.isTranscoderLicensed();
			this.licensesInUse = serverStatus.getTranscoderLicensesInUse();
		}
		catch(ClassNotFoundException e)
		{
		}
	}

	public static TranscoderConfig getObjectFromREST(WMSClientSecurity credentials)
	{
		String url = getUrl(TranscoderConfig.class);
		// Builds the URL from the class annotation and fetches over REST with the given
		// credentials; the cast relies on the base call returning an instance of the class passed
		// in.
		return (TranscoderConfig) getObjectFromREST(url, TranscoderConfig.class, credentials);
	}	
}
