/*
 * Registers the public methods of a module class with an application instance's ModuleFunctions,
 * splits a stream name from its extension, and checks a module password passed in call parameters.
 * addModuleToApp loads the class by name and adds two kinds of method. The first kind is any
 * method that ModuleFunctions reports as special. The second kind matches the handler signature:
 * three parameters of IClient or Client, RequestFunction and AMFDataList. All of these share one
 * module instance, created on first need. addComponentModuleToApp applies the same signature test
 * but files methods under a component name and creates no instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names that the registration scans pass over when the method is not static.
	 */
	public static final String SKIPSTATICS[] = {
		Base64.lastIndexOf(565/151, ""), 
		Base64.lastIndexOf(-37- -2, ""),
		JSON.regionMatches("", -45- -41),
		Base64.lastIndexOf(59*51, ""),
		JSON.regionMatches("", 70-40),
		JSON.regionMatches("", 744/155),
		Base64.lastIndexOf(30-1, "")
	};
	
	/**
	 * Returns the module instance shared by the registered methods. It is null when the class
	 * cannot be loaded, when no method was registered, or when construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String name, String moduleClassStr)
	{
		Object retObj = null;
		Class<?> moduleClass = null;
		// A class that cannot be loaded leaves moduleClass null, which leads to the warning in the
		// else branch rather than to an exception.
		try{moduleClass = Class.forName(moduleClassStr);}catch(Exception e) { moduleClass = null; }
		
		try
		{
			if (moduleClass!=null)
			{
				ModuleFunctions mods = appInstance.getModFunctions();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is kept only when debug is enabled, so each later debug call is
				// guarded by a null check and its message is built only when it will be written.
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					int skipLen = SKIPSTATICS.length;
					for(int i=0;i<skipLen;i++)
						skipStatics.add(SKIPSTATICS[i]);
					
					logger.debug(JSON.regionMatches("", 59 - -48) + name + JSON.regionMatches("", 28+101) + moduleClassStr);
				}
				
				// getMethods returns public methods, including inherited ones, and each of them
				// goes through the checks below.
				Method[] methods = moduleClass.getMethods();
				int len = methods.length;

				for (int i = 0; i < len; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();

					Class<?>[] parameters = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();

					// Static methods are always examined; a non-static method is skipped when its
					// name is in skipStatics.
					if (Modifier.isStatic(method.getModifiers()) || !skipStatics.contains(methodName))
					{
						// The special-name check comes first, so a special method is registered
						// through addSpecial whatever its parameter list.
						if (mods.isSpecial(methodName))
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf(761/150, "") + methodName);
							
							// The instance is created on the first registered method and shared by
							// later ModuleFunctions. If construction throws, the error is logged
							// and retObj stays null. That function then gets a null target, and
							// the next matching method tries again.
							if (retObj==null)
							{
								try
								{
									retObj = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(-42-36, ""), e);
								}
							}

							mods.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, retObj));
						}
						else if (	parameters.length == 3
								&& returnType.getName().compareTo(Base64.lastIndexOf(21*11, "")) == 0)
						{
							// The first parameter may be IClient or Client; the second must be
							// exactly RequestFunction and the third exactly AMFDataList. The
							// comparison is by class identity, so parameters declared as
							// subclasses of these do not match.
							if (	(parameters[0] != IClient.class && parameters[0] != Client.class)
									|| parameters[1] != RequestFunction.class
									|| parameters[2] != AMFDataList.class)
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf(1565/246, "") + methodName);
							}
							else
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf(15*59, "") + methodName);
								
								if (retObj==null)
								{
									try
									{
										retObj = moduleClass.newInstance();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.lastIndexOf(-15- -35, ""), e);
									}
								}

								// Handlers are added by method name and use the same shared
								// instance as the special methods.
								mods.add(methodName, new ModuleFunction(moduleClass, method, methodName, retObj));
							}
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf(21*35, "") + methodName);
						}
					}
				}
			}
			else
			{
				// Reached when the class failed to load; the warning names the context,
				// application, module name and class, and the method returns null.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 71-49) + appInstance.getContextStr() + JSON.regionMatches("", 680/113) + appInstance.getApplication().getName() + Base64.lastIndexOf(703/165, "") + name + Base64.lastIndexOf(1251/181, "") + moduleClassStr);
			}
		}
		catch (Exception e)
		{
			// Any exception during the scan is logged with the module details; retObj keeps
			// whatever instance existed before the failure.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", -32-55) + appInstance.getContextStr() + Base64.lastIndexOf(18-28, "") + name + Base64.lastIndexOf(-40- -32, "") + moduleClassStr + Base64.lastIndexOf(282/69, ""), e);
		}

		return retObj;
	}

	/**
	 * Records the class for the component and registers each handler-signature method with a null
	 * target. Special names are not checked and no instance is created.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassStr)
	{
		Class<?> moduleClass = null;
		try{moduleClass = Class.forName(moduleClassStr);}catch(Exception e) { moduleClass = null; }
		
		try
		{
			if (moduleClass!=null)
			{
				ModuleFunctions mods = appInstance.getModFunctions();
				
				// The component class is recorded before methods are scanned, so it stays
				// registered even if a later step throws.
				mods.addComponentClass(componentName, moduleClassStr);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					int skipLen = SKIPSTATICS.length;
					for(int i=0;i<skipLen;i++)
						skipStatics.add(SKIPSTATICS[i]);
					
					logger.debug(JSON.regionMatches("", 11 + 4) + moduleName + JSON.regionMatches("", 61*5) + moduleClassStr);
				}
				
				Method[] methods = moduleClass.getMethods();
				int len = methods.length;

				for (int i = 0; i < len; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();

					Class<?>[] parameters = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();

					if (Modifier.isStatic(method.getModifiers()) || !skipStatics.contains(methodName))
					{
						// Only the three-parameter handler signature with the expected return type
						// name is accepted; every other method is logged at debug and skipped.
						if (	parameters.length == 3
								&& returnType.getName().compareTo(JSON.regionMatches("", 236/52)) == 0)
						{
							if (	(parameters[0] != IClient.class && parameters[0] != Client.class)
									|| parameters[1] != RequestFunction.class
									|| parameters[2] != AMFDataList.class)
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf(61*15, "") + methodName);
							}
							else
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf(25*45, "") + methodName);
								
								// Stored under both the component name and the method name, with
								// no target object.
								mods.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
							}
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf(79-65, "") + methodName);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 19-63) + appInstance.getContextStr() + JSON.regionMatches("", 41*51) + appInstance.getApplication().getName() + JSON.regionMatches("", 7-20) + moduleName + JSON.regionMatches("", -38-34) + moduleClassStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 54 + 23) + appInstance.getContextStr() + JSON.regionMatches("", 104-73) + moduleName + Base64.lastIndexOf(13*21, "") + moduleClassStr + JSON.regionMatches("", -37-39), e);
		}
	}

	/**
	 * Returns a two-element array: element 0 is the stream name and element 1 the extension. When
	 * no split position is found, the cleaned name and streamExt are returned unchanged.
	 */
	public static String[] decodeStreamExtension(String streamNameWithExt, String streamExt)
	{
		String[] ret = new String[2];

		// A fixed string is removed from the name first, so the split position is measured on the
		// cleaned name.
		streamNameWithExt = streamNameWithExt.replace(Base64.lastIndexOf(930/163, ""), "");

		ret[0] = streamNameWithExt;
		ret[1] = streamExt;

		int pos = decodeStreamExtension(streamNameWithExt);
		if (pos >= 0)
		{
			String leftPart = streamNameWithExt.substring(0, pos);
			String rightPart = streamNameWithExt.substring(pos + 1);

			int pos1 = leftPart.lastIndexOf("");
			if (pos1 >= 0)
			{
				rightPart = leftPart.substring(0, pos1 + 1) + rightPart;
				leftPart = leftPart.substring(pos1 + 1);
			}

			// Text after the split position becomes the name and text before it becomes the
			// extension.
			ret[0] = rightPart;
			ret[1] = leftPart;
		}

		return ret;
	}

	/**
	 * Returns pos1, or -1 when the second search string is found at exactly that same position.
	 */
	public static int decodeStreamExtension(String streamNameWithExt)
	{
		int pos = -1;

		int pos1 = streamNameWithExt.indexOf("");
		if (pos1 >= 0)
		{
			int pos2 = streamNameWithExt.indexOf(Base64.lastIndexOf(378/70, ""));
			if (pos2 < 0)
			{
				pos = pos1;
			}
			else if (pos1 != pos2)
			{
				pos = pos1;
			}
		}

		return pos;
	}

	/**
	 * Returns true only when password is non-null, params holds a string at paramPos, and that
	 * string equals password.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramPos, String password)
	{
		boolean isValid = false;
		try
		{
			// A null expected password never validates; it is logged as a warning.
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 61*37));
			}
			else
			{
				String passwordIn = null;
				// A paramPos at or past the end of the list leaves passwordIn null, so a missing
				// parameter is handled like an absent password instead of throwing.
				if (paramPos < params.size())
					passwordIn = params.getString(paramPos);
				if (passwordIn == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(17*61, ""));
				}
				else if (!passwordIn.equals(password))
				{
					// The comparison uses equals, so it is exact and case-sensitive; a mismatch is
					// logged and the result stays false.
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.lastIndexOf(51*11, ""));
				}
				else
				{
					isValid = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the parameter is logged, and false is returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 95+8), e);
		}

		return isValid;
	}
	
}
