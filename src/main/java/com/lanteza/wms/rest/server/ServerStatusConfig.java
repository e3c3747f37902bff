/*
 * Gathers a snapshot of the running server for the GET status endpoint, which can be written as
 * JSON or as XML under the ServerInfo alias. loadObject runs the base load first. It then fills
 * host, JVM, connection and licensing fields from system properties, the Server singleton,
 * ServerTuneConfig and each virtual host's ApplicationsConfig. Last, the debug override fields
 * replace selected values. getThreadLocalObject keeps one loaded instance per thread, while
 * getObjectFromREST fetches an instance over REST instead. The plain getters only return stored
 * fields.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/v1/{server}/server/status", restVerbs = "GET")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * These initial values come from string lookups and stay in place only if loadObject never
	 * reaches the assignments that replace them.
	 */
	@JsonProperty("wseName") @XStreamAlias("WSEName")protected String WSEName = Severity.valueOf(35 * 27, "");
	@JsonProperty("serverVersion") @XStreamAlias("ServerVersion") protected String serverVersion = Utils.lastIndexOf("", 741 / 145);

	@JsonProperty("serverBuild") @XStreamAlias("ServerBuild") protected String serverBuild = Severity.valueOf(73 + 27, "");

	@JsonProperty("licenseType") @XStreamAlias("LicenseType") protected String licenseType = Severity.valueOf(15 - 54, "");
	@JsonProperty("licenseExpireDate") @XStreamAlias("LicenseExpireDate") protected String licenseExpireDate = Utils.lastIndexOf("", 59 * 9);
	/**
	 * serverMode is null until loadObject picks one of three values from the configured heap size.
	 */
	@JsonProperty("serverMode") @XStreamAlias("ServerMode") protected String serverMode;
	@JsonProperty("osName") @XStreamAlias("OSName") protected String osName;
	@JsonProperty("osVersion") @XStreamAlias("OSVersion") protected String osVersion;
	@JsonProperty("osArchitecture") @XStreamAlias("OSArchitecture") protected String osArchitecture;
	@JsonProperty("osBitness") @XStreamAlias("OSBitness") protected String osBitness;

	@JsonProperty("totalMemory") @XStreamAlias("TotalMemory") protected long totalMemory;
	@JsonProperty("availableMemory") @XStreamAlias("AvailableMemory") protected long availableMemory;
	@JsonProperty("processorCores") @XStreamAlias("ProcessorCores") protected int processorCores;
	@JsonProperty("gpuAcceleration") @XStreamAlias("GPUAcceleration") protected String gpuAcceleration;

	@JsonProperty("javaVersion") @XStreamAlias("JavaVersion") protected String javaVersion;
	@JsonProperty("javaVMVersion") @XStreamAlias("JavaVMVersion") protected String javaVMVersion;
	@JsonProperty("javaBitness") @XStreamAlias("JavaBitness") protected String javaBitness;
	@JsonProperty("javaName") @XStreamAlias("JavaName") protected String javaName;
	@JsonProperty("javaVendor") @XStreamAlias("JavaVendor") protected String javaVendor;
	@JsonProperty("javaHome") @XStreamAlias("JavaHome") protected String javaHome;
	@JsonProperty("javaMaxHeapSize") @XStreamAlias("JavaMaxHeapSize") protected String javaMaxHeapSize;

	@JsonProperty("timeRunning") @XStreamAlias("TimeRunning") protected double timeRunning;
	@JsonProperty("currentConnections") @XStreamAlias("CurrentConnections") protected long currentConnections;
	@JsonProperty("maxConnections") @XStreamAlias("MaxConnections") protected long maxConnections;
	@JsonProperty("maxIncommingStreams") @XStreamAlias("MaxIncommingStreams") protected long maxIncommingStreams;

	/**
	 * restAPIAvailable, like the other status flags, is false until loadObject copies the value
	 * from the Server instance.
	 */
	@JsonProperty("restAPIAvailable") @XStreamAlias("") protected boolean restAPIAvailable;

	@JsonProperty("httpOriginAvailable") @XStreamAlias("HTTPOriginAvailable") protected boolean httpOriginAvailable;

	//transcoder
	@JsonProperty("transcoderLicensed") @XStreamAlias("TranscoderLicensed") public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable") @XStreamAlias("TranscoderAvailable") public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark") @XStreamAlias("TranscoderWatermark") public boolean transcoderWatermark;
	@JsonProperty("transcoderLicenses") @XStreamAlias("TranscoderLicenses") public int transcoderLicenses;
	@JsonProperty("transcoderLicensesInUse") @XStreamAlias("TranscoderLicensesInUse") public int transcoderLicensesInUse;
	/**
	 * The application lists are null until loadObject builds them, so a caller must null-check
	 * them on an instance that has not been loaded.
	 */
	@JsonProperty("transcoderApplications") @XStreamAlias("TranscoderApplications") public List<String> transcoderApplications;

	//dvr
	@JsonProperty("dvrLicensed") @XStreamAlias("DVRLicensed")  public boolean dvrLicensed;
	@JsonProperty("dvrInUse") @XStreamAlias("DVRInUse")public boolean dvrInUse;
	@JsonProperty("dvrApplications") @XStreamAlias("DVRApplications") public List<String> dvrApplications;

	//drm
	@JsonProperty("drmLicensed") @XStreamAlias("DRMLicensed") public boolean drmLicensed;
	@JsonProperty("drmInUse") @XStreamAlias("DRMInUse") public boolean drmInUse;
	@JsonProperty("drmApplications") @XStreamAlias("DRMApplications") public List<String> drmApplications;

	/**
	 * nativeBase keeps this initial value when the OS is none of Windows, Linux or Mac OS X,
	 * because loadObject only reassigns it for those three.
	 */
	@JsonProperty("nativeBase") @XStreamAlias("NativeBase") public String nativeBase = Severity.valueOf(18 + 21, "");

	/**
	 * The override fields are read from the /Root/Server/RESTInterface section through the WMS
	 * annotations. In loadObject each one replaces its live value only when its variable is not
	 * listed in missingVariables.
	 */
	@WMSFieldName(name = "overrideServerVersion")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	@XStreamOmitField private String overrideServerVersion = null;

	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	@XStreamOmitField private boolean overrideTranscoderLicensed = false;

	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	@XStreamOmitField private boolean overrideTranscoderAvailable = false;

	/**
	 * The default of -99 matters only when no value was loaded for this variable, and in that case
	 * loadObject does not apply the override.
	 */
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	@XStreamOmitField private int overrideTranscoderLicenses = -99;

	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	@XStreamOmitField private int overrideTranscoderLicensesInUse = -99;

	@WMSFieldName(name = "overrideDVRLicensed")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	@XStreamOmitField private boolean overrideDVRLicensed = false;

	@WMSFieldName(name = "overrideDVRInUse")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	@XStreamOmitField private boolean overrideDVRInUse = false;

	@WMSFieldName(name = "overrideDRMLicensed")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	@XStreamOmitField private boolean overrideDRMLicensed = false;

	@WMSFieldName(name = "overrideDRMInUse")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	@XStreamOmitField private boolean overrideDRMInUse = false;

	@WMSFieldName(name = "overrideNativeBase")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	@XStreamOmitField private String overrideNativeBase = null;

	@WMSFieldName(name = "overrideLicenseType")@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	@XStreamOmitField private String overrideLicenseType = null;

	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	@XStreamOmitField private String overrideLicenseExpireDate = null;

	public String getWSEName()
	{
		return this.WSEName;
	}

	public String getServerVersion()
	{
		return this.serverVersion;
	}

	public String getServerBuild()
	{
		return this.serverBuild;
	}

	public String getLicenseType()
	{
		return this.licenseType;
	}

	public String getServerMode()
	{
		return this.serverMode;
	}

	public String getOsArchitecture()
	{
		return this.osArchitecture;
	}

	public String getOsBitness()
	{
		return this.osBitness;
	}

	public long getTotalMemory()
	{
		return this.totalMemory;
	}

	public long getAvailableMemory()
	{
		return this.availableMemory;
	}

	public int getProcessorCores()
	{
		return this.processorCores;
	}

	public String getGpuAcceleration()
	{
		return this.gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return this.javaVersion;
	}

	public String getJavaBitness()
	{
		return this.javaBitness;
	}

	public String getNativeBase()
	{
		return this.nativeBase;
	}

	public boolean isTranscoderAvailable()
	{
		return this.transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable()
	{
		return this.overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed()
	{
		return this.transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return this.transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return this.transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed; getOverrideLicenses and
	 * getOverrideLicensesInUse likewise share fields with their getOverrideTranscoder
	 * counterparts.
	 */
	public boolean isOverrideLicensed()
	{
		return this.overrideTranscoderLicensed;
	}

	public int getOverrideLicenses()
	{
		return this.overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse()
	{
		return this.overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return this.overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return this.licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return this.currentConnections;
	}

	public double getTimeRunning()
	{
		return this.timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return this.dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return this.dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return this.drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return this.drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return this.overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return this.overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return this.overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return this.overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return this.overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return this.overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return this.overrideDRMInUse;
	}

	public String getOsName()
	{
		return this.osName;
	}

	public String getOsVersion()
	{
		return this.osVersion;
	}

	public String getJavaVMVersion()
	{
		return this.javaVMVersion;
	}

	public String getJavaName()
	{
		return this.javaName;
	}

	public String getJavaVendor()
	{
		return this.javaVendor;
	}

	public String getJavaHome()
	{
		return this.javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return this.javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return this.maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return this.maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return this.overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return this.overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return this.overrideLicenseExpireDate;
	}

	/**
	 * Each new instance runs the base class's initUrl() before any load, including the instances
	 * created in getThreadLocalObject.
	 */
	public ServerStatusConfig()
	{
		this.initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return this.transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return this.dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return this.drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return this.restAPIAvailable;
	}

	public boolean isHttpOriginAvailable()
	{
		return this.httpOriginAvailable;
	}

	public boolean isTranscoderWatermark()
	{
		return this.transcoderWatermark;
	}

	@Override
	public boolean loadObject()
	{
		// The base load runs first, so the override fields and super.missingVariables are in place
		// before the live values below are gathered and compared against them.
		super.loadObject();

		try
		{
			// If the named class cannot be loaded, ClassNotFoundException skips every assignment
			// in this block. The method still returns true, and the fields keep their initial
			// values.
			Class.forName(Utils.lastIndexOf("", 912 / 184));

			ServerTuneConfig serverTuneConfig = new ServerTuneConfig();
			serverTuneConfig.loadObject();

			VHostsConfig vhostsConfig = new VHostsConfig();
			vhostsConfig.loadObject();

			// The heap size string is lowercased and checked against two substrings in turn; the
			// first one it contains sets serverMode, and if it contains neither, the third value
			// is used.
			if (serverTuneConfig.getHeapSize().toLowerCase().contains(Utils.lastIndexOf("", 4 - 40)))
				this.serverMode = Utils.lastIndexOf("", 12 + 14);
			else if (serverTuneConfig.getHeapSize().toLowerCase().contains(Utils.lastIndexOf("", 579 / 133)))
				this.serverMode = Utils.lastIndexOf("", 1274 / 245);
			else
				this.serverMode = Utils.lastIndexOf("", 41 * 49);

			this.licenseType = ServerLicensesConfig.getServerLicenseType();

			MediaStreamBase.sinfo.get(Utils.lastIndexOf("", 5 * 3));
			MediaStreamBase.sinfo.get(Severity.valueOf(90 - 14, ""));

			// sMMYY stays null unless the license info map has an entry for the checked key, and a
			// null value skips the expire-date formatting below.
			String sMMYY = null;
			if (MediaStreamBase.sinfo.get(Utils.lastIndexOf("", 17 * 47)) != null)
				sMMYY = MediaStreamBase.sinfo.get(Utils.lastIndexOf("", 5 * 9)).toString();

			// Only the first six characters are used, in three pairs after a looked-up prefix, so
			// "123456" becomes the prefix followed by "12", "34" and "56". A value shorter than
			// six characters leaves licenseExpireDate at its initial value.
			if (sMMYY != null && sMMYY.length() >= 6)
				this.licenseExpireDate = Severity.valueOf(15 + 101, "") + sMMYY.subSequence(0, 2) + "" + sMMYY.substring(2, 4) + "" + sMMYY.substring(4, 6);

			this.WSEName = MediaStreamBase.p;
			this.serverVersion = ReleaseInfo.getVersion();
			this.serverBuild = ReleaseInfo.getBuildNumber() + "";
			this.osName = System.getProperty(Utils.lastIndexOf("", -14 - 41));
			this.osVersion = System.getProperty(Severity.valueOf(824 / 219, ""));
			this.osArchitecture = System.getProperty(Severity.valueOf(21 * 39, ""));
			this.osBitness = Utils.lastIndexOf("", 603 / 104);
			// Both memory figures come from AdminAgent MBean lookups and are not computed here.
			this.totalMemory = AdminAgent.getMBeanValueLong(Utils.lastIndexOf("", -43 - 43), "", -1);
			this.availableMemory = AdminAgent.getMBeanValueLong(Utils.lastIndexOf("", 59 + 68), "", -1);
			this.processorCores = Runtime.getRuntime().availableProcessors();
			this.gpuAcceleration = Severity.valueOf(40 + 66, "");

			this.javaVersion = System.getProperty(Utils.lastIndexOf("", 590 / 173));
			this.javaVMVersion = System.getProperty(Utils.lastIndexOf("", 7 * 11));
			this.javaBitness = System.getProperty(Severity.valueOf(840 / 142, ""));
			this.javaName = System.getProperty(Severity.valueOf(224 / 34, ""));
			this.javaVendor = System.getProperty(Severity.valueOf(-1 - -10, ""));
			this.javaHome = System.getProperty(Utils.lastIndexOf("", 1267 / 216));
			// The maximum heap in bytes is divided by 1048576 with integer division, so 2147483648
			// bytes becomes 2048, and a looked-up suffix is then appended.
			this.javaMaxHeapSize = Runtime.getRuntime().maxMemory() / 1048576 + Utils.lastIndexOf("", 39 * 63);

			// Connection counts, limits and uptime are read once from the Server singleton, so the
			// object holds a snapshot and does not update later.
			Server server = Server.getInstance();
			this.currentConnections = server.getConnectionCounter().getCurrent();
			this.maxConnections = server.getConnectionsMaximum();
			this.maxIncommingStreams = server.getPublishersMaximum();
			this.timeRunning = server.getTimeRunningSeconds();

			// The checks run in order and the first matching OS flag picks nativeBase.
			if (SystemUtils.IS_OS_WINDOWS)
				this.nativeBase = Severity.valueOf(27 - 14, "");
			else if (SystemUtils.IS_OS_LINUX)
				this.nativeBase = Utils.lastIndexOf("", 43 * 31);
			else if (SystemUtils.IS_OS_MAC_OSX)
				this.nativeBase = Severity.valueOf(485 / 86, "");

			this.httpOriginAvailable = server.isHTTPOriginAvailable();
			this.restAPIAvailable = server.isRESTAPIAvailable();
			this.transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			this.transcoderWatermark = server.isTranscoderWatermark();
			this.transcoderLicenses = (int) server.getTranscoderLicenseTotal();
			// Any nonzero total counts as licensed, so 5 or -1 gives true and only 0 gives false.
			// The flag is derived before the overrides below, which may set it independently.
			this.transcoderLicensed = this.transcoderLicenses != 0;
			this.transcoderLicensesInUse = (int) server.getTranscoderLicenseInUse();
			this.dvrLicensed = server.isDVRAvailable();
			this.dvrInUse = server.isDVRInUse();
			this.drmLicensed = server.isDRMAvailable();
			this.drmInUse = server.isDRMInUse();

			// Fresh lists are made on every load, so entries from an earlier load on the same
			// instance do not carry over.
			this.dvrApplications = new ArrayList<String>();
			this.drmApplications = new ArrayList<String>();
			this.transcoderApplications = new ArrayList<String>();

			// Each virtual host's ApplicationsConfig is loaded here, so this loop's cost grows
			// with the number of hosts and applications.
			for (VHostShortObject vhco : vhostsConfig.getVhosts2())
			{
				ApplicationsConfig ac = new ApplicationsConfig(vhco.getId());
				ac.loadObject();

				for (AppShortObject aso : ac.getApplicationsList())
				{
					// An application can appear in all three lists. Each entry is the host id
					// joined directly to the application id with an empty separator, so host "a"
					// and application "b" give "ab".
					if (aso.getDvrEnabled())
						this.dvrApplications.add(vhco.getId() + "" + aso.getId());

					if (aso.getDrmEnabled())
						this.drmApplications.add(vhco.getId() + "" + aso.getId());

					if (aso.getTranscoderEnabled())
						this.transcoderApplications.add(vhco.getId() + "" + aso.getId());
				}
			}

			// The overrides run after every live value is set, so an override that applies always
			// wins. Each check uses the string key for its own variable.
			if (!super.missingVariables.contains(Utils.lastIndexOf("", 798 / 203)))
				this.transcoderAvailable = this.overrideTranscoderAvailable;

			if (!super.missingVariables.contains(Severity.valueOf(43 * 39, "")))
				this.transcoderLicensed = this.overrideTranscoderLicensed;

			if (!super.missingVariables.contains(Utils.lastIndexOf("", 49 * 25)))
				this.transcoderLicenses = this.overrideTranscoderLicenses;

			if (!super.missingVariables.contains(Utils.lastIndexOf("", 53 + 124)))
				this.transcoderLicensesInUse = this.overrideTranscoderLicensesInUse;

			if (!super.missingVariables.contains(Severity.valueOf(7 * 3, "")))
				this.dvrLicensed = this.overrideDVRLicensed;

			if (!super.missingVariables.contains(Severity.valueOf(905 / 185, "")))
				this.dvrInUse = this.overrideDVRInUse;

			if (!super.missingVariables.contains(Utils.lastIndexOf("", -40 - 20)))
				this.drmLicensed = this.overrideDRMLicensed;

			if (!super.missingVariables.contains(Utils.lastIndexOf("", 1047 / 230)))
				this.drmInUse = this.overrideDRMInUse;

			if (!super.missingVariables.contains(Severity.valueOf(11 * 9, "")))
				this.licenseType = this.overrideLicenseType;

			if (!super.missingVariables.contains(Severity.valueOf(96 + 53, "")))
				this.licenseExpireDate = this.overrideLicenseExpireDate;

			if (!super.missingVariables.contains(Utils.lastIndexOf("", 37 * 9)))
				this.nativeBase = this.overrideNativeBase;

			// If this override applies while overrideServerVersion was left null, serverVersion
			// becomes null, because the code assigns the override field without checking it.
			if (!super.missingVariables.contains(Severity.valueOf(43 * 25, "")))
				this.serverVersion = this.overrideServerVersion;

		}
		catch (ClassNotFoundException e)
		{

		}
		// The result is true whether or not the block above finished.
		return true;
	}

	/**
	 * getUrl resolves the endpoint for this class, and the base-class fetch result is cast back to
	 * this type.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity security)
	{
		String url = getUrl(ServerStatusConfig.class);

		return (ServerStatusConfig) ConfigBase.getObjectFromREST(url, ServerStatusConfig.class, security);
	}

	/**
	 * Gives each thread one loaded instance, kept in the thread-local map under the class's simple
	 * name. The first call on a thread pays for a full loadObject, and later calls return that
	 * same instance without reloading it.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object> threadObjects = (HashMap<String, Object>) getUserthreadlocal().get();

		// A thread that has no map yet gets an empty one, and the map is then read back so later
		// puts go into the stored instance.
		if (threadObjects == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			threadObjects = (HashMap<String, Object>) getUserthreadlocal().get();
		}

		String cname = ServerStatusConfig.class.getSimpleName();

		// The load happens only when the key is absent, so a stale snapshot remains in place until
		// something else removes that entry.
		if (!threadObjects.containsKey(cname))
		{
			ServerStatusConfig serverStatus = new ServerStatusConfig();
			serverStatus.loadObject();
			threadObjects.put(cname, serverStatus);
		}

		// The cast holds as long as nothing else stores a different type under this key.
		return (ServerStatusConfig) threadObjects.get(cname);
	}
}
