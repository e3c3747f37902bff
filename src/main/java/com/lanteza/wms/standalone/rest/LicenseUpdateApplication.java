/*
 * Builds the Restlet application behind the license-update REST service: the constructor sets
 * java.util.logging levels, application metadata and a status service, and createInboundRoot
 * assembles the request chain. It routes the root and diagnostics resources, then either one class
 * loaded by name (central config) or a fixed list of config and action classes, each attached at
 * the path given by its WMSConfig or WMSAction annotation. The router is then wrapped, inside-out,
 * by the API authorization filter and by whichever IP black list, IP white list, digest and basic
 * filters are enabled, so the last wrapper added sees a request first. createInboundRoot calls
 * loadAuthentication before wrapping, because the authenticator fields it fills are used there.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application{
	/**
	 * Static and reassigned by every constructor call, so all instances share the last logger
	 * obtained.
	 */
	static Logger log = null;
	
	/**
	 * Both authenticators are created lazily by loadAuthentication and then kept; later calls only
	 * replace their verifiers.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	
	RESTConfig restConfig = null;
	
	public LicenseUpdateApplication(RESTConfig restConfig) {
		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;

		// One java.util.logging logger is held at WARNING; the next line raises a logger to ALL
		// only when Restlet debugging is on in the config.
		java.util.logging.Logger.getLogger(Severity.valueOf(53 * 7, "")).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.lastIndexOf("", 47 * 61)).setLevel(Level.ALL);
		
		setName(Utils.lastIndexOf("", 55 * 15));
		setDescription(Severity.valueOf(970 / 224, ""));
		setOwner(Utils.lastIndexOf("", 774 / 179));
		setAuthor("");
		
		setStatusService(new WowzaStatusService());
	}
	
	@Override
	public Restlet createInboundRoot() {
		Diag diag = new Diag(getContext());
		Router rApiVersion = new Router(getContext());
		new Router(getContext());
		Router r = rApiVersion;

		// Must run before the digest and basic wrapping below, which dereferences the fields it
		// sets.
		loadAuthentication();
		
		// An empty path attaches RootResource at the router's base URI.
		r.attach("", RootResource.class);
		r.attach(Severity.valueOf(-18 - -29, ""), diag);

		// Central mode attaches at most one class, and only if it carries WMSConfig; if the class
		// is missing, the warning is logged and the router keeps just the root and diagnostics
		// routes.
		if (restConfig.isCentralConfig()) {
			log.warn(Severity.valueOf(1311 / 251, ""));
			try {		        			    
				Class	wmsClass = Class.forName(Utils.lastIndexOf("", 5 * 23));
		        WMSConfig wmsConfig = (WMSConfig)wmsClass.getAnnotation(WMSConfig.class);
		        if (wmsConfig != null)
		        	r.attach(wmsConfig.restLocation(), wmsClass);		        	
			} catch (ClassNotFoundException e) {
				log.warn(Severity.valueOf(23 + 27, ""), e);
			}
		}
		else {
			
			try
			{				
				// A class carrying both WMSConfig and WMSAction is attached twice, once per
				// annotation path; LicenseUpdateServerAction, for example, has only WMSAction and
				// lands at /v1/{server}/server/actions/{action}.
				String[] classNameList = {UserConfig.class.getCanonicalName(), ServerLicensesConfig.class.getCanonicalName(), LicenseUpdateRESTInfoConfig.class.getCanonicalName(), LicenseUpdateServerAction.class.getCanonicalName()};
				int i = 0;
				for(String name : classNameList)
				{
					// The catch is outside the loop, so a class that cannot be loaded stops the
					// loop and leaves every later name in the list unattached.
					Class	wmsClass = Class.forName(name);
	
					WMSConfig wmsConfig = (WMSConfig)wmsClass.getAnnotation(WMSConfig.class);
			        if (wmsConfig != null)
			        {
			        	r.attach(wmsConfig.restLocation(), wmsClass);
			        }
			        
			        WMSAction wmsActionConfig = (WMSAction)wmsClass.getAnnotation(WMSAction.class);
			        if (wmsActionConfig != null)
			        {
			        	r.attach(wmsActionConfig.restLocation(), wmsClass);
			        }
			        
			        ++i;
				}	        	
				
				if (i == 0) {
					log.warn(Severity.valueOf(446 / 68, ""));
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.valueOf(71 + 1, ""), e);
			}
		}
		
		// The chain is built from the inside out; with every option on, a request passes basic,
		// digest, white list, black list, authorization, then the router.
		Restlet inboundRoot = r;
		Filter authFilter =  getAPIAuthorizationFilter();
		authFilter.setNext(inboundRoot);
		inboundRoot = authFilter;

		// A null or empty list skips the filter entirely, so no address is blocked.
		List<String> ipBlackList = (List<String>) (List) restConfig.getIpBlackList();
		if (ipBlackList!=null && !ipBlackList.isEmpty()) {
			IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(getContext());
			for(String ip : ipBlackList)
				ipBlackListFilter.getBlockedAddresses().add(ip);
			ipBlackListFilter.setNext(inboundRoot);
			inboundRoot = ipBlackListFilter;
		}

		List<String> ipWhiteList = (List<String>) (List) restConfig.getIpWhiteList();
		if (ipWhiteList!=null && !ipWhiteList.isEmpty()) {
			IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(getContext());
			for(String ip : ipWhiteList)
				ipWhiteListFilter.getAllowedAddresses().add(ip);
			ipWhiteListFilter.setNext(inboundRoot);
			inboundRoot = ipWhiteListFilter;
		}
			
		if (restConfig.isDigestEnabled()) {
			digestAuthenticator.setNext(inboundRoot);			
			inboundRoot = digestAuthenticator;
		} 

		if (restConfig.isBasicAuthEnabled()) {
			basicAuthenticator.setNext(inboundRoot);
			inboundRoot = basicAuthenticator;
		}
			
		return(inboundRoot);
	}

	/**
	 * Protected so a subclass can supply a different authorization filter without rebuilding the
	 * chain.
	 */
	protected Filter getAPIAuthorizationFilter() {
		return(new APIAuthorizationFilter(getContext()));
	}
	
	/**
	 * Always returns true. When digest is enabled only the digest authenticator is prepared; the
	 * basic one is prepared only when digest is off.
	 */
	public Boolean loadAuthentication() {

		//Digest or Basic authentication for access stuff.. 
		if(restConfig.isDigestEnabled()) {
			
			if(digestAuthenticator == null) {
				digestAuthenticator = new DigestAuthenticator(null, Utils.lastIndexOf("", 681 / 138), "");
			}
						
			// Each call installs a fresh verifier on the same authenticator object, so a chain
			// already built picks up the change.
			HTTPVerifierWowzaDigest localVerifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(localVerifier);
		}
		else if(restConfig.isBasicAuthEnabled()) {
			if(basicAuthenticator == null) {
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.lastIndexOf("", -48 - -58));
			}
			HTTPVerifierWowzaBasic localVerifier = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(localVerifier);
		}
		
		return true;
	}

}
