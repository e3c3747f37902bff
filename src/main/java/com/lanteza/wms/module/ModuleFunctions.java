/*
 * Keeps a registry of module handler functions and dispatches calls to them through three separate
 * stores. Ordinary functions are kept by name in registration order: get and invoke use the newest
 * one, and invokePrevious steps back to the one registered before it. Special event handlers live
 * under a fixed set of keys created from SPECIALFUNCTIONS in the constructor, and each on* method
 * runs every handler under its key, in order. Components are classes registered by name whose
 * objects are created lazily and then reached through a three-part name in invokeComponent.
 * addComponentClass must be called before addComponentFunction for the same component, or the
 * function is not kept.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every instance holds its own three registries; only the event-key table is static, so each new
 * instance starts with empty handler lists.
 */
public class ModuleFunctions
{
	/**
	 * Each list here is in registration order and is never empty, because add creates a list only
	 * together with its first element.
	 */
	private Map<String, List<ModuleFunction>> functions = null;
	/**
	 * The key set is fixed by the constructor and never grows, since addSpecial only appends to
	 * lists that already exist.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = null;
	
	/**
	 * Registry entry for one component class: functions holds one ModuleFunction per function
	 * name, and instances caches one created object per instance name so that later calls reuse
	 * it.
	 */
	class ComponentItem
	{
		public String name = null;
		/**
		 * Passed to Class.forName when an instance is first needed; the class needs an accessible
		 * no-argument constructor, because newInstance is used.
		 */
		public String classStr = null;
		/**
		 * These are raw maps, so readers cast their values to ModuleFunction and
		 * ComponentInstance.
		 */
		public Map functions = null;
		public Map instances = null;
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
			this.functions = new HashMap();
			this.instances = new HashMap();
		}		
	}
	
	/**
	 * Pairs an instance name with its created object; invokeComponent passes that object as the
	 * extra last argument of ModuleFunction.invoke.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}		
	}
	
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = null;
	
	/**
	 * The event keys are computed once at class initialisation by JSON.regionMatches and
	 * Base64.lastIndexOf. Only these keys are accepted by addSpecial and can be looked up by
	 * invokeSpecial.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[] 
    { JSON.regionMatches("", -51 - -40),
	  JSON.regionMatches("", 104 + 7),
	  Base64.lastIndexOf(10 - -36, ""),
	  Base64.lastIndexOf(39 - 47, ""),
	  Base64.lastIndexOf(368 / 90, ""),
	  Base64.lastIndexOf(250 / 47, ""),
	  Base64.lastIndexOf(19 * 33, ""),
	  Base64.lastIndexOf(20 - -23, ""),
	  JSON.regionMatches("", 55 * 59),
	  JSON.regionMatches("", -5 - -17),
	  JSON.regionMatches("", 31 * 59),
	  Base64.lastIndexOf(6 - 29, ""),
	  Base64.lastIndexOf(393 / 96, ""),
	  Base64.lastIndexOf(96 + 12, ""),
	  JSON.regionMatches("", 46 - 18),
	  Base64.lastIndexOf(120 / 37, ""),
	  JSON.regionMatches("", 738 / 166),
	  Base64.lastIndexOf(33 * 17, ""),
	  JSON.regionMatches("", 90 + 52),
	  JSON.regionMatches("", 59 * 61),
	  JSON.regionMatches("", 893 / 252),
	  JSON.regionMatches("", -23 - 9),
	  Base64.lastIndexOf(13 - 53, ""),
	  JSON.regionMatches("", 33 * 3),
	  JSON.regionMatches("", 419 / 121),
	  Base64.lastIndexOf(613 / 137, ""),
	  Base64.lastIndexOf(15 * 11, ""),
	  JSON.regionMatches("", 67 + 92),
	  Base64.lastIndexOf(42 + 87, ""),
	  Base64.lastIndexOf(61 * 41, ""),
	  JSON.regionMatches("", 17 * 33),
	  Base64.lastIndexOf(13 - 8, ""),
	  JSON.regionMatches("", -18 - 45),
	  JSON.regionMatches("", -21 - -19),
	  JSON.regionMatches("", 53 * 23),
	  Base64.lastIndexOf(127 - 120, ""),
	  Base64.lastIndexOf(55 * 47, ""),
	  JSON.regionMatches("", 37 * 61)
    };

	/**
	 * Creates the three maps, then an empty handler list for every special key, so that later
	 * lookups by those keys find a list.
	 */
	public ModuleFunctions()
	{
		functions = new HashMap<String, List<ModuleFunction>>();
		specialFunctions = new HashMap<String, List<ModuleFunction>>();
		components = new HashMap();
		// If two keys in the array were equal, the later put would replace a list that is still
		// empty at this point, so nothing is lost.
		for(int i=0; i<SPECIALFUNCTIONS.length; i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}
	
	/**
	 * Appends, so handlers for one name stack up: the first one registered stays at index 0 and
	 * the newest is the outermost. Adding the same function twice stores it twice.
	 */
	public void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(name);
		if (moduleFunctionList == null)
		{
			moduleFunctionList = new ArrayList<ModuleFunction>();
			functions.put(name, moduleFunctionList);
		}
		
		moduleFunctionList.add(function);
	}

	/**
	 * A name outside the pre-created key set is dropped without any error and gets no list. A null
	 * function is stored as given and later skipped by invokeSpecial.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(name);
		if (moduleFunctionList != null)
			moduleFunctionList.add(function);
	}
	
	/**
	 * Counts distinct names, not handlers. For example, after add("a", f1), add("a", f2) and
	 * add("b", f3) it returns 2.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns null when the name was never added. Because a list is never empty, size()-1 is at
	 * least 0.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(name);
		if (moduleFunctionList != null)
			return moduleFunctionList.get(moduleFunctionList.size()-1);		// outer most function call
		return null;
	}

	/**
	 * Despite its name, size is a zero-based position in the registration list, so 0 is the first
	 * function added. A position outside the list makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int size)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(name);
		if (moduleFunctionList != null)
			return moduleFunctionList.get(size);
		return null;
	}
	
	/**
	 * Finds the first function whose target is the very same object as objRef, compared by
	 * reference and not equals. Returns -1 if the name is unknown or no target matches.
	 */
	public int getIndex(String functionName, Object objRef)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(functionName);
		if (moduleFunctionList != null)
		{
			int i = 0;
			for(ModuleFunction moduleFunction : moduleFunctionList)
			{
				if(moduleFunction.target == objRef)
					return i;
				i++;
			}
		}
		
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}
	
	/**
	 * Lets a handler hand the call down to the function registered just before its own. Example:
	 * the list is [A, B, C] and objRef is C's target, so getIndex gives 2 and B runs. For A's
	 * target the index is 0 and nothing runs.
	 */
	public boolean invokePrevious(String functionName, Object objRef, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean bResult = false;

		int i = getIndex(functionName, objRef);
		
		// 0 means objRef owns the first, innermost function and -1 means it is absent; in both
		// cases bResult stays false.
		if(i>0)
		{
			List<ModuleFunction> moduleFunctionList = functions.get(functionName);
			i--;
			ModuleFunction moduleFunction = moduleFunctionList.get(i);
			// The list holds whatever add received, so a null entry is not invoked and the method
			// returns false.
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				bResult = true;
			}
		}				
		
		return bResult;
	}
	
	/**
	 * Runs only the outermost function for the name; earlier ones run only if it calls
	 * invokePrevious. Returns false when the name was never added.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs a component function addressed by a three-part name: component, instance and function.
	 * The instance object is created on first use and then reused from the component's instances
	 * map.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats the separator returned by JSON.regionMatches as a regular expression
		// and drops trailing empty parts, so a name that ends with the separator gives fewer than
		// three parts.
		String nameSplit[] = name.split(JSON.regionMatches("", 3 * 13));
		
		// Any other count, such as a name with no separator or one with extra parts, falls through
		// to return false.
		if (nameSplit.length==3)
		{
			// For the parts player, p1 and play, component player is looked up, its instance p1 is
			// created or reused, and then function play runs against it.
			String componentName = nameSplit[0];
			String instanceName = nameSplit[1];
			String functionName = nameSplit[2];
			
			ComponentItem c = (ComponentItem)components.get(componentName);
			// An unknown component name returns false without creating anything.
			if(c!=null)
			{        	
				ComponentInstance instance = (ComponentInstance)c.instances.get(instanceName);
				// With no cached object yet, the class is loaded and built through its no-argument
				// constructor, and the result is stored under the instance name.
				if (instance == null)
				{
					try
					{
						Class compClass = Class.forName(c.classStr);
						if (compClass != null)
						{
							Object compInstance = compClass.newInstance();
							instance = new ComponentInstance(instanceName, compInstance);
							c.instances.put(instanceName, instance);
						}
					}
					catch(Exception e)
					{
						// A failure to load or construct the class is logged with the class name
						// and the exception instead of being thrown to the caller.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("", 50 - 56) + c.classStr + JSON.regionMatches("", 30 + 122),e);
					}					
				}
				
				// The instance is created before this lookup, so calling a function name that is
				// not registered still leaves a cached instance and returns false.
				ModuleFunction moduleFunction = (ModuleFunction)c.functions.get(functionName);
				if(moduleFunction!=null)
				{
					// The component object is the last argument, so the same ModuleFunction can
					// serve every instance of the component.
					moduleFunction.invoke(client, function, params, instance.instance);
					
					// the instance is dropped once this function has run
					if (functionName.equals(JSON.regionMatches("", -60 - 39)))
						c.instances.remove(instanceName);	
							
					return true;
				}
			}		
		}

		return false;
	}
	
	/**
	 * Each invokeSpecial overload runs every handler under the key in registration order, with the
	 * arguments in the shape of the matching ModuleFunction.invoke overload. This one takes a
	 * single Object, so events with one argument (application instance, client, stream or session)
	 * land here.
	 */
	private final boolean invokeSpecial(String name, Object objRef)
	{
		// The list is read without a null check, so name must be a key created in the constructor.
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			// Null entries come from addSpecial(name, null) and are passed over.
			if (function == null)
				continue;
			
			function.invoke(objRef);
			// bResult ends true if at least one non-null handler ran and false for an empty list;
			// the public on* methods ignore it.
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for creating live keys: application instance, key string and key bytes. Both the
	 * Cupertino and San Jose create-live events use it, told apart only by their key.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String decKey, byte[] decKeyBytes)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(appInstance, decKey, decKeyBytes);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for Cupertino live chunks; chunkDuration and totalSegments are passed on unchanged.
	 */
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkDuration, int totalSegments)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(liveStreamPacketizer, streamName, encInfo, chunkDuration, totalSegments);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Shape for Smooth Streaming VOD: the session together with its PlayReady key info.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer smoothStreamingSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(smoothStreamingSession, playReadyKeyInfo);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for MPEG-DASH VOD chunks; here totalSegments is a long, while the Cupertino chunk
	 * overloads take an int.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionMPEGDash mpegDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo encInfo, long totalSegments)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(mpegDashSession, mpegDashIndex, encInfo, totalSegments);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Shape for MPEG-DASH live chunks: it takes CencInfo and has no chunkDuration, which keeps it
	 * apart from the Cupertino live-chunk overload.
	 */
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo encInfo, long totalSegments)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(liveStreamPacketizer, streamName, encInfo, totalSegments);
			bResult = true;
		}
		
		return bResult;
	}

	
	/**
	 * Shape for PlayReady live keys; only its last parameter, PlayReadyKeyInfo instead of byte[],
	 * separates it from the create-live overload.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String decKey, PlayReadyKeyInfo playReadyKeyInfo)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(appInstance, decKey, playReadyKeyInfo);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for push-publish events; handlers get the application instance name, the stream and
	 * the publisher, but not the key.
	 */
	private final boolean invokeSpecial(String name, String uiAppInstName, IMediaStream stream, IPushPublishSession pushPublisher)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(uiAppInstName, stream, pushPublisher);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for San Jose VOD key creation: the session plus a raw byte buffer.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose sanJoseSession, byte[] requestBuffer)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(sanJoseSession, requestBuffer);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Same shape for a Cupertino session; Java chooses between the two by the session type.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino cupertinoSession, byte[] requestBuffer)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(cupertinoSession, requestBuffer);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for Cupertino VOD chunks: the session, its index, encryption info, chunk duration and
	 * segment count.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkDuration, int totalSegments)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(cupertinoSession, cupertinoIndex, encInfo, chunkDuration, totalSegments);
			bResult = true;
		}
		
		return bResult;
	}

	
	/**
	 * Shape for a Cupertino key request, which passes on the HTTP request and response so handlers
	 * can answer it.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(cupertinoSession, req, resp);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Same request and response shape for a San Jose session.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest req, IHTTPResponse resp)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(sanJoseSession, req, resp);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Adds the request buffer to the request and response shape, for Cupertino key data.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] requestBuffer)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction function : functionSubList)
		{
			if (function == null)
				continue;
			
			function.invoke(cupertinoSession, req, resp, requestBuffer);
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Shape for connect events: client, request function and AMF parameters.
	 */
	private final boolean invokeSpecial(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction moduleFunction : functionSubList)
		{
			if (moduleFunction == null)
				continue;
			
			moduleFunction.invoke(client, function, params);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Shape for onCall: the key selects the handler list, and functionName tells each handler
	 * which call arrived.
	 */
	private final boolean invokeSpecial(String name, String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> functionSubList = specialFunctions.get(name);
		boolean bResult = false;
		
		for (ModuleFunction moduleFunction : functionSubList)
		{
			if (moduleFunction == null)
				continue;
			
			moduleFunction.invoke(functionName,client, function, params);
			bResult = true;
		}
		
		return bResult;
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// The application instance is the only argument, so Java picks the Object overload and
		// handlers get it through ModuleFunction.invoke(Object).
		invokeSpecial(JSON.regionMatches("", 20 - 29), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(Base64.lastIndexOf(22 - 11, ""), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.regionMatches("", -40 - -61), appInstance);
	}
	
	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.regionMatches("", 822 / 185), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Uses the client, function and params overload, so connect handlers see the request
		// details.
		invokeSpecial(Base64.lastIndexOf(89 + 121, ""), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		// Unlike onConnect, only the client is passed, so this goes through the Object overload.
		invokeSpecial(Base64.lastIndexOf(75 + 41, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecial(Base64.lastIndexOf(33 * 43, ""), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecial(JSON.regionMatches("", 41 * 3), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// The stream is passed through the Object overload, like the other single-argument
		// lifecycle events.
		invokeSpecial(JSON.regionMatches("", 49 * 41), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(JSON.regionMatches("", 598 / 110), stream);
	}
	
	public void onPushPublishSessionCreate(String uiAppInstName, IMediaStream stream, IPushPublishSession pushPublisher)
	{
		// Create and destroy of push-publish sessions share one overload and differ only in the
		// key.
		invokeSpecial(JSON.regionMatches("", 72 - 21), uiAppInstName, stream, pushPublisher);
	}
	
	public void onPushPublishSessionDestroy(String uiAppInstName, IMediaStream stream, IPushPublishSession pushPublisher)
	{
		invokeSpecial(JSON.regionMatches("", 59 * 15), uiAppInstName, stream, pushPublisher);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		// Any IHTTPStreamerSession is accepted here, because the Object overload does not depend
		// on the session type.
		invokeSpecial(JSON.regionMatches("", 1 - -6), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.lastIndexOf(1015 / 198, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino cupertinoSession)
	{
		// No overload takes a Cupertino session alone, so Java picks the Object overload here.
		invokeSpecial(Base64.lastIndexOf(-25 - -42, ""), cupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose sanJoseSession)
	{
		invokeSpecial(Base64.lastIndexOf(-61 - -20, ""), sanJoseSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino cupertinoSession)
	{
		invokeSpecial(JSON.regionMatches("", 7 * 25), cupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose sanJoseSession)
	{
		invokeSpecial(JSON.regionMatches("", 1686 / 242), sanJoseSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer sanJoseSession)
	{
		// The smooth streaming session is passed through the Object overload, like the other
		// session events.
		invokeSpecial(Base64.lastIndexOf(-53 - 50, ""), sanJoseSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer sanJoseSession)
	{
		invokeSpecial(JSON.regionMatches("", 27 * 39), sanJoseSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash mpegDashSession)
	{
		invokeSpecial(JSON.regionMatches("", 584 / 84), mpegDashSession);
	}
	
	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash mpegDashSession)
	{
		invokeSpecial(Base64.lastIndexOf(35 + 82, ""), mpegDashSession);
	}

	public void onRTPSessionCreate(RTPSession sanJoseSession)
	{
		// RTP sessions also go through the Object overload.
		invokeSpecial(JSON.regionMatches("", 11 * 41), sanJoseSession);
	}
	
	public void onRTPSessionDestroy(RTPSession sanJoseSession)
	{
		invokeSpecial(JSON.regionMatches("", 61 * 47), sanJoseSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Handlers under this key get the live HTTP request and response along with the session.
		invokeSpecial(JSON.regionMatches("", 19 * 23), cupertinoSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] requestBuffer)
	{
		invokeSpecial(Base64.lastIndexOf(10 + 9, ""), cupertinoSession, req, resp, requestBuffer);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(Base64.lastIndexOf(40 + 126, ""), sanJoseSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino cupertinoSession, byte[] decKeyBytes)
	{
		// With two arguments this matches the session-plus-byte[] overload, not the Object one.
		invokeSpecial(JSON.regionMatches("", 21 - -47), cupertinoSession, decKeyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkDuration, int totalSegments)
	{
		// Java picks the Cupertino VOD-chunk overload here because of the session, index and int
		// segment count.
		invokeSpecial(JSON.regionMatches("", 62 + 3), cupertinoSession, cupertinoIndex, encInfo, chunkDuration, totalSegments);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose sanJoseSession, byte[] decKeyBytes)
	{
		invokeSpecial(Base64.lastIndexOf(339 / 90, ""), sanJoseSession, decKeyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String decKey, byte[] decKeyBytes)
	{
		// Shares its overload with onHTTPSanJoseEncryptionKeyCreateLive; only the key decides
		// which handler list runs.
		invokeSpecial(Base64.lastIndexOf(1123 / 208, ""), appInstance, decKey, decKeyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkDuration, int totalSegments)
	{
		// The packetizer and stream name stand in for a session, because live chunks are not tied
		// to one client session.
		invokeSpecial(Base64.lastIndexOf(17 * 63, ""), liveStreamPacketizer, streamName, encInfo, chunkDuration, totalSegments);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String decKey, byte[] decKeyBytes)
	{
		invokeSpecial(Base64.lastIndexOf(57 - -51, ""), appInstance, decKey, decKeyBytes);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothStreamingSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The smooth streaming session and its PlayReady info go to the two-argument overload.
		invokeSpecial(Base64.lastIndexOf(107 + 24, ""), smoothStreamingSession, playReadyKeyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String decKey, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Java picks the PlayReady live overload because the last argument is a PlayReadyKeyInfo.
		invokeSpecial(JSON.regionMatches("", 25 * 53), appInstance, decKey, playReadyKeyInfo);
	}

	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash mpegDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo encInfo, long totalSegments)
	{
		// totalSegments is a long here, and together with CencInfo that selects the MPEG-DASH VOD
		// overload.
		invokeSpecial(Base64.lastIndexOf(385 / 86, ""), mpegDashSession, mpegDashIndex, encInfo, totalSegments);
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo encInfo, long totalSegments)
	{
		// Picks the CencInfo live overload, which takes no chunk duration, unlike the Cupertino
		// live chunk.
		invokeSpecial(Base64.lastIndexOf(121 + 97, ""), liveStreamPacketizer, streamName, encInfo, totalSegments);
	}

	/**
	 * Passes a called event with its name to the registered special handlers.
	 * 
	 * @param cmd - Name of the event
	 * @param client - IClient object the event belongs to
	 * @param function - RequestFunction object that gives call specifics
	 * @param params - List of parameters that came with the event
	 */
	public void onCall(String cmd, IClient client, RequestFunction function, AMFDataList params)
	{
		// The key selects the handler list and cmd is passed on as the function name, so one
		// registered handler sees every call.
		invokeSpecial(Base64.lastIndexOf(-62 - 4, ""), cmd, client, function, params);		
	}
	
	public boolean isOnCall()
	{
		List<ModuleFunction> onCallList = specialFunctions.get(JSON.regionMatches("", 650 / 111));
		// True when the list under this key has any entries; size counts null entries too. The
		// list is read without a null check, so the key must be one created in the constructor.
		return (onCallList.size()>0);
	}
	
	public boolean isSpecial(String name)
	{
		// True for every pre-created key, whether or not any handler was added under it.
		return specialFunctions.containsKey(name);		
	}
	
	/**
	 * Does nothing unless addComponentClass has already registered componentName. A second
	 * function under the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String componentFunctionName, ModuleFunction moduleFunction)
	{
		ComponentItem c = (ComponentItem)components.get(componentName);
		if(c!=null)
		{
			c.functions.put(componentFunctionName, moduleFunction);
		}
	}

	/**
	 * The first class registered for a name is kept: a later call with another classStr is
	 * ignored, and cached instances stay as they are.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem c = (ComponentItem)components.get(componentName);
		if(c==null)
		{
			c = new ComponentItem(componentName, classStr);
			components.put(componentName, c);
		}
	}
}
