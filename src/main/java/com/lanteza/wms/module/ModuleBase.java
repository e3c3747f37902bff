/*
 * Static helpers that module code uses to read call arguments and to answer a client. The
 * parameter readers index an AMFDataList by position and fall back to a default or zero when the
 * list is null or too short. sendResult and the onStatus senders build a ResponseFunction and
 * append it to the client's response function list. invokePrevious reads the function name from
 * slot 0 of the parameters and passes the call on to the application instance's ModuleFunctions.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Base class of server side modules: helpers to read call parameters and to answer calls.
 */
public class ModuleBase
{
	/**
	 * Command name of a call reply; the reply carries the transaction id read from slot 1 of the
	 * parameters.
	 */
	public static final String RESULT = "_result";
	public static final String ONSTATUS = "onStatus";
	public static final String LEVEL_ERROR = "error";
	public static final String LEVEL_STATUS = "status";

	public ModuleBase()
	{
	}

	public static WMSLogger getLogger()
	{
		// Fetched from the factory on every call, always under ModuleBase's class rather than a
		// subclass.
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}

	public static IApplicationInstance getAppInstance(IClient client)
	{
		if (client == null)
			return null;
		return client.getAppInstance();
	}

	public static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		if (appInstance == null || function == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		// Looks the stream up by the request's src in the application instance's stream map. A
		// null client, instance, function or map yields null.
		return streams.getStream(client, function.getSrc());
	}

	public static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	public static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		if (params == null || index >= params.size())
			return defaultValue;
		AMFData data = params.get(index);
		// Entries typed as AMF null or undefined count as absent. So getParamString(params, 3,
		// "x") gives "x" both for a 2-entry list and for an explicit null at index 3.
		if (data == null || data.getType() == AMFData.DATA_TYPE_NULL || data.getType() == AMFData.DATA_TYPE_UNDEFINED)
			return defaultValue;
		return params.getString(index);
	}

	public static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	public static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		if (params == null || index >= params.size())
			return defaultValue;
		AMFData data = params.get(index);
		if (data == null || data.getType() == AMFData.DATA_TYPE_NULL || data.getType() == AMFData.DATA_TYPE_UNDEFINED)
			return defaultValue;
		return params.getBoolean(index);
	}

	public static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		if (params == null || index >= params.size())
			return null;
		AMFData data = params.get(index);
		// Only an AMFDataObj is returned; any other type at the index gives null, with no
		// conversion.
		if (data instanceof AMFDataObj)
			return (AMFDataObj)data;
		return null;
	}

	public static int getParamInt(AMFDataList params, int index)
	{
		// Unlike the string and boolean readers, only the list size is checked, so a null or
		// undefined entry goes straight to getInt.
		if (params == null || index >= params.size())
			return 0;
		return params.getInt(index);
	}

	public static double getParamDouble(AMFDataList params, int index)
	{
		if (params == null || index >= params.size())
			return 0;
		return params.getDouble(index);
	}

	private static double getTransactionId(AMFDataList params)
	{
		// Slot 0 holds the function name and slot 1 the transaction id the reply echoes. A list
		// shorter than 2 yields 0.
		if (params == null || params.size() < 2)
			return 0;
		return params.getDouble(1);
	}

	public static void sendResult(IClient client, AMFDataList params, AMFData value)
	{
		if (client == null)
			return;
		ResponseFunction resp = new ResponseFunction(client);
		resp.createDefaultMessage(RESULT, getTransactionId(params));
		resp.setSrc(0);
		// A null value is replaced by a default-constructed AMFDataItem, so the reply always has a
		// body entry.
		resp.addBody(value == null ? new AMFDataItem() : value);
		client.getRespFunctions().add(resp);
	}

	public static void sendResult(IClient client, AMFDataList params, String value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, double value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, int value)
	{
		// Cast to double so the item is built by the double overload.
		sendResult(client, params, new AMFDataItem((double)value));
	}

	public static void sendResult(IClient client, AMFDataList params, boolean value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	private static AMFDataObj createStatusObj(String level, String code, String description, double clientId)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("level", new AMFDataItem(level));
		obj.put("code", new AMFDataItem(code));
		obj.put("description", new AMFDataItem(description));
		obj.put("clientid", new AMFDataItem(clientId));
		return obj;
	}

	public static void sendClientOnStatusError(IClient client, String code, String description)
	{
		if (client == null)
			return;
		ResponseFunction resp = new ResponseFunction(client);
		// Transaction id 0 and src 0 address the status to the connection itself, not to a request
		// or stream.
		resp.createDefaultMessage(ONSTATUS, 0);
		resp.setSrc(0);
		resp.addBody(createStatusObj(LEVEL_ERROR, code, description, client.getClientId()));
		client.getRespFunctions().add(resp);
	}

	public static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		if (stream == null)
			return;
		IClient client = stream.getClient();
		if (client == null)
			return;
		// Uses the stream's own data channel object and src, so the status is addressed to that
		// stream. A stream with no client sends nothing.
		ResponseFunction resp = new ResponseFunction(stream, stream.getRespAMFDataObj());
		resp.createDefaultMessage(ONSTATUS, 0);
		resp.setSrc(stream.getSrc());
		resp.addBody(createStatusObj(LEVEL_ERROR, code, description, client.getClientId()));
		client.getRespFunctions().add(resp);
	}

	/**
	 * Calls the same named method of the module loaded before this one.
	 */
	public void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}

	public static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		// Stops when there is no application instance or the parameter list is empty, because the
		// function name comes from slot 0.
		if (appInstance == null || params == null || params.size() == 0)
			return;
		String functionName = params.getString(0);
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions != null && functionName != null)
			modFunctions.invokePrevious(functionName, module, client, function, params);
	}
}
