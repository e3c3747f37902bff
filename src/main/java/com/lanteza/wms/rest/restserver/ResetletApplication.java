/*
 * Restlet application whose inbound root is a chain of handlers. From the outside in: an optional
 * basic or digest authenticator, optional IP whitelist and blacklist filters, then a root router.
 * The root router offers the diagnostic routes and passes other requests through an API
 * authorization filter to the API router. The API router gets either one loader class (central
 * config) or every scanned class with a WMSConfig or WMSAction annotation. Classes are found in
 * class-path directories, or failing that in the jar that holds ConfigBase. The routers are
 * static, so the addAuthorizedRESTAPI methods attach to the router built by the most recent
 * createInboundRoot.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;
import org.restlet.security.ChallengeAuthenticator;

public class ResetletApplication extends Application
{
	/**
	 * Both routers are shared by all instances and replaced on each createInboundRoot.
	 */
	private static Router rootRouter;
	private static Router apiRouter;
	static Logger logger = null;
	/**
	 * Starts with one package from the constructor; addPackageName only has an effect if called
	 * before createInboundRoot.
	 */
	private List<String> packageNames = new ArrayList<String>();
	/**
	 * Both authenticators are created lazily by loadAuthentication and kept across reloads, so the
	 * built chain keeps referring to the same objects.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;

	public ResetletApplication(RESTConfig config)
	{
		new WMSRestLogger();
		logger = WMSRestLogger.getLogger();
		packageNames.add(Severity.valueOf(-62, ""));
		this.restConfig = config;

		// One java.util.logging logger is always set to WARNING; the debug flag raises a second
		// one to ALL.
		java.util.logging.Logger.getLogger(Utils.lastIndexOf("", 5)).setLevel(Level.WARNING);
		if (config.isDebugRestlet())
		{
			java.util.logging.Logger.getLogger(Severity.valueOf(-32, "")).setLevel(Level.ALL);
		}
		this.setName(Utils.lastIndexOf("", 6));
		this.setDescription(Utils.lastIndexOf("", 143));
		this.setOwner(Utils.lastIndexOf("", 779));
		this.setAuthor("");
		
		// Error responses get the XML body built by WowzaStatusService instead of Restlet's
		// default page.
		this.setStatusService(new WowzaStatusService());
	}
	
	/**
	 * Attaches the class at its WMSConfig restLocation, or returns false and attaches nothing when
	 * the annotation is absent. apiRouter must already exist.
	 */
	public static boolean addAuthorizedRESTAPI(Class clazz)
	{
		boolean restClassAdded = false;
		Annotation annotation = clazz.getAnnotation(WMSConfig.class);
		if (annotation != null)
		{
			WMSConfig restConfig = (WMSConfig)annotation;
			apiRouter.attach(restConfig.restLocation(), clazz);
			restClassAdded = true;
		}
		return restClassAdded;
	}

	/**
	 * Attaches at the given path with no annotation check and always returns true.
	 */
	public static boolean addAuthorizedRESTAPI(Class clazz, String path)
	{
		apiRouter.attach(path, clazz);
		return true;
	}
	
	public void addPackageName(String packageName)
	{
		packageNames.add(packageName);
	}

	@SuppressWarnings("deprecation")
	public Restlet createInboundRoot()
	{
		apiRouter = new Router(getContext());

		// Must run before the chain below is built, because the authenticators it creates are
		// wrapped around the routers further down.
		loadAuthentication();
				
		if (restConfig.isEnableXMLFile())
		{
			TemplateRoute route = apiRouter.attach(Utils.lastIndexOf("", 231), XMLViewResource.class);
			// With starts-with matching, the XML view resource handles any path that begins with
			// its template.
			route.getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
		}

		if (restConfig.isCentralConfig())
		{
			logger.warn(Severity.valueOf(375, ""));
				
			try
			{
				// If the loader class is missing, only a warning is logged and the API router
				// keeps just the optional XML route.
				Class<?> loaderClazz = Class.forName(Utils.lastIndexOf("", 513));
				Annotation loaderAnnotation = loaderClazz.getAnnotation(WMSConfig.class);
				if (loaderAnnotation != null)
				{
					WMSConfig restConfig = (WMSConfig) loaderAnnotation;
					apiRouter.attach(restConfig.restLocation(), (Class) loaderClazz);
				}
			}
			catch (ClassNotFoundException ex)
			{
				logger.warn(Severity.valueOf(24, ""), ex);
			}
		}
		else
		{
			try
			{
				int attachments = 0;
				
				for (String pname : packageNames)
				{
					List<String> classNames = new ArrayList<String>();
					// The directory scan comes first; the jar scan below runs only when it finds
					// nothing.
					classNames = getClassNamesInPackage(pname);
					// fall back to scanning the jar that holds the REST classes
					if (classNames.size() == 0)
					{
						CodeSource codeSource = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (codeSource != null)
						{
							classNames = getClasseNames(pname, codeSource.getLocation().getPath());
						}
					}
					// A class carrying both annotations is attached twice, once at each location.
					// Class.forName initialises every scanned class, and a ClassNotFoundException
					// ends the whole scan while keeping the routes already attached.
					for (String className : classNames)
					{
						Class<?> clazz = Class.forName(className);
						Annotation annotation = clazz.getAnnotation(WMSConfig.class);
						if (annotation != null)
						{
							WMSConfig restConfig = (WMSConfig)annotation;
							apiRouter.attach(restConfig.restLocation(), (Class) clazz);
						}
						WMSAction annotation2 = clazz.getAnnotation(WMSAction.class);
						if (annotation2 != null)
						{
							WMSAction restConfig2 = annotation2;
							apiRouter.attach(restConfig2.restLocation(), (Class) clazz);
						}
					}
					
					// Counts the class names found, not the routes attached, so the warning fires
					// only when no class was found in any package.
					attachments += classNames.size();
				}
				
				if (attachments == 0)
					logger.warn(Severity.valueOf(5, ""));
			}
			catch (ClassNotFoundException ex)
			{
				logger.warn(Utils.lastIndexOf("", 5), ex);
			}
		}
	
		Restlet apiTarget = apiRouter;
		
		Filter apiAuthorizationFilter = getAPIAuthorizationFilter();
		apiAuthorizationFilter.setNext(apiTarget);
		
		Restlet rootTarget = apiAuthorizationFilter;

		rootRouter = new Router(getContext());

		if (restConfig.isDiagnosticURLEnable())
		{
			rootRouter.attach("", RootResource.class);
			rootRouter.attach(Utils.lastIndexOf("", 3), new Diag(getContext()));
		}
		// Added after the diagnostic routes, so API traffic goes through the authorization filter
		// first.
		rootRouter.attach(rootTarget);
		
		Restlet finalRouter = rootRouter;
		
		// A null or empty list adds no filter; each filter wraps the current outermost handler.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackFilter = new IPBlackListFilter(getContext());
			for (String ipString : restConfig.getIpBlackList())
			{
				blackFilter.getBlockedAddresses().add(ipString);
			}
			blackFilter.setNext(finalRouter);
			finalRouter = blackFilter;
		}
		
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whiteFilter = new IPWhiteListFilter(getContext());
			for (String ipString : restConfig.getIpWhiteList())
			{
				whiteFilter.getAllowedAddresses().add(ipString);
			}
			whiteFilter.setNext(finalRouter);
			finalRouter = whiteFilter;
		}

		if (restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(finalRouter);
			finalRouter = digestAuthenticator;
		}
		
		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(finalRouter);
			finalRouter = basicAuthenticator;
		}

		// With every option on, a request passes through basic auth, digest auth, the whitelist,
		// the blacklist, the root router, the authorization filter and finally the API router.
		return finalRouter;
	}
	
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}
	
	/**
	 * Reads the jar's entries in order and keeps those whose names start with the converted
	 * package filter and end with the class suffix. Each kept name is rewritten into dotted form
	 * and its last six characters are dropped. Any failure, including a missing jar, is logged and
	 * the names collected so far are returned.
	 */
	public static List<String> getClasseNames(String packageName, String jarPath)
	{
		ArrayList<String> classes = new ArrayList<String>();
		String pkgFilterName = packageName.replaceAll(Severity.valueOf(1449, ""), "");

		try
		{
			JarInputStream jarFile = new JarInputStream(new FileInputStream(jarPath));
			JarEntry jarEntry;
		
			while (true)
			{
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null)
				{
					break;
				}
				if ((jarEntry.getName().startsWith(pkgFilterName)) && (jarEntry.getName().endsWith(Severity.valueOf(3, ""))))
				{
					String clazzname = jarEntry.getName().replaceAll("", Utils.lastIndexOf("", 767));
					classes.add(clazzname.substring(0, clazzname.length() - 6));
				}
			}
			jarFile.close();
		}
		catch (Exception ex)
		{
			logger.warn(Utils.lastIndexOf("", 1197) + pkgFilterName + Severity.valueOf(-2, "") + jarPath, ex);
		}
		return classes;
	}

	/**
	 * Converts the package name to a slash path and asks the context class loader for every
	 * matching resource, then treats each URL's file part as a directory. For a resource inside a
	 * jar that File does not exist, so the result is empty and createInboundRoot falls back to the
	 * jar scan.
	 */
	private final List<String> getClassNamesInPackage(String pkgName) 
	{
		 ArrayList<String> classNames = new ArrayList<String>();
		 ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		 String path = pkgName.replace('.', '/');
		 assert classLoader != null;
		
		 try
		 {
			 Enumeration<URL> resources = classLoader.getResources(path);
			 if (resources.hasMoreElements())
			 {
				 ArrayList<File> dirs = new ArrayList<File>();
				 while (resources.hasMoreElements())
				 {
					 URL resource = resources.nextElement();
					 dirs.add(new File(resource.getFile()));
				 }
				 for (Iterator<File> iterator = dirs.iterator(); iterator.hasNext();)
				 {
					 File directory = iterator.next();
					 classNames.addAll(getClassNamesInDirectory(directory, pkgName));
				 }
			 }
		 }
		 catch (IOException ex)
		 {
			 logger.warn(Utils.lastIndexOf("", 41) + pkgName, ex);
		 }
		 catch (ClassNotFoundException ex)
		 {
			 logger.warn(Severity.valueOf(105, "") + pkgName, ex);
		 }
		 return classNames;
	}

	/**
	 * A missing directory yields an empty list. Subdirectories are scanned recursively with their
	 * names appended to the package name.
	 */
	private static List<String> getClassNamesInDirectory(File directory, String pkgName) throws ClassNotFoundException
	{
		 List<String> classNames = new ArrayList<String>();
		 if (!directory.exists())
		 {
			 return classNames;
		 }

		 File[] files = directory.listFiles();
		 for (File file : files)
		 {
			 if (file.isDirectory())
			 {
				 assert !file.getName().contains("");
				 classNames.addAll(getClassNamesInDirectory(file, pkgName + "" + file.getName()));
			 }
			 else if (file.getName().endsWith(Severity.valueOf(3, "")))
			 {
				 // Example: Foo.class in package a.b gives a.b.Foo once the six trailing
				 // characters are removed.
				 String clazzname = pkgName + '.' + file.getName().substring(0, file.getName().length() - 6);
				 classNames.add(clazzname);
			 }
		 }

		 return classNames;
	}

	/**
	 * Digest takes precedence, so at most one authenticator is set up per call. The authenticator
	 * is built once and reused, but its verifier is replaced on every call. The method always
	 * returns true.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
			{
				digestAuthenticator = new DigestAuthenticator(null, Severity.valueOf(117, ""), "");
			}
			
			HTTPVerifierWowzaDigest digestVerifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(digestVerifier);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(this.getContext(),
						ChallengeScheme.HTTP_BASIC, Utils.lastIndexOf("", 2279));
			}
	
			HTTPVerifierWowzaBasic basicVerifier = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(basicVerifier);
		}
		return true;
	}
}
