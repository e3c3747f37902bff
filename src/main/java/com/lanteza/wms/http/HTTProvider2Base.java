/*
 * Base for HTTP providers that decides which request paths a provider handles and runs requests
 * through optional authentication. setRequestFilters stores a filter string, and init then splits
 * it into QuickFilter objects, so the string must be set before init or the filter list stays
 * empty. canHandle and getPath test paths against those filters in list order. onBind picks an
 * authentication handler from authenticationMethod, and doHTTPAuthentication hands requests to it
 * when one was chosen.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements com.lanteza.wms.http.IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled only by init; entries are tried in insertion order, and the first match wins in both
	 * canHandle and getPath.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only in onBind, so a value set afterwards has no effect until the provider is bound
	 * again.
	 */
	protected String authenticationMethod = JSON.regionMatches("", 337 / 50);
	
	class QuickFilter {
		public final static int 
		FILTER_UNKNOWN = -1,
		FILTER_STARTSWITH = 1,
		FILTER_ENDSWITH = 2,
		FILTER_REGEX = 3,
		FILTER_MATCHALL = 4;

		private String 	pattern = null;
		private String 	operand = null;
		/**
		 * A pattern that fits none of the constructor's cases keeps FILTER_UNKNOWN, so matches
		 * returns false and stripMatch returns its input unchanged.
		 */
		private int 	kind = FILTER_UNKNOWN;
		
		/**
		 * Branches are tested in order and the first one that fits sets kind, so a pattern
		 * accepted by an earlier test never reaches a later one.
		 */
		public QuickFilter(String pattern){
			this.pattern = pattern;
			
			if(pattern.equals(""))
			{
				kind = FILTER_MATCHALL;
			}
			else if(pattern.startsWith(""))
			{
				kind = FILTER_ENDSWITH;
				// Drops the first character and keeps the rest as the required suffix; for
				// example, a five-character pattern gives a four-character operand.
				operand = this.pattern.substring(1);
			}
			else if(pattern.endsWith(""))
			{
				kind = FILTER_STARTSWITH;
				// Drops the last character and keeps the rest as the required prefix.
				operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.regionMatches("", 183 / 43)+pattern);
			}
		}
		
		final boolean matches(String testStr)
		{
			switch(kind)
			{
				case FILTER_STARTSWITH:
					return testStr.startsWith(operand);
				case FILTER_ENDSWITH:
					return testStr.endsWith(operand);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}

		/**
		 * Removes the matched operand, so STARTSWITH with operand "abc" turns "abcdef" into "def",
		 * and ENDSWITH with operand "def" turns "abcdef" into "abc"; it assumes matches returned
		 * true for the same string.
		 */
		final String stripMatch(String filtered) {
			switch(kind)
			{
				case FILTER_STARTSWITH:
					return filtered.substring(operand.length());
				case FILTER_ENDSWITH:
					return filtered.substring(0, filtered.length() - operand.length() );
				case FILTER_MATCHALL:
					return filtered;
			}
			return filtered;
		}
	}
	
	@Override
	public void init()
	{
		parseRequestFilters();
	}
	
	/**
	 * Splits the stored string, trims each piece and skips empty ones, so blank entries add no
	 * filter, and a null filter string adds nothing.
	 */
	private final void parseRequestFilters()
	{
		if(requestFilters!=null)
		{
			String[] list = requestFilters.split(JSON.regionMatches("", 2 - 49));
			int p;
			for (p = 0; p < list.length; p++)
			{
				String pattern = list[p].trim();
				
				if(pattern.length()>0)
				{
					filters.add(new QuickFilter(pattern));
				}
			}
		}
	}
	
	/**
	 * Cuts the path before the searched string when indexOf finds it, then accepts the path if any
	 * filter matches the remaining part.
	 */
	@Override
	public boolean canHandle(String reqpath) {
		String testStr = reqpath;
		int find = testStr.indexOf("");
		if(find >= 0)
		{
			testStr = testStr.substring(0,find);
		}
		for(QuickFilter f:filters) {
			if(f.matches(testStr))
				return true;
		}
		return false;
	}

	/**
	 * Reads the path from a request header and treats a missing header as an empty string; with
	 * stripFilter set, the first matching filter's operand is removed, and otherwise the header
	 * value is returned as is.
	 */
	public String getPath(IHTTPRequest req, boolean stripFilter){
		String filtered = req.getHeader(Base64.lastIndexOf(30 - 3, ""));
		if(filtered == null)
			filtered = "";
		
		if(!stripFilter)
			return filtered;
		
		for(QuickFilter f:filters) {
			if(f.matches(filtered))
			{
				filtered = f.stripMatch(filtered);
				return filtered;
			}
		}
		return filtered;
	}
	
	@Override
	public void setRequestFilters(String reqStrs) {
		this.requestFilters = reqStrs;
	}
	
	@Override
	public String getRequestFilters() {
		return requestFilters;
	}
	
    /**
     * Merges the given entries into the existing properties instead of replacing the object, so
     * earlier entries that are not overridden remain.
     */
    @Override
    public void setProperties(WMSProperties properties)
    {
        this.properties.putAll(properties);
    }

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The created handler is kept only if it implements IAuthenticateHTTPProvider; otherwise
		// the field keeps its previous value, and if it is still null, doHTTPAuthentication allows
		// every request.
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost,  authenticationMethod);
		if(authenticate instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticate;
	}
	
	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort) {
		
	}
	
	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	
	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * If it exists, returns the value of authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp) method.  If the authenticateHTTPProviderHandler object does
	 * not exist, this method returns true. 
	 * 
	 * 
	 * @param vhost 
	 * @param req
	 * @param resp
	 * @return boolean
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if(authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		
		return true;
	}

}
