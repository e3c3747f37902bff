/*
 * Dispatches each complete message of a client by its RTMP type. Command messages (20, or 17 for
 * AMF3) go to connect handling, to the call result handler for _result and _error, or to the
 * application's module functions, with the message's stream as fallback. Data messages (18, or 15)
 * go straight to their stream. Shared object messages (19, or 16) are decoded into events and
 * applied to the application's shared objects. Unhandled types are only logged at debug level.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the complete messages a client sent: commands go to the application's modules, data messages to their stream.
 */
public class RequestProcessFunctions
{
	/**
	 * Command names are compared case-sensitively in processFunction.
	 */
	public static final String CONNECT = "connect";
	public static final String RESULT = "_result";
	public static final String ERROR = "_error";

	// shared object event types
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUEST_CHANGE = 3;
	public static final int SO_SEND_MESSAGE = 6;
	public static final int SO_REQUEST_REMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List<RequestFunction> requests)
	{
		Iterator<RequestFunction> iter = requests.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = iter.next();
			// Partial messages are left in the list untouched; this loop never removes entries, so
			// the caller decides what happens to them.
			if (function.isPartial())
				continue;
			try
			{
				processFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("processFunctions: " + client.getClientId(), e);
			}
		}
	}

	private static void processFunction(IVHost vhost, Client client, RequestFunction function) throws IOException
	{
		int type = function.getType();
		if (type == 20 || type == 17)
		{
			AMFDataList params = function.getMessage();
			// Commands without a leading string name are dropped silently.
			if (params == null || params.size() == 0)
				return;
			AMFData nameData = params.get(0);
			if (nameData.getType() != AMFData.DATA_TYPE_STRING)
				return;
			String name = params.getString(0);

			// connect is checked first and never reaches the module functions, so it is handled
			// even while the client has no application instance.
			if (name.equals(CONNECT))
			{
				ModuleConnect.connect(vhost, client, function, params);
			}
			else if (name.equals(RESULT) || name.equals(ERROR))
			{
				// _result and _error go to the client's call result handler instead of being
				// looked up as functions.
				client.getCallResults().handleResult(client, function, params);
			}
			else
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (appInstance == null)
					return;
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// A false from invoke means no module handled the name; the call is then offered
				// to the stream with the message's stream id, and only logged if there is no such
				// stream.
				if (modFunctions == null || !modFunctions.invoke(name, client, function, params))
				{
					IMediaStream stream = getStream(client, function);
					if (stream != null)
						stream.handleCallback(function);
					else
						WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("Function not found: " + name);
				}
			}
		}
		else if (type == 18 || type == 15)
		{
			// Data messages go only to a stream; with stream id 0 or no matching stream they are
			// dropped without a log.
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				stream.handleCallback(function);
		}
		else if (type == 19 || type == 16)
		{
			processSharedObjectMessage(client, function);
		}
		else
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("Message type not handled: " + type + " client: " + client.getClientId() + " " + DebugUtils.formatBytes(function.getData()));
		}
	}

	/**
	 * Shared object message: [0 for AMF3] name (UTF), version (int), flags (int, 2 = persistent), reserved (int),
	 * then events of type (byte), length (int) and data.
	 */
	private static void processSharedObjectMessage(Client client, RequestFunction function) throws IOException
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Shared objects are reached through the concrete ApplicationInstance, so clients of any
		// other IApplicationInstance class skip these messages.
		if (!(appInstance instanceof ApplicationInstance))
			return;
		byte[] data = function.getData();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// An AMF3 message may start with a 0 byte before the name; that byte is skipped only for
		// type 16 and only when it is 0.
		if (function.getType() == 16 && data.length > 0 && data[0] == 0)
			in.readByte();
		String name = in.readUTF();
		// Version and the reserved field are read and discarded; only bit 2 of the flags matters,
		// so flags 2 or 3 select the persistent set and 0 or 1 the transient one.
		in.readInt();
		int flags = in.readInt();
		in.readInt();
		boolean persistent = (flags & 2) != 0;

		ISharedObjects sharedObjects = ((ApplicationInstance)appInstance).getSharedObjects(persistent);
		if (sharedObjects == null)
			return;
		// May be null here; only a use event creates the object, so changes, messages or removals
		// before it in the same packet are ignored.
		ISharedObject sharedObject = sharedObjects.get(name);

		while (in.available() > 0)
		{
			int eventType = in.readByte() & 0xFF;
			int length = in.readInt();
			// The declared length is capped at the bytes left: 10 declared with 4 available reads
			// 4, and a negative length reads nothing, so the event never runs into the next one's
			// bytes.
			byte[] eventData = new byte[Math.max(0, Math.min(length, in.available()))];
			in.readFully(eventData);
			switch (eventType)
			{
				case SO_USE:
					// Creates the object on first use and updates the local variable, so later
					// events in the same message act on it.
					sharedObject = sharedObjects.getOrCreate(name);
					sharedObject.addClient(client);
					break;
				case SO_RELEASE:
					if (sharedObject != null)
						sharedObject.disconnect(client);
					break;
				case SO_REQUEST_CHANGE:
				{
					if (sharedObject == null)
						break;
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					// Change event body: the slot name as UTF, followed by the raw value bytes,
					// which are passed on with a fresh deserialize context.
					String slotName = eventIn.readUTF();
					byte[] value = new byte[eventIn.available()];
					eventIn.readFully(value);
					sharedObject.setSlotValue(client, slotName, value, AMFData.createContextDeserialize());
					break;
				}
				case SO_SEND_MESSAGE:
				{
					if (sharedObject == null)
						break;
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					// One byte is skipped before the handler name, and the rest of the event is
					// passed on as raw parameter bytes.
					eventIn.readByte();
					String handler = eventIn.readUTF();
					byte[] parameters = new byte[eventIn.available()];
					eventIn.readFully(parameters);
					sharedObject.sendInternal(client, handler, parameters);
					break;
				}
				case SO_REQUEST_REMOVE:
				{
					if (sharedObject == null)
						break;
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					sharedObject.deleteSlot(client, eventIn.readUTF());
					break;
				}
				default:
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("Shared object event not handled: " + eventType + " " + name);
					break;
			}
		}
		client.getSharedObjectUpdates();
	}

	private static IMediaStream getStream(Client client, RequestFunction function)
	{
		// Stream id 0 addresses the connection itself, so it has no stream; negative ids are
		// rejected as well.
		if (function.getSrc() <= 0)
			return null;
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		return streams.getStream(client, function.getSrc());
	}
}
