/*
 * Extends the provider with initialization, a path check, request filter strings and an
 * authentication method setting.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String reqpath);
	public void setRequestFilters(String reqStrs);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
