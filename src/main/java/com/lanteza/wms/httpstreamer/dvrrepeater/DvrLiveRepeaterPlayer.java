/*
 * Pulls DVR repeater items for this stream from the application's DVR stream manager and writes
 * them to a client connection as framed messages. init reads the DVR properties and checks whether
 * the repeater has a live packetizer. The first data-carrying play call then locks the repeater
 * streams, and close releases them. Each such play call fetches items after nextSequence, or
 * initial items when the packetizer id changes, and adds a heartbeat item when idle too long. It
 * hands the items to sendHolders, which serializes each one into packetOutput; that method frames
 * the message through a WOWZ session or with a chunked byte header built in the shared work
 * buffer.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> CLASS = DvrLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence number to request next from the stream manager; reset to -1 when the packetizer id
	 * changes, otherwise set to the last sent holder's sequence plus one.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch array reused across calls for building message headers in packetOutput;
	 * checkWorkBuffer keeps it at least sendChunkSize long.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0; 

	/**
	 * Packetizer id seen on the previous successful pass; starts at -1 so the first pass always
	 * takes the initial-items path.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Locked once on the first play call when the repeater has a live packetizer, and unlocked in
	 * close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean containsLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * One-shot flags so each failure condition is logged only once; both are set back to true
	 * after a pass that gets past the store and encryption checks.
	 */
	private boolean logNoStreamManager = true;
	private boolean logEncryptionError = true;
	private boolean loggingEnabled = false;	
	/**
	 * Milliseconds of idleness before a heartbeat item is requested; a value of zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Time of the last send that had items; -1 means nothing was sent yet, which suppresses
	 * heartbeats until real data has gone out.
	 */
	private long lastSendTime = -1;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;

		this.liveStreamPacketizer = stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = stream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		// The interval comes from the DVR properties, with the 4000 ms field value as the default
		// when the property is absent.
		heartBeatInterval = dvrProperties.getPropertyInt(JSON.regionMatches("", 49 - 27), heartBeatInterval);		
		loggingEnabled = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(-46 - 43, ""), loggingEnabled);		
		// Decides whether play takes the repeater stream lock on its first call.
		containsLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		
		// Must run after stream and appInstance are assigned, because buildContextStr reads both;
		// the result is cached for all later log lines.
		contextStr = buildContextStr();
		
		if(loggingEnabled)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 37 * 11), Base64.lastIndexOf(116 - 86, ""), getContextStr(), liveStreamPacketizer, liveStreamRepeater, containsLivePacketizer));
	}

	@Override
	public void close()
	{		
		// Releases the locks taken on the first play call before the base class closes the player.
		this.streamLock.unlockRepeaterStreams(this.appInstance);

		super.close();
	}
		
	/**
	 * Grows the work buffer to at least bufferSize but never shrinks it, and old contents are not
	 * copied. For example, a 4096-byte buffer followed by a request for 128 keeps the 4096-byte
	 * array.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean newBuffer = false;
		if (this.workBuffer == null)
			newBuffer = true;
		else
		{
			if (this.workBuffer.length < bufferSize)
				newBuffer = true;
		}

		if (newBuffer)
			this.workBuffer = new byte[bufferSize];
	}

	/**
	 * This variant sends nothing and reports 0 bytes; output goes through the timecode-based play
	 * below.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj amfObjStart, AMFObj timecodeStart, AMFObj settings, long[] loopparams)
	{
		return 0;
	}

	/**
	 * Called repeatedly; each call sends whatever new repeater items exist and returns the bytes
	 * counted for them, or 0 when nothing was sent or a check failed.
	 */
	@Override
	public int play(OutputStream out, AMFObj timecodeStart, AMFObj dataStart, AMFObj timecodeEnd, long[] loopparams)
	{
		int totalBytesSent = 0;

		if (firstPlay)
		{
			if(loggingEnabled)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(33 * 41, ""), JSON.regionMatches("", 127 + 81), getContextStr(), containsLivePacketizer));
			
			if (containsLivePacketizer)
			{
				// lock HTTP live stream packetizer until we stop
				String streamName = this.stream.getName();
				// The lock key is derived from the stream name through the media caster name
				// mapping, so locks line up with the caster's naming.
				String LiveHttpPacketizerId = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, null, streamName);
				String basePath = JSON.regionMatches("", 96 + 58);
				this.streamLock.lockRepeaterStreams(LiveHttpPacketizerId, this.appInstance, this.liveStreamPacketizer, this.liveStreamRepeater, basePath);
			}

			firstPlay = false;
		}

		// The chunk size is reread on every call, so a changed client chunk size takes effect on
		// the next send and the work buffer grows to match.
		this.sendChunkSize = ((Client) this.stream.getClient()).getSendChunkSize();
		checkWorkBuffer(this.sendChunkSize);

		try
		{
			String streamName = stream.getName();

			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(this.appInstance, this.liveStreamPacketizer, streamName, true);
			ILiveStreamPacketizer packetizer = streamManager;
			if (packetizer == null)
			{
				if (logNoStreamManager)
				{
					logNoStreamManager = false;
				}
			}
			else
			{
				IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
				// A missing store or one that cannot play yet leaves nothing to send; the warning
				// is logged once until a later good pass resets the flag.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (logNoStreamManager)
					{
						String strName = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", -62 - 52), Base64.lastIndexOf(127 + 105, ""), strName, streamStore));						
						logNoStreamManager = false;
					}
				}
				else
				{
					String secureToken = streamManager.getEncryptionRepeaterSharedSecret();
					String requestIP = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.regionMatches("", 1205 / 188), null);
					String instanceName = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();

					// An encrypted store without a shared secret cannot be serialized, so nothing
					// is sent and the error is logged once.
					if (StringUtils.isEmpty(secureToken) && streamStore.hasEncryption())
					{
						if (logEncryptionError)
						{
							String strName  = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(61 * 53, ""), JSON.regionMatches("", 12 + 87), strName, JSON.regionMatches("", 1097 / 203)));
							logEncryptionError = false;
						}
					}
					else
					{
						// Reaching here means the stream is playable, so both one-shot log flags
						// are rearmed for the next failure.
						logNoStreamManager = true;
						logEncryptionError = true;
						
						List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();
						
						int packetizerId = packetizer.getLiveStreamPacketizerId();
						
						// A packetizer change, including the first pass where lastPacketizerId is
						// -1, restarts from the beginning. The sequence is cleared and a repeater
						// message goes first, its kind depending on whether a previous positive id
						// existed; the manager's initial items follow.
						if(this.lastPacketizerId != packetizerId)
						{
							if(this.loggingEnabled)
								WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 29 * 47), JSON.regionMatches("", 45 - 33), stream.getContextStr(), this.lastPacketizerId, packetizerId));
							
							this.nextSequence = -1;

							// make sure we start with an init message
							holders.add(DvrRepeaterHolder.createRepeaterMessage(this.lastPacketizerId > 0 ? JSON.regionMatches("", 31 * 27) : JSON.regionMatches("", 17 + 107)));
	
							streamManager.getInitialRepeaterItems(holders);
						}
						else
							streamManager.getRepeaterItemsDvr(holders, nextSequence);
	
						// remember the packetizer id so a change triggers a stream init
						this.lastPacketizerId = packetizerId;
	
						// A heartbeat is added only when this pass found no items, something was
						// sent before, and the idle time exceeds the interval. For example, with
						// an interval of 4000 and a last send at t, a call at t+4500 adds one
						// heartbeat and fetches again from the same nextSequence.
						if(heartBeatInterval > 0 && holders.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatInterval)
						{
							if(streamManager.isActive())
							{
								streamManager.addRepeaterHeartBeatItem();
								streamManager.getRepeaterItemsDvr(holders, nextSequence);
							}
						}
						
						int holderCnt = holders.size();
						if(holderCnt > 0)
						{
							totalBytesSent += sendHolders(holders, secureToken, requestIP, instanceName, out, timecodeStart, dataStart, timecodeEnd, loopparams);
							// The next request starts after the last holder in the list, including
							// holders that serialized to null and were skipped.
							this.nextSequence = holders.get(holderCnt-1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the context string, and play returns the bytes counted
			// before it.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(858 / 199, "") + getContextStr() + Base64.lastIndexOf(1384 / 222, ""), e);
		}

		return totalBytesSent;
	}

	/**
	 * Both argument-light play variants only report success and send nothing.
	 */
	@Override
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	@Override
	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder and writes it to the output using the data channel object.
	 */
	private final int sendHolders(List<DvrRepeaterHolder> holders, String secureToken, String requestIP, String instanceName, OutputStream out, AMFObj timecodeStart, AMFObj dataStart, AMFObj timecodeEnd, long[] loopparams)
	{
		int totalBytesSent = 0;

		try
		{
			for(DvrRepeaterHolder holder : holders)
			{
				// Serialization uses the shared secret, request IP and instance name from play; a
				// null result means that holder produces no output.
				DvrRepeaterHolderSerialized serializedRepeaterHolder = holder.serialize(secureToken, requestIP, instanceName);

				if(serializedRepeaterHolder == null)
					continue;

				totalBytesSent += packetOutput(out, serializedRepeaterHolder.getHeader(), serializedRepeaterHolder.getHoffset(), serializedRepeaterHolder.getHlen(), serializedRepeaterHolder.getData(),
						serializedRepeaterHolder.getDoffset(), serializedRepeaterHolder.getDlen(), serializedRepeaterHolder.getTimecode(), serializedRepeaterHolder.getType(), dataStart,
						this.workBuffer, this.sendChunkSize);

			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, so later holders in the list are not written, but the
			// bytes counted so far are still returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(8 - 26, "") + getContextStr() + JSON.regionMatches("", 29 * 45), e);
		}

		return totalBytesSent;
	}

	/**
	 * Writes one message made of header bytes followed by data bytes on the channel described by
	 * cObj. Protocol 4 goes through a WOWZ session, and any other protocol gets a hand-built
	 * header with the body split by sendChunkSize. It returns the bytes it counted.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj cObj, byte[] msgHeaderCache, int sendChunkSize)
	{
		int totalBytesSent = 0;

		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int cid = cObj.getId();
			int src = 1;
			int size = hlen + dlen;

			// The timecode is sent absolute when the channel is new or time went backwards,
			// otherwise as a delta. With a previous absolute of 10000, a timecode of 10040 gives a
			// relative tc of 40, while 9000 gives an absolute tc of 9000.
			boolean isNew = cObj.isNew();
			IFasterByteArrayWriteReference writeFast = null;
			if (out instanceof IFasterByteArrayWriteReference)
				writeFast = (IFasterByteArrayWriteReference) out;
			if (!isNew)
				isNew = (timecode < cObj.getAbsTimecode());

			long tc = isNew ? timecode : timecode - cObj.getAbsTimecode();

			// The absolute timecode is stored so the next message on this channel can compute its
			// delta.
			cObj.setAbsTimecodeLong(timecode);
			cObj.setNew(false);

			boolean isTimecodeAbs = isNew;

			boolean sendBigTC = false;
			// Only the low 24 bits fit in the basic header; a value of exactly 0xFFFFFF is
			// replaced by 0.
			long timecode24 = (tc) & 0x00FFFFFF;
			if (timecode24 == 0x00FFFFFF)
				timecode24 = 0;

			// protocol 4 is WOWZ
			if (protocol == 4)
			{
				// In the WOWZ path the header fields are filled and updateFlags derives its flags.
				// The message is wrapped in sendStart and sendStop, with the body written in one
				// piece, header bytes before data bytes, and no chunking.
				WOWZSession wownzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wownzHeader = new WOWZHeader();
				wownzHeader.cid = cid;
				wownzHeader.timecode = tc;
				wownzHeader.isTimecodeAbs = isTimecodeAbs;
				wownzHeader.size = size;
				wownzHeader.type = type;
				wownzHeader.src = src;
				wownzHeader.updateFlags();

				cObj.setSize(size);
				cObj.setType(type);
				cObj.setTimecode(isNew ? 0 : tc);
				cObj.setLastSentAbsTimecode(isNew);
				cObj.setSrc(src);

				totalBytesSent += wownzSession.sendStart(out);

				totalBytesSent += wownzSession.writeHeader(out, wownzHeader);

				if (size > 0)
				{
					if (writeFast != null)
					{
						if (hlen > 0)
							writeFast.write(header, hoffset, hlen, true);
						if (dlen > 0)
							writeFast.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(header, hoffset, hlen);
						if (dlen > 0)
							out.write(data, doffset, dlen);
					}
					totalBytesSent += size;
				}
				totalBytesSent += wownzSession.sendStop(out);
			}
			else
			{
				int headerSize = 0;

				// Byte 0 holds the channel id, to which the header-type bits are added later.
				msgHeaderCache[0] = (byte) (0xFF & cid);

				if (timecode24 >= 0x00FFFFFF)
				{
					sendBigTC = true;
					msgHeaderCache[1] = (byte) 0xFF;
					msgHeaderCache[2] = (byte) 0xFF;
					msgHeaderCache[3] = (byte) 0xFF;
				}
				else
				{
					// The 24-bit timecode goes big-endian into bytes 1 to 3; for example, tc 70000
					// (0x011170) becomes 0x01, 0x11, 0x70.
					msgHeaderCache[1] = (byte) ((0xFFL & (timecode24 >> 16)));
					msgHeaderCache[2] = (byte) ((0xFFL & (timecode24 >> 8)));
					msgHeaderCache[3] = (byte) (0xFFL & (timecode24));
				}

				// The message size also goes big-endian in 24 bits; 300 becomes 0x00, 0x01, 0x2C.
				msgHeaderCache[4] = (byte) (0xFF & (size >> 16));
				msgHeaderCache[5] = (byte) (0xFF & (size >> 8));
				msgHeaderCache[6] = (byte) (0xFF & size);

				msgHeaderCache[7] = (byte) type;
				headerSize += 8;

				cObj.setSize(size);
				cObj.setType(type);
				cObj.setTimecode(isNew ? 0 : tc);

				// For an absolute timecode or a changed source, the source id is appended
				// little-endian as four more bytes, making a 12-byte header. Here src is always 1,
				// giving 01 00 00 00.
				if (isTimecodeAbs || cObj.getSrc() != src)
				{
					msgHeaderCache[8] = (byte) (0xFF & src);
					msgHeaderCache[9] = (byte) (0xFF & (src >> 8));
					msgHeaderCache[10] = (byte) (0xFF & (src >> 16));
					msgHeaderCache[11] = (byte) (0xFF & (src >> 24));
					headerSize += 4;
					cObj.setSrc(src);
				}
				cObj.setLastSentAbsTimecode(isNew);

				// A channel id of 64 or more does not fit in the first byte, so cid minus 64
				// follows it as one extra byte, or as two bytes low then high when above 255. The
				// rest of the cached header is then written from byte 1. For example, cid 70 gives
				// an extra byte of 6 and a cidSize of 2.
				if (cid >= 64)
				{
					int headerExtra = cid - 64;
					int cidSize = 2;
					if (headerExtra > 255)
						cidSize = 3;
					byte[] headerExtraBytes = new byte[cidSize];
					if (headerSize < 12)
						headerExtraBytes[0] = (byte) (64 + cidSize - 2);
					headerExtraBytes[1] = (byte) (0xFF & headerExtra);
					if (cidSize == 3)
						headerExtraBytes[2] = (byte) (0xFF & (headerExtra >> 8));
					if (writeFast != null)
					{
						writeFast.write(headerExtraBytes, 0, cidSize, true);
						byte[] newMsgCache = new byte[headerSize - 1];
						System.arraycopy(msgHeaderCache, 1, newMsgCache, 0, headerSize - 1);
						writeFast.write(newMsgCache, 0, newMsgCache.length, true);
					}
					else
					{
						out.write(headerExtraBytes, 0, cidSize);
						out.write(msgHeaderCache, 1, headerSize - 1);
					}
					// Counts the header bytes taken from the cache, which exclude byte 0, plus the
					// cidSize id bytes.
					totalBytesSent += headerSize + cidSize - 1;
				}
				else
				{
					// An 8-byte header, used for relative timecodes, is marked with 0x40 in the
					// first byte, while a 12-byte header leaves those top bits clear.
					if (headerSize < 12)
						msgHeaderCache[0] |= 0x40;
					if (writeFast != null)
					{
						byte[] headerCacheCopy = new byte[headerSize];
						System.arraycopy(msgHeaderCache, 0, headerCacheCopy, 0, headerSize);
						writeFast.write(headerCacheCopy, 0, headerCacheCopy.length, true);
					}
					else
					{
						out.write(msgHeaderCache, 0, headerSize);
					}
					totalBytesSent += headerSize;
				}

				// For large timecodes the full value follows the header as four big-endian bytes.
				if (sendBigTC)
				{
					msgHeaderCache[0] = (byte) ((0xFFL & (tc >> 24)));
					msgHeaderCache[1] = (byte) ((0xFFL & (tc >> 16)));
					msgHeaderCache[2] = (byte) ((0xFFL & (tc >> 8)));
					msgHeaderCache[3] = (byte) ((0xFFL & tc));
					if (writeFast != null)
					{
						byte[] headerCacheCopy = new byte[4];
						System.arraycopy(msgHeaderCache, 0, headerCacheCopy, 0, 4);
						writeFast.write(headerCacheCopy, 0, headerCacheCopy.length, true);
					}
					else
					{
						out.write(msgHeaderCache, 0, 4);
					}
					totalBytesSent = 4;
				}

				// The body is written in chunks of at most sendChunkSize, using up the header
				// array before the data array. With hlen 10, dlen 300 and a chunk size of 128, the
				// chunks are 128 (10 header plus 118 data), 128 and 54 bytes.
				if (size > 0)
				{
					int targetSize = hlen + dlen;

					int headerIndex = 0;
					int dataIndex = 0;
					do
					{
						// Every chunk after the first gets a continuation header with the 0xC0
						// type bits, one byte for small channel ids and two or three bytes
						// otherwise.
						if ((headerIndex + dataIndex) > 0)
						{
							if (cid >= 64)
							{
								int headerExtra = cid - 64;
								int cidSize = 2;
								if (headerExtra > 255)
									cidSize = 3;

								msgHeaderCache[0] = (byte) (0xC0 + (cidSize - 2));
								msgHeaderCache[1] = (byte) (0xFF & headerExtra);
								if (cidSize == 3)
									msgHeaderCache[2] = (byte) (0xFF & (headerExtra >> 8));
								if (writeFast != null)
								{
									byte[] headerCacheCopy = new byte[cidSize];
									System.arraycopy(msgHeaderCache, 0, headerCacheCopy, 0, cidSize);
									writeFast.write(headerCacheCopy, 0, headerCacheCopy.length, true);
								}
								else
								{
									out.write(msgHeaderCache, 0, cidSize);
								}
								totalBytesSent += cidSize;
							}
							else
							{
								msgHeaderCache[0] = (byte) (0xFF & cid | 0xC0);
								if (writeFast != null)
								{
									byte[] headerCacheCopy = new byte[1];
									System.arraycopy(msgHeaderCache, 0, headerCacheCopy, 0, 1);
									writeFast.write(headerCacheCopy, 0, headerCacheCopy.length, true);
								}
								else
								{
									out.write(msgHeaderCache, 0, 1);
								}
								totalBytesSent++;
							}
							if (sendBigTC)
							{
								msgHeaderCache[0] = (byte) ((0xFFL & (tc >> 24)));
								msgHeaderCache[1] = (byte) ((0xFFL & (tc >> 16)));
								msgHeaderCache[2] = (byte) ((0xFFL & (tc >> 8)));
								msgHeaderCache[3] = (byte) ((0xFFL & tc));
								if (writeFast != null)
								{
									byte[] headerCacheCopy = new byte[4];
									System.arraycopy(msgHeaderCache, 0, headerCacheCopy, 0, 4);
									writeFast.write(headerCacheCopy, 0, headerCacheCopy.length, true);
								}
								else
								{
									out.write(msgHeaderCache, 0, 4);
								}
								totalBytesSent = 4;
							}
						}

						// The last chunk is cut down to whatever remains of the body.
						int writeSize = sendChunkSize;
						if (writeSize > targetSize - (headerIndex + dataIndex))
							writeSize = targetSize - (headerIndex + dataIndex);

						if (writeSize > 0 && headerIndex < hlen)
						{
							int writeSize2 = writeSize;
							if (writeSize2 > hlen - headerIndex)
								writeSize2 = hlen - headerIndex;
							if (writeFast != null)
							{
								writeFast.write(header, hoffset + headerIndex, writeSize2, true);
							}
							else
							{
								out.write(header, hoffset + headerIndex, writeSize2);
							}
							headerIndex += writeSize2;
							totalBytesSent += writeSize2;
							writeSize -= writeSize2;
						}
						if (writeSize > 0 && dataIndex < dlen)
						{
							int writeSize2 = writeSize;
							if (writeSize2 > dlen - dataIndex)
								writeSize2 = dlen - dataIndex;
							if (writeFast != null)
							{
								writeFast.write(data, doffset + dataIndex, writeSize2, true);
							}
							else
							{
								out.write(data, doffset + dataIndex, writeSize2);
							}
							dataIndex += writeSize2;
							totalBytesSent += writeSize2;
							writeSize -= writeSize2;
						}

					} while (headerIndex + dataIndex < targetSize);
				}
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and the bytes counted up to the failure are returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 479 / 137) + getContextStr() + Base64.lastIndexOf(319 / 56, ""), e);
		}

		return totalBytesSent;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins application name, instance name and stream name with empty separators. A failure in
	 * either part is ignored, leaving whatever was built so far; when both are null the result is
	 * an empty string.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (stream != null)
				ret += "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return ret;
	}
}
