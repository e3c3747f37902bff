/*
 * Holds the DRM settings of one application and carries them between JSON (Jackson, only fields
 * marked @JsonProperty), XML (XStream aliases under DVR) and properties under /Root/Application in
 * Application.xml. Three static Module descriptors are shared by every instance and built once by
 * initModules, which both constructors call. On load, loadXMLNode first copies license type and
 * in-use state from the thread's ServerStatusConfig, then lets the base class read the XML node.
 * On save, saveObject takes vhost and appName from request variables and refreshes the application
 * info cache before the base class writes. isValid adds key-server checks for Verimatrix
 * protection on top of the base checks.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase {

	/**
	 * Has no WMSXMLProperty, so it is not read from Application.xml; loadXMLNode sets it from the
	 * ServerStatusConfig license state.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Also not an XML property; loadXMLNode copies it from ServerStatusConfig.isDrmInUse when that
	 * lookup succeeds.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMUsername;

	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMPassword;

	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

	/**
	 * Defaults to 0, which isValid treats as missing (a port below 1) when Verimatrix Cupertino
	 * protection is on.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;

	/**
	 * Same rule as the Cupertino port: a value below 1 is an error only while
	 * drmVerimatrixProtectSmoothStreaming is true.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;

	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;

	/**
	 * Nested stream-map config with no XML property mapping; nothing in this class creates it, so
	 * it stays null until a deserializer or setBuyDRMStreamMapObject fills it.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

	/**
	 * Like buyDRMStreamMapObject, this stays null unless set from outside this class.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * Static, so one descriptor serves all DRMConfig instances; XStreamOmitField keeps it out of
	 * XML and the JSON settings above keep it out of JSON.
	 */
	@XStreamOmitField
	public static Module drmEZDRMMod = null;

	@XStreamOmitField
	public static Module drmBUYDRMMod = null;

	@XStreamOmitField
	public static Module drmVerimatrixMod = null;

	/**
	 * Each constructor calls initModules so the shared descriptors exist once any DRMConfig has
	 * been built.
	 */
	public DRMConfig() {
		initModules();
	}

	public DRMConfig(String vhost, String appName) {
		// The base constructor takes vhost and appName first; initModules does not depend on them.
		super(vhost, appName);

		initModules();
	}

	/**
	 * @return the licenseType
	 */
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * @param licenseType
	 *            the licenseType to set
	 */
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * @return the inUse
	 */
	public boolean isInUse() {
		return inUse;
	}

	/**
	 * @param inUse
	 *            the inUse to set
	 */
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	/**
	 * @return the drmEZDRMUsername
	 */
	public String getDrmEZDRMUsername() {
		return drmEZDRMUsername;
	}

	/**
	 * @param drmEZDRMUsername
	 *            the drmEZDRMUsername to set
	 */
	public void setDrmEZDRMUsername(String drmEZDRMUsername) {
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	/**
	 * @return the drmEZDRMPassword
	 */
	public String getDrmEZDRMPassword() {
		return drmEZDRMPassword;
	}

	/**
	 * @param drmEZDRMPassword
	 *            the drmEZDRMPassword to set
	 */
	public void setDrmEZDRMPassword(String drmEZDRMPassword) {
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	/**
	 * @return the drmBuyDRMUserKey
	 */
	public String getDrmBuyDRMUserKey() {
		return drmBuyDRMUserKey;
	}

	/**
	 * @param drmBuyDRMUserKey
	 *            the drmBuyDRMUserKey to set
	 */
	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	/**
	 * @return the drmBuyDRMProtectSmoothStreaming
	 */
	public boolean isDrmBuyDRMProtectSmoothStreaming() {
		return drmBuyDRMProtectSmoothStreaming;
	}

	/**
	 * @param drmBuyDRMProtectSmoothStreaming
	 *            the drmBuyDRMProtectSmoothStreaming to set
	 */
	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	/**
	 * @return the drmBuyDRMProtectCupertinoStreaming
	 */
	public boolean isDrmBuyDRMProtectCupertinoStreaming() {
		return drmBuyDRMProtectCupertinoStreaming;
	}

	/**
	 * @param drmBuyDRMProtectCupertinoStreaming
	 *            the drmBuyDRMProtectCupertinoStreaming to set
	 */
	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	/**
	 * @return the drmBuyDRMProtectMpegDashStreaming
	 */
	public boolean isDrmBuyDRMProtectMpegDashStreaming() {
		return drmBuyDRMProtectMpegDashStreaming;
	}

	/**
	 * @param drmBuyDRMProtectMpegDashStreaming
	 *            the drmBuyDRMProtectMpegDashStreaming to set
	 */
	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	/**
	 * @return the buyDRMStreamMapObject
	 */
	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return buyDRMStreamMapObject;
	}

	/**
	 * @param buyDRMStreamMapObject
	 *            the buyDRMStreamMapObject to set
	 */
	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	/**
	 * @return the drmVerimatrixProtectCupertinoStreaming
	 */
	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return drmVerimatrixProtectCupertinoStreaming;
	}

	/**
	 * @param drmVerimatrixProtectCupertinoStreaming
	 *            the drmVerimatrixProtectCupertinoStreaming to set
	 */
	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	/**
	 * @return the drmVerimatrixCupertinoKeyServerIpAddress
	 */
	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	/**
	 * @param drmVerimatrixCupertinoKeyServerIpAddress
	 *            the drmVerimatrixCupertinoKeyServerIpAddress to set
	 */
	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	/**
	 * @return the drmVerimatrixCupertinoKeyServerPort
	 */
	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return drmVerimatrixCupertinoKeyServerPort;
	}

	/**
	 * @param drmVerimatrixCupertinoKeyServerPort
	 *            the drmVerimatrixCupertinoKeyServerPort to set
	 */
	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
		// No range check here; an out-of-range port is only caught later by isValid.
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	/**
	 * @return the drmVerimatrixCupertinoVODPerSessionKeys
	 */
	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	/**
	 * @param drmVerimatrixCupertinoVODPerSessionKeys
	 *            the drmVerimatrixCupertinoVODPerSessionKeys to set
	 */
	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	/**
	 * @return the drmVerimatrixProtectSmoothStreaming
	 */
	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return drmVerimatrixProtectSmoothStreaming;
	}

	/**
	 * @param drmVerimatrixProtectSmoothStreaming
	 *            the drmVerimatrixProtectSmoothStreaming to set
	 */
	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	/**
	 * @return the drmVerimatrixSmoothKeyServerIpAddress
	 */
	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	/**
	 * @param drmVerimatrixSmoothKeyServerIpAddress
	 *            the drmVerimatrixSmoothKeyServerIpAddress to set
	 */
	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	/**
	 * @return the drmVerimatrixSmoothKeyServerPort
	 */
	public int getDrmVerimatrixSmoothKeyServerPort() {
		return drmVerimatrixSmoothKeyServerPort;
	}

	/**
	 * @param drmVerimatrixSmoothKeyServerPort
	 *            the drmVerimatrixSmoothKeyServerPort to set
	 */
	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
		// No range check here either; isValid rejects values below 1 only when Smooth protection
		// is on.
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	/**
	 * @return the verimatrixStreamMapObject
	 */
	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return verimatrixStreamMapObject;
	}

	/**
	 * @param verimatrixStreamMapObject
	 *            the verimatrixStreamMapObject to set
	 */
	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	/**
	 * @return the cupertinoEncryptionAPIBased
	 */
	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	/**
	 * @param cupertinoEncryptionAPIBased
	 *            the cupertinoEncryptionAPIBased to set
	 */
	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Filters the reflected field list the base class works over, dropping any field whose name
	 * has both the excluded prefix and the excluded suffix.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		// getClass() is the runtime class, so a subclass would list its own declared fields, not
		// these; getDeclaredFields also returns static fields such as the Module descriptors.
		List<Field> fields = Arrays.asList(getClass().getDeclaredFields());
		List<Field> rfields = new ArrayList<Field>();

		// skip fields that match both the excluded prefix and suffix
		for (Field field : fields) {
			// By De Morgan a field is kept unless it matches both tests: a name with only the
			// prefix, or only the suffix, still goes into rfields.
			if (!field.getName().startsWith(Severity.valueOf(611 / 92, "")) ||
					!field.getName().endsWith(Utils.lastIndexOf("", 82 - 18))) {
				rfields.add(field);
			}
		}

		// Returns a new array sized to the kept fields, so callers never see the dropped ones.
		return rfields.toArray(new Field[rfields.size()]);
	}

	/**
	 * Builds each of the three descriptors only while its static field is null, so later calls
	 * keep the first instances; all get order 999, and their name, description and class name come
	 * from Utils.lastIndexOf and Severity.valueOf lookups.
	 */
	public static void initModules() {
		if (drmEZDRMMod == null) {
			drmEZDRMMod = new Module();
			drmEZDRMMod.setName(Utils.lastIndexOf("", 32 + 28));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Utils.lastIndexOf("", 110 + 107));
			drmEZDRMMod.setClassName(Severity.valueOf(114 + 9, ""));
		}

		if (drmBUYDRMMod == null) {
			drmBUYDRMMod = new Module();
			drmBUYDRMMod.setName(Utils.lastIndexOf("", -17 - 22));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Utils.lastIndexOf("", 1104 / 226));
			drmBUYDRMMod.setClassName(Severity.valueOf(23 - -51, ""));
		}

		if (drmVerimatrixMod == null) {
			drmVerimatrixMod = new Module();
			drmVerimatrixMod.setName(Severity.valueOf(55 + 81, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Severity.valueOf(65 + 100, ""));
			drmVerimatrixMod.setClassName(Severity.valueOf(19 * 37, ""));
		}
	}

	/**
	 * Starts from the base result, so base errors remain, then adds Verimatrix checks; every check
	 * runs without an early return, so all messages for a request are collected.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);

		// The checks run when no save field list is set, or when that list holds both of the two
		// looked-up entries; a partial save without both skips them.
		if (saveFieldList == null || (saveFieldList.contains(Severity.valueOf(1071 / 161, "")) &&
				saveFieldList.contains(Utils.lastIndexOf("", 29 * 33)))) {
			// Example: Cupertino protection true, address empty, port 0 gives two error messages
			// and a false result; an address with port 8000 passes.
			if (this.drmVerimatrixProtectCupertinoStreaming == true) {
				// A null address and an empty one both count as missing.
				if (this.drmVerimatrixCupertinoKeyServerIpAddress == null
						|| this.drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
					this.addErrorMessage(context, Severity.valueOf(362 / 101, ""),
							"");
					isValid = false;
				}
				if (this.drmVerimatrixCupertinoKeyServerPort < 1) {
					this.addErrorMessage(context, Severity.valueOf(9 * 25, ""),
							"");
					isValid = false;
				}
			}

			// Same pair of checks as the Cupertino block, applied to the Smooth key server address
			// and port.
			if (this.drmVerimatrixProtectSmoothStreaming) {
				if (this.drmVerimatrixSmoothKeyServerIpAddress == null
						|| this.drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
					this.addErrorMessage(context, Severity.valueOf(16 + 32, ""),
							"");
					isValid = false;
				}
				if (this.drmVerimatrixSmoothKeyServerPort < 1) {
					this.addErrorMessage(context, Severity.valueOf(26 - 13, ""),
							"");
					isValid = false;
				}
			}
		}

		return isValid;
	}

	/**
	 * Adds nothing to the base class; returns its answer unchanged.
	 */
	@Override
	public boolean hasWarnings() {
		boolean hasWarnings = super.hasWarnings();

		return hasWarnings;
	}

	/**
	 * Fills vhost and appName from request variables before the cache update, so the cache entry
	 * is keyed by them, then the base class writes the object; a ConfigBaseException from the base
	 * propagates.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		this.vhost = getStringVariable(Utils.lastIndexOf("", 182 / 56));
		this.appName = getStringVariable(Severity.valueOf(106 + 37, ""));
		// The cache receives this object before the base save runs, so it holds these values even
		// if that save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhost, this.appName, this);

		return super.saveObject();
	}

	/**
	 * License fields are filled before the base class reads the XML node; the base load then runs
	 * whether or not the license lookup succeeded.
	 */
	@Override
	public boolean loadXMLNode(Node node, String structure) {
		try {
			// Class.forName acts as a probe: if the named class cannot be loaded, the empty catch
			// below skips the license lookup and licenseType and inUse keep their earlier values.
			java.lang.Class.forName(Utils.lastIndexOf("", 43 - -43));
			// Reads the ServerStatusConfig attached to the current thread, so the result depends
			// on what the calling thread has set there.
			ServerStatusConfig ssc = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its own license type; otherwise a fixed string from
			// Utils.lastIndexOf is used.
			if (ssc.isDrmLicensed()) {
				this.licenseType = ssc.getLicenseType();
			} else {
				this.licenseType = Utils.lastIndexOf("", 15 * 33);
			}
			this.inUse = ssc.isDrmInUse();
		} catch (ClassNotFoundException e) {
		}

		boolean retval;
		// The base class loads the annotated XML properties from node; its result is returned as
		// is.
		retval = super.loadXMLNode(node, structure);

		return retval;
	}

	/**
	 * Builds a URL from the class's REST location template and fetches a DRMConfig with the given
	 * security object; the cast relies on the base fetch returning an instance of the requested
	 * class.
	 */
	public static DRMConfig getObjectFromREST(String server, String vhost, WMSClientSecurity securityObject) {
		HashMap<String, String> vars = new HashMap<String, String>();
		// Only two variables are put in the map, one carrying server and one carrying vhost, each
		// under a key from Utils.lastIndexOf.
		vars.put(Utils.lastIndexOf("", 123 + 107), server);
		vars.put(Utils.lastIndexOf("", 1221 / 194), vhost);
		String url = getUrl(vars, DRMConfig.class);
		return (DRMConfig) getObjectFromREST(url, DRMConfig.class, securityObject);
	}

}
