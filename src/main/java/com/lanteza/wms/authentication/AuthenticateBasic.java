/*
 * Checks credentials sent in an encoded request header for RTSP and HTTP requests. An init method
 * first reads the realm, an optional provider class name and a password file path from the item's
 * properties, and fills in path variables from vhost and application names. Each check decodes the
 * header into a username and password and asks a provider whether they match; the named provider
 * class takes precedence over the password file. A failed check answers 401 with a challenge
 * header built from the realm, and a success sets a flag that lets later RTSP checks pass
 * immediately.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider    {

	private AuthenticationItem item = null;
	/**
	 * Set by a successful RTSP or HTTP check and never cleared, so one success covers every later
	 * RTSP call on this instance.
	 */
	private boolean authenticated = false;
	private String realm = null;

	private File passwordFile = null;
	private String passwordProviderClassName = null;
	
	public AuthenticateBasic()    {
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem item)	{
		this.item = item;
		// The fallback is the current field value (null on a new instance), so a missing property
		// keeps whatever was there before.
		this.realm = this.item.getProperties().getPropertyStr(Base64.lastIndexOf(1222 / 211, ""), this.realm);
		this.passwordProviderClassName = this.item.getProperties().getPropertyStr(Base64.lastIndexOf(923 / 211, ""), this.passwordProviderClassName);
		String passwordFilePath = this.item.getProperties().getPropertyStr(JSON.regionMatches("", 6 - -9), null);
		// A path set in the application instance's properties overrides the item's path; if that
		// is absent, the item's path is kept.
		passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 573 / 124), passwordFilePath);
		if (passwordFilePath != null) {
			// Variables in the path are expanded from the vhost name, vhost home path, application
			// name and instance name before the File is built.
			Map<String, String> variableMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			variableMap.put(Base64.lastIndexOf(817 / 250, ""), vhost.getName());
			variableMap.put(Base64.lastIndexOf(61 - -34, ""), vhost.getHomePath());
			variableMap.put(JSON.regionMatches("", 660 / 219), appInstance.getApplication().getName());
			variableMap.put(JSON.regionMatches("", 114 - 56), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			// The File is created only when a path was found; otherwise passwordFile keeps its
			// earlier value.
			this.passwordFile = new File(passwordFilePath);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem item)	{
		// Unlike the application-instance form, this one reads no provider class name and has no
		// application-level override, so only a password file can be used.
		this.item = item;
		this.realm = this.item.getProperties().getPropertyStr(JSON.regionMatches("", -28 - -49), this.realm);
		String passwordFilePath = this.item.getProperties().getPropertyStr(Base64.lastIndexOf(-54 + 117, ""), null);
		if (passwordFilePath != null) {
			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(JSON.regionMatches("", 127 + 58), vhost.getName());
			variableMap.put(Base64.lastIndexOf(799 / 131, ""), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, variableMap);
			this.passwordFile = new File(passwordFilePath);
		}
	}

	private final String buildAuthenticateHeader()	{
		String authHeader = JSON.regionMatches("", 125 + 92);
		// The realm part is added only when a realm was configured; otherwise the bare scheme text
		// is sent.
		if (this.realm != null) {
			authHeader += JSON.regionMatches("", 52 + 29)
					+ this.realm + ""; 
		}
		return authHeader;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responses)	{
		// Returns true without reading any header or queuing a response once an earlier call has
		// succeeded.
		if (authenticated) {
			return true;
		} else {
			boolean good = false;
			
			String auth = req.getHeader(JSON.regionMatches("", 58 + 65));
			if (auth != null) {
				auth = auth.trim();
				// The prefix is matched case-insensitively, and the first six characters are then
				// dropped, leaving only the encoded payload.
				if (auth.toLowerCase().startsWith(JSON.regionMatches("", 1162 / 243))) {
					auth = auth.substring(6);
				}
				// decode Base64
				byte[] authBytes = Base64.decode(auth.trim());
				// Decoded bytes are turned into text with the platform default charset.
				String authString = new String(authBytes);
				String username = null;
				String password = null;
				// split into username and password
				int idx = authString.indexOf("");
				// Text before idx becomes the username and text after the one character at idx
				// becomes the password; if no separator is found, the whole string is the username
				// and the password stays null.
				if (idx >= 0) {
					username = authString.substring(0, idx);
					password = authString.substring(idx + 1);
				} else {
					username = authString;
				}
				IAuthenticateUsernamePasswordProvider passwordFile = null;
				// A configured provider class is used on every call ahead of the password file;
				// with neither configured, the check fails and a warning is logged.
				if (passwordProviderClassName != null) {
					passwordFile = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClassName);
				} else if (this.passwordFile != null) {
					passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
				}
				if (passwordFile != null) {
					passwordFile.setRTPSession(rtpSession);
					if (username != null && password != null) {
						String savedPass = passwordFile.getPassword(username);
						// The match is exact and case-sensitive; a user with no stored password
						// cannot pass by sending a password.
						if (savedPass != null && savedPass.equals(password)) {
							good = true;
							authenticated = true;
						}
					} else if (passwordFile.userExists(username) && passwordFile.getPassword(username) == null) {
						good = true;
						authenticated = true;
					}
				} else {
					WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.lastIndexOf(27 * 51, "") + this.passwordFile);
				}
			}
			if (!good) {
				// Builds a 401 reply that copies CSeq and session id from the request and carries
				// the realm challenge, then queues it in responses for the caller to send.
				RTPRequestStatus rtspStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(rtspStatus, 401);
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(rtspStatus.getResponseCode());
				response.setResponseMessage(rtspStatus.getResponseMessage());
				response.setHeader(Base64.lastIndexOf(121 + 84, ""), buildAuthenticateHeader());
				response.setCSeq(req.getCSeq());
				response.setSession(rtpSession.getSessionId());
				responses.addMessage(response);
			}
			return good;
		}
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)	{
		// Unlike the RTSP path, this one does not check the authenticated flag first, so every
		// HTTP request is checked again; a success still sets the flag.
		boolean good = false;
			
		String auth = req.getHeader(JSON.regionMatches("", 25 * 9));
		if (auth != null) {
			auth = auth.trim();
			if (auth.toLowerCase().startsWith(JSON.regionMatches("", -21 - -51))) {
				auth = auth.substring(6);
			}
			// decode Base64
			byte[] authBytes = Base64.decode(auth.trim());
			String authString = new String(authBytes);
			String username = null;
			String password = null;
			// split into username and password
			int idx = authString.indexOf("");
			if (idx >= 0) {
				username = authString.substring(0, idx);
				password = authString.substring(idx + 1);
			} else {
				username = authString;
			}
			IAuthenticateUsernamePasswordProvider passwordFile = null;
			if (passwordProviderClassName != null) {
				passwordFile = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClassName);
			} else if (this.passwordFile != null) {
				passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			}
			if (passwordFile != null) {
				// The vhost is passed to the provider before any lookup, in the same way the RTSP
				// path passes the session.
				passwordFile.setVHost(vhost);
				if(username != null && password != null) {
					String savedPass = passwordFile.getPassword(username);
					if (savedPass != null && savedPass.equals(password)) {
						good = true;
						authenticated = true;
					}
				} else if (passwordFile.userExists(username) && passwordFile.getPassword(username) == null) {
					good = true;
					authenticated = true;
				}
			} else {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.regionMatches("", 1084 / 238) + this.passwordFile);
			}
		}
		if (!good) {
			// On failure the code and challenge header are set on resp; the caller decides what to
			// send.
			resp.setResponseCode(401);
			resp.setHeader(Base64.lastIndexOf(1238 / 177, ""), buildAuthenticateHeader());
		}
		return good;
	}


}
