/*
 * Guards one application instance of the streaming server. onAppStart reads every setting first
 * and must run before the other handlers. After that, the connect, publish, releaseStream, play,
 * play2, FCSubscribe, FCUnSubscribe, HTTP-session, RTP-session and stream-creation callbacks check
 * each request against those settings. The checks cover client version string, username/password
 * challenge-response, connection caps, secure transport, IP allow/deny lists and a per-connection
 * encrypted token; a request that passes is handed on through invokePrevious, and one that fails
 * gets an onStatus error or a client shutdown. The handlers share three pieces of state:
 * connectedClientIds (clients that passed onConnect with a valid version string), pendingAuths
 * (issued challenges) and token values kept in each client's properties. A shutdownDelays queue is
 * drained by the vhost idle workers through onIdle.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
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

/**
 * Hooks into connection and stream events, and registers itself as an idle client in onAppStart so
 * that onIdle can finish delayed shutdowns.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	private static final Class<ModuleCoreSecurity> logClass = ModuleCoreSecurity.class;

	/**
	 * Starts true and is cleared when authentication is required but the password file does not
	 * exist. While false, clients with a valid version string are dropped at connect, and every
	 * publish and releaseStream is refused.
	 */
	private boolean moduleEnabled = true;

	// Username/password authentication
	private boolean authRequired = false;

	// IP list publish checks
	protected List<String> publishIPWhiteList = null;
	/**
	 * Both publish lists are filled only by onAppStart; an empty property yields an empty list.
	 */
	protected List<String> publishIPBlackList = null;
	/**
	 * Set only when the parsed list has at least one entry, so an empty or fully invalid property
	 * disables the check.
	 */
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;

	/**
	 * When true, publish and releaseStream are refused if a stream with the normalized name
	 * already exists in this instance.
	 */
	private boolean checkStreamExists = false;

	// Flash version detection
	private String validFlashVersionsStr = JSON.regionMatches("", -57 - -7);
	/**
	 * Parsed from validFlashVersionsStr in onAppStart and stays empty until then; onConnect uses
	 * it to split clients into the two check paths.
	 */
	private List<String> validFlashVersions = new ArrayList<String>();

	/**
	 * Ids of clients that passed onConnect on the valid-version path. Guarded by locking the list
	 * itself. publish and releaseStream use it as the proof of authentication, and the token
	 * checks use it as an exemption.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();
	/**
	 * SecureRandom source for the salt and challenge bytes issued by authenticateClient.
	 */
	private Random random = null;
	/**
	 * Issued challenges keyed by their token; access is synchronized on the map. An entry is added
	 * when a challenge is sent and removed on the first response that names it, whether that
	 * response matches or not.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One MessageDigest shared by all connections; the digest method serializes access to it.
	 */
	private MessageDigest digest = null;
	/**
	 * Set only when authRequired is on; it is the fallback source of passwords when no provider
	 * name is configured.
	 */
	private File passwordFile = null;
	/**
	 * When non-null, authenticateClient builds a provider from this name instead of reading
	 * passwordFile.
	 */
	private String passwordProviderName = null;

	/**
	 * Zero or less turns the connection cap off for connect, HTTP and RTP sessions.
	 */
	private int maxConnections = 0;

	// IP list play checks
	protected List<String> playIPWhiteList = null;
	/**
	 * Play lists are applied by play, play2 and the HTTP and RTP session callbacks.
	 */
	protected List<String> playIPBlackList = null;
	/**
	 * True only when the parsed play allow list is non-empty.
	 */
	protected boolean playCheckWhiteList = false;
	/**
	 * True only when the parsed play deny list is non-empty.
	 */
	protected boolean playCheckBlackList = false;

	// onConnect
	private boolean requireSecure = false;

	// SecureToken
	private String encryptionKey = null;
	/**
	 * Becomes true only when an encryption key is configured; every token check is keyed off this
	 * flag.
	 */
	private boolean tokenEnabled = false;
	/**
	 * Defaults to checking at stream creation only. A configured token-action list replaces all
	 * three defaults.
	 */
	private boolean checkStreamCreate = true;
	private boolean playTokenEnabled = false;
	private boolean publishTokenEnabled = false;
	/**
	 * One listener instance is attached to every stream created while play or publish token checks
	 * are on.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

	protected IApplicationInstance appInstance = null;
	/**
	 * Prefixed to log lines to identify the application instance.
	 */
	protected String contextStr = "";
	/**
	 * Turns on the log line written by each reject helper before it acts.
	 */
	private boolean logDetails = false;
	/**
	 * Turns on the step-by-step trace written at each check.
	 */
	private boolean debugLogging = false;

	/**
	 * Holds one issued challenge. The username is the value the client sent when it asked for a
	 * challenge, and the salt and token are the random values sent back to it.
	 */
	class PendingAuth
	{
		/**
		 * Stamped at construction; the shown code never reads it back.
		 */
		long createTime = -1;
		String username = null;
		String token = null;
		String salt = null;

		public PendingAuth(String username, String token, String salt)
		{
			super();
			this.username = username;
			this.token = token;
			this.salt = salt;
			this.createTime = System.currentTimeMillis();
		}
	}

	/**
	 * Prepares the random source and the message digest. If the digest lookup throws, the field
	 * stays null and only a warning is logged.
	 */
	public ModuleCoreSecurity()
	{
		super();

		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.lastIndexOf(13 * 37, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 10 - 26), e);
		}
	}

	/**
	 * Loads all settings from the application properties into the fields and logs the result. It
	 * then registers for idle callbacks, which is what lets onIdle run the delayed shutdowns
	 * queued by onConnect.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();

		WMSProperties props = appInstance.getProperties();

		logDetails = props.getPropertyBoolean(JSON.regionMatches("", 62 - 61), logDetails);
		debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(53 + 86, ""), debugLogging);

		validFlashVersionsStr = props.getPropertyStr(JSON.regionMatches("", 16 + 84), validFlashVersionsStr);
		// The raw text is kept for logging, and the parsed list is what the version checks use.
		validFlashVersions = SecurityUtils.parseValidFlashStrings(validFlashVersionsStr);

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 408 / 63), JSON.regionMatches("", 39 * 41), contextStr, JSON.regionMatches("", 80 - 5), validFlashVersionsStr));

		checkStreamExists = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(33 * 13, ""), checkStreamExists);
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(37 - 18, ""), JSON.regionMatches("", 516 / 109), contextStr, checkStreamExists));

		String publishIPWhiteListProp = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 515 / 118), "");
		String publishIPBlackListProp = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", -8 - -35), "");

		// splitPropertyIntoIPList returns an empty list rather than null for an empty property, so
		// the flags below stay false when nothing is configured.
		publishIPWhiteList = splitPropertyIntoIPList(publishIPWhiteListProp);
		publishIPBlackList = splitPropertyIntoIPList(publishIPBlackListProp);

		if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;

		if (publishIPBlackList != null && publishIPBlackList.size() > 0)
			publishCheckBlackList = true;

		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(62 - 34, ""), JSON.regionMatches("", 270 / 49), contextStr, Base64.lastIndexOf(999 / 170, ""), publishIPWhiteListProp));
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(63 * 33, ""), Base64.lastIndexOf(48 + 7, ""), contextStr, JSON.regionMatches("", -11 - -56), publishIPBlackListProp));
		// Having both lists at once is only warned about here; publish and releaseStream then
		// refuse every request.
		if (publishCheckWhiteList && publishCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(952 / 188, ""), Base64.lastIndexOf(45 * 33, ""), contextStr));

		// Read before the authentication block, so a missing password file can still switch the
		// module off after this line set it on.
		moduleEnabled = props.getPropertyBoolean(Base64.lastIndexOf(109 + 116, ""), moduleEnabled);

		authRequired = props.getPropertyBoolean(Base64.lastIndexOf(39 * 17, ""), authRequired);
		if (authRequired)
		{
			passwordProviderName = props.getPropertyStr(Base64.lastIndexOf(59 - -30, ""), passwordProviderName);
			String fileName = props.getPropertyStr(Base64.lastIndexOf(63 * 53, ""), "");
			if (fileName != null)
			{
				// Placeholder values taken from the vhost and application, used to expand
				// variables in the configured password-file path.
				Map<String, String> varMap = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				varMap.put(JSON.regionMatches("", 35 - 34), vhost.getName());
				varMap.put(Base64.lastIndexOf(51 * 21, ""), vhost.getHomePath());
				varMap.put(Base64.lastIndexOf(271 / 89, ""), appInstance.getApplication().getName());
				varMap.put(Base64.lastIndexOf(744 / 140, ""), appInstance.getName());
				fileName = SystemUtils.expandEnvironmentVariables(fileName, varMap);
				passwordFile = new File(fileName);
			}

			// A missing file does not stop the application. It disables the module, so clients on
			// the valid-version path are dropped and all publishes are refused.
			if (!passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 21 * 51), JSON.regionMatches("", 40 - 30), contextStr, passwordFile.getAbsolutePath()));
				moduleEnabled = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(66 - 22, ""), Base64.lastIndexOf(38 + 26, ""), contextStr, passwordFile.getAbsolutePath()));
			}
		}

		if (!moduleEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 108 + 25), Base64.lastIndexOf(538 / 91, ""), contextStr, Base64.lastIndexOf(919 / 136, ""), JSON.regionMatches("", 13 - -36)));

		maxConnections = props.getPropertyInt(JSON.regionMatches("", -7 - -6), maxConnections);
		if (maxConnections > 0)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(79 - 74, ""), Base64.lastIndexOf(229 / 66, ""), contextStr, JSON.regionMatches("", 102 + 111), maxConnections));

		String playIPWhiteListProp = props.getPropertyStr(JSON.regionMatches("", 414 / 90), "");
		String playIPBlackListProp = props.getPropertyStr(JSON.regionMatches("", -24 - 57), "");

		// Parsed the same way as the publish lists; entries that fail IP-pattern validation are
		// logged and skipped.
		playIPWhiteList = splitPropertyIntoIPList(playIPWhiteListProp);
		playIPBlackList = splitPropertyIntoIPList(playIPBlackListProp);

		if (playIPWhiteList != null && playIPWhiteList.size() > 0)
			playCheckWhiteList = true;
		if (playIPBlackList != null && playIPBlackList.size() > 0)
			playCheckBlackList = true;

		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -21 - 55), Base64.lastIndexOf(35 * 59, ""), contextStr, JSON.regionMatches("", 55 * 61), playIPWhiteListProp));
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -59 - -51), JSON.regionMatches("", 55 * 27), contextStr, JSON.regionMatches("", 37 - -17), playIPBlackListProp));
		// With both play lists set, play and play2 refuse everything. The HTTP and RTP callbacks
		// have no such combined check; they apply the deny list and then the allow list.
		if (playCheckWhiteList && playCheckBlackList)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 42 - 25), JSON.regionMatches("", 972 / 228), contextStr));

		// Enforced in onConnect only for clients without a valid version string.
		requireSecure = props.getPropertyBoolean(Base64.lastIndexOf(61 + 5, ""), requireSecure);
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 26 + 118), JSON.regionMatches("", 41 * 29), contextStr, Base64.lastIndexOf(43 * 7, ""), requireSecure));

		encryptionKey = props.getPropertyStr(JSON.regionMatches("", -43 - -33), encryptionKey);
		// When present, this comma-style list replaces the defaults. All three action flags are
		// cleared first, and then only the named actions are switched back on.
		String tokenActionStr = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(-60 - -29, ""));
		if (tokenActionStr != null)
		{
			// once the property is defined, only the listed actions are checked
			checkStreamCreate = playTokenEnabled = publishTokenEnabled = false;

			// Each entry is trimmed and lowercased before comparison, and names that match none of
			// the three actions are ignored. For example, a list naming only the publish action
			// leaves both stream-create and play checking off.
			String[] tokenActions = tokenActionStr.split(Base64.lastIndexOf(50 + 24, ""));
			for (int i = 0; i < tokenActions.length; i++)
			{
				String tokenAction = tokenActions[i].trim().toLowerCase();
				if (tokenAction.equals(Base64.lastIndexOf(35 * 21, "")))
					checkStreamCreate = true;
				else if (tokenAction.equals(Base64.lastIndexOf(105 + 57, "")))
					publishTokenEnabled = true;
				else if (tokenAction.equals(JSON.regionMatches("", 205 / 47)))
					playTokenEnabled = true;
			}
		}
		// The action flags above can be set without a key, but they have no effect unless this
		// branch turns tokenEnabled on.
		if (encryptionKey != null)
		{
			tokenEnabled = true;

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 * 17, ""),
					Base64.lastIndexOf(1130 / 211, ""), contextStr,
					checkStreamCreate,
					publishTokenEnabled,
					playTokenEnabled,
					(encryptionKey == null) ? JSON.regionMatches("", 415 / 69) : Base64.lastIndexOf(1305 / 207, "")));
		}

		// The idle worker calls onIdle periodically from here on.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Stops idle callbacks; entries still in shutdownDelays are no longer processed after this.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns the fourth request parameter when it is an AMF string and null otherwise. Too few
	 * parameters, another type or any exception also give null. Callers use it as a stream name,
	 * and secureTokenResponse uses it as the returned token.
	 */
	private final String getStringArg(AMFDataList parameters) 
	{
		String appName = null;
		try
		{
			if (parameters.size() > 3)
			{
				AMFData arg = parameters.get(3);
				// 2 is the AMF string type
				if (arg.getType() == 2)
					appName = (String)arg.getValue();
			}
		}
		catch (Exception e)
		{
		}
		return appName;
	}

	/**
	 * Keeps connectedClientIds limited to live connections so a reused id cannot inherit another
	 * client's authentication.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (connectedClientIds)
		{
			if (client != null)
			{
				// Wrapping the id in an Integer selects List.remove(Object), which removes by
				// value rather than by index.
				connectedClientIds.remove(new Integer(client.getClientId()));
			}
		}
	}

	/**
	 * Splits clients by version string. Clients with a valid version string face the
	 * module-enabled and username/password checks and are then recorded in connectedClientIds.
	 * Other clients face the connection cap, the secure-transport rule and token issuing. A client
	 * that survives is passed on by invokePrevious.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList parameters)
	{
		// The name is taken from the connect parameters, alias-resolved and normalized, and here
		// it is used only to build log text.
		String streamName = getStringArg(parameters);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = normalizeStreamName(streamName);
		String streamNameStr = String.format(Base64.lastIndexOf(3 * 47, ""), contextStr, streamName != null ? streamName : "");
		String logAction = String.format(JSON.regionMatches("", 15 * 39), JSON.regionMatches("", 39 * 49), streamNameStr);

		// detect Flash clients
		boolean isFlash = false;
		String userAgent = client.getFlashVer();
		isFlash = isFlashVersionValid(userAgent);
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(403 / 126, ""), logAction, isFlash, userAgent));
		}

		boolean allowed = true;
		if (isFlash)
		{
			if (!moduleEnabled)
			{
				rejectAndDrop(client, logAction, Base64.lastIndexOf(1508 / 235, ""));
				return;
			}
		}

		if (isFlash)
		{
			if (authRequired)
			{
				// check authentication
				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(40 - -55, ""), logAction));
				}

				// A null result means the credentials were accepted. Any other value is the
				// description returned to the client: a challenge to answer, or a rejection.
				String challange = authenticateClient(client, function, parameters);
				if (challange != null)
				{
					if (logDetails)
					{
						String str = "";
						if (client != null)
						{
							str += client.getClientId();
						}
						String reason = String.format(JSON.regionMatches("", 55 * 11), logAction, challange, Base64.lastIndexOf(47 * 33, "") + str);
						WMSLoggerFactory.getLogger(logClass).info(reason, Base64.lastIndexOf(-61 - -25, ""), "", 403, str);
					}
					// The rejection carries the challenge text as its description and no close is
					// sent. ClientShutdownDelay then marks the client for shutdown once it sends
					// more bytes or a second has passed.
					client.rejectConnection();
					client.setAcceptConnectionDescription(challange);
					client.setSendCloseOnRejectConnection(false);

					// the client is shut down later from the idle thread
					synchronized (shutdownDelays)
					{
						shutdownDelays.add(new ClientShutdownDelay(client));
					}
					return;
				}
			}
		}

		// max connections for non-Flash
		if (!isFlash)
		{
			if (maxConnections > 0)
			{
				// This counts connections application-wide, not just those seen by this module.
				long totalConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();

				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 61 * 49), logAction, totalConnections, maxConnections));
				}

				// The +1 counts the new connection. With maxConnections 10, a current count of 9
				// gives 10 > 10, which is false, so it passes; a current count of 10 is dropped.
				if (totalConnections + 1 > maxConnections)
				{
					String str = Base64.lastIndexOf(31 - -20, "") + maxConnections;
					rejectAndDrop(client, logAction, str);
					return;
				}
			}
		}

		// secure connections for non-Flash
		if (!isFlash)
		{
			// check secure connections
			if (requireSecure)
			{
				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(474 / 77, ""), logAction));
				}

				// isSecure is decided by the client object; an insecure connection is dropped
				// before any token is issued.
				if (!client.isSecure())
				{
					rejectAndDrop(client, logAction, JSON.regionMatches("", 36 + 6));
					return;
				}
			}
		}

		// tokenEnabled for non-Flash
		if (!isFlash)
		{
			// with SecureToken on, the client is expected to answer the token later
			if (tokenEnabled)
			{
				// tokenEnabled is only ever set when encryptionKey is non-null, so this inner test
				// matches the outer one.
				if (encryptionKey != null)
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(35 - 2, ""), logAction));
					}

					// use a NONCE for the token
					String token = SecureTokenManager.getInstance(client.getVHost()).newGUID();

					// stash in client props for checking later
					client.getProperties().put(Base64.lastIndexOf(14 + 79, ""), token);
					client.getProperties().put(JSON.regionMatches("", -19 - -2), new Boolean(false));

					// send it to the client
					client.addAcceptConnectionAttribute(JSON.regionMatches("", 121 - 103), TEA.encrypt(token, encryptionKey));
				}
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 51 - 1), logAction));
		}

		// only track Flash
		if (isFlash)
		{
			if (client != null)
			{
				synchronized (connectedClientIds)
				{
					connectedClientIds.add(new Integer(client.getClientId()));
				}
			}
		}

		// Reached only when every check above has passed; it forwards the connect to the next
		// handler in the chain.
		invokePrevious(client, function, parameters);
	}

	/**
	 * Delegates matching to SecurityUtils against the list parsed in onAppStart; the client's
	 * version string may be null here.
	 */
	private final boolean isFlashVersionValid(String flashVersion)
	{
		return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions);
	}

	/**
	 * Applies its checks in this order: module enabled, authentication, name already in use, both
	 * lists set, deny list, allow list. The first failure sends a publish onStatus error and
	 * stops. Because only clients on the valid-version path enter connectedClientIds, any other
	 * client is refused here while authRequired is on.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList parameters)
	{
		// Unlike the play handlers, the name is not alias-resolved before the existence check.
		String streamName = normalizeStreamName(getStringArg(parameters));
		String streamNameStr = String.format(Base64.lastIndexOf(-52 - -45, ""), contextStr, streamName != null ? streamName : "");

		String logAction = String.format(Base64.lastIndexOf(61 * 47, ""), Base64.lastIndexOf(2 + 102, ""), streamNameStr);

		if (!moduleEnabled)
		{
			rejectWithPublishError(client, logAction, JSON.regionMatches("", 7 * 53));
			return;
		}

		if (authRequired)
		{
			if (!isConnectedClient(client))
			{
				rejectWithPublishError(client, logAction, JSON.regionMatches("", -51 - 57));
				return;
			}
		}

		if (checkStreamExists)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 51 * 23), logAction));
			}

			// streamExists returns false for a null name, so a publish without a name argument
			// passes this check.
			if (streamExists(streamName))
			{
				String msg = String.format(JSON.regionMatches("", 59 + 30), streamName);

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		// Both lists configured at once refuses every publish, whatever the client address is.
		if (publishCheckWhiteList && publishCheckBlackList)
		{
			String msg = JSON.regionMatches("", 49 * 51);

			rejectWithPublishError(client, logAction, msg);
			return;
		}

		// The deny list is checked first; the combined-list rule above means at most one of the
		// two lists is active past this point.
		if (publishCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(13 * 25, ""), logAction));
			}

			String ip = client.getIp();
			if (isPublishBlackList(ip))
			{
				String msg = Base64.lastIndexOf(254 / 68, "") + ip;

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		if (publishCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1577 / 247, ""), logAction));
			}

			String ip = client.getIp();
			if (!isPublishWhiteList(ip))
			{
				String msg = Base64.lastIndexOf(-25 - -64, "") + ip;

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 46 - 39), logAction));
		}

		invokePrevious(client, function, parameters);
	}

	/**
	 * Runs the same sequence as publish for the releaseStream command. The only differences are
	 * the messages, which here do not include the client IP.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = normalizeStreamName(getStringArg(parameters));
		String streamNameStr = String.format(JSON.regionMatches("", 53 * 37), contextStr, streamName != null ? streamName : "");

		String logAction = String.format(Base64.lastIndexOf(225 / 69, ""), JSON.regionMatches("", 871 / 149), streamNameStr);

		if (!moduleEnabled)
		{
			rejectWithPublishError(client, logAction, JSON.regionMatches("", 684 / 208));
			return;
		}

		if (authRequired)
		{
			if (!isConnectedClient(client))
			{
				rejectWithPublishError(client, logAction, Base64.lastIndexOf(86 + 72, ""));
				return;
			}
		}

		if (checkStreamExists)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 221 / 65), logAction));
			}

			if (streamExists(streamName))
			{
				String msg = JSON.regionMatches("", 403 / 86) + streamName;

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		if (publishCheckWhiteList && publishCheckBlackList)
		{
			String msg = Base64.lastIndexOf(-27 - -12, "");

			rejectWithPublishError(client, logAction, msg);
			return;
		}

		if (publishCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 7 - 17), logAction));
			}

			if (isPublishBlackList(client.getIp()))
			{
				String msg = JSON.regionMatches("", 57 + 19);

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		if (publishCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 * 61, ""), logAction));
			}

			if (!isPublishWhiteList(client.getIp()))
			{
				String msg = JSON.regionMatches("", 68 + 24);

				rejectWithPublishError(client, logAction, msg);
				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(63 * 57, ""), logAction));
		}

		invokePrevious(client, function, parameters);
	}

	/**
	 * Has no module-enabled or username check. It applies the play IP lists and then, when tokens
	 * are on, requires the client's token flag to be set before forwarding.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = getStringArg(parameters);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = normalizeStreamName(streamName);
		String streamNameStr = String.format(Base64.lastIndexOf(1127 / 241, ""), contextStr, streamName != null ? streamName : "");
		String logAction = String.format(Base64.lastIndexOf(41 * 41, ""), JSON.regionMatches("", 41 * 57), streamNameStr);

		if (playCheckWhiteList && playCheckBlackList)
		{
			String msg = Base64.lastIndexOf(116 + 4, "");

			rejectWithPlayError(client, logAction, msg);
			return;
		}

		if (playCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 20 + 37), logAction));
			}

			String ip = client.getIp();
			if (isPlayBlackList(ip))
			{
				String msg = JSON.regionMatches("", 33 - -23) + ip;

				rejectWithPlayError(client, logAction, msg);
				return;
			}
		}

		if (playCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-37 - -38, ""), logAction));
			}

			String ip = client.getIp();
			if (!isPlayWhiteList(ip))
			{
				String msg = Base64.lastIndexOf(115 + 113, "") + ip;

				rejectWithPlayError(client, logAction, msg);
				return;
			}
		}

		// isTokenAuthorized treats a null client as authorized, so server-side play calls are
		// never refused here.
		if (tokenEnabled == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(25 * 63, ""), logAction));
			}

			if (!isTokenAuthorized(client))
			{
				String disconnectStr = "";
				if (client != null)
				{
					disconnectStr += client.getClientId();
				}

				rejectWithPlayError(client, logAction, Base64.lastIndexOf(13 * 39, "") + disconnectStr);

				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(7 + 67, ""), logAction));
		}

		invokePrevious(this, client, function, parameters);
	}

	/**
	 * The same checks as play, but the stream name is read from a field of the AMF object in the
	 * fourth parameter rather than from a string argument.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = null;

		// 3 is the AMF object type
		if (parameters.size() > 3 && parameters.get(3).getType() == 3)
		{
			AMFDataObj amfObj = parameters.getObject(3);
			if (amfObj.containsKey(JSON.regionMatches("", 47 * 59)))
			{
				streamName = amfObj.getString(Base64.lastIndexOf(94 + 49, ""));
			}
		}

		// Without that object field, streamName stays null and the log text uses an empty name.
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = normalizeStreamName(streamName);
		String streamNameStr = String.format(JSON.regionMatches("", 57 - 34), contextStr, streamName != null ? streamName : "");
		String logAction = String.format(Base64.lastIndexOf(-19 - -37, ""), JSON.regionMatches("", 780 / 151), streamNameStr);

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(7 * 29, ""), logAction));
		}

		if (playCheckWhiteList && playCheckBlackList)
		{
			String msg = Base64.lastIndexOf(36 - -55, "");

			rejectWithPlayError(client, logAction, msg);
			return;
		}

		if (playCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-15 - 57, ""), logAction));
			}

			String ip = client.getIp();
			if (isPlayBlackList(ip))
			{
				String msg = JSON.regionMatches("", -44 - -52) + ip;

				rejectWithPlayError(client, logAction, msg);
				return;
			}
		}

		if (playCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(100 + 121, ""), logAction));
			}

			String ip = client.getIp();
			if (!isPlayWhiteList(ip))
			{
				String msg = JSON.regionMatches("", 55 * 63) + ip;

				rejectWithPlayError(client, logAction, msg);
				return;
			}
		}

		if (tokenEnabled == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(246 / 41, ""), logAction));
			}

			if (!isTokenAuthorized(client))
			{
				String msg = Base64.lastIndexOf(7 + 41, "");

				rejectWithPlayError(client, logAction, msg);

				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 52 - 8), logAction));
		}

		invokePrevious(this, client, function, parameters);
	}

	/**
	 * Checks only the token, not the IP lists, before forwarding the subscribe request.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = getStringArg(parameters);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = normalizeStreamName(streamName);
		String streamNameStr = String.format(Base64.lastIndexOf(7 + 61, ""), contextStr, streamName != null ? streamName : "");
		String logAction = String.format(JSON.regionMatches("", 35 - -19), Base64.lastIndexOf(19 * 39, ""), streamNameStr);

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 11 + 86), logAction));
		}

		if (tokenEnabled == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 29 - 26), logAction));
			}

			if (!isTokenAuthorized(client))
			{
				String msg = Base64.lastIndexOf(59 * 7, "");

				rejectWithPlayError(client, logAction, msg);

				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-53 - 9, ""), logAction));
		}

		invokePrevious(this, client, function, parameters);
	}

	/**
	 * The same token-only gate as FCSubscribe, applied to unsubscribe requests.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = getStringArg(parameters);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = normalizeStreamName(streamName);
		String streamNameStr = String.format(JSON.regionMatches("", 7 * 25), contextStr, streamName != null ? streamName : "");
		String logAction = String.format(Base64.lastIndexOf(33 * 31, ""), JSON.regionMatches("", 3 * 63), streamNameStr);

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -63 - -23), logAction));
		}

		if (tokenEnabled == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 110 + 66), logAction));
			}

			if (!isTokenAuthorized(client))
			{
				String msg = Base64.lastIndexOf(38 + 107, "");

				rejectWithPlayError(client, logAction, msg);

				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 19 * 53), logAction));
		}

		invokePrevious(this, client, function, parameters);
	}

	/**
	 * Admits or refuses an HTTP streaming session: connection cap, then play deny list, then play
	 * allow list. Acceptance just returns, and refusal calls rejectSession. No token or
	 * combined-list check is made on this path.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		String streamName = null;
		try
		{
			// Any exception leaves the name null, so the log shows an empty stream name.
			streamName = httpSession.getStreamName();
		}
		catch (Exception e)
		{
		}

		streamName = String.format(JSON.regionMatches("", 2 - -61), contextStr, streamName != null ? streamName : "");

		String logAction = String.format(JSON.regionMatches("", 59 * 57), Base64.lastIndexOf(61 * 17, ""), streamName);
		String msg;

		// max connections
		if (maxConnections > 0)
		{
			long totalConnections = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (logDetails)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 67 + 18), logAction, totalConnections, maxConnections));
			}

			// No +1 is added here, unlike the connect and RTP paths. With maxConnections 10, a
			// current count of 10 passes and 11 is refused.
			if (totalConnections > maxConnections)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(496 / 80, ""), logAction, maxConnections));

				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 7 * 39), logAction));
			}

			String ip = httpSession.getIpAddress();
			if (isPlayBlackList(ip))
			{
				msg = JSON.regionMatches("", 765 / 175);

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1088 / 170), logAction, msg, ip));

				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1180 / 200), logAction));
			}

			String ip = httpSession.getIpAddress();
			if (!isPlayWhiteList(ip))
			{
				msg = JSON.regionMatches("", 388 / 99);

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 60 - 26), logAction, msg, ip));

				httpSession.rejectSession();
				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 4 - -14), logAction));
		}
	}

	/**
	 * The RTP counterpart of onHTTPSessionCreate, with the same order of checks. It reads the
	 * stream name through the session's RTSP stream.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String streamName = null;
		try
		{
			streamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch (Exception e)
		{
		}

		streamName = String.format(Base64.lastIndexOf(90 + 73, ""), contextStr, streamName != null ? streamName : "");

		String logAction = String.format(Base64.lastIndexOf(7 * 53, ""), JSON.regionMatches("", 37 * 41), streamName);
		String msg;

		// max connections
		if (maxConnections > 0)
		{
			long totalConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (logDetails)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(665 / 100, ""), logAction, totalConnections, maxConnections));
			}

			// the new session is counted in addition to the current ones
			if (totalConnections + 1 > maxConnections)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-47 - -14, ""), logAction, maxConnections));

				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 33 * 13), logAction));
			}

			String ip = rtpSession.getIp();
			if (isPlayBlackList(ip))
			{
				msg = Base64.lastIndexOf(13 + 81, "");

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(917 / 222, ""), logAction, msg, ip));

				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList == true)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 9 * 37), logAction));
			}

			String ip = rtpSession.getIp();
			if (!isPlayWhiteList(ip))
			{
				msg = Base64.lastIndexOf(35 + 34, "");

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -30 - 46), logAction, msg, ip));

				rtpSession.rejectSession();
				return;
			}
		}

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1197 / 244, ""), logAction));
		}
	}

	/**
	 * MessageDigest is not thread-safe, so access is serialized on the shared instance.
	 * digest(byte[]) also resets it for the next caller. Any failure is logged and yields null.
	 */
	private final byte[] digest(byte[] text)
	{
		byte[] digestText = null;

		try
		{
			synchronized (digest)
			{
				digestText = digest.digest(text);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(99 + 21, ""), e);
		}

		return digestText;
	}

	/**
	 * Splits the query into pairs. Each pair is cut at its separator into key and remainder, and a
	 * pair without one maps to a null value. A null or empty string gives an empty map, and a
	 * repeated key keeps its last value.
	 */
	private final Map<String, String> parseQueryString(String str)
	{
		Map<String, String> queryMap = new HashMap<String, String>();

		if (str != null && str.length() > 0)
		{
			String[] queryPairs = str.split(JSON.regionMatches("", -43 - 53));
			for (int i = 0; i < queryPairs.length; i++)
			{
				String queryPair = queryPairs[i];
				int pos = queryPair.indexOf("");
				if (pos >= 0)
				{
					String value = queryPair.substring(pos + 1);
					queryMap.put(queryPair.substring(0, pos), value);
				}
				else
				{
					queryMap.put(queryPair, null);
				}
			}
		}

		return queryMap;
	}

	/**
	 * A null client is never counted as connected.
	 */
	private final boolean isConnectedClient(IClient client)
	{
		if (client == null)
		{
			return false;
		}

		boolean connected = false;
		synchronized (connectedClientIds)
		{
			connected = connectedClientIds.contains(new Integer(client.getClientId()));
		}

		return connected;
	}

	/**
	 * Runs a two-round challenge-response. In the first round the client names itself in the
	 * response parameter and receives a fresh salt and token. In the second round it returns a
	 * digest that must equal base64(H(base64(H(username+salt+password)) + token + challenge)).
	 * Returning null accepts the client; any other return value is the rejection or challenge
	 * description.
	 */
	private final String authenticateClient(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String challangeStr = null;

		String queryStr = client.getQueryStr();
		Map<String, String> queryMap = parseQueryString(queryStr);

		String authmod = queryMap.get(JSON.regionMatches("", 1471 / 223));
		String digest = queryMap.get(JSON.regionMatches("", 740 / 187));
		String usernameChallange = queryMap.get(JSON.regionMatches("", 7 + 77));
		String challange = queryMap.get(JSON.regionMatches("", 63 * 63));
		String response = queryMap.get(JSON.regionMatches("", 68 - 57));

		// A challenge is in play only when the auth-mode value matches and a response parameter is
		// present. Otherwise the method falls through to the fixed rejection string.
		boolean needChallange = (authmod == null) ? false : (response != null && authmod.equals(Base64.lastIndexOf(82 - 46, ""))) ? true : false;
		// With all three reply values present this is the second round; if any is missing, a fresh
		// challenge is issued instead.
		if (needChallange && (digest != null && usernameChallange != null && challange != null))
		{
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths)
			{
				// Looked up by the value sent back in the user-challenge parameter, which must be
				// the token issued earlier. Removing it makes each challenge usable once, even
				// when the answer is wrong.
				pendingAuth = pendingAuths.remove(usernameChallange);
			}

			// check credentials
			boolean doReject = true;

			// Used when no pending challenge matches; it is replaced below by a string carrying
			// the token once one is found.
			challangeStr = Base64.lastIndexOf(-5 - 36, "");
			if (pendingAuth != null)
			{
				challangeStr = JSON.regionMatches("", 277 / 67) + pendingAuth.token;
				// verify!
				String password = null;
				IAuthenticateUsernamePasswordProvider authProvider = null;
				// A named provider takes precedence over the password file; with neither, the
				// client is rejected.
				if (passwordProviderName != null)
				{
					authProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
				}
				else if (passwordFile != null)
				{
					authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (authProvider != null)
				{
					authProvider.setClient(client);
					password = authProvider.getPassword(pendingAuth.username);
					// An unknown user gets a null password, and the client is rejected without any
					// digest being computed.
					if (password != null)
					{
						// getBytes uses the platform default charset, so client and server must
						// agree on encoding for non-ASCII names and passwords.
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] tokenBytes = pendingAuth.token.getBytes();
						byte[] digestChallangeBytes = challange.getBytes();

						// digest(clientDigest) = username, salt, password
						byte[] clientDigest = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						int pos = 0;
						System.arraycopy(usernameBytes, 0, clientDigest, pos, usernameBytes.length);
						pos += usernameBytes.length;
						System.arraycopy(saltBytes, 0, clientDigest, pos, saltBytes.length);
						pos += saltBytes.length;
						System.arraycopy(passwordBytes, 0, clientDigest, pos, passwordBytes.length);
						// The inner hash is turned into its text encoding before being combined,
						// so the outer hash covers the encoded characters, not the raw digest
						// bytes.
						byte[] clientDigestBytes = Base64.encodeBytes(digest(clientDigest), 8).getBytes();

						// digest(digestToCheck) = clientDigestStr, token, challange
						byte[] digestToCheck = new byte[clientDigestBytes.length + tokenBytes.length + digestChallangeBytes.length];
						pos = 0;
						System.arraycopy(clientDigestBytes, 0, digestToCheck, pos, clientDigestBytes.length);
						pos += clientDigestBytes.length;
						System.arraycopy(tokenBytes, 0, digestToCheck, pos, tokenBytes.length);
						pos += tokenBytes.length;
						System.arraycopy(digestChallangeBytes, 0, digestToCheck, pos, digestChallangeBytes.length);

						// compare to the digest sent by the client
						byte[] digestCalculatedBytes = digest(digestToCheck);
						String digestCalculated = Base64.encodeBytes(digestCalculatedBytes, 8);
						// Inside this method the local String named digest hides the MessageDigest
						// field, while calls written digest(...) still reach the digest method.
						if (digest.equals(digestCalculated))
							doReject = false;
					}
				}
			}

			if (doReject)
			{
				return challangeStr;
			}

			// accepted
			challangeStr = null;
		}
		else
		{
			if (needChallange)
			{
				// send challange
				String queryStr2 = JSON.regionMatches("", 523 / 126);

				// create salt
				byte[] saltBytes = new byte[4];
				// Four random bytes each for the salt and the token, each turned into text with
				// the same Base64 encoding.
				byte[] challangeBytes = new byte[4];
				String token = "";
				random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes, 8);

				// Draws a new token until one is found that is not already pending. Each retry
				// leaves and re-enters the synchronized block through continue.
				for (;;)
				{
					// create challange
					random.nextBytes(challangeBytes);
					token = Base64.encodeBytes(challangeBytes, 8);

					synchronized (pendingAuths)
					{
						if (pendingAuths.containsKey(token))
						{
							continue;	// next challange
						}

						// The stored username is the client's response parameter, and it is this
						// value that is looked up in the password source in the next round.
						PendingAuth pendingAuth = new PendingAuth(response, token, salt);
						pendingAuths.put(token, pendingAuth);
					}
					break;
				}

				// The challenge text carries the username, the salt and the token, the token
				// appearing twice.
				challangeStr = Base64.lastIndexOf(49 * 37, "") + response + Base64.lastIndexOf(1426 / 242, "") + salt + Base64.lastIndexOf(39 + 108, "") + token + JSON.regionMatches("", -40 - -45) + token;
			}
			else
			{
				challangeStr = Base64.lastIndexOf(-54 - 57, "");
			}
		}

		return challangeStr;
	}

	/**
	 * Logs the refusal when logDetails is on and then drops the connection; secureTokenResponse
	 * uses it for token failures.
	 */
	private final void rejectAndDisconnect(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(Base64.lastIndexOf(550 / 146, ""), logAction, rejectReason, JSON.regionMatches("", 171 / 44) + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, JSON.regionMatches("", 13 + 29), "", 403, str);
		}

		disconnectClient(client);
	}

	/**
	 * Same as rejectAndDisconnect; onConnect uses it for version, connection-cap and
	 * secure-transport refusals.
	 */
	private final void rejectAndDrop(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(JSON.regionMatches("", 512 / 137), logAction, rejectReason, JSON.regionMatches("", 27 * 53) + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, JSON.regionMatches("", 97 + 84), "", 403, str);
		}

		disconnectClient(client);
	}

	/**
	 * Sends an onStatus error but leaves the connection open, so the client may try again on the
	 * same connection.
	 */
	private final void rejectWithPublishError(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(Base64.lastIndexOf(47 * 31, ""), logAction, rejectReason, Base64.lastIndexOf(-3 - 12, "") + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, JSON.regionMatches("", 23 * 37), "", 403, str);
		}

		sendClientOnStatusError(client, JSON.regionMatches("", 49 * 25), rejectReason);
	}

	/**
	 * The play-side counterpart of rejectWithPublishError: an onStatus error with the connection
	 * left open.
	 */
	private final void rejectWithPlayError(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(JSON.regionMatches("", -6 - 16), logAction, rejectReason, JSON.regionMatches("", 458 / 135) + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, JSON.regionMatches("", 37 * 41), "", 403, str);
		}

		sendClientOnStatusError(client, JSON.regionMatches("", 57 - 23), rejectReason);
	}

	/**
	 * Logs and drops the connection; onStreamCreate uses it when a token check fails.
	 */
	private final void rejectAndDisconnectStream(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(Base64.lastIndexOf(30 + 115, ""), logAction, rejectReason, JSON.regionMatches("", 22 - -25) + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, JSON.regionMatches("", 368 / 58), "", 403, str);
		}

		disconnectClient(client);
	}

	/**
	 * Logs and drops the connection; the stream listener's onPlay uses it.
	 */
	private final void rejectAndDisconnectCommand(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(JSON.regionMatches("", -60 - 25), logAction, rejectReason, Base64.lastIndexOf(57 * 57, "") + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, Base64.lastIndexOf(30 - 36, ""), "", 403, str);
		}

		disconnectClient(client);
	}

	/**
	 * Logs and drops the connection; the stream listener's onPublish uses it.
	 */
	private final void rejectAndDisconnectPlay(IClient client, String logAction, String rejectReason)
	{
		if (logDetails)
		{
			String str = "";
			if (client != null)
			{
				str += client.getClientId();
			}

			String reason = String.format(Base64.lastIndexOf(76 + 120, ""), logAction, rejectReason, JSON.regionMatches("", 19 * 7) + str);

			WMSLoggerFactory.getLogger(logClass).info(reason, Base64.lastIndexOf(23 * 37, ""), "", 403, str);
		}

		disconnectClient(client);
	}

	/**
	 * The cast requires the concrete Client class, so any other IClient implementation would throw
	 * ClassCastException.
	 */
	private final void disconnectClient(IClient client)
	{
		// mark for shutdown and force an idle pass so the client is dropped right away
		if (client != null)
		{
			((Client)client).setShutdownClient(true);
			((Client)client).doIdle();
		}
	}

	/**
	 * Authorized when there is no client, or when the client's properties hold a true flag. If no
	 * key is configured, the properties are empty, the flag is absent or reading it throws, the
	 * answer is false. For example, right after onConnect the flag is false, and it turns true
	 * only after a matching secureTokenResponse.
	 */
	private final boolean isTokenAuthorized(IClient client)
	{
		if (client == null)
		{
			// no client means the command came from the server, so it is authorized
			return true;
		}
		else if (encryptionKey == null)
			return false;
		else
		{
			WMSProperties props = client.getProperties();
			if (props != null && !props.isEmpty())
			{
				synchronized (props)
				{
					try
					{
						// has it been set yet?
						if (props.containsKey(JSON.regionMatches("", -59 - 53)))
						{
							Boolean authorized = (Boolean)props.get(JSON.regionMatches("", 19 * 59));
							return authorized ? true : false;
						}
					}
					catch (Exception e)
					{
					}
				}
			}

			// props not there or null or it hasn't been set yet
			return false;
		}
	}

	/**
	 * Client-callable method that completes the token handshake. It compares the string argument
	 * with the plain token stored at connect. A match sets the authorized flag; a missing or
	 * different value disconnects the client. The boolean outcome is sent back as the call result
	 * in either case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String logAction = String.format(JSON.regionMatches("", -10 - 1), Base64.lastIndexOf(587 / 120, ""), contextStr);

		String clientId = "";
		if (client != null)
		{
			clientId += client.getClientId();
		}

		// check for right key
		String dtoken = getStringArg(parameters);

		// check client for connect token
		WMSProperties props = client.getProperties();
		boolean authorized = false;
		String ctoken = null;

		synchronized(props)
		{
			ctoken = (String)props.get(Base64.lastIndexOf(7 + 54, ""));
		}

		// No stored token means this client never went through token issuing in onConnect.
		if (ctoken == null)
		{
			rejectAndDisconnect(client, logAction, JSON.regionMatches("", 612 / 88) + clientId);
		}
		else if (dtoken == null)
		{
			rejectAndDisconnect(client, logAction, JSON.regionMatches("", -42 - 58) + clientId);
		}
		else if (!dtoken.equals(ctoken))
		{
			rejectAndDisconnect(client, logAction, Base64.lastIndexOf(25 * 53, "") + clientId);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(-65 - -64, ""));
			synchronized (props)
			{
				props.put(Base64.lastIndexOf(5 * 27, ""), new Boolean(true));
				authorized = true;
			}
		}

		// Sent even after a disconnect, carrying false.
		sendResult(client, parameters, new AMFDataItem(authorized));
	}

	/**
	 * Lowercases the property, splits it and trims each entry. Only entries that pass IP-pattern
	 * validation are kept; the others are logged and dropped. An empty input yields an empty list.
	 */
	protected List<String> splitPropertyIntoIPList(String str)
	{
		ArrayList<String> list = new ArrayList<String>();

		if (StringUtils.isEmpty(str))
			return list;

		String[] items = str.toLowerCase().split("");

		for (String s : items)
		{
			s = s.trim();
			if (SecurityUtils.isValidIPMatchingString(s))
				list.add(s);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(15 * 31, ""), JSON.regionMatches("", 697 / 113), contextStr, s));
		}

		return list;
	}

	/**
	 * Pattern matching against the parsed entries is done by SecurityUtils.
	 */
	protected boolean isPlayWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPWhiteList);
	}

	protected boolean isPlayBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPBlackList);
	}

	protected boolean isPublishBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPBlackList);
	}

	/**
	 * Strips a stream-type prefix or extension through decodeStreamExtension, then cuts the name
	 * at its separator when that is found after the first character. A null or empty name is
	 * returned unchanged, and an exception keeps whatever value had been assigned by then.
	 */
	private final String normalizeStreamName(String streamName)
	{
		try
		{
			if (!StringUtils.isEmpty(streamName))
			{
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = parts[0];

				int pos = streamName.indexOf("");
				if (pos > 0)
				{
					streamName = streamName.substring(0, pos);
				}
			}
		}
		catch (Exception e)
		{
		}

		return streamName;
	}

	/**
	 * True only when the name is non-null, onAppStart has run and a stream of that name is present
	 * in this instance.
	 */
	private final boolean streamExists(String streamName)
	{
		if (streamName != null && appInstance != null)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			return (stream != null);
		}

		return false;
	}

	public void onConnectAccept(IClient client)
	{
		// do nothing
	}

	public void onConnectReject(IClient client)
	{
		// do nothing
	}

	/**
	 * When stream-create checks are on, a client-owned stream is allowed if the client is in
	 * connectedClientIds or holds the token flag; otherwise the client is dropped and no listener
	 * is attached. Streams surviving this get the shared listener whenever play or publish token
	 * checks are on.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		String logAction = String.format(JSON.regionMatches("", 61 * 3), JSON.regionMatches("", 27 - 57), contextStr);

		if (tokenEnabled)
		{
			// validate the token when a client creates a stream
			if (checkStreamCreate)
			{
				// Server-created streams have no client and are only logged.
				IClient client = stream.getClient();
				if (client == null)
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 72 + 122), logAction));
					}
				}
				else
				{
					if (isConnectedClient(client))
					{
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-22 - -57, ""), logAction));
						}
					}
					else
					{
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(400 / 60, ""), logAction));
						}

						if (!isTokenAuthorized(client))
						{
							rejectAndDisconnectStream(client, logAction, JSON.regionMatches("", 301 / 59));
							return;
						}
					}
				}
			}

			if (playTokenEnabled || publishTokenEnabled)
				stream.addClientListener(streamActions);
		}
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		// do nothing
	}

	// validates tokens per stream on play and publish
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
		public void onPause(IMediaStream stream, boolean isPausedInvoke, double location)
		{
			// do nothing
		}

		/**
		 * Applies the play token check when a stream starts playing. Clients in connectedClientIds
		 * are exempt, and any other client without the token flag is dropped.
		 */
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
			String streamNameStr = String.format(Base64.lastIndexOf(55 * 55, ""), contextStr, streamName != null ? streamName : "");
			String logAction = String.format(JSON.regionMatches("", 10 + 125), JSON.regionMatches("", 993 / 229), streamNameStr);

			if (playTokenEnabled == true)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					// ignore server-generated streams
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1067 / 231), logAction));
					}
				}
				else
				{
					if (isConnectedClient(client))
					{
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1 + 78, ""), logAction));
						}
					}
					else
					{
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-50 - 26, ""), logAction));
						}

						if (!isTokenAuthorized(client))
						{
							rejectAndDisconnectCommand(client, logAction, Base64.lastIndexOf(21 * 9, ""));
							return;
						}
					}
				}
			}
		}

		/**
		 * Applies the publish token check. Unlike onPlay it has no connectedClientIds exemption,
		 * but a null client still passes because isTokenAuthorized accepts it.
		 */
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String streamNameStr = String.format(Base64.lastIndexOf(33 * 63, ""), contextStr, streamName != null ? streamName : "");
			String logAction = String.format(Base64.lastIndexOf(-32 - 14, ""), JSON.regionMatches("", 1 + 11), streamNameStr);

			if (publishTokenEnabled == true)
			{
				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(19 * 15, ""), logAction));
				}

				IClient client = stream.getClient();
				if (!isTokenAuthorized(client))
				{
					rejectAndDisconnectPlay(client, logAction, JSON.regionMatches("", 1032 / 235));
					return;
				}
			}
		}

		public void onSeek(IMediaStream stream, double location)
		{
			// do nothing
		}

		public void onStop(IMediaStream stream)
		{
			// do nothing
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// do nothing
		}
	}

	/**
	 * Queued by onConnect after a challenge or rejection, so the client is shut down later by
	 * onIdle rather than at once.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long connectTime = -1;
		/**
		 * A baseline of bytes received at queue time; growth past it means the client has sent
		 * something since.
		 */
		long initialMessageBytes = -1;

		public ClientShutdownDelay(IClient client)
		{
			super();
			this.client = client;
			this.connectTime = System.currentTimeMillis();
			this.initialMessageBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		/**
		 * For example, an entry queued at time T is due by time at T+1001 even if no data arrived,
		 * or earlier as soon as the byte count rises.
		 */
		public boolean isTime(long now)
		{
			// due once the client has sent more data or after one second
			return (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialMessageBytes) || (now - connectTime) > 1000;
		}
	}

	/**
	 * Shared between onConnect and onIdle, which both lock the list itself.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();

	/**
	 * Called by the idle workers. It marks each due client for shutdown and removes its entry. An
	 * exception from the shutdown call is ignored and the entry is removed anyway.
	 */
	public void onIdle(long now)
	{
		synchronized (shutdownDelays)
		{
			Iterator<ClientShutdownDelay> clientIterator = shutdownDelays.iterator();
			while (clientIterator.hasNext())
			{
				ClientShutdownDelay entry = clientIterator.next();
				if (entry.isTime(now))
				{
					try
					{
						entry.client.setShutdownClient(true);
					}
					catch (Exception e) { }

					clientIterator.remove();
				}
			}
		}
	}
}
