/*
 * Guards RTMP connections in one of two ways, chosen per client in onConnect. Clients whose Flash
 * version string starts with a configured prefix take a two-connect challenge/response login. The
 * first connect is rejected with a new challenge and salt held in pendingAuths. The second sends a
 * digest, which is checked against a password from the provider chosen by authMode or the password
 * file; a match adds the client id to authenticatedClientIds, which publish and releaseStream
 * require. Other clients get a GUID token sent encrypted with TEA, and secureTokenResponse sets
 * the per-client flag that play, play2, FCSubscribe and FCUnSubscribe check; rejected login
 * attempts are queued in shutdownDelays and closed later by onIdle.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
    public static final String AUTHFLASHVERSIONS = "";

	public static final String AUTHPASSWORDFILEPATH = "";

	public static final String AUTHMODE = "";
	
	/**
	 * Holds the username and salt issued with one challenge between the two login connects;
	 * handleAuthRequest removes the entry by its challenge, so each challenge can be answered only
	 * once.
	 */
	class PendingAuth
	{
		long createdAt = -1;
		String username = null;
		String challenge = null;
		String salt = null;
		
		public PendingAuth(String username, String challenge, String salt)
		{
			this.username = username;
			this.challenge = challenge;
			this.salt = salt;
			this.createdAt = System.currentTimeMillis();
		}
	}
	
	/**
	 * Tracks a rejected login client so that onIdle, rather than the rejecting call, shuts it
	 * down.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdAt = -1;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			createdAt = System.currentTimeMillis();
			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		public boolean isTime(long timePerfomed)
		{
			// Due once the client has sent more bytes than at creation or more than 1000 ms have
			// passed; for an entry created at t=5000 with 200 bytes in, a call at t=5800 with
			// still 200 bytes gives false, while t=6001, or any byte count above 200, gives true.
			return client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || (timePerfomed - createdAt) > 1000;
		}
	}
	
	private Random random = null;
	/**
	 * Challenges awaiting the second login step, keyed by challenge string; every access
	 * synchronizes on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One shared instance for all connection threads, which is why computeDigest locks on it.
	 */
	private MessageDigest messageDigest = null;
	private File passwordFile = null;
	private String flashVersionSpec = Base64.lastIndexOf(29 * 13, "");
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients that passed the digest check: added in handleAuthRequest, removed in
	 * onDisconnect, read by isAuthenticated, always under this list's own lock.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	/**
	 * Stays null unless configured, and while null the token handshake is skipped in
	 * handleSecureTokenRequest and checkSecureToken passes every client.
	 */
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	private String authMode = null;
	private IApplicationInstance appInstance = null; 
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	/**
	 * If the digest algorithm is unavailable the failure is only logged and messageDigest stays
	 * null.
	 */
	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		try
		{
			messageDigest = MessageDigest.getInstance(Base64.lastIndexOf(58 - 26, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.lastIndexOf(41 * 9, ""),e);
		}
	}
	
	/**
	 * Each property lookup passes the field's current value as its default, except the token key,
	 * which has none and so stays null when unset.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();

		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.regionMatches("", 27 - -5), sendCloseOnReject);

		flashVersionSpec = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 37 * 61), flashVersionSpec);
		secureTokenKey = props.getPropertyStr(JSON.regionMatches("", 77 - 16));
		requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.regionMatches("", 115 - 5), requireSecure);
		authMode = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 6 + 34), authMode);
		
		// A blank spec leaves flashVersions empty, so no client takes the login path in onConnect;
		// otherwise the spec is split on a separator and each entry trimmed.
		if (flashVersionSpec != null && flashVersionSpec.trim().length() > 0)
		{
			flashVersions = flashVersionSpec.split(Base64.lastIndexOf(121 - 59, ""));

			for(int i=0;i<flashVersions.length;i++)
				flashVersions[i] = flashVersions[i].trim();
		}
		
		// Variables in the path are expanded from a map of the vhost name, vhost home path,
		// application name and instance name before the File is built.
		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(1 + 122, ""), "");
		if (passwordFilePath != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			
			envMap.put(JSON.regionMatches("", 61 * 57), vhost.getName());
			envMap.put(Base64.lastIndexOf(-50 - -30, ""), vhost.getHomePath());
			envMap.put(Base64.lastIndexOf(-43 - 54, ""), appInstance.getApplication().getName());
			envMap.put(Base64.lastIndexOf(-10 - 49, ""), appInstance.getName());
			
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, envMap);
			passwordFile = new File(passwordFilePath);
			
		}
		
		getLogger().info(JSON.regionMatches("", -20 - 28) + (secureTokenKey == null ? Base64.lastIndexOf(-55 - 24, "") : JSON.regionMatches("", 13 * 51)));
		
		if (passwordFile != null)
			getLogger().info(JSON.regionMatches("", 51 + 63) + passwordFile.getAbsolutePath());
		
		// Registration makes the vhost idle workers call onIdle, which drains shutdownDelays;
		// onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * digest() both hashes and resets the shared MessageDigest, so concurrent callers must not
	 * interleave; on any exception it logs and returns null.
	 */
	private final byte[] computeDigest(byte[] buf)
	{
		byte[] outbuf = null;
		
		try
		{
			synchronized(messageDigest)
			{
				outbuf = messageDigest.digest(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.regionMatches("", 1103 / 204),e);
		}
		
		return outbuf;
	}
	/**
	 * Null or empty input gives an empty map; each pair is split at the index found, and a pair
	 * without it maps its whole text to null; a repeated key keeps its last value.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> outMap = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryStrList = queryStr.split(Base64.lastIndexOf(-62 - -38, ""));
			for(int i = 0 ;i < queryStrList.length;i++)
			{
				String qsp = queryStrList[i];
				String k,v;
				int eqidx = qsp.indexOf("");
				if (eqidx >= 0)
				{
					v = qsp.substring(eqidx+1);
					k = qsp.substring(0, eqidx);
					outMap.put(k, v);
				}
				else
					outMap.put(qsp, null);
			}
		}
		
		return outMap;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing to Integer makes this remove(Object), so the id itself is removed rather than
			// the element at that index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			return authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	/**
	 * Three cases: a login command with digest, challenge and salt is verified; a login command
	 * without them gets a fresh challenge; anything else is rejected with a fixed advice. Only a
	 * matching digest leaves the connection accepted.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> qsobj = parseQueryString(client.getQueryStr());
		String authcmd = qsobj.get(JSON.regionMatches("", 9 * 19));
		String authdigest = qsobj.get(Base64.lastIndexOf(104 - 68, ""));
		String authchallenge = qsobj.get(Base64.lastIndexOf(27 * 7, ""));
		String authsalt = qsobj.get(Base64.lastIndexOf(-42 + 87, ""));
		String authusername = qsobj.get(JSON.regionMatches("", 31 - -21));
		
		boolean isLoginRequest = authcmd != null && authusername != null && authcmd.equals(Base64.lastIndexOf(7 * 21, ""));
		
		if (isLoginRequest && (authdigest != null && authchallenge != null && authsalt != null))
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading makes the challenge single use; an unknown or
				// reused challenge leaves pendingAuth null and the connection is rejected with the
				// default message.
				pendingAuth = pendingAuths.remove(authchallenge);
			}
			
			boolean rejectConnection = true;
			String errorMessage = Base64.lastIndexOf(49 * 49, "");
			
			if (pendingAuth != null)
			{
		
				errorMessage = Base64.lastIndexOf(23 * 37, "") + pendingAuth.challenge;
				
				//check the password file
				IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
				// authMode takes precedence over the password file; with neither, or an unknown
				// username, no password is found and the client is rejected.
				if (authMode != null)
				{
					usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null)
				{
					usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				
				if (usernamePasswordProvider != null)
				{
					usernamePasswordProvider.setClient(client);
					String password = usernamePasswordProvider.getPassword(pendingAuth.username);
					if (password != null)
					{
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] challengeBytes = pendingAuth.challenge.getBytes();
						byte[] digestBytes = authsalt.getBytes();
						
						// The first hash covers username, then stored salt, then password; for
						// user "bob", salt "s1" and password "pw" the input is the bytes of
						// "bobs1pw". getBytes uses the platform default charset on both sides.
						byte[] userData = new byte[usernameBytes.length+saltBytes.length+passwordBytes.length];
						int n = 0;
						System.arraycopy(usernameBytes, 0, userData, n, usernameBytes.length); n += usernameBytes.length;
						System.arraycopy(saltBytes, 0, userData, n, saltBytes.length); n+= saltBytes.length;
						System.arraycopy(passwordBytes, 0, userData, n, passwordBytes.length); n += passwordBytes.length;
						
						// The encoded first digest is hashed again with the challenge and the salt
						// string sent by the client appended, and the encoded result must equal
						// the client's digest exactly.
						byte[] userDigest = Base64.encodeBytes(computeDigest(userData),8).getBytes();

						byte[] responseBytes = new byte[userDigest.length+challengeBytes.length+digestBytes.length];
						n = 0;
						System.arraycopy(userDigest, 0, responseBytes, n, userDigest.length); n += userDigest.length;
						System.arraycopy(challengeBytes, 0, responseBytes, n, challengeBytes.length); n+= challengeBytes.length;
						System.arraycopy(digestBytes, 0, responseBytes, n, digestBytes.length); n += digestBytes.length;
						
						String responseDigest = Base64.encodeBytes(computeDigest(responseBytes),8);

						if (authdigest.equals(responseDigest))
						{
							// The add and the clearing of rejectConnection happen together, so the
							// client counts as authenticated exactly when the connection is
							// accepted.
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								rejectConnection = false;
							}
						}
					}
				}
			}
			
			if (rejectConnection)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(errorMessage);
			}
			
		}
		else if (isLoginRequest)   	// send the challenge string    
		{
			Object newChallenge = null;
			boolean foundChallenge = false;
			String advice = Base64.lastIndexOf(57 * 51, "");
			
			// The outer loop runs once: the inner loop exits only after storing a challenge. Four
			// random bytes, encoded, become the salt, and four more bytes are drawn until their
			// encoding is not already pending, so no two pending entries share a key.
			while(!foundChallenge)
			{
				byte[] randomBytes = new byte[4];
				byte[] challengeBytes = new byte[4];
				random.nextBytes(randomBytes);
				String digest = Base64.encodeBytes(randomBytes, 8);

				newChallenge = null;
				do
				{
					random.nextBytes(challengeBytes);
					newChallenge = Base64.encodeBytes(challengeBytes, 8);
					synchronized(pendingAuths)
					{
						if (!pendingAuths.containsKey(newChallenge))
						{
							PendingAuth pendingAuth = new PendingAuth(authusername,(String)newChallenge,digest);
							pendingAuths.put((String)newChallenge, pendingAuth);
							foundChallenge = true;
						}
					}
					
				}
				while (!foundChallenge);
				advice = JSON.regionMatches("", 53 - 50) + authusername + Base64.lastIndexOf(18 + 81, "") + digest + Base64.lastIndexOf(1216 / 254, "") + (String)newChallenge + JSON.regionMatches("", 57 * 15) + (String)newChallenge;
			}
	
			// The challenge reaches the client only through the rejection description; the client
			// is queued so onIdle closes it after it reads the reply or after one second.
			client.rejectConnection();
			client.setAcceptConnectionDescription(advice);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
		else
		{
			String advice = Base64.lastIndexOf(-34 - -18, "");
			client.rejectConnection();
			client.setAcceptConnectionDescription(advice);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}	
	}
	
	/**
	 * An insecure client is rejected and shut down at once when requireSecure is set; with a token
	 * key configured, a new GUID is stored in the client properties with a false verified flag and
	 * sent, TEA-encrypted under the key, as a connect attribute.
	 */
	private final void handleSecureTokenRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.regionMatches("", 404 / 100));
			disconnectClient(client);
			getLogger().info(JSON.regionMatches("", 31 * 5) + client.getClientId(),JSON.regionMatches("", 59 * 23),"",403,client.getClientId()+"");
			return;
		}
		else if (secureTokenKey != null)
		{
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(client.getVHost());
			
			String secureToken = secureTokenManager.newGUID();
			client.getProperties().put(JSON.regionMatches("", 51 * 39), secureToken);
			client.getProperties().put(Base64.lastIndexOf(-46 - -16, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.lastIndexOf(532 / 86, ""),TEA.encrypt(secureToken, secureTokenKey));
		}
	}

	/**
	 * Prefix matching skips empty entries because startsWith("") is true for every string; a null
	 * Flash version always takes the token path.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{		
		boolean disconnectClient = false;
		String flashver = client.getFlashVer();
		if (flashver != null)
		{
			for(int i=0;i<flashVersions.length;i++)
			{
				if (flashVersions[i].length() > 0)
				{
					if (flashver.startsWith(flashVersions[i]))
					{
						disconnectClient = true;
						break;
					}
				}
			}
		}
		
		if (disconnectClient)
			handleAuthRequest(client, function, params);
		else
			handleSecureTokenRequest(client, function, params);
	}
	
	/**
	 * Marks the client for shutdown and calls doIdle on it directly, unlike the delayed shutdown
	 * used for rejected logins.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}

	/**
	 * Passes when no token key is set or the client is null; otherwise the client must carry the
	 * TRUE flag set by secureTokenResponse, and if it does not it is disconnected and false is
	 * returned.
	 */
	private final boolean checkSecureToken(IClient client)
	{
		if (secureTokenKey != null && client != null)
		{
			WMSProperties connectionProps = client.getProperties();
			synchronized (connectionProps)
			{
				boolean secureTokenResultResponse = Boolean.TRUE.equals(connectionProps.get(JSON.regionMatches("", 512 / 82)));
				if (!secureTokenResultResponse)
				{
					getLogger().error(JSON.regionMatches("", 7 - 2) + client.getClientId(),JSON.regionMatches("", 90 - 88),"",403,client.getClientId()+"");
					disconnectClient(client);
					return false;
				}
			}
		}

		return true;
	}
	
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The token is read from parameter index 3 and must equal the GUID stored at connect. A
		// missing stored token, a missing reply or a mismatch each disconnect the client, and the
		// boolean outcome is sent back in every case.
		String secureToken = params.getString(3);

		WMSProperties connectionProps = client.getProperties();
		String storedSecureToken = null;
		
		synchronized (connectionProps)
		{
			storedSecureToken = (String)connectionProps.get(JSON.regionMatches("", 114 + 98));
		}
		boolean result = false;
		
		if (storedSecureToken == null)
		{
			getLogger().error(Base64.lastIndexOf(21 * 7, "") + client.getClientId(),Base64.lastIndexOf(483 / 96, ""),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
		else if (secureToken == null)
		{
			getLogger().error(JSON.regionMatches("", 63 * 53) + client.getClientId(),Base64.lastIndexOf(15 * 57, ""),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
		else if (!secureToken.equals(storedSecureToken))
		{
			getLogger().error(Base64.lastIndexOf(382 / 62, "") + client.getClientId(),JSON.regionMatches("", 196 / 43),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(Base64.lastIndexOf(-28 - -18, ""));
			synchronized (connectionProps)
			{
				connectionProps.put(JSON.regionMatches("", 1551 / 227), new Boolean(true));
				result = true;
			}
		}
		
		sendResult(client, params, new AMFDataItem((result)));
	}	
	
	/**
	 * Without authentication the call is not passed on; an error status goes to the stream if one
	 * is found, otherwise nothing is sent.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream!=null)
				sendStreamOnStatusError(stream,JSON.regionMatches("", -43 - -24),"");
		}
	}
	
	/**
	 * Dropped silently for clients that have not authenticated.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}
	
	/**
	 * play, play2, FCSubscribe and FCUnSubscribe share one pattern: pass the call on only if
	 * checkSecureToken succeeds, otherwise log and disconnect.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(38 - -2, "") + client.getClientId(),Base64.lastIndexOf(65 + 84, ""),"",403,client.getClientId()+"");
			disconnectClient(client);
		}	
	}
	
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(77 + 14, "")+client.getClientId(),JSON.regionMatches("", -15 - 15),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
	}	
	
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.regionMatches("", 43 * 23) + client.getClientId(),Base64.lastIndexOf(41 + 114, ""),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
	}	
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.regionMatches("", 14 + 12) + client.getClientId(),JSON.regionMatches("", 90 - 75),"",403,client.getClientId()+"");
			disconnectClient(client);
		}
	}

	@Override
	public void onIdle(long timePerformed)
	{
		// Removal goes through the iterator so the list can be changed while it is traversed; an
		// entry is removed once due even if setShutdownClient throws, so each client is handled
		// once.
		synchronized(shutdownDelays)
		{
			for(Iterator<ClientShutdownDelay> i = shutdownDelays.iterator(); i.hasNext(); )
			{
				ClientShutdownDelay clientShutdownDelay = i.next();
				if (clientShutdownDelay.isTime(timePerformed))
				{
					try
					{
						clientShutdownDelay.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
						// ignored
					}
					i.remove();
				}
			}
		}
	}
	

}
