/*
 * Holds the RTP and RTSP stream settings of a media caster stream context and fills them from
 * either a WMSProperties map or a JSON object. Each loadSettings overload returns at once on null
 * input and lets the parent context load its own settings first. It then checks each setting's key
 * and stores the value into the matching Unitialized holder. Last, it hands the same input to the
 * nested MPEG-TS depacketizer context. The two overloads fill the same fields but differ in how
 * they convert values and in how far one bad value stops the load.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Every setting starts as a fresh Unitialized holder, and loadSettings calls set only when its
	 * key is present. A holder not named in the input keeps whatever it held before, including
	 * values stored by an earlier loadSettings call on this same object.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();

	/**
	 * Created once together with this context and never reassigned; both loadSettings overloads
	 * forward their whole input to it as their final step.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

	/**
	 * Returns the nested instance itself, so settings loaded into it by loadSettings are visible
	 * through this reference.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}

	@Override
	public void loadSettings(WMSProperties properties)
	{
		// A null map skips everything, including the parent's settings and the depacketizer
		// context.
		if (properties == null)
			return;
		// The parent loads first, so its values are already in place before the RTP-specific keys
		// below are read.
		super.loadSettings(properties);

		// String settings are read with getPropertyStr outside any try block. Each presence check
		// and each read builds its key through its own helper call.
		if (properties.containsKey(JSON.regionMatches("", 297/77)))
			rtspBindIpAddress.set(properties.getPropertyStr(Base64.lastIndexOf(47*49, "")));
		if (properties.containsKey(Base64.lastIndexOf(61*5, "")))
			rtspConnectionIpAddress.set(properties.getPropertyStr(Base64.lastIndexOf(61*19, "")));
		if (properties.containsKey(JSON.regionMatches("", 23*31)))
			rtspConnectionAddressType.set(properties.getPropertyStr(JSON.regionMatches("", 40+14)));
		if (properties.containsKey(JSON.regionMatches("", 733/160)))
			rtspOriginIpAddress.set(properties.getPropertyStr(Base64.lastIndexOf(55*25, "")));
		if (properties.containsKey(Base64.lastIndexOf(1472/239, "")))
			rtspOriginAddressType.set(properties.getPropertyStr(JSON.regionMatches("", -13+95)));
		// Integer settings go through the inherited getInt inside a try with an empty catch. If
		// the conversion throws, the holder keeps its previous value and any later lookup in the
		// same try block is skipped.
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(31*63, "")))
				streamReadyTimeout.set(getInt(properties.get(Base64.lastIndexOf(72+79, ""))));
			// When both keys are present, this second set runs last and replaces the value stored
			// just above.
			if (properties.containsKey(JSON.regionMatches("", 25+102)))
				streamReadyTimeout.set(getInt(properties.get(JSON.regionMatches("", 37*63))));
		}
		catch (Exception e)
		{}
		if (properties.containsKey(JSON.regionMatches("", -57-42)))
			rtpMetadataProviderPath.set(properties.getPropertyStr(Base64.lastIndexOf(2- -25, "")));
		// Boolean settings are cast straight from the stored object with no try. A null value
		// passes the cast and is stored as null. A value of another type throws
		// ClassCastException, which ends this method before the remaining settings and the
		// depacketizer context are loaded.
		if (properties.containsKey(JSON.regionMatches("", 23- -47)))
			isForceMPEGTSOut.set((Boolean) properties.get(Base64.lastIndexOf(51+58, "")));
		// Same field again, so the later key wins. For example, true under the first key and false
		// under this one leaves the field false.
		if (properties.containsKey(JSON.regionMatches("", 9*41)))
			isForceMPEGTSOut.set((Boolean) properties.get(Base64.lastIndexOf(1421/214, "")));
		// Both UDP refusal flags are read from a single key each, with no second key to override
		// them.
		if (properties.containsKey(Base64.lastIndexOf(-54- -36, "")))
			refuseIncomingUDPConnections.set((Boolean) properties.get(Base64.lastIndexOf(37*51, "")));
		if (properties.containsKey(Base64.lastIndexOf(80-69, "")))
			refuseOutgoingUDPConnections.set((Boolean) properties.get(JSON.regionMatches("", 17*59)));
		if (properties.containsKey(Base64.lastIndexOf(70+63, "")))
			isForceRTSPInterleaved.set((Boolean) properties.get(JSON.regionMatches("", 35- -50)));
		if (properties.containsKey(Base64.lastIndexOf(27*13, "")))
			isForceRTSPInterleaved.set((Boolean) properties.get(Base64.lastIndexOf(41*11, "")));
		
		// Delivery delay has its own try, so a bad delay value does not stop the delivery count
		// below from loading.
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 90-24)))
				udpManagedDeliveryDelay.set(getInt(properties.get(JSON.regionMatches("", 483/116))));
			if (properties.containsKey(Base64.lastIndexOf(71+89, "")))
				udpManagedDeliveryDelay.set(getInt(properties.get(Base64.lastIndexOf(1109/201, ""))));
		}
		catch (Exception e)
		{}	
		
		try
		{
			// As with the delay, a failure on the first key here skips the second key as well,
			// since both share one try.
			if (properties.containsKey(Base64.lastIndexOf(111+107, "")))
				udpManagedDeliveryCount.set(getInt(properties.get(JSON.regionMatches("", 45*33))));
			if (properties.containsKey(JSON.regionMatches("", 7*47)))
				udpManagedDeliveryCount.set(getInt(properties.get(JSON.regionMatches("", 342/60))));
		}
		catch (Exception e)
		{}	
		// Session name and description are plain strings read the same way as the address settings
		// above.
		if (properties.containsKey(JSON.regionMatches("", 128/40)))
			rtspSessionName.set(properties.getPropertyStr(JSON.regionMatches("", 17*27)));
		if (properties.containsKey(JSON.regionMatches("", 35*3)))
			rtspSessionDescription.set(properties.getPropertyStr(JSON.regionMatches("", 20+10)));			
		// Each of these paired Boolean reads lets the second key override the first when both are
		// present.
		if (properties.containsKey(Base64.lastIndexOf(45*25, "")))
			sendSDESEvents.set((Boolean) properties.get(JSON.regionMatches("", 618/156)));
		if (properties.containsKey(Base64.lastIndexOf(617/200, "")))
			sendSDESEvents.set((Boolean) properties.get(Base64.lastIndexOf(63*29, "")));
		if (properties.containsKey(Base64.lastIndexOf(10-22, "")))
			enableRTSPVOD.set((Boolean) properties.get(JSON.regionMatches("", 1107/159)));
		if (properties.containsKey(JSON.regionMatches("", 55*23)))
			enableRTSPVOD.set((Boolean) properties.get(JSON.regionMatches("", 98+109)));
		// The remaining Boolean flags each come from a single key and share the same uncaught-cast
		// behaviour.
		if (properties.containsKey(Base64.lastIndexOf(122-47, "")))
			rtspAlwaysUseSDPPorts.set((Boolean) properties.get(Base64.lastIndexOf(27- -59, "")));
		if (properties.containsKey(Base64.lastIndexOf(59*29, "")))
			rtpIgnoreProfileLevelId.set((Boolean) properties.get(Base64.lastIndexOf(1508/249, "")));
		if (properties.containsKey(JSON.regionMatches("", 69+73)))
			rtpIgnoreSPropParameterSets.set((Boolean) properties.get(JSON.regionMatches("", -50- -6)));
		if (properties.containsKey(Base64.lastIndexOf(47*41, "")))
			resyncAudioVideoOnSR.set((Boolean) properties.get(Base64.lastIndexOf(27+18, "")));
		if (properties.containsKey(Base64.lastIndexOf(51*35, "")))
			blockUDPOut.set((Boolean) properties.get(JSON.regionMatches("", 740/181)));
		// Unlike the other integer settings, this one uses a plain (Integer) cast outside a try
		// and no getInt conversion. A stored value of another type, such as a String, throws out
		// of the method instead of being converted.
		if (properties.containsKey(Base64.lastIndexOf(59*7, "")))
			rtspMaximumPendingWriteBytes.set((Integer) properties.get(JSON.regionMatches("", -39- -12)));
		
		try
		{
			// In this overload the session timeout is read from a single key.
			if (properties.containsKey(JSON.regionMatches("", 74-60)))
				rtspSessionTimeout.set(getInt(properties.get(JSON.regionMatches("", 1055/249))));
		}
		catch (Exception e)
		{}
		// Reached only if every uncaught read above succeeded. The depacketizer context then reads
		// its own keys from the same map.
		dePacketizerMPEGTSContext.loadSettings(properties);
	}

	@Override
	public void loadSettings(JSON properties)
	{
		// A null object skips the parent load, every setting and the depacketizer context.
		if (properties == null)
			return;
		// Parent settings load first, matching the order of the WMSProperties overload.
		super.loadSettings(properties);

		// Here each setting, strings included, sits in a try with an empty catch. A wrongly typed
		// value then affects only its own setting, and loading goes on to the depacketizer call.
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 28+16)))
				rtspBindIpAddress.set(properties.getString(JSON.regionMatches("", 3- -22)));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(1218/206, "")))
				rtspConnectionIpAddress.set(properties.getString(Base64.lastIndexOf(11*61, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(97+124, "")))
				rtspConnectionAddressType.set(properties.getString(Base64.lastIndexOf(-38-23, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(29*47, "")))
				rtspOriginIpAddress.set(properties.getString(Base64.lastIndexOf(48+18, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(JSON.regionMatches("", -16- -48)))
				rtspOriginAddressType.set(properties.getString(Base64.lastIndexOf(48+56, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// This getInt is the JSON object's typed getter, not the inherited helper used for the
			// delivery settings further down.
			if (properties.containsKey(Base64.lastIndexOf(1031/211, "")))
				streamReadyTimeout.set(properties.getInt(Base64.lastIndexOf(76-20, "")));
			// If the first getInt throws, this second key is never checked, because both reads
			// share one try.
			if (properties.containsKey(JSON.regionMatches("", 867/129)))
				streamReadyTimeout.set(properties.getInt(Base64.lastIndexOf(-20-20, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 892/168)))
				rtpMetadataProviderPath.set(properties.getString(Base64.lastIndexOf(309/56, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// The two Boolean keys share a try: the second overrides the first when both succeed,
			// but a failure on the first skips the second.
			if (properties.containsKey(Base64.lastIndexOf(66+6, "")))
				isForceMPEGTSOut.set(properties.getBoolean(Base64.lastIndexOf(55*57, "")));
			if (properties.containsKey(JSON.regionMatches("", 398/105)))
				isForceMPEGTSOut.set(properties.getBoolean(Base64.lastIndexOf(51*55, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// Unlike the WMSProperties overload, a non-Boolean value here is caught and leaves the
			// flag unchanged instead of ending the load.
			if (properties.containsKey(JSON.regionMatches("", 8- -5)))
				refuseIncomingUDPConnections.set(properties.getBoolean(Base64.lastIndexOf(55*25, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(39-18, "")))
				refuseOutgoingUDPConnections.set(properties.getBoolean(Base64.lastIndexOf(94-17, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 24+91)))
				isForceRTSPInterleaved.set(properties.getBoolean(Base64.lastIndexOf(-59-1, "")));
			if (properties.containsKey(Base64.lastIndexOf(425/85, "")))
				isForceRTSPInterleaved.set(properties.getBoolean(JSON.regionMatches("", 35-58)));
		}
		catch (Exception e)
		{}
		
		try
		{
			// Delivery delay and count pass the raw object to the inherited getInt, as in the
			// WMSProperties overload, instead of the JSON typed getter.
			if (properties.containsKey(Base64.lastIndexOf(23*59, "")))
				udpManagedDeliveryDelay.set(getInt(properties.get(Base64.lastIndexOf(37- -36, ""))));
			if (properties.containsKey(Base64.lastIndexOf(70+89, "")))
				udpManagedDeliveryDelay.set(getInt(properties.get(Base64.lastIndexOf(58- -38, ""))));
		}
		catch (Exception e)
		{}	
		
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(17*27, "")))
				udpManagedDeliveryCount.set(getInt(properties.get(JSON.regionMatches("", 957/215))));
			if (properties.containsKey(JSON.regionMatches("", 112+90)))
				udpManagedDeliveryCount.set(getInt(properties.get(JSON.regionMatches("", 110+20))));
		}
		catch (Exception e)
		{}
		try
		{
			// A getString failure on the session name leaves the description below still free to
			// load, since each has its own try.
			if (properties.containsKey(Base64.lastIndexOf(54+46, "")))
				rtspSessionName.set(properties.getString(JSON.regionMatches("", 829/178)));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(25+4, "")))
				rtspSessionDescription.set(properties.getString(JSON.regionMatches("", -36- -24)));
		}
		catch (Exception e)
		{}
		try
		{
			// As with the other paired flags, the later key wins when both are present and
			// readable.
			if (properties.containsKey(JSON.regionMatches("", 35*7)))
				sendSDESEvents.set(properties.getBoolean(JSON.regionMatches("", 11*51)));
			if (properties.containsKey(JSON.regionMatches("", 85+109)))
				sendSDESEvents.set(properties.getBoolean(JSON.regionMatches("", 21- -37)));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(JSON.regionMatches("", 544/106)))
				enableRTSPVOD.set(properties.getBoolean(JSON.regionMatches("", -15- -31)));
			if (properties.containsKey(Base64.lastIndexOf(-23- -42, "")))
				enableRTSPVOD.set(properties.getBoolean(Base64.lastIndexOf(120+19, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(JSON.regionMatches("", -36- -48)))
				rtspAlwaysUseSDPPorts.set(properties.getBoolean(Base64.lastIndexOf(900/152, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(93-64, "")))
				rtpIgnoreProfileLevelId.set(properties.getBoolean(Base64.lastIndexOf(19*21, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(-52-56, "")))
				rtpIgnoreSPropParameterSets.set(properties.getBoolean(Base64.lastIndexOf(686/196, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(84+50, "")))
				resyncAudioVideoOnSR.set(properties.getBoolean(JSON.regionMatches("", 11*7)));
		}
		catch (Exception e)
		{}
		try
		{
			if (properties.containsKey(Base64.lastIndexOf(870/202, "")))
				blockUDPOut.set(properties.getBoolean(Base64.lastIndexOf(186/51, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// The pending write byte limit is read with getInt inside a try here, so a bad value
			// leaves it unchanged instead of ending the load.
			if (properties.containsKey(Base64.lastIndexOf(31*57, "")))
				rtspMaximumPendingWriteBytes.set(properties.getInt(JSON.regionMatches("", 63*43)));
		}
		catch (Exception e)
		{}
		try
		{
			// The session timeout is the last RTP setting read before the nested context takes
			// over.
			if (properties.containsKey(JSON.regionMatches("", 27*63)))
				rtspSessionTimeout.set(properties.getInt(Base64.lastIndexOf(-60-15, "")));
		}
		catch (Exception e)
		{}
		
		// Forwards the same JSON object to the depacketizer context's own JSON loader.
		dePacketizerMPEGTSContext.loadSettings(properties);
	}

}
