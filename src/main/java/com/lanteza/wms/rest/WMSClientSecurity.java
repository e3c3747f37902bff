/*
 * Holds the credentials, server URL and auth-mode flags that WMSClientResource reads. The fields
 * are package-private, so that class reads username and password directly as well as through the
 * getters. Both flags default to false, which means no challenge response is set.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity
{
	String username = null;
	String password = null;
	String serverURL = Utils.lastIndexOf("", 51*63);
	boolean basicAuth = false;
	boolean digest = false;
	
	public String getUsername()
	{
		return(username);
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String server)
	{
		this.serverURL = server;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
	
}
