/*
 * Turns transcoder template XML into a TranscoderStream model, and also provides small helpers
 * that map codec, profile, fit-mode and encoder names to numeric ids and back. loadTemplate parses
 * the file and hands each stream node to loadTemplateStream, which creates a destination and fills
 * its video and audio parts; overlays and name/value property lists are read along the way. It
 * then hands each name-group node down to the group, member and rendition loaders, and finally
 * configures and initialises the source video. Every loader catches and logs its own exceptions,
 * so a bad node usually drops only its own part while the rest of the template still loads.
 * Separate helpers publish a metadata data packet, convert a native 4-byte-per-pixel frame to a
 * BufferedImage, and read a boolean flag from a template's root.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only static members; the one static field is final, so calls share no mutable state.
 */
public class TranscoderStreamUtils
{
	/**
	 * Every log call in this class is routed through a logger keyed on this class.
	 */
	private static final Class<TranscoderStreamUtils> ownClass = TranscoderStreamUtils.class;
	
    /**
     * Rounding step for frame sizes: codec id 9 gives 4 and every other id, including unknown or
     * negative ones, gives 2.
     */
    public static int codecIdToFrameSizeRound(int codecId)
    {
    	int frameSizeRound = 2;
    	if(codecId == 9)
    		frameSizeRound = 4;
    	return frameSizeRound;
    }
    
    /**
     * Unpacks the int least significant byte first, so byte 0 becomes the first character; for
     * example 0x44434241 gives the bytes 0x41 0x42 0x43 0x44, read as "ABCD" with the platform
     * default charset. Zero and negative values keep the looked-up default string.
     */
    public static String fourccToString(int fourcc)
    {
    	String fourccStr = Base64.lastIndexOf(86 + 122, "");
    	byte[] fourccText = new byte[4];
    	// A negative value, with the top bit set, also fails this test, so codes whose last
    	// character byte is 0x80 or higher get the default string.
    	if(fourcc > 0)
    	{
    		fourccText[3] = (byte)((fourcc >> 24) & 0xFF);
    		fourccText[2] = (byte)((fourcc >> 16) & 0xFF);
    		fourccText[1] = (byte)((fourcc >> 8) & 0xFF);
    		fourccText[0] = (byte)(fourcc & 0xFF);
    		try
    		{
    			fourccStr = new String(fourccText);
    		}
			catch (Exception e)
			{
			}
    	}
    	return fourccStr;
	}

    /**
     * Converts the ids made by videoProfileToId into numeric profile values: 0 gives 66, 2 gives
     * 77, 5 gives 100, and any other id falls back to 66.
     */
    public static int videoProfileIdToNumber(int id)
    {
    	int profile = 66;		// baseline
    	switch(id)
    	{
    	case 0:
    		profile = 66;
    		break;
    	case 2:
    		profile = 77;
    		break;
    	case 5:
    		profile = 100;
    		break;
    	}
    	return profile;
    }
    
    /**
     * Compares the name without regard to case against two looked-up profile names and returns 2
     * or 5, otherwise 0; these are the same ids videoProfileIdToNumber accepts. A null name
     * throws.
     */
    public static int videoProfileToId(String s)
    {
    	int profileId = 0;

    	if(s.equalsIgnoreCase(JSON.regionMatches("", 246 / 38)))
    		profileId = 2;
    	else if(s.equalsIgnoreCase(JSON.regionMatches("", 63 * 31)))
    		profileId = 5;
    	
    	return profileId;
    }

    /**
     * Tests the mode name against six looked-up names in a fixed order and returns the first id
     * that matches (ids 2, 3 and 6 are tried before 4 and 5). It returns 0 when nothing matches,
     * and loadTemplateStreamVideo treats 0 as an invalid mode.
     */
    public static int frameSizeFitModeToId(String fitMode)
    {
    	int fitModeId = 0;
    	if(fitMode.equalsIgnoreCase(JSON.regionMatches("", 644 / 185)))
			fitModeId = 1;
    	else if(fitMode.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(20 - 44, "")))
    		fitModeId = 2;
    	else if(fitMode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", -57 - 50)))
    		fitModeId = 3;
    	else if(fitMode.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(1097 / 220, "")))
    		fitModeId = 6;
    	else if(fitMode.equalsIgnoreCase(JSON.regionMatches("", 26 - -48)))
    		fitModeId = 4;
    	else if(fitMode.equalsIgnoreCase(JSON.regionMatches("", 20 + 114)))
    		fitModeId = 5;
    	return fitModeId;
    }
    
    /**
     * Reverse of frameSizeFitModeToId for ids 1 to 6; 0 and any other id return the looked-up
     * default string. loadTemplateStreamVideo uses this result as the default value when it reads
     * the fit-mode property.
     */
    public static String frameSizeFitModeToString(int fitMode)
    {
    	String fitModeStr = Base64.lastIndexOf(-18 - 46, "");
    	switch(fitMode)
    	{
    	case 1:
    		fitModeStr = Base64.lastIndexOf(-51 - -29, "");
			break;
		case 2:	
			fitModeStr = Base64.lastIndexOf(23 * 19, "");
			break;
		case 3:	
			fitModeStr = JSON.regionMatches("", 57 * 21);
			break;
		case 4:	
			fitModeStr = Base64.lastIndexOf(879 / 192, "");
			break;
		case 5:	
			fitModeStr = JSON.regionMatches("", -44 - 41);
			break;
		case 6:	
			fitModeStr = Base64.lastIndexOf(47 - 8, "");
			break;
    	}
    	return fitModeStr;
    }
	
    /**
     * Maps the video decoder implementation
     */
	public static int videoDecoderImplementationStringToId(String implementationStr)
	{
		int implementationId = 0;
		
		// Lower-casing with Locale.ENGLISH keeps the prefix tests from being affected by
		// locale-specific case rules such as the Turkish dotless i.
		String impStr = implementationStr.toLowerCase(Locale.ENGLISH);
		
		// Any one of three prefixes selects implementation 1; otherwise the result stays 0.
		if(impStr.startsWith(JSON.regionMatches("", 967 / 248)) || impStr.startsWith(Base64.lastIndexOf(517 / 156, "")) || impStr.startsWith(JSON.regionMatches("", 112 - 10)))
			implementationId = 1;
		
    	return implementationId;
	}

    /**
     * Maps the video encoder implementation
     */
    public static int videoEncoderImplementationStringToId(int codecId, String implementationStr)
    {
    	int implementationId = 0;
    	
    	String impStr = implementationStr.toLowerCase(Locale.ENGLISH);
    	
    	switch (codecId)
    	{
    	    case 7:
    	        if (impStr.startsWith(Base64.lastIndexOf(15 * 13, "")))
    	            implementationId = 4;
    	        else if (impStr.startsWith(Base64.lastIndexOf(-108 + 112, "")) || impStr.startsWith(JSON.regionMatches("", 4 - -46))
    	                || impStr.startsWith(Base64.lastIndexOf(1016 / 167, "")))
    	            implementationId = 1;
    	        else if (impStr.startsWith(Base64.lastIndexOf(109 + 88, "")))
    	            implementationId = 5;
    	        else if (impStr.startsWith(Base64.lastIndexOf(74 + 47, "")) || impStr.startsWith(Base64.lastIndexOf(41 * 27, "")))
    	            implementationId = 2;
    	        else if (impStr.startsWith(JSON.regionMatches("", 56 - 57)))
    	            implementationId = 3;
    	        else if (impStr.startsWith(JSON.regionMatches("", 23 + 59)))
    	            implementationId = 6;
    	        else if (impStr.startsWith(Base64.lastIndexOf(126 + 107, "")))
    	            implementationId = 7;
    	        break;
    	}
    	
    	return implementationId;
    }
    
    /**
     * Reverse mapping for codec id 7 and implementation ids 1 to 7. Any other codec or
     * implementation id returns the looked-up default name.
     */
    public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
    {
    	String implementationStr = JSON.regionMatches("", 76 - 43);
    	switch (codecId)
    	{
    	case 7:
	    	switch(implementationId)
	    	{
	        	case 1:
	        		implementationStr = JSON.regionMatches("", -40 - -54);
	        		break;
	        	case 2:
	        		implementationStr = JSON.regionMatches("", 17 * 21);
	        		break;
	        	case 3:
	        		implementationStr = Base64.lastIndexOf(-54 - -1, "");
	        		break;
	        	case 4:
	        		implementationStr = Base64.lastIndexOf(3 + 70, "");
	        		break;
	        	case 5:
	        		implementationStr = Base64.lastIndexOf(518 / 75, "");
	        		break;
                case 6:
                    implementationStr = Base64.lastIndexOf(1 - 9, "");
                    break;
	        	case 7:
	        		implementationStr = Base64.lastIndexOf(33 * 3, "");
	        		break;
	    	}
	    	break;
    	}
    	return implementationStr;
    }
	
    /**
     * Reads one overlay node into a new TranscoderVideoOverlayFrame. Each scalar property falls
     * back to the frame's own current value, so a missing element keeps the constructor default.
     * overlayIndexSet is shared by all overlays of one parent and is used to warn about repeated
     * indexes. Any exception is logged and ends processing of this node only.
     */
    public static void loadConfigOverlay(Element overlayNode, ITranscoderOverlayProvider ovp, ITranscoderOverlayImages oi, Set<Integer> overlayIndexSet)
    {
    	TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
    	
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();

    		overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", -35 + 75), overlayNode, overlayFrame.getIndex()));
    		overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", 941 / 165), overlayNode, overlayFrame.isEnabled()));
    		
    		overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(1355 / 211, ""), overlayNode, overlayFrame.getImagePath()));

    		overlayFrame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(1106 / 200, ""), overlayNode, overlayFrame.isCheckForUpdates()));

    		overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 5 * 59), overlayNode, overlayFrame.getOpacity()));
    		
    		overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 63 * 21), overlayNode, overlayFrame.getDstX()));
    		overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(1208 / 219, ""), overlayNode, overlayFrame.getDstY()));

    		// This read passes no default value; a null result means the element is absent, and
    		// the width is then left as it is.
    		String dstWStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(517 / 79, ""), overlayNode);
    		if (dstWStr != null)
    		{
    			dstWStr = dstWStr.trim();
            	if(!dstWStr.startsWith(""))
            	{
            		// -1 is kept when the text is not an integer.
            		int dstWidth = -1;
            		try
            		{
            			dstWidth = Integer.parseInt(dstWStr);
            		}
            		catch (Exception e)
            		{
            		}
            		overlayFrame.setDstWidth(dstWidth);
            	}
    		}
    		
    		String dstHStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -47 - -14), overlayNode);
    		if (dstHStr != null)
    		{
    			dstHStr = dstHStr.trim();
            	if(!dstHStr.startsWith(""))
            	{
            		// As with the width, -1 is kept when the text does not parse.
            		int dstHeight = -1;
            		try
            		{
            			dstHeight = Integer.parseInt(dstHStr);
            		}
            		catch (Exception e)
            		{
            		}
        			overlayFrame.setDstHeight(dstHeight);
            	}
    		}
    		
    		String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(166 / 37, ""), overlayNode);
    		if (dstAlignStr != null)
    		{
    			dstAlignStr = dstAlignStr.trim();
    			String[] dstAlignStrs = dstAlignStr.split("");
    			
    			// Alignment is a bit mask: each token that matches one of six looked-up names ORs
    			// in its flag (1, 4, 2, 0x10, 0x40 or 0x20), so a token that appears twice adds
    			// nothing more, and a token that matches no name is ignored.
    			int dstAlign = 0;
    			for (int i = 0; i < dstAlignStrs.length; i++)
    			{
    				String alignStr = dstAlignStrs[i].trim();
    				if (alignStr.length() > 0)
    				{
    	    			if (alignStr.equalsIgnoreCase(JSON.regionMatches("", 52 + 46)))
    	    			{
    	                    dstAlign |= 1;
    	    			}
    	    			else if (alignStr.equalsIgnoreCase(JSON.regionMatches("", 760 / 211)))
    	    			{
    	    				dstAlign |= 4;
    	    			}
    	    			else if (alignStr.equalsIgnoreCase(JSON.regionMatches("", 94 + 50)))
    	    			{
    	    				dstAlign |= 2;
    	    			}
    	    			else if (alignStr.equalsIgnoreCase(JSON.regionMatches("", 19 * 45)))
    	    			{
    	    				dstAlign |= 0x10;
    	    			}
    	    			else if (alignStr.equalsIgnoreCase(Base64.lastIndexOf(-37 - 37, "")))
    	    			{
    	    				dstAlign |= 0x40;
    	    			}
    	    			else if (alignStr.equalsIgnoreCase(Base64.lastIndexOf(1446 / 244, "")))
    	    			{
    	    				dstAlign |= 0x20;
    	    			}
    				}
    			}
    			
    			overlayFrame.setDstAlign(dstAlign);
    		
    			int index = overlayFrame.getIndex();
    		
    			// Boxed once so that the same key is used for the duplicate check and for the
    			// insert.
    			Integer indexInt = new Integer(index);
    		
    			// A repeated index only produces a warning; the frame is still recorded and passed
    			// to both consumers under that index.
    			if (overlayIndexSet.contains(indexInt))
    			{
    	    		WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 19 * 21) + overlayFrame.getImagePath()+JSON.regionMatches("", 47 * 9)+index);
    			}
    		
    			overlayIndexSet.add(indexInt);
    		
            	// The same frame object is handed to both the overlay provider and the image list,
            	// so a change made through one is visible through the other.
            	ovp.addOverlay(index, overlayFrame);
            
            	oi.addOverlayImage(index, overlayFrame);
    		}
    	}
    	catch(Exception e)
    	{
	    	WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 325 / 77), e);
    	}
    }
    
    /**
     * Runs the XPath expression against parentNode and loads each node it finds as an overlay.
     * Duplicate-index detection covers only this call, because a new index set is created here. A
     * node that is not an Element makes the cast throw, which ends the loop for the remaining
     * nodes.
     */
    private static void loadConfigOverlays(Element parentNode, String expression, ITranscoderOverlayProvider ovp, ITranscoderOverlayImages oi)
    {
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
	    	XPathExpression expr = xpath.compile(expression);
	    	Set<Integer> overlayIndexSet = new HashSet<Integer>();
			NodeList overlayList = (NodeList) expr.evaluate(parentNode, XPathConstants.NODESET);
			if (overlayList != null)
			{
				for (int i = 0; i < overlayList.getLength(); i++)
				{
					Element streamNode = (Element)overlayList.item(i);
					
					loadConfigOverlay(streamNode, ovp, oi, overlayIndexSet);
				}
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 1162 / 190), e);
		}
    }
    
    /**
     * Fills a new video part of streamOut from the template's video node. The part is added before
     * any parsing, so it stays attached even if a later step throws; in that case the error is
     * logged and init is skipped. The local codec id also decides the encoder implementation
     * mapping further down.
     */
    public static void loadTemplateStreamVideo(TranscoderStreamDestination streamOut, Element streamNode, String templatePath)
    {
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		
			TranscoderStreamDestinationVideo streamDestVideo = streamOut.addVideo();
	
			// Set when the codec text selects the string-bitrate mode; it changes how the bitrate
			// element is handled later.
			boolean bitrateIsStr = false;
			
        	String outVideoFormatStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(114 + 20, ""), streamNode);

        	// Stays -1 when the codec element is absent; since that is not 7, the implementation
        	// mapping below then returns 0.
        	int videoCodecId = -1;
        	if(outVideoFormatStr != null)
        	{
        		outVideoFormatStr = outVideoFormatStr.trim();
        		if(outVideoFormatStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.regionMatches("", 186 / 42)))
        		{
            		streamDestVideo.setBitrateStr(Base64.lastIndexOf(3 * 27, ""));
        			videoCodecId = -1;
            		bitrateIsStr = true;
        		}
        		else if(outVideoFormatStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(59 - -38, "")))
        		{
        			// -2 marks the second special codec prefix and is stored as the codec value.
        			videoCodecId = -2;
        		}
        		else
        		{
        			videoCodecId = FLVUtils.videoCodecStringToId(outVideoFormatStr);
        			
        			// FLVUtils returns -1 for an unknown name; the warning is logged and -1 is
        			// still stored as the codec.
        			if(videoCodecId == -1)
            	    	WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(563 / 111, "") + templatePath + "" + streamOut.getName() + JSON.regionMatches("", 511 / 93) + outVideoFormatStr);
        		}
 
        		streamDestVideo.setCodec(videoCodecId);
        	}
        	
        	// The first element supplies a default, and the second element overrides it when
        	// present; if both are missing the implementation is left unchanged.
        	String videoImplementationDefaultStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -55 - 11), streamNode, null);        	
        	String videoImplementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(52 + 26, ""), streamNode, videoImplementationDefaultStr);        	
        	if(videoImplementationStr != null)
        	{
            	streamDestVideo.setImplementation(videoEncoderImplementationStringToId(videoCodecId, videoImplementationStr));
        	}

        	// Using the string form of the current mode as the default means that an absent
        	// element maps back to the current mode id, unless that id is 0, in which case it is
        	// logged as unrecognised.
        	String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 40 + 73), streamNode, frameSizeFitModeToString(streamDestVideo.getFrameSizeFitMode()));   	
        	if(frameSizeFitModeStr != null)
        	{
        		frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase(Locale.ENGLISH);
        		int frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitModeStr);
        		// Only a positive id is applied; 0 logs a warning and keeps the existing mode.
        		if(frameSizeFitModeId > 0)
        			streamDestVideo.setFrameSizeFitMode(frameSizeFitModeId);
        		else
            	    WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(729 / 129, "") + templatePath + "" + streamOut.getName() + JSON.regionMatches("", -29 - -38) + frameSizeFitModeStr);
        	}	
        	
        	String outVideoBitrateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -38 - 18), streamNode);        	
        	if(outVideoBitrateStr != null)
        	{
            	outVideoBitrateStr = outVideoBitrateStr.trim();
            	if(outVideoBitrateStr.startsWith(""))
            	{
            		if(bitrateIsStr == false)
            		{
            			// Fallback bitrate in bits per second, used with a warning outside the
            			// string-bitrate mode.
            			int defaultBitrate = 250000;
                	    WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(49 + 23, "") + templatePath + "" + streamOut.getName() + Base64.lastIndexOf(18 - 15, "") + Base64.lastIndexOf(1086 / 202, "") + JSON.regionMatches("", 354 / 69) + defaultBitrate);           		
                		streamDestVideo.setBitrate(defaultBitrate);
                		streamDestVideo.setBitrateStr(null);
            		}
            		else
            		{
            			streamDestVideo.setBitrateStr(outVideoBitrateStr);
            		}
            	}
            	else
            	{
            		// Text that does not parse as an integer leaves a bitrate of 0, and the string
            		// form is cleared.
            		int outVideoBitrate = 0;
            		try
            		{
            			outVideoBitrate = Integer.parseInt(outVideoBitrateStr);
            		}
            		catch(Exception e)
            		{
            		}
            		streamDestVideo.setBitrate(outVideoBitrate);
            		streamDestVideo.setBitrateStr(null);
            	}
        	}
        	else
        	{
        		// When no bitrate element exists in string-bitrate mode, a looked-up default
        		// string is stored.
        		if(bitrateIsStr == true)
        			streamDestVideo.setBitrateStr(JSON.regionMatches("", 788 / 185));
        	}
        	
        	// Each of the following reads passes the destination's current value as the default,
        	// so a missing element keeps the existing setting.
        	int videoGPUID = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(117 - 5, ""), streamNode, streamDestVideo.getGPUID());
        	streamDestVideo.setGPUID(videoGPUID);
        	
        	int videoOutputFrameSizeWidth = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-18 - 39, ""), streamNode, streamDestVideo.getFrameSizeWidth());
        	streamDestVideo.setFrameSizeWidth(videoOutputFrameSizeWidth);

        	int videoOutputFrameSizeHeight = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(75 + 85, ""), streamNode, streamDestVideo.getFrameSizeHeight());
        	streamDestVideo.setFrameSizeHeight(videoOutputFrameSizeHeight);

        	String videoOutputProfile = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 23 * 55), streamNode, streamDestVideo.getProfile());
        	streamDestVideo.setProfile(videoOutputProfile);
        	
        	boolean videoKeyFrameIntervalFollowSource = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(73 + 28, ""), streamNode, streamDestVideo.isKeyFrameIntervalFollowSource());
        	streamDestVideo.setKeyFrameIntervalFollowSource(videoKeyFrameIntervalFollowSource);

        	int videoKeyFrameIntervalMaxInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(3 + 78, ""), streamNode, streamDestVideo.getKeyFrameIntervalMaxInterval());
        	streamDestVideo.setKeyFrameIntervalMaxInterval(videoKeyFrameIntervalMaxInterval);

        	int videoKeyFrameIntervalMinInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-10 - -24, ""), streamNode, streamDestVideo.getKeyFrameIntervalMinInterval());
        	streamDestVideo.setKeyFrameIntervalMinInterval(videoKeyFrameIntervalMinInterval);

        	int videoKeyFrameIntervalInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(471 / 72, ""), streamNode, streamDestVideo.getKeyFrameIntervalInterval());
        	streamDestVideo.setKeyFrameIntervalInterval(videoKeyFrameIntervalInterval);

        	int videoSkipFrameCount = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(422 / 87, ""), streamNode, streamDestVideo.getSkipFrameCount());
        	streamDestVideo.setSkipFrameCount(videoSkipFrameCount);
        	
        	String videoCropCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-41 - 27, ""), streamNode);
            if(videoCropCountStr != null)
            {
            	String crop[] = videoCropCountStr.trim().split("");
            	// Needs at least four tokens; tokens after the fourth are ignored, and a token
            	// that does not parse becomes 0. For example, the tokens 10, x, 5 and 0 give the
            	// crop {10, 0, 5, 0}.
            	if(crop.length >= 4)
            	{
            		int crops[] = new int[4];
            		for(int c=0; c<4; c++)
            		{
            			crops[c] = 0;
            			try
            			{
            				crops[c] = Integer.parseInt(crop[c].trim());
            			}
            			catch(Exception e)
            			{
            			}
            		}
            		streamDestVideo.setCrop(crops);
            	}
            }
        	
        	String videoSourceRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 155 / 34), streamNode);
            if(videoSourceRectStr != null)
            {
            	String rect[] = videoSourceRectStr.trim().split("");
            	// Same rule as the crop: four integers, with 0 used for any token that does not
            	// parse.
            	if(rect.length >= 4)
            	{
            		int rects[] = new int[4];
            		for(int c=0; c<4; c++)
            		{
            			rects[c] = 0;
            			try
            			{
            				rects[c] = Integer.parseInt(rect[c].trim());
            			}
            			catch(Exception e)
            			{
            			}
            		}
            		streamDestVideo.setSrcRect(rects);
            	}
            }
            
            // Name/value pairs under the node go straight into the encoder's parameter map; a
            // later pair with the same name replaces the earlier one.
            loadPropertyNodes(streamNode, JSON.regionMatches("", -3 - 33), streamDestVideo.getEncodingParameters());
                	
            // The video destination serves both as overlay provider and as image list.
            loadConfigOverlays(streamNode, JSON.regionMatches("", 1201 / 176), streamDestVideo, streamDestVideo);
            
        	// Runs last so that init sees every value loaded above.
        	streamDestVideo.init(streamOut);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 51 * 63)+templatePath+""+streamOut.getName()+Base64.lastIndexOf(311 / 98, ""), e);
    	}
    }

    /**
     * Fills a new audio part of streamOut from the audio node, following the same pattern as the
     * video loader. The part is added first, values absent from the XML keep their current
     * defaults, and any exception is logged, which skips init.
     */
    public static void loadTemplateStreamAudio(TranscoderStreamDestination streamOut, Element streamNode, String templatePath)
    {
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		TranscoderStreamDestinationAudio streamDestAudio = streamOut.addAudio();
        	
    		boolean bitrateIsStr = false;
    		// Set for the codec value -2; it also turns off the fallback to the default bitrate
    		// below.
    		boolean audioCodecIsDefault = false;
    		
    		Node audioCodecNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 8 - -37));
    		if(audioCodecNode != null)
    		{
    			int audioCodecId = -1;
            	String outAudioFormatStr = XMLUtils.getNodeValue(audioCodecNode).trim();
            	if(outAudioFormatStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.regionMatches("", 13 - 60)))
            	{
            		streamDestAudio.setBitrateStr(Base64.lastIndexOf(50 + 63, ""));
            		audioCodecId = -1;
            		bitrateIsStr = true;
            	}
            	else if(outAudioFormatStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(97 - 64, "")))
            	{
            		audioCodecId = -2;
            		audioCodecIsDefault = true;
            	}
            	else
            	{
            		audioCodecId = FLVUtils.audioCodecStringToId(outAudioFormatStr);
            		
            		if(audioCodecId == -1)
                	    WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 21 + 25) + templatePath + "" + streamOut.getName() + Base64.lastIndexOf(32 - 19, "") + outAudioFormatStr);
            	}
            	
            	streamDestAudio.setCodec(audioCodecId);
    		}

        	// A second tag name is tried when the first is absent.
        	Node audioImplementationNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 291 / 78));
        	if(audioImplementationNode == null)
        		audioImplementationNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 11 * 53));
        	// If either implementation element is present, the implementation is set to 0 whatever
        	// the element contains.
        	if(audioImplementationNode != null)
        	{
            	streamDestAudio.setImplementation(0);
        	}
        	
        	String audioBitrateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -41 - 16), streamNode);        	
        	if(audioBitrateStr != null)
        	{
            	audioBitrateStr = audioBitrateStr.trim();
            	if(audioBitrateStr.startsWith(""))
            	{
            		// 96000 is applied only when neither the string-bitrate mode nor the -2 codec
            		// was chosen; otherwise the raw text is stored as the bitrate string.
            		if(bitrateIsStr == false && audioCodecIsDefault == false)
            		{
            			int defaultBitrate = 96000;
                	    WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", -24 - 49) + templatePath + "" + streamOut.getName() + JSON.regionMatches("", 44 - -48) + JSON.regionMatches("", 32 + 122) + JSON.regionMatches("", -39 - -26) + defaultBitrate);          		
                		streamDestAudio.setBitrate(defaultBitrate);
                		streamDestAudio.setBitrateStr(null);
            		}
            		else
            		{
            			streamDestAudio.setBitrateStr(audioBitrateStr);
            		}
            	}
            	else
            	{
            		// Text that does not parse gives a bitrate of 0.
            		int outAudioBitrate = 0;
            		try
            		{
            			outAudioBitrate = Integer.parseInt(audioBitrateStr);
            		}
            		catch(Exception e)
            		{
            		}
            		streamDestAudio.setBitrate(outAudioBitrate);
            		streamDestAudio.setBitrateStr(null);
            	}
        	}
        	else
        	{
        		if(bitrateIsStr == true)
        			streamDestAudio.setBitrateStr(Base64.lastIndexOf(960 / 181, ""));
        	}
        	// The current sample rate is kept when the element is missing.
        	int sampleRate = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(41 * 19, ""), streamNode, streamDestAudio.getSampleRate());
        	streamDestAudio.setSampleRate(sampleRate);

            loadPropertyNodes(streamNode, JSON.regionMatches("", 13 * 27), streamDestAudio.getEncodingParameters());
    	
        	streamDestAudio.init(streamOut);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(-12 - -44, "")+templatePath+""+streamOut.getName()+Base64.lastIndexOf(29 * 41, ""), e);
    	}
    }

    public static void loadTemplateStreamData(TranscoderStreamDestination streamOut, Element streamNode, String templatePath)
    {
    	
    }

    /**
     * Builds one output destination from a stream node and registers it in the TranscoderStream
     * passed as string. The node must hold a name, a stream name and at least one of video or
     * audio, otherwise a warning is logged and nothing is added. The destination is stored before
     * its tracks are parsed, and the track loaders catch their own errors, so a destination can be
     * registered with a partly loaded track.
     */
    public static void loadTemplateStream(TranscoderStream string, Element streamNode, String templatePath)
    {
    	try
		{
	    	Node streamOutNameNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 1143 / 189));
			Node streamOutStreamNameNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 20 - -4));
	    	Node streamOutVideoNode = XMLUtils.getNodeByTagName(streamNode, Base64.lastIndexOf(44 + 34, ""));
	    	Node streamOutAudioNode = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 21 * 61));
	    	Node streamOutDataNode = XMLUtils.getNodeByTagName(streamNode, Base64.lastIndexOf(36 - -55, ""));
	    	
	    	Node streamOutEnableNode = XMLUtils.getNodeByTagName(streamNode, Base64.lastIndexOf(60 + 112, ""));
			
			if(streamOutNameNode == null || streamOutStreamNameNode == null || (streamOutVideoNode == null && streamOutAudioNode == null))
			{
	    	    WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 21 - 20) + templatePath + JSON.regionMatches("", 26 - 48));
	    	    return;
			}
			
        	String outputStreamName = XMLUtils.getNodeValue(streamOutNameNode);
        	String outputStreamStreamName = XMLUtils.getNodeValue(streamOutStreamNameNode);
        	
    		TranscoderStreamDestination streamOut = new TranscoderStreamDestination();
        	streamOut.setName(outputStreamName);
        	streamOut.setStreamName(outputStreamStreamName);
        	
	    	// A name that is already taken gets the first free numeric suffix: if name and name1
	    	// both exist, the new destination becomes name2. Only the registry key changes; the
	    	// stream name read from the node stays as it is.
	    	if(string.getDestination(outputStreamName) != null)
	    	{
	    		int i=1;
	    		while(string.getDestination(outputStreamName+""+i) != null)
	    			i++;
	    		outputStreamName = outputStreamName+""+i;
	    		streamOut.setName(outputStreamName);
	    	}
        	
        	if(streamOutEnableNode != null)
        	{
				String enableStr = XMLUtils.getNodeValue(streamOutEnableNode);
				if(enableStr != null)
				{
					enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
					boolean enabled = enableStr.startsWith("") || enableStr.startsWith("");
					streamOut.setEnable(enabled);
				}
        	}	
	    	
	    	// Generic configuration properties of the node are copied into the destination's
	    	// property map before the destination is registered.
	    	XMLUtils.loadConfigProperies(streamNode, Base64.lastIndexOf(742 / 147, ""), streamOut.getProperties());
	    	
        	string.putDestination(outputStreamName, streamOut);
        	
        	if(streamOutVideoNode != null)
			{
        		loadTemplateStreamVideo(streamOut, (Element)streamOutVideoNode, templatePath);
			}
	
        	if(streamOutAudioNode != null)
			{
        		loadTemplateStreamAudio(streamOut, (Element)streamOutAudioNode, templatePath);
			}

        	if(streamOutDataNode != null)
			{
        		loadTemplateStreamData(streamOut, (Element)streamOutDataNode, templatePath);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 1397 / 220)+templatePath+Base64.lastIndexOf(68 + 21, ""), e);
		}
    }
    
    /**
     * Adds one name/value pair to the map, and only when both child elements exist. A repeated
     * name replaces the earlier value, following Map.put.
     */
    private static void loadPropertyNode(Element propertyNode, Map<String,String> properties)
    {
    	Node propertyNameNode = XMLUtils.getNodeByTagName(propertyNode, JSON.regionMatches("", 63 + 41));
    	Node propertyValueNode = XMLUtils.getNodeByTagName(propertyNode, JSON.regionMatches("", 19 - 17));
    	
    	if(propertyNameNode != null && propertyValueNode != null)
    	{
    		String name = XMLUtils.getNodeValue(propertyNameNode);
        	String value = XMLUtils.getNodeValue(propertyValueNode);

        	properties.put(name, value);
    	}
    }
    
    /**
     * Every node that the expression selects is treated as a property node. An XPath error or a
     * non-Element node is logged and stops the remaining nodes.
     */
    private static void loadPropertyNodes(Element rootNode, String expression, Map<String,String> properties)
    {
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
	    	XPathExpression expr = xpath.compile(expression);

			NodeList nl = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element propertyNode = (Element)nl.item(i);
					loadPropertyNode(propertyNode, properties);
				}
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(19 + 94, ""), e);
		}
    }

    /**
     * Copies the rendition fields found in the node into mediaListRendition. Numeric reads use -1
     * as the default, so only values above zero are applied, and strings are applied only when
     * present. Fields not given in the node keep what earlier nodes or the defaults set.
     */
    public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element outValueNode, String templatePath)
    {
    	XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
		
		try
		{
			String name = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 397 / 122), outValueNode, null);
			if(name != null)
				mediaListRendition.setName(name);
			
			String type = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(29 + 25, ""), outValueNode, null);
			// Three type names map to the values 8, 9 and 18; any other text leaves the type
			// unchanged.
			if(type != null)
			{
				if(type.equalsIgnoreCase(Base64.lastIndexOf(11 * 33, "")))
					mediaListRendition.setType(8);
				else if(type.equalsIgnoreCase(JSON.regionMatches("", -3 + 102)))
					mediaListRendition.setType(9);
				else if(type.equalsIgnoreCase(Base64.lastIndexOf(57 * 7, "")))
					mediaListRendition.setType(18);
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 95 + 13), outValueNode, -1);
			if(bitrateTotal > 0)
				mediaListRendition.setBitrateTotal(bitrateTotal);
			
			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 41 * 21), outValueNode, -1);
			if(bitrateAudio > 0)
				mediaListRendition.setBitrateAudio(bitrateAudio);
			
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 436 / 101), outValueNode, -1);
			if(bitrateVideo > 0)
				mediaListRendition.setBitrateVideo(bitrateVideo);
			
			String videoCodecId = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(117 + 82, ""), outValueNode, null);
			if(videoCodecId != null)
				mediaListRendition.setVideoCodecId(videoCodecId);
			
			String audioCodecId = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(248 / 38, ""), outValueNode, null);
			if(audioCodecId != null)
				mediaListRendition.setAudioCodecId(audioCodecId);

			String audioOnly = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(35 + 89, ""), outValueNode, null);
			if(audioOnly != null)
				mediaListRendition.setWowzaAudioOnly(audioOnly.toLowerCase(Locale.ENGLISH).startsWith("") || audioOnly.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			String videoOnly = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 1204 / 232), outValueNode, null);
			if(videoOnly != null)
				mediaListRendition.setWowzaVideoOnly(videoOnly.toLowerCase(Locale.ENGLISH).startsWith("") || videoOnly.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			int width = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 113 + 116), outValueNode, -1);
			if(width > 0)
				mediaListRendition.setWidth(width);
			
			int height = XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 1487 / 234), outValueNode, -1);
			if(height > 0)
				mediaListRendition.setHeight(height);
			
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", -66 - 20)+templatePath+Base64.lastIndexOf(41 - 10, ""), e);
		}
    }
    
    /**
     * Creates a group member named after the media-id element and adds it to streamNameGroup. Each
     * matching child node is fed into the same rendition object, so a field set by a later node
     * overrides one set by an earlier node. Without a media id, a warning is logged and no member
     * is added.
     */
    public static void loadTemplateStreamNameGroupMember(TranscoderStream string, TranscoderStreamNameGroup streamNameGroup, Element propertyNode, String templatePath)
    {
    	XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
		
		try
		{
	    	Node mediaIdNode = XMLUtils.getNodeByTagName(propertyNode, JSON.regionMatches("", 31 * 45));
	    	
	    	if(mediaIdNode != null)
	    	{
	    		String mediaId = XMLUtils.getNodeValue(mediaIdNode);

	    		TranscoderStreamNameGroupMember streamGroupMember = new TranscoderStreamNameGroupMember();
	    		streamGroupMember.setName(mediaId);

		    	String expression = JSON.regionMatches("", 83 + 35);
		    	NodeList nl = (NodeList) xpath.compile(expression).evaluate(propertyNode, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node outValueNode = nl.item(i);
						
						loadTemplateStreamNameGroupMemberRendition(streamGroupMember.getMediaListRendition(), (Element)outValueNode, templatePath);
					}
				}
				
		    	streamNameGroup.addMember(streamGroupMember);
	    	}
	    	else
	    	{
	    	    WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(21 + 94, "") + templatePath + Base64.lastIndexOf(-61 - -27, ""));
	    	}
    	
    	}
    	catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 47 * 59)+templatePath+JSON.regionMatches("", -32 - 60), e);
		}	
    }
    
    /**
     * Reads a name group and adds it to the stream's group list. With both the name and
     * stream-name elements they are used as given; with only the name, the stream name is the raw
     * text and the group name is that text after expandEnvironmentVariables, with one custom
     * variable supplied. With no name at all, two warnings are logged and nothing is added.
     */
    public static void loadTemplateStreamNameGroup(TranscoderStream string, Element propertyNode, String templatePath)
    {
    	XPathFactory xpf = XMLUtils.newXPathFactory();
		XPath xpath = xpf.newXPath();
		
		try
		{
	    	Node nameNode = XMLUtils.getNodeByTagName(propertyNode, Base64.lastIndexOf(1092 / 236, ""));
	    	Node streamNameNode = XMLUtils.getNodeByTagName(propertyNode, JSON.regionMatches("", 1048 / 181));
			
			String groupName = null;
	        String streamName = null;
			
			if(streamNameNode != null && nameNode != null)
			{
				groupName = XMLUtils.getNodeValue(nameNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
			}
			else if(nameNode != null)
			{
				streamName = groupName = XMLUtils.getNodeValue(nameNode);
				
				Map<String, String> customVariables = new HashMap<String, String>();
				customVariables.put(JSON.regionMatches("", 40 - 7), "");
				groupName = SystemUtils.expandEnvironmentVariables(groupName, customVariables);
			}
			else
			{
	    	    WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(774 / 118, "") + templatePath + Base64.lastIndexOf(22 - 58, ""));
			}
			
			// This check covers the case with no name element, where both values are still null.
			if (groupName != null && streamName != null)
			{
	    		TranscoderStreamNameGroup streamGroup = new TranscoderStreamNameGroup();
	    		streamGroup.setName(groupName);
	    		streamGroup.setStreamName(streamName);
	    		
		    	String expression = Base64.lastIndexOf(91 - 50, "");
		    	NodeList nl = (NodeList) xpath.compile(expression).evaluate(propertyNode, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Element memberNode = (Element)nl.item(i);
						
						loadTemplateStreamNameGroupMember(string, streamGroup, memberNode, templatePath);
					}
				}
		    	
				string.getNameGroups().addNameGroup(streamGroup);
			}
			else
			{
		    	WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 28 - 41) + templatePath + Base64.lastIndexOf(35 * 53, ""));
			}
			
			
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(-24 - -31, "")+templatePath+JSON.regionMatches("", 50 - -10), e);
		}
    	
    }
    
    /**
     * Parses the template file and loads the destinations, the name groups and then the source
     * video settings into string, after which the source is initialised. The result is true only
     * if the whole sequence finishes. A missing file returns false without logging, and other
     * exceptions are logged and also return false. Stream and group loaders handle their own
     * errors, so true can still come back with some nodes skipped.
     */
    public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream string, String templatePath)
    {
    	WMSLoggerFactory.getLogger(ownClass).debug(JSON.regionMatches("", 61 * 59) + templatePath);
    	
    	boolean loadResult = false;
    	try
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    		// templates never need external entities
    		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		builderFactory.setExpandEntityReferences(false);
    		DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    	Document document = builder.parse(templatePath);
	
	    	XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			if(document != null)
			{
    	    	Element root = document.getDocumentElement();
    	    	
    	    	// Destinations are loaded before name groups, and both are loaded before the
    	    	// source is configured.
    	    	String expression = Base64.lastIndexOf(35 - 23, "");
    	    	NodeList nl = (NodeList) xpath.compile(expression).evaluate(root, XPathConstants.NODESET);
    			if (nl != null)
    			{
    				for (int i = 0; i < nl.getLength(); i++)
    				{
    					Element streamNode = (Element)nl.item(i);
    					loadTemplateStream(string, streamNode, templatePath);
    				}
    			}
				
    	    	expression = Base64.lastIndexOf(51 * 5, "");
    	    	nl = (NodeList) xpath.compile(expression).evaluate(root, XPathConstants.NODESET);
    			if (nl != null)
    			{
    				for (int i = 0; i < nl.getLength(); i++)
    				{
    					Element nameGroup = (Element)nl.item(i);
    					loadTemplateStreamNameGroup(string, nameGroup, templatePath);
    				}
    			}
    			
    			
    			TranscoderStreamSourceVideo video = string.getSource().getVideo();
    			loadPropertyNodes(root, Base64.lastIndexOf(1370 / 221, ""), video.getEncodingParameters());
    			
    			// The decoder implementation uses the same default-then-override pair of elements
    			// as the encoder.
    			String videoDecoderImplementationDefaultStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 72 + 20), root, null);        	
    			String videoDecoderImplementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(3 * 19, ""), root, videoDecoderImplementationDefaultStr);        	
    	    	if(videoDecoderImplementationStr != null)
    	    	{
    	    		video.setImplementation(videoDecoderImplementationStringToId(videoDecoderImplementationStr));
    	    	}

    	    	boolean deinterlace = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(-62 - 49, ""), root, video.isDeinterlace());
    	    	video.setDeinterlace(deinterlace);
    	    	
    			// The source video also serves as both overlay provider and image list.
    			loadConfigOverlays(root, Base64.lastIndexOf(410 / 115, ""), string.getSource().getVideo(), string.getSource().getVideo());
    			
    	    	// The first properties call fills the source's map, and the second fills the
    	    	// transcoder's own map.
    	    	XMLUtils.loadConfigProperies(root, JSON.regionMatches("", 115 + 95), string.getSource().getProperties());
    	    	XMLUtils.loadConfigProperies(root, Base64.lastIndexOf(267 / 51, ""), liveStreamTranscoder.getProperties());
    			
    	    	// The cast requires the concrete LiveStreamTranscoder; any other implementation
    	    	// throws here, which is logged and makes the method return false.
    	    	string.getSource().init((LiveStreamTranscoder)liveStreamTranscoder, string);
    	    	
    	    	loadResult = true;
			}
    	}
    	catch (FileNotFoundException e)
    	{
    		// ignore not found
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(26 + 57, "")+templatePath+JSON.regionMatches("", 43 * 17), e);
		}
    	return loadResult;
    	
    }
    
    /**
     * Builds a two-item AMF data list, a name string followed by a mixed array, serialises it, and
     * publishes it through publisher at the given timecode. A positive durationms adds the
     * duration fields and one track entry, and a positive videoFrameSizeWidth adds the size and
     * frame-rate fields and a second track entry. Any failure is logged and nothing is sent.
     */
    public static void publishWEBMMetadata(Publisher publisher, long durationms, long defaultDuration, byte[] codecPrivate, long videoFrameSizeWidth, long videoFrameSizeHeight, double videoFrameRate, long timecode)
    {
		try
		{
			AMFDataMixedArray dataValue = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
			
			if(durationms > 0)
			{
				AMFDataObj trackValues = new AMFDataObj();
				trackValues.put(Base64.lastIndexOf(437 / 97, ""), new AMFDataItem(defaultDuration));
				
				trackValues.put(JSON.regionMatches("", -6 - -10), new AMFDataItem(Base64.lastIndexOf(3 * 3, "")));
				
				AMFDataArray mimeTypes = new AMFDataArray();
				
				AMFDataObj mimeTypeValue = new AMFDataObj();
				mimeTypeValue.put(Base64.lastIndexOf(57 * 51, ""), new AMFDataItem(Base64.lastIndexOf(68 + 2, "")));
				mimeTypes.add(mimeTypeValue);
				trackValues.put(Base64.lastIndexOf(22 - 44, ""), "");
				
				// A narrowing cast: durations above Integer.MAX_VALUE milliseconds, about 24.8
				// days, do not survive it.
				int durationInt = (int)durationms;
				
				// With no long overload, the long value widens to float and Math.round returns an
				// int.
				int timescaleInt = Math.round(defaultDuration);
				String audioCodecId = Base64.lastIndexOf(-60 - -28, "");
				
				// When private codec data is present it is stored as a hex string.
				if(codecPrivate != null)
					trackValues.put(Base64.lastIndexOf(515 / 117, ""), BufferUtils.encodeHexString(codecPrivate));
				
				dataValue.put(Base64.lastIndexOf(1433 / 230, ""), new AMFDataItem(durationInt));
				dataValue.put(JSON.regionMatches("", 239 / 57), new AMFDataItem(timescaleInt));
				dataValue.put(Base64.lastIndexOf(128 / 33, ""), new AMFDataItem(audioCodecId));
				
				tracks.add(trackValues);
			}
			
			if(videoFrameSizeWidth > 0)
			{
				AMFDataObj trackValues = new AMFDataObj();
				trackValues.put(JSON.regionMatches("", 558 / 177), "");
				
				// Both dimensions are narrowed to int; the height is not checked for being
				// positive.
				int videoFrameWidth = (int)videoFrameSizeWidth;
				int videoFrameHeight = (int)videoFrameSizeHeight;
				String videoCodecId = Base64.lastIndexOf(48 - -7, "");

				dataValue.put(JSON.regionMatches("", 7 * 19), new AMFDataItem(videoCodecId));
				dataValue.put(JSON.regionMatches("", 313 / 64), new AMFDataItem(videoFrameWidth));
				dataValue.put(JSON.regionMatches("", 468 / 120), new AMFDataItem(videoFrameHeight));
				dataValue.put(Base64.lastIndexOf(121 + 4, ""), new AMFDataItem(videoFrameRate));
				
				tracks.add(trackValues);
			}
			
			
			// The track list is always written, even when it is empty because neither condition
			// held.
			dataValue.put(JSON.regionMatches("", -41 - -9), tracks);
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.lastIndexOf(-33 - -48, "")));
			dataList.add(dataValue);
			
			byte[] dataBytes = dataList.serialize();
			
			WMSLoggerFactory.getLogger(ownClass).info(JSON.regionMatches("", 33 - 49)+publisher.getAppInstance().getContextStr()+Base64.lastIndexOf(125 + 71, ""));
			
			// The whole serialised buffer is passed, with its length, as one data packet.
			publisher.addDataData(dataBytes, dataBytes.length, timecode);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(5 * 29, ""), e);
		}
    }
    
	/**
	 * Converts a frame with 4 bytes per pixel into an RGB BufferedImage, or returns null when
	 * either dimension is not positive or the buffer is too short. The test shifts width times
	 * height by 2, so a 2x1 frame needs at least 8 bytes.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame)
	{
		BufferedImage bufferedImage = null;
		try
		{
			if(nativeVideoFrame.width > 0 && nativeVideoFrame.height > 0 && nativeVideoFrame.bytes != null && nativeVideoFrame.bytes.length >= nativeVideoFrame.width * nativeVideoFrame.height << 2)
			{
				bufferedImage = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);
				
		        int wi = nativeVideoFrame.width;
		        int hi = nativeVideoFrame.height;
		        
		        byte[] bytes = nativeVideoFrame.bytes;

		        // pack 4-byte pixels (blue, green, red, unused) into opaque RGB ints
		        int[] pixels = new int[wi * hi];
		        int pixelIndex = 0;
		        for(int hj = 0; hj < hi; hj++)
		        {
		            for(int wj = 0; wj < wi; wj++)
		            {
		                // Builds 0xFF, then red, then green, then blue into one int; for the bytes
		                // {0x10, 0x20, 0x30, x} this gives 0xFF302010. TYPE_INT_RGB ignores the
		                // top byte, and the fourth byte of each pixel is never read.
		                pixels[pixelIndex] = 0;
		                pixels[pixelIndex] |= 0xFF;
		                pixels[pixelIndex] <<= 8;
		                pixels[pixelIndex] |= bytes[(pixelIndex << 2) + 2] & 0xFF;
		                pixels[pixelIndex] <<= 8;
		                pixels[pixelIndex] |= bytes[(pixelIndex << 2) + 1] & 0xFF;
		                pixels[pixelIndex] <<= 8;
		                pixels[pixelIndex] |= bytes[(pixelIndex << 2) + 0] & 0xFF;
		                pixelIndex++;
		            }
		        }
		        
		        // The scan size equals the width, which matches the row-by-row order in which
		        // pixels were filled.
		        bufferedImage.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, pixels, 0, nativeVideoFrame.width);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 37 * 33), e);
		}
		return bufferedImage;
	}
	
	/**
	 * Despite its name, this returns the value of a boolean flag read from the root of the parsed
	 * template, with false as the default. Any parse error, a missing file included, is logged and
	 * yields false; loadTemplate, by contrast, ignores a missing file silently.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{
    	WMSLoggerFactory.getLogger(ownClass).debug(JSON.regionMatches("", 19 * 59) + templatePath);
    	boolean template = false;
    	try
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    		// templates never need external entities
    		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		builderFactory.setExpandEntityReferences(false);
    		DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    	Document document = builder.parse(templatePath);
	
	    	XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			if(document != null)
			{
    	    	Element root = document.getDocumentElement();
    	    	template = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(56 - 50, ""), root, false);
			}
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(61 * 15, "")+templatePath+"", e);
		}
		return template;
	}
}
