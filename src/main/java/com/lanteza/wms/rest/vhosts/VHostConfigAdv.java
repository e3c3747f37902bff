/*
 * Exposes the advanced settings of one virtual host as a resource at
 * /v1/{server}/vhosts/{vhost}/adv that answers GET and PUT, with each setting bound to an element
 * of VHost.xml. Settings are plain fields, most with a getter and setter. Each is tagged with a
 * section name, a setting name and an XPath under /Root/VHost. The vhost constructor records the
 * host name in the string key map before building the URL. doInit, the Restlet init hook, adds one
 * more key, and getFilename combines the host directory with the XML file name. The static
 * getObjectFromREST overloads build this resource's URL and return the fetched object cast to this
 * type.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * JsonMethod.NONE turns off Jackson's auto-detection of fields and accessors, so none of the
 * getters below are picked up by Jackson. The XStream alias names the root element VhostAdv.
 * WMSConfig holds the URL template, the allowed verbs and the file name.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value="VhostAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/adv", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv {
    /**
     * Excluded from XStream output like every setting field. It stays null when the no-argument
     * constructor is used.
     */
    @XStreamOmitField
    protected String vhost;

    /**
     * Leaves vhost null and registers no key or URL, unlike the one-argument constructor.
     */
    public VHostConfigAdv() {
	}
	
	/**
	 * Stores the host name and then prepares the instance for use against that host.
	 */
	public VHostConfigAdv(final String vhost) {
		this.vhost = vhost;
		// Registers the host name under a key computed by Utils.lastIndexOf, so the key map
		// already holds it when initUrl runs on the next line.
		addToStringKeyMap(Utils.lastIndexOf("apvio", 68 - 13), vhost);
		initUrl();
	}
	
	/**
	 * Runs the base setup first and then sets the list of paths for undocumented properties.
	 */
	@Override
	protected void subConstructor(boolean newFile) {
		super.subConstructor(newFile);
		// Assigned after super.subConstructor, so this fresh list replaces whatever the base call
		// left in the field.
		pathsForUndocumentedProperties = new ArrayList<>();
		// The only entry in the list, a path value produced by Severity.valueOf.
		pathsForUndocumentedProperties.add(Severity.valueOf(1172/211, "*Thg}%]Db}{"));
	}

    
    /**
     * The annotation values for sectionName and name give the setting's group and key, and the
     * XPath gives its exact element in the file. The Java field holds 0 until something assigns
     * it.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="applicationTimeout")
    @WMSXMLVariable(xpath="/Root/VHost/Application/ApplicationTimeout/text()")
    protected int applicationTimeout;

    public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="pingTimeout")
    @WMSXMLVariable(xpath="/Root/VHost/Application/PingTimeout/text()")
    protected int pingTimeout;

    public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="validationFrequency")
    @WMSXMLVariable(xpath="/Root/VHost/Application/ValidationFrequency/text()")
    protected int validationFrequency;

    public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="maximumPendingWriteBytes")
    @WMSXMLVariable(xpath="/Root/VHost/Application/MaximumPendingWriteBytes/text()")
    protected int maximumPendingWriteBytes;

    public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="maximumSetBufferTime")
    @WMSXMLVariable(xpath="/Root/VHost/Application/MaximumSetBufferTime/text()")
    protected int maximumSetBufferTime;

    public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	
    /**
     * Unlike the settings above, this one declares a default through hasDefault and defaultInt,
     * here 30000. The Java field itself still starts at 0.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Application",name="unidentifiedSessionTimeout", hasDefault=true, defaultInt=30000)
    @WMSXMLVariable(xpath="/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
    protected int unidentifiedSessionTimeout;

    /**
     * Starts the NetConnections group. It declares a default of 250 through the annotation.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="idleFrequency", hasDefault=true, defaultInt=250)
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/IdleFrequency/text()")
    protected int idleFrequency;

    public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

    /**
     * The section name is NetConnections, but the XPath goes one level deeper, under
     * SocketConfiguration. The section therefore groups settings without mirroring the XML
     * nesting.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="receiveBufferSize")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
    protected int receiveBufferSize;

    public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="readBufferSize")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
    protected int readBufferSize;

    public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="sendBufferSize")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
    protected int sendBufferSize;

    public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

    /**
     * A boolean setting read from the element's text. A fresh instance holds false until it is
     * assigned.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="keepAlive")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
    protected boolean keepAlive;

    public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

    /**
     * Declares an annotation default and also sets canRemove=true on the XPath. The settings in
     * this group from here to acceptorBackLog carry canRemove, while the three buffer sizes and
     * keepAlive do not.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="trafficClass",hasDefault=true,defaultInt=1234567890)
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()",canRemove=true)
    protected int trafficClass;

    public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="oobInline")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()",canRemove=true)
    protected boolean oobInline;

    public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

    /**
     * Another canRemove setting under SocketConfiguration. Its Java default is 0 before loading.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="soLingerTime")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()",canRemove=true)
    protected int soLingerTime;

    public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="tcpNoDelay")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()",canRemove=true)
    protected boolean tcpNoDelay;

    public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="NetConnections",name="acceptorBackLog")
    @WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()",canRemove=true)
    protected int acceptorBackLog;

	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

    /**
     * The only setting in the HTTPTunnel section. Its element sits directly under
     * /Root/VHost/HTTPTunnel.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPTunnel",name="keepAliveTimeout")
    @WMSXMLVariable(xpath="/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
    protected int keepAliveTimeout;

    public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

    /**
     * Starts the RTPDatagramIncoming group. The _in suffix keeps setting names distinct, because
     * the Outgoing group uses the same element names, such as ReuseAddress.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="reuseAddress_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
    protected boolean reuseAddress_in;

    public boolean isReuseAddress_in() {
		return reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in) {
		this.reuseAddress_in = reuseAddress_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="receiveBufferSize_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
    protected int receiveBufferSize_in;

    public int getReceiveBufferSize_in() {
		return receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in) {
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="sendBufferSize_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
    protected int sendBufferSize_in;

    public int getSendBufferSize_in() {
		return sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in) {
		this.sendBufferSize_in = sendBufferSize_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="multicastTimeout_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
    protected int multicastTimeout_in;

	/**
	 * The accessor for multicastTimeout_in returns the int field as stored.
	 */
	public int isMulticastTimeout_in() {
		return multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in) {
		this.multicastTimeout_in = multicastTimeout_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="datagramMaximumPacketSize_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
    protected int datagramMaximumPacketSize_in;

    public int getDatagramMaximumPacketSize_in() {
		return datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="multicastBindToAddress_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()",canRemove=true)
    protected boolean multicastBindToAddress_in;

    public boolean isMulticastBindToAddress_in() {
		return multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in) {
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

    /**
     * Declared as an int, and marked canRemove like the other multicast and traffic class settings
     * in this group.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="multicastInterfaceAddress_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()",canRemove=true)
    protected int multicastInterfaceAddress_in;

    public int getMulticastInterfaceAddress_in() {
		return multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramIncoming",name="trafficClass_in")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()",canRemove=true)
    protected int trafficClass_in;

    public int getTrafficClass_in() {
		return trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in) {
		this.trafficClass_in = trafficClass_in;
	}

    /**
     * Starts the RTPDatagramOutgoing group. It mirrors the incoming settings element for element
     * under /Root/VHost/RTP/DatagramConfiguration/Outgoing, with an _out suffix on each name.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="reuseAddress_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
    protected boolean reuseAddress_out;

    public boolean isReuseAddress_out() {
		return reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out) {
		this.reuseAddress_out = reuseAddress_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="receiveBufferSize_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
    protected int receiveBufferSize_out;

    public int getReceiveBufferSize_out() {
		return receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out) {
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="sendBufferSize_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
    protected int sendBufferSize_out;

    public int getSendBufferSize_out() {
		return sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out) {
		this.sendBufferSize_out = sendBufferSize_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="multicastTimeout_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
    protected int multicastTimeout_out;

    public int isMulticastTimeout_out() {
		return multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out) {
		this.multicastTimeout_out = multicastTimeout_out;
	}

	/**
	 * The packet size limit for outgoing datagrams. It is not marked canRemove.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="datagramMaximumPacketSize_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
    protected int datagramMaximumPacketSize_out;

    public int getDatagramMaximumPacketSize_out() {
		return datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="multicastBindToAddress_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()",canRemove=true)
    protected boolean multicastBindToAddress_out;

    public boolean isMulticastBindToAddress_out() {
		return multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out) {
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="multicastInterfaceAddress_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()",canRemove=true)
    protected int multicastInterfaceAddress_out;

    public int getMulticastInterfaceAddress_out() {
		return multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing",name="trafficClass_out")
    @WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()",canRemove=true)
    protected int trafficClass_out;

	public int getTrafficClass_out() {
		return trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out) {
		this.trafficClass_out = trafficClass_out;
	}

	/**
	 * Called during Restlet resource initialization. The base initialization runs before this
	 * class adds its own key.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Adds an entry to the string key map through addToStringKeyMapFromRequest, under a key
		// computed by Utils.lastIndexOf.
		addToStringKeyMapFromRequest(Utils.lastIndexOf(")(.17", 49 * 15));
	}
    
    /**
     * Builds the path of the XML file from three parts. With a host directory D and a separator S,
     * the result is D + S + getXMLFilename().
     */
    @Override
    public String getFilename() {
		// Reads a string variable under a key from Severity.valueOf and passes it to
		// VHostsConfig.getVHostDir to get the host's directory.
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.valueOf(811 / 162, "snh{}")));
		// Appends a separator computed by Utils.lastIndexOf, then the XML file name returned by
		// getXMLFilename().
		return vhostDir + Utils.lastIndexOf("=p{{p8", 58 - 40) + getXMLFilename();
    }

    /**
     * Returns the base class result unchanged. No checks specific to these settings are added
     * here.
     */
    @Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Returns the base class validation result unchanged for the given context.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Loading is delegated entirely to the base class, and its boolean result is passed through.
	 */
	@Override
	public boolean loadObject() {
		return super.loadObject();
	}
	
    /**
     * Fetches the advanced settings of one host without query options.
     */
    public static VHostConfigAdv getObjectFromREST(final String vhost, WMSClientSecurity security) {
		// Builds the URL from a key, the host name and this class, then fetches with the given
		// security. The cast throws ClassCastException if the fetched object is another type,
		// while a null result passes through as null.
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(getUrl(Severity.valueOf(36 + 37, "?\"$?9"), vhost, VHostConfigAdv.class), VHostConfigAdv.class, security);
    }
	
    /**
     * Same as the overload above, but it can add a query string to the request URL.
     */
    public static VHostConfigAdv getObjectFromREST(final String vhost, final String options, WMSClientSecurity security) {
    	String url = getUrl(Severity.valueOf(53 * 27, "apvio"), vhost, VHostConfigAdv.class);
        // The query is added only when options is non-null and non-empty. For example, options
        // "a=1" turns url into url + "?a=1", while null or "" leaves url unchanged. options is
        // appended as given, so it must not start with '?'.
        if (options!=null && !options.isEmpty()) {
        	url = url + "?" + options;
        }
		// The cast follows the same rule as the other overload: a null result passes through, and
		// any other type throws ClassCastException.
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, security);
    }

}
