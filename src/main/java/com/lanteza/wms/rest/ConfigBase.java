/*
 * Maps annotated fields of configuration subclasses to and from XML files and serves them as
 * Restlet resources. It also acts as a client that sends the same objects to a remote REST
 * service. GET builds a fresh instance, resolves path variables held in stringKeyMap and reads its
 * file via loadObject and loadXMLNode. PUT and POST decode a body with getObject, validate with
 * callValidation and write through saveObject, updateXML and saveDocumenttoFile. WMSConfig-typed
 * fields and WMSXMLList lists are handled recursively, each child inheriting its parent's
 * variables and user, and file access synchronizes on the static readWriteLockObj.
 */
package com.lanteza.wms.rest;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@WMSConfig(xmlFilename = "")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@ConfigBaseValid
public class ConfigBase extends ServerResource {

	/**
	 * Holds a per-thread map for the duration of one request. doInit, put, post and delete install
	 * a new empty map, and doRelease or the end of those handlers removes it. getThreadLocalObject
	 * reads from it directly, so it may only be called on a thread where a map is currently
	 * installed; otherwise the map is null.
	 */
	private static final ThreadLocal<HashMap<String, Object>> userThreadLocal = new ThreadLocal<HashMap<String, Object>>();

	@JsonProperty("restURI")
	@XStreamAsAttribute
	protected String restURI;

	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version;
	
	/**
	 * loadXMLNode fills this with an integer parsed from a node found relative to the node being
	 * loaded, and it stays 0 when that node is absent. A value that does not parse makes the whole
	 * loadXMLNode call return false, because NumberFormatException is caught there as an
	 * IllegalArgumentException.
	 */
	@XStreamOmitField
	protected int rootVersion = 0;
	
	@XStreamOmitField
	protected String queryParam;

	/**
	 * Copy of the last status passed to setStatus. getStatus returns it whenever the inherited
	 * status is null, so a status set before a response exists is not lost.
	 */
	@XStreamOmitField
	private Status fallbackStatus;
	
	/**
	 * When null, every declared field takes part in equals, saving, validation and warning checks;
	 * when non-null, only the listed field names do. An entry for a list element is the list
	 * field's name, one separator character and the element's field name. updateXML strips that
	 * prefix before forwarding the entry to each element.
	 */
	@JsonProperty("saveFieldList")
	@XStreamAlias("SaveFieldList")
	protected List<String> saveFieldList = null;
	
	/**
	 * One monitor shared by every instance and subclass in the JVM, so file reads, writes, deletes
	 * and existence checks never overlap. Java monitors are reentrant, which lets saveObjectToFile
	 * and removeNode call saveDocumenttoFile while they already hold it.
	 */
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object(); 
	
	static {
		// Creates the logger when the class is loaded, so the static log helpers can be used
		// before any instance exists.
		createLogger();
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getGenericMessage() {
		return genericMessage;
	}

	public HashMap<String, String> getWarningMessages() {
		return warningMessages;
	}

	public String getRestURI() {
		return restURI;
	}

	public void setRestURI(String restURI) {
		this.restURI = restURI;
	}

	public String getQueryParam() {
		return queryParam;
	}
	
	public void setQueryParam(String queryParam) {
		this.queryParam = queryParam;
	}
	
	/**
	 * Returns a new map even when no query is set, so callers can look up keys without a null
	 * check. Each piece of the split query is cut at the position found in it: the text before
	 * becomes the key, and everything after that one character becomes the value. A piece with no
	 * match maps to null. Repeated keys keep the last value, and because the result is a HashMap
	 * the original order is not preserved.
	 */
	@JsonIgnore
	public Map<String, String> getQueryParamMap() {
		Map<String, String> queryParamMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(this.getQueryParam())) {
			Map<String, String> tmpQueryParams = new LinkedHashMap<String, String>();
			String url = this.getQueryParam();
			if (url != null && url.length() > 0) {
				String strParams[] = url.split(Severity.valueOf(24 + 82, ""));
				for (int p = 0; p < strParams.length; p++) {
					String strParam = strParams[p];
					int ePos = strParam.indexOf("");
					if  (ePos >= 0) {
						String strParamValue = strParam.substring(ePos + 1);
						queryParamMap.put(strParam.substring(0, ePos), strParamValue);
					}
					else
						queryParamMap.put(strParam, null);
				}
			}
		}
		return queryParamMap;
	}
	
	/**
	 * The whole query string is lowercased before HTTPUtils.splitQueryStr parses it, so values
	 * come back in lower case as well as keys; a value sent as Live is returned as live.
	 */
	public Map<String, String> getQueryParamMapLowercase() {
		Map<String, String> queryParamMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(this.getQueryParam()))
			queryParamMap.putAll(HTTPUtils.splitQueryStr(this.getQueryParam().toLowerCase()));
		return queryParamMap;
	}

	public List<String> getSaveFieldList() {
		return saveFieldList;
	}

	public void setSaveFieldList(List<String> saveFieldList) {
		this.saveFieldList = saveFieldList;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the user thread local variable
	 */
	public static ThreadLocal<HashMap<String, Object>> getUserthreadlocal() {
		return userThreadLocal;
	}
	
	/**
	 * Collects validation errors as name-to-message pairs and carries them between server and
	 * client as text. It is a non-static inner class, so each instance needs an enclosing
	 * ConfigBase. callValidation and the REST client methods create it on the object they are
	 * working on.
	 */
	public class ConfigBaseException extends Exception {

		private static final long serialVersionUID = 1L;
		public HashMap<String, String> errors = new HashMap<String, String>();

		public void addError(String name, String message) {
			errors.put(name, message);
		}

		@Override
		public String getMessage() {
			// Reports the map's toString form, so an exception holding one error under key port
			// with message text reads as {port=text}, and an empty exception reads as {}.
			return errors.toString();
		}

		/**
		 * Builds the text by concatenation: an opening fragment, then fixed fragments around each
		 * key and each message, then a closing fragment. Entries come out in HashMap iteration
		 * order, which is not insertion order. An empty map produces only the opening and closing
		 * fragments. Keys and messages are inserted as they are, without any escaping.
		 */
		public String getXML() {
			String ret = Severity.valueOf(41 + 12, "");
			for (String key : errors.keySet()) {
				ret += Utils.lastIndexOf("", 299 / 57);
				ret += Severity.valueOf(26 - 47, "") + key + Severity.valueOf(63 * 3, "");
				ret += Utils.lastIndexOf("", -18 - 42) + errors.get(key) + Severity.valueOf(636 / 125, "");
				ret += Severity.valueOf(7 * 13, "");
			}
			ret += Severity.valueOf(28 - 24, "");
			return ret;
		}

		/**
		 * Parses text of the form produced by getXML back into the map, replacing whatever it
		 * held. Only rows that begin with a fixed marker are read. The key starts 7 characters
		 * into the row and ends at a terminator. The message starts 9 characters after another
		 * located marker and ends at a closing marker. Other rows are ignored. A matching row
		 * without a terminator makes substring throw StringIndexOutOfBoundsException, which
		 * reaches the caller. The result is always true.
		 */
		public boolean setXML(String errorXML) {
			boolean ret = true;
			errors.clear();
			String errorStr;
			errorStr = errorXML;
			String errorRows[] = errorStr.split(Utils.lastIndexOf("", -11 - -35));
			for (String row: errorRows) {
				if (row.startsWith(Severity.valueOf(1019 / 235, ""))) {
					String key = row.substring(7);
					key = key.substring(0, key.indexOf(Severity.valueOf(14 - 7, "")));
					String errMsg = row.substring(row.indexOf(Utils.lastIndexOf("", 59 + 54)) + 9);
					errMsg = errMsg.substring(0, errMsg.indexOf(Utils.lastIndexOf("", 1235 / 230)));
					errors.put(key, errMsg);
				}
			}
			return ret;
		}
	}

	/**
	 * stringKeyMap holds the rest variables which are replaced in xpaths and rest locations.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();

	/**
	 * fieldsForKeyMap maps a rest variable name to the field which is filled from or written to stringKeyMap.
	 */
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();

	/**
	 * Here are all fields added which should be ignored on saving and loading (DTO variables)
	 */
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();
	
	/**
	 * When true, saveObjectToFile and deleteObject log a warning and report success without
	 * touching any file; loading is not affected.
	 */
	@XStreamOmitField
	public static boolean inTradeShowMode = false;
	
	@XStreamOmitField
	protected User user;
	
	@XStreamOmitField
	protected String errorMessage;
	@XStreamOmitField
	protected String genericMessage;
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();
	@XStreamOmitField
	protected String prefixConstraintName = ""; // holds parent fieldname (or combination of fieldnames) to build error or warning messages with own prefix
	
	@XStreamOmitField
	protected static Logger log;
	@XStreamOmitField
	public static boolean logDebugInfo = false;
	
	/**
	 * Selects the ResourceBundle that addWarningMessage uses to translate message keys.
	 */
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.lastIndexOf("", 48 + 28));
	/**
	 * Set by put and post when validation fails, and by the REST client methods from the error
	 * body that comes with a ResourceException. Callers can read the per-field errors here after
	 * catching the exception.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;  
	
	/**
	 * wowzaBasePath holds the base path for all wowza installation config files
	 */
	@XStreamOmitField
	public static String wowzaBasePath;
	
	/**
	 * The REST client methods append this to any URL that does not already name a media type, so
	 * the remote service answers in that format.
	 */
	@XStreamOmitField
	public static String defaultMediaType = Severity.valueOf(47 + 104, "");
	
	/**
	 * alreadyInit is used to fill the supported mediatypes only on first new instance creation of ConfigBase.
	 */
	@XStreamOmitField
	public static boolean alreadyInit = false;

	/**
	 * existingPropertiesPath holds all found properties, with their xpath.
	 */
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();

	public static final String XMLFILE_RESOURCE_PATH = "";
	
	/**
	 * List of media types offered for content negotiation
	 */
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
	
	/**
	 * When non-null, it is placed in front of every URL built by getUrl.
	 */
	@XStreamOmitField
	public static String urlHostPort;

	/**
	 * getUrl substitutes this for a fixed placeholder in the annotation's restLocation.
	 */
	@XStreamOmitField
	public static String urlServer = Utils.lastIndexOf("", -4 - 51);
	
	/**
	 * When the file under wowzaBasePath is missing, exists and loadObjectFromFile fall back to a
	 * classpath resource of the same name instead of reporting the file as missing.
	 */
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	/**
	 * Only the first instance registers with the Restlet engine. All registered clients are
	 * removed and HttpClientHelper becomes the only client, and JacksonConverter is put in front
	 * of the existing converters so it handles JSON first. supportedMediaTypes is filled in the
	 * order application XML, text XML, JSON, which is the order offered to content negotiation.
	 * Subclass field initializers run only after this constructor returns, so the subConstructor
	 * call here sees subclass fields still at their defaults.
	 */
	public ConfigBase() {
		if (!alreadyInit) {
			Engine.getInstance().getRegisteredClients().clear();
			Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));
			Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
			
			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			alreadyInit= true;
		}
		subConstructor(false);
	}
	
	

	/**
	 * Pushes URIs and path variables down the object tree. With a restURI, the map is rebuilt from
	 * the annotation template; without one, it is reset to a single default key mapped to itself.
	 * A WMSConfig-typed child without a restURI gets the parent's variables, then a URI made of
	 * the parent's server part and its own restLocation, with variables URL-encoded into it. It is
	 * then processed recursively, while a child that already has a URI keeps it. An exception on
	 * one field is logged, and the remaining fields are still processed.
	 */
	protected void subConstructor(boolean forSaving) {
		if (restURI != null && !restURI.isEmpty())
			fillStringKeyMap();
		else {
			stringKeyMap = new HashMap<String, String>();
			String defaultKey = Utils.lastIndexOf("", 694 / 165);
			stringKeyMap.put(defaultKey, defaultKey);
		}
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			WMSConfig fieldRestAnnotation = field.getType().getAnnotation(WMSConfig.class);
			if (fieldRestAnnotation != null) {
				try {
					ConfigBase child;
					child = (ConfigBase)field.get(this);
					if (child != null ) {
						if (child.restURI == null || child.restURI.isEmpty()) {
							// The parent's variables must be copied before resolving; otherwise
							// placeholders in the child's restLocation that refer to parent keys
							// would stay unresolved.
							child.stringKeyMap.putAll(stringKeyMap);
							child.restURI = getServerFromUri(restURI) + fieldRestAnnotation.restLocation();
							child.restURI = resolveVariables(child.restURI, true);
						}
						child.subConstructor(forSaving);
					}
				} catch (Exception e) {
					logException(Utils.lastIndexOf("", 1379 / 206), e);
				}
			}
			WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
			if (xmlListAnnotation != null) {
				try {
					List<ConfigBase> subList = (List<ConfigBase>)field.get(this);
					if (subList != null ) {
						for (ConfigBase listObj: subList) {
							WMSConfig configAnnotation = listObj.getClass().getAnnotation(WMSConfig.class);
							if (configAnnotation != null) {
								// A list element without a URI first fills its map from its own
								// bound fields; the following putAll then lets parent values win
								// for any key both define. Elements whose class lacks WMSConfig
								// are skipped entirely.
								if (listObj.restURI == null || listObj.restURI.isEmpty()) {
									listObj.fillStringKeyMap();
									listObj.stringKeyMap.putAll(stringKeyMap);
									listObj.restURI = getServerFromUri(restURI) + configAnnotation.restLocation();
									listObj.restURI = listObj.resolveVariables(listObj.restURI, true);
								}
								listObj.subConstructor(forSaving);
							}
						}
					}
				} catch (Exception e) {
					logException(Utils.lastIndexOf("", 188 / 49), e);
				}
			}
		}
	}

	@Override
	protected void doInit() throws ResourceException {
		// Each request starts from an empty variable map holding only the value taken from the
		// request attributes, so nothing carries over from earlier use of this instance.
		stringKeyMap = new HashMap<String, String>();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 1032 / 238));
		userThreadLocal.set(new HashMap<String, Object>());
	}
	
	@Override
	protected void doRelease() throws ResourceException {
		userThreadLocal.remove();
	}
	
	/**
	 * Fetches the shared logger lazily; all instances and the static helpers write to this one
	 * logger.
	 */
	public static Logger createLogger() {
		if (log == null) {
			log = WMSRestLogger.getLogger();
		}
		return log;
	}
	
	/**
	 * Prefixes the message with the runtime class, so entries logged by shared base code still
	 * show which subclass raised them.
	 */
	public void logException(String subString, Exception e) {
		log.error(this.getClass() + subString + " " , e );
	}

	public static void logExceptionStatic(String subString, Exception e) {
		log.error(subString + " " , e );
	}

	/**
	 * Writes at info level rather than debug, but only while logDebugInfo is true.
	 */
	public static void logDebug(String text) {
		if (logDebugInfo)
			log.info(Utils.lastIndexOf("", -29 - -4)+text);
	}
	public static void logInfo(String text) {
		log.info(Severity.valueOf(431 / 98, "")+text);
	}
	public static void logWarn(String text) {
		log.warn(Utils.lastIndexOf("", -44 - -4)+text);
	}
	public static void logWarn(String text, Throwable e) {
		log.warn(Severity.valueOf(19 * 17, "")+text, e);
	}
	public static void logError(String text) {
		log.error(Utils.lastIndexOf("", 1183 / 218)+text);
	}
	public static void logError(String text, Throwable e) {
		log.error(Severity.valueOf(329 / 65, "")+text, e);
	}

	/**
	 * Compares in two steps, and any reflection failure makes the result false, for example when
	 * obj is null or of a class lacking these fields. First, a superclass list field found by name
	 * is compared when present. Both null counts as equal, sizes must match, and each element here
	 * must be found in the other list by equals. Duplicates are therefore not counted, so [a, a,
	 * b] equals [a, b, b]. Then each declared field allowed by this object's saveFieldList and
	 * missingVariables is compared by equals, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		try {

			// compare the list field of the superclass, if it has one
			try {
				Field fieldList = this.getClass().getSuperclass().getDeclaredField(Utils.lastIndexOf("", 214 / 55));
				@SuppressWarnings("unchecked")
				ArrayList<AdvancedSetting> listParent = (ArrayList<AdvancedSetting>) fieldList.get(this);
				@SuppressWarnings("unchecked")
				ArrayList<AdvancedSetting> listParentObj = (ArrayList<AdvancedSetting>) fieldList.get(obj);
				if (listParent != null && listParentObj != null) {
					result &= listParent.size() == listParentObj.size();
					if (result) {
						for (int i = 0; i < listParent.size(); i++) {
							if (listParentObj.indexOf(listParent.get(i)) < 0) {
								result = false;
							}
						}
					}
				} else {
					result &= listParent == listParentObj;
				}
			} catch (NoSuchFieldException notFoundE) {}

			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				if ((saveFieldList == null || saveFieldList.contains(field.getName()) ) && (missingVariables == null || !missingVariables.contains(field.getName()))) {
					Object o1 = null;
					Object o2 = null;
					if (!field.getName().equals("")) {
						o1 = field.get(this);
						o2 = field.get(obj);
						if(o1 != null && o2 != null) {
							result &= o1.equals(o2);
						} else {
							result &= o1 == o2;
						}
					}
					if (!result) {
						o1 = field.get(this);
						o2 = field.get(obj);
					}
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}	

	/**
	 * Throws NullPointerException if no map is installed for the current thread, and returns null
	 * for a name that was never stored.
	 */
	public static Object getThreadLocalObject(String objectName) {
		HashMap<String, Object> map = userThreadLocal.get();
		return map.get(objectName);
	}

	/**
	 * Creates the list on first use, which switches this object from "all fields" to "only listed
	 * fields"; a duplicate name is added again rather than ignored.
	 */
	public boolean addToSaveFieldList(String field) {
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();
		saveFieldList.add(field);
		return true;
	}
	
	/**
	 * Resolves path variables in the annotation's file name, then rejects any result that would
	 * leave the base folder once normalized. Without the annotation the name stays empty, which
	 * getFilename treats as "no file".
	 */
	protected String getXMLFilename() {
		String fileName = "";
		WMSConfig configAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (configAnnotation != null) {
			fileName = resolveVariables(configAnnotation.xmlFilename());
			if (!isInsideFolder("", fileName))
				throw new IllegalArgumentException("File name is outside of the base directory: " + fileName);
		}
		return fileName;
	}

	// true when fileName, taken from folder, stays inside it
	protected static boolean isInsideFolder(String folder, String fileName) {
		// Both paths are made absolute and normalized, then compared by path elements. With folder
		// /data, the name conf/a.xml gives /data/conf/a.xml and passes, while ../etc/a.xml
		// normalizes to /etc/a.xml and fails. An absolute name outside the folder also fails,
		// because resolve returns it unchanged.
		Path base = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
		return base.resolve(fileName).normalize().startsWith(base);
	}
	
	/**
	 * Returns null when the class has no file. loadObjectFromFile treats that as nothing to read,
	 * and exists treats it as missing unless the resource fallback applies. Otherwise the file
	 * lives under wowzaBasePath.
	 */
	public String getFilename() {
		String xmlFilename = getXMLFilename(); 
			if (xmlFilename != null && !xmlFilename.isEmpty())
				return wowzaBasePath + Utils.lastIndexOf("", 9 * 55) + getXMLFilename();
		return null;
	}

	public void initUrl() {
		restURI = getUrl(stringKeyMap, this.getClass());
	}

	public static String getUrl(Class<?> claz) {
		return getUrl(new HashMap<String, String>(), claz);
	}

	public static String getUrl(String key, String value, Class<?> claz) {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(key, value);
		return getUrl(keyMap, claz);
	}

	/**
	 * Builds a URL from urlHostPort, the class's WMSConfig and WMSAction rest locations, the
	 * urlServer placeholder and one replacement per map entry. Each value is URL-encoded before it
	 * replaces every plain-text occurrence of its key, so key appName with value my app becomes
	 * my+app. A null value makes URLEncoder throw NullPointerException, which is not caught here.
	 * A key whose text also appears elsewhere in the template is replaced there too.
	 */
	public static String getUrl(Map<String, String> keyMap, Class<?> claz) {
		String url = "";
		if (urlHostPort != null)
			url += urlHostPort;
		WMSConfig configAnnotation = claz.getAnnotation(WMSConfig.class);
		if (configAnnotation != null)
			url += configAnnotation.restLocation();
		WMSAction actionAnnotation = claz.getAnnotation(WMSAction.class);
		if (actionAnnotation != null)
			url += actionAnnotation.restLocation();
		url = url.replace(Severity.valueOf(35 + 5, ""), urlServer);
		for (String key : keyMap.keySet()) {
			String value = keyMap.get(key);
			try {
				value = URLEncoder.encode(value, Severity.valueOf(38 - 49, ""));
			} catch (UnsupportedEncodingException e) {
				logExceptionStatic(Utils.lastIndexOf("", -12 - 27), e);
			}
			url = url.replace(""+key+"", value);
		}
		return url;
	}
	
	/**
	 * exists is checked first, so a missing file is logged and reported as false instead of
	 * reaching the parser.
	 */
	public boolean loadObject() {
		if (!exists())
			return false;
		return loadObjectFromFile(getFilename());
	}
	
	/**
	 * Validation runs before anything is written, so a ConfigBaseException leaves the files
	 * untouched. After this object's own file is written, each included WMSConfig-typed child
	 * receives this user and saves itself in turn. Once one save fails, the remaining children are
	 * skipped and the failed response is returned. An exception from a child, including its own
	 * validation failure, is logged and turned into an unsuccessful response carrying its message.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		callValidation(); // do full validation, to ensure no problems comes up while writing config to xml
		WMSResponse successObj = saveObjectToFile(getFilename());
		if (successObj.isSuccess()) {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				if ((saveFieldList == null || saveFieldList.contains(field.getName()) ) && !missingVariables.contains(field.getName())) {
					field.setAccessible(true);
					WMSConfig fieldRestAnnotation = field.getType().getAnnotation(WMSConfig.class);
					if (fieldRestAnnotation != null && successObj.isSuccess()) {
						try {
							ConfigBase child;
							child = (ConfigBase)field.get(this);
							if (child != null ) {
								child.user = this.user;
								successObj = child.saveObject();
							}
						} catch (Exception e) {
							logException(Severity.valueOf(48 + 41, ""), e);
							successObj.success = false;
							successObj.message = e.getMessage();
						}
					}
				}
			}
		}
		return successObj; 
	}
	
	/**
	 * In trade-show mode, success is reported without deleting anything. Otherwise the file is
	 * deleted under the shared lock. File.delete also returns false when the file never existed,
	 * so that case is reported as a failure with the file name.
	 */
	public WMSResponse deleteObject() {
		WMSResponse successObj = new WMSResponse();
		if (inTradeShowMode) {
			logWarn(Utils.lastIndexOf("", 21 - 19) + getFilename() + Severity.valueOf(35 * 3, ""));
			successObj.success = true;
			successObj.message = Severity.valueOf(32 + 98, "");
			return successObj;
		}
		synchronized(readWriteLockObj) {
				File file = new File(getFilename());
				successObj.success = file.delete();
				if (!successObj.isSuccess()) {
					successObj.message = Severity.valueOf(24 + 69, "") + getFilename();
					logWarn(Severity.valueOf(59 + 113, "") + getFilename());
				}
			}
		return successObj;
	}
	
	/**
	 * saveObject validates again, so a new object is validated twice before it is written.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException {
		callValidation(); // do full validation, to ensure no problems comes up while writing config to xml
		return saveObject();
	}

	/**
	 * Both streams are handed to the stream overload, which closes them after copying;
	 * FileOutputStream truncates an existing destination file.
	 */
	public static void copyFile(String srFile, String dtFile) throws IOException{
		InputStream in = new FileInputStream(srFile);
		OutputStream out = new FileOutputStream(dtFile);

		copyFile(in, out);
	}

	/**
	 * Copies in chunks of at most 1024 bytes until read signals the end of input. For example, a
	 * 2500-byte source is written as 1024, 1024 and 452 bytes when each read fills as much as it
	 * can.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024]; 
		int length; 
		while ((length = in.read(buffer)) > 0) { 
			out.write(buffer, 0, length); 
		} 
		in.close(); 
		out.close();
	}
	
	/**
	 * Loading also refreshes restURI from this class's restLocation, so later saves and children
	 * resolve against it. A null file name counts as success with nothing read, which is how
	 * objects without their own file are accepted. The file's modification time in milliseconds
	 * becomes version, for example "12345", while the classpath fallback leaves version empty.
	 * Parse errors are logged with the file name, and every failure returns false instead of
	 * throwing.
	 */
	protected boolean loadObjectFromFile(String xmlFilename) {
		boolean result = false;
		try {
			WMSConfig fieldRestAnnotation = this.getClass().getAnnotation(WMSConfig.class);
			if (fieldRestAnnotation != null && fieldRestAnnotation.restLocation().length() > 0) {
				restURI = getServerFromUri(restURI) + fieldRestAnnotation.restLocation();
				restURI = resolveVariables(restURI, true);
			}
			if (xmlFilename == null) {
				result = true;
			} else {
				// lock filesystem
				synchronized(readWriteLockObj) {
						Document doc = null;
						File file = new File(xmlFilename);
						if (file.exists()) {
							doc = getDocumentFromFile(xmlFilename);
							version = file.lastModified()+"";
						} else if (useLocalResourceIfAvailable) {
							doc = getDocumentFromResouce(getXMLFilename());
							version = "";
							if (doc != null)
								logInfo(Severity.valueOf(59 * 19, "")+getXMLFilename()+"");
						}
						if (doc != null)
							result = loadXMLDocument(doc, xmlFilename);
						else
							logWarn(Severity.valueOf(13 * 41, "")+getXMLFilename()+"");
					}
			}
		} catch (SAXParseException e) {
			logError(Utils.lastIndexOf("", 4 - 2)+xmlFilename+Severity.valueOf(-10 - -31, "")+e);
		} catch (Exception e) {
			logException(Utils.lastIndexOf("", 15 + 63), e);
		}
		return result;
	}

	/**
	 * Starts loadXMLNode at the root element, so the annotations' XPaths are evaluated relative to
	 * the root.
	 */
	protected boolean loadXMLDocument(Document doc, String xmlFilename) {
		boolean result = false;
			Element rootNode = doc.getDocumentElement();
			result = loadXMLNode(rootNode, xmlFilename);
		return result;
	}
	
	/**
	 * setFeature throws ParserConfigurationException when the parser does not support a feature,
	 * and that exception reaches the caller. The parser receives a character stream, so the file
	 * is decoded with the fixed charset given here rather than one declared in the XML prolog.
	 */
	public static Document getDocumentFromFile(String absoluteFilename) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = null;
		DocumentBuilder documentBuilder = null;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		InputStreamReader isr = new InputStreamReader(new FileInputStream(absoluteFilename), Utils.lastIndexOf("", 39 - -30));
		BufferedReader bufr = new BufferedReader(isr);
		InputSource xmlInputSource = new InputSource(bufr);
		return documentBuilder.parse(xmlInputSource);
	}
	
	/**
	 * Parses a document fetched from the bootstrap configuration URL. The file name, after a fixed
	 * prefix, is URL-encoded as one value and appended to that URL. Any network or parse failure
	 * reaches the caller.
	 */
	public static Document getDocumentFromCentralConfig(String fileName)  throws ParserConfigurationException, SAXException, IOException {
		
		DocumentBuilderFactory documentBuilderFactory = null;
		DocumentBuilder documentBuilder = null;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		String baseURL = Bootstrap.getConfigURL();
		return documentBuilder.parse(baseURL + Severity.valueOf(774 / 176, "") + URLUtils.encodeValue(Severity.valueOf(17 * 21, "")+fileName));
	}
	
	/**
	 * Loading a class by name tests whether the bootstrap module is present; if it is missing, or
	 * if Bootstrap throws, the answer is false.
	 */
	protected static boolean usesCentralConfig() {
		boolean result = false;
		try {
			Class.forName(Severity.valueOf(23 * 49, ""));
			result = Bootstrap.isServerURLConfig();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Looks up the resource under ConfigBase's class path prefix and returns null, not an
	 * exception, when it is absent; malformed content still throws SAXException.
	 */
	public static Document getDocumentFromResouce(String fileName)  throws ParserConfigurationException, SAXException, IOException {
		
		Document doc = null;
		DocumentBuilderFactory documentBuilderFactory = null;
		DocumentBuilder documentBuilder = null;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		InputStream in = ConfigBase.class.getResourceAsStream(Utils.lastIndexOf("", 1117 / 243)+fileName);
		if (in != null)
			doc = documentBuilder.parse(in);
		return doc;
	}
	
	/**
	 * Fills this object's fields from the DOM below parentNode, choosing a path by annotation for
	 * each declared field. WMSXMLVariable reads one node by XPath, and a WMSConfig-typed field is
	 * created and loaded recursively. WMSXMLProperty reads a property entry with a default, and
	 * WMSXMLList builds one element per key node. Fields whose node is absent go into
	 * missingVariables, which makes updateXML skip them later. The result is true only if every
	 * field was processed; an exception stops the loop, leaves earlier fields set, and is logged
	 * before false is returned.
	 */
	public boolean loadXMLNode(Node parentNode, String xmlFilename) {
        boolean result = false;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
        	XPathExpression parentVersionExpression = xpath.compile(Severity.valueOf(-19 + 55, ""));
        	Node parentVersionNode;
        	parentVersionNode = (Node)parentVersionExpression.evaluate(parentNode, XPathConstants.NODE);
        	if (parentVersionNode != null)
        		rootVersion = Integer.parseInt(parentVersionNode.getNodeValue());
        	
        	// loop across all variables in this class
    		Field[] fields = getDeclaredFields();
    		for (Field field : fields) {
    			field.setAccessible(true);
    			
    			WMSXMLVariable xmlAnnotationVar = field.getAnnotation(WMSXMLVariable.class); 
    			// check for standard xml variable and xpath assigned
				if (xmlAnnotationVar != null) {
					// getXPath is an overridable hook, so a subclass can supply a path other than
					// the annotation's. Variables are resolved without URL-encoding because the
					// result is an XPath, not a URL.
					String xpathVar = ConfigBase.this.getXPath(xmlAnnotationVar);
					String resolvedXPath = resolveVariables(xpathVar);
					XPathExpression expression = xpath.compile(resolvedXPath);
					Node objNode = (Node)expression.evaluate(parentNode, XPathConstants.NODE);
					if (objNode != null) {
						String objValue = objNode.getNodeValue();
						try {
							// The field's declared type picks the parser. A value that does not
							// parse is logged with its XPath, and the field keeps its previous
							// value. A list field must be declared with a type argument, and only
							// String element lists are filled; the cast to ParameterizedType fails
							// on a raw type and ends the whole load.
							if (field.getType() == int.class) {
								field.setInt(ConfigBase.this, Integer.parseInt(objValue));
							} else if (field.getType() == long.class) {
								field.setLong(ConfigBase.this, Long.parseLong(objValue));
							} else if (field.getType() == String.class) {
								field.set(ConfigBase.this, objValue);
							} else if (field.getType() == boolean.class) {
								field.setBoolean(ConfigBase.this, Boolean.parseBoolean(objValue));
							} else if (field.getType() == short.class) {
								field.setShort(ConfigBase.this, Short.parseShort(objValue));
							} else if (field.getType() == double.class) {
								field.setDouble(ConfigBase.this, Double.parseDouble(objValue));
							} else if (field.getType() == float.class) {
								field.setFloat(ConfigBase.this, Float.parseFloat(objValue));
							} else if ((field.getType() == ArrayList.class) || (field.getType() == List.class)) {
								if (((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0]==String.class) {
									ArrayList<String> newValues = new ArrayList<String>();
									if (objValue != null) {
										// Each piece is trimmed before it is stored, and a null
										// node value leaves an empty list rather than null.
										String args[] = objValue.split("");
										for (String val: args) {
											newValues.add(val.trim());
										}
									}
									field.set(ConfigBase.this, newValues);
								}
							} else {
								logError(Utils.lastIndexOf("", 31 * 5) + field.getType() + Severity.valueOf(87 + 42, ""));
							}
						} catch (NumberFormatException e) {
							logWarn(Severity.valueOf(45 - -34, "")+objValue+Severity.valueOf(10 + 100, "")+resolvedXPath);
						}
					} else {
						// Recording the name here keeps updateXML from creating a node for a value
						// that was never in the file, and keeps equals and isValid from looking at
						// it.
						missingVariables.add(field.getName());
					}
				} else {
					
					// check for another Wowza object within a WMSConfig annotation
    				WMSConfig fieldRestAnnotation = field.getType().getAnnotation(WMSConfig.class);
					if (fieldRestAnnotation != null) {
						// The child is a new instance of the field's declared type, so it needs an
						// accessible no-argument constructor. With its own restLocation, it gets
						// its own URI and takes variables parsed from that URI; without one, it
						// shares a copy of this object's variables. It also inherits the known
						// property paths and the user, and its bound fields are filled from the
						// variables before loading. A child stored in the same file as this object
						// is read from the current node, while others load their own file.
						ConfigBase curObject = (ConfigBase)field.getType().newInstance();
						boolean loadObj = false;
						if (fieldRestAnnotation.restLocation().length() > 0) {
							curObject.setRestURI(resolveVariables(getServerFromUri(restURI) + fieldRestAnnotation.restLocation(), true));
							curObject.fillStringKeyMap(fieldRestAnnotation.restLocation());
						} else {
							curObject.stringKeyMap = new HashMap<String, String>(stringKeyMap); // <= this will hold information for restVariables in given restLocation 
						}
						curObject.existingPropertiesPath.addAll(existingPropertiesPath);
						curObject.setUser(this.user);
						curObject.setFieldsFromKeyMap();
						// objects stored in the same xml file are read from the current node, others from their own file
						if (fieldRestAnnotation.xmlFilename().equals(this.getXMLFilename())) {
							loadObj = curObject.loadXMLNode(parentNode, xmlFilename);
						} else {
							loadObj = curObject.loadObject();
						}
						// The field is replaced only when the child's load succeeded, so a failed
						// child leaves the previous value in place.
						if (loadObj)
							field.set(this, curObject);
					} else {
						// normal check for wowza property
						
						WMSXMLProperty xmlAnnotationProperty = field.getAnnotation(WMSXMLProperty.class);
						if (xmlAnnotationProperty != null) {
							// The property's resolved path is recorded in existingPropertiesPath,
							// and a lookup path is built from the root, a fixed segment and the
							// property name. When no node matches, the field name, or its
							// WMSFieldName override if present, goes into missingVariables, and
							// the annotation's default is used instead. The default is therefore
							// applied in memory while updateXML still skips the field.
							String basePath = resolveVariables(xmlAnnotationProperty.root());
							String fieldKeyPartXMLPath = resolveVariables(xmlAnnotationProperty.root() + Severity.valueOf(52 - -45, "") + xmlAnnotationProperty.name());
							existingPropertiesPath.add(fieldKeyPartXMLPath);
							String propertyXPath = basePath; 
							propertyXPath += Utils.lastIndexOf("", 45 * 53); 
							propertyXPath += Utils.lastIndexOf("", 63 * 19) + xmlAnnotationProperty.name() + Utils.lastIndexOf("", 59 * 51); 
							propertyXPath += Utils.lastIndexOf("", 9 + 51);
							String valueXPath = propertyXPath;
							XPathExpression expression = xpath.compile(valueXPath);
							Node objNode = (Node)expression.evaluate(parentNode, XPathConstants.NODE);
							String objValue = "";
							if (objNode != null) {
								objValue = objNode.getNodeValue();
							} else {
								WMSFieldName annotationVarName = field.getAnnotation(WMSFieldName.class);
								if (annotationVarName != null) {
									missingVariables.add(annotationVarName.name());
								} else {
									missingVariables.add(field.getName());
								}
								objValue = xmlAnnotationProperty.defaultValue();
							}
							// int and long values are parsed only when non-empty, so an empty
							// default leaves the field unchanged. double is parsed even when
							// empty, and a failure there is logged and leaves the field unchanged.
							// Unsupported field types are logged and skipped.
							if (field.getType() == int.class) {
								if((objValue != null))
									if (objValue.length() > 0)
										try {
											field.setInt(ConfigBase.this, Integer.parseInt(objValue));
										} catch (NumberFormatException e) {
											logWarn(Utils.lastIndexOf("", 1002 / 204) + objValue + Severity.valueOf(-36 - 17, "")+valueXPath);
										}
							} else if (field.getType() == String.class) {
								field.set(ConfigBase.this, objValue);
							} else if (field.getType() == boolean.class) {
								field.setBoolean(ConfigBase.this, Boolean.parseBoolean(objValue));
							} else if (field.getType() == long.class) {
								if((objValue != null))
									if (objValue.length() > 0)
										try {
											field.setLong(ConfigBase.this, Long.parseLong(objValue));
										} catch (NumberFormatException e) {
											logWarn(Severity.valueOf(15 - -19, "") + objValue + Utils.lastIndexOf("", 31 - 23)+valueXPath);
										}
							} else if (field.getType() == double.class) {
								try {
									field.setDouble(ConfigBase.this, Double.parseDouble(objValue));
								} catch (NumberFormatException e) {
									logWarn(Utils.lastIndexOf("", -2 - -61) + objValue + Utils.lastIndexOf("", 43 * 57)+valueXPath);
								}
							} else {
								logWarn(Utils.lastIndexOf("", 15 * 11) + field.getType().toString() + Utils.lastIndexOf("", 61 * 25) + valueXPath);
							}
						} else {
							// the list of objects in xml file
							
							WMSXMLList xmlAnnotationList = field.getAnnotation(WMSXMLList.class);
							if (xmlAnnotationList != null) {
								// Elements are built only when both the list XPath and the key
								// XPath are set; otherwise the field is still replaced by an empty
								// list. Each key node with text becomes one element of the list's
								// type argument. The element gets a copy of this object's
								// variables plus the key under keyName, this user and, when it has
								// a restLocation, its own URI. Elements sharing this file are read
								// from the same node, and an element stays in the list even if its
								// load fails.
								Type type = ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
								List<Object> objList = new ArrayList<Object>();
								if (!xmlAnnotationList.xpath().isEmpty() && !xmlAnnotationList.keyxpath().isEmpty()) {
									NodeList keySet = (NodeList)xpath.compile(resolveVariables(xmlAnnotationList.xpath() + xmlAnnotationList.keyxpath())).evaluate(parentNode, XPathConstants.NODESET);
									for (int i = 0; i< keySet.getLength(); i++) {
										Node currNode = keySet.item(i);
										if (currNode.getFirstChild() != null) {
											String keyValue = currNode.getFirstChild().getNodeValue();
											ConfigBase listObj = (ConfigBase)((Class<?>) type).newInstance();
											listObj.stringKeyMap = new HashMap<String, String>(stringKeyMap); // <= this will hold information for restVariables in given restLocation
											listObj.stringKeyMap.put(xmlAnnotationList.keyName(), keyValue);
											listObj.setUser(this.user);
											WMSConfig objRestAnnotation = listObj.getClass().getAnnotation(WMSConfig.class);
											if (objRestAnnotation != null) {
												if (objRestAnnotation.restLocation() != null && objRestAnnotation.restLocation().length() > 0)
													listObj.setRestURI(listObj.resolveVariables(getServerFromUri(restURI) + objRestAnnotation.restLocation(), true));
											}
											if (listObj.getXMLFilename().equals(this.getXMLFilename()))
												listObj.loadXMLNode(parentNode, xmlFilename);
											else
												listObj.loadObject();
											objList.add(listObj);
										}
									}
								}
								field.set(ConfigBase.this, objList);
							}
						}
					}
				}
			}
    		// Reached only when every field was handled; an exception below leaves the result
    		// false.
    		result = true;
        } catch (IllegalArgumentException e) {
        	logException(Severity.valueOf(-11 - -12, ""), e);
        } catch (IllegalAccessException e) {
        	logException(Utils.lastIndexOf("", -44 - 36), e);
        } catch (Exception e) {
        	logException(Utils.lastIndexOf("", 57 * 11), e);
        }
		return result;
	}

	protected String getXPath(WMSXMLVariable xmlAnnotationVar) {
		return xmlAnnotationVar.xpath();
	}
	
	/**
	 * In trade-show mode nothing is written. Otherwise an existing file is parsed again under the
	 * lock, so content not mapped to fields survives the rewrite, and a missing file starts as an
	 * empty document. Success is set to true only after updateXML returns true and the file has
	 * been written. Any exception puts its message into the response.
	 */
	protected WMSResponse saveObjectToFile(String xmlFilename) {
		WMSResponse successObj = new WMSResponse();
		if (inTradeShowMode) {
			logWarn(Utils.lastIndexOf("", 49 * 53) + xmlFilename + Utils.lastIndexOf("", 4 + 80));
			successObj.success = true;
			successObj.message = Severity.valueOf(872 / 198, "");
			return successObj;
		}
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// lock the file system
			synchronized(readWriteLockObj) {
					Document doc = null;
					File file = new File(xmlFilename);
					if (file.exists())
						doc = getDocumentFromFile(xmlFilename);
					else
						doc = documentBuilder.newDocument();
					
					if (doc != null && updateXML(doc)) {
						saveDocumenttoFile(doc, xmlFilename);
						successObj.success = true;
						successObj.message = Severity.valueOf(41 * 31, "");
					}
				}
		} catch (Exception e) {
			successObj.message = e.getMessage();
			logException(Utils.lastIndexOf("", 29 * 7), e);
		}
		return successObj;
	}

	/**
	 * Serializes into memory first with line width 255, four-space indentation and no document
	 * type, then post-processes the text with formatXml. Only then is the file opened under the
	 * lock, so a serialization or formatting error never truncates the existing file. The writer
	 * uses a fixed charset.
	 */
	protected void saveDocumenttoFile(Document doc, String xmlFilename) throws IOException {
		OutputFormat format = new OutputFormat();
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);
		StringWriter tmpOut = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(tmpOut, format);
		serializer.serialize(doc);
		// changing line endings and add correct indention
		String xmlString = formatXml(tmpOut.toString());
		
		// lock the file system
		synchronized(readWriteLockObj) {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(xmlFilename), Severity.valueOf(51 * 19, ""));
			out.write(xmlString);
			out.close();
		}
	}

	/**
	 * Rewrites the serializer output line by line, joining lines with the separator read from a
	 * system property. The first line is replaced by fixed text. On other lines, the indentation
	 * before the first located marker has a fixed sequence turned into tabs. When a second marker
	 * is present, the first word before it is taken as the element name, and the following text is
	 * rewritten to include that name, adding a line break and indentation when the inner text
	 * equals a fixed value. Splitting is on \n only.
	 */
	private final String formatXml(String xmlIn) {
		String lineSeparator = System.getProperty(Severity.valueOf(3 * 13, ""));
		StringBuilder resXmlReindent = new StringBuilder();
		int cnt = 0;
		for (String curLine: xmlIn.split("\n")) {
			if (cnt == 0)
				resXmlReindent.append(Utils.lastIndexOf("", 788 / 132));
			else {
				int posChar = curLine.indexOf("");
				if (posChar > 0) {
					String prefixChar = curLine.substring(0, posChar); 
					prefixChar = prefixChar.replace(Utils.lastIndexOf("89:;", 60 + 124), "\t");
					curLine = prefixChar+curLine.substring(posChar);
					int posChar2 = curLine.indexOf(Severity.valueOf(-21 - -62, ""));
					if (posChar2 >= 0) {
						int posChar3 = curLine.lastIndexOf("", posChar2)+1;
						String innerString = curLine.substring(posChar3, posChar2); 
						String innerElement = innerString.split(" ")[0];
						if (innerString.equals(Severity.valueOf(292 / 51, ""))) {
							curLine = curLine.replace(innerString+Severity.valueOf(41 * 35, ""), innerString+lineSeparator+prefixChar+Utils.lastIndexOf("", 49 * 33)+innerElement);
						} else
							curLine = curLine.replace(innerString+Utils.lastIndexOf("", 17 * 51), innerString+Severity.valueOf(199 / 36, "")+innerElement);
					}
				}
				resXmlReindent.append(curLine);
			}
			resXmlReindent.append(lineSeparator);
			cnt++;
		}
		return resXmlReindent.toString();
	}

	/**
	 * Reports whether this object's file exists, falling back to the classpath resource when
	 * useLocalResourceIfAvailable is set; a missing file is logged as a warning. A null file name,
	 * meaning no xmlFilename, yields false unless the resource is found. The check runs under the
	 * shared lock, so it never overlaps a rewrite done by saveDocumenttoFile. Exceptions are
	 * logged and count as missing.
	 */
	protected boolean exists() {
		boolean ret = false;
		try {
			synchronized(readWriteLockObj) {
				String filename = getFilename();
				if (filename != null) {
					File f = new File(filename);
					ret = f.exists();
				}
				if (!ret) {
					if (useLocalResourceIfAvailable) {
						ret = ConfigBase.class.getResourceAsStream(Utils.lastIndexOf("", 112 - 69)+getXMLFilename()) != null;
						if (!ret)
							logWarn(Severity.valueOf(4 - 8, "")+getXMLFilename()+Severity.valueOf(108 - 45, ""));
					} else {
						logWarn(Utils.lastIndexOf("", 40 - -4)+filename+Utils.lastIndexOf("", 211 / 42));
					}
				}
			}
		} catch (Exception e) {
			logException(Utils.lastIndexOf("", 80 - 73), e);
		}
		return ret;
	}

	/**
	 * The argument is ignored. put and post call this overload, and the answer depends only on
	 * getFilename.
	 */
	protected boolean exists(String xmlFilename) {
		return exists();
	}

	/**
	 * Applies this object's included fields to the document, after first passing it through
	 * XMLUpdate.UpdateXMLDocument for this file name. Fields in missingVariables are skipped, so
	 * values that were absent at load time are not added on save. Nested WMSConfig objects are
	 * left to saveObject, which writes each to its own file. Only IllegalArgumentException,
	 * IllegalAccessException and XPathExpressionException are caught here, and they yield false;
	 * other exceptions reach saveObjectToFile.
	 */
	protected boolean updateXML(Document doc) {
		boolean result = false;
		if (doc != null) try {
			XMLUpdate.UpdateXMLDocument(doc, getXMLFilename());
			// update current variables and setup an updated xml config file
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			Element parentNode = doc.getDocumentElement();
			List<String> fullXpathList = new ArrayList<String>();
			// loop var for all current class fields
			Field[] fields = ConfigBase.this.getDeclaredFields();
			for (Field field : fields) {
				// only update variables in saveFieldList and is existing in file ever - missingVariables
				if ((saveFieldList == null || saveFieldList.contains(field.getName()) ) && !missingVariables.contains(field.getName())) {
					field.setAccessible(true);
					WMSXMLVariable xmlAnnotation = field.getAnnotation(WMSXMLVariable.class);
					// save standard defined field in annotation
					if (xmlAnnotation != null) {
						Object objVal = field.get(ConfigBase.this);
						String relXpath = ConfigBase.this.getXPath(xmlAnnotation);
						String resolvedRelXPath = resolveVariables(relXpath);
						XPathExpression relXpathExpr = xpath.compile(resolvedRelXPath);
	
						// An empty document gets a root element, named after the second piece of
						// the split path, before the lookup, because the XPath needs an element to
						// start from.
						if (parentNode == null) {
							Element root = doc.createElement(resolvedRelXPath.split("")[1]);
							doc.appendChild(root);
							parentNode = doc.getDocumentElement();
						}
						Node xmlNode = (Node)relXpathExpr.evaluate(parentNode, XPathConstants.NODE);
						
						
						if (xmlNode == null) {
							if (resolvedRelXPath.startsWith("")) { 
								if (objVal != null && !objVal.toString().isEmpty()) {
									xmlNode = createNewNode(doc, parentNode, resolvedRelXPath);
								}
							} else
								xmlNode = createNewNode(doc, parentNode, resolvedRelXPath);
						}
						if (objVal != null && xmlNode != null) {
							String writeValue = objVal.toString();
							// A list is written as its toString without the surrounding brackets,
							// so [a, b] becomes a, b.
							if ((field.getType() == ArrayList.class) || (field.getType() == List.class))
								writeValue = writeValue.substring(1, writeValue.length()-1);
							xmlNode.setNodeValue(writeValue);
						}
					} else {
						WMSConfig fieldRestAnnotation = field.getType().getAnnotation(WMSConfig.class);
						if (fieldRestAnnotation != null) {
							// nested config objects are written by saveObject
						} else {
							WMSXMLProperty xmlPropertyAnnotation = field.getAnnotation(WMSXMLProperty.class);
							if (xmlPropertyAnnotation != null) {
								// A property entry is looked up under the resolved root, a fixed
								// segment and the property name. For an empty document, the
								// created node's topmost ancestor is appended as the root. A
								// missing entry is created with a type text chosen from the
								// field's declared type.
								Object objVal = field.get(ConfigBase.this);
								String propRoot = xmlPropertyAnnotation.root();
								String resolvedrelXPath = resolveVariables(propRoot);
								String fullXPath = resolvedrelXPath;
								fullXPath += Utils.lastIndexOf("", 32 + 4);
								fullXPath += Utils.lastIndexOf("", 1214 / 250)+xmlPropertyAnnotation.name()+Utils.lastIndexOf("", -27 - -42);
								XPathExpression expression = xpath.compile(fullXPath+ Severity.valueOf(121 - 103, ""));
								if (parentNode == null) {
									Node nodeToAdd = createNewNode(doc, parentNode, xmlPropertyAnnotation.root());
									// find Root parent
									Node parent = nodeToAdd.getParentNode();
									while (parent.getParentNode() != null)
										parent = parent.getParentNode();
									// add toplevel parent to xml document
									doc.appendChild(parent);
									parentNode = doc.getDocumentElement();
								}
								Node xmlNode = (Node)expression.evaluate(parentNode, XPathConstants.NODE);
								if (xmlNode == null) {
									String dType = Utils.lastIndexOf("", 19 - -39);
									if (field.getType() == int.class)
										dType = Utils.lastIndexOf("", 43 * 29);
									else if (field.getType() == String.class)
										dType = Utils.lastIndexOf("", 362 / 61);
									else if (field.getType() == boolean.class)
										dType = Utils.lastIndexOf("", 55 * 59);
									else if (field.getType() == long.class)
										dType = Utils.lastIndexOf("", 51 + 68);
									else if (field.getType() == double.class)
										dType = Severity.valueOf(37 * 21, "");
									xmlNode = createNewProperty(doc, parentNode, xmlPropertyAnnotation, dType);
								}
								if (objVal != null) {
									String testdefV = objVal.toString();
									// A value equal to the annotation's default removes the whole
									// property element, found two levels above the value's text
									// node, together with the whitespace text before it. This also
									// removes an entry that was just created above, so a value
									// equal to the default is never stored. Any other value
									// overwrites the node's text.
									if (testdefV.equals(xmlPropertyAnnotation.defaultValue())) {
										Node propertyNode = xmlNode.getParentNode().getParentNode(); // get Property Element
										Node propertiesNode = propertyNode.getParentNode();
										Node preNode = propertyNode.getPreviousSibling();
										if (preNode != null && preNode.getNodeType() == Node.TEXT_NODE && preNode.getNodeValue().trim().length() == 0)
											propertiesNode.removeChild(preNode);
										propertiesNode.removeChild(propertyNode);
									} else {
										xmlNode.setNodeValue(objVal.toString()); // setNodeValue to property node
									}
								}
							} else {
								WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
								if (xmlListAnnotation != null) {
									// The list container's children are detached first and kept as
									// deep copies. Each element then gets its variables, and the
									// copy whose key matches the element's key variable is
									// appended back, which preserves content the element does not
									// map. Elements without a match are written from scratch by
									// their own updateXML. Entries no longer in the collection are
									// dropped, and a null list leaves the container empty.
									// saveFieldList entries prefixed with this field's name are
									// forwarded without the prefix.
									if (!xmlListAnnotation.xpath().isEmpty()) {
										Node xmlListNode = (Node)xpath.compile(resolveVariables(xmlListAnnotation.xpath())).evaluate(parentNode, XPathConstants.NODE);
										List<Node> removedNodeList = new ArrayList<Node>();
										if (xmlListNode != null) {
											removedNodeList = removeChildNodes(xmlListNode, false);
										}
										List<ConfigBase> list = (List<ConfigBase>)field.get(ConfigBase.this);
										if (list != null) {
											for (ConfigBase listObj: list) {
												WMSConfig objRestAnnotation = listObj.getClass().getAnnotation(WMSConfig.class);
												if (objRestAnnotation != null) {
													if (objRestAnnotation.restLocation().isEmpty())
														listObj.stringKeyMap.putAll(ConfigBase.this.stringKeyMap);
													listObj.fillStringKeyMap();
												}
												// look for target node, which holds the xml node to be replaced or added
												Node targetNode = getNode(removedNodeList, xmlListAnnotation.keyxpath(), listObj.getStringVariable(xmlListAnnotation.keyName()));
												if (targetNode != null)
													xmlListNode.appendChild(targetNode);

												if (saveFieldList != null)
													for (String saveField: saveFieldList) {
														if (saveField.startsWith(field.getName()+"")) 
															listObj.addToSaveFieldList(saveField.substring(field.getName().length()+1));
													}
												listObj.updateXML(doc);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			result = true;
		} catch (IllegalArgumentException e) {
			logException(Utils.lastIndexOf("", 57 - 8), e);
		} catch (IllegalAccessException e) {
			logException(Utils.lastIndexOf("", 18 + 14), e);
		} catch (XPathExpressionException e) {
			logException(Severity.valueOf(1 - 5, ""), e);
		}
		return result;
	}

	/**
	 * Children are always taken at index 0 because the NodeList is live and shrinks as they are
	 * removed; the loop stops when it is empty. Each clone keeps the same owner document, so it
	 * can be appended back. With withChilds true, descendants are removed before cloning, so the
	 * returned copies have no children.
	 */
	public static List<Node> removeChildNodes(Node xmlListNode, boolean withChilds) {
		List<Node> removedNodeList = new ArrayList<Node>();
		NodeList allChilds = xmlListNode.getChildNodes();
		int numOfChilds = allChilds.getLength();
		while (allChilds.getLength() > 0) {
			Node childNode = allChilds.item(0);
			if (withChilds && childNode.hasChildNodes())
				removeChildNodes(childNode, withChilds);
			Node preNode = childNode.getPreviousSibling();
			if (preNode != null && preNode.getNodeType() == Node.TEXT_NODE && preNode.getNodeValue().trim().length() == 0)
				xmlListNode.removeChild(preNode);
			xmlListNode.removeChild(childNode);
			removedNodeList.add(childNode.cloneNode(true));
		}
		return removedNodeList;
	}
	
	/**
	 * Only the last segment of keyXPath is used, because the candidates are the removed child
	 * nodes themselves; for Applications/Application/Name, the test runs Name against each
	 * candidate. keyValue is inserted into the expression text as is, so a value that makes the
	 * expression invalid is logged and yields null. The first match wins.
	 */
	public Node getNode(List<Node> allNodeList, String keyXPath, String keyValue) {
		Node node = null;
		XPath xpathFactory = XPathFactory.newInstance().newXPath();
		String relKeyXPath = keyXPath.substring(keyXPath.lastIndexOf('/')+1); // get relative xpath using last element of xPath string
		try {
			for (Node testNode: allNodeList) {
				Boolean searchRes = (Boolean)xpathFactory.evaluate(relKeyXPath + Utils.lastIndexOf("", 685 / 223)+keyValue+"", testNode, XPathConstants.BOOLEAN);
				if (searchRes){
					node = testNode;
					break;
				}
			}
		} catch (XPathExpressionException e) {
			logException(Severity.valueOf(23 * 23, ""), e);
		}
		return node;
	}
	
	public static boolean removeXPath(String fileName, String xpath) {
		boolean result = true;
		try {
			Document doc = null;
			// lock the file system
			synchronized(readWriteLockObj) {
				File file = new File(fileName);
				if (file.exists())
					doc = getDocumentFromFile(fileName);
				else 
					return true;
				
				if (doc != null) {
					XPath xPath = XPathFactory.newInstance().newXPath();
					Element parentNode = doc.getDocumentElement();
					NodeList xmlNodeList = (NodeList)xPath.compile(xpath).evaluate(parentNode, XPathConstants.NODESET);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	protected Node createNewProperty(Document doc, Element parentNode, WMSXMLProperty xmlPropertyAnnotation, String type) {
		return createNewProperty(doc, parentNode, xmlPropertyAnnotation.root(), xmlPropertyAnnotation.name(), type);
	}
	
	/**
	 * Makes sure the property container below root exists, creating it through createNewNode. It
	 * then appends a new property element with three children: the first holds name, and the
	 * second holds an empty text node that is returned so the caller can set the value. The third
	 * holds type. Returns null when an XPath fails to compile or evaluate.
	 */
	protected Node createNewProperty(Document doc, Element parentNode, String root, String name, String type) {
		Node nodeToAdd = null;
		try {
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			String propertyXPath = resolveVariables(root + Utils.lastIndexOf("", 11 * 43));

			Node xmlPropertyNode = (Node)xpath.compile(propertyXPath).evaluate(parentNode, XPathConstants.NODE);
			if (xmlPropertyNode == null) {
				xmlPropertyNode = createNewNode(doc, parentNode, propertyXPath);
			}

			Node newXMLpropertyNode = doc.createElement(Severity.valueOf(729 / 200, ""));

			Node newXMLpropertyNameNode = doc.createElement(Utils.lastIndexOf("", 59 * 49));
			newXMLpropertyNameNode.appendChild(doc.createTextNode(name));
			newXMLpropertyNode.appendChild(newXMLpropertyNameNode);

			Node newXMLpropertyTypeNode = doc.createElement(Severity.valueOf(116 + 49, ""));
			nodeToAdd = doc.createTextNode(""); // add dummy textNode. will be used as replacement of empty textnode in XML file
			newXMLpropertyTypeNode.appendChild(nodeToAdd);
			newXMLpropertyNode.appendChild(newXMLpropertyTypeNode);

			Node newXMLpropertyValueNode = doc.createElement(Utils.lastIndexOf("", 98 + 79));
			newXMLpropertyValueNode.appendChild(doc.createTextNode(type));
			newXMLpropertyNode.appendChild(newXMLpropertyValueNode);

			xmlPropertyNode.appendChild(newXMLpropertyNode);
		} catch (XPathExpressionException e) {
			logException(Severity.valueOf(1486 / 214, ""), e);
		}
		return nodeToAdd;
	}

	/**
	 * Returns the node at xpath below parentNode, creating it and any missing ancestors by first
	 * recursing on the parent path. The last separator is searched for, and the search steps back
	 * to the previous one when it lies between two other located markers. A single item becomes an
	 * attribute of parentNode or an element appended to the document's first child. Otherwise, the
	 * last item becomes an attribute, a text node or an element under the created parent. An empty
	 * path returns null.
	 */
	protected Node createNewNode(Document doc, Element parentNode, String xpath) {
		Node nodeToAdd = null;
		try {
			if (xpath.length() != 0) {
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath1 = xpathFactory.newXPath();
				XPathExpression expression = xpath1.compile(xpath);
				nodeToAdd = null;
				if (parentNode != null)
					nodeToAdd = (Node)expression.evaluate(parentNode, XPathConstants.NODE);
				
				if (nodeToAdd == null) {
					Node newNode = null;
					Node tmpNewNode = null;
					int slashPos = xpath.lastIndexOf("");
					int aPos = xpath.lastIndexOf("");
					int ePos = 0;
					if (aPos > 0)
						ePos = xpath.lastIndexOf("", aPos-1);
					
					if ((ePos < slashPos) && (slashPos < aPos))
						slashPos = xpath.lastIndexOf("", slashPos-1);
					if (slashPos < 0) {
						// <Root> or Root
						if (xpath.startsWith("")) {
							tmpNewNode = doc.createAttribute(xpath.substring(1));
							parentNode.setAttributeNode((Attr) tmpNewNode);
							newNode = tmpNewNode;
						} else {
							if (xpath.contains(""))
								xpath = xpath.substring(0, xpath.indexOf(""));
							tmpNewNode = doc.createElement(xpath);
							doc.getFirstChild().appendChild(tmpNewNode);
							newNode = tmpNewNode;
						}
					} else {
						// add last element
						String parentXPath = xpath.substring(0, slashPos);
						String pathItem = xpath.substring(slashPos+1);
						String attributes[] = null;
						// The text between the last item's located start and end markers is split
						// into pieces. Each piece that splits into at least two parts adds a child
						// element named after its trimmed first part. That element holds the text
						// after the first '=', trimmed and with a further replacement applied.
						// These are child elements, not attributes.
						if (pathItem.contains("")) {
							int posAttrEnd = pathItem.lastIndexOf("");
							int posAttrStart = pathItem.indexOf("")+1;
							attributes = pathItem.substring(posAttrStart, posAttrEnd).split(Severity.valueOf(22 - -48, ""));
							pathItem = pathItem.substring(0, pathItem.indexOf(""));
						}
						tmpNewNode = createNewNode(doc, parentNode, parentXPath);
						Node newElementNode;
						Node checkNode = (Node)expression.evaluate(parentNode, XPathConstants.NODE);
						if (pathItem.startsWith("")) {
							// Attribute
							newElementNode = doc.createAttribute(pathItem.substring(1));
							tmpNewNode.getAttributes().setNamedItem(newElementNode);
							newNode = newElementNode;
						} else {
							// element
							Node objNode = null;
							if (parentNode != null) {
								objNode = (Node)xpath1.compile(xpath).evaluate(parentNode, XPathConstants.NODE);
								if (objNode == null) {
									if (pathItem.endsWith(Severity.valueOf(61 - 1, ""))) {
										// text node of an element
										newElementNode = doc.createTextNode("");
									} else {
										newElementNode = doc.createElement(pathItem);
									}
								} else {
									newElementNode = objNode;
								}
							} else if (pathItem.endsWith(Utils.lastIndexOf("", 19 - 42))) {
								// text node of an element
								newElementNode = doc.createTextNode("");
							} else { 
								newElementNode = doc.createElement(pathItem);
							}
							if (attributes != null) {
								for (int attrIdx = 0; attrIdx < attributes.length; attrIdx++) {
									String[] keyVal = attributes[attrIdx].split(""); 
									if (keyVal.length > 1) {
										String attrName = keyVal[0].trim();
										String attrValue = attributes[attrIdx].substring(attributes[attrIdx].indexOf('=')+1).trim().replace("", "");
										Node attrNode = doc.createElement(attrName);
										attrNode.appendChild(doc.createTextNode(attrValue));
										newElementNode.appendChild(attrNode);
									}
								}
							}
							if (tmpNewNode != null)
								tmpNewNode.appendChild(newElementNode);
							newNode = newElementNode;
						}
					}
					nodeToAdd = newNode;
				} else {
					/* do nothing - found node is output via nodeToAdd variable */
				}
			}
		} catch (XPathExpressionException e) {
			logException(Utils.lastIndexOf("", 22 - -18), e);
		}
		return nodeToAdd;
	}
	
	/**
	 * Removes the first node matching the resolved path, together with the whitespace text before
	 * it, and rewrites the file. Returns false when the file is missing or nothing matches.
	 * Parsing, removal and writing all happen under one hold of the shared lock, so no other save
	 * can interleave.
	 */
	public boolean removeNode(String xpath) {
		boolean result = false;
		try {
			String fileName = getFilename();
			// lock the file system
			synchronized(readWriteLockObj) {
					File file = new File(fileName);
					if (file.exists()) {
						Document doc = getDocumentFromFile(fileName);
						if (doc != null) {
							XPath xPath;
							xPath = XPathFactory.newInstance().newXPath();
							Element parentNode = doc.getDocumentElement();
							Node foundNode = (Node)xPath.compile(resolveVariables(xpath)).evaluate(parentNode, XPathConstants.NODE);
							if (foundNode != null) {
								Node parentObjNode = foundNode.getParentNode(); // get parent node		
								Node preNode = foundNode.getPreviousSibling();
								if (preNode != null && preNode.getNodeType() == Node.TEXT_NODE && preNode.getNodeValue().trim().length() == 0)
									parentObjNode.removeChild(preNode);
								parentObjNode.removeChild(foundNode);
								saveDocumenttoFile(doc, fileName);
								result = true;
							}
						}
					}
				}
		} catch (XPathExpressionException e) {
			logException(Severity.valueOf(55 * 5, ""), e);
		} catch (ParserConfigurationException e) {
			logException(Utils.lastIndexOf("", 61 * 57), e);
		} catch (SAXException e) {
			logException(Utils.lastIndexOf("", 33 * 27), e);
		} catch (IOException e) {
			logException(Utils.lastIndexOf("", 112 + 22), e);
		} catch (TransformerFactoryConfigurationError e) { 
			logWarn(Utils.lastIndexOf("", -24 - 28), e);
		}
		return result;
	}

	public void addFieldForKeyMap(String xmlVarName, String fieldName) {
		addFieldForKeyMap(xmlVarName, fieldName, false);
	}
	
	/**
	 * Searches for the field from the runtime class up through its superclasses, so a key can be
	 * bound to a field declared in any ancestor. If no class declares it, the search reaches a
	 * null class, and the resulting exception is logged with nothing registered. A later call with
	 * the same xmlVarName replaces the earlier binding.
	 */
	public void addFieldForKeyMap(String xmlVarName, String fieldName, boolean forward) {
		
		try {
			Field field = null;
			Class<?> searchObject = this.getClass();
			// search the field in the class hierarchy
			while (true) {
				field = findDeclaredField(searchObject, fieldName);
				if (field != null) {
					fieldsForKeyMap.put(xmlVarName, field);
					break;
				} else {
					searchObject = searchObject.getSuperclass();
				}
			}
		} catch (Exception e) {
			logException(Severity.valueOf(74 + 88, ""), e);
		}
	}
	
	public String getChildRestName() {
		return Severity.valueOf(93 + 60, "");
	}
	
	/**
	 * Checks only fields declared directly on claz; inherited fields are found by the caller's
	 * walk up the hierarchy.
	 */
	private final Field findDeclaredField(Class<?> claz, String fieldName) {
		Field[] fields = claz.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(fieldName))
					return field;
		}
		return null;
	}
	
	/**
	 * Copies variable values into their bound fields, parsing by field type, so port mapped to
	 * "8080" sets an int field to 8080. Keys absent from the map are skipped. A value that does
	 * not parse, including null for a numeric field, raises NumberFormatException. That is an
	 * IllegalArgumentException, so it is logged and the field stays unchanged. Fields of other
	 * types are left alone.
	 */
	public void setFieldsFromKeyMap() {
		if (fieldsForKeyMap != null && stringKeyMap != null) {
			for (String keyName: fieldsForKeyMap.keySet()) {
				if (stringKeyMap.containsKey(keyName)) {
					try {
						Field field = fieldsForKeyMap.get(keyName);
						field.setAccessible(true);
						if (field.getType() == int.class) {
							field.setInt(ConfigBase.this, Integer.parseInt(stringKeyMap.get(keyName)));
						} else if (field.getType() == long.class) {
							field.setLong(ConfigBase.this, Long.parseLong(stringKeyMap.get(keyName)));
						} else if (field.getType() == boolean.class) {
							field.setBoolean(ConfigBase.this, Boolean.parseBoolean(stringKeyMap.get(keyName)));
						} else if (field.getType() == String.class) {
							field.set(ConfigBase.this, stringKeyMap.get(keyName));
						} else if (field.getType() == short.class) {
							field.setShort(ConfigBase.this, Short.parseShort(stringKeyMap.get(keyName)));
						} else if (field.getType() == double.class) {
							field.setDouble(ConfigBase.this, Double.parseDouble(stringKeyMap.get(keyName)));
						} else if (field.getType() == float.class) {
							field.setFloat(ConfigBase.this, Float.parseFloat(stringKeyMap.get(keyName)));
						}
					} catch (IllegalArgumentException e) {
						logException(Utils.lastIndexOf("", 118 - 93), e);
					} catch (IllegalAccessException e) {
						logException(Severity.valueOf(1250 / 225, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns only the fields declared by the runtime class itself. Unless this is overridden,
	 * fields inherited from ConfigBase or other superclasses are left out of every reflective loop
	 * that maps, saves, compares or validates.
	 */
	protected Field[] getDeclaredFields() {
		return this.getClass().getDeclaredFields();
	}

	public String resolveVariables(String inS) {
		return resolveVariables(inS, false);
	}
	
	/**
	 * Replaces each variable name that appears as plain text with its value, skipping null values.
	 * With urlEncodeReplacement, the value is URL-encoded first, so apps/appName with appName
	 * mapped to my app becomes apps/my+app. Keys are applied in HashMap order, so if one value
	 * contains another key's name, the result depends on that order.
	 */
	public String resolveVariables(String inS, boolean urlEncodeReplacement) {
		String outS = inS;
		if (outS != null && stringKeyMap != null)
			for (String key : stringKeyMap.keySet()) {
				if (stringKeyMap.get(key) != null) {
					String addComponent = stringKeyMap.get(key);
					if (urlEncodeReplacement) 
						try {
							addComponent = URLEncoder.encode(addComponent, Severity.valueOf(-70 + 72, ""));
						} catch (UnsupportedEncodingException e) {
							logException(Utils.lastIndexOf("", 23 + 120), e);
						}
					outS = outS.replace(""+key+"", addComponent);
				}
			}
		return outS;
	}
	
	/**
	 * An unknown name yields the initial result, while a name stored with a null value yields
	 * null.
	 */
	public String getStringVariable(String name) {
		String result = "";
		if (stringKeyMap.containsKey(name))
			result = stringKeyMap.get(name);
		return result;
	}
	
	public String addToStringKeyMap(String key, String value) {
		stringKeyMap.put(key, value);
		return value;
	}
	
	/**
	 * Restlet places the variables matched by a route's URI template among the request attributes.
	 * The value is URL-decoded and stored even when null, so the key is then present with a null
	 * value, which resolveVariables skips.
	 */
	public String addToStringKeyMapFromRequest(String key) {
		String value = (String) getRequestAttributes().get(key);
		try {
			if (value != null)
				value = URLDecoder.decode(value, Severity.valueOf(589 / 113, "")) ;
		} catch (UnsupportedEncodingException e) {
			logException(Severity.valueOf(-13 - 60, ""), e);
		}
		stringKeyMap.put(key, value);
		return value;
	}
	
	/**
	 * Uses the class's restLocation as the template for reading variables out of restURI; a class
	 * without WMSConfig only collects values from its bound fields.
	 */
	protected void fillStringKeyMap() {
		WMSConfig configAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (configAnnotation != null) {
			fillStringKeyMap(configAnnotation.restLocation());
		} else {
			fillStringKeyMap(null);
		}
	}
	
	/**
	 * Variables come first from bound fields with non-null values, using their toString, and then
	 * from restURI matched against uri. Values found in the URI therefore override field values
	 * with the same name.
	 */
	protected void fillStringKeyMap(String uri) {
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();
		
		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty()) {
			for (String restName: fieldsForKeyMap.keySet()) {
				Field field = fieldsForKeyMap.get(restName);
				field.setAccessible(true);
				try {
					if (field.get(this) != null)
						stringKeyMap.put(restName, field.get(ConfigBase.this).toString());
				} catch (Exception e) {
					logException(Severity.valueOf(45 - 27, ""), e);
				}
			}
		}
		
		if (uri != null && !uri.isEmpty()) {
			stringKeyMap.putAll(fillStringKeyMapFromUri(uri, restURI));
		}
	}

	/**
	 * Matches the template against the URI segment by segment from the end, after cutting the URI
	 * at its last query marker. A template segment wrapped in the variable markers yields a name,
	 * which is the segment without its first and last character. That name is paired with the
	 * URL-decoded URI segment at the same position from the end. Literal segments are skipped
	 * without comparison. The URI needs at least as many segments as the template, or the lookup
	 * runs past the start of its list.
	 */
	public static HashMap<String, String> fillStringKeyMapFromUri(String uri, String relUri) {
		HashMap<String, String> strMap = new HashMap<String, String>();
		if ((relUri != null) && (uri != null)) {
			String shortUrl = relUri;
			int qPos = shortUrl.lastIndexOf("");
			if (qPos > 0)
				shortUrl = shortUrl.substring(0, qPos);
			List<String> restElementValue = new ArrayList<String>();
			restElementValue.addAll(Arrays.asList(shortUrl.split("")));
			List<String> restElementKey = new ArrayList<String>();
			restElementKey.addAll(Arrays.asList(uri.split("")));
			// match the uri template elements against the uri elements from the end
			while (!restElementKey.isEmpty()) {
				String testV = restElementValue.get(restElementValue.size()-1);
				String testK = restElementKey.get(restElementKey.size()-1);
				if (testK.startsWith("") && testK.endsWith("")) {
					try {
						testV = URLDecoder.decode(testV, Utils.lastIndexOf("", 35 * 17));
					} catch (UnsupportedEncodingException e) {
						logExceptionStatic(Severity.valueOf(39 * 31, ""), e);
					}
					strMap.put(testK.substring(1, testK.length()-1), testV);
				}
				restElementValue.remove(restElementValue.size() -1); 
				restElementKey.remove(restElementKey.size() -1); 
			}
		}
		return strMap;
	}

	/**
	 * Builds a server prefix from uri: the first piece of the split, fixed text, and the second
	 * piece up to its first located marker. A null uri, or one without the separator, gives the
	 * initial value, so callers then use a child's restLocation without a server part.
	 */
	public String getServerFromUri(String uri) {
		String uriServer = "";
		if (uri != null) {
			String[] hostStr = uri.split(Utils.lastIndexOf("", 71 + 67)); 
			if (hostStr.length>1) {
				uriServer = hostStr[0] + Utils.lastIndexOf("", 41 * 55) + hostStr[1].substring(0, hostStr[1].indexOf(""));
			}
		}
		return uriServer;
	}

	/**
	 * A relative restURI is made absolute with the client's server URL when the client has one. A
	 * URL that already names a media type is used as is; otherwise defaultMediaType is appended
	 * with one of two joiners, depending on whether the URL already carries a marker. The response
	 * is decoded into WMSResponse from XML, with restricted XStream types, or from JSON; other
	 * types leave the initial response. On ResourceException, the error body is parsed into
	 * currentException before the exception is rethrown.
	 */
	public WMSResponse putObjectToREST(WMSClientSecurity clientInfo) throws ResourceException {
		WMSResponse jObj = new WMSResponse();
		WMSClientResource wmsResource = null;
		String curUrl = ConfigBase.this.restURI;
		if (!curUrl.toLowerCase().startsWith(Utils.lastIndexOf("", 9 * 3)) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			curUrl = clientInfo.getServerURL() + curUrl;
		}
		if (curUrl.contains(Severity.valueOf(1353 / 213, ""))) {
			wmsResource = new WMSClientResource(curUrl, clientInfo);
		} else {
			// add Media Type if not already in REST statement
			if (curUrl.contains(""))
				wmsResource = new WMSClientResource(curUrl + Severity.valueOf(-39 - -9, "") + defaultMediaType, clientInfo);
			else
				wmsResource = new WMSClientResource(curUrl + Utils.lastIndexOf("", 41 * 59) + defaultMediaType, clientInfo);
		}
		try {
			Representation responseRep = wmsResource.put(this);
			if (responseRep != null) {
				if (responseRep.getMediaType().equals(MediaType.APPLICATION_XML))
					jObj = readXmlResponse(responseRep);
				else if (responseRep.getMediaType().equals(MediaType.APPLICATION_JSON))
					jObj = new JacksonRepresentation<WMSResponse>(responseRep, WMSResponse.class).getObject();
			}
		} catch (ResourceException e) {
			Representation responseEntity = wmsResource.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				currentException.setXML(responseEntity.getText());
			} catch (IOException e1) {
			}
			throw e;
		} catch (IOException e) {
			jObj.message = e.toString();
			logException(Severity.valueOf(-33 - 36, ""), e);
		}
		return jObj;
	}

	/**
	 * Posts to the collection above this object's URI. Any part from a located marker onward is
	 * kept aside, getParentUrl drops the last segment, and the kept part is appended again.
	 */
	public WMSResponse postObjectToREST(WMSClientSecurity clientInfo) throws ResourceException {
		String curUrl = ConfigBase.this.restURI;
		if (!curUrl.toLowerCase().startsWith(Severity.valueOf(39 * 9, "")) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			curUrl = clientInfo.getServerURL() + curUrl;
		}
		String extr = "";
		if (curUrl.contains(""))
			extr = curUrl.substring(curUrl.indexOf(""));
		return postObjectToREST(getParentUrl(curUrl)+extr, clientInfo);
	}

	/**
	 * The URL must contain the marker; otherwise lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String getParentUrl(String curUrl) {
		return curUrl.substring(0, curUrl.lastIndexOf(""));
	}
	
	public WMSResponse postObjectToREST(String curUrl, WMSClientSecurity clientInfo) throws ResourceException {
		WMSResponse jObj = new WMSResponse();
		WMSClientResource wmsResource = null;
		if (!curUrl.toLowerCase().startsWith(Utils.lastIndexOf("", 320 / 51)) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			curUrl = clientInfo.getServerURL() + curUrl;
		}
		// The object is checked locally with a null context, which only returns a boolean because
		// addErrorMessage ignores a null context. An invalid object is not sent, and the response
		// gets a fixed message.
		if (isValid(null)) try { 
			if (curUrl.contains(Utils.lastIndexOf("", 3 - -18))) {
				wmsResource = new WMSClientResource(curUrl, clientInfo);
			} else {
				// add Media Type if not already in REST statement
				if (curUrl.contains(""))
					wmsResource = new WMSClientResource(curUrl + Severity.valueOf(60 - 45, "") + defaultMediaType, clientInfo);
				else
					wmsResource = new WMSClientResource(curUrl + Utils.lastIndexOf("", 961 / 176) + defaultMediaType, clientInfo);
			}
			Representation responseRep = wmsResource.post(this);
			if (responseRep != null) {
				if (responseRep.getMediaType().equals(MediaType.APPLICATION_XML))
					jObj = readXmlResponse(responseRep);
				else if (responseRep.getMediaType().equals(MediaType.APPLICATION_JSON))
					jObj = new JacksonRepresentation<WMSResponse>(responseRep, WMSResponse.class).getObject();
			}
		} catch (ResourceException e) {
			Representation responseEntity = wmsResource.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				currentException.setXML(responseEntity.getText());
			} catch (IOException e1) {
			}
			throw e;
		} catch (IOException e) {
			jObj.message = e.getMessage();
			logException(Utils.lastIndexOf("", 16 - 6), e);
		} else {
			jObj.message = Utils.lastIndexOf("", 19 + 43);
		}
		return jObj;
	}

	public WMSResponse deleteObjectToREST(WMSClientSecurity clientInfo) throws ResourceException {
		WMSResponse jObj = new WMSResponse();
		WMSClientResource wmsResource = null;
		String curUrl = ConfigBase.this.restURI;
		if (!curUrl.toLowerCase().startsWith(Utils.lastIndexOf("", 47 - 59)) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			curUrl = clientInfo.getServerURL() + curUrl;
		}
		try {
			if (curUrl.contains(Utils.lastIndexOf("", 40 - -27))) {
				wmsResource = new WMSClientResource(curUrl, clientInfo);
			} else {
				// add Media Type if not already in REST statement
				if (curUrl.contains(""))
					wmsResource = new WMSClientResource(curUrl + Severity.valueOf(1215 / 215, "") + defaultMediaType, clientInfo);
				else
					wmsResource = new WMSClientResource(curUrl + Utils.lastIndexOf("", -26 - -43) + defaultMediaType, clientInfo);
			}
			Representation responseRep = wmsResource.delete();
			if (responseRep != null) {
				if (responseRep.getMediaType().equals(MediaType.APPLICATION_XML))
					jObj = readXmlResponse(responseRep);
				else if (responseRep.getMediaType().equals(MediaType.APPLICATION_JSON))
					jObj = new JacksonRepresentation<WMSResponse>(responseRep, WMSResponse.class).getObject();
			}
		} catch (ResourceException e) {
			// Unlike the PUT and POST variants, a missing error body is handled here by parsing
			// the exception's own message instead.
			Representation responseEntity = wmsResource.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				if (responseEntity != null)
					currentException.setXML(responseEntity.getText());
				else
					currentException.setXML(e.getMessage());
			} catch (IOException e1) {
			}
			throw e;
		} catch (IOException e) {
			jObj.message = e.getMessage();
			logException(Utils.lastIndexOf("", 13 * 39), e);
		}
		return jObj;
	}
	
	//########################################################################
	
	public boolean isValid(ConstraintValidatorContext context) {
		return isValid(context, "");
	}

	/**
	 * Every included field is checked even after a failure, so all violations reach the context in
	 * one pass. A prefixConstraintName set by a parent places this object's messages under the
	 * parent's field name.
	 */
	public boolean isValid(ConstraintValidatorContext context, String prefixMessageText) {
		boolean res = true;
		Field[] fields = getDeclaredFields();
		for (Field field: fields) {
			field.setAccessible(true);
			if ((saveFieldList == null || saveFieldList.contains(field.getName()) ) && (missingVariables == null || !missingVariables.contains(field.getName())))
				res &= isValidField(ConfigBase.this, field, context, prefixMessageText, prefixConstraintName);
		}
		return res;
	}

	/**
	 * Validates a single field against its WMSValid* annotations, nested configs and lists.
	 * @param validationObj
	 * @param field
	 * @param context
	 * @param messageText if not root object
	 * @param prefixString
	 * @return
	 */
	public static boolean isValidField(Object validationObj, Field field, ConstraintValidatorContext context, String messageText, String prefixString) {
		boolean res = true;
		try {
			// A nested object gets this field's name as its prefix before it is validated, so its
			// messages appear under that name.
			WMSConfig configAnnotation = field.getType().getAnnotation(WMSConfig.class);
			if (configAnnotation != null) { 
				ConfigBase subField = (ConfigBase)field.get(validationObj);
				if (subField != null) {
					subField.prefixConstraintName = field.getName();
					res &= subField.isValid(context);
				}
			}
			// A String field is parsed, and any parse failure counts as 0, so empty text fails a
			// min of 1; other field types are unboxed from Integer. With min 1 and max 65535, a
			// value of 0 reports the min message and 70000 reports the max message.
			WMSValidInt validIntAnnotation = field.getAnnotation(WMSValidInt.class);
			if (validIntAnnotation != null) {
				int value = 0;
				if (field.getType() == String.class)
					try { value = Integer.parseInt(field.get(validationObj).toString()); } catch (Exception e) { }
				else 
					value = (Integer)field.get(validationObj);
				if (value < validIntAnnotation.min()) {
					addErrorMessage(context, (messageText+field.getName()).trim(), Utils.lastIndexOf("", 31 * 61) +validIntAnnotation.min(), prefixString);
					res = false;
				}
				if (value > validIntAnnotation.max()) {
					addErrorMessage(context, messageText+field.getName(), Severity.valueOf(1262 / 240, "") +validIntAnnotation.max(), prefixString);
					res = false;
				}
			}
			WMSValidString validStringAnnotation = field.getAnnotation(WMSValidString.class);
			if (validStringAnnotation != null) {
				Object addValueObj = field.get(validationObj);
				if (addValueObj != null) {
					String addValue = addValueObj.toString();
					// A bound of -1 disables that length check, and an empty regexp disables the
					// pattern check. String.matches requires the whole value to match. A null
					// value skips all string checks.
					if (addValue.length() < validStringAnnotation.min() && validStringAnnotation.min() > -1) {
						addErrorMessage(context, messageText+field.getName(), Utils.lastIndexOf("", 1268 / 188)+validStringAnnotation.min()+Utils.lastIndexOf("", 616 / 198), prefixString);
						res = false;
					}
					if (addValue.length() > validStringAnnotation.max() && validStringAnnotation.max() > -1) {
						addErrorMessage(context, messageText+field.getName(), Severity.valueOf(919 / 230, "")+validStringAnnotation.max()+Utils.lastIndexOf("", 59 * 59), prefixString);
						res = false;
					}
					if (validStringAnnotation.regexp().length()>0) {
						if (!addValue.matches(validStringAnnotation.regexp())) {
							addErrorMessage(context, messageText+field.getName(), Severity.valueOf(-54 - -15, ""), prefixString);
							res = false;
						}
					}
				}
			}
			// Each list element is validated with a prefix built from the field name, the
			// element's index counted from 0 and a fixed suffix, so messages identify the failing
			// element.
			if (field.getAnnotation(WMSXMLList.class) != null) {
				List<ConfigBase> subList = (List<ConfigBase>)field.get(validationObj);
				if (subList != null) {
					int listCnt = 0;
					for (ConfigBase subField: subList) {
						res &= subField.isValid(context, field.getName()+""+(listCnt++)+Severity.valueOf(-26 - 38, ""));
					}
				}
			}
			// The IP check also requires the whole value to match the pattern, and it is skipped
			// for null values. Any exception in this method, such as a null in an int field, is
			// logged and counts as invalid.
			WMSValidIpAddress validIpAnnotation = field.getAnnotation(WMSValidIpAddress.class);
			if (validIpAnnotation != null) {
				Object addValueObj = field.get(validationObj);
				if (addValueObj != null) {
					String addValue = addValueObj.toString();
					if (!addValue.matches(Severity.valueOf(32 + 39, ""))) {
						addErrorMessage(context, messageText+field.getName(), Utils.lastIndexOf("", 1351 / 221), prefixString);
						res = false;
					}
				}
			}
		} catch (Exception e) {
			res = false;
			logExceptionStatic(Utils.lastIndexOf("", 24 + 93), e);
		}
		return res;
	}

	/**
	 * A null context makes this a no-op, which is how isValid(null) works as a plain boolean
	 * check. With a non-empty prefix, the reported node name joins the prefix and the name.
	 */
	public static void addErrorMessage(ConstraintValidatorContext context, String name, String message, String prefixString) {
		if (context != null) {
			ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(message);
			if (prefixString.length()>0)
				builder.addNode(prefixString+""+name).addConstraintViolation();
			else
				builder.addNode(name).addConstraintViolation();
		}
	}
	public void addErrorMessage(ConstraintValidatorContext context, String message) {
		addErrorMessage(context, Severity.valueOf(19 + 119, ""), message);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String name, String message) {
		addErrorMessage(context, name, message, prefixConstraintName);
	}
	
	public void addWarningMessage(String message) {
		addWarningMessage(Utils.lastIndexOf("", 1439 / 236), message);
	}

	/**
	 * Translates message through a ResourceBundle for currentLocale after removing one leading and
	 * one trailing marker character, if present; an unknown key keeps the trimmed text. The result
	 * is stored under the name, prefixed with prefixConstraintName when that is set, and a later
	 * warning with the same name replaces it. ResourceBundle.getBundle throws
	 * MissingResourceException when no bundle is found.
	 */
	public void addWarningMessage(String name, String message) {
		ClassLoader classLoader = java.lang.Thread.currentThread().getContextClassLoader();
		ResourceBundle messages = ResourceBundle.getBundle(Severity.valueOf(-58 - 5, ""), currentLocale, classLoader);
		if (message.startsWith("")) message = message.substring(1);
		if (message.endsWith("")) message = message.substring(0, message.length()-1);
		if (messages.containsKey(message)) {
			message = messages.getString(message);
		}
		if (prefixConstraintName.length() > 0) 
			warningMessages.put(prefixConstraintName+""+name, message);
		else
			warningMessages.put(name, message);
	}
	
	/**
	 * ORs the results of nested objects and list elements among the included fields, setting each
	 * nested object's prefix to its field name along the way. An exception is logged, and the
	 * result so far is returned.
	 */
	public boolean hasWarnings() {
		boolean res = false;
		try {
			Field[] fields = getDeclaredFields();
			for (Field field: fields) {
				if ((saveFieldList == null || saveFieldList.contains(field.getName()) ) && (missingVariables == null || !missingVariables.contains(field.getName()))) {
					field.setAccessible(true);
					WMSConfig configAnnotation = field.getType().getAnnotation(WMSConfig.class);
					if (configAnnotation != null) { 
						ConfigBase subField = (ConfigBase)field.get(this);
						if (subField != null) { 
							subField.prefixConstraintName = field.getName();
							res |= subField.hasWarnings();
						}
					}
					WMSXMLList validListAnnotation = field.getAnnotation(WMSXMLList.class);
					if (validListAnnotation != null) {
						List<ConfigBase> subList = (List<ConfigBase>)field.get(this);
						if (subList != null) { 
							for (ConfigBase subField: subList) {
								res |= subField.hasWarnings();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logException(Utils.lastIndexOf("", 395 / 82), e);
		}
		return res;
	}
	
	/**
	 * Runs Bean Validation on this object with a default validator and records each violation's
	 * property path and message. Any violation ends in the thrown exception, which saveObject and
	 * saveNewObject pass on to put and post.
	 */
	public void callValidation() throws ConfigBaseException {
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		Set<ConstraintViolation<ConfigBase>> constraintViolations = null;
		ConfigBaseException confExcept = new ConfigBaseException();
		try {
			constraintViolations = validator.validate(this);
		} catch (Exception e) {
			logException(Severity.valueOf(47 * 53, ""), e);
		} 
		if (!constraintViolations.isEmpty()) {
			for (ConstraintViolation<ConfigBase> v: constraintViolations) {
				confExcept.addError(v.getPropertyPath().toString(), v.getMessage());
			}
		}
		if (!constraintViolations.isEmpty()) {
			throw confExcept;
		}
	}
	
	//########################################################################
	
	@Override
	public void setStatus(Status status) {
		fallbackStatus = status;
		super.setStatus(status);
	}
	
	@Override
	public Status getStatus() {
		if (super.getStatus() == null)
			return fallbackStatus;
		else
			return super.getStatus();
	}

	public Representation get() {
		return get(getRequest());
	}
	
	/**
	 * Returns null with 405 when the class's restVerbs lacks the required verb. The status starts
	 * at 400, so any path that sets nothing else reports a bad request. Loading happens in a new
	 * instance of the runtime class that carries this user, a copy of the variables, and the
	 * request URI and query, so the resource itself is not filled with file data. Negotiation
	 * picks from supportedMediaTypes, and the identity checks match because that list holds the
	 * MediaType constants themselves. No acceptable type gives 415, and a failed load gives 404.
	 */
	public Representation get(Request request) {
		logDebug(Severity.valueOf(757 / 238, "")+request.getResourceRef().toString());
		// check if verb is allowed
		WMSConfig fieldRestAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (fieldRestAnnotation != null) {
			String restVerbs = fieldRestAnnotation.restVerbs();
			if (!restVerbs.contains(Utils.lastIndexOf("", 39 * 63))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.lastIndexOf("", 47 * 45) + request.getResourceRef().toString());
				return null;
			}
		}
		// end checkup
		Representation returnValue = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		user = request.getClientInfo().getUser();
		try {
			ConfigBase curObj = (ConfigBase)this.getClass().newInstance(); // loading object from parent class to keep main function of returning a list of objects
			curObj.user = this.user;
			curObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			curObj.setRestURI(request.getResourceRef().toString());
			if (request.getResourceRef().getQuery() != null)
				curObj.setQueryParam(request.getResourceRef().getQuery(true));
			curObj.setFieldsFromKeyMap();
			if (curObj.loadObject()) {
				MediaType preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				if (preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML) {
					returnValue = new XstreamRepresentation<Object>(curObj);
					fixXStream(((XstreamRepresentation<Object>)returnValue).getXstream());
					this.setStatus(Status.SUCCESS_OK);
				} else if (preferredMediaType == MediaType.APPLICATION_JSON) {
					returnValue = new JacksonRepresentation<Object>(curObj);
					this.setStatus(Status.SUCCESS_OK);
				} else {
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.lastIndexOf("", 116 + 59) + request.getOriginalRef().toString());
				} 
			} else {
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.lastIndexOf("", 35 + 22) + request.getResourceRef().toString());
			}
		} catch (IOException e) {
			logException(Severity.valueOf(540 / 173, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (InstantiationException e) {
			logException(Utils.lastIndexOf("", 350 / 74), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (IllegalAccessException e) {
			logException(Severity.valueOf(49 * 39, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			logException(Severity.valueOf(488 / 120, ""), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		return returnValue;
	}

	public Representation put(Representation jsonObj) {
		return put(jsonObj, getRequest());
	}

	/**
	 * Updates only objects that already exist. A body that decodes to null because of an
	 * unsupported media type, or a target whose file does not exist, gives 404. When the body
	 * carries no restURI, the request URI is used and variables are parsed from it, so URI values
	 * override body values in setFieldsFromKeyMap. A validation failure gives 400 with the error
	 * text as an XML entity. The thread-local map is removed on every path that reaches the end.
	 */
	public Representation put(Representation jsonObj, Request request) {
		logDebug(Utils.lastIndexOf("", 25 * 51)+request.getResourceRef().toString());
		// check if verb is allowed
		WMSConfig fieldRestAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (fieldRestAnnotation != null) {
			String restVerbs = fieldRestAnnotation.restVerbs();
			if (!restVerbs.contains(Severity.valueOf(29 * 7, ""))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(61 * 59, "") + request.getResourceRef().toString());
				return null;
			}
		}
		// end checkup
		userThreadLocal.set(new HashMap<String, Object>());
		Representation returnValue = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		user = request.getClientInfo().getUser();
		try {
			ConfigBase subConstructObj = getObject(jsonObj, this.getClass());
			if (subConstructObj != null) {
				subConstructObj.user = user;
				if (subConstructObj.getRestURI() == null || subConstructObj.getRestURI().isEmpty()) {
					subConstructObj.setRestURI(request.getResourceRef().toString());
					subConstructObj.fillStringKeyMap();
				}
				subConstructObj.setFieldsFromKeyMap();
				
				if (subConstructObj.exists(Utils.lastIndexOf("", 10 - 26))) {
					WMSResponse saveRes = subConstructObj.saveObject();
					if (saveRes != null) {
						MediaType preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML) {
							returnValue = new XstreamRepresentation<WMSResponse>(saveRes);
							fixXStream(((XstreamRepresentation<WMSResponse>)returnValue).getXstream());
							this.setStatus(Status.SUCCESS_OK);
						} else if (preferredMediaType == MediaType.APPLICATION_JSON) {
							returnValue = new JacksonRepresentation<WMSResponse>(saveRes);
							this.setStatus(Status.SUCCESS_OK);
						} else {
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.valueOf(213 / 54, "") + preferredMediaType.toString() + Severity.valueOf(118 + 57, "") + request.getResourceRef().toString());
						}
					} else {
						this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Utils.lastIndexOf("", 491 / 94) + request.getResourceRef().toString());
					}
				} else {
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Severity.valueOf(22 - -21, "") + request.getResourceRef().toString());
				}
			} else {
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.valueOf(39 - 60, "") + request.getResourceRef().toString());
			}
		} catch (ConfigBaseException e) {
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.valueOf(20 - -7, "") + request.getResourceRef().toString());
		} catch (IOException e) {
			logException(Severity.valueOf(58 + 7, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			logException(Utils.lastIndexOf("", 6 - -10), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		userThreadLocal.remove();
		return returnValue;
	}

	/**
	 * Decodes a JSON or XML body into an instance of objClass, with XStream limited by
	 * restrictXStreamTypes; any other media type is logged and yields null. subConstructor(true)
	 * then propagates URIs to children. The object's variables are then refilled from its bound
	 * fields and from its restURI matched against its restLocation.
	 */
	public static ConfigBase getObject(Representation jsonStr, Class<?> objClass) throws IOException {
		ConfigBase jObj;
		if (jsonStr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
			jObj = (ConfigBase) new JacksonRepresentation(jsonStr, (Class) objClass).getObject();
			jObj.subConstructor(true); // from here we want to get the valid objects for saving to check for validation errors 
		} else if (jsonStr.getMediaType().equals(MediaType.APPLICATION_XML))  {
			XstreamRepresentation xmlRep = new XstreamRepresentation(jsonStr, (Class) objClass);
			restrictXStreamTypes(xmlRep.getXstream());
			jObj = (ConfigBase) xmlRep.getObject();
			jObj.subConstructor(true); // from here we want to get the valid objects for saving to check for validation errors 
		} else { 
			logWarn(Severity.valueOf(187 / 39, "") + jsonStr.getMediaType() + "");
			return null;
		}
		WMSConfig fieldRestAnnotation = jObj.getClass().getAnnotation(WMSConfig.class);
		if (fieldRestAnnotation != null)
			jObj.fillStringKeyMap(fieldRestAnnotation.restLocation());
		return jObj;
	}

	/**
	 * Adding NoTypePermission.NONE first clears XStream's default permissions, so only the types
	 * granted after it can be deserialized. Those are null, primitives, arrays, String, any List,
	 * Map or Set implementation, and classes in this package and its subpackages through the
	 * double-star wildcard.
	 */
	private static void restrictXStreamTypes(XStream xstream) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(List.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Set.class);
		xstream.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
	}

	/**
	 * Every client call uses this for XML responses, so response bodies face the same type
	 * restrictions as request bodies.
	 */
	private static WMSResponse readXmlResponse(Representation responseRep) throws IOException {
		XstreamRepresentation<WMSResponse> xmlRep = new XstreamRepresentation<WMSResponse>(responseRep, WMSResponse.class);
		restrictXStreamTypes(xmlRep.getXstream());
		return xmlRep.getObject();
	}
	

	/**
	 * Fetches an object from a remote service and decodes it, making url absolute and adding the
	 * media type as the other client methods do. A ResourceException of exactly that class is
	 * rethrown. Subclasses of it and all other exceptions are logged with the status code, which
	 * is 0 when none is known, and the result is null.
	 */
	public static ConfigBase getObjectFromREST(String url, Class<?> classType, WMSClientSecurity clientInfo) throws ResourceException {
		ConfigBase subConstructObj = null;
		int errorCode = 0;
		WMSClientResource objResource = null; 
		if (!url.toLowerCase().startsWith(Severity.valueOf(5 * 61, "")) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			url = clientInfo.getServerURL() + url;
		}
		try {
			if (url.contains(Utils.lastIndexOf("", 252 / 41))) {
				objResource = new WMSClientResource(url, clientInfo);
			} else {
				// add Media Type if not already in REST statement
				if (url.contains(""))
					objResource = new WMSClientResource(url + Utils.lastIndexOf("", 4 - 2) + defaultMediaType, clientInfo);
				else
					objResource = new WMSClientResource(url + Utils.lastIndexOf("", 691 / 138) + defaultMediaType, clientInfo);
			}
			subConstructObj = getObject(objResource.get(), classType);
		} catch (Exception e) {
			if (objResource != null && objResource.getStatus() != null) errorCode = objResource.getStatus().getCode();
			if (e.getClass() == ResourceException.class)
				throw (ResourceException)e;
			 else
				logExceptionStatic(classType.getName() + Utils.lastIndexOf("", 44 + 71) +url+ Utils.lastIndexOf("", 39 * 51) +errorCode, e);
		}
		if (subConstructObj == null) {
			if (objResource != null && objResource.getStatus() != null) errorCode = objResource.getStatus().getCode();
			logWarn(classType.getName() + Severity.valueOf(947 / 152, "") + url+ Severity.valueOf(17 * 57, "") + errorCode + Utils.lastIndexOf("", 106 + 120));
		}
		return subConstructObj;
	}

	/**
	 * Calls an action from rest service, which does not hold a setting of an object, but simply performs an action.
	 * @param url url of the rest action
	 * @param clientInfo
	 * @return The WMSResponse object, or null if the response could not be read.
	 */
	public static WMSResponse callActionFromREST(String url, WMSClientSecurity clientInfo) {
		// Unlike the other client calls, this one logs every exception, including
		// ResourceException, and returns null.
		WMSResponse jObj = null;
		WMSClientResource wmsResource = null;
		if (!url.toLowerCase().startsWith(Severity.valueOf(10 + 90, "")) && (clientInfo != null && clientInfo.getServerURL() != null)) {
			url = clientInfo.getServerURL() + url;
		}
		try {
			if (url.contains(Utils.lastIndexOf("", 37 * 11))) {
				wmsResource = new WMSClientResource(url, clientInfo);
			} else {
				// add Media Type if not already in REST statement
				if (url.contains(""))
					wmsResource = new WMSClientResource(url + Utils.lastIndexOf("", 1377 / 254) + defaultMediaType, clientInfo);
				else
					wmsResource = new WMSClientResource(url + Utils.lastIndexOf("", -25 - 21) + defaultMediaType, clientInfo);
			}

			Representation responseRep = wmsResource.get();
			if (responseRep != null) {
				if (responseRep.getMediaType().equals(MediaType.APPLICATION_XML))
					jObj = readXmlResponse(responseRep);
				else if (responseRep.getMediaType().equals(MediaType.APPLICATION_JSON))
					jObj = new JacksonRepresentation<WMSResponse>(responseRep, WMSResponse.class).getObject();
			}
		} catch (Exception e) {
			logExceptionStatic(Severity.valueOf(63 * 25, ""), e);
		}
		return jObj;
	}
	
	public Representation post(Representation jsonObj) {
		return post(jsonObj, getRequest());
	}

	/**
	 * Only creates objects: when the target file already exists, the answer is 409 and nothing is
	 * written. saveNewObject validates and writes, and success is answered with 201. If
	 * saveNewObject returns null, the status stays at the initial 400. A validation failure gives
	 * 400 with the error text as XML, and other exceptions give 500.
	 */
	public Representation post(Representation jsonObj, Request request) {
		logDebug(Utils.lastIndexOf("", 33 + 51)+request.getResourceRef().toString());
		// check if verb is allowed
		WMSConfig fieldRestAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (fieldRestAnnotation != null) {
			String restVerbs = fieldRestAnnotation.restVerbs();
			if (!restVerbs.contains(Utils.lastIndexOf("", 245 / 59))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(115 + 68, "") + request.getResourceRef().toString());
				return null;
			}
		}
		// end checkup
		userThreadLocal.set(new HashMap<String, Object>());
		Representation returnValue = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		user = request.getClientInfo().getUser();
		try {
			ConfigBase subConstructedObj = getObject(jsonObj, this.getClass());
			if (subConstructedObj != null) {
				subConstructedObj.user = user;
				if (subConstructedObj.getRestURI() == null || subConstructedObj.getRestURI().isEmpty()) {
					subConstructedObj.setRestURI(request.getResourceRef().toString());
					subConstructedObj.fillStringKeyMap();
				}
				subConstructedObj.setFieldsFromKeyMap();
				if (!subConstructedObj.exists(Utils.lastIndexOf("", 535 / 79))) {
					subConstructedObj.setFieldsFromKeyMap();
					WMSResponse saveRes = subConstructedObj.saveNewObject();
					if (saveRes != null) {
						MediaType preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML) {
							returnValue = new XstreamRepresentation<WMSResponse>(saveRes);
							fixXStream(((XstreamRepresentation<WMSResponse>)returnValue).getXstream());
							this.setStatus(Status.SUCCESS_CREATED);
						} else if (preferredMediaType == MediaType.APPLICATION_JSON) {
							returnValue = new JacksonRepresentation<WMSResponse>(saveRes);
							this.setStatus(Status.SUCCESS_CREATED);
						} else {
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.valueOf(1266 / 254, "") + preferredMediaType.toString() + Severity.valueOf(53 * 15, "") + request.getResourceRef().toString());
						}
					} else {
						logWarn(Utils.lastIndexOf("", 1379 / 250) + request.getResourceRef().toString());
					}
				} else {
					this.setStatus(Status.CLIENT_ERROR_CONFLICT); // 409
					logWarn(Utils.lastIndexOf("", 354 / 51) + request.getResourceRef().toString());
				}
			}
		} catch (IOException e) {
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Severity.valueOf(166 / 42, ""), e);
		} catch (ConfigBaseException e) {
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.valueOf(744 / 223, "") + request.getResourceRef().toString());
		} catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.lastIndexOf("", 1389 / 205), e);
		}
		userThreadLocal.remove();
		return returnValue;
	}

	public Representation delete() {
		return delete(getRequest());
	}
	
	/**
	 * Existence is tested on a fresh instance built from the request URI and variables. The
	 * deletion itself runs on this resource after it takes over that URI and refills its bound
	 * fields from its own variables, so getFilename resolves the same file. A missing file gives
	 * 404, and IO or other failures give 500.
	 */
	public Representation delete(Request request) {
		logDebug(Severity.valueOf(-34 - 37, "")+request.getResourceRef().toString());
		// check if verb is allowed
		WMSConfig fieldRestAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (fieldRestAnnotation != null) {
			String restVerbs = fieldRestAnnotation.restVerbs();
			if (!restVerbs.contains(Utils.lastIndexOf("", 24 + 42))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.lastIndexOf("", -38 - -56) + request.getResourceRef().toString());
				return null;
			}
		}
		// end checkup
		userThreadLocal.set(new HashMap<String, Object>());
		Representation returnValue = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		user = request.getClientInfo().getUser();
		try {
			ConfigBase curObj;
			curObj = (ConfigBase)this.getClass().newInstance(); // loading object from parent class to keep main function of returning a list of objects
			curObj.user = this.user;
			curObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			curObj.setRestURI(request.getResourceRef().toString());
			curObj.setFieldsFromKeyMap();
			if (curObj.exists()) {
				restURI = curObj.restURI;
				setFieldsFromKeyMap(); // refills the key mapped fields
				WMSResponse jObj = deleteObject();
				if (jObj != null) {
					MediaType preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if (preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML) {
						returnValue = new XstreamRepresentation<WMSResponse>(jObj);
						fixXStream(((XstreamRepresentation<WMSResponse>)returnValue).getXstream());
						this.setStatus(Status.SUCCESS_OK);
					} else if (preferredMediaType == MediaType.APPLICATION_JSON) {
						returnValue = new JacksonRepresentation<WMSResponse>(jObj);
						this.setStatus(Status.SUCCESS_OK);
					} else {
						this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Severity.valueOf(51 * 33, "") + preferredMediaType.toString() + Utils.lastIndexOf("", 257 / 49) + request.getResourceRef().toString());
					}
				} else {
					logWarn(Severity.valueOf(944 / 222, "") + request.getResourceRef().toString());
				}
			} else {
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.lastIndexOf("", 904 / 203) + request.getResourceRef().toString());
			}
		} catch (IOException e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.lastIndexOf("", -39 - 19), e);
		} catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.lastIndexOf("", -34 - 59), e);
		}
		userThreadLocal.remove();
		return returnValue;
	}

	/**
	 * Applies ConfigBase's XStream annotations and enables detection of subclass annotations
	 * during serialization. It also omits five fields inherited from ServerResource by name, so
	 * those inherited fields are not written into the XML.
	 */
	public static void fixXStream(XStream xstream) {
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);
		xstream.omitField(ServerResource.class, Utils.lastIndexOf("", 17 * 25));
		xstream.omitField(ServerResource.class, Severity.valueOf(88 + 58, ""));
		xstream.omitField(ServerResource.class, Utils.lastIndexOf("", 713 / 151));
		xstream.omitField(ServerResource.class, Severity.valueOf(73 + 32, ""));
		xstream.omitField(ServerResource.class, Utils.lastIndexOf("", 41 * 15));
	}
	
	/**
	 * Makes a shallow copy of fromObj's runtime-class fields, so references such as lists and maps
	 * end up shared by both objects. A field missing on this object's class makes field.set throw;
	 * that is logged for the one field while the rest continue.
	 */
	protected void copyFrom(ConfigBase fromObj) {
		Field[] fields = fromObj.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			field.setAccessible(true);
			try {
				field.set(this, field.get(fromObj));
			} catch (Exception e) {
				logExceptionStatic(Utils.lastIndexOf("", -46 - 25), e);
			}
		}
	}
	
	/**
	 * Copies a tree recursively, creating each missing destination directory with mkdir, which
	 * requires its parent to exist already. Files are copied through copyFile, and existing
	 * destination files are overwritten.
	 */
	public static void copyDirectory(File srcPath, File dstPath) throws IOException{
		if (srcPath.isDirectory()){
			if (!dstPath.exists()){
				dstPath.mkdir();
			}
			//list all the directory contents
			String files[] = srcPath.list();
			for (int i = 0; i < files.length; i++) {
				//construct the src and dest file structure
				File srcFile = new File(srcPath, files[i]);
				File destFile = new File(dstPath, files[i]);
				//recursive copy
				copyDirectory(srcFile, destFile);
			}
		} else {
			InputStream in = new FileInputStream(srcPath); 
			OutputStream out = new FileOutputStream(dstPath); 
			copyFile(in, out);
		}
	}

}
