/*
 * Config entry for one server listener of Server.xml, identified by its base class. The XPath on
 * baseClass selects the ServerListener whose BaseClass equals the {baseclass} key, and the
 * constructor maps that key to the baseClass field. equals and hashCode look only at baseClass, so
 * lookups in a list match entries by base class.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A server listener of Server.xml, keyed by its base class.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListener")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenerConfig extends ConfigBase
{
	/**
	 * Left out of the XStream output and, because auto-detection is NONE and the field has no
	 * JsonProperty, out of JSON as well; it lives only in memory.
	 */
	@XStreamOmitField
	protected boolean removed;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public ServerListenerConfig()
	{
		super();
		this.addFieldForKeyMap("baseclass", "baseClass");
	}

	public ServerListenerConfig(String baseClass)
	{
		this();
		this.baseClass = baseClass;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ServerListenerConfig))
			return false;
		String other = ((ServerListenerConfig)obj).baseClass;
		return (baseClass == null) ? other == null : baseClass.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (baseClass == null) ? 0 : baseClass.hashCode();
	}
}
