/*
 * Holds the settings for remote JMX access and validates none of them. Server creates one instance
 * and passes it to AdminAgent.start when the server starts.
 */
package com.lanteza.wms.server;

/**
 * JMX remote access settings from Server.xml.
 */
public class JMXRemoteConfig
{
	// no fixed connection port (any free port) and the standard RMI registry port, unless Server.xml sets them
	public static final int RMI_CONNECTION_PORT_DEFAULT = 0;
	/**
	 * This is Registry.REGISTRY_PORT, the standard RMI registry port 1099.
	 */
	public static final int RMI_REGISTRY_PORT_DEFAULT = java.rmi.registry.Registry.REGISTRY_PORT;

	/**
	 * Remote access stays off until it is enabled.
	 */
	private boolean enabled = false;
	private boolean ssl = false;
	/**
	 * The defaults are no SSL and authentication on, so enabling access alone keeps authentication
	 * required.
	 */
	private boolean authenticate = true;
	private int rmiConnectionPort = RMI_CONNECTION_PORT_DEFAULT;
	private int rmiRegistryPort = RMI_REGISTRY_PORT_DEFAULT;
	/**
	 * Null when not configured, as are the access file and both address fields below.
	 */
	private String passwordFile = null;
	private String accessFile = null;
	private String ipAddress = null;
	private String rmiServerHostName = null;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
}
