/*
 * Static helpers for application setup. The first part asks for a license key on the console and
 * saves it under the server home directory, exiting the process when this cannot be done. The
 * second part reads an application's XML config file into an IApplicationInstance. loadConfigFile
 * is the entry point for the config: it parses the document once and hands the root element to
 * loadModules and loadAccessRights, then copies scalar settings in a fixed order. Where a setting
 * is absent, the value already on the instance is kept, so the instance's defaults must be in
 * place before loading.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state of its own: every method is static and works only on the instance, files, console
 * or shared maps passed to it or reached through it.
 */
public class ApplicationUtils
{
	/**
	 * Returns true only when MediaStreamBase.sinfo holds a non-null entry for the key used here;
	 * an absent key and a key mapped to null both give false.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Runs a blocking console dialog and calls System.exit(10) on every failure it detects, so it
	 * must only be called where a terminal is attached and ending the JVM is acceptable. The
	 * caller's licenseKey is shown as the current key before the first prompt.
	 */
	public static void gs(String licenseKey)
	{
		String newLicenseKey = "";
		// The server home is needed to build the key file's path; a null or missing directory ends
		// the process before any prompt is shown.
		String homeDir = Bootstrap.getServerHome(2);

		if (homeDir == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",207)+RTMPRequestAdapter.fN((
				ModuleConnect.getN(0)))+JSON.regionMatches("",10));
			System.exit(10);
		}
		else if (new File(homeDir).exists() == false)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",4)+RTMPRequestAdapter.fN((
				ModuleConnect.getN(0)))+JSON.regionMatches("",160));
			System.exit(10);
		}

		// The key file path is the home directory, then a subdirectory segment, then the file
		// name, joined with the platform separator.
		String licenseKeyFile = homeDir + File.separatorChar +
				Base64.lastIndexOf(1271,"") + File.separatorChar + RTMPRequestAdapter.fN((
						ModuleConnect.getN(0)));

		File licenseKeyFileObj = new File(licenseKeyFile);
		try
		{
			// In service mode there is no console to read from, so the method prints and logs a
			// message and exits instead of blocking on System.in.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(JSON.regionMatches("",27));
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",135));
				System.exit(10);
			}

			// A key file that exists but cannot be written would only fail after the user typed a
			// valid key, so this is checked first and the path is printed to help the user. A file
			// that does not exist yet passes, because PrintWriter creates it later.
			if (licenseKeyFileObj.exists() && !licenseKeyFileObj.canWrite())
			{
				System.out.println(JSON.regionMatches("",-11));
				System.out.println(JSON.regionMatches("",6)+licenseKeyFileObj.getPath());
				System.out.println(Base64.lastIndexOf(-55,""));
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-50,""));
				System.exit(10);
			}

			// Prompt on the console until a valid key is entered
			do
			{
				InputStreamReader converter = new InputStreamReader(System.in);
				BufferedReader in = new BufferedReader(converter);

				// On later rounds licenseKey holds the key just rejected, because it is
				// overwritten below, so the rejected value is echoed back before the next prompt.
				if (licenseKey.length() > 0)
				{
					System.out.println(Base64.lastIndexOf(6,"")+licenseKey);
				}
					System.out.println(Base64.lastIndexOf(6,""));
					System.out.println(JSON.regionMatches("",-74));
					// readLine returns null when standard input ends. The length check in the loop
					// condition then throws, the catch below logs it, and the write block's catch
					// prints its messages, waits ten seconds and exits.
					newLicenseKey = in.readLine();
					// Keeps the value entered last so the next round of the loop can show it.
					licenseKey = newLicenseKey;
			}
			while (newLicenseKey.length() < 35 || Server.decodeSS(newLicenseKey) == false);
		}
		catch (Exception e)
		{
			// Failures from reading or from the checks above are only logged here; the write step
			// below still runs with whatever newLicenseKey holds.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-36,""), e);
		}

		
		try
		{
			// newLicenseKey stays empty when nothing was read, so no file is written in that case.
			// PrintWriter truncates an existing file, so the saved key replaces the old contents.
			if (newLicenseKey.length() > 0)
			{
				PrintWriter writer = new PrintWriter(licenseKeyFileObj);
				writer.println(newLicenseKey);
				writer.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("",95));
			System.out.println(Base64.lastIndexOf(24,"")+licenseKeyFileObj.getPath());
			System.out.println(JSON.regionMatches("",2173));
			try
			{
				// The ten-second pause keeps the printed messages on screen before the process
				// exits; an interrupt only cuts the wait short.
				Thread.sleep(10000L);
			}
			catch (Exception e2) {
			}

			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5,""));
			System.exit(10);
		}
	}

	/**
	 * Adds one module per matching child element of entry, both to the application and to its
	 * ModuleList. Any exception ends the whole loop and is logged, so entries after a failing one
	 * are not added.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element entry)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String path = Base64.lastIndexOf(6,"");
			// Evaluated as a NODESET; each item is cast to Element, so the expression must select
			// only elements.
			NodeList moduleEntries = (NodeList)xpath.compile(path).evaluate(entry, XPathConstants.NODESET);
			if (moduleEntries != null)
			{
				for (int i = 0; i < moduleEntries.getLength(); i++)
				{
					Element moduleEntry = (Element)moduleEntries.item(i);
					// Of the four child values, name and class are required; description and
					// component are optional and stay null when their tag is missing.
					Node name = XMLUtils.getNodeByTagName(moduleEntry,JSON.regionMatches("",-18));
					Node className = XMLUtils.getNodeByTagName(moduleEntry,Base64.lastIndexOf(21,""));
					Node description = XMLUtils.getNodeByTagName(moduleEntry,JSON.regionMatches("",5));
					Node component = XMLUtils.getNodeByTagName(moduleEntry,JSON.regionMatches("",2501));

					// The module list is fetched again on every pass, so names added in earlier
					// passes are seen by the duplicate check below.
					ModuleList moduleList = appInstance.getModuleList();

					// Entries missing either the name or the class are skipped without a log
					// message.
					if (name != null && className != null)
					{
						String nameVal = XMLUtils.getNodeValue(name);
						String classNameVal = XMLUtils.getNodeValue(className);
						String descVal = null;
						String compVal = null;

						if (description != null)
							descVal = XMLUtils.getNodeValue(description);

						if (component != null)
							compVal = XMLUtils.getNodeValue(component);

						// Append a counter until the module name is unique
						if (moduleList.exists(nameVal))
						{
							// Suffixes start at 1 and count up until a free name is found. For
							// example, if "live" and "live1" are already taken, the module is
							// registered as "live2".
							int dup = 1;
							while (true)
							{
								String newName = nameVal + "" + dup + "";
								if (!moduleList.exists(newName))
								{
									nameVal = newName;
									break;
								}
								dup++;
							}
						}

						Object moduleObj = null;

						// A plain module is created by ModuleUtils and its returned object is kept
						// as the item's instance. A component module goes through
						// addComponentModuleToApp, so moduleObj stays null and the item is stored
						// with a null instance.
						if (compVal == null)
						{
							moduleObj = ModuleUtils.addModuleToApp(appInstance, nameVal, classNameVal);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, compVal, nameVal, classNameVal);
						}

						ModuleItem moduleItem = new ModuleItem(nameVal, classNameVal);

						if (descVal != null)
							moduleItem.setDescription(descVal);
						if (compVal != null)
						{
							moduleItem.setComponent(compVal);
						}
						moduleItem.setInstance(moduleObj);
						// Stored under the possibly renamed name, which keeps the names in the
						// list unique.
						moduleList.put(nameVal, moduleItem);
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.regionMatches("",85)+path+Base64.lastIndexOf(115,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.regionMatches("",2709), e);
		}
	}

	/**
	 * Reads the single node at path below entry and copies up to six access-right values onto the
	 * application. Each value is applied only when its tag is present, so missing tags leave the
	 * application's current setting unchanged. Errors are logged and not rethrown.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance, Element entry, String path)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Evaluated as a single NODE; when nothing matches, the method returns without
			// changes, and a match is cast to Element.
			Node accessRights = (Node)xpath.compile(path).evaluate(entry, XPathConstants.NODE);
			if (accessRights != null)
			{
				Element accessRightsEntry = (Element)accessRights;
				String value = XMLUtils.getNodeValueByTagName(accessRightsEntry,JSON.regionMatches("",-20));
				if (value != null)
					appInstance.setSharedObjectReadAccess(value);
				value = XMLUtils.getNodeValueByTagName(accessRightsEntry,JSON.regionMatches("",1595));
				if (value != null)
					appInstance.setSharedObjectWriteAccess(value);
				value = XMLUtils.getNodeValueByTagName(accessRightsEntry,JSON.regionMatches("",122));
				if (value != null)
					appInstance.setStreamReadAccess(value);
				value = XMLUtils.getNodeValueByTagName(accessRightsEntry,Base64.lastIndexOf(-7,""));
				if (value != null)
					appInstance.setStreamWriteAccess(value);
				value = XMLUtils.getNodeValueByTagName(accessRightsEntry,Base64.lastIndexOf(4,""));
				if (value != null)
					appInstance.setStreamAudioSampleAccess(value);
				value = XMLUtils.getNodeValueByTagName(accessRightsEntry,Base64.lastIndexOf(3,""));
				if (value != null)
					appInstance.setStreamVideoSampleAccess(value);

				// The six getters are read back after all setters have run, so the debug output
				// shows the effective values, whether they came from the file or were already set.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",4)+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",1209)+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",-19)+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(150,"")+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(-26,"")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",123)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(142,""), e);
		}
	}

	/**
	 * Failures in parsing or in any later step are logged with the file path and not rethrown, so
	 * settings applied before the failure stay in place. The order of the steps matters: the
	 * general RTP authentication method is read before the publish-only and play-only values, so
	 * those can override it.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(3363,"")+configFilePath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// Parses the whole file into memory with a default DocumentBuilderFactory; a missing
			// or malformed file throws and ends up in the catch at the bottom.
			Document doc = builder.parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element rootEntry = doc.getDocumentElement();
				// The returned version is not used here.
				XMLUtils.getVersion(rootEntry);

				// Each call fills one of the instance's property containers from its own section
				// of the root element; the containers are passed in and filled in place.
				XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",78),appInstance.getProperties());
				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(137,""),appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",72),appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",4),appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(14,""),appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(151,""),appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",-58),appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(133,""),appInstance.getHTTPStreamerProperties());

				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(2401,""),appInstance.getManagerProperties());

				// Modules are loaded after the property containers, so the properties are already
				// filled when modules are added.
				loadModules(appInstance, rootEntry);

				loadAccessRights(appInstance, rootEntry, Base64.lastIndexOf(1325,""));

				// Each scalar passes the current value as the default, so a setting missing from
				// the file keeps its earlier value instead of being reset.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(5,""), rootEntry, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",70),rootEntry, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(3,""), rootEntry, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",3),rootEntry, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",3),rootEntry, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(41,""), rootEntry, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",48),rootEntry, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(-9,""), rootEntry, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",589),rootEntry, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",4),rootEntry, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",4),rootEntry, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",62),rootEntry, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(4,""), rootEntry, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(108,""), rootEntry, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(204,""), rootEntry, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(4,""), rootEntry, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",4),rootEntry, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(5,""), rootEntry, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",4),rootEntry, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(8,""), rootEntry, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",193),rootEntry, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",143),rootEntry, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(455,""), rootEntry, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",6),rootEntry, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(1485,""), rootEntry, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(459,""), rootEntry, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(525,""), rootEntry, appInstance.getRTSPOriginAddressType()));

				// A null default here and for the transport mode below marks the setting as
				// absent, in which case nothing is changed.
				String cacheSources = XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",5),rootEntry, null);
				if (cacheSources != null)
				{
					List cacheList =  appInstance.getMediaCacheFilters();
					cacheSources = cacheSources.replace("", "");
					// The text is split on a separator, each part is trimmed, and empty parts are
					// skipped, so doubled separators or trailing spaces add no empty filters.
					// Filters are added to the existing list rather than replacing it.
					String aSource[] = cacheSources.split(Base64.lastIndexOf(6,""));
					for(int i=0; i<aSource.length;i++)
					{
						String source = aSource[i].trim();
						if (source.length() > 0)
							cacheList.add(new MediaCacheSourceFilter(source));
					}
				}

				String rtpTransportModeStr = XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",4),rootEntry, null);
				if (rtpTransportModeStr != null)
				{
					// Matching is done on the lowercased text by prefix, so case does not matter
					// and a longer word that starts with an accepted prefix also matches.
					String rtpTransportMode = rtpTransportModeStr.toLowerCase();
					if (rtpTransportMode.startsWith(Base64.lastIndexOf(45,"")))
					{
						// Each recognised prefix maps to a mode number (2, 1 or 3), with two
						// different prefixes accepted for modes 1 and 3. The first test that
						// matches wins.
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					}
					else if (rtpTransportMode.startsWith(JSON.regionMatches("",10)) || rtpTransportMode.startsWith(Base64.lastIndexOf(148,"")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if (rtpTransportMode.startsWith(Base64.lastIndexOf(-13,"")) || rtpTransportMode.startsWith(JSON.regionMatches("",6)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					}
					else
					{
						// An unrecognised value is logged with the file path and the text, and the
						// current transport mode is kept.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf(181,"")+configFilePath+JSON.regionMatches("",-15)+rtpTransportMode);
					}
				}

				// The validator defaults to off, so it is built only when the file enables it
				// explicitly.
				boolean streamValidatorEnable = XMLUtils.getXMLPropertyBool(xpath,Base64.lastIndexOf(30,""),rootEntry, false);
				if (streamValidatorEnable == true)
				{
					MediaCasterStreamValidator validator = new MediaCasterStreamValidator(appInstance);
					// Every validator setting falls back to the validator's own default when the
					// tag is absent.
					validator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",4),rootEntry, validator.isResetNameGroups()));
					validator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",-32),rootEntry, validator.getStreamStartTimeout()));
					validator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(26,""), rootEntry, validator.getStreamTimeout()));
					validator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(153,""), rootEntry, validator.getVideoStartTimeout()));
					validator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(45,""), rootEntry, validator.getVideoTimeout()));
					validator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",196),rootEntry, validator.getAudioStartTimeout()));
					validator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",665),rootEntry, validator.getAudioTimeout()));
					validator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",2835),rootEntry, validator.isVideoTCToleranceEnable()));
					validator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",1127),rootEntry, validator.getVideoTCPosTolerance()));
					validator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(819,""), rootEntry, validator.getVideoTCNegTolerance()));
					validator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",259),rootEntry, validator.isAudioTCToleranceEnable()));
					validator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(5,""),rootEntry, validator.getAudioTCPosTolerance()));
					validator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",26),rootEntry, validator.getAudioTCNegTolerance()));
					validator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",4),rootEntry, validator.isDataTCToleranceEnable()));
					validator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(6,""), rootEntry, validator.getDataTCPosTolerance()));
					validator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(1189,""), rootEntry, validator.getDataTCNegTolerance()));
					validator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath,JSON.regionMatches("",27),rootEntry, validator.isAVSyncToleranceEnable()));
					validator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath,JSON.regionMatches("",-48),rootEntry, validator.getAVSyncTolerance()));
					validator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath,Base64.lastIndexOf(11,""), rootEntry, validator.isDebugLog()));
					// The validator is attached to the application before init is called, so it is
					// already reachable through the application when it initialises.
					appInstance.setMediaCasterValidator(validator);
					validator.init();
				}

				// This value sets both the publish and the play method; the separate publish and
				// play values read further down override it when present.
				String rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(4,""), rootEntry);
				if (rtpAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
				}

				String xmlElement = JSON.regionMatches("",216);
				// Whether the ports element exists decides the mode: with no element, every
				// incoming datagram port is allowed, and with the element present only the listed
				// ports are added.
				Node portsElement = (Node)xpath.compile(xmlElement).evaluate(rootEntry, XPathConstants.NODE);
				if (portsElement == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String ports = XMLUtils.getXMLPropertyStr(xpath,xmlElement,rootEntry, null);

					if (ports != null)
					{
						ports = ports.replace("","");
						// Entries are trimmed and blank ones are skipped. Entries that do not
						// parse as non-negative integers are dropped without a log message.
						String[] aPort = ports.split(Base64.lastIndexOf(5,""));
						for(int i=0; i<aPort.length;i++)
						{
							String portStr = aPort[i].trim();
							if (portStr.length() == 0)
								continue;

							if (portStr.equals(""))
							{
								appInstance.addRTPIncomingDatagramPortAll();
							}
							else
							{
								int idx = portStr.indexOf("");
								if (idx >= 0)
								{
									String s1 = portStr.substring(0,idx).trim();
									String s2 = portStr.substring(idx+1).trim();
									int a=-1;
									int b=-1;

									try {a=Integer.parseInt(s1);} catch (Exception e) {}
									try {b=Integer.parseInt(s2);} catch (Exception e) {}

									if (a>=0 && b>=0)
									{
										// A range is added only when both ends parsed as
										// non-negative integers; the order of a and b is passed
										// through as written, without checking it.
										appInstance.addRTPIncomingDatagramPortRange(a, b);
									}
								}
								else
								{
									int a=-1;
									try {a=Integer.parseInt(portStr);} catch (Exception e) {}

									if (a>=0)
									{
										// A single port is added as a range whose start and end
										// are the same, so "5000" becomes 5000 to 5000.
										appInstance.addRTPIncomingDatagramPortRange(a, a);
									}
								}
							}
						}
					}
				}

				String rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(429,""), rootEntry);
				if (rtpPublishAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthenticationMethod);
				}

				String rtpPlayAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",21), rootEntry);
				if (rtpPlayAuthenticationMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthenticationMethod);
				}

				String rtpAVSync = XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",106),rootEntry);
				if (rtpAVSync != null)
				{
					// The name is converted to an id by RTPStream.avSyncNameToId before it is
					// stored on the instance.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSync));
				}

				String allowDomains = XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",1375),rootEntry, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(81,"")+allowDomains);

					// A value that is empty or only spaces is logged at debug level and otherwise
					// ignored.
					if (allowDomains.trim().length() > 0)
					{
						boolean good = true;
						// With the system property unset, domains are always applied. When it is
						// set, its trimmed, lowercased value must equal one of two accepted texts;
						// otherwise a warning with the file path is logged and the domains are not
						// applied.
						String prop = System.getProperty(Base64.lastIndexOf(80,""));
						if (prop != null)
						{
							good = prop.trim().toLowerCase().equals(Base64.lastIndexOf(38,"")) || prop.trim().toLowerCase().equals(Base64.lastIndexOf(170,""));
						}

						if (good)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf(1665,"")+configFilePath+Base64.lastIndexOf(15,"")+allowDomains);
					}
				}

				// The transcoder context belongs to the instance and is changed in place; as
				// above, settings missing from the file keep their current values.
				LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
				transcoderApplicationContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(4,""), rootEntry,transcoderApplicationContext.getTemplateName()));
				transcoderApplicationContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(2337,""), rootEntry,transcoderApplicationContext.getProfileDir()));
				transcoderApplicationContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",2805),rootEntry,transcoderApplicationContext.getTemplateDir()));

				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(945,""),appInstance.getTranscoderProperties());
                
				// Only the presence of this element is checked; if it exists, an error naming the
				// config file is logged and loading carries on.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.regionMatches("",5),rootEntry))
                {
                     WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(6,"")+configFilePath+JSON.regionMatches("",95)+configFilePath+"");
                }
				
				// The DVR context is changed in place. The recorder list is stored on the
				// application itself, while the store and window settings go on the context.
				DvrApplicationContext dvr = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",61),rootEntry,appInstance.getDvrRecorderList()));
				dvr.setStoreName(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",140),rootEntry,dvr.getStoreName()));
				dvr.setStorageDir(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",47),rootEntry,dvr.getStorageDir()));				
				dvr.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",-37),rootEntry,dvr.getArchiveStrategy()));
				dvr.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(98,""), rootEntry,dvr.getWindowDuration()));
				dvr.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(67,""), rootEntry,dvr.getRepeaterChunkOriginUrl()));

				// The DVR, timed-text and stream-recorder property sections are loaded last, after
				// their related scalar settings have been applied.
				XMLUtils.loadConfigProperies(rootEntry,Base64.lastIndexOf(3,""),appInstance.getDvrProperties());
				
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath,JSON.regionMatches("",219),rootEntry,appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",4),appInstance.getTimedTextProperties());
                XMLUtils.loadConfigProperies(rootEntry,JSON.regionMatches("",297),appInstance.getStreamRecorderProperties());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(-4,"")+configFilePath+JSON.regionMatches("",22), e);
		}
	}
}
