/*
 * Turns the newest bytes read on a connection into chunked messages and acts on each message once
 * all of its bytes have arrived. Unparsed bytes and unfinished request functions from the previous
 * call are taken from the connection first, and whatever is still incomplete at the end is stored
 * back on it, so calls must follow the order in which data arrives. When the connection's protocol
 * is 4 the WOWZ session reads the headers; otherwise a basic header byte selects a 1, 4, 8 or 12
 * byte header. Each channel builds its message in an AMFObj kept in the connection's list.
 * Finished media goes to a stream, and control and function messages are handled here or passed to
 * NetConnectionProcessFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{

	/**
	 * Logs the client id, then closes the connection; any exception from close is logged and
	 * swallowed, so the parse loop goes on to its own break.
	 */
	private static void closeConnection(INetConnection netConnection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.lastIndexOf(-13 - -17, "") + netConnection.getClientId());
		try
		{
			if (netConnection != null)
				netConnection.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 120 + 98), e);
		}
	}
	@SuppressWarnings("unchecked")
	public static void processNextRequest(INetConnection netConnection, ByteBuffer inBuffer, int availableStreamChunks, int bytesRead, List amfChunks)
	{
		// Keep putting in the buffer, processing and removing messages until done.
		try
		{
			int buffPos = 0;
			byte[] buff = null;
			byte[] leftOverBuff = null;
			int leftOverCID = -1;

			// Leftovers are cleared as soon as they are taken, so they are consumed once and only
			// the end of this call can store new ones.
			leftOverBuff = netConnection.getLeftOverData();
			leftOverCID = netConnection.getLeftOverCID();
			netConnection.clearLeftOverData();

			int buffLen = bytesRead;
			if (leftOverBuff != null)
			{
				// copy remaining buffer from last message to the beginning of this message
				buffLen = leftOverBuff.length + bytesRead;
				// Leftover bytes go first, then the new bytes. For example, 10 leftover and 100
				// new bytes give a 110-byte buff with the new data at 10..109, parsed from
				// position 0.
				buff = new byte[buffLen];
				System.arraycopy(leftOverBuff, 0, buff, 0, leftOverBuff.length);
				inBuffer.position(inBuffer.limit() - bytesRead);
				inBuffer.get(buff, leftOverBuff.length, bytesRead);
			}
			else
			{
				buffLen = bytesRead;
				try
				{
					// With no leftovers the backing array is parsed in place, and buffLen becomes
					// an absolute end index: limit 300 and bytesRead 100 give buffPos 200 and
					// buffLen 300. If array() throws, buff stays null and the bytes are copied
					// below.
					buff = inBuffer.array();
					buffPos = inBuffer.limit() - buffLen;
					buffLen += buffPos;
				}
				catch (Exception e)
				{
				}

				if (buff == null)
				{
					buff = new byte[bytesRead];
					inBuffer.position(inBuffer.limit() - bytesRead);
					inBuffer.get(buff);
				}
			}

			int initHeaderPosition = buffPos;
			int readLen = buffLen - buffPos;

			// Partial functions are copied into a local map keyed by channel id and added to
			// amfChunks, so payload arriving now can be appended to them. The connection's map is
			// cleared and refilled at the end of the call.
			Map partialFunctions = new HashMap();
			Map tmpPartialFuncts = netConnection.getPartialFunctions();
			{
				Iterator<Integer> piter = tmpPartialFuncts.keySet().iterator();
				while (piter.hasNext())
				{
					Integer key = piter.next();
					partialFunctions.put(key, tmpPartialFuncts.get(key));
					amfChunks.add(tmpPartialFuncts.get(key));
				}
			}
			netConnection.clearPartialFunctions();

			List reqAMFObjs = netConnection.getReqAMFObjs();
			MediaStreamMap streams = netConnection.getStreams();
			IMediaStream stream = null;
			int lastStreamId = -1;
			// Kept in a local so that a set-chunk-size message later in this same buffer applies
			// to the chunks that follow it.
			int receiveChunkSize = netConnection.getReceiveChunkSize();

			// byte representing the channel id
			int cid = 0;
			// int representing message's data content type
			int type = 0;
			// int representing the sender stream id
			int src = 0;
			// int representing message timecode
			long timecode = 0;
			// remaining message size, header length and number of bytes taken from the current chunk
			int size = 0, headerLen = 0, bytesLeft;
			boolean isContainerFull = false;
			AMFObj amfObj = null;
			List<AMFObjChunk> amfObjChunks;
			AMFObjChunk amfObjChunk = null;
			int lastCid = -1;

			// guards against closing the connection more than once
			boolean sizeCheckError = false;
			int protocol = netConnection.getProtocol();
			WOWZSession wowzSession = netConnection.getWowzSession();
			while (true)
			{
				// Save the current position as we may need to loop around if there are not enough
				// bytes to process
				int lastBuffPos = buffPos;
				int headerOffset = 0;
				int fmt_cid_header_size = 0;
				int timecode_size = 0;
				int size_class_size = 0;

				if (protocol == 4)
				{
					WOWZHeader wowzHeader = null;
					// A saved channel id means the last call stopped inside this channel's payload
					// after its header was consumed, so the next bytes are more payload with no
					// header before them.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						// A null header means too few bytes are buffered; breaking keeps them as
						// leftover data for the next call.
						wowzHeader = wowzSession.parseHeader(buff, buffPos, buffLen - buffPos);
						if (wowzHeader == null)
						{
							break;
						}

						int headerSize = wowzSession.getHeaderSize(wowzHeader.flags);

						// Nothing is consumed unless the header and up to 512 payload bytes are
						// all present.
						if ((buffPos + headerSize + Math.min(wowzHeader.size, 512)) > buffLen)
						{
							break;
						}

						buffPos += headerSize;

						WOWZProtocolMsgResponse protocolMsgResonse = wowzSession.handleMessage(wowzHeader, buff, buffPos, Math.min(wowzHeader.size, 512));
						if (protocolMsgResonse.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 81 + 77) + protocolMsgResonse.description);
							NetConnectionProcessData.closeConnection(netConnection);
						}

						// Protocol messages are used up here, at most 512 bytes, and never reach a
						// channel's AMFObj.
						if (wowzHeader.isProtocol)
						{
							if (wowzSession.handleProtocolMessage(wowzHeader, buff, buffPos, Math.min(wowzHeader.size, 512)).action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(306 / 100, "") + protocolMsgResonse.description);
								NetConnectionProcessData.closeConnection(netConnection);
							}
							buffPos += Math.min(wowzHeader.size, 512);
							continue;
						}

						cid = wowzHeader.cid;
					}

					if (lastCid != cid)
					{
						// The lookup runs only when the channel changes. The list is padded with
						// nulls so that an index equals a channel id; for example, cid 5 on a list
						// of size 3 adds three nulls before the set.
						amfObj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}
						lastCid = cid;
					}

					// Only a freshly parsed header resets the container. A continuation keeps the
					// bytes already collected for the channel.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						amfObj.clearByteContainer();
					}

					src = amfObj.getSrc();
					type = amfObj.getType();
					// Bytes still missing from this message; a negative value means more was
					// collected than the declared size.
					size = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (size < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(22 - -41, "") + size);
						if (!sizeCheckError)
						{
							closeConnection(netConnection);
							sizeCheckError = true;
							break;
						}
						size = 0;
					}
					bytesLeft = size;

					// A message larger than what is buffered takes what is there and records its
					// channel. For example, 1000 missing bytes with 300 available take 300 and set
					// leftOverCID, so the next call resumes without a header.
					if (size > (buffLen - buffPos))
					{
						bytesLeft = buffLen - buffPos;
						leftOverCID = cid;
					}
				}
				else
				{
					byte b = buff[buffPos];
					headerLen = 1;
					// The top two bits choose the header length: 0 gives 12 bytes, 1 gives 8, 2
					// gives 4 and 3 gives 1. The low six bits are the channel id.
					switch (b & 0xC0)
					{
						case 0xc0: // 192 - 3
							headerLen = 1;
							break;
						case 0x80: // 128 - 2
							headerLen = 4;
							break;
						case 0x40: // 64 - 1
							headerLen = 8;
							break;
						case 0x00: // 0 - 0
							headerLen = 12;
							break;
						default:
							// unknown...
							String hexString = Integer.toHexString((0xFF & buff[buffPos]));
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 625 / 104) + hexString + Base64.lastIndexOf(8 - -3, "") + buffPos);
							if (!sizeCheckError)
							{
								closeConnection(netConnection);
								sizeCheckError = true;
							}
							break;
					}
					cid = b & 0x3F;

					// channel ids 0 and 1 announce an extended channel id in the following bytes
					if (cid <= 1)
					{
						buffPos += 1;
						// Channel id 0 is followed by one extra id byte and id 1 by two; the real
						// id is 64 plus their value, so id 0 followed by byte 10 gives channel 74.
						headerOffset += cid + 1;

						if (buffPos + headerOffset > buffLen)
						{
							buffPos = lastBuffPos;
							break;
						}

						cid = 0x40 + BufferUtils.byteArrayToInt(buff, buffPos, headerOffset, true);
						// This leaves buffPos on the last extra id byte, so the shared single-byte
						// step below moves past it just as it moves past a plain basic header.
						buffPos += headerOffset - 1;
					}

					if (lastCid != cid)
					{
						amfObj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}
						lastCid = cid;
					}

					// The whole header must be buffered, or the position rewinds to the start of
					// this chunk and parsing waits for more data.
					if (buffPos + headerLen + headerOffset > buffLen)
					{
						buffPos = lastBuffPos;
						break;
					}

					buffPos += 1;

					timecode = -1;

					if (headerLen >= 4)
					{
						// A 24-bit timecode of 0xFFFFFF means a 4-byte extended timecode follows
						// the header. The flag stays on the AMFObj until its message is complete,
						// so continuation chunks read it too.
						timecode = BufferUtils.byteArrayToInt(buff, buffPos, 3, false);
						amfObj.setLongTimecode((timecode == 0xFFFFFF));
						buffPos += 3;
					}

					if (headerLen >= 8)
					{
						// A 3-byte message length comes first, then a 1-byte message type.
						size = BufferUtils.byteArrayToInt(buff, buffPos, 3, false);
						buffPos += 3;
						amfObj.setSize(size);

						amfObj.setType(0xFF & buff[buffPos]);
						buffPos += 1;
					}

					if (headerLen == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(buff, buffPos, 4, true));
						buffPos += 4;
					}

					if (amfObj.isLongTimecode())
					{
						if ((buffPos + 4) > buffLen)
						{
							buffPos = lastBuffPos;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(buff, buffPos, 4, false);
						amfObj.setTimecode(timecode);
						buffPos += 4;
					}

					src = amfObj.getSrc();
					type = amfObj.getType();
					// One chunk carries at most receiveChunkSize payload bytes and never more than
					// the message still needs. With a chunk size of 128 and a 300-byte message,
					// the chunks carry 128, 128 and 44 bytes.
					bytesLeft = receiveChunkSize;
					if (headerLen >= 4)
						amfObj.clearByteContainer();
					size = amfObj.getSize() - amfObj.getByteContainerLevel();

					if (size < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(-31 - -3, "") + size);
						if (!sizeCheckError)
						{
							closeConnection(netConnection);
							sizeCheckError = true;
							break;
						}
						size = 0;
					}
					bytesLeft = Math.min(bytesLeft, size);
					// Unlike the WOWZ path, the whole chunk payload must be buffered here, or
					// parsing rewinds and waits.
					if (bytesLeft > buffLen - buffPos)
					{
						buffPos = lastBuffPos;
						break;
					}

					// One-byte headers carry no timecode and reuse the stored one. Headers of 4
					// and 8 bytes store their value, which is used as a delta below.
					if (timecode == -1)
						timecode = amfObj.getTimecode();
					else if (headerLen < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(timecode);

					// The absolute timecode moves only on the first chunk of a message, not on its
					// continuations.
					if (amfObj.isByteContainerEmpty())
					{
						long prevAbsTimecode = amfObj.getAbsTimecode();
						String timecodeMode = "";
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							timecodeMode = Base64.lastIndexOf(-49 - 54, "");
						}
						else if (headerLen == 12)
						{
							long absTimecode = amfObj.getAbsTimecode();
							// A 12-byte header carries an absolute 24-bit value, and the bits
							// above 24 count rollovers. For example, with absolute 16777232 (high
							// 16777216, low 16) and timecode 16777000, the result is 16777216 -
							// 16777216 + 16777000 = 16777000.
							long highBits = absTimecode & ~0xFFFFFFL;
							long lowBits = absTimecode & 0xFFFFFFL;
							// a timecode just below the 24-bit limit arriving right after a rollover belongs to the previous cycle
							if (highBits > 0L && lowBits <= 250L && timecode >= 16776966L)
							{
								long adjustedTimecode = highBits - 16777216L + timecode;
								amfObj.setAbsTimecodeLong(adjustedTimecode);
								timecodeMode = Base64.lastIndexOf(12 + 59, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.regionMatches("", 23 - -44) + highBits + JSON.regionMatches("", -66 - -60) + lowBits + JSON.regionMatches("", 23 * 47) + timecode + Base64.lastIndexOf(5 + 125, "") + adjustedTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								if (prevAbsTimecode == 0L)
									amfObj.setTimecode(timecode);
								timecodeMode = Base64.lastIndexOf(4 + 118, "");
							}
						}
						else
						{
							// Timecodes in 4 and 8 byte headers are deltas added to the running
							// absolute timecode.
							amfObj.incAbsTimecode(timecode);
							timecodeMode = JSON.regionMatches("", 86 - 9);
						}
					}
				}

				// We have enough data to actually fetch all the payload data.
				amfObjChunks = null;
				amfObjChunk = null;

				amfObj.addChunk(buff, buffPos, bytesLeft);
				amfObj.incByteContainerLevel(bytesLeft);
				isContainerFull = amfObj.isByteContainerFull();

				if (isContainerFull)
				{
					// Control messages below read their fields from the first chunk of the message
					// only.
					amfObjChunks = amfObj.getChunks();
					if (amfObjChunks.size() > 0)
						amfObjChunk = amfObjChunks.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				// Video and audio are special cases
				if (isContainerFull)
				{
					// Media and data messages with a nonzero stream id go to a stream. The lookup
					// is repeated only when the stream id changes, and a target stream set on the
					// connection takes priority.
					if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
					{
						if (src != lastStreamId)
						{
							IMediaStream targetStream = ((NetConnection) netConnection).getTargetStream();
							if (targetStream != null)
								stream = targetStream;
							else
							{
								stream = streams.getStream(netConnection, src);
							}
						}

						if (stream != null)
						{
							lastStreamId = src;
							int amfObjSize = amfObj.getSize();

							// Process audio data
							if (type == 8)
							{
								// Size and timecode are set before the packet starts, then the
								// chunks are appended in order, and each one counts toward the
								// connection's media-in bytes.
								stream.setAudioSize(amfObjSize);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								{
									Iterator<AMFObjChunk> citer = amfObjChunks.iterator();
									while (citer.hasNext())
									{
										AMFObjChunk chunk = citer.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
									}
								}
							}
							// Process video data
							else if (type == 9)
							{
								stream.setVideoSize(amfObjSize);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								{
									Iterator<AMFObjChunk> citer = amfObjChunks.iterator();
									while (citer.hasNext())
									{
										AMFObjChunk chunk = citer.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
									}
								}
							}
							else if (type == 18 || type == 15)
							{
								stream.setDataType(type);
								stream.setDataSize(amfObjSize);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								{
									Iterator<AMFObjChunk> citer = amfObjChunks.iterator();
									while (citer.hasNext())
									{
										AMFObjChunk chunk = citer.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
									}
								}
							}
						}
						else
							lastStreamId = -1;
					}

					// we have all the audio and video data and so we don't have to do
					// anything special for them here...
					if (type != 8 && type != 9)
					{
						if (type == 1)
						{
							// The new chunk size is read from the start of the payload. A value of
							// zero or less closes the connection and stops parsing, because with a
							// zero chunk size no chunk could carry bytes and the loop would not
							// advance.
							int newChunkSize = receiveChunkSize;
							if (amfObjChunk != null)
								newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
							if (newChunkSize <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Invalid chunk size: " + newChunkSize);
								if (!sizeCheckError)
								{
									closeConnection(netConnection);
									sizeCheckError = true;
								}
								break;
							}
							receiveChunkSize = newChunkSize;
							netConnection.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.regionMatches("", 72 + 78) + receiveChunkSize);
						}
						else if (type == 3)
						{
							int ackSize = 0;
							if (amfObjChunk != null)
								ackSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type == 4)
						{
							int data1 = 0;
							int data2 = 0;
							int eventType = 0;
							if (amfObjChunk != null)
								eventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
							if (eventType == 3)
							{
								if (amfObjChunk != null)
								{
									data1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									data2 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}

								// Event 3 becomes a type-20 function message sent to stream id
								// data1 with data2 as its last argument, and it is processed at
								// once.
								AMFDataList resultFunctionResult = new AMFDataList();
								resultFunctionResult.add(new AMFDataItem(JSON.regionMatches("", -42 - 23)));
								resultFunctionResult.add(new AMFDataItem(0.0));
								resultFunctionResult.add(new AMFDataItem());
								resultFunctionResult.add(new AMFDataItem((double) data2));
								byte[] buff2 = resultFunctionResult.serialize();
								RequestFunction tmpFunc = new RequestFunction();
								tmpFunc.setSize(buff2.length);
								tmpFunc.setSrc(data1);
								tmpFunc.setType(20);
								tmpFunc.setTimecode(amfObj.getAbsTimecode());
								tmpFunc.setWmsNumber(cid);
								tmpFunc.addData(buff2, 0, buff2.length);
								List arrayList = new ArrayList();
								arrayList.add(tmpFunc);
								NetConnectionProcessFunctions.processFunctions(netConnection, arrayList);
							}
							else if (eventType == 6)
							{
								if (amfObjChunk != null)
									data1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								byte[] rType = new byte[] {};
								// Event 6 queues a response function with an empty payload on the
								// connection.
								ResponseFunction respFunc = new ResponseFunction(netConnection);
								respFunc.addBytes(rType);
								netConnection.getRespFunctions().add(respFunc);
							}
							else if (eventType == 7)
							{
								if (amfObjChunk != null)
									data1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// Event 7 passes its 4-byte value to the connection's ping
								// handling.
								netConnection.handlePingResult(data1, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
							// Function messages look up any request already in progress on this
							// channel.
							RequestFunction func = (RequestFunction) partialFunctions.get(new Integer(cid));
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 128 / 33) + type + Base64.lastIndexOf(35 * 7, "") + amfObj.getSize());
								if (!sizeCheckError)
								{
									closeConnection(netConnection);
									sizeCheckError = true;
									break;
								}
							}

							boolean isFirstRecv = (func == null);
							if (!isFirstRecv)
								isFirstRecv = true;
							if (isFirstRecv)
							{
								// start a new request function for this channel
								func = new RequestFunction();
								func.setSize(amfObj.getSize());
								func.setSrc(amfObj.getSrc());
								func.setType(type);
								func.setTimecode(amfObj.getAbsTimecode());
								func.setWmsNumber(cid);
								partialFunctions.put(new Integer(cid), func);
								if (amfObj.getSize() > 0) // don't process empty functions
									amfChunks.add(func);
							}

							if (func != null)
							{
								{
									Iterator<AMFObjChunk> citer = amfObjChunks.iterator();
									while (citer.hasNext())
									{
										AMFObjChunk chunk = citer.next();
										func.addData(chunk.buffer, chunk.offset, chunk.len);
									}
								}

								if (isContainerFull)
								{
									// A finished function is processed, then removed from both
									// amfChunks and the partial map, so the flush at the end does
									// not store it on the connection.
									List arrayList = new ArrayList();
									arrayList.add(func);
									NetConnectionProcessFunctions.processFunctions(netConnection, arrayList);
									amfChunks.remove(func);
									partialFunctions.remove(new Integer(cid));
								}

							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(1025 / 151, ""));
							}
						}
					}
				}

				// Skips the payload just consumed. A WOWZ payload cut short by the end of the
				// buffer makes this equal to buffLen.
				buffPos += bytesLeft;

				if (buffPos >= buffLen)
					break;
			}

			// We need to save the buff if partial data remains...
			if (buffPos < buffLen)
			{
				netConnection.setLeftOverData(buff, buffPos, buffLen - buffPos, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				netConnection.setLeftOverData(null, 0, 0, leftOverCID);
			}

			//	Flush out partial data...
			Iterator<RequestFunction> k = amfChunks.iterator();
			while (k.hasNext())
			{
				RequestFunction func = k.next();
				if (func.isPartial())
				{
					Integer nCID = new Integer(func.getWmsNumber());
					netConnection.addPartialFunction(nCID, func);
					k.remove();
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(127 + 26, ""), exception);
		}
		finally
		{
			inBuffer.release();
		}

	}

}
