/*
 * Reads XML configuration for a virtual host and applies it to that host's objects: host ports
 * with their socket, SSL and HTTP provider settings, HTTP streamer adapters, RTP datagram
 * settings, thread pools, timeouts, startup streams, caption character mappings and MP3 tag maps.
 * The file-level loaders (loadConfigFile, loadStartupStreams, loadCEAConversionContexts,
 * loadMP3TagMap) parse a document, select elements by XPath and pass each element to a per-element
 * loader, which reads child tags and calls setters on the target object. The loaders wrap their
 * work in try/catch and log failures, so one bad entry doesn't stop the others. Loaders that build
 * an object return null when required tags are missing or construction fails. loadConfigFile
 * brackets all of its work between the server tuning handler's start and stop calls for the vhost.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds static helpers only and has no fields, so each call works only on the arguments it is
 * given and on the singletons it looks up.
 */
public class VHostUtils
{
	/**
	 * Resets the per-thread logging state, but only when the caller runs on a VHostWorkerThread;
	 * on any other thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread != null)
		{
			// The cast on the next line reads Thread.currentThread() again, which is the same
			// thread that was checked here, so the cast can't fail.
			if (currentThread instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)Thread.currentThread()).clear();
			}
		}
	}

	/**
	 * Creates the HTTP provider class named in confEl by reflection, gives it the properties from
	 * the element, and registers it on hostPort. When the class-name tag is absent or its value is
	 * blank after trimming, nothing is added. A failure while finding or constructing the class is
	 * logged by the outer catch, and again nothing is added to the host port.
	 */
	public static void loadHTTPProvider(Element confEl, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// A fresh XPath object is built for each call; it is used only for the IHTTPProvider2
			// settings further down.
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			Node classNameEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(2 - -29, ""));

			if (classNameEl != null)
			{
				String className = XMLUtils.getNodeValue(classNameEl);

				if (className != null)
				{
					// Trimming makes a value that holds only whitespace count as absent, so the
					// length check below skips it.
					className = className.trim();

					if (className.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, and the
						// outer catch logs it. It also runs the static initialiser of the class
						// the first time the class is loaded.
						Class<?> classDef = Class.forName(className);
						if (classDef != null)
						{
							// newInstance needs an accessible no-argument constructor. A class
							// that doesn't implement IHTTPProvider fails the cast with
							// ClassCastException, which the outer catch logs.
							IHTTPProvider httpProvider = (IHTTPProvider) classDef.newInstance();
							if (httpProvider != null)
							{
								// added the properties to IHttpProvider initialization
								try
								{
									// Properties are loaded in their own try, so a faulty
									// properties block is logged but the provider is still
									// configured and registered below.
									String nodeName = com.lanteza.util.JSON.regionMatches("", 32 - 16);
									WMSProperties props = new WMSProperties();

									XMLUtils.loadConfigProperies(confEl, nodeName, props);
									httpProvider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", -40 - 48), e);
								}

								// help specify the request filter
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).setRequestFilters(
											XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(41 - -26, ""),
													confEl, ((IHTTPProvider2) httpProvider).getRequestFilters()));

									((IHTTPProvider2) httpProvider).setAuthenticationMethod(
											XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-37 - 59, ""),
													confEl, ((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}

								// Request filters and the authentication method are set before the
								// provider is added. When their tags are absent, the provider's
								// current values are used as defaults. init() runs only after
								// registration, and only for IHTTPProvider2 providers, so it sees
								// the final settings.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2) httpProvider).init();

							}
							else
							{
								// Reached when construction returned null; the class name is put
								// into the message so the log shows which provider failed.
								WMSLoggerFactory.getLogger(ServerUtils.class).error(com.lanteza.util.Base64.lastIndexOf(226 / 36, "") + className + com.lanteza.util.Base64.lastIndexOf(115 / 33, ""));
							}
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(
									com.lanteza.util.JSON.regionMatches("", 1072 / 251) + className
											+ com.lanteza.util.JSON.regionMatches("", 451 / 139));
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(928 / 190, ""), e);
		}

	}

	/**
	 * Copies each recognised child tag of confEl onto config. Every tag is looked up first; each
	 * tag that is present is then parsed and set on its own. A bad value in one tag is logged and
	 * leaves that setting as it was, while the other tags still apply. Absent tags leave their
	 * settings untouched.
	 */
	public static void loadDatagramConfig(Element confEl, RTPUDPDatagramConfig config)
	{
		try
		{
			Node reuseAddressEl = XMLUtils.getNodeByTagName(confEl, com.lanteza.util.JSON.regionMatches("", 51 - -60));
			Node multicastBindToAddressEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(36 + 26, ""));
			Node multicastInterfaceAddressEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 145 / 41));
			Node recvBufferSizeEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 231 / 75));
			Node sendBufferSizeEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(27 * 9, ""));
			Node trafficClassEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 45 - -15));
			Node multicastTimeoutEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 31 - -47));
			Node datagramMaximumPacketSizeEl = XMLUtils.getNodeByTagName(confEl, com.lanteza.util.JSON.regionMatches("", 537 / 169));

			if (reuseAddressEl != null)
			{
				String value = XMLUtils.getNodeValue(reuseAddressEl);
				try
				{
					// Boolean.parseBoolean doesn't throw: any text other than "true" in any letter
					// case, null included, gives false. So a tag with unexpected text turns the
					// option off instead of being logged.
					config.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.JSON.regionMatches("", 37 * 35) + value + Base64.lastIndexOf(31 * 7, ""), e);
				}
			}

			if (multicastBindToAddressEl != null)
			{
				String value = XMLUtils.getNodeValue(multicastBindToAddressEl);
				try
				{
					// Same parseBoolean rule as the reuse-address flag: for example, "yes" gives
					// false.
					config.setMulticastBindToAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.JSON.regionMatches("", -43 + 116) + value + JSON.regionMatches("", 47 * 7), e);
				}
			}

			// Unlike the numeric settings, the interface address isn't parsed. It is skipped when
			// null or blank after trimming, so an empty tag keeps the current address.
			if (multicastInterfaceAddressEl != null)
			{
				String value = XMLUtils.getNodeValue(multicastInterfaceAddressEl);
				if (value != null)
				{
					value = value.trim();
					if (value.length() > 0)
						config.setMulticastInterfaceAddress(value);
				}
			}

			if (recvBufferSizeEl != null)
			{
				String value = XMLUtils.getNodeValue(recvBufferSizeEl);
				try
				{
					// Integer.parseInt throws NumberFormatException on null, on text with letters
					// or spaces, and on values outside the int range; for example, "64k" or
					// "3000000000" both fail. The catch logs the value and the buffer size stays
					// as it was.
					config.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 57 - 3) + value
									+ JSON.regionMatches("", 65 - 20), e);
				}
			}

			if (sendBufferSizeEl != null)
			{
				String value = XMLUtils.getNodeValue(sendBufferSizeEl);
				try
				{
					// Same parsing rule as the receive buffer: a failed parse is logged and the
					// previous send buffer size is kept.
					config.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(
									com.lanteza.util.JSON.regionMatches("", 55 * 51)
											+ value + com.lanteza.util.JSON.regionMatches("", 13 * 21), e);
				}
			}

			if (trafficClassEl != null)
			{
				String value = XMLUtils.getNodeValue(trafficClassEl);
				try
				{
					// The traffic class is parsed as a plain decimal int, so a hex form such as
					// "0x10" fails parseInt and is logged.
					config.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 746 / 137) + value + com.lanteza.util.Base64.lastIndexOf(45 + 122, ""), e);
				}
			}

			if (multicastTimeoutEl != null)
			{
				String value = XMLUtils.getNodeValue(multicastTimeoutEl);
				try
				{
					// A failed parse leaves the multicast timeout at its previous value.
					config.setMulticastTimeout(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(Base64.lastIndexOf(41 * 41, "") + value
									+ Base64.lastIndexOf(14 + 97, ""), e);
				}
			}

			if (datagramMaximumPacketSizeEl != null)
			{
				String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeEl);
				try
				{
					// The packet size goes through the same parseInt path as the other numbers;
					// its own local variable holds the raw text for the log message.
					config.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", -15 - 34) + datagramMaximumPacketSizeStr
									+ com.lanteza.util.JSON.regionMatches("", 11 - -54), e);
				}
			}

		}
		catch (Exception e)
		{
			// Catches failures in the tag lookups above. Settings applied before the failure stay
			// applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(318 / 75, ""), e);
		}
	}

	// HostPort.configuartion
	public static void loadHostPortConfig(Element confEl, IVHost vhost, HostPortConfig hostPortConfiguation)
	{
		// Applies socket options from confEl to hostPortConfiguation, using the same per-tag
		// pattern as loadDatagramConfig. Each present tag is parsed and set on its own, a bad
		// value is logged and skipped, and absent tags keep their current values. The vhost
		// argument isn't read here.
		try
		{
			Node reuseAddrEl = XMLUtils.getNodeByTagName(confEl, com.lanteza.util.Base64.lastIndexOf(51 * 17, ""));
			Node recvBufSizeEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 348 / 56));
			Node readBufSizeEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(152 / 31, ""));
			Node sendBufSizeEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 55 * 47));
			Node trafficClassEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 716 / 230));
			Node keepAliveEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 23 - -28));
			Node oobInlineEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(4 - 47, ""));
			Node soLingerEl = XMLUtils.getNodeByTagName(confEl, Base64.lastIndexOf(-34 - 20, ""));
			Node tcpNoDelayEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 336 / 53));
			Node acceptorBackLogEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 51 * 23));
			Node connectionsTimeoutEl = XMLUtils.getNodeByTagName(confEl, JSON.regionMatches("", 73 + 101));
			// The acceptor backlog is handled before the other options. Each block is independent,
			// so the order in which they run doesn't change the result.
			if (acceptorBackLogEl != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(acceptorBackLogEl);
				try
				{
					hostPortConfiguation.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.Base64.lastIndexOf(598 / 105, "") + acceptorBackLogStr
									+ com.lanteza.util.Base64.lastIndexOf(57 * 23, ""), e);
				}
			}
			if (reuseAddrEl != null)
			{
				String reuseAddrStr = XMLUtils.getNodeValue(reuseAddrEl);
				try
				{
					// parseBoolean returns false for anything but "true" in any letter case, so
					// the catch here only logs failures thrown by the setter.
					hostPortConfiguation.setReuseAddress(Boolean.parseBoolean(reuseAddrStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(Base64.lastIndexOf(1296 / 211, "") + reuseAddrStr
									+ com.lanteza.util.JSON.regionMatches("", 27 + 35), e);
				}
			}

			if (recvBufSizeEl != null)
			{
				String recvBufSizeStr = XMLUtils.getNodeValue(recvBufSizeEl);
				try
				{
					// The receive buffer size must be plain decimal int text; otherwise the value
					// is logged and the setting is kept.
					hostPortConfiguation.setReceiveBufferSize(Integer.parseInt(recvBufSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.JSON.regionMatches("", 61 - 28) + recvBufSizeStr
									+ com.lanteza.util.JSON.regionMatches("", 93 + 44), e);
				}
			}

			if (readBufSizeEl != null)
			{
				String readBufSizeStr = XMLUtils.getNodeValue(readBufSizeEl);
				try
				{
					// The read buffer is a separate setting from the receive buffer and is loaded
					// from its own tag.
					hostPortConfiguation.setReadBufferSize(Integer.parseInt(readBufSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.JSON.regionMatches("", 26 - 5) + readBufSizeStr
									+ Base64.lastIndexOf(801 / 135, ""), e);
				}
			}

			if (sendBufSizeEl != null)
			{
				String sendBufSizeStr = XMLUtils.getNodeValue(sendBufSizeEl);
				try
				{
					hostPortConfiguation.setSendBufferSize(Integer.parseInt(sendBufSizeStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", 51 + 91) + sendBufSizeStr
									+ JSON.regionMatches("", -51 - 6), e);
				}
			}

			if (trafficClassEl != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassEl);
				try
				{
					// Traffic class follows the same parseInt rule as the buffer sizes.
					hostPortConfiguation.setTrafficClass(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 107 - 69) + trafficClassStr + JSON.regionMatches("", -48 - -32), e);
				}
			}

			if (keepAliveEl != null)
			{
				// The local trafficClassStr holds the keep-alive text here. Each block declares
				// its own local, so values don't carry from one block to the next.
				String trafficClassStr = XMLUtils.getNodeValue(keepAliveEl);
				try
				{
					hostPortConfiguation.setKeepAlive(Boolean.parseBoolean(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(Base64.lastIndexOf(85 + 61, "") + trafficClassStr
									+ com.lanteza.util.Base64.lastIndexOf(126 - 8, ""), e);
				}
			}

			if (oobInlineEl != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(oobInlineEl);
				try
				{
					// Out-of-band inline follows the same parseBoolean rule: any text but "true"
					// turns it off.
					hostPortConfiguation.setOobInline(Boolean.parseBoolean(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 59 * 33) + trafficClassStr + JSON.regionMatches("", 61 * 45), e);
				}
			}

			if (soLingerEl != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(soLingerEl);
				try
				{
					// SO_LINGER is parsed as an int. The socket meaning of negative values belongs
					// to the setter and the socket layer, not to this method.
					hostPortConfiguation.setSoLinger(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(com.lanteza.util.Base64.lastIndexOf(13 * 37, "") + trafficClassStr
									+ Base64.lastIndexOf(53 * 47, ""), e);
				}
			}

			if (tcpNoDelayEl != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(tcpNoDelayEl);
				try
				{
					// The TCP no-delay flag follows the same parseBoolean rule as the other flags.
					hostPortConfiguation.setTcpNoDelay(Boolean.parseBoolean(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 757 / 203) + trafficClassStr
									+ JSON.regionMatches("", 29 * 61), e);
				}
			}

			if (connectionsTimeoutEl != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(connectionsTimeoutEl);
				try
				{
					// The connection timeout is parsed as a decimal int and passed through without
					// unit conversion.
					hostPortConfiguation.setConnectionTimeout(Integer.parseInt(trafficClassStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.regionMatches("", 30 - 48) + trafficClassStr
									+ JSON.regionMatches("", 314 / 79), e);
				}
			}
		}
		catch (Exception e)
		{
			// Catches failures in the tag lookups; any options set before the failure stay set.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(66 - 5, ""), e);
		}
	}

	// load a host port SSL configuration - can return null
	public static HostPortSSLConfig loadHostPortSSLConfig(Element portEl, IVHost vhost)
	{
		// Stays null unless both the key store path tag and the password tag exist, so callers
		// must check the result for null. On an exception after creation, the partly filled config
		// is returned.
		HostPortSSLConfig hostPortSSLConfig = null;
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			xpathFactory.newXPath();

			Node keyStorePathEl = XMLUtils.getNodeByTagName(portEl, com.lanteza.util.Base64.lastIndexOf(30 + 16, ""));
			Node keyStorepassEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", 1572 / 241));
			Node keyStoreTypeEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", 57 * 47));
			Node sslProtocalEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", -16 - -48));
			Node algorithmEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", 21 * 39));
			Node cipherSuites = XMLUtils.getNodeByTagName(portEl, com.lanteza.util.Base64.lastIndexOf(55 * 49, ""));
			Node protocolsEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", -36 - -56));

			// Path and password are the only required values. The other tags are optional and only
			// set their fields when present.
			if (keyStorePathEl != null && keyStorepassEl != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				String tempEntry = XMLUtils.getNodeValue(keyStorePathEl);
				String keyStorePass = XMLUtils.getNodeValue(keyStorepassEl);

				// Both values are stored exactly as read from the nodes, with no trimming or
				// expansion.
				hostPortSSLConfig.setKeyStorePath(tempEntry);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeEl != null)
				{
					// tempEntry is reused for the key store type; the path has already been
					// stored, so overwriting the local is harmless.
					tempEntry = XMLUtils.getNodeValue(keyStoreTypeEl);
					hostPortSSLConfig.setKeyStoreType(tempEntry);
				}

				if (sslProtocalEl != null)
				{
					String sslProtocol = XMLUtils.getNodeValue(sslProtocalEl);
					hostPortSSLConfig.setSSLProtocol(sslProtocol);
				}

				if (algorithmEl != null)
				{
					tempEntry = XMLUtils.getNodeValue(algorithmEl);
					hostPortSSLConfig.setAlgorithm(tempEntry);
				}

				if (cipherSuites != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuites);
					// An empty value leaves the cipher suites unset. Otherwise entries are
					// trimmed, blank ones are dropped, and the setter is called only if at least
					// one entry remains.
					if (cipherSuitesStr.length() > 0)
					{
						String s[] = cipherSuitesStr.split("");
						List<String> alCipherSuites = new ArrayList<String>();
						for (int i = 0; i < s.length; i++)
						{
							s[i] = s[i].trim();
							if (s[i].length() > 0)
								alCipherSuites.add(s[i]);
						}

						// toArray with a presized array returns an array of exactly the kept
						// entries, in document order.
						if (alCipherSuites.size() > 0)
							hostPortSSLConfig.setCipherSuites(alCipherSuites.toArray(new String[alCipherSuites.size()]));
					}
				}

				if (protocolsEl != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsEl);
					// Protocols follow the same rule as cipher suites: empty text or only blank
					// entries leave the protocols unset.
					if (protocolsStr.length() > 0)
					{
						String s[] = protocolsStr.split("");
						List<String> alProtocols = new ArrayList<String>();
						for (int i = 0; i < s.length; i++)
						{
							s[i] = s[i].trim();
							if (s[i].length() > 0)
								alProtocols.add(s[i]);
						}

						if (alProtocols.size() > 0)
							hostPortSSLConfig.setProtocols(alProtocols.toArray(new String[alProtocols.size()]));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(16 - 31, ""), e);
		}

		// Either null, when the required tags are missing, or the config filled from whichever
		// optional tags were present.
		return hostPortSSLConfig;
	}

	// load a host port record - can return null
	public static HostPort loadHostPort(Element portEl, IVHost vhost, int port)
	{
		// Builds a HostPort from portEl. A port argument of 0 or more overrides the port tag,
		// which lets loadHostPortList create one HostPort per listed number from a shared element.
		// Returns null when neither a domain name tag nor an IP address tag is present, or when
		// the port tag is missing. An exception after construction is logged, and the partly built
		// host port is still returned.
		HostPort hostPort = null;
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// looking for domain name, ip address, port, ssl info
			Node domainNameEl = XMLUtils.getNodeByTagName(portEl, Base64.lastIndexOf(9 * 13, ""));
			Node ipAddressEl = XMLUtils.getNodeByTagName(portEl, com.lanteza.util.JSON.regionMatches("", 27 - 18));
			Node portEntryEl = XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", 57 + 22));
			Node sslTypeEl = XMLUtils.getNodeByTagName(portEl, com.lanteza.util.Base64.lastIndexOf(42 + 118, ""));
			Node sslConfigEl = XMLUtils.getNodeByTagName(portEl, Base64.lastIndexOf(-63 - 41, ""));
			Node threadPoolSizeEl = XMLUtils.getNodeByTagName(portEl, Base64.lastIndexOf(3 * 23, ""));
			Node httpStreamerAdapterIDsEl = XMLUtils.getNodeByTagName(portEl, Base64.lastIndexOf(38 + 64, ""));

			// The required-field check runs before anything is built, so an incomplete element
			// only produces an error log and a null result.
			if ((domainNameEl == null && ipAddressEl == null) || portEntryEl == null)
				WMSLoggerFactory.getLogger(VHostUtils.class).error(
						com.lanteza.util.Base64.lastIndexOf(33 * 53, ""));
			else
			{
				String portEntry = XMLUtils.getNodeValue(portEntryEl);
				String domainName = XMLUtils.getNodeValue(domainNameEl);
				String ipAddress = XMLUtils.getNodeValue(ipAddressEl);
				String sslClass = XMLUtils.getNodeValue(sslTypeEl);
				String threadPoolSize = XMLUtils.getNodeValue(threadPoolSizeEl);
				String httpStreamerAdapterIDs = XMLUtils.getNodeValue(httpStreamerAdapterIDsEl);

				// port Name
				String portName = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -11 - 17), portEl, JSON.regionMatches("", 61 + 24));
				// port type
				String portTypeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 15 * 23), portEl, JSON.regionMatches("", 51 + 31));

				// Name and type come from XPath properties with fallback values, so they are set
				// even when their tags are absent.
				hostPort = new HostPort();
				hostPort.setName(portName);
				hostPort.setTypeStr(portTypeStr);

				// an ip address takes precedence over a domain name
				if (ipAddressEl != null)
				{
					// Environment variables in the address are expanded before it is stored; a
					// null value is stored unchanged.
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNameEl != null)
				{
					// The domain name is used only when there is no IP address tag at all, even if
					// the IP address tag is empty.
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}

				// httpstreamer mapping
				if (httpStreamerAdapterIDs != null)
				{
					httpStreamerAdapterIDs = httpStreamerAdapterIDs.replace("", "");
					httpStreamerAdapterIDs = httpStreamerAdapterIDs.replace("", "");
					String s[] = httpStreamerAdapterIDs.split(com.lanteza.util.Base64.lastIndexOf(59 * 41, ""));
					for (int i = 0; i < s.length; i++)
					{
						// Each adapter ID is trimmed; blank IDs are dropped and the others are
						// added in document order.
						s[i] = s[i].trim();
						if (s[i].length() > 0)
							hostPort.addHTTPStreamerAdapterID(s[i]);
					}
				}

				// set the port number - this function can be used to set a port from a port entry list of ports
				if (port >= 0)
				{
					// The caller's port number wins, and in this case the port tag's text is never
					// parsed.
					hostPort.setPort(port);
				}
				else
				{
					// A non-numeric port tag throws here. The outer catch logs it, and the host
					// port is returned without the port and without any of the settings below.
					int portInt = Integer.parseInt(portEntry);
					hostPort.setPort(portInt);
				}

				// The SSL factory class is stored even when it is null, which happens when its tag
				// is absent.
				hostPort.setSslFactoryClass(sslClass);

				// SSL Certificat
				if (sslConfigEl != null)
				{
					// The SSL config is attached only when the loader returned one, that is, when
					// both key store tags were present.
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element) sslConfigEl, vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}

				// An absent tag and an empty tag each get a default value, so the tuning handler
				// always receives a non-null string to interpret.
				if (threadPoolSize == null)
					threadPoolSize = Base64.lastIndexOf(613 / 176, "");
				if (threadPoolSize.length() <= 0)
					threadPoolSize = JSON.regionMatches("", 50 - 27);

				// set the thread pool size from tuning handler
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, threadPoolSize);

				// get the hostPort.getConfiguation() = HostPortConfig class
				Element hostPortConfigurationEL = (Element) XMLUtils.getNodeByTagName(portEl, com.lanteza.util.JSON.regionMatches("", 13 * 31));
				// Socket options are loaded only when both the configuration element and the host
				// port's existing config object exist; the options are written into that existing
				// object.
				HostPortConfig hostPortConfiguation = hostPort.getConfiguation();

				if (hostPortConfigurationEL != null && hostPortConfiguation != null)
					loadHostPortConfig(hostPortConfigurationEL, vhost, hostPortConfiguation);

				Element httpIdentResponseEl = (Element) XMLUtils.getNodeByTagName(portEl, JSON.regionMatches("", 1347 / 202));
				if (httpIdentResponseEl != null)
				{
					String httpIdentResponse = XMLUtils.getNodeValue(httpIdentResponseEl);
					// The ident response text is stored as read, without trimming.
					hostPort.setHTTPIdentResponse(httpIdentResponse);
				}

				Element httpIdent2ResponseEl = (Element) XMLUtils.getNodeByTagName(portEl, Base64.lastIndexOf(15 * 13, ""));
				if (httpIdent2ResponseEl != null)
				{
					String httpIdent2Response = XMLUtils.getNodeValue(httpIdent2ResponseEl);
					hostPort.setHTTPIdent2Response(httpIdent2Response);
				}

				// Provider elements are selected by XPath relative to portEl and loaded in
				// document order. Each one registers itself on hostPort inside loadHTTPProvider,
				// so providers are added in that same order.
				String httpProviderXP = com.lanteza.util.JSON.regionMatches("", 26 + 13);
				XPathExpression httpProviderPath = xpath.compile(httpProviderXP);
				NodeList httpProviderlist = (NodeList) httpProviderPath.evaluate(portEl, XPathConstants.NODESET);
				if (httpProviderlist != null)
				{
					for (int i = 0; i < httpProviderlist.getLength(); i++)
					{
						Element httpProviderEl = (Element) httpProviderlist.item(i);
						loadHTTPProvider(httpProviderEl, vhost, hostPort);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					com.lanteza.util.JSON.regionMatches("", 50 + 46), e);
		}
		// May be null, or a partly configured host port if a later step threw.
		return hostPort;
	}

	/**
	 * Evaluates xPathStr against confEl and loads only the first matching node. It passes a port
	 * of -1, so the element's own port tag is used. Returns null when nothing matches or when
	 * loading fails.
	 */
	public static HostPort loadHostPort(Element confEl, IVHost vhost, String xPathStr)
	{
		HostPort hp = null;
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			XPathExpression adminServerXP = xpath.compile(xPathStr);

			// XPathConstants.NODE gives the first node in document order, or null when none
			// matches.
			Node hostPortEl = (Node) adminServerXP.evaluate(confEl, XPathConstants.NODE);
			if (hostPortEl != null)
			{
				hp = loadHostPort((Element) hostPortEl, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", -66 - 37), e);
		}

		return hp;
	}

	// loads one host port for every port number listed in each matching element
	public static void loadHostPortList(Element confEl, String xPathStr, IVHost vhost)
	{
		// Every element matched by xPathStr is read, and the host ports created from it are
		// appended to the vhost's host port list.
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			XPathExpression hostPortPath = xpath.compile(xPathStr);
			NodeList hostPortList = (NodeList) hostPortPath.evaluate(confEl, XPathConstants.NODESET);
			if (hostPortList != null)
			{
				for (int i = 0; i < hostPortList.getLength(); i++)
				{
					Element hostPortEl = (Element) hostPortList.item(i);
					Node entryEl = XMLUtils.getNodeByTagName(hostPortEl, JSON.regionMatches("", 34 - 2));
					if (entryEl != null)
					{
						String portsStr = XMLUtils.getNodeValue(entryEl);
						String s[] = portsStr.split("");
						for (int j = 0; j < s.length; j++)
						{
							String portEntryStr = s[j];
							portEntryStr = portEntryStr.trim();
							if (portEntryStr.length() > 0)
							{
								int portEntryInt = -1;
								// Non-numeric entries leave portEntryInt at -1 and so are skipped
								// without any log; negative numbers are skipped the same way.
								try { portEntryInt = Integer.parseInt(portEntryStr); } catch (Exception e) {}
								if (portEntryInt >= 0)
								{
									// Each number loads the whole element again, so the resulting
									// host ports share every setting but the port. For example, a
									// list giving 80 and 8080 yields two host ports with identical
									// SSL and provider settings.
									HostPort hp = loadHostPort(hostPortEl, null, portEntryInt);
									vhost.getHostPortsList().add(hp);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", 292 / 43), e);
		}
	}

	// reads a boolean flag from the given configuration file
	public static boolean doesApplicationExist(String filePath)
	{
		// Stays false unless the document is parsed and the flag is true. An absent flag defaults
		// to false.
		boolean retune = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 2 - -45) + filePath);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities keeps the parser from fetching
			// external entity content while reading the file.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// parse(String) treats the path as a URI. A file that can't be read throws; the
			// exception is logged and false is returned.
			Document confFileDoc = builder.parse(filePath);

			// xpath section

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confFileDoc != null)
			{
				Element confFileEl = confFileDoc.getDocumentElement();

				boolean exists = XMLUtils.getXMLPropertyBool(xpath, com.lanteza.util.Base64.lastIndexOf(19 * 31, ""), confFileEl, false);

				retune = exists;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.lastIndexOf(3 * 29, "") + filePath + "", e);
		}

		return retune;
	}

	// returns the values of all matching nodes in the given configuration file
	public static List getApplicationFolders(String filePath)
	{
		// On failure the method returns whatever was collected before the exception, which is an
		// empty list if the parse failed.
		ArrayList<String> applicationNames = new ArrayList<String>();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(560 / 119, "") + filePath);

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document confFileDoc = builder.parse(filePath);

			// xpath section

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confFileDoc != null)
			{
				Element confFileEl = confFileDoc.getDocumentElement();

				XPathExpression path = xpath.compile(Base64.lastIndexOf(367 / 64, ""));
				NodeList nodesList = (NodeList) path.evaluate(confFileEl, XPathConstants.NODESET);

				if (nodesList != null)
				{
					for (int i = 0; i < nodesList.getLength(); i++)
					{
						Node tmpEl = nodesList.item(i);
						String folderName = XMLUtils.getNodeValue(tmpEl);
						// Values are added in document order, with no trimming or duplicate
						// removal.
						applicationNames.add(folderName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					com.lanteza.util.JSON.regionMatches("", 819 / 145) + filePath + "", e);
		}

		return applicationNames;
	}

	/**
	 * Requires both the class-name tag and the type tag. The type is looked up in the vhost's
	 * streamer list, and the class that gets instantiated is that definition's base class. The
	 * class-name tag's value becomes the adapter's ID. Returns null when a tag is missing, the
	 * type is unknown or construction fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element mountEl, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamer = null;
		try
		{
			Node classNameEl = XMLUtils.getNodeByTagName(mountEl, com.lanteza.util.JSON.regionMatches("", 32 + 20));
			Node typeEl = XMLUtils.getNodeByTagName(mountEl, Base64.lastIndexOf(23 * 5, ""));

			if (classNameEl != null && typeEl != null)
			{
				String className = XMLUtils.getNodeValue(classNameEl);
				String httpStreamerType = XMLUtils.getNodeValue(typeEl);
				HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerType);
				if (httpDef != null)
				{
					String baseClassName = httpDef.getBaseClass();
					try
					{
						// A failure to find or construct the base class is logged by the inner
						// catch, httpStreamer stays null, and the setup below is skipped.
						Class<?> classDef = Class.forName(baseClassName);
						if (classDef != null)
						{
							httpStreamer = (IHTTPStreamerAdapter) classDef.newInstance();
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(
									com.lanteza.util.JSON.regionMatches("", 571 / 94) + baseClassName);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(
								Base64.lastIndexOf(57 - -52, "") + baseClassName + JSON.regionMatches("", -55 - 45), e);
					}

					// Properties from the definition are passed first and properties from the
					// mount element last. The element's properties are read into a new object
					// before any setter runs.
					if (httpStreamer != null)
					{
						String nodeName = com.lanteza.util.Base64.lastIndexOf(-14 - -39, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(mountEl, nodeName, props);

						// The ID is set before the adapter is returned; loadHTTPStreamerAdapters
						// uses it as the key when storing the adapter.
						httpStreamer.setID(className);
						httpStreamer.setHTTPStreamerItem(httpDef);
						httpStreamer.setVHost(vhost);
						httpStreamer.setProperties(httpDef.getProperties());
						httpStreamer.setProperties(props);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.Base64.lastIndexOf(53 * 5, "") + httpStreamerType);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class)
						.error(JSON.regionMatches("", 5 + 26));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					com.lanteza.util.JSON.regionMatches("", 121 + 118), e);
		}

		return httpStreamer;
	}

	/**
	 * Loads every element matched by xPathStr and stores each adapter on the vhost under its ID.
	 * Elements that produce no adapter are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element confEl, String xPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			XPathExpression adminServerXP = xpath.compile(xPathStr);
			NodeList serviceNodeList = (NodeList) adminServerXP.evaluate(confEl, XPathConstants.NODESET);
			if (serviceNodeList != null)
			{
				for (int i = 0; i < serviceNodeList.getLength(); i++)
				{
					Element mountEl = (Element) serviceNodeList.item(i);
					IHTTPStreamerAdapter httpStreamer = loadHTTPStreamerAdapter(mountEl, vhost);
					if (httpStreamer != null)
					{
						vhost.putHTTPStreamerAdapter(httpStreamer.getID(), httpStreamer);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.regionMatches("", 49 * 15), e);
		}
	}

	/**
	 * All three tags are required; if any is missing, an error is logged and null is returned. The
	 * stream type value is stored as the media caster type.
	 */
	public static StartupStream loadStartupStream(Element startupStreamEl, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node applicationNameEl = XMLUtils.getNodeByTagName(startupStreamEl, com.lanteza.util.JSON.regionMatches("", 716 / 236));
			Node streamTypeEl = XMLUtils.getNodeByTagName(startupStreamEl, com.lanteza.util.Base64.lastIndexOf(63 + 118, ""));
			Node streamNameEl = XMLUtils.getNodeByTagName(startupStreamEl, com.lanteza.util.JSON.regionMatches("", 884 / 127));

			if (applicationNameEl != null && streamTypeEl != null && streamNameEl != null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameEl);
				String streamType = XMLUtils.getNodeValue(streamTypeEl);
				String streamName = XMLUtils.getNodeValue(streamNameEl);

				startupStream = new StartupStream();

				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(streamType);
				startupStream.setStreamName(streamName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(
						com.lanteza.util.JSON.regionMatches("", 39 * 19));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.lastIndexOf(-11 - -33, ""), e);
		}

		return startupStream;
	}

	/**
	 * Returns true once the document is parsed and its root processed, even when it has no valid
	 * entries. A missing file returns false without logging; other failures are logged and also
	 * return false.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String startupStreamsXMLFilePath)
	{
		boolean returnBool = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(12 - 34, "") + startupStreamsXMLFilePath);

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();

			Document confFileDoc = null;

			// Paths that start with this prefix are read as classpath resources relative to VHost,
			// with the leading part removed first. If the resource doesn't exist,
			// getResourceAsStream returns null, parse rejects it, and the general catch logs the
			// failure.
			if (startupStreamsXMLFilePath.startsWith(com.lanteza.util.Base64.lastIndexOf(15 * 5, "")))
			{
				InputStream fileStream = VHost.class.getResourceAsStream(startupStreamsXMLFilePath.substring(JSON.regionMatches("", -51 - 51).length()));
				confFileDoc = builder.parse(fileStream);
			}
			else
			{
				// Any other path is handed to parse as a URI string. A missing file usually raises
				// FileNotFoundException, which the first catch swallows.
				confFileDoc = builder.parse(startupStreamsXMLFilePath);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confFileDoc != null)
			{
				Element confFileEl = confFileDoc.getDocumentElement();

				XPathExpression adminServerXP = xpath.compile(JSON.regionMatches("", 1075 / 212));
				NodeList list = (NodeList) adminServerXP.evaluate(confFileEl, XPathConstants.NODESET);
				if (list != null)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						Element startupStreamEl = (Element) list.item(i);
						// Invalid entries give null and are skipped, so one bad entry doesn't
						// prevent the rest from loading.
						StartupStream startupStream = loadStartupStream(startupStreamEl, vhost);
						if (startupStream != null)
						{
							vhost.addStartupStream(startupStream);
						}
					}
				}

				returnBool = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// do nothing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					com.lanteza.util.JSON.regionMatches("", 35 * 57) + startupStreamsXMLFilePath + "", e);
		}

		return returnBool;
	}

	/**
	 * Loads the main vhost configuration file in a fixed order: properties, host ports, admin
	 * port, streamer adapters, RTP datagram settings, processor counts, timeouts and thread pools.
	 * Integer and flag settings default to the vhost's current values, so absent tags keep them.
	 * Returns true only when the whole sequence runs without an exception.
	 */
	public static boolean loadConfigFile(IVHost vhost, String vhostConfigFilePath)
	{
		boolean returnVal = false;

		ServerTuningHandler serverTuningHandler = Server.getInstance().getTuningHandler();
		// The tuning session starts before parsing and is closed at the end by tuneVHostStop. That
		// call follows both catches, so it runs after success, after a missing file and after a
		// logged failure.
		serverTuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.JSON.regionMatches("", -44 - 43) + vhostConfigFilePath);

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document vhostDoc = null;

			// Same classpath-resource rule as loadStartupStreams: the prefixed path is read
			// through VHost.class.getResourceAsStream.
			if (vhostConfigFilePath.startsWith(com.lanteza.util.Base64.lastIndexOf(564 / 95, "")))
			{
				InputStream fileStream = VHost.class.getResourceAsStream(vhostConfigFilePath.substring(Base64.lastIndexOf(-56 - -63, "").length()));
				vhostDoc = builder.parse(fileStream);
			}
			else
			{
				vhostDoc = builder.parse(vhostConfigFilePath);
			}

			// xpath section
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (vhostDoc != null)
			{
				Element vhostEl = vhostDoc.getDocumentElement();

				XMLUtils.getVersion(vhostEl);

				// VHost Properties
				XMLUtils.loadConfigProperies(vhostEl, com.lanteza.util.JSON.regionMatches("", 1446 / 231), vhost.getProperties());
				// Manager Properties
				XMLUtils.loadConfigProperies(vhostEl, com.lanteza.util.Base64.lastIndexOf(615 / 139, ""), vhost.getManagerProperties());

				// load the host ports
				String xpStr = com.lanteza.util.Base64.lastIndexOf(829 / 181, "");
				// Host ports from the list are appended first, followed by the single admin host
				// port and then the streamer adapters.
				loadHostPortList(vhostEl, xpStr, vhost);

				// get the admin hostPort
				xpStr = Base64.lastIndexOf(993 / 157, "");

				// The admin host port may be null when nothing matches, and it is set on the vhost
				// as is.
				HostPort adminInterfaceHostPort = loadHostPort(vhostEl, vhost, xpStr);
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);

				xpStr = com.lanteza.util.Base64.lastIndexOf(6 - -50, "");

				loadHTTPStreamerAdapters(vhostEl, xpStr, vhost);

				// RTP section
				vhost.getRTPContext();

				// Incoming and outgoing datagram settings are each applied only when their node
				// exists; otherwise the vhost's existing configs keep their values.
				Node dCfgIn = (Node) xpath.compile(com.lanteza.util.JSON.regionMatches("", 37 * 49)).evaluate(vhostEl, XPathConstants.NODE);
				if (dCfgIn != null)
					loadDatagramConfig((Element) dCfgIn, vhost.getRTPDatagramConfigIncoming());

				Node dCfgOut = (Node) xpath.compile(Base64.lastIndexOf(851 / 232, "")).evaluate(vhostEl, XPathConstants.NODE);
				if (dCfgOut != null)
					loadDatagramConfig((Element) dCfgOut, vhost.getRTPDatagramConfigOutgoing());

				String defaultProcessorCount = Base64.lastIndexOf(182 / 37, "");
				// The processor count stays a string, with a default, and is handed to the tuning
				// handler to interpret.
				String processorCountStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.Base64.lastIndexOf(10 - 9, ""), vhostEl, defaultProcessorCount);
				serverTuningHandler.tuneVHostNetConnectionProcessorCount(vhost, processorCountStr);

				// Client / Transports group
				int netConnectionIdleFrequency = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", 1446 / 235), vhostEl, vhost.getNetConnectionIdleFrequency() );
				// Passing the vhost's current value as the default means an absent tag writes back
				// the same value.
				vhost.setNetConnectionIdleFrequency(netConnectionIdleFrequency);

				// tuning
				Node netConHostPortConfigEl = (Node) xpath.compile( com.lanteza.util.Base64.lastIndexOf(553 / 179, "") ).evaluate(vhostEl, XPathConstants.NODE);
				if (netConHostPortConfigEl != null)
				{
					HostPortConfig netConHostPortConfig = vhost.getNetConnectionHostPortConfig();
					// Net connection socket options are written into the vhost's existing
					// HostPortConfig object.
					loadHostPortConfig((Element) netConHostPortConfigEl, vhost, netConHostPortConfig);
				}

				// transports scaling - MediaCaster
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				String defaultProcessorCountStr = com.lanteza.util.JSON.regionMatches("", 21 + 30);
				// The media caster processor count follows the same string-and-default pattern as
				// the net connection count.
				processorCountStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.JSON.regionMatches("", 7 * 51), vhostEl, defaultProcessorCountStr );
				serverTuningHandler.tuneVHostMediaCasterProcessorCount(vhost, processorCountStr);

				// live stream transcoder limits
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				// The transcoder limit defaults to the list's current maximum, so an absent tag
				// leaves it unchanged.
				liveStreamTranscoderList.setMaximumConcurrentTranscodes( XMLUtils.getXMLPropertyInt( xpath, Base64.lastIndexOf(703 / 171, ""), vhostEl, liveStreamTranscoderList.getMaximumConcurrentTranscodes() ) );

				// MediaCaster tuning
				Node mediaCasterConEl = (Node) xpath.compile(com.lanteza.util.Base64.lastIndexOf(-11 - 27, "")).evaluate(vhostEl, XPathConstants.NODE);
				if (mediaCasterConEl != null)
				{
					HostPortConfig mediaCasterHostPortConfig =	mediaCasterSettings.getMediaCasterHostPortConfig();
					// Media caster socket options go into the config object held by the media
					// caster settings.
					loadHostPortConfig((Element) mediaCasterConEl, vhost, mediaCasterHostPortConfig);
				}

				xpStr = com.lanteza.util.JSON.regionMatches("", 664 / 117);
				// With no default, the value is null when the tag is absent, and then the class
				// path isn't set. The cast needs a concrete VHost; any other IVHost throws
				// ClassCastException, and the outer catch aborts the remaining settings.
				String className = XMLUtils.getXMLPropertyStr( xpath, xpStr, vhostEl);
				if (className != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(className);

				// The value read here is stored as the vhost's keep-alive timeout.
				int idleTimeout = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", 63 - 28), vhostEl, vhost.getKeepAliveTimeout());
				vhost.setKeepAliveTimeout(idleTimeout);

				// a single pool size is split evenly between the handler and transport pools
				boolean hasNewProperty = XMLUtils.getXMLPropertyExists( xpath, com.lanteza.util.JSON.regionMatches("", 112 - 82), vhostEl);
				if (hasNewProperty)
				{
					// Integer division drops the remainder. For example, 9 gives 4 handler and 4
					// transport threads, and 1 gives 0 for both. The default of 0 only applies
					// when the property exists but can't be read as a number.
					int processorCount = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", 48 + 75), vhostEl, 0);
					vhost.setCoreHandlerPoolSize(processorCount/2);
					vhost.setCoreTransportPoolSize(processorCount/2);
				}
				else
				{
					String handlerDefaultStr = JSON.regionMatches("", -64 - 37);
					String transportDefaultStr = com.lanteza.util.JSON.regionMatches("", 57 * 49);
					String handlerPart = XMLUtils.getXMLPropertyStr( xpath, Base64.lastIndexOf(3 * 5, ""), vhostEl, handlerDefaultStr);
					String transportPart = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.Base64.lastIndexOf(126 - 48, ""), vhostEl, transportDefaultStr);

					// Without the single property, the handler and transport parts are read
					// separately, trimmed, and interpreted by the tuning handler.
					serverTuningHandler.tuneVHostThreadPools(vhost, handlerPart.trim(), transportPart.trim());
				}

				// The file I/O pool size keeps its current value when the tag is absent.
				int fileIOPoolSize = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", 1 + 92), vhostEl, vhost.getFileIOPoolSize());
				vhost.setFileIOPoolSize(fileIOPoolSize);

				// idle scaling
				int idleCheckFrequency = XMLUtils.getXMLPropertyInt( xpath, Base64.lastIndexOf(591 / 173, ""), vhostEl, vhost.getIdleCheckFrequency());
				vhost.setIdleCheckFrequency(idleCheckFrequency);
				defaultProcessorCountStr = Base64.lastIndexOf(51 * 53, "");
				// The idle worker count is read as a string with a default and then interpreted by
				// the tuning handler.
				processorCountStr = XMLUtils.getXMLPropertyStr( xpath, Base64.lastIndexOf(27 * 53, ""), vhostEl, defaultProcessorCountStr);

				// idle tuning
				serverTuningHandler.tuneVHostIdleWorkerCount(vhost, processorCountStr);

				// The same default-to-current pattern applies to each timeout and frequency that
				// follows, so a file only needs the values it wants to change.
				int idleMinimumWaitTime = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.Base64.lastIndexOf(-37 - -32, ""), vhostEl, vhost.getIdleMinimumWaitTime());
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);

				int clientTimeout = XMLUtils.getXMLPropertyInt( xpath, Base64.lastIndexOf(21 * 47, ""), vhostEl, vhost.getClientTimeout());
				vhost.setClientTimeout(clientTimeout);

				int clientIdleFrequency = XMLUtils.getXMLPropertyInt( xpath, Base64.lastIndexOf(85 - 12, ""), vhostEl, vhost.getClientIdleFrequency());
				vhost.setClientIdleFrequency(clientIdleFrequency);

				int RTPIdleFrequency = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", -22 - 47), vhostEl, vhost.getRTPIdleFrequency());
				vhost.setRTPIdleFrequency(RTPIdleFrequency);

				int applicationTimeout = XMLUtils.getXMLPropertyInt( xpath, Base64.lastIndexOf(725 / 146, ""), vhostEl, vhost.getApplicationTimeout());
				vhost.setApplicationTimeout(applicationTimeout);

				int unidentifiedSessionTimeout = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.Base64.lastIndexOf(107 - 91, ""), vhostEl, vhost.getUnidentifiedSessionTimeout());
				vhost.setUnidentifiedSessionTimeout(unidentifiedSessionTimeout);

				int pingTimeout = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.JSON.regionMatches("", 28 + 43), vhostEl, vhost.getPingTimeout());
				vhost.setPingTimeout(pingTimeout);

				int validationFrequency = XMLUtils.getXMLPropertyInt( xpath, JSON.regionMatches("", 27 * 31), vhostEl, vhost.getValidationFrequency());
				vhost.setValidationFrequency(validationFrequency);

				// Pending write and read byte limits are plain ints; a value beyond the int range
				// can't be expressed here.
				int maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.Base64.lastIndexOf(-45 - 18, ""),
						vhostEl, vhost.getMaximumPendingWriteBytes());
				vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

				int maximumPendingReadBytes = XMLUtils.getXMLPropertyInt( xpath, JSON.regionMatches("", 61 * 43), vhostEl, vhost.getMaximumPendingReadBytes());
				vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);

				int MaximumSetBufferTime = XMLUtils.getXMLPropertyInt( xpath, com.lanteza.util.Base64.lastIndexOf(18 - -62, ""),vhostEl, vhost.getMaximumSetBufferTime());
				vhost.setMaximumSetBufferTime(MaximumSetBufferTime);

				// The startup-streams flag defaults to its current value, so an absent tag keeps
				// it.
				boolean startApplicationOnStartup = XMLUtils.getXMLPropertyBool( xpath, com.lanteza.util.Base64.lastIndexOf(-10 - 11, ""),  vhostEl, vhost.isStartStarupStreams());
				vhost.setStartStarupStreams(startApplicationOnStartup);

				defaultProcessorCountStr = JSON.regionMatches("", 2 - -29);
				Base64.lastIndexOf(59 * 5, "");
				Base64.lastIndexOf(347 / 58, "");
				JSON.regionMatches("", 25 * 59);

				// the other RTP transport pool sizes default to the first one
				String socketReadThreadPoolSizeStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.JSON.regionMatches("", 114 - 27), vhostEl,
						defaultProcessorCountStr);
				// The socket write size defaults to the socket read size. The datagram read and
				// write sizes also default to the socket read size, not to each other. For
				// example, if only the socket read size is set to 4, all four sizes are 4.
				String socketWriteThreadPoolSizeStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.JSON.regionMatches("", 32 + 113), vhostEl,
						socketReadThreadPoolSizeStr);

				String datagramReadThreadPoolSizeStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.Base64.lastIndexOf(76 - 47, ""), vhostEl, socketReadThreadPoolSizeStr);

				String datagramWriteThreadPoolSizeStr = XMLUtils.getXMLPropertyStr( xpath, com.lanteza.util.JSON.regionMatches("", -55 - 33), vhostEl, socketReadThreadPoolSizeStr);

				// All four pool-size strings go to the tuning handler in a single call.
				serverTuningHandler.tuneVHostRTPTransportProcessorCount(vhost, socketReadThreadPoolSizeStr, socketWriteThreadPoolSizeStr, datagramReadThreadPoolSizeStr, datagramWriteThreadPoolSizeStr);

				// Set only after every step above has run; an exception at any earlier point
				// leaves the result false.
				returnVal = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// do nothing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(
					Base64.lastIndexOf(91 + 62, "")
							+ vhostConfigFilePath + "", e);
		}

		serverTuningHandler.tuneVHostStop(vhost);
		return returnVal;
	}

	/**
	 * Parses the conversion-context file and merges the mappings of each matched context into the
	 * same ctx. Returns true once the document is processed, false for a missing file without
	 * logging, and false with a log entry for other failures.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext ctx, String confFilePath) {
		boolean returnBool = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 13 * 53) + confFilePath);

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();

			Document confFileDoc = null;

			// A path with the classpath prefix is read through VHost.class.getResourceAsStream;
			// any other path is parsed as a URI.
			if (confFilePath.startsWith(com.lanteza.util.Base64.lastIndexOf(122 + 123, ""))) {
				InputStream fileStream = VHost.class.getResourceAsStream(confFilePath.substring(com.lanteza.util.Base64.lastIndexOf(41 * 35, "").length()));
				confFileDoc = builder.parse(fileStream);
			} else {
				confFileDoc = builder.parse(confFilePath);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String xpStr = Base64.lastIndexOf(119 - 85, "");

			if (confFileDoc != null) {
				Element confFileEl = confFileDoc.getDocumentElement();

				NodeList list = (NodeList) xpath.compile(xpStr).evaluate(confFileEl, XPathConstants.NODESET);

				if (list != null) {
					for (int i = 0; i < list.getLength(); i++) {
						Element conversionContextEl = (Element) list.item(i);
						// Each context element adds its mappings to the shared ctx, so later
						// contexts can only add characters that earlier ones didn't map.
						loadCEAConversionContext(conversionContextEl, ctx);
					}
				}

				returnBool = true;
			}
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.lastIndexOf(200 / 63, "") + confFilePath + "", e);
		}

		return returnBool;
	}

	/**
	 * Reads each from/to mapping under the context element and adds it to ctx's character map. A
	 * mapping that lacks either tag is skipped.
	 */
	public static void loadCEAConversionContext(Element conversionContextEl, CEACaptionConversionContext ctx) {
		try
		{
			XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(conversionContextEl, com.lanteza.util.Base64.lastIndexOf(14 + 3, "")));

			XPathExpression mappingCollectionPath = XMLUtils.newXPathFactory().newXPath().compile(JSON.regionMatches("", 1 - 57));
			// The mapping nodes are selected relative to the context element, not to the whole
			// document.
			NodeList mappingCollectionNodesList = (NodeList) mappingCollectionPath.evaluate(conversionContextEl, XPathConstants.NODESET);

			if (mappingCollectionNodesList != null) {
				for (int i = 0; i < mappingCollectionNodesList.getLength(); i++) {
					Element mappingEl = (Element) mappingCollectionNodesList.item(i);

					Node fromEl = XMLUtils.getNodeByTagName(mappingEl, com.lanteza.util.JSON.regionMatches("", -22 - 49));
					Node toEl = XMLUtils.getNodeByTagName(mappingEl, com.lanteza.util.Base64.lastIndexOf(-21 - 26, ""));

					if (fromEl != null && toEl != null) {
						String fromStr = XMLUtils.getNodeValue(fromEl);
						String toStr = XMLUtils.getNodeValue(toEl);

						try {
							// Integer.decode accepts decimal, hex with 0x or #, and octal with a
							// leading 0. The cast to char keeps the low 16 bits: "0x41" gives 65,
							// which is 'A', while "0x1F600" becomes 0xF600.
							Character fromChar = new Character((char) Integer.decode(fromStr).intValue());
							Character toChar = new Character((char) Integer.decode(toStr).intValue());

							Map<Character,CEAUTF8CharacterMapping> characterMap = ctx.getCharacterMapping();
							// The first mapping for a source character wins. Later duplicates,
							// from this context or from earlier ones, are ignored without any log.
							if (!characterMap.containsKey(fromChar)) {
								CEAUTF8CharacterMapping newMapping = new CEAUTF8CharacterMapping(fromChar, toChar);
								characterMap.put(fromChar, newMapping);

								WMSLoggerFactory.getLogger(VHostUtils.class).debug(
										String.format(Base64.lastIndexOf(256 / 69, ""), newMapping));
							}
						}
						catch (Exception e) {
							// A bad number skips only this mapping; the error goes to standard
							// error, not to the logger.
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(com.lanteza.util.Base64.lastIndexOf(9 * 19, ""), e);
		}
	}

	/**
	 * Fills mp3TagMap from the map file, keyed by tag ID. Each value is a two-entry map holding
	 * the tag key and the tag ID. Returns true once the document is processed, even if no entries
	 * were added.
	 */
	public static boolean loadMP3TagMap(Map<String, Map<String, Object>> mp3TagMap, String mapFilePath) {
		boolean returnBool = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(63 + 73, "") + mapFilePath);

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();

			Document confFileDoc = null;

			if (mapFilePath.startsWith(com.lanteza.util.Base64.lastIndexOf(-1 - -58, ""))) {
				InputStream fileStream = VHost.class.getResourceAsStream(mapFilePath.substring(Base64.lastIndexOf(49 * 11, "").length()));
				confFileDoc = builder.parse(fileStream);
			} else {
				confFileDoc = builder.parse(mapFilePath);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String xpStr = com.lanteza.util.JSON.regionMatches("", -11 - -21);

			if (confFileDoc != null) {
				Element confFileEl = confFileDoc.getDocumentElement();

				NodeList list = (NodeList) xpath.compile(xpStr).evaluate(confFileEl, XPathConstants.NODESET);

				if (list != null) {
					for (int i = 0; i < list.getLength(); i++) {
						Element tagMapEl = (Element) list.item(i);

						Node tagKeyEl = XMLUtils.getNodeByTagName(tagMapEl, com.lanteza.util.JSON.regionMatches("", 122 - 51));
						Node tagIDEl = XMLUtils.getNodeByTagName(tagMapEl, com.lanteza.util.JSON.regionMatches("", 86 + 87));

						// An entry needs both tags; an entry missing either one is skipped without
						// a log.
						if (tagKeyEl != null && tagIDEl != null) {
							String tagKey = XMLUtils.getNodeValue(tagKeyEl);
							String tagID = XMLUtils.getNodeValue(tagIDEl);

							Map<String, Object> tagEntry = new HashMap<String, Object>();
							tagEntry.put(com.lanteza.util.JSON.regionMatches("", 35 * 3), tagKey);
							tagEntry.put(com.lanteza.util.Base64.lastIndexOf(25 * 57, ""), tagID);

							// The first entry for a tag ID wins, including IDs already in the map
							// before this call; later duplicates are dropped without a log.
							if (!mp3TagMap.containsKey(tagID)) {
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 61 * 57) + tagKey + "" + tagID);
								mp3TagMap.put(tagID, tagEntry);
							}
						}
					}
				} else {
					// Logged when the XPath evaluation gives no node list; the file path and the
					// expression are included in the message.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.lastIndexOf(31 + 77, "") + mapFilePath + Base64.lastIndexOf(-51 - -61, "") + xpStr + com.lanteza.util.Base64.lastIndexOf(53 * 27, ""));
				}

				// Set whether or not any entries were added, as long as the document was parsed.
				returnBool = true;
			}
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.lastIndexOf(21 * 35, "") + mapFilePath + "", e);
		}

		return returnBool;
	}

}
