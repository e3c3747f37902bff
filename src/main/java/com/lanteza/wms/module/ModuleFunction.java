/*
 * Wraps one reflectively looked-up module method with the object it runs on and a display name, so
 * callers can fire it through a family of typed invoke overloads. Each overload packs its
 * arguments into an Object array in the order given and passes them to Method.invoke. The Method
 * must therefore declare exactly those parameter types in that order. No overload returns a value
 * or rethrows: any Exception from the reflective call is logged at error level with the function
 * name and then dropped, so the caller carries on as if the call had succeeded.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * The reflective method that every overload calls. If it is null, the resulting
	 * NullPointerException is thrown inside the try block and is logged like any other failure.
	 */
	Method method = null;
	/**
	 * Read only when building the error log text, to show which module function failed.
	 */
	String functionName = null;
	/**
	 * Receiver for Method.invoke in every overload except the one that takes an explicit
	 * invokeTarget. It is ignored for a static method; for an instance method it must be an
	 * instance of the declaring class or the call fails.
	 */
	Object target = null;
	
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	public void invoke(IApplicationInstance appInstance, String resourceName, byte[] indexFileBuffer)
	{
		try
		{
			// An exception thrown by the module method itself reaches the catch wrapped in
			// InvocationTargetException. A wrong argument count or type surfaces as
			// IllegalArgumentException.
			method.invoke(target, new Object[]{appInstance, resourceName, indexFileBuffer});
		}
		catch(Exception ex)
		{
			// The message is a helper-built prefix, then functionName, then a closing parenthesis.
			// The caught exception is handed to the logger alongside it.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(28 - -40, "-+0(#,b")+functionName+")", ex);
		}
	}
	
	public void invoke(String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[]{methodName, client, function, params});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(1 + 32, "hluknc/")+functionName+")", ex);
		}
	}		
	/**
	 * Takes the same arguments as the three-argument client overload below, but the receiver is
	 * chosen per call instead of taken from the stored target. This lets one Method run against
	 * different objects.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object invokeTarget)
	{
		try
		{
			method.invoke(invokeTarget, new Object[]{client,function,params});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(91 + 16, "\"\";!$5y")+functionName+")", ex);
		}
	}
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession,req,resp});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("ag|dgh&", 86 + 82)+functionName+")", ex);
		}
	}

	/**
	 * Differs from the overload above only by the trailing byte array, which the module method
	 * receives as its fourth parameter.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] buffer)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession,req,resp,buffer});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("oi~fan$", 559 / 91)+functionName+")", ex);
		}
	}

	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[]{client,function,params});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("v.7-(!m", 21 * 3)+functionName+")", ex);
		}
	}

	/**
	 * The single argument is always wrapped in a new one-element array. If obj is itself an Object
	 * array, the method therefore receives it as one parameter and not spread across several.
	 */
	public void invoke(Object obj)
	{
		try
		{
			method.invoke(target, new Object[] {obj});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(1238 / 214, "lhqgbo#")+functionName+")", ex);
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] indexFileBuffer)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, indexFileBuffer});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("+-2*-\"`", 78 - 12)+functionName+")", ex);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cei, long streamId, int t)
	{
		try
		{
			// streamId and t are autoboxed to Long and Integer here. Method.invoke unboxes them
			// again when the module method declares primitive long and int parameters.
			method.invoke(target, new Object[] {httpStreamerSession, index, cei, streamId, t});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(844 / 252, "jjsilm!")+functionName+")", ex);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession,req,resp});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(27 * 31, ",(1\'\"/c")+functionName+")", ex);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] indexFileBuffer)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, indexFileBuffer});
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("bb{adu9", 4 - -39)+functionName+")", ex);
		}
	}
	
	public void invoke(HTTPStreamerSessionMPEGDash httpStreamerSession, IHTTPStreamerMPEGDashIndex index, CencInfo cei, long streamId)
	{
		try
		{
			// streamId is boxed to a Long for the argument array, as in the other overloads that
			// pass a long.
			method.invoke(target, new Object[] {httpStreamerSession, index, cei, streamId});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("jjsilm!", 611 / 179)+functionName+")", ex);
		}
	}

	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String resourceName, CupertinoEncInfo cle, long streamId, int t)
	{
		try
		{
			method.invoke(target, new Object[] {liveStreamPacketizer, resourceName, cle, streamId, t});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(221 / 64, "jjsilm!")+functionName+")", ex);
		}
	}

	public void invoke(String streamExt, IMediaStream stream, IPushPublishSession publishSession)
	{
		try
		{
			// A failure here only produces a log entry, so the caller gets no signal that the
			// module method did not complete.
			method.invoke(target, new Object[] {streamExt, stream, publishSession});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-15 - -44, "tpiojg+")+functionName+")", ex);
		}
	}

	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String resourceName, CencInfo cencInfo, long streamId)
	{
		try
		{
			method.invoke(target, new Object[] {liveStreamPacketizer, resourceName, cencInfo, streamId});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("jjsilm!", 959 / 249)+functionName+")", ex);
		}
	}

	public void invoke(IApplicationInstance appInstance, String extension, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] {appInstance, extension, keyInfo});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("mkphcl\"", 962 / 207)+functionName+")", ex);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			// Runs on the stored target with the session first and the key info second, matching
			// the order the module method must declare.
			method.invoke(target, new Object[] {httpStreamerSession, keyInfo});
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("(,5+.#o", 39 + 58)+functionName+")", ex);
		}
	}
}
