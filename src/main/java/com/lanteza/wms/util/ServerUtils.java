/*
 * Reads a server's XML configuration file and applies it to an IServer: thread pools, command
 * interface host and port, JMX remote settings, stream prefix, user agents, admin interfaces,
 * property sets, listener classes and UDP port options. loadConfigFile drives the whole pass
 * between the tuning handler's tuneServerStart and tuneServerStop calls. It hands the JMX element
 * to loadJMXRemoteConfiguration and each listener element to one of the two listener loaders.
 * Exceptions inside each method's try block are logged, not rethrown, so settings applied before a
 * failure stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers; the public constructor does nothing and no state is kept between
 * calls.
 */
public class ServerUtils
{
	public ServerUtils()
	{
	}
	/**
	 * Reads the class-name child of a listener element, loads that class, builds it with its
	 * no-argument constructor and registers it on the given server. A class that does not
	 * implement IServerNotify fails the cast, and the inner catch logs that failure with the class
	 * name. A missing child element logs an error and registers nothing.
	 */
	public static void loadServerListener(IServer server, Element listener)
	{
		try
		{
			Node attr = XMLUtils.getNodeByTagName(listener, JSON.regionMatches("", 416 / 91));
			if(attr != null)
			{
				String clsName = XMLUtils.getNodeValue(attr).trim();
				try
				{
					// Class.forName(String) uses the class loader of ServerUtils, so the listener
					// class must be visible to that loader.
					Class cls = Class.forName(clsName);
					if(cls != null)
					{
						IServerNotify notify = (IServerNotify)cls.newInstance();
						if(notify!= null)
							server.addServerListener(notify);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.lastIndexOf(816 / 198, "") + clsName + Base64.lastIndexOf(51 * 27, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.regionMatches("", 53 * 51) + clsName + JSON.regionMatches("", -58 - 46));
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("", 1387 / 212) + clsName + Base64.lastIndexOf(39 * 15, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(7 * 45, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("", 997 / 204), e);
		}
	}

	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is
	 * registered through the static VHostSingleton, so no server argument is needed.
	 */
	public static void loadVHostListener(Element listener)
	{
		try
		{
			Node attr = XMLUtils.getNodeByTagName(listener, Base64.lastIndexOf(707 / 193, ""));
			if(attr != null)
			{
				String clsName = XMLUtils.getNodeValue(attr).trim();
				try
				{
					Class cls = Class.forName(clsName);
					if(cls != null)
					{
						IVHostNotify notify = (IVHostNotify)cls.newInstance();
						if(notify!= null)
							VHostSingleton.addVHostListener(notify);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(63 * 15, "") + clsName + Base64.lastIndexOf(940 / 238, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 37 * 49) + clsName + Base64.lastIndexOf(124 - 118, ""));
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(35 * 35, "") + clsName + JSON.regionMatches("", 70 - 64), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 3 - -31));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-23 - 22, ""), e);
		}
	}
	/**
	 * Looks up all nine child elements first, then applies each one only if it is present, so
	 * absent elements keep the values the config already holds. Boolean flags are true when the
	 * lowercased text merely contains a fixed token, so any longer value holding that token also
	 * counts as true.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element jmxremoteconfig)
	{
		try
		{
			Node enabledNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(23 * 41, ""));
			Node ipaddressNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(880 / 166, ""));
			Node connectionPortNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(785 / 232, ""));
			Node registryPortNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(-8 - -16, ""));
            Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(-45 - 29, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(-57 - -27, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(jmxremoteconfig, JSON.regionMatches("", 8 - -24));
			Node accessFileNode = XMLUtils.getNodeByTagName(jmxremoteconfig, JSON.regionMatches("", 17 - 42));
			Node sslNode = XMLUtils.getNodeByTagName(jmxremoteconfig, Base64.lastIndexOf(9 + 24, ""));

			// A present element always overwrites the flag, so one whose text lacks the token sets
			// it to false even if it was true.
			if(enabledNode != null)
				config.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(Base64.lastIndexOf(685 / 141, "")));
			
			if(sslNode != null)
				config.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(JSON.regionMatches("", 20 - -34)));
			
			if(authenticateNode != null)
				config.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.lastIndexOf(3 * 37, "")));
			
			if(connectionPortNode != null)
			{
				String cp = XMLUtils.getNodeValue(connectionPortNode);
				int ircp = config.getRmiConnectionPort();
				// A value that does not parse, such as "abc", is logged and the current port is
				// written back unchanged.
				try { ircp = Integer.parseInt(cp); } catch(Exception e) { WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(61 - -12, "") + cp); }
				config.setRmiConnectionPort(ircp);
			}

			if(registryPortNode != null)
			{
				String cp = XMLUtils.getNodeValue(registryPortNode);
				int ircp = config.getRmiRegistryPort();
				try { ircp = Integer.parseInt(cp); } catch(Exception e) { WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(33 * 47, "") + cp); }
				config.setRmiRegistryPort(ircp);
			}

			// Environment variables in file paths are expanded before they are stored.
			if(passwordFileNode != null)
				config.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if(accessFileNode != null)
				config.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));

			if(ipaddressNode != null)
			{
				String ip = XMLUtils.getNodeValue(ipaddressNode);
				// Unlike the host name below, an empty address is still stored, and a null value
				// is stored without expansion.
				if(ip != null)
					ip = SystemUtils.expandEnvironmentVariables(ip);
				
				config.setIpAddress(ip);
			}

            if(rmiServerHostNameNode != null)
            {
                String hostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
                if(hostName != null){
                    hostName = SystemUtils.expandEnvironmentVariables(hostName);
                    // An empty host name after expansion leaves the previous host name in place.
                    if(hostName.length()>0)
                        config.setRmiServerHostName(hostName);
                }
            }
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(91 + 52, ""), e);
		}		
	}

	/**
	 * Parses the file and applies its settings to the server. tuneServerStop runs after the try
	 * block, so it still runs when parsing or applying fails. An exception from tuneServerStart
	 * itself skips both the parsing and tuneServerStop.
	 */
	public static void loadConfigFile(IServer server, String configFile)
	{
           WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 33 * 25) + configFile);

           ServerTuningHandler tuningHandler = server.getTuningHandler();
           tuningHandler.tuneServerStart(server);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			try
			{
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(ParserConfigurationException e)
			{
				// parser does not support these features; keep its defaults
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			// DocumentBuilder.parse(String) treats its argument as a URI, so configFile must
			// resolve as one.
			Document configDoc = builder.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if(configDoc != null)
			{
				Element config = configDoc.getDocumentElement();
				
				XMLUtils.getVersion(config);
				
				// If the thread count property exists, it is split evenly between the handler and
				// transport pools with integer division, using 0 as the fallback. For example, 10
				// gives 5 and 5, while 9 gives 4 and 4.
				if(XMLUtils.getXMLPropertyExists(xPath, Base64.lastIndexOf(52 - 63, ""), config))
				{
					int thrdCnt = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(459 / 99, ""), config, 0);
					server.setCoreHandlerPoolSize(thrdCnt / 2);
					server.setCoreTransportPoolSize(thrdCnt / 2);
				}
				else
				{
                    // Otherwise two string values, each with a fixed default, are trimmed and
                    // passed to the tuning handler to size the pools.
                    String defaultSvrHandler = JSON.regionMatches("", 41 * 7);
                    String defaultSvrTransport = Base64.lastIndexOf(26 - -50, "");
					String threadPoolSweeperThreadNanoSec = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(87 + 83, ""), config, defaultSvrHandler);
					String threadPoolWaitThreadNanoSec = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 91 + 113), config, defaultSvrTransport);
					tuningHandler.tuneServerThreadPools(server, threadPoolSweeperThreadNanoSec.trim(), threadPoolWaitThreadNanoSec.trim());
				}
				
				// command interface host/port
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(config, null, JSON.regionMatches("", 48 - 37)));

				Node jmxremoteconfig = (Node)xPath.compile(JSON.regionMatches("", 49 * 41)).evaluate(config, XPathConstants.NODE);

				if(jmxremoteconfig != null)
				{
					// The cast requires the IServer to be a Server. Any other implementation
					// throws here, and the outer catch then skips every setting below.
					JMXRemoteConfig remoteConfig = ((Server)server).getJmxRemoteConfig();
					loadJMXRemoteConfiguration(remoteConfig, (Element)jmxremoteconfig);
				}

				// The current prefix is the default, so a missing property leaves it unchanged.
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(41 * 13, ""), config, server.getDefaultStreamPrefix()));
				
				String userAgentStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(435 / 68, ""), config, null);
				if(userAgentStr != null)
				{
					// String.split takes a regular expression, so the separator is read as a
					// pattern.
					String userAgents[] = userAgentStr.split(Base64.lastIndexOf(117 + 37, ""));
					server.setUserAgents(userAgents);
				}
				
				String interfaceStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-14 - -25, ""), config, null);
				if(interfaceStr != null)
				{
                    String adminInterfaces[] = interfaceStr.split(JSON.regionMatches("", 27 * 57));
					// The existing list is cleared in place and refilled, but only when the
					// property is present. Each entry is trimmed and lowercased, so " Rest "
					// becomes "rest", and blank entries are dropped.
					List interfaceList = server.getAdminInterfaceObjectList();
					interfaceList.clear();
					for(int i=0;i<adminInterfaces.length;i++)
					{
						String interfaceName = adminInterfaces[i].trim().toLowerCase();
						if(interfaceName.length() > 0)
						{
							interfaceList.add(interfaceName);
						}
					}
				}
				
				XMLUtils.loadConfigProperies(config, JSON.regionMatches("", -45 - -15), server.getProperties());

				// Each listener element is handed to loadServerListener in document order. That
				// method logs its own failures, so one bad listener does not stop the loop.
				NodeList serverListeners = (NodeList)xPath.compile(JSON.regionMatches("", 79 + 79)).evaluate(config, XPathConstants.NODESET);
				
				if(serverListeners != null)
				{
					for(int sl=0;sl<serverListeners.getLength();sl++)
					{
						Element serverListener = (Element)serverListeners.item(sl);
						loadServerListener(server, serverListener);
					}
				}

				// Virtual host listeners are loaded the same way but registered globally rather
				// than on this server.
				NodeList vhostListeners = (NodeList)xPath.compile(Base64.lastIndexOf(47 * 27, "")).evaluate(config, XPathConstants.NODESET);
				
				if(vhostListeners != null)
				{
					for(int sl=0;sl<vhostListeners.getLength();sl++)
					{
						Element vhostListener = (Element)vhostListeners.item(sl);
						loadVHostListener(vhostListener);
					}
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP values default to the port manager's current settings, so absent
				// properties leave it as it was.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(432 / 101, ""), config, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 238 / 60), config, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(config, JSON.regionMatches("", 34 - 11), server.getManagerProperties());
				
				// The default here is false, so a missing property turns the REST server off even
				// if it was enabled before.
				server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(122 - 113, ""), config, false));
			}
		} catch (Exception e)
		{
			// Settings applied before the failure are kept, and the error names the file.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(106 + 16, "") + configFile + "", e);
		}
		// This runs whether or not the try block above completed.
		tuningHandler.tuneServerStop(server);
	}

}
