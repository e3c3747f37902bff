/*
 * Static helpers that measure stored media, serialize one media message onto an output stream, and
 * load stream definitions from an XML configuration. The length and bitrate methods get a media
 * reader from the virtual host's reader list by extension, init it against the application's
 * storage path, read duration and length, and close it. The name-based overloads first split the
 * extension and query off the name and wrap it in a disconnected stream, so the reader has a
 * stream to init against. directOutput and packetOutput share one scheme: protocol 4 outputs get
 * session-framed WOWZHeader messages, all others get chunked headers built in the caller's
 * headerBuf, and both record size, type, timecode and source on the per-channel AMFObj so later
 * messages are compared against it. Each method except the delegating packetOutput overload
 * catches its own exceptions and returns what it had reached: 0, a partial byte count, or false.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{

	/**
	 * Returns seconds, as the reader's duration divided by 1000; for example, 90500 becomes 90.5.
	 * If no reader exists for the stream's extension, or any step throws, 0 is returned.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double duration = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			// The reader is chosen by the stream's extension from the virtual host's list; null
			// means no reader handles that extension, and the method returns 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String fid = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), fid, stream.getName());
				duration = (double) mediaReader.getDuration() / 1000;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", 57 * 15) + appInstance + ""
				                                                           + streamName + Base64.lastIndexOf(4 - 58, ""), e);
		}

		return duration;
	}

	/**
	 * Average rate is the length times eight divided by the duration in seconds; for example, a
	 * length of 1,000,000 over 10.0 gives 800,000. It stays 0 when there is no reader, the
	 * duration is 0, or a step throws.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double streamBitrate = 0;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String fid = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), fid, stream.getName());
				double duration = (double) mediaReader.getDuration() / 1000;
				long streamLen = mediaReader.getLength();
				// Guards the division, since dividing by a zero duration would give infinity or
				// NaN instead of 0.
				if (duration != 0)
				{
					streamBitrate = (double) streamLen * 8 / duration;
				}

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", -34 - 40) + appInstance + ""
				                                                           + streamName + JSON.regionMatches("", 29 * 25), e);
		}

		return streamBitrate;
	}

	/**
	 * Name-based variant for streams that have no IMediaStream yet. The extension is split off
	 * with ModuleUtils.decodeStreamExtension, defaulting to MediaStream.BASE_STREAM_EXT, and the
	 * remaining name is used both for a temporary disconnected stream and for the reader.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double duration = 0;
		String baseStreamName = streamName;
		String baseExt = MediaStream.BASE_STREAM_EXT;
		String baseStreamParams = "";

		// Element 0 is the name without its extension; element 1 is the extension that selects the
		// reader.
		String[] extInfo = ModuleUtils.decodeStreamExtension(baseStreamName, baseExt);
		baseStreamName = extInfo[0];
		baseExt = extInfo[1];

		// When the name contains this marker, the query split below is skipped, so the whole name
		// reaches the reader.
		boolean isEnhnacedRTPStream = baseStreamName.indexOf(JSON.regionMatches("", -13 - -15)) >= 0;

		// Get the query params of the base stream
		int baseParamOffset = baseStreamName.indexOf("");
		if (!isEnhnacedRTPStream && baseParamOffset >= 0)
		{
			// Everything after the separator becomes the parameter string and the name is cut
			// before it; the +1 drops the separator itself.
			baseStreamParams = baseStreamName.substring(baseParamOffset + 1);
			baseStreamName = baseStreamName.substring(0, baseParamOffset);
		}

		String transcoderTemplate = null;

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), baseExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The reader's init needs a stream, so a MediaStreamDisconnected is initialized
				// against the application's stream map with fresh properties, then named with the
				// split name, extension and parameters.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(baseStreamName, transcoderTemplate, baseExt, baseStreamParams, 0, -1, 1);
				String fid = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, baseExt, fid, baseStreamName);
				duration = (double) mediaReader.getDuration() / 1000;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(13 + 33, "") + appInstance + ""
				                                                           + baseStreamName + Base64.lastIndexOf(-58 + 98, ""), e);
		}

		return duration;
	}

	/**
	 * Uses the same name decoding and temporary stream setup as the name-based getStreamLength,
	 * and the bitrate rule of getStreamBitrate(IMediaStream). It returns 0 when there is no
	 * reader, the duration is zero, or a step fails.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double streamBitrate = 0;

		String baseStreamName = streamName;
		String baseExt = MediaStream.BASE_STREAM_EXT;
		String baseStreamParams = "";

		String[] extInfo = ModuleUtils.decodeStreamExtension(baseStreamName, baseExt);
		baseStreamName = extInfo[0];
		baseExt = extInfo[1];

		boolean isEnhnacedRTPStream = baseStreamName.indexOf(Base64.lastIndexOf(1032 / 250, "")) >= 0;

		// Get the query params of the base stream
		int baseParamOffset = baseStreamName.indexOf("");
		if (!isEnhnacedRTPStream && baseParamOffset >= 0)
		{
			baseStreamParams = baseStreamName.substring(baseParamOffset + 1);
			baseStreamName = baseStreamName.substring(0, baseParamOffset);
		}

		String transcoderTemplate = null;

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), baseExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(baseStreamName, transcoderTemplate, baseExt, baseStreamParams, 0, -1, 1);
				String fid = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, baseExt, fid, baseStreamName);
				double duration = (double) mediaReader.getDuration() / 1000;
				long streamLen = mediaReader.getLength();
				if (duration != 0)
				{
					streamBitrate = (double) streamLen * 8 / duration;
				}

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", -27 - 31) + appInstance + ""
				                                                           + baseStreamName + Base64.lastIndexOf(46 - 12, ""), e);
		}

		return streamBitrate;
	}

	/**
	 * Writes one message whose type, size and 32-bit timecode come from info[0], info[1] and
	 * info[2], and returns the bytes written, summed from the header and payload pieces. A new
	 * channel or a true isNewTimecode forces the source field; otherwise it is sent only when src
	 * differs from the one last recorded on amfObj.
	 */
	public static int directOutput(byte[] data, int[] info, boolean isNewTimecode, int src, OutputStream out, AMFObj amfObj, byte[] headerBuf, int chunkSize)
	{
		int numBytes = 0;
		try
		{
			// Masking treats info[2] as unsigned; for example, -1 becomes 4294967295 instead of a
			// negative long.
			long timecode = (long) info[2] & 0xFFFFFFFFL;
			int size = info[1];
			int type = info[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = amfObj.getId();

			boolean isNew = amfObj.isNew();
			// Read before setNew(false) below, because this call consumes the channel's new flag.
			boolean sendNewTimecode = isNew | isNewTimecode;
			amfObj.setNew(false);

			// Protocol 4 outputs frame the message through the stream's WOWZSession as start,
			// header, payload and stop, and each session call reports its own byte count.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = sendNewTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				numBytes += wowzSession.sendStart(out);
				numBytes += wowzSession.writeHeader(out, header);
				if (size > 0)
				{
					out.write(data, 0, size);
					numBytes += size;
				}
				numBytes += wowzSession.sendStop(out);
			}
			else
			{
				boolean isExtHeader = false;
				int headerSize = 0;

				// Byte 0 carries the channel id; its top two bits are set later, once the header
				// length is known.
				headerBuf[0] = (byte)(0xFF & cid);
				// Timecodes of 0xFFFFFF or more do not fit in three bytes, so the field holds the
				// all-ones marker and the full 32-bit value follows the header as four extra
				// bytes.
				if (timecode >= 0xFFFFFF)
				{
					headerBuf[1] = (byte)0xFF;
					headerBuf[2] = (byte)0xFF;
					headerBuf[3] = (byte)0xFF;
					isExtHeader = true;
				}
				else
				{
					headerBuf[1] = (byte)(0xFFL & (timecode >> 16));
					headerBuf[2] = (byte)(0xFFL & (timecode >> 8));
					headerBuf[3] = (byte)(0xFFL & timecode);
				}
				// Size goes out as three big-endian bytes; for example, 300 becomes 00 01 2C.
				headerBuf[4] = (byte)(0xFF & (size >> 16));
				headerBuf[5] = (byte)(0xFF & (size >> 8));
				headerBuf[6] = (byte)(0xFF & (size));
				headerBuf[7] = (byte)(type);
				headerSize += 8;

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);

				// The source id is appended little-endian, bringing the header to 12 bytes; for
				// example, src 1 gives 01 00 00 00. An 8-byte header omits it and leaves the value
				// already recorded on amfObj.
				if (sendNewTimecode || amfObj.getSrc() != src)
				{
					headerBuf[8] = (byte)(0xFF & (src));
					headerBuf[9] = (byte)(0xFF & (src >> 8));
					headerBuf[10] = (byte)(0xFF & (src >> 16));
					headerBuf[11] = (byte)(0xFF & (src >> 24));
					headerSize += 4;
					amfObj.setSrc(src);
				}

				// Ids of 64 and above do not fit beside the two type bits, so a two-byte id is
				// written: a first byte of 64 for the 8-byte header or 0 for the 12-byte one, then
				// cid minus 64. For example, cid 70 gives 40 06, followed by headerBuf from index
				// 1, which skips the one-byte id, so the count is headerSize plus 1.
				if (cid >= 64)
				{
					byte[] tmpBuf = new byte[2];
					if (headerSize < 12)
						tmpBuf[0] = 64;
					tmpBuf[1] = (byte)((cid - 64) & 0xFF);
					out.write(tmpBuf, 0, 2);
					out.write(headerBuf, 1, headerSize - 1);
					numBytes += headerSize + 1;
				}
				else
				{
					// Setting bit 64 marks the shorter 8-byte header; a 12-byte header leaves the
					// top bits zero.
					if (headerSize < 12)
						headerBuf[0] |= 64;
					out.write(headerBuf, 0, headerSize);
					numBytes += headerSize;
				}

				// headerBuf is reused for the four big-endian bytes of the full timecode, which
				// works because the header bytes were already written out.
				if (isExtHeader)
				{
					headerBuf[0] = (byte)(0xFFL & (timecode >> 24));
					headerBuf[1] = (byte)(0xFFL & (timecode >> 16));
					headerBuf[2] = (byte)(0xFFL & (timecode >> 8));
					headerBuf[3] = (byte)(0xFFL & timecode);
					out.write(headerBuf, 0, 4);
					numBytes += 4;
				}

				// The payload is split into pieces of at most chunkSize; for example, 300 bytes
				// with chunkSize 128 go out as 128, 128 and 44.
				if (size > 0)
				{
					int bytesWritten = 0;
					do
					{
						// Every piece after the first gets a continuation header with both type
						// bits set (0xC0). It carries only the channel id and, when used, the
						// extended timecode again.
						if (bytesWritten > 0)
						{
							if (cid >= 64)
							{
								headerBuf[0] = (byte)192;
								headerBuf[1] = (byte)((cid - 64) & 0xFF);
								out.write(headerBuf, 0, 2);
								numBytes += 2;
							}
							else
							{
								headerBuf[0] = (byte)(cid & 0xFF | 0xC0);
								out.write(headerBuf, 0, 1);
								numBytes += 1;
							}

							if (isExtHeader)
							{
								headerBuf[0] = (byte)(0xFFL & (timecode >> 24));
								headerBuf[1] = (byte)(0xFFL & (timecode >> 16));
								headerBuf[2] = (byte)(0xFFL & (timecode >> 8));
								headerBuf[3] = (byte)(0xFFL & timecode);
								out.write(headerBuf, 0, 4);
								numBytes += 4;
							}
						}
						// Takes chunkSize or the remainder, whichever is smaller. The loop ends
						// when exactly size bytes are out, so chunkSize must be positive for it to
						// advance.
						int bytesLeft = chunkSize;
						if (bytesLeft > (size - bytesWritten))
							bytesLeft = size - bytesWritten;
						out.write(data, bytesWritten, bytesLeft);
						numBytes += bytesLeft;
						bytesWritten += bytesLeft;
					}
					while (bytesWritten != size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(373 / 103, ""), e);
		}

		return numBytes;
	}

	/**
	 * Delegates with allowReference true, so an IFasterByteArrayWriteReference output is written
	 * through its referencing write.
	 */
	public static int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] headerBuf, int chunkSize)
	{
		return packetOutput(out, mediaStream, amfPacket, absTimecode, amfObj, headerBuf, chunkSize, true);
	}

	/**
	 * Writes one AMFPacket for mediaStream on the channel tracked by amfObj and returns the bytes
	 * written. The timecode is sent as a delta from amfObj's last absolute timecode, unless the
	 * channel is new or time went backwards; then the absolute value is sent and the source id is
	 * included. A null payload gives size 0 and a header with no body.
	 */
	public static int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] headerBuf, int chunkSize, boolean allowReference)
	{
		int numBytes = 0;
		try
		{
			byte[] data = amfPacket.getData();
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = amfObj.getId();
			int src = mediaStream.getSrc();
			int size = 0;
			if (data != null)
				size = data.length;
			int type = amfPacket.getType();

			IFasterByteArrayWriteReference outRef = null;
			if (allowReference && out instanceof IFasterByteArrayWriteReference)
			{
				outRef = (IFasterByteArrayWriteReference)out;
			}

			// A timecode earlier than the last one cannot be a non-negative delta, so it is sent
			// absolute; for example, last 1000 and new 1040 send 40, but new 900 sends 900.
			boolean isNewTimecode = amfObj.isNew();
			if (!isNewTimecode)
				isNewTimecode = absTimecode < amfObj.getAbsTimecode();

			long timecode = 0;
			if (isNewTimecode)
				timecode = absTimecode;
			else
				timecode = absTimecode - amfObj.getAbsTimecode();

			// Set the absolute timecode of the packet
			amfObj.setAbsTimecodeLong(absTimecode);

			boolean sendNewTimecode = isNewTimecode;
			boolean isExtHeader = false;

			// Take the last 24bit of the timecode
			long timecode24 = (timecode & 0xFFFFFF);

			// If the timecode24 is defined as 0xFFFFFF, set to 0
			if (timecode24 == 0xFFFFFF)
				timecode24 = 0;

			amfObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = sendNewTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(size);
				amfObj.setType(type);
				// The stored timecode is the delta, or 0 when the absolute value was sent.
				amfObj.setTimecode(isNewTimecode ? 0 : timecode);
				amfObj.setLastSentAbsTimecode(sendNewTimecode);
				amfObj.setSrc(src);

				numBytes += wowzSession.sendStart(out);
				numBytes += wowzSession.writeHeader(out, header);
				if (size > 0)
				{
					if (outRef != null)
						outRef.write(data, 0, size, true);
					else
						out.write(data, 0, size);
					numBytes += size;
				}
				numBytes += wowzSession.sendStop(out);
			}
			else
			{
				int headerSize = 0;

				headerBuf[0] = (byte)(0xFF & cid);
				if (timecode24 >= 0xFFFFFF)
				{
					headerBuf[1] = (byte)0xFF;
					headerBuf[2] = (byte)0xFF;
					headerBuf[3] = (byte)0xFF;
					isExtHeader = true;
				}
				else
				{
					headerBuf[1] = (byte)(0xFFL & (timecode24 >> 16));
					headerBuf[2] = (byte)(0xFFL & (timecode24 >> 8));
					headerBuf[3] = (byte)(0xFFL & timecode24);
				}

				headerBuf[4] = (byte)(0xFF & (size >> 16));
				headerBuf[5] = (byte)(0xFF & (size >> 8));
				headerBuf[6] = (byte)(0xFF & (size));
				headerBuf[7] = (byte)(type);
				headerSize += 8;
				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(isNewTimecode ? 0 : timecode);

				if (sendNewTimecode || amfObj.getSrc() != src)
				{
					headerBuf[8] = (byte)(0xFF & (src));
					headerBuf[9] = (byte)(0xFF & (src >> 8));
					headerBuf[10] = (byte)(0xFF & (src >> 16));
					headerBuf[11] = (byte)(0xFF & (src >> 24));
					headerSize += 4;
					amfObj.setSrc(src);
				}

				amfObj.setLastSentAbsTimecode(sendNewTimecode);

				// Ids 64 to 319 use a two-byte id. Larger ones use three bytes: the first byte
				// gains 1, and the last two hold cid minus 64, low byte first. For example, with
				// an 8-byte header, cid 400 gives 336 and the bytes 41 50 01.
				if (cid >= 64)
				{
					int idToSend = (cid - 64);
					int idHeaderSize = idToSend > 0xFF ? 3 : 2;
					byte[] tmpBuf = new byte[idHeaderSize];
					if (headerSize < 12)
						tmpBuf[0] = (byte)(64 + (idHeaderSize - 2));
					tmpBuf[1] = (byte)(0xFF & idToSend);
					if (idHeaderSize == 3)
						tmpBuf[2] = (byte)(0xFF & (idToSend >> 8));

					// On the referencing path each header piece is copied into its own array
					// before writing, because headerBuf is overwritten by later steps and a write
					// that keeps its array would otherwise see those later bytes.
					if (outRef != null)
					{
						outRef.write(tmpBuf, 0, idHeaderSize, true);
						byte[] tmpBuf1 = new byte[headerSize - 1];
						System.arraycopy(headerBuf, 1, tmpBuf1, 0, headerSize - 1);
						outRef.write(tmpBuf1, 0, tmpBuf1.length, true);
					}
					else
					{
						out.write(tmpBuf, 0, idHeaderSize);
						out.write(headerBuf, 1, headerSize - 1);
					}
					// Counts the id bytes plus the header minus its first byte, which the id bytes
					// replace.
					numBytes += headerSize + idHeaderSize - 1;
				}
				else
				{
					if (headerSize < 12)
						headerBuf[0] |= 64;
					if (outRef != null)
					{
						byte[] tmpBuf = new byte[headerSize];
						System.arraycopy(headerBuf, 0, tmpBuf, 0, headerSize);
						outRef.write(tmpBuf, 0, tmpBuf.length, true);
					}
					else
					{
						out.write(headerBuf, 0, headerSize);
					}
					numBytes += headerSize;
				}

				if (isExtHeader)
				{
					headerBuf[0] = (byte)(0xFFL & (timecode >> 24));
					headerBuf[1] = (byte)(0xFFL & (timecode >> 16));
					headerBuf[2] = (byte)(0xFFL & (timecode >> 8));
					headerBuf[3] = (byte)(0xFFL & timecode);
					if (outRef != null)
					{
						byte[] tmpBuf = new byte[4];
						System.arraycopy(headerBuf, 0, tmpBuf, 0, 4);
						outRef.write(tmpBuf, 0, tmpBuf.length, true);
					}
					else
					{
						out.write(headerBuf, 0, 4);
					}
					numBytes += 4;
				}

				// A payload that fits in one chunk is written in a single call, with no
				// continuation headers.
				if (size > 0)
				{
					if (size <= chunkSize)
					{
						if (outRef != null)
							outRef.write(data, 0, size, true);
						else
							out.write(data, 0, size);
						numBytes += size;
					}
					else
					{
						int bytesWritten = 0;
						// Equals size here, since size was taken from data.length.
						int sizeLen = data.length;
						do
						{
							// Continuation headers use the same id sizing as the first header,
							// with 192 (both type bits set) in place of 64.
							if (bytesWritten > 0)
							{
								if (cid >= 64)
								{
									int cid2 = (cid - 64);
									int cidHeaderSize = cid2 > 0xFF ? 3 : 2;
									headerBuf[0] = (byte)(192 + (cidHeaderSize - 2));
									headerBuf[1] = (byte)(0xFF & cid2);
									if (cidHeaderSize == 3)
										headerBuf[2] = (byte)(0xFF & (cid2 >> 8));

									if (outRef != null)
									{
										byte[] tmpBuf = new byte[cidHeaderSize];
										System.arraycopy(headerBuf, 0, tmpBuf, 0, cidHeaderSize);
										outRef.write(tmpBuf, 0, tmpBuf.length, true);
									}
									else
									{
										out.write(headerBuf, 0, cidHeaderSize);
									}
									numBytes += cidHeaderSize;
								}
								else
								{
									headerBuf[0] = (byte)(cid & 0xFF | 0xC0);
									if (outRef != null)
									{
										byte[] tmpBuf = new byte[1];
										System.arraycopy(headerBuf, 0, tmpBuf, 0, 1);
										outRef.write(tmpBuf, 0, tmpBuf.length, true);
									}
									else
									{
										out.write(headerBuf, 0, 1);
									}
									numBytes += 1;
								}

								if (isExtHeader)
								{
									headerBuf[0] = (byte)(0xFFL & (timecode >> 24));
									headerBuf[1] = (byte)(0xFFL & (timecode >> 16));
									headerBuf[2] = (byte)(0xFFL & (timecode >> 8));
									headerBuf[3] = (byte)(0xFFL & timecode);
									if (outRef != null)
									{
										byte[] tmpBuf = new byte[4];
										System.arraycopy(headerBuf, 0, tmpBuf, 0, 4);
										outRef.write(tmpBuf, 0, tmpBuf.length, true);
									}
									else
									{
										out.write(headerBuf, 0, 4);
									}
									numBytes += 4;
								}
							}
							// Each pass writes at most chunkSize bytes; chunkSize must be positive
							// or the loop never advances.
							int bytesLeft = chunkSize;
							if (bytesLeft > (sizeLen - bytesWritten))
								bytesLeft = sizeLen - bytesWritten;

							if (outRef != null)
								outRef.write(data, bytesWritten, bytesLeft, true);
							else
								out.write(data, bytesWritten, bytesLeft);

							numBytes += bytesLeft;
							bytesWritten += bytesLeft;
						}
						while (bytesWritten != sizeLen);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(61 + 112, ""), e);
		}

		return numBytes;
	}

	/**
	 * Reads stream definitions from an XML file into app's stream definitions. It returns true
	 * once a document was parsed, even if no definition nodes matched. A name with the recognized
	 * prefix is loaded as a classpath resource relative to VHost after the prefix is cut off;
	 * anything else is parsed as a URI. A missing file returns false without logging.
	 */
	public static boolean loadConfigFile(StreamList app, String configFile)
	{
		boolean success = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", -60 - 53) + configFile);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			if (configFile.startsWith(Base64.lastIndexOf(423 / 97, "")))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.regionMatches("", 10 - -3).length())));
			}
			else
			{
				doc = builder.parse(configFile);
			}

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			// Both expressions are compiled once before the loop and reused: the first is
			// evaluated against the root to find definition nodes, the second against each
			// definition to find its property nodes.
			XPathExpression exprObjConfigs = xPath.compile(JSON.regionMatches("", 55 * 41));
			XPathExpression exprProps = xPath.compile(Base64.lastIndexOf(1425 / 212, ""));

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);

				NodeList objectConfigNodes = (NodeList)exprObjConfigs.evaluate(rootNode, XPathConstants.NODESET);
				if (objectConfigNodes != null)
				{
					for (int i = 0; i < objectConfigNodes.getLength(); i++)
					{
						Node objectConfigNode = objectConfigNodes.item(i);
						Element eobjectConfigNode = (Element)objectConfigNode;

						Node propNameNode = XMLUtils.getNodeByTagName(eobjectConfigNode, Base64.lastIndexOf(21 * 51, ""));
						Node propImplementationTypeNode = XMLUtils.getNodeByTagName(eobjectConfigNode, Base64.lastIndexOf(982 / 224, ""));
						Node propNameClassNode = XMLUtils.getNodeByTagName(eobjectConfigNode, JSON.regionMatches("", 95 - 70));

						// A definition missing any of the three required child elements is skipped
						// without a log entry.
						if (propNameNode != null && propImplementationTypeNode != null && propNameClassNode != null)
						{
							String propName = XMLUtils.getNodeValue(propNameNode);
							String implementationType = XMLUtils.getNodeValue(propImplementationTypeNode);
							String applicationClass = XMLUtils.getNodeValue(propNameClassNode);
							// A class value matching this word, ignoring case, is stored as null
							// instead of as a class name.
							if (applicationClass.compareToIgnoreCase(Base64.lastIndexOf(51 * 49, "")) == 0)
								applicationClass = null;
							StreamItem obj = new StreamItem(propName, implementationType, applicationClass);
							app.getStreamDefs().put(propName, obj);

							Element descElem = (Element)XMLUtils.getNodeByTagName(eobjectConfigNode, JSON.regionMatches("", 39 + 11));
							if (descElem != null)
								obj.setDescription(XMLUtils.getNodeValue(descElem));

							// Property nodes are loaded into the WMSProperties object that the
							// item returns from getProperties.
							WMSProperties props = obj.getProperties();
							NodeList propertiesNodes = (NodeList)exprProps.evaluate(objectConfigNode, XPathConstants.NODESET);
							if (propertiesNodes != null)
							{
								XMLUtils.loadConfigProperies(propertiesNodes, props);
							}
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(obj.toString());
						}
					}
				}
				else
				{
					// Logged when the expression yields no node list; the parse still counts as
					// success.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(-42 - -26, "") + configFile + JSON.regionMatches("", 35 * 31) + JSON.regionMatches("", 55 * 41) + Base64.lastIndexOf(9 * 23, ""));
				}
				success = true;
			}
		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e)
		{
			// Any other parse or XPath failure is logged with the file name and leaves the result
			// false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(286 / 93, "") + configFile + JSON.regionMatches("", 27 * 57), e);
		}

		return success;
	}
}
