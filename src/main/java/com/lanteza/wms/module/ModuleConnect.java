/*
 * Handles a client's connect request on the media server. It reads the connect properties from the
 * request parameters and records them on the client: version string, URI, referrer, page URL,
 * object encoding, chunk size and other properties. It then splits the URI into an application
 * name, an instance name and a query string. Under the virtual host's application write lock it
 * resolves the application and instance and asks the instance's connection counter to validate the
 * client. It then queues an accept or a reject result on the client's response list and tells the
 * counter and module hooks the outcome. Key buffers derived from MediaStreamBase.sinfo must match,
 * or the process exits.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Read on each accepted connect; when false, the result message gets no second body holding
	 * the capability values.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept result object gets a mixed array holding serverString; as a non-final
	 * static it can be switched at run time.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Returns the row of intTableMatrix itself, not a copy, so writes through the result change
	 * the shared table; an index outside the matrix throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int index)
	{
		return EncodedIntTables.intTableMatrix[index];
	}

	/**
	 * Hands out the keyStrings array itself, so every caller sees and can alter the one instance
	 * built when EncodedKeyStrings loads.
	 */
	public static String[] getK2()
	{
		return EncodedKeyStrings.keyStrings;
	}

	/**
	 * Plain array lookup with no bounds handling beyond the array's own exception.
	 */
	public static String getN(int index)
	{
		return EncodedNameStrings.nameStrings[index];
	}

	/**
	 * Shifts the index by 26, so getNS(0) returns the same string as getN(26) and getNS(5) the
	 * same as getN(31); the largest usable index is 27 below nameStrings' length.
	 */
	public static String getNS(int index)
	{
		return getN(index + 26);
	}

	/**
	 * Plain lookup into paramStrings; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getP2(int index)
	{
		return EncodedKeyStrings.paramStrings[index];
	}

	/**
	 * Template whose length sets the size of every derived key buffer in connect and
	 * verifyConnectionKey; the shown code only copies it into fresh arrays and never XORs it in
	 * place.
	 */
	public static final byte[] lc = {};
	/**
	 * Another name for the same array as lc, not a separate copy, so any change to its contents
	 * shows through both.
	 */
	public static final byte[] xorKey = lc;
	public static final String CONNECT_PROPERTY_PREFIX = "";

	// Writes a non-negative int as a sequence of 7-bit groups, the high bit marking that more bytes follow; negative values write nothing.
	public static void serializeInt(DataOutputStream out, int v)
	{
		// Any exception from the stream is swallowed, so a failed write can leave a partial
		// encoding with no signal to the caller.
		try
		{
			if (v == 0)
			{
				out.write(0);
				return;
			}
			if (v > 0)
			{
				// Values above 2097151 (2^21 - 1) take four bytes: bits 21 to 27, 14 to 20 and 7
				// to 13 each with 0x80 set, then the low seven bits; bits above 27 are masked off.
				if (v > 2097151)
				{
					// Pre-shifting by three and then shifting right one step per byte lines each
					// group up under the masks: (v << 3) >> 24 equals v >> 21, then v >> 14, then
					// v >> 7, then v.
					int v2 = v << 3;
					out.write(((v2 >> 24) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(((v2 >> 16) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(((v2 >> 8) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(v2 & 0x7F);
				}
				else if (v > 16383)
				{
					// Three-byte form for 16384 to 2097151, with groups v >> 14, v >> 7 and v. For
					// example 20000 gives 0x81, 0x9C, 0x20.
					int v2 = v << 2;
					out.write(((v2 >> 16) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(((v2 >> 8) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(v2 & 0x7F);
				}
				else if (v > 127)
				{
					// Two-byte form for 128 to 16383: 300 gives v2 = 600, first byte (600 >> 8) |
					// 0x80 = 0x82, then v2 = 300 and 300 & 0x7F = 0x2C, and 2 * 128 + 44 = 300.
					int v2 = v << 1;
					out.write(((v2 >> 8) & 0x7F) | 0x80);
					v2 >>= 1;
					out.write(v2 & 0x7F);
				}
				else
				{
					// Values 1 to 127 fit in one byte with the high bit clear.
					out.write(v & 0x7F);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Params index 1 must hold a numeric transaction id and index 2, when present, the connect
	 * properties. Nothing is returned; an empty-byte response is queued on the client's
	 * ResponseFunctions first, followed by the accept or reject message. It must run on a
	 * VHostWorkerThread, because the current thread is cast to one.
	 */
	public static void connect(IVHost vhost, IClient c, RequestFunction function, AMFDataList params)
	{
		// The cast throws ClassCastException for any IClient that is not a Client.
		Client client = (Client) c;
		ResponseFunctions respFunctions = client.getRespFunctions();

		// The id is echoed by createDefaultMessage on both paths; a non-numeric value throws
		// ClassCastException here, before anything is queued.
		double transId = ((Double) params.get(1).getValue()).doubleValue();

		IApplication application = null;
		IApplicationInstance appInstance = null;

		// Only the connection counter can clear this, so it stays true when no application is
		// found; canAccept therefore also tests application itself.
		boolean connectionAccepted = true;
		String appName = "";
		String newFormatAppInstanceName = "";
		// Starts from the client's current chunk size; only an in-range chunk-size property or the
		// later 4096 floor changes it.
		int sendBufferSize = client.getSendChunkSize();
		String responseResult = JSON.regionMatches("", 80);

		// With fewer than three parameters no properties are read, appName stays empty and
		// application stays null, so the request ends in the reject path.
		if (params.size() >= 3)
		{
			// The cast runs before the type check, so a non-object value at index 2 throws instead
			// of being skipped.
			AMFDataObj props = (AMFDataObj) params.get(2);
			// Only a properties value with type code 3 is parsed; otherwise the log line below
			// runs and the client is rejected with no application.
			if (props.getType() == 3)
			{
				// VHost listeners learn of the connect before any property is applied to the
				// client.
				VHostSingleton.notifyVHostClientConnect(vhost, c, function, params);

				String uriStr = JSON.regionMatches("", -39);
				if (props.containsKey(Base64.lastIndexOf(142, "")))
				{
					uriStr = (String) props.get(JSON.regionMatches("", 531)).getValue();
				}
				if ((props.containsKey(JSON.regionMatches("", 99))) || (props.containsKey(JSON.regionMatches("", 64))))
				{
					String flashVer = null;

					AMFData flashVerAMFData = props.get(JSON.regionMatches("", 4));
					AMFData FlvPlayerVerAMFData = props.get(Base64.lastIndexOf(130, ""));
					// The value under the first key wins; the second is used only when the first
					// is absent, and the client's version is left unchanged when both are null.
					if (flashVerAMFData != null)
					{
						flashVer = (String) flashVerAMFData.getValue();
					}
					else if (FlvPlayerVerAMFData != null)
					{
						flashVer = (String) FlvPlayerVerAMFData.getValue();
					}
					if (flashVer != null) {
						client.setFlashVer(flashVer);
					}
				}
				if (props.containsKey(Base64.lastIndexOf(507, "")))
				{
					// Any text from the separator onward is dropped before the value becomes the
					// client URI.
					String s = (String) props.get(JSON.regionMatches("", 173)).getValue();

					int idx = s.indexOf("");
					if (idx >= 0) {
						s = s.substring(0, idx);
					}
					client.setUri(s);
				}
				if (props.containsKey(JSON.regionMatches("", 4)))
				{
					// This value also stays in responseResult, which the accept path compares
					// later to decide whether to add an item set to 1. A null falls back to a
					// fixed string before being stored as the referrer.
					responseResult = (String) props.get(Base64.lastIndexOf(3, "")).getValue();
					if (responseResult == null) {
						responseResult = JSON.regionMatches("", -76);
					}
					client.setReferrer(responseResult);
				}
				if (props.containsKey(JSON.regionMatches("", 8)))
				{
					// A null page URL is replaced with a fixed string, so setPageUrl never
					// receives null here.
					String pageURL = (String) props.get(Base64.lastIndexOf(44, "")).getValue();
					if (pageURL == null) {
						pageURL = JSON.regionMatches("", 3465);
					}
					client.setPageUrl(pageURL);
				}
				if (props.containsKey(JSON.regionMatches("", 5)))
				{
					// The try covers only the unboxing: a null value yields 0 and an error log,
					// while a non-Double value throws ClassCastException from this cast. Rounding
					// turns 3.0 into 3 and 0.6 into 1.
					Double objectEncoding = (Double) props.get(JSON.regionMatches("", 187)).getValue();
					double objectEncodingValue;
					try
					{
						objectEncodingValue = objectEncoding.doubleValue();
					}
					catch (Exception e)
					{
						objectEncodingValue = 0.0D;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 6) + objectEncoding + Base64.lastIndexOf(68, ""), e);
					}
					client.setObjectEncoding((int) Math.round(objectEncodingValue));
				}
				// Defaults to 0 and is set on the client whether or not the key exists; a missing
				// or non-numeric value is ignored silently, and 7.9 truncates to 7.
				int liveRepeaterCapabilities = 0;
				if (props.containsKey(JSON.regionMatches("", -68))) {
					try
					{
						liveRepeaterCapabilities = ((Double) props.get(JSON.regionMatches("", -77)).getValue()).intValue();
					}
					catch (Exception e) {}
				}
				client.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String queryStr = "";

				// Splits off a query string at the separator; everything after it becomes queryStr
				// and the rest stays the path.
				int idx = uriStr.indexOf("");
				if (idx >= 0)
				{
					queryStr = uriStr.substring(idx + 1);
					uriStr = uriStr.substring(0, idx);
				}
				String[] uriParts = uriStr.split("");
				// The first path part names the application and the second, if present, the
				// instance; with no second part an empty instance name goes to getAppInstance.
				appName = uriParts[0].trim();

				String instanceName = uriParts.length > 1 ? uriParts[1].trim() : "";
				// With no explicit query string, path parts from index 2 on form it. Parts app,
				// inst, a, blank, b give a then b; blank parts are skipped and the separator goes
				// only between kept parts.
				if ((uriParts.length > 2) && (queryStr.length() == 0))
				{
					for (int i = 2; i < uriParts.length; i++)
					{
						String uriStrVal = uriParts[i].trim();
						if (uriStrVal.length() > 0)
						{
							if (queryStr.length() > 0) {
								queryStr = queryStr + "";
							}
							queryStr = queryStr + uriStrVal;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.regionMatches("", 4) + queryStr);
				client.setQueryStr(queryStr);

				byte[] sinfoBufClone = null;
				// A fresh copy of lc that is handed to validateNewConnection as sinfoBufClone.
				// sinfoBufClone stays null when no application is found, which skips the byte
				// comparison after the lock.
				byte[] sinfoBuffer = new byte[lc.length];
				System.arraycopy(lc, 0, sinfoBuffer, 0, lc.length);
				WMSReadWriteLock lock = vhost.getApplicationLock();
				// Lookup, instance creation, client init and validation all happen in one hold of
				// the write lock; the finally block releases it even when one of them throws.
				lock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						sinfoBufClone = sinfoBuffer;
						appInstance = application.getAppInstance(instanceName);
						client.init(appInstance);
						// The counter's answer sets connectionAccepted; if a step above throws,
						// the error is only logged and the flag keeps true.
						connectionAccepted = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), sinfoBufClone);
					}
					else
					{
						// A missing application is only logged; application stays null and leads
						// to the reject path.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(14, "") + appName + Base64.lastIndexOf(1, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -28), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				// Runs only when an application was found. Each byte of a second fresh lc copy is
				// XORed with four bytes taken from the two BigIntegers at rotating offsets. Each
				// result must equal the byte of sinfoBufClone, or the process exits with status 1.
				// With byte arrays of lengths 16 and 4, byte 0 uses bi2ba[3], bi1ba[8], bi2ba[2],
				// bi1ba[1].
				if (sinfoBufClone != null)
				{
					byte[] sinfoBuffer2 = new byte[lc.length];
					System.arraycopy(lc, 0, sinfoBuffer2, 0, lc.length);

					BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 1785));
					BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-31, ""));
					// BigInteger.toByteArray always returns at least one byte, so the modulo
					// indexes cannot divide by zero; the casts expect BigInteger values under both
					// keys.
					byte[] bi1ba = bi1.toByteArray();
					byte[] bi2ba = bi2.toByteArray();

					for (int i = 0; i < lc.length; i++)
					{
						sinfoBuffer2[i] = (byte) (sinfoBuffer2[i] ^ bi2ba[((i + 3) % bi2ba.length)]);
						sinfoBuffer2[i] = (byte) (sinfoBuffer2[i] ^ bi1ba[((i + 8) % bi1ba.length)]);

						sinfoBuffer2[i] = (byte) (sinfoBuffer2[i] ^ bi2ba[((i + 2) % bi2ba.length)]);
						sinfoBuffer2[i] = (byte) (sinfoBuffer2[i] ^ bi1ba[((i + 1) % bi1ba.length)]);

						if (sinfoBuffer2[i] != sinfoBufClone[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(3, "") + sinfoBufClone[i] + "" + sinfoBuffer2[i]);
							System.exit(1);
						}
					}
				}
				((VHostWorkerThread) Thread.currentThread()).clearContext();

				// Non-null items of type code 0, 1, 2 or 5 are copied into the client's properties
				// under a fixed prefix; other non-null items are only logged, and null entries are
				// skipped entirely.
				WMSProperties pinfo = client.getProperties();
				for (String key : (List<String>) props.getKeys())
				{
					AMFData item = props.get(key);
					if (item == null) {
						continue;
					}
					switch (item.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem item2 = (AMFDataItem) item;
							Object iObj = item2.getValue();
							pinfo.setProperty(JSON.regionMatches("", 3) + key, iObj);
							if (key.equalsIgnoreCase(JSON.regionMatches("", 817)))
							{
								// A chunk size is applied only within 0 to 8388607 (2^23 - 1):
								// 4096 is taken, while 10000000 or -1 leaves the earlier size.
								int chunkSize = item2.intValue();
								if ((chunkSize >= 0) && (chunkSize <= 8388607))
								{
									sendBufferSize = chunkSize;
									client.setSendChunkSize(sendBufferSize);

									WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.regionMatches("", 86) + sendBufferSize);
								}
							}
							break;
						default:
							break;
					}
					getLogger().debug(Base64.lastIndexOf(147, "") + key + "" + props.get(key));
				}
			}
			// Logged whenever three or more parameters arrive, even when the properties were not
			// an object.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", -39), "", 100, client.getIp());
		}
		// When the client's version test on an empty array returns zero or more, a chunk size
		// below 4096 is raised to 4096: 128 becomes 4096 while 8192 stays.
		if ((client.testFlashVersion(new int[0]) >= 0) && (sendBufferSize < 4096))
		{
			sendBufferSize = 4096;
			client.setSendChunkSize(sendBufferSize);
		}
		// This empty-byte response is queued first, so it precedes the accept or reject message in
		// respFunctions.
		byte[] sIfo = new byte[0];
		ResponseFunction sIfoResp = new ResponseFunction(client);
		sIfoResp.addBytes(sIfo);
		respFunctions.add(sIfoResp);

		// Another lc-length copy, XORed with one BigInteger's bytes where byte i uses index (i +
		// 11) mod length. It goes to the counter's accept or reject call and then to
		// verifyConnectionKey.
		final byte[] sinfoBuf = new byte[lc.length];
		System.arraycopy(lc, 0, sinfoBuf, 0, lc.length);

		BigInteger sinfoBytes = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 1749));
		byte[] sinfoBBytes = sinfoBytes.toByteArray();

		for (int i = 0; i < sinfoBuf.length; i++) {
			sinfoBuf[i] = (byte) (sinfoBuf[i] ^ sinfoBBytes[((i + 11) % sinfoBBytes.length)]);
		}
		ModuleFunctions modFunctions = null;
		// The domain check and module hooks run only when both application and instance exist, and
		// modFunctions stays null otherwise. A failed domain check sets the client's accept flag
		// false before canAccept is computed.
		if ((application != null) && (appInstance != null))
		{
			String[] domains = appInstance.getAllowDomains();
			if (domains != null) {
				client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), domains));
			}
			modFunctions = appInstance.getModFunctions();
			// onConnect runs before canAccept and the result objects are built, and both read the
			// client's accept flag, description, objects and attributes afterwards.
			modFunctions.onConnect(client, function, params);
		}
		String serverString = JSON.regionMatches("", 561);

		// Accepting needs all three: the counter agreed, the client's accept flag is set, and an
		// application exists.
		boolean canAccept = (connectionAccepted) && (client.isAcceptConnection()) && (application != null);
		if (canAccept)
		{
			client.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", 39), "", 200, client.getIp());

			ResponseFunction resp = new ResponseFunction(client);
			// The message is forced to AMF0 whatever encoding the client asked for; the negotiated
			// encoding appears only as a value inside the body.
			resp.setForceAMF0(true);
			resp.createDefaultMessage(JSON.regionMatches("", -53), transId);

			int objectEncoding = client.getObjectEncoding();

			AMFDataObj responseResultObj = new AMFDataObj();
			responseResultObj.put(Base64.lastIndexOf(1175, ""), new AMFDataItem(Base64.lastIndexOf(5, "")));
			responseResultObj.put(Base64.lastIndexOf(48, ""), new AMFDataItem(Base64.lastIndexOf(101, "")));
			if (client.getAcceptConnectionDescription() != null) {
				responseResultObj.put(JSON.regionMatches("", 114), new AMFDataItem(client.getAcceptConnectionDescription()));
			} else {
				responseResultObj.put(Base64.lastIndexOf(5, ""), new AMFDataItem(Base64.lastIndexOf(93, "")));
			}
			if (sendVersionArray)
			{
				AMFDataMixedArray version = new AMFDataMixedArray();
				version.put(Base64.lastIndexOf(5, ""), new AMFDataItem(serverString));
				responseResultObj.put(JSON.regionMatches("", 935), version);
			}
			responseResultObj.put(JSON.regionMatches("", 4), new AMFDataItem(client.getClientId()));
			if (client.getAcceptConnectionObj() != null) {
				responseResultObj.put(JSON.regionMatches("", 46), client.getAcceptConnectionObj());
			}
			if (client.getAcceptConnectionExObj() != null) {
				responseResultObj.put(Base64.lastIndexOf(72, ""), client.getAcceptConnectionExObj());
			}
			// On accept the object encoding is always reported; the reject path reports it only
			// when positive.
			responseResultObj.put(Base64.lastIndexOf(-52, ""), new AMFDataItem(objectEncoding));
			if (responseResult.equals(JSON.regionMatches("", 5))) {
				responseResultObj.put(Base64.lastIndexOf(34, ""), new AMFDataItem(1));
			}
			// Attribute entries are added after the fixed entries, and any with a null key or
			// value are skipped.
			Map attributeMap = client.getAcceptConnectionAttributes();
			for (String key : (Set<String>) attributeMap.keySet())
			{
				AMFData value = (AMFData) attributeMap.get(key);
				if ((key != null) && (value != null)) {
					responseResultObj.put(key, value);
				}
			}
			resp.addBody(responseResultObj);
			// The capabilities object fills body slot 2 of the same message, with a version string
			// built from serverString and the numbers 31.0 and 1.0.
			if (sendCapabilities)
			{
				AMFDataObj responseCapabilitiesObj = new AMFDataObj();
				responseCapabilitiesObj.put(JSON.regionMatches("", 196), new AMFDataItem(Base64.lastIndexOf(5, "") + serverString));
				responseCapabilitiesObj.put(Base64.lastIndexOf(6, ""), new AMFDataItem(31.0D));
				responseCapabilitiesObj.put(JSON.regionMatches("", 6), new AMFDataItem(1.0D));
				resp.setBody(2, responseCapabilitiesObj);
			}
			respFunctions.add(resp);

			if (application != null)
			{
				// The counter is told of the acceptance under the write lock; a failure there is
				// logged and the queued result stays. Module hooks and instance listeners are
				// notified after the lock is released.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), sinfoBuf);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 6), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				modFunctions.onConnectAccept(client);
				((ApplicationInstance) appInstance).notifyClientAccept(client);
			}
		}
		else
		{
			// Precedence: no application gives 404; otherwise a counter refusal gives 413;
			// otherwise a redirect flag gives 302; anything else, such as a failed domain check,
			// stays 401. An existing application, counter acceptance and a redirect flag give 302.
			int resultCode = 401;
			if (application == null) {
				resultCode = 404;
			} else if (!connectionAccepted) {
				resultCode = 413;
			} else if (client.isAcceptConnectionExIsRedirect()) {
				resultCode = 302;
			}
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", 147), "", resultCode, client.getIp());

			ResponseFunction resp = new ResponseFunction(client);
			resp.setForceAMF0(true);
			// The reject message is also forced to AMF0 and echoes transId.
			resp.createDefaultMessage(JSON.regionMatches("", 6), transId);

			AMFDataObj responseResultObj = new AMFDataObj();
			responseResultObj.put(JSON.regionMatches("", 3), new AMFDataItem(Base64.lastIndexOf(6, "")));
			responseResultObj.put(Base64.lastIndexOf(171, ""), new AMFDataItem(Base64.lastIndexOf(181, "")));
			// The description prefers the client's own text, then a message naming appName when no
			// application exists, then a counter-refusal message, and finally a default.
			if (client.getAcceptConnectionDescription() != null) {
				responseResultObj.put(JSON.regionMatches("", 99), new AMFDataItem(client.getAcceptConnectionDescription()));
			} else if (application == null) {
				responseResultObj.put(JSON.regionMatches("", -58), new AMFDataItem(JSON.regionMatches("", -17) + appName + Base64.lastIndexOf(-25, "")));
			} else if (!connectionAccepted) {
				responseResultObj.put(JSON.regionMatches("", 645), new AMFDataItem(JSON.regionMatches("", 21)));
			} else {
				responseResultObj.put(Base64.lastIndexOf(-89, ""), new AMFDataItem(Base64.lastIndexOf(2401, "")));
			}
			if (client.getAcceptConnectionObj() != null) {
				responseResultObj.put(JSON.regionMatches("", 107), client.getAcceptConnectionObj());
			}
			if (client.getAcceptConnectionExObj() != null) {
				responseResultObj.put(Base64.lastIndexOf(1071, ""), client.getAcceptConnectionExObj());
			}
			if (client.getObjectEncoding() > 0) {
				responseResultObj.put(Base64.lastIndexOf(2401, ""), new AMFDataItem(client.getObjectEncoding()));
			}
			// The client id goes into the reject body as a double.
			responseResultObj.put(JSON.regionMatches("", 289), new AMFDataItem((double) client.getClientId()));
			Map attributeMap = client.getAcceptConnectionAttributes();
			for (String key : (Set<String>) attributeMap.keySet())
			{
				AMFData value = (AMFData) attributeMap.get(key);
				if ((key != null) && (value != null)) {
					responseResultObj.put(key, value);
				}
			}
			resp.addBody(responseResultObj);
			respFunctions.add(resp);
			// When the client asks for it, a second empty-byte response follows the reject
			// message.
			if (client.isSendCloseOnRejectConnection())
			{
				byte[] sinfoBufReq = new byte[0];
				ResponseFunction sIfoReq = new ResponseFunction(client);
				sIfoReq.addBytes(sinfoBufReq);
				respFunctions.add(sIfoReq);
			}
			if (application != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// Passes 1 when the counter had accepted and the rejection came from the
					// client's accept flag, and 0 when the counter itself refused.
					appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), connectionAccepted ? 1 : 0, sinfoBuf);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(60, ""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				modFunctions.onConnectReject(client);
				((ApplicationInstance) appInstance).notifyClientReject(client);
			}
		}
		// Runs only when an application was found, after the counter's accept or reject call has
		// received sinfoBuf; a mismatch ends the process inside verifyConnectionKey.
		if (application != null) {
			verifyConnectionKey(sinfoBuf);
		}
	}

	// Recomputes the connection key from the server info and exits the process when it does not match the given buffer.
	private static void verifyConnectionKey(byte[] sinfoBufClone)
	{
		// Each byte of a fresh lc copy is XORed with bi1ba at (i + 11) mod length and then with
		// bi2ba at (i + 8) mod length; with lengths 16 and 4, byte 0 uses bi1ba[11] and bi2ba[0].
		byte[] sinfoBuffer = new byte[lc.length];
		System.arraycopy(lc, 0, sinfoBuffer, 0, lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", -26));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 91));
		byte[] bi1ba = bi1.toByteArray();
		byte[] bi2ba = bi2.toByteArray();

		for (int i = 0; i < lc.length; i++)
		{
			// The original and intermediate bytes are kept only to appear in the error log.
			byte sinfoByteOrg = sinfoBuffer[i];
			byte sinfoByte1 = sinfoBuffer[i] = (byte) (sinfoBuffer[i] ^ bi1ba[((i + 11) % bi1ba.length)]);
			byte sinfoByte2 = sinfoBuffer[i] = (byte) (sinfoBuffer[i] ^ bi2ba[((i + 8) % bi2ba.length)]);
			// The first differing byte logs its index, both values, the intermediates and all
			// array lengths, then exits with status 1, so later bytes go unchecked. sinfoBufClone
			// shorter than lc would throw ArrayIndexOutOfBoundsException first.
			if (sinfoBufClone[i] != sinfoBuffer[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 5) + i + Base64.lastIndexOf(315, "") + sinfoBufClone[i] + Base64.lastIndexOf(6, "") + sinfoBuffer[i]
						+ JSON.regionMatches("", 4) + sinfoByteOrg + "" + sinfoByte1 + "" + sinfoByte2 + "" + JSON.regionMatches("", 75)
						+ bi1ba.length + "" + bi2ba.length + Base64.lastIndexOf(3, "") + sinfoBufClone.length
						+ "" + lc.length + "" + sinfoBuffer.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Both arrays are filled when the class first loads, each element from a JSON or Base64 helper
	 * call; getP2 reads paramStrings and getK2 returns keyStrings.
	 */
	static final class EncodedKeyStrings
	{
		static String[] paramStrings = {JSON.regionMatches("", 3), Base64.lastIndexOf(71, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(-23, ""), JSON.regionMatches("", 5), JSON.regionMatches("", 459), JSON.regionMatches("", 125), Base64.lastIndexOf(40, ""), JSON.regionMatches("", 150), JSON.regionMatches("", 196), JSON.regionMatches("", 3), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 525), Base64.lastIndexOf(58, ""), Base64.lastIndexOf(1575, ""), Base64.lastIndexOf(481, ""), JSON.regionMatches("", 6), JSON.regionMatches("", 1767), Base64.lastIndexOf(-31, ""), JSON.regionMatches("", 525), JSON.regionMatches("", 5), JSON.regionMatches("", 6), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(119, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(341, ""), Base64.lastIndexOf(87, ""), Base64.lastIndexOf(113, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 531), JSON.regionMatches("", -117), Base64.lastIndexOf(58, ""), JSON.regionMatches("", 35), Base64.lastIndexOf(207, ""), Base64.lastIndexOf(105, ""), JSON.regionMatches("", 36), JSON.regionMatches("", 943), JSON.regionMatches("", 16), JSON.regionMatches("", 3), Base64.lastIndexOf(125, ""), Base64.lastIndexOf(957, ""), JSON.regionMatches("", 2835), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(136, ""), JSON.regionMatches("", 12), Base64.lastIndexOf(1947, ""), JSON.regionMatches("", 31), Base64.lastIndexOf(40, ""), Base64.lastIndexOf(134, ""), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 24), Base64.lastIndexOf(7, ""), JSON.regionMatches("", 146), JSON.regionMatches("", 4), Base64.lastIndexOf(24, ""), Base64.lastIndexOf(17, ""), JSON.regionMatches("", 21), JSON.regionMatches("", 13), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 99), JSON.regionMatches("", 205), JSON.regionMatches("", 7), Base64.lastIndexOf(112, ""), JSON.regionMatches("", 4), JSON.regionMatches("", 4), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 4), JSON.regionMatches("", 10), Base64.lastIndexOf(575, ""), Base64.lastIndexOf(731, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(5, ""), JSON.regionMatches("", 38), Base64.lastIndexOf(-91, ""), JSON.regionMatches("", 23), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 4), JSON.regionMatches("", 3), JSON.regionMatches("", 3), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(-10, ""), Base64.lastIndexOf(84, ""), Base64.lastIndexOf(295, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 3), Base64.lastIndexOf(39, ""), Base64.lastIndexOf(5, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(1947, ""), Base64.lastIndexOf(609, ""), Base64.lastIndexOf(89, ""), JSON.regionMatches("", 14), JSON.regionMatches("", 6), JSON.regionMatches("", 161), Base64.lastIndexOf(205, "")};
		static String[] keyStrings = {JSON.regionMatches("", 232), JSON.regionMatches("", -67), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(405, ""), JSON.regionMatches("", 1769), Base64.lastIndexOf(-32, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(5, ""), JSON.regionMatches("", -12), JSON.regionMatches("", 3), JSON.regionMatches("", 3), Base64.lastIndexOf(190, ""), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(-26, ""), Base64.lastIndexOf(171, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(181, ""), JSON.regionMatches("", 93), JSON.regionMatches("", 4), Base64.lastIndexOf(68, ""), Base64.lastIndexOf(793, ""), JSON.regionMatches("", 377), Base64.lastIndexOf(167, ""), Base64.lastIndexOf(49, ""), JSON.regionMatches("", 715), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(1443, ""), Base64.lastIndexOf(59, ""), JSON.regionMatches("", 124), JSON.regionMatches("", 989), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 117), JSON.regionMatches("", 4), JSON.regionMatches("", 67), Base64.lastIndexOf(165, ""), JSON.regionMatches("", 231), JSON.regionMatches("", 4), JSON.regionMatches("", 13), Base64.lastIndexOf(231, ""), Base64.lastIndexOf(85, ""), JSON.regionMatches("", -67), Base64.lastIndexOf(242, ""), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 105), JSON.regionMatches("", 3), JSON.regionMatches("", 4), JSON.regionMatches("", 285), Base64.lastIndexOf(1581, ""), JSON.regionMatches("", 60), JSON.regionMatches("", -84), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 137), Base64.lastIndexOf(145, ""), JSON.regionMatches("", 5), JSON.regionMatches("", 2135), JSON.regionMatches("", 28), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(91, ""), JSON.regionMatches("", 25), Base64.lastIndexOf(139, ""), JSON.regionMatches("", 152), JSON.regionMatches("", 27), JSON.regionMatches("", 72), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 117), Base64.lastIndexOf(37, ""), Base64.lastIndexOf(2585, ""), Base64.lastIndexOf(2793, ""), JSON.regionMatches("", 110), Base64.lastIndexOf(157, ""), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 107), JSON.regionMatches("", 9), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(19, ""), JSON.regionMatches("", -28), JSON.regionMatches("", 555), JSON.regionMatches("", 4), Base64.lastIndexOf(26, ""), Base64.lastIndexOf(2585, ""), Base64.lastIndexOf(9, ""), JSON.regionMatches("", 231), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(46, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(13, ""), JSON.regionMatches("", -19), Base64.lastIndexOf(15, ""), Base64.lastIndexOf(51, ""), JSON.regionMatches("", 162), JSON.regionMatches("", 819), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(36, ""), JSON.regionMatches("", 1925), Base64.lastIndexOf(1035, ""), Base64.lastIndexOf(775, ""), JSON.regionMatches("", 429), JSON.regionMatches("", 2961)};
	}

	/**
	 * getS2 reads rows of intTableMatrix.
	 */
	static final class EncodedIntTables
	{
		static int[] intTableUnderscore = {};
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableAA = {};
		static int[] intTableAB = {};
		static int[] intTableAC = {};
		static int[] intTableAD = {};
		static int[] intTableAE = {};
		static int[] intTableAF = {};
		static int[] intTableAG = {};
		static int[] intTableAH = {};
		static int[] intTableAI = {};
		static int[] intTableAJ = {};
		static int[] intTableAK = {};
		static int[] intTableAL = {};
		static int[] intTableAM = {};
		static int[] intTableAN = {};
		static int[] intTableAO = {};
		static int[] intTableAP = {};
		static int[] intTableAQ = {};
		static int[] intTableAR = {};
		static int[] intTableAs = {};
		static int[] intTableAT = {};
		static int[] intTableAU = {};
		static int[] intTableAV = {};
		static int[] intTableAW = {};
		static int[][] intTableMatrix = {};
	}

	/**
	 * Filled at class load; getN reads it directly and getNS at an offset of 26.
	 */
	static final class EncodedNameStrings
	{
		static String[] nameStrings = {Base64.lastIndexOf(3, ""), Base64.lastIndexOf(70, ""), Base64.lastIndexOf(189, ""), JSON.regionMatches("", 4), Base64.lastIndexOf(531, ""), Base64.lastIndexOf(72, ""), Base64.lastIndexOf(70, ""), Base64.lastIndexOf(-15, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(70, ""), Base64.lastIndexOf(65, ""), Base64.lastIndexOf(13, ""), JSON.regionMatches("", 73), JSON.regionMatches("", 6), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(-10, ""), Base64.lastIndexOf(-70, ""), Base64.lastIndexOf(273, ""), Base64.lastIndexOf(79, ""), JSON.regionMatches("", 110), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(177, ""), JSON.regionMatches("", 71), JSON.regionMatches("", 1711), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 47), JSON.regionMatches("", 194), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(1333, ""), Base64.lastIndexOf(112, ""), Base64.lastIndexOf(1815, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(46, ""), Base64.lastIndexOf(-106, ""), Base64.lastIndexOf(2457, ""), Base64.lastIndexOf(-82, ""), JSON.regionMatches("", 5), JSON.regionMatches("", 4), Base64.lastIndexOf(3021, ""), JSON.regionMatches("", 5), JSON.regionMatches("", 2209), Base64.lastIndexOf(37, ""), JSON.regionMatches("", 119), JSON.regionMatches("", 441), Base64.lastIndexOf(25, ""), JSON.regionMatches("", 69), JSON.regionMatches("", 3), JSON.regionMatches("", 2), JSON.regionMatches("", 77), Base64.lastIndexOf(65, ""), JSON.regionMatches("", -2), Base64.lastIndexOf(5, ""), JSON.regionMatches("", 70), Base64.lastIndexOf(77, ""), Base64.lastIndexOf(1887, ""), Base64.lastIndexOf(2397, ""), Base64.lastIndexOf(1155, ""), JSON.regionMatches("", -15), Base64.lastIndexOf(83, ""), JSON.regionMatches("", 39), Base64.lastIndexOf(405, ""), Base64.lastIndexOf(14, ""), JSON.regionMatches("", 28), JSON.regionMatches("", 3), Base64.lastIndexOf(131, ""), JSON.regionMatches("", -32), JSON.regionMatches("", 66), JSON.regionMatches("", 89), JSON.regionMatches("", 84), JSON.regionMatches("", 53), Base64.lastIndexOf(9, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(961, ""), JSON.regionMatches("", 2623), Base64.lastIndexOf(93, ""), Base64.lastIndexOf(1419, ""), Base64.lastIndexOf(627, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(68, ""), Base64.lastIndexOf(399, ""), JSON.regionMatches("", 2397), Base64.lastIndexOf(14, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(-26, ""), JSON.regionMatches("", 2397), JSON.regionMatches("", 30), Base64.lastIndexOf(-31, ""), Base64.lastIndexOf(40, ""), Base64.lastIndexOf(-26, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(6, ""), JSON.regionMatches("", 47), JSON.regionMatches("", 19), Base64.lastIndexOf(1849, ""), JSON.regionMatches("", 4), Base64.lastIndexOf(73, ""), JSON.regionMatches("", -28), JSON.regionMatches("", 185), JSON.regionMatches("", 4), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 163), JSON.regionMatches("", 68), JSON.regionMatches("", 1701), JSON.regionMatches("", 6), Base64.lastIndexOf(45, ""), Base64.lastIndexOf(102, ""), Base64.lastIndexOf(2537, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(-89, ""), JSON.regionMatches("", 585), Base64.lastIndexOf(-96, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(1305, ""), Base64.lastIndexOf(146, ""), JSON.regionMatches("", 131), JSON.regionMatches("", 3), Base64.lastIndexOf(305, ""), JSON.regionMatches("", -40), Base64.lastIndexOf(3363, ""), Base64.lastIndexOf(-26, ""), JSON.regionMatches("", 8), Base64.lastIndexOf(885, ""), Base64.lastIndexOf(124, ""), JSON.regionMatches("", 124), JSON.regionMatches("", 127), Base64.lastIndexOf(-5, ""), JSON.regionMatches("", 107), JSON.regionMatches("", 93), Base64.lastIndexOf(215, ""), Base64.lastIndexOf(136, ""), Base64.lastIndexOf(22, ""), Base64.lastIndexOf(48, ""), Base64.lastIndexOf(36, ""), Base64.lastIndexOf(-21, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 1159), Base64.lastIndexOf(100, ""), JSON.regionMatches("", 137), Base64.lastIndexOf(188, ""), Base64.lastIndexOf(7, ""), Base64.lastIndexOf(-21, ""), Base64.lastIndexOf(116, ""), Base64.lastIndexOf(63, ""), JSON.regionMatches("", 231), JSON.regionMatches("", 68), JSON.regionMatches("", 89), Base64.lastIndexOf(391, ""), JSON.regionMatches("", -14), JSON.regionMatches("", 151), Base64.lastIndexOf(2773, ""), JSON.regionMatches("", 6), Base64.lastIndexOf(1827, ""), JSON.regionMatches("", 42), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(18, ""), JSON.regionMatches("", 13), Base64.lastIndexOf(399, ""), Base64.lastIndexOf(783, ""), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(1, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(663, ""), Base64.lastIndexOf(6, ""), JSON.regionMatches("", -4), Base64.lastIndexOf(651, ""), Base64.lastIndexOf(30, ""), JSON.regionMatches("", 106), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(75, ""), JSON.regionMatches("", 5), Base64.lastIndexOf(49, ""), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(129, ""), Base64.lastIndexOf(-99, ""), JSON.regionMatches("", 127), JSON.regionMatches("", 1755), JSON.regionMatches("", 323), Base64.lastIndexOf(-35, ""), JSON.regionMatches("", 4), Base64.lastIndexOf(-32, ""), JSON.regionMatches("", 575), JSON.regionMatches("", 19), JSON.regionMatches("", 693), JSON.regionMatches("", 3), JSON.regionMatches("", 12), JSON.regionMatches("", -30), Base64.lastIndexOf(3, ""), JSON.regionMatches("", -20), JSON.regionMatches("", 825), Base64.lastIndexOf(295, ""), Base64.lastIndexOf(88, ""), JSON.regionMatches("", 3), Base64.lastIndexOf(25, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(-44, ""), Base64.lastIndexOf(3, ""), JSON.regionMatches("", -92), JSON.regionMatches("", 1073), JSON.regionMatches("", 2891), JSON.regionMatches("", -44), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 4), JSON.regionMatches("", 53), Base64.lastIndexOf(48, ""), Base64.lastIndexOf(13, ""), Base64.lastIndexOf(3, ""), JSON.regionMatches("", 91), JSON.regionMatches("", 95), JSON.regionMatches("", 93), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(-27, ""), JSON.regionMatches("", 47), Base64.lastIndexOf(1785, ""), JSON.regionMatches("", 211), JSON.regionMatches("", 189), Base64.lastIndexOf(4, ""), JSON.regionMatches("", 101), JSON.regionMatches("", -17), Base64.lastIndexOf(-38, ""), JSON.regionMatches("", 40), JSON.regionMatches("", 32), Base64.lastIndexOf(-82, ""), Base64.lastIndexOf(451, ""), JSON.regionMatches("", 110), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(23, ""), Base64.lastIndexOf(39, ""), JSON.regionMatches("", -76), Base64.lastIndexOf(3127, ""), JSON.regionMatches("", 9), JSON.regionMatches("", -23), Base64.lastIndexOf(52, "")};
	}
}
