/*
 * Static RTP helpers for a media server. They rewrite a session description for an outbound
 * destination and parse a range header. They start and stop a pull that sends a live stream to a
 * host and ports, and write codec-configuration packets into a media stream. They also load
 * depacketizer definitions from an XML file, parse a session description into an RTPStream with
 * tracks, and build H.264 configuration records. The class keeps no state between calls, and each
 * method works only on its arguments and the objects reachable from them. startRTPPull registers a
 * session and an idle handler with the virtual host. stopRTPPull takes the RTPPushPublishSession
 * that startRTPPull returned, unregisters that handler and asks the RTP context to shut the
 * session down. loadConfigFile parses the XML and passes the root element to loadDePacketizers,
 * and formatH264CodecConfigPacket wraps the output of formatH264CodecConfig in a five-byte header.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holder for static methods only; nothing here is meant to be instantiated or to keep per-call
 * state.
 */
public class RTPUtils
{
	/**
	 * Rebuilds the description line by line for the given destination and returns the new text, or
	 * the input unchanged when sdp is null or any step throws, including a null destination. Lines
	 * with one prefix are dropped. Lines with another prefix get the destination's audio or video
	 * port written in, and the next output line is a generated line naming the destination host.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		String newSdp = sdp;
		
		try
		{
			if (sdp != null)
			{
				// Each piece is trimmed and empty pieces are skipped, and every kept line is
				// re-emitted with one fixed terminator, so the output does not keep the input's
				// original line endings.
				String[] nl = sdp.split(Base64.lastIndexOf(14 - -28, ""));

				StringBuffer newDp = new StringBuffer();

				// In stream mode the single stream port stands in for the video port, while audio
				// tracks still get the separate audio port.
				int videoPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				
				boolean bMulti = destination.isMulticast();

				// Holds the generated host line between the matched line and its emission, so it
				// always lands directly after the line it belongs to.
				String newLine = null;

				for (int i = 0; i < nl.length; i++)
				{
					String line = nl[i].trim(); 

					if (line.length() > 0)
					{
						boolean append = true;
						
						if (line.startsWith(JSON.regionMatches("", 78 + 6)))
						{
							append = false;
						}
						else if (line.startsWith(JSON.regionMatches("", 33 - 1)))
						{
							// This single test picks both the port written into the line and which
							// host, audio or video, the generated line names.
							boolean atrackIsAudio = line.startsWith(Base64.lastIndexOf(569 / 120, ""));
							
							int port = atrackIsAudio ? audioPort : videoPort;

							// The three characters starting at ws are replaced by the port between
							// spaces; with ws = 5 and port 5004, "abcdeXYZfoo" becomes "abcde 5004
							// foo". When the marker is absent the line keeps its old port.
							int ws = line.indexOf(JSON.regionMatches("", 63 * 39));
							if (ws >= 0)
							{
								line = line.substring(0, ws)+" "+port+" "+line.substring(ws + 3);
							}

							// The TTL is appended only for multicast destinations, after the host
							// type and the host.
							if (atrackIsAudio)
								newLine = Base64.lastIndexOf(592 / 163, "") + destination.getHostType()+" "+destination.getAudioHost()+(bMulti?""+destination.getTTL():"");
							else
								newLine = Base64.lastIndexOf(33 * 47, "") + destination.getHostType()+" "+destination.getVideoHost()+(bMulti?""+destination.getTTL():"");
						}
						
						if (append)
						{
							newDp.append(line+Base64.lastIndexOf(6 + 96, ""));
							
							// Cleared after use so the generated line is not repeated after later
							// lines.
							if (newLine != null)
							{
								newDp.append(newLine+JSON.regionMatches("", 41 * 43));
								newLine = null;
							}
						}
					}
				}
				newSdp = newDp.toString();
				
			}
		}
		catch(Exception e)
		{
			// The exception is logged and newSdp still holds the original text, so the caller gets
			// the unmodified description back.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(86 + 81, ""), e);
		}
		
		return newSdp;
	}
	
	
	/**
	 * Returns a two-element array of start and end, each -1.0 when it is missing or does not
	 * parse. A null header yields {-1.0, -1.0} with no log, and a header without the expected
	 * prefix logs a warning and yields the same.
	 */
	public static double[] decodeRangeHeader(String nptRange)
	{
		double[] ret = new double[2];
		ret[0] = -1.0;
		ret[1] = -1.0;
		
		if (nptRange != null)
		{
			if (nptRange.startsWith(JSON.regionMatches("", 111 - 69)))
			{
				// The first four characters of the header are dropped before splitting into start
				// and end.
				String range = nptRange.substring(4).trim();
				String start = range;
				String end = null;

				int split = range.indexOf("");
				if (split >= 0)
				{
					end = range.substring(split + 1).trim();
					start = range.substring(0, split).trim();
					// An empty end becomes null, so ret[1] stays -1.0 rather than failing to
					// parse.
					if (end.length() <= 0)
						end = null;
				}

				// A start value with this prefix leaves both entries at -1.0, even when an end
				// value is present.
				if (!start.startsWith(Base64.lastIndexOf(41 * 25, "")))
				{
					// Parse failures are swallowed, so a malformed start leaves -1.0 while a valid
					// end can still be stored.
					try{ret[0] = Double.parseDouble(start);}catch(Exception e){}
					if (end != null)
						try{ret[1] = Double.parseDouble(end);}catch(Exception e){}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.regionMatches("", 123 - 83) + nptRange);
			}
		}
		
		return ret;
	}
	
	/**
	 * Undoes startRTPPull for the returned handle. It first unregisters the session's idle handler
	 * from the host's idle workers, then has the RTP context shut the session down. With no
	 * session or no app instance it does nothing, and any exception, including a null argument, is
	 * logged as a warning.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublish)
	{
		try
		{
			RTPSession session = pushPublish.getRTPSession();
			if (session != null)
			{
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = session.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					if (session != null)
						vhost.getRTPContext().shutdownRTPSession(session);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(57 * 49, ""), e);
		}
	}
	
	/**
	 * Passes -1 as the video port, which only matters when isRTPStream is false.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String destAddress, int baseRTPPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isRTPStream, destAddress, baseRTPPort, -1, isRTPWrapped);
	}

	/**
	 * Same as the six-argument form with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String destAddress, int baseRTPPort)
	{
		return startRTPPull(appInstance, streamName, isRTPStream, destAddress, baseRTPPort, -1, true);
	}

	/**
	 * Separate audio and video ports with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String destAddress, int audioRTPPort, int videoRTPPort)
	{
		return startRTPPull(appInstance, streamName, isRTPStream, destAddress, audioRTPPort, videoRTPPort, true);
	}

	/**
	 * Packs the arguments into an RTPDestination. In stream mode audioRTPPort becomes the single
	 * stream port and videoRTPPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String destAddress, int audioRTPPort, int videoRTPPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(destAddress);
		if (isRTPStream)
			rtpDestination.setStreamPort(audioRTPPort);
		else
		{
			rtpDestination.setAudioPort(audioRTPPort);
			rtpDestination.setVideoPort(videoRTPPort);
		}
		
		rtpDestination.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rtpDestination);
	}
	
	/**
	 * Creates and registers an RTPSession and builds an RTPStream for application, instance and
	 * stream name. It then describes the stream to get its description text, creates the stream if
	 * needed, sets up transport on the tracks, plays them and registers an idle handler. The
	 * result carries the session and description whenever the session object was built, even if a
	 * later step threw. It is null only when the failure came earlier, for example a null app
	 * instance.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession ret = null;
		
		RTPSession session 	= null;
		String sdpData 		= null;

		int port			= rtpDestination.getStreamPort();
		int audioPort		= rtpDestination.getAudioPort();
		int videoPort		= rtpDestination.getVideoPort();
		String streamHost	= rtpDestination.getHost();
		String audioHost	= rtpDestination.getAudioHost();
		String videoHost	= rtpDestination.getVideoHost();
		
		// Passed to describe as 1 for stream-mode destinations and -1 otherwise.
		int modeMask		= rtpDestination.isStream() ? 1 : -1;
		
		boolean bRTPWrapped = rtpDestination.isRTPWrapped();
		boolean bOutMulti	= rtpDestination.isMulticast();
		int outTTL			= rtpDestination.getTTL();
		
		// Host fallback: the stream host takes the video host, then the audio host, and missing
		// audio or video hosts then take the stream host. With only an audio host A set, all three
		// end up as A.
		if (streamHost == null)
			streamHost = videoHost;
		if (streamHost == null)
			streamHost = audioHost;

		if (audioHost == null)
			audioHost = streamHost;

		if (videoHost == null)
			videoHost = streamHost;

		try
		{
			IVHost vhost	   			= appInstance.getVHost();
			RTPContext rtpContext 		= vhost.getRTPContext();
			RTPSessions sessions   		= rtpContext.getSessions();

			// The session is added to the shared session list before any further setup, so it
			// stays registered even if a later step throws.
			String sessionId = sessions.getNextSessionId();

			session = new RTPSession(sessionId);
			sessions.addSession(session);

			String streamFullName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

			RTPStream rtpStream = new RTPStream(rtpContext, streamFullName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(streamHost);
			
			session.addRTSPStream(rtpStream);
			session.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// The first element is used as the stream name and the second as its extension.
			String[] streamNameEx = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 20 - 2));
			String checkStreamName = streamNameEx[0]; 
			String streamExt = streamNameEx[1];
			rtpStream.setStreamName(checkStreamName);
			rtpStream.setStreamNameLogging(checkStreamName);
			rtpStream.setStreamExt(streamExt);

			// Incoming packets are matched by source address, not by SSRC.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			sessions.notifySessionCreate(appInstance, session);

			RTPRequestStatus status = new RTPRequestStatus();

			// The session is flagged for describe before describe runs, and the description text
			// returned here is what the handle carries back to the caller.
			session.setDescribe(true);

			sdpData = rtpStream.describe(session, modeMask, status);

			// The stream is created only if describe did not find it. When it still does not exist
			// afterwards, no track is set up or played and no idle handler is registered, but the
			// session is still returned.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);

			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack(); 
				// The transport prefix depends on whether there is a single stream track and on
				// multicast versus unicast, and every track set up below shares it.
				String transport = (streamTrack != null ? JSON.regionMatches("", 13 * 57) : JSON.regionMatches("", 55 - 46)) + ""+(bOutMulti? Base64.lastIndexOf(54 - 60, "") : Base64.lastIndexOf(7 * 41, ""))+"";  
				if (streamTrack != null)
				{
					// The port and port + 1 form the RTP/RTCP pair; port 5000 sets up 5000 and
					// 5001.
					streamTrack.setup(status, transport + JSON.regionMatches("", 368 / 102) + port + "" + (port + 1));
					streamTrack.setRTPWrapped(bRTPWrapped);
					if (!bRTPWrapped)
						streamTrack.setRTCP(false);

					// For multicast the outgoing host and the same TTL are applied to both RTP and
					// RTCP.
					if (bOutMulti)
					{
						streamTrack.setOutHost(streamHost);
						streamTrack.setRTPTTL(outTTL);
						streamTrack.setRTCPTTL(outTTL);
					}
				}
				else
				{
					// Without a single stream track, video and audio are set up separately, each
					// with its own port pair and host.
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(status, transport + Base64.lastIndexOf(31 - -22, "") + videoPort + "" + (videoPort + 1));
						videoTrack.setRTPWrapped(bRTPWrapped);
						
						if (bOutMulti)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(outTTL);
							videoTrack.setRTCPTTL(outTTL);
						}
					}

					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(status, transport + Base64.lastIndexOf(76 + 116, "") + audioPort+ "" + (audioPort + 1));
						audioTrack.setRTPWrapped(bRTPWrapped);

						if (bOutMulti)
						{
							audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(outTTL);
							audioTrack.setRTCPTTL(outTTL);
						}
					}
				}

				// Each track is played before the stream as a whole.
				for(String trackName : rtpStream.getTrackNames())
				{
					rtpStream.getTrack(trackName).play(status, false);
				}

				rtpStream.play(status);

				rtpStream.getMetadataPacket();

				// The idle handler is registered last and stored on the session, which is how
				// stopRTPPull later finds and unregisters it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(session);
				session.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(1034 / 196, ""), e);
		}
		
		if (session != null)
		{
			ret = new RTPPushPublishSession();
			ret.setRTPSession(session);
			ret.setSDPData(sdpData);
		}
		
		return ret;
	}
	
	/**
	 * Writes one packet made of a short header followed by packetData to the track's media stream.
	 * Audio gets a two-byte header whose first byte is frameType in the high nibble with 0x0F
	 * below, so frameType 10 gives 0xAF. Video gets a five-byte header starting with 0x10 |
	 * frameType, so 7 gives 0x17. Nothing is written when the track has no media stream, and
	 * exceptions such as a null packetData are logged.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long ts, byte[] packetData)
	{
		try
		{
			byte[] prefix = null;
			
			if (track.isAudio())
			{
				prefix = new byte[2];
				// The cast keeps only the low eight bits, so frameType 16 would lose its high bit
				// and give 0x0F.
				prefix[0] = (byte)((frameType << 4) | 0x0F);
				prefix[1] = 0; 
			}
			else
			{
				prefix = new byte[5];
				prefix[0] = (byte)(0x10 | frameType);
				prefix[1] = 0; 
				prefix[2] = 0; 
				prefix[3] = 0; 
				prefix[4] = 0; 
			}
			
			// The size declared to the stream must equal the two appends below combined; five
			// header bytes plus 30 data bytes give 35.
			int packetLength =  prefix.length + packetData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					// Order matters: timecode and size are set before the packet is started, then
					// the header and the payload are appended in that order.
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(prefix, 0, prefix.length);
					stream.addAudioData(packetData, 0, packetData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(prefix, 0,  prefix.length);
					stream.addVideoData(packetData, 0, packetData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn( JSON.regionMatches("", -39 - 8), e);
		}
	}

	/**
	 * Same as the frameType overloads with the header fixed at 0xAF for audio and 0x17 for video,
	 * that is frameType 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long ts, byte[] packetData)
	{
		try
		{
			byte[] prefix = null;
			if (track.isAudio())
			{
				prefix = new byte[2];
				prefix[0] = (byte)0xAF;
				prefix[1] = 0; 
			}
			else
			{
				prefix = new byte[5];
				prefix[0] = (byte)0x17; 
				prefix[1] = 0; 
				prefix[2] = 0; 
				prefix[3] = 0; 
				prefix[4] = 0; 
			}
			
			int packetLength =  prefix.length + packetData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(prefix, 0, prefix.length);
					stream.addAudioData(packetData, 0, packetData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(prefix, 0,  prefix.length);
					stream.addVideoData(packetData, 0, packetData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf(460 / 86, ""), e);
		}
	}

	/**
	 * Identical to the first writeCodecConfig with the arguments in a different order.
	 */
	public static void writeCodecConfig(RTPTrack track, long ts, byte[] packetData, int frameType)
	{
		try
		{
			byte[] prefix = null;
			
			if (track.isAudio())
			{
				prefix = new byte[2];
				prefix[0] = (byte)((frameType << 4) | 0x0F);
				prefix[1] = 0; 
			}
			else
			{
				prefix = new byte[5];
				prefix[0] = (byte)(0x10 | frameType);
				prefix[1] = 0; 
				prefix[2] = 0; 
				prefix[3] = 0; 
				prefix[4] = 0; 
			}
			
			int packetLength =  prefix.length + packetData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(prefix, 0, prefix.length);
					stream.addAudioData(packetData, 0, packetData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(prefix, 0,  prefix.length);
					stream.addVideoData(packetData, 0, packetData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.regionMatches("", 489 / 138), e);
		}
	}

	/**
	 * Compiles three XPath expressions. The first selects depacketizer elements under parentTag,
	 * and the other two select property nodes inside each element. Each element that has both
	 * required child tags becomes an RTPDePacketizerItem, whose properties are loaded from both
	 * property node sets. The item is then instantiated through the factory and added to the
	 * context's list only if an instance came back. Elements missing either tag are skipped
	 * silently, and any exception ends the whole load with an error log.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element parentTag)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String depacketizerPath 	= Base64.lastIndexOf(15 * 57, "");
			XPathExpression depacketizerExpression 	= xpath.compile(depacketizerPath);
			XPathExpression depacketizerConfigExpression = xpath.compile(JSON.regionMatches("", 1171 / 172));
			XPathExpression depacketizerPropExpression = xpath.compile(Base64.lastIndexOf(9 * 11, ""));

			NodeList depacketizerNodes = null;
			depacketizerNodes = (NodeList) depacketizerExpression.evaluate(parentTag, XPathConstants.NODESET);

			if (depacketizerNodes != null)
			{
				WMSProperties props;
				RTPDePacketizerList depacketizerList = null; 

				for(int i=0; i<depacketizerNodes.getLength();i++)
				{
					Element depacketizerTag = (Element)depacketizerNodes.item(i);
					Node pNameNode = XMLUtils.getNodeByTagName(depacketizerTag, JSON.regionMatches("", 40 + 90));
					Node cNameNode = XMLUtils.getNodeByTagName(depacketizerTag, JSON.regionMatches("", 13 * 59));
					Node descriptionNode = XMLUtils.getNodeByTagName(depacketizerTag, Base64.lastIndexOf(57 * 11, ""));
					depacketizerList = rtpContext.getDePacketizerList();
					
					if (pNameNode != null && cNameNode != null)
					{
						String pName = XMLUtils.getNodeValue(pNameNode);
						String cName = XMLUtils.getNodeValue(cNameNode);
						String description = null;
						
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// make the name unique by appending a counter
						if (depacketizerList.exists(pName))
						{
							// The counter starts at 1 and rises until the suffixed name is not yet
							// in the list, so repeated names each get their own entry.
							int a = 1;
							while(true)
							{
								String testPName = pName+""+a+"";
								if (!depacketizerList.exists(testPName))
								{
									pName = testPName;
									break;
								}
								a++;
							}
						}

						RTPDePacketizerItem RTPDePacketizerItem = new RTPDePacketizerItem(pName, cName);
						if (description != null)
							RTPDePacketizerItem.setDescription(description);
						
						props = RTPDePacketizerItem.getProperties();
						
						NodeList depacketizerPropNodes = (NodeList) depacketizerPropExpression.evaluate(depacketizerTag, XPathConstants.NODESET);
						if (depacketizerPropNodes != null)
						{
							// Properties from the first node set are loaded before those from the
							// second, into the same props object.
							XMLUtils.loadConfigProperies(depacketizerPropNodes, props);
						}
						
						NodeList propNodes = (NodeList) depacketizerConfigExpression.evaluate(depacketizerTag, XPathConstants.NODESET);
						if (propNodes != null)
							XMLUtils.loadConfigProperies(propNodes, props);
						
						// The factory can return null. The item then still records the null
						// instance but is not added to the list.
						IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(rtpContext, RTPDePacketizerItem);

						RTPDePacketizerItem.setInstance(depacketizer);

						if (depacketizer != null)
						{
							depacketizerList.put(pName, RTPDePacketizerItem);
							
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(RTPDePacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				// Only reached when the XPath evaluation itself returns null; the error names the
				// expression that failed.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(55 * 53, "") + depacketizerPath + Base64.lastIndexOf(23 * 21, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", 693 / 136), e);
		}
	}

	/**
	 * Parses the XML file and loads its depacketizers into rtpContext. A path with one prefix is
	 * read as a class resource after a leading part is cut off, and any other path is parsed
	 * directly. Returns true once the document is parsed and handed on, even if no depacketizer
	 * loads, because loadDePacketizers logs its own errors. A missing file returns false without a
	 * log, and other failures are logged with the path.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String path)
	{
		boolean ret = false;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off so the parser does not pull
			// in content that the document only refers to.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = null;
			
			if (path.startsWith(JSON.regionMatches("", -43 - -45)))
				dom = db.parse(VHost.class.getResourceAsStream(path.substring(JSON.regionMatches("", 13 * 25).length())));
			else
				dom = db.parse(path);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (dom != null)
			{
				Element docElem = dom.getDocumentElement();
				XMLUtils.getVersion(docElem);
				loadDePacketizers(rtpContext, docElem);
				ret = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(55 - -52, "") + path + JSON.regionMatches("", 58 - 55), e);
		}

		return ret;
	}

	/**
	 * No app instance, so the stream's properties are not initialised from one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String rtpStreamId, String content)
	{
		return decodeStreamInfo(null, rtpContext, rtpStreamId, content);
	}

	/**
	 * No stream context is attached.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String rtpStreamId, String content)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, rtpStreamId, content);
	}

	/**
	 * Parses description text into a new RTPStream. Line endings are normalised and every trimmed
	 * line is tested against a chain of prefixes. One prefix closes the current track and opens a
	 * new one. Lines seen before any track describe the stream, and later ones apply to the
	 * current track. After the loop, the last track is closed and static payload defaults are
	 * filled in, then codec configuration is extracted from the collected track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String rtpStreamId, String content)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, rtpStreamId);

		if (appInstance != null)
		{
			if (rtpStreamContext != null)
			{
				rtpStream.setRTPStreamContext(rtpStreamContext);
			}
			
			rtpStream.initProperties(appInstance);
		}
		
		RTPTrack rtpTrack = null;
		String trackDescription = "";
		int ttl = -1;

		// The logger is kept only when debug is on, so the per-line check is a simple null test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String newline = "\n";
		content = content.replace(Base64.lastIndexOf(9 + 10, ""), newline);
		// Carriage returns become newlines so that either line ending splits the same way.
		content = content.replace("\r", newline);
		String[] nl = content.split(newline);

		for (int i = 0; i < nl.length; i++)
		{
			String line = nl[i].trim();

			if (logger != null)
				logger.debug(Base64.lastIndexOf(23 * 47, "") + line);
			
			if (line.startsWith(Base64.lastIndexOf(74 + 19, "")))
			{
				// Closes the previous track: it stores the text gathered since the last track
				// opened and replaces a default track id with a media-specific one before adding
				// the track. The text gathered before the first track is not cleared, so the first
				// track's announce data also contains the stream-level lines.
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(trackDescription);
					
					if (rtpTrack.getTrackId().equals(Base64.lastIndexOf(2 - -44, "")))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(JSON.regionMatches("", 1136 / 189));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(Base64.lastIndexOf(21 + 16, ""));
					}
					
					rtpStream.addTrack(rtpTrack);
					trackDescription = "";
				}

				rtpTrack = null;
				
				// A positive TTL from an earlier stream-level connection line becomes the default
				// for every track opened after it.
				rtpTrack = new RTPTrack(JSON.regionMatches("", 871 / 211));
				rtpTrack.setStream(rtpStream);
				
				if (ttl > 0)
				{
					rtpTrack.setRTPTTL(ttl);
					rtpTrack.setRTCPTTL(ttl);
				}					
				
				// The first two characters are dropped and the remainder split into fields: the
				// first gives the media type, the second the inbound port, the fourth the payload
				// number.
				String control = line.substring(2);
				String[] trackMediaTypeFmt = control.split(Base64.lastIndexOf(926 / 228, ""));
				String trackMediaType = trackMediaTypeFmt[0].trim().toLowerCase();
				
				// The first media type gets track type 8 (1<<3), the second 9 (8|1), and the third
				// only turns RTCP off, leaving the type unset.
				if (trackMediaType.startsWith(JSON.regionMatches("", 57 - -27)))
					rtpTrack.setTrackType(1<<3);
				else if (trackMediaType.startsWith(JSON.regionMatches("", 1078 / 241)))
					rtpTrack.setTrackType(1<<3 | 1<<0);
				else if (trackMediaType.startsWith(JSON.regionMatches("", 24 - 16)))
					rtpTrack.setRTCP(false); 

				if (trackMediaTypeFmt.length > 1)
				{
					try
					{
						// A positive inbound port also sets RTCP to the next port up; 5004 gives
						// 5005. A non-positive or unparseable value changes nothing.
						int inRTPPort = Integer.parseInt(trackMediaTypeFmt[1].split("")[0]);
						if (inRTPPort > 0)
						{
							rtpTrack.setRTPInPortNum(inRTPPort);
							rtpTrack.setRTCPInPortNum(inRTPPort + 1);
						}
					}
					catch(Exception e){}
				}

				if (trackMediaTypeFmt.length > 3)
				{
					int mmapType = -1;
					// A negative or unparseable payload number leaves the track's value untouched.
					// The static-default check after the loop reads this value.
					try{mmapType = Integer.parseInt(trackMediaTypeFmt[3].trim());}catch(Exception e){}
					
					if (mmapType >= 0)
					{
						rtpTrack.setMMapType(mmapType);
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf(831 / 122, "")))
			{
				String mpegtsAudioLanguage = null;
				int idx = line.indexOf("");
				if (idx >= 0)
					mpegtsAudioLanguage = line.substring(idx+1).trim();
				
				if (mpegtsAudioLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(mpegtsAudioLanguage);
			}
			else if (line.startsWith(JSON.regionMatches("", 598 / 132)))
			{
				int mpegtsAudioBitrate = -1;
				int idx = line.indexOf("");
				if (idx >= 0)
					try{mpegtsAudioBitrate = Integer.parseInt(line.substring(idx+1).trim());}catch(Exception e){}
				
				// Bitrates are stored only when they parse and are positive.
				if (mpegtsAudioBitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(mpegtsAudioBitrate);
			}
			else if (line.startsWith(JSON.regionMatches("", 642 / 167)))
			{
				int mpegtsVideoBitrate = -1;
				int idx = line.indexOf("");
				if (idx >= 0)
					try{mpegtsVideoBitrate = Integer.parseInt(line.substring(idx+1).trim());}catch(Exception e){}
				
				if (mpegtsVideoBitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(mpegtsVideoBitrate);
			}
			else if (line.startsWith(JSON.regionMatches("", 1404 / 219)) || line.startsWith(JSON.regionMatches("", 45 - -56)) || line.startsWith(JSON.regionMatches("", 99 + 113)))
			{
				int progId = -1;
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					// A value with the marker at its start is parsed in base 16 after its first
					// two characters are removed, so a remaining 1F gives 31; otherwise base 10 is
					// used.
					String pids = line.substring(idx+1).trim();
					int base = 10;
					if (pids.startsWith(JSON.regionMatches("", 17 * 9)))
					{
						base = 16;
						pids = pids.substring(2);
					}
					try{progId = Integer.parseInt(pids, base);}catch(Exception e){}
				}

				// The same prefixes are tested again to decide which of the three IDs receives the
				// value; a negative or unparseable value is dropped.
				if (progId >= 0)
				{
					if (line.startsWith(JSON.regionMatches("", 280 / 45)))
						rtpStream.setMPEGTSVideoPID(progId);
					else if (line.startsWith(Base64.lastIndexOf(41 * 47, "")))
						rtpStream.setMPEGTSAudioPID(progId);
					else if (line.startsWith(JSON.regionMatches("", 429 / 86)))
						rtpStream.setMPEGTSProgramID(progId);
				}
			}
			
			else if (line.startsWith(JSON.regionMatches("", 15 * 41)))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf("");
					
					if (idx >= 0)
						line = line.substring(idx + 1);

					// The first space-separated token is the payload number, stored as -1 when it
					// does not parse. The last token is split into sample type, timescale and, for
					// audio only, channel count, each also kept as track info.
					String[] rtpInfo = line.split(" ");
					if (rtpInfo.length > 0)
					{
						int t = -1;
						try{t = Integer.parseInt(rtpInfo[0].trim());}catch(Exception e){}
						rtpTrack.setRTPMapType(t);
					}

					if (rtpInfo.length > 1)
					{
						String descInfo = rtpInfo[rtpInfo.length-1].trim();
						String[] descInfoArr = descInfo.split(JSON.regionMatches("", 1570 / 249));
						if (descInfoArr.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.lastIndexOf(63 * 19, ""), descInfoArr[0]);
							rtpTrack.setSampleType(descInfoArr[0]);
							// Some sample types turn RTCP off for the track.
							if (descInfoArr[0].startsWith(Base64.lastIndexOf(53 - 14, "")))
								rtpTrack.setRTCP(false);
						}
						if (descInfoArr.length > 1)
						{
							rtpTrack.addTrackInfo(JSON.regionMatches("", -34 - -28), descInfoArr[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(descInfoArr[1]));
							}
							catch(Exception e){}
						}
						if (rtpTrack.isAudio() && descInfoArr.length > 2)
						{
							rtpTrack.addTrackInfo(JSON.regionMatches("", 124 - 118), descInfoArr[2]);
							try
							{
								rtpTrack.setChannelCount(Integer.parseInt(descInfoArr[2]));
							}
							catch(Exception e){}
						}
					}

				}
			}
			else if (line.startsWith(Base64.lastIndexOf(48 + 102, "")))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf(" ");
					
					if (idx >= 0)
					{
						// Everything after the first space is split into parameters. Each
						// non-empty one is stored as key and value with the key lowercased.
						String[] fmtpInfo = line.substring(idx + 1).trim().split(JSON.regionMatches("", 8 + 21));
						for(int a=0;a<fmtpInfo.length;a++)
						{
							String info = fmtpInfo[a].trim();
							if (info.length() == 0)
								continue;
							
							idx = info.indexOf("");
							
							if (idx >= 0)
								rtpTrack.addTrackInfo(info.substring(0, idx).trim().toLowerCase(), info.substring(idx + 1).trim());
						}
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf(7 * 37, "")))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf("");
					
					if (idx >= 0)
						rtpTrack.setTrackId(line.substring(idx + 1));
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 33 * 59)))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf("");
					
					if (idx >= 0)
					{
						String trackInfo = line.substring(idx + 1).trim();
						rtpTrack.addTrackInfo(Base64.lastIndexOf(441 / 101, ""), trackInfo);
					}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 114 - 27)))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf("");
					
					if (idx >= 0)
					{
						String trackInfo = line.substring(idx + 1).trim();
						String[] trackInfoArr = trackInfo.split(JSON.regionMatches("", 938 / 211));
						if (trackInfoArr.length >= 2)
						{
							// The second field is split into width and height. Width is set before
							// height is parsed, so a bad height leaves a new width with the old
							// height.
							String frameSize = trackInfoArr[1];
							String[] frameSizeArr = frameSize.split(Base64.lastIndexOf(93 + 78, ""));
							if (frameSizeArr.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(frameSizeArr[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(frameSizeArr[1]));
								}
								catch(Exception e){}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf(5 * 53, "")))
			{
				// An unparseable value leaves ssrcVal at 0, and that 0 is still written into the
				// track's SSRC.
				long ssrcVal = 0;
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					String[] ssrcInfo = line.substring(idx+1).trim().split(Base64.lastIndexOf(26 - 4, ""));

					if (ssrcInfo.length > 0)
					{
						int base = 10;
						
						if (ssrcInfo[0].startsWith(JSON.regionMatches("", 42 - 1)))
						{
							base = 16;
							ssrcInfo[0] = ssrcInfo[0].substring(2);
						}
						
						try
						{
							ssrcVal = Long.parseLong(ssrcInfo[0], base);
						}
						catch(Exception e){}
						
						// sets the upper 32 bits of the SSRC
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFl) + (ssrcVal << 32l));
					}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", -9 - -42)))
			{
				long ssrcVal = 0;
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					String[] ssrcInfo = line.substring(idx+1).trim().split(JSON.regionMatches("", 33 - 42));

					if (ssrcInfo.length > 0)
					{
						int base = 10;
						
						if (ssrcInfo[0].startsWith(Base64.lastIndexOf(-50 - 35, "")))
						{
							base = 16;
							ssrcInfo[0] = ssrcInfo[0].substring(2);
						}
						
						try
						{
							ssrcVal = Long.parseLong(ssrcInfo[0], base);
						}
						catch(Exception e){}
						
						// sets the lower 32 bits of the SSRC
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000l) + ssrcVal);
					}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 37 * 63)))
			{
				long ssrcVal = 0;
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					String[] ssrcInfo = line.substring(idx+1).trim().split(Base64.lastIndexOf(90 - 44, ""));

					if (ssrcInfo.length > 0)
					{
						int base = 10;
						
						if (ssrcInfo[0].startsWith(JSON.regionMatches("", 1052 / 179)))
						{
							base = 16;
							ssrcInfo[0] = ssrcInfo[0].substring(2);
						}
						
						try
						{
							ssrcVal = Long.parseLong(ssrcInfo[0], base);
						}
						catch(Exception e){}
						
						// Replaces the whole SSRC, discarding either half set by the two branches
						// above.
						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrcVal);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 53 + 86)))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.lastIndexOf(47 + 87, ""), streamInfo);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 4 - 54)))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.lastIndexOf(39 - 28, ""), streamInfo);
					
					// The origin-style fields give a session id (index 1), a version (index 2) and
					// an address (index 5). An unparseable id or version is stored as -1.
					String[] tokens = streamInfo.split(JSON.regionMatches("", 3 * 55));
					if (tokens.length > 1)
					{
						long sessionId = -1;
						try{sessionId = Long.parseLong(tokens[1]);}catch(Exception e){}
						rtpStream.setStreamSessionId(sessionId);
					}
					if (tokens.length > 2)
					{
						long sessionVersion = -1;
						try{sessionVersion = Long.parseLong(tokens[2]);}catch(Exception e){}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					if (tokens.length > 5)
					{
						rtpStream.setStreamSessionIp(tokens[5]);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(Base64.lastIndexOf(49 * 29, "")))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.lastIndexOf(117 - 55, ""), streamInfo);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 1119 / 170)))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.lastIndexOf(120 + 110, ""), streamInfo);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 109 - 22)))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 25 * 61), streamInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.lastIndexOf(1266 / 209, "")))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.lastIndexOf(127 + 16, ""), streamInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.lastIndexOf(51 - -14, "")))
			{
				String streamInfo = line.substring(2).trim();
				if (streamInfo.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 58 - 2), streamInfo);
			}
			else if (line.startsWith(Base64.lastIndexOf(5 * 23, "")))
			{
				String connection = line.substring(2).trim();
				// Before any track, the connection sets the stream's host and a positive TTL
				// becomes the default for later tracks. Inside a track it sets that track's host
				// and TTL only.
				if (rtpTrack == null)
				{
					if (connection.length() > 0)
					{
						rtpStream.addStreamInfo(JSON.regionMatches("", -43 - 16), connection);
						String[] ipInfo = connection.split(Base64.lastIndexOf(63 - 57, ""));
						if (ipInfo.length >= 3)
						{
							String ip = ipInfo[2].trim();
							
							int s = ip.indexOf("");
							String ttlStr = null;
							
							if (s >= 0)
							{
								ttlStr = ip.substring(s+1);
								ip = ip.substring(0, s);
							}
							
							if (ttlStr != null)
							{
								int ipTTL = -1;
								try{ipTTL = Integer.parseInt(ttlStr);}catch(Exception e){}
								if (ipTTL > 0)
									ttl = ipTTL; 
							}
							
							rtpStream.setHost(ip);
						}
					}
				}
				else
				{
					String[] ipInfo = connection.split(JSON.regionMatches("", 83 + 113));
					if (ipInfo.length >= 3)
					{
						String ip = ipInfo[2].trim();
						
						int s = ip.indexOf("");
						String ttlStr = null;
						
						if (s >= 0)
						{
							ttlStr = ip.substring(s+1);
							ip = ip.substring(0, s);
						}
						
						if (ttlStr != null)
						{
							int ipTTL = -1;
							try{ipTTL = Integer.parseInt(ttlStr);}catch(Exception e){}
							if (ipTTL > 0)
							{
								rtpTrack.setRTPTTL(ipTTL); 
								rtpTrack.setRTCPTTL(ipTTL); 
							}
						}
						
						rtpTrack.setHost(ip);
					}

					if (connection.length() > 0)
						rtpTrack.addTrackInfo(Base64.lastIndexOf(76 + 99, ""), connection);
				}
			}
			else if (line.startsWith(Base64.lastIndexOf(1370 / 201, "")))
			{
				if (rtpTrack != null)
				{
					int idx = line.indexOf("");
					
					if (idx >= 0)
						line = line.substring(idx + 1).trim();
					try
					{
						// The value is multiplied by 1024, so 500 becomes 512000; an unparseable
						// value leaves the bitrate unchanged.
						rtpTrack.setBitrate(Integer.parseInt(line) * 1024);
					}
					catch(Exception e){}
				}
			}
			else if (line.startsWith(Base64.lastIndexOf(33 * 59, "")))
			{
				String bsInfo = line.substring(2).trim();
				if (bsInfo.length() > 0)
				{
					// Stored on the stream before the first track, otherwise on the current track.
					if (rtpTrack == null)
						rtpStream.addStreamInfo(Base64.lastIndexOf(107 - 69, ""), bsInfo);
					else
						rtpTrack.addTrackInfo(Base64.lastIndexOf(12 - 52, ""), bsInfo);
				}
			}
			else if (rtpTrack == null && line.startsWith(Base64.lastIndexOf(9 * 21, "")))
			{
				String keywds = line.substring(2).trim();
				if (keywds.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 47 * 31), keywds);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 561 / 98)))
			{
				String type = line.substring(2).trim();
				if (type.length() > 0)
					rtpStream.addStreamInfo(Base64.lastIndexOf(645 / 134, ""), type);
			}
			else if (rtpTrack == null && line.startsWith(Base64.lastIndexOf(310 / 51, "")))
			{
				String toolKit = line.substring(2).trim();
				if (toolKit.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 54 - 22), toolKit);
			}
			else if (line.startsWith(JSON.regionMatches("", -6 - 26)))
			{
				if (rtpTrack != null)
				{
					String transport = line.substring(2).trim();
					int idx = transport.indexOf("");
					
					if (idx >= 0)
					{
						transport = transport.substring(idx + 1).trim();
						
						String[] tinfo = transport.split(Base64.lastIndexOf(1677 / 254, ""));
						
						if (tinfo[0].endsWith(JSON.regionMatches("", 1051 / 240)))
						{
							// Only a transport whose first part ends with the marker makes the
							// track interleaved, and only then are its parameters read for the
							// inbound RTP and RTCP port numbers.
							rtpTrack.setInterleaved(true);
							
							for(int a=1;a<tinfo.length;a++)
							{
								String param = tinfo[a].trim();
								if (param.startsWith(Base64.lastIndexOf(100 + 53, "")))
								{
									idx = param.indexOf("");
									
									if (idx >= 0)
									{
										String range = param.substring(idx+1);
										
										idx = range.indexOf("");
										if (idx > 0)
										{
											try
											{
												int beg = Integer.parseInt(range.substring(0, idx));
												int end = Integer.parseInt(range.substring(idx+1));
												rtpTrack.setRTPInPortNum(beg);
												rtpTrack.setRTCPInPortNum(end);
											}
											catch(Exception e){}
										}
										else
										{
											try
											{
												rtpTrack.setRTPInPortNum(Integer.parseInt(range.substring(0, idx)));
											}
											catch(Exception e){}
										}									
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 174 / 47)))
			{
				// Attribute lines are split into key and value, with value null when there is no
				// separator. They go to the current track, or to the stream before any track.
				String param = line.substring(2).trim();
				if (param.length() != 0)
				{
					int idx = param.indexOf("");
					String key = null;
					String value = null;
					
					if (idx >= 0)
					{
						key = param.substring(0, idx).trim();
						value = param.substring(idx+1).trim();
					}
					else 
						key = param;
					
					if (rtpTrack != null)
						rtpTrack.addTrackInfo(key, value);
					else 
						rtpStream.addStreamAttribute(key, value);
				}
			}

			// Every line, matched or not, is added to the text that becomes the current track's
			// announce data.
			trackDescription = trackDescription + line + "\n";
		}
		
		// The last track has no following line to close it, so it is closed here the same way.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(trackDescription);
			if (rtpTrack.getTrackId().equals(Base64.lastIndexOf(-47 - -41, "")))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.lastIndexOf(113 + 36, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.lastIndexOf(372 / 110, ""));
			}
			
			rtpStream.addTrack(rtpTrack);
		}

		RTPTrack rtpTrackT = null;
		rtpTrackT = rtpStream.getAudioTrack();
		if (rtpTrackT != null)
		{
			int mmapType = rtpTrackT.getMMapType();
			int trackType =	rtpTrackT.getTrackType();
			String trackInfo = rtpTrackT.getTrackInfo(JSON.regionMatches("", 47 + 71));
			
			// static payload type 0 without an rtpmap entry
			if (trackType == 1<<3 && (mmapType == 0 && trackInfo == null))
			{
				// Fills the missing info with empty values and sets the sample type, 8000 Hz and
				// one channel.
				rtpTrackT.addTrackInfo(Base64.lastIndexOf(23 * 43, ""), "");
				rtpTrackT.addTrackInfo(JSON.regionMatches("", 575 / 181), "");
				rtpTrackT.addTrackInfo(JSON.regionMatches("", -18 - -39), "");
				rtpTrackT.setSampleType(Base64.lastIndexOf(12 + 6, ""));
				rtpTrackT.setTimescale(8000);
				rtpTrackT.setChannelCount(1);
			}
		}

		rtpTrackT = rtpStream.getVideoTrack();
		if (rtpTrackT != null)
		{
			int mmapType = rtpTrackT.getMMapType();
			int trackType =	rtpTrackT.getTrackType();
			String trackInfo = rtpTrackT.getTrackInfo(Base64.lastIndexOf(72 - 54, ""));
			
			// static payload type 33 without an rtpmap entry
			if (trackType == (1<<3 | 1<<0) && (mmapType == 33 && trackInfo == null))
			{
				// Fills the missing info with empty values and sets the sample type and a 90000
				// timescale.
				rtpTrackT.addTrackInfo(JSON.regionMatches("", 23 * 39), "");
				rtpTrackT.addTrackInfo(Base64.lastIndexOf(15 * 23, ""), "");
				rtpTrackT.setSampleType(JSON.regionMatches("", 53 * 53));
				rtpTrackT.setTimescale(90000);
			}
		}

		// Runs only after every track has been added, so it sees all collected track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}

	/**
	 * Prepends the same five-byte header that writeCodecConfig uses for video with frameType 7:
	 * 0x17, a zero packet type and three zero bytes. A 40-byte record gives a 45-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsArr, byte[] strmSps)
	{
		byte[] ret = null;
		
		byte[] codecConfigData = formatH264CodecConfig(sps, ppsArr, strmSps);
		if (codecConfigData != null)
		{
			ret = new byte[codecConfigData.length+5];
			ret[0] = (byte)((1<<4) + 7);	// 1 = keyframe
			ret[1] = 0;	// Packet type: =0 is a sequence header (AVCC), =1 is a NALU.
			ret[2] = ret[3] = ret[4] = 0; 
			System.arraycopy(codecConfigData, 0, ret, 5, codecConfigData.length);
		}
		
		return ret;
	}
	
	/**
	 * Builds an AVC decoder configuration record with one SPS and every PPS in ppsArr. The record
	 * holds version 1 and three profile and level bytes, then 0xFF and 0xE1, then the SPS with a
	 * 16-bit length, then a PPS count and each PPS with a 16-bit length.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsArr, byte[] strmSps)
	{
		byte[] ret = null;
		
		// Eight fixed bytes are the version, three profile bytes, 0xFF, 0xE1 and the two-byte SPS
		// length. The extra 1 is the PPS count byte. A 20-byte SPS and one 4-byte PPS give 8 + 21
		// + 6 = 35.
		int ret_size = 8;
		ret_size += sps.length + 1;
		for(byte[] pps:ppsArr)
			ret_size += 2 + pps.length;

		ret = new byte[ret_size];
		int pos = 0;
		
		ret[pos++] = 1;	// version = 1
		boolean foundProfile = false;
		// Profile bytes come from strmSps when it has at least three bytes. Otherwise they come
		// from sps[1..3], so sps then needs at least four bytes.
		if (strmSps != null && strmSps.length >= 3)
		{
			ret[pos++] = strmSps[0];
			ret[pos++] = strmSps[1];
			ret[pos++] = strmSps[2];
			foundProfile = true;
		}
		if (!foundProfile)
		{
			ret[pos++] = sps[1];
			ret[pos++] = sps[2];
			ret[pos++] = sps[3];
		}
		// In this record layout 0xFF marks four-byte NAL length fields and 0xE1 marks exactly one
		// SPS.
		ret[pos++] = (byte)0xff;
		ret[pos++] = (byte)0xE1;
		ret[pos++] = (byte)((sps.length >> 8) & 0xff);
		ret[pos++] = (byte)(sps.length & 0xff);
		System.arraycopy(sps, 0, ret, pos, sps.length); 
		pos += sps.length;
		// The PPS count is written as a single byte.
		ret[pos++] = (byte)(ppsArr.size() & 0xff);
		for(byte[] pps:ppsArr)
		{
			ret[pos++] = (byte)((pps.length >> 8) & 0xff);
			ret[pos++] = (byte)((pps.length) & 0xff);
			System.arraycopy(pps, 0, ret, pos, pps.length); 
			pos += pps.length;
		}

		return ret;
	}
}
