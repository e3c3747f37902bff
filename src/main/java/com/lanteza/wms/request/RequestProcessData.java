/*
 * Reassembles inbound chunked messages from one client read into complete messages and dispatches
 * them. processNextRequest first joins bytes saved from the previous read with the new buffer. It
 * then walks the headers, either through the client's WOWZSession (protocol 4) or by decoding a
 * byte-prefixed header of 12, 8, 4 or 1 bytes, and adds each chunk to a per-chunk-id AMFObj kept
 * in the client's list. When an AMFObj holds a full message, audio, video and data go to the
 * owning IMediaStream, control messages update chunk size, buffer time or ping state, and function
 * messages become RequestFunction objects run through flushFunction. Unparsed tails, the pending
 * chunk id and still-partial functions are saved on the Client for the next call, and
 * killConnection closes and deregisters the client when a header, size or backlog check fails.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	/**
	 * Width of the window, in timecode units, on each side of a 24-bit timecode wrap, used by the
	 * 12-byte header rollover check. With 250, a stored low part up to 250 and an incoming value
	 * of at least 16776966 count as a step back across the wrap.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * One contiguous byte range to parse: myData holds the bytes, index is the first byte to read,
	 * and myDataLen is the exclusive end offset into myData rather than a count from index.
	 */
	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs the client id, then closes the client's IoSession if it has one. Any exception from
	 * close is ignored, so the client is still removed from the vhost by id afterwards. Closing
	 * and removal need both vhost and client to be non-null.
	 */
	protected static void killConnection(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.regionMatches("", 337 / 87) + client.getClientId());
		if (vhost != null && client != null) {
			IoSession ioSession = client.getIoSession();
			if (ioSession != null) {
				try {
					ioSession.close();
				} catch (Exception e) {
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	// processes the function right away unless it is still partial
	public static void flushFunction(IVHost vhost, Client client, List<RequestFunction> rfList, RequestFunction reqFunction) {
		// A partial function is left in rfList; processNextRequest later moves whatever is still
		// partial there back onto the client.
		if (reqFunction.isPartial())
			return;

		// The function runs on its own through a one-element list. It is then dropped from rfList
		// so the end-of-call sweep does not see it again, and the client's activity is touched.
		List<RequestFunction> tmpList = new ArrayList<RequestFunction>();
		tmpList.add(reqFunction);
		RequestProcessFunctions.processFunctions(vhost, client, tmpList);
		rfList.remove(reqFunction);
		client.touch();
	}

	/**
	 * Parses sourceBufferLen bytes of sourceBuffer's backing array, starting at sourceBufferIndex,
	 * together with any bytes left over from the previous call. Functions run as they complete,
	 * and still-partial ones collected in rfList are stored on the client. sourceBuffer is
	 * released on every exit path, including exceptions.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer sourceBuffer, int sourceBufferIndex, int sourceBufferLen, List<RequestFunction> rfList) {

		boolean doAMFSwitchLog = false;
		
		try {
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			// Leftover state is taken and cleared up front. It is set again only at the end of a
			// chunk range, when bytes remain unparsed or a chunk id is still mid-message.
			client.clearLeftOverData();

			ContentChunk cArray[] = null;
			sourceBuffer.position(0);
			int index = 0;
			int myDataLen = 0;
			// Reads straight from the buffer's backing array using explicit offsets.
			byte[] myData = sourceBuffer.array();
			myDataLen = sourceBufferLen;
			index = sourceBufferIndex;

			// With leftover bytes the parse works on a copy. If leftOverMissing is between 1 and
			// the new length, only that many new bytes are appended to finish the pending chunk,
			// and the rest of the new read is parsed in place as a second range. Otherwise all new
			// bytes go into one merged range. Example: 5 leftover bytes, leftOverMissing 3 and 10
			// new bytes at index 0 give an 8-byte first range and a second range over new bytes 3
			// to 10.
			if (leftOverData != null) {
				int arrayLen = 1;
				int firstChunkIndex = 0;
				int secondChunkIndex = 0;

				if (leftOverMissing > 0 && leftOverMissing < myDataLen) {
					arrayLen++;
					firstChunkIndex = 0;
					secondChunkIndex = 1;
				}

				cArray = new ContentChunk[arrayLen];
				cArray[firstChunkIndex] = new ContentChunk();
				if (arrayLen == 1) {
					cArray[firstChunkIndex].myDataLen = leftOverData.length + myDataLen;
					cArray[firstChunkIndex].myData = new byte[cArray[firstChunkIndex].myDataLen];
					System.arraycopy(leftOverData, 0, cArray[firstChunkIndex].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, cArray[firstChunkIndex].myData, leftOverData.length, myDataLen);
				} else {
					cArray[firstChunkIndex].myDataLen = leftOverData.length + leftOverMissing;
					cArray[firstChunkIndex].myData = new byte[cArray[firstChunkIndex].myDataLen];
					System.arraycopy(leftOverData, 0, cArray[firstChunkIndex].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, cArray[firstChunkIndex].myData, leftOverData.length, leftOverMissing);

					cArray[secondChunkIndex] = new ContentChunk();
					// myDataLen here is an end offset (index + length), following ContentChunk's
					// convention. The start skips the leftOverMissing bytes already copied into
					// the first range.
					cArray[secondChunkIndex].myDataLen = index + myDataLen;
					cArray[secondChunkIndex].myData = myData;
					cArray[secondChunkIndex].index = index + leftOverMissing;
				}

			} else {
				// Without leftovers the new bytes are parsed in place from sourceBufferIndex.
				cArray = new ContentChunk[1];
				cArray[0] = new ContentChunk();
				cArray[0].myDataLen = index + myDataLen;
				cArray[0].myData = myData;
				cArray[0].index = index;
			}

			// Partial functions saved by the previous call are copied into a local map keyed by
			// chunk id and appended to rfList. Their data keeps accumulating, and at the end they
			// are either run or handed back to the client.
			Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> pfTable = client.getPartialFunctions();
			for (Iterator<Integer> iter = pfTable.keySet().iterator(); iter.hasNext();) {
				Integer cid = iter.next();
				partialFunctions.put(cid, pfTable.get(cid));
				rfList.add(pfTable.get(cid));
			}
			client.clearPartialFunctions();

			// amfObjs is indexed by chunk id and holds one AMFObj per id. Each AMFObj carries
			// size, type, source, timecodes and the accumulated bytes across calls.
			List<AMFObj> amfObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// cc_size is the current receive chunk size; it can change mid-call when a chunk-size
			// message is read below.
			int cc_size = client.getReceiveChunkSize();

			// lastSrc caches the source id of activeStream, so the stream lookup runs only when
			// the source changes; prevCID does the same for the amfObjs lookup.
			int lastSrc = -1;
			IMediaStream activeStream = null;
			int prevCID = -1;
			AMFObj amfObj = null;

			// unreadBytes is how many more bytes the last, cut-off chunk body needs. It is handed
			// to the client as leftOverMissing when leftover data is saved.
			int unreadBytes = 0;

			int protocolId = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();

			for (int i = 0; i < cArray.length; i++) {

				index = cArray[i].index;
				myData = cArray[i].myData;
				myDataLen = cArray[i].myDataLen;

				// Each pass parses one header and one chunk body starting at index. An incomplete
				// header or body rewinds index to orig_index and breaks, so the saved leftover
				// starts at that header.
				while (true) {

					int orig_index = index;
					int headerSize = 0;
					long timecode = -1;

					int src_size = 0;
					int src_type = 0;
					int src_src = -1;
					int chunkSize = 0;

					int cid = 0;
					WOWZHeader hdr = null;

					// Protocol 4 frames messages through the client's WOWZSession instead of the
					// byte-prefixed headers parsed in the else branch.
					if (protocolId == 4) {

						// A chunk id carried over from the previous call means its message body is
						// still arriving with no new header, so parsing resumes directly on the
						// body.
						if (leftOverCID >= 0) {
							cid = leftOverCID;
							leftOverCID = -1;
						} else {
							hdr = wowzSession.parseHeader(myData, index, myDataLen - index);
							if (hdr == null) {
								unreadBytes = 0;
								index = orig_index;
								break;
							}
							headerSize = wowzSession.getHeaderSize(hdr.flags);
							// Only up to 512 payload bytes must be present with the header before
							// the session handlers see it; a shorter buffer rewinds and waits.
							int payloadSize = Math.min(hdr.size, 512);
							if (index + headerSize + payloadSize > myDataLen) {
								unreadBytes = 0;
								index = orig_index;
								break;
							}

							index += headerSize;

							// An action value of 2 from either session handler logs the
							// description and kills the connection.
							WOWZProtocolMsgResponse wowzProtocolResp = wowzSession.handleMessage(hdr, myData, index, payloadSize);
							if (wowzProtocolResp.action == 2) {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(33 * 39, "") + wowzProtocolResp.description);
								killConnection(vhost, client);
							}

							// Protocol messages are consumed by the session handler and never
							// reach an AMFObj; parsing moves past the payload and continues with
							// the next header.
							if (hdr.isProtocol) {

								wowzProtocolResp = wowzSession.handleProtocolMessage(hdr, myData, index, payloadSize);
								if (wowzProtocolResp.action == 2) {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 44-(-3)) + wowzProtocolResp.description);
									killConnection(vhost, client);
								}

								index += payloadSize;
								continue;
							}

							cid = hdr.cid;
						}

						if (prevCID != cid) {
							// The list is padded with nulls so the id can serve as an index. For
							// example, id 70 on a 5-entry list pads it to 71 entries before the
							// new AMFObj is stored.
							amfObj = (cid < amfObjs.size() ? amfObjs.get(cid) : null);
							if (amfObj == null) {
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (amfObjs.size() <= cid)
									amfObjs.add(null);
								amfObjs.set(cid, amfObj);
							}
							prevCID = cid;
						}

						// Only a freshly parsed header updates size, type and source. The timecode
						// is either set outright or added as a delta, depending on the header's
						// isTimecodeAbs flag.
						if (hdr != null) {
							amfObj.setSize(hdr.size);
							amfObj.setType(hdr.type);
							amfObj.setSrc(hdr.src);
							if (hdr.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(hdr.timecode);
							else
								amfObj.incAbsTimecode(hdr.timecode);
						}

						src_size = amfObj.getSize();
						src_type = amfObj.getType();
						src_src = amfObj.getSrc();

						// Remaining bytes of the current message. A negative value means more
						// bytes were accumulated than the message size allows; this logs up to 128
						// bytes of hex from the header start, kills the connection and continues
						// with zero remaining.
						int actualByteOffsetLevel = src_size - amfObj.getByteContainerLevel();
						if (actualByteOffsetLevel < 0) {
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.regionMatches("", 43 * 33);

							int dataOffset = orig_index;
							String logData = "";
							if (dataOffset >= 0) {
								int printLen = 128;
								if (printLen > (myDataLen - dataOffset))
									printLen = (myDataLen - dataOffset);
								if (printLen > 0) {
									logData = BufferUtils.encodeHexString(myData, dataOffset, printLen);
								}
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									JSON.regionMatches("", 36 - -29) + client.getClientId() + "" + flashVer + Base64.lastIndexOf(36 - -2, "") + headerSize + "" + amfObj.getByteContainerLevel() + ""
											+ logData);
							if (!doAMFSwitchLog) {
								doAMFSwitchLog = true;
							}
							killConnection(vhost, client);
							actualByteOffsetLevel = 0;
						}

						// For protocol 4 the chunk is the whole remaining message, cut to what
						// this buffer still holds.
						chunkSize = actualByteOffsetLevel;
						// the rest of this message arrives with the next read
						if (chunkSize > (myDataLen - index)) {
							chunkSize = (myDataLen - index);
							leftOverCID = cid;
						}

					} else {

						// The top two bits of the first byte select the header length: 0 gives 12
						// bytes, 64 gives 8, 128 gives 4 and 192 gives the 1-byte continuation
						// form.
						headerSize = 1;
						byte amfHeaderRaw = myData[index];
						switch (amfHeaderRaw & 0xC0) {
							case 0:
								headerSize = 12;
								break;
							case 64:
								headerSize = 8;
								break;
							case 128:
								headerSize = 4;
								break;
							case 192:
								headerSize = 1;
								break;
							default:
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.regionMatches("", 127-74);

								String logData = "";
								int dataOffset = orig_index;
								if (dataOffset >= 0) {
									int printLen = 128;
									if (printLen > (myDataLen - dataOffset))
										printLen = (myDataLen - dataOffset);
									if (printLen > 0)
										logData = BufferUtils.encodeHexString(myData, dataOffset, printLen);
								}

								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(120+123, "") + client.getClientId() + "" + flashVer
										+ Base64.lastIndexOf(33*7, "") + (amfHeaderRaw & 0xC0) + Base64.lastIndexOf(1344/204, "") + logData);
								if (!doAMFSwitchLog) {
									doAMFSwitchLog = true;
								}
								killConnection(vhost, client);
								break;
						}

						// chunk stream ids 0 and 1 announce one or two extra id bytes
						int cIDBytes = 0;
						// The low six bits are the chunk id, and extended ids are offset by 64.
						// For example, low bits 0 followed by a byte of 10 give id 74.
						cid = myData[index] & 0x3f;
						if (cid <= 1) {
							cIDBytes = 1 + cid;
							index++;
							if (index + cIDBytes > myDataLen) {
								unreadBytes = 0;
								index = orig_index;
								break;
							}
							cid = 64 + BufferUtils.byteArrayToInt(myData, index, cIDBytes, true);
							// Leaves index on the last id byte, so the shared increment below
							// steps past the basic header in both the short and the extended case.
							index += cIDBytes - 1;
						}

						if (prevCID != cid) {
							// Same lookup-or-create step as in the protocol 4 branch, keyed by the
							// decoded chunk id.
							amfObj = (cid < amfObjs.size() ? amfObjs.get(cid) : null);
							if (amfObj == null) {
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (amfObjs.size() <= cid)
									amfObjs.add(null);
								amfObjs.set(cid, amfObj);
							}
							prevCID = cid;
						}

						// Makes sure the rest of the header is in the buffer before timecode,
						// size, type or source are read.
						if (index + headerSize + cIDBytes > myDataLen) {
							unreadBytes = 0;
							index = orig_index;
							break;
						}

						index++;

						// Headers of 4 or more bytes carry a 3-byte timecode. The all-ones value
						// 16777215 flags that the real timecode follows as 4 extra bytes after the
						// header.
						if (headerSize >= 4) {
							timecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
							amfObj.setLongTimecode(timecode == 16777215L);
							index += 3;
						}

						// 8- and 12-byte headers also carry a 3-byte message size and a 1-byte
						// type. Only the 12-byte form carries a 4-byte source id, so shorter
						// headers reuse the values already stored on the AMFObj.
						if (headerSize >= 8) {
							int size = BufferUtils.byteArrayToInt(myData, index, 3, false);
							index += 3;
							amfObj.setSize(size);
							int type = myData[index] & 0xFF;
							index += 1;
							amfObj.setType(type);
						}

						if (headerSize == 12) {
							int src = BufferUtils.byteArrayToInt(myData, index, 4, true);
							index += 4;
							amfObj.setSrc(src);
						}

						// The long-timecode flag stays on the AMFObj until its message completes,
						// so 1-byte-header chunks of such a message also read the 4 extra bytes.
						if (amfObj.isLongTimecode()) {
							if (index + 4 > myDataLen) {
								unreadBytes = 0;
								index = orig_index;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
							index += 4;
						}

						src_size = amfObj.getSize();
						src_type = amfObj.getType();
						src_src = amfObj.getSrc();
						chunkSize = cc_size;

						// Any header carrying a timecode starts a new message on this id, so
						// partly accumulated bytes are discarded; only 1-byte headers continue a
						// message.
						if (headerSize >= 4) {
							amfObj.clearByteContainer();
						}

						int actualByteOffsetLevel = src_size - amfObj.getByteContainerLevel();
						if (actualByteOffsetLevel < 0) {
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.regionMatches("", 58-(-15));

							int dataOffset = orig_index;
							String logData = "";
							if (dataOffset >= 0) {
								int printLen = 128;
								if (printLen > (myDataLen - dataOffset))
									printLen = (myDataLen - dataOffset);
								if (printLen > 0) {
									logData = BufferUtils.encodeHexString(myData, dataOffset, printLen);
								}
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									Base64.lastIndexOf(-19-(-47), "") + client.getClientId() + "" + flashVer + JSON.regionMatches("", 29+56) + headerSize + "" + amfObj.getByteContainerLevel() + ""
											+ logData);
							if (!doAMFSwitchLog) {
								doAMFSwitchLog = true;
							}
							killConnection(vhost, client);
							actualByteOffsetLevel = 0;
						}

						// The chunk is the smaller of the receive chunk size and what remains of
						// the message: cc_size 128, size 300 and 256 bytes held give 44. If the
						// body is not all here, unreadBytes records the shortfall: 128 needed with
						// 50 available gives 78.
						if (chunkSize > actualByteOffsetLevel)
							chunkSize = actualByteOffsetLevel;
						if ((index + chunkSize) > myDataLen) {
							unreadBytes = chunkSize - (myDataLen - index);
							index = orig_index;
							break;
						}

						// A header without a timecode reuses the AMFObj's stored timecode. A 4- or
						// 8-byte header stores its value as the new stored timecode, unless it was
						// a long one.
						if (timecode == -1) {
							timecode = amfObj.getTimecode();
						} else if ((headerSize < 12) && (!amfObj.isLongTimecode())) {
							amfObj.setTimecode(timecode);
						}

						// The absolute timecode changes only on the first chunk of a message. A
						// long or 12-byte timecode sets it outright, and a shorter header adds its
						// value as a delta.
						if (amfObj.isByteContainerEmpty()) {
							long tc = amfObj.getAbsTimecode();
							String logData = "";

							if (amfObj.isLongTimecode()) {
								amfObj.setAbsTimecodeLong(timecode);
								logData = Base64.lastIndexOf(59-50, "");
							} else if (headerSize == 12) {
								// a small absolute timecode right after a 24-bit wrap is taken as belonging before the wrap
								long timecodeHigh = (amfObj.getAbsTimecode() & ~0x00ffffffL);
								long timecodeLow = (amfObj.getAbsTimecode() & 0x00ffffffL);
								// Example: absolute 16777316 splits into high 16777216 and low
								// 100. An incoming 16777000 lies within the slop of the wrap, so
								// the adjusted value is 16777216 - 16777216 + 16777000 = 16777000
								// rather than a jump forward.
								if (timecodeHigh > 0 && timecodeLow <= TIMEROLLOVERSLOP && timecode >= (0x01000000 - TIMEROLLOVERSLOP)) {
									long adjTimecode = (timecodeHigh - 0x01000000 + timecode);
									amfObj.setAbsTimecodeLong(adjTimecode);
									logData = JSON.regionMatches("", 10+5);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(
											Base64.lastIndexOf(1040/200, "") + timecodeHigh + Base64.lastIndexOf(1222/230, "") + timecodeLow + Base64.lastIndexOf(1095/214, "") + timecode
													+ Base64.lastIndexOf(79+124, "") + adjTimecode);
								} else {
									amfObj.setAbsTimecodeShort(timecode);
									// tc is the absolute timecode read before the update, so the
									// stored timecode is seeded only when that value was 0.
									if (tc == 0)
										amfObj.setTimecode(timecode);
									logData = Base64.lastIndexOf(46-50, "");
								}
							} else {
								amfObj.incAbsTimecode(timecode);
								logData = Base64.lastIndexOf(402/72, "");
							}
						}

					}

					List<AMFObjChunk> containerChunks = null;
					boolean byteContainerFull = false;
					// Each parsed chunk gets the next value of the client's chunk counter. The
					// AMFObj records it as its last-touched counter for the backlog check below.
					long readChunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk payloadChunk = null;

					amfObj.addChunk(myData, index, chunkSize);
					amfObj.incByteContainerLevel(chunkSize);
					amfObj.setChunkCounter(readChunkCounter);

					// A full container means the message is complete. Its chunk list is taken for
					// dispatch, and the first chunk serves as payloadChunk for reading control
					// fields. The container and long-timecode flag are then reset for the next
					// message on this id.
					byteContainerFull = amfObj.isByteContainerFull();
					if (byteContainerFull) {
						containerChunks = amfObj.getChunks();
						if (containerChunks.size() > 0) {
							payloadChunk = containerChunks.get(0);
						}
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// Every 100th chunk, sums the bytes held by chunk ids above 63 that this chunk
					// did not touch. If that sum exceeds a positive getMaximumPendingReadBytes,
					// the connection is killed; a limit of 0 or less disables the check.
					if ((readChunkCounter % 100) == 0) {
						long totalAllocatedBuffers = 0;
						long bytesPending = 0;
						long maxChunkEntropy = 0;
						for (Iterator<AMFObj> iter = amfObjs.iterator(); iter.hasNext();) {
							AMFObj tmpAmfObj = iter.next();
							if (tmpAmfObj == null)
								continue;
							long tmpByteContainerLevel = tmpAmfObj.getByteContainerLevel();
							if (tmpByteContainerLevel <= 0)
								continue;
							totalAllocatedBuffers += tmpByteContainerLevel;
							if (tmpAmfObj.getChunkCounter() == readChunkCounter)
								continue;
							if (tmpAmfObj.getId() <= 63)
								continue;
							long chunkEntropy = readChunkCounter - tmpAmfObj.getChunkCounter();
							if (chunkEntropy > maxChunkEntropy)
								maxChunkEntropy = chunkEntropy;
							bytesPending += tmpByteContainerLevel;
						}
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();

						if (maxPendingReadBytes > 0 && bytesPending > maxPendingReadBytes) {
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.regionMatches("", 11*15);

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									Base64.lastIndexOf(36+99, "") + client.getClientId() + "" + flashVer + Base64.lastIndexOf(386/105, "") + src_type
											+ Base64.lastIndexOf(258/69, "") + amfObj.getSize() + Base64.lastIndexOf(52+99, "") + bytesPending + "" + maxPendingReadBytes);

							killConnection(vhost, client);
						}
					}

					// AV Streams are handled when there is a full buffer's worth of data
					if (byteContainerFull) {

						// Media messages with a positive source id go to that source's stream only
						// if the stream is not owned by a different client. The stream receives
						// size, absolute timecode and header size before the chunks are appended.
						if (src_type == 8 || src_type == 9 || src_type == 18 || src_type == 15) {
							// work with this data if we think we can
							if (src_src > 0) {

								if (src_src != lastSrc) {
									activeStream = streams.getStream(client, src_src);
								}
								if (activeStream != null) {
									IClient streamClient = activeStream.getClient();
									if (streamClient != null && streamClient.getClientId() != client.getClientId())
										activeStream = null;
								}

								if (activeStream != null) {
									lastSrc = src_src;
									int streamPacketLen = amfObj.getSize();

									if (src_type == 8) {
										activeStream.setAudioSize(streamPacketLen);
										activeStream.setAudioTC(amfObj.getAbsTimecode());
										activeStream.setHeaderSize(headerSize);
										activeStream.startAudioPacket();
										for (Iterator<AMFObjChunk> iter = containerChunks.iterator(); iter.hasNext();) {
											AMFObjChunk amfObjChunk = iter.next();
											activeStream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									} else if (src_type == 9) {
										activeStream.setVideoSize(streamPacketLen);
										activeStream.setVideoTC(amfObj.getAbsTimecode());
										activeStream.setHeaderSize(headerSize);
										activeStream.startVideoPacket();
										for (Iterator<AMFObjChunk> iter = containerChunks.iterator(); iter.hasNext();) {
											AMFObjChunk amfObjChunk = iter.next();
											activeStream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									} else if (src_type == 18 || src_type == 15) {
										activeStream.setDataType(src_type);
										activeStream.setDataSize(streamPacketLen);
										activeStream.setDataTC(amfObj.getAbsTimecode());
										activeStream.setHeaderSize(headerSize);
										activeStream.startDataPacket();
										for (Iterator<AMFObjChunk> iter = containerChunks.iterator(); iter.hasNext();) {
											AMFObjChunk amfObjChunk = iter.next();
											activeStream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									}

									// Counted bytes approximate the wire size as payload plus
									// header plus one byte per extra chunk. For example, size
									// 1000, header 12 and cc_size 128 give 1000 + 12 + 7 = 1019.
									int readDataSize = ((streamPacketLen + headerSize) + (streamPacketLen / cc_size));

									client.incrementMediaInBytes(readDataSize);
									activeStream.incrementMediaInBytes(readDataSize);

								} else {
									// Resetting lastSrc forces a fresh lookup for the next media
									// message.
									lastSrc = -1;
								}
							}
						}

						// Data messages of type 18 or 15 also reach this point, so after being
						// given to the stream they are handled as functions too.
						if (src_type != 8 && src_type != 9) {
							if (src_type == 1) {
								if (payloadChunk != null) {
									// Only a positive value replaces cc_size. It then applies to
									// the remaining chunks of this same call and is stored on the
									// client for later reads.
									int newChunkSize = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset);
									if (newChunkSize > 0)
										cc_size = newChunkSize;
								}
								client.setReceiveChunkSize(cc_size);
							} else if (src_type == 3) {
								int bytesRead = 0;
								if (payloadChunk != null)
									bytesRead = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset);
							} else if (src_type == 4) {
								// The first 2 payload bytes select the event; the fields after it
								// start at offset 2.
								int eventType = 0;
								if (payloadChunk != null)
									eventType = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset, 2);
								if (eventType == 3) {
									int streamID = 0;
									int bufferTime = 0;
									if (payloadChunk != null) {
										streamID = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset + 2, 4);
										bufferTime = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset + 6, 4);
									}
									// Stream id 0 sets the client's own buffer time. Any other id
									// becomes a synthetic type 20 function with four arguments,
									// the last being the buffer time, which is run at once for
									// that stream.
									if (streamID == 0) {
										client.setBufferTime(bufferTime);
									} else {
										AMFDataList chunkHolder = new AMFDataList();
										chunkHolder.add(new AMFDataItem(Base64.lastIndexOf(747/124, "")));
										chunkHolder.add(new AMFDataItem(0.0));
										chunkHolder.add(new AMFDataItem());
										chunkHolder.add(new AMFDataItem((double) bufferTime));
										byte[] chunkHolderData = chunkHolder.serialize();

										RequestFunction reqFunction = new RequestFunction();
										reqFunction.setSize(chunkHolderData.length);
										reqFunction.setSrc(streamID);
										reqFunction.setType(20);
										reqFunction.setTimecode(amfObj.getAbsTimecode());
										reqFunction.setWmsNumber(cid);
										reqFunction.addData(chunkHolderData, 0, chunkHolderData.length);

										rfList.add(reqFunction);

										flushFunction(vhost, client, rfList, reqFunction);

									}

								} else if (eventType == 6) {
									int pingResponseTime = 0;
									if (payloadChunk != null) {
										pingResponseTime = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset + 2, 4);
									}

									byte[] respData = new byte[]{};

									// Queues a ResponseFunction holding an empty byte array on the
									// client's response list.
									ResponseFunction respFunction = new ResponseFunction(client);
									respFunction.addBytes(respData);
									client.getRespFunctions().add(respFunction);

								} else if (eventType == 7) { //ping result from client
									int pingResultTime = 0;
									if (payloadChunk != null) {
										pingResultTime = BufferUtils.byteArrayToInt(payloadChunk.buffer, payloadChunk.offset + 2, 4);
									}
									// The 4-byte value after the event type is passed to the
									// client's ping handling.
									client.handlePingResult(pingResultTime, true);
								}
							} else if (src_type == 20 || src_type == 17 || src_type == 18 || src_type == 15
									|| src_type == 19 || src_type == 16) {

								RequestFunction reqFunction = null;
								
								// Functions are tracked per chunk id, which is also the key used
								// for partial functions stored on the client.
								Integer cidInt = Integer.valueOf(cid);
								reqFunction = partialFunctions.get(cidInt);

								// zero size functions are rejected
								if (amfObj.getSize() <= 0) {
									String flashVer = client.getFlashVer();
									if (flashVer == null) {
										flashVer = JSON.regionMatches("", 41 * 29);
									}

									String logData = "";
									int dataOffset = orig_index;
									if (dataOffset >= 0 && payloadChunk != null) {
										logData = BufferUtils.encodeHexString(payloadChunk.buffer, payloadChunk.offset, payloadChunk.len);
									}

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
											Base64.lastIndexOf(-64 - 13, "") + client.getClientId() + "" + flashVer + Base64.lastIndexOf(45 - -11, "") + src_type
													+ Base64.lastIndexOf(60 + 12, "") + amfObj.getSize() + "" + logData);
									if (!doAMFSwitchLog) {
										doAMFSwitchLog = true;
									}
									killConnection(vhost, client);
								}

								boolean newFunc = false;
								if (reqFunction == null) {
									newFunc = true;
								}
								if (!newFunc) {
									newFunc = true;
								}

								if (newFunc) {
									// The function takes the message's size, source, type,
									// absolute timecode, chunk id and header size, and is
									// registered under its chunk id in the local map.
									reqFunction = new RequestFunction();
									reqFunction.setSize(amfObj.getSize());
									reqFunction.setSrc(amfObj.getSrc());
									reqFunction.setType(src_type);
									reqFunction.setTimecode(amfObj.getAbsTimecode());
									reqFunction.setWmsNumber(cid);
									reqFunction.setHeaderSize(headerSize);
									partialFunctions.put(cidInt, reqFunction);
									// zero size functions are not queued
									if (amfObj.getSize() > 0) {
										rfList.add(reqFunction);
									}
								}

								if (reqFunction != null) {

									// All chunks of the completed message are appended. Its id
									// then leaves the local map, so a later message on that id
									// starts a new function.
									for (Iterator<AMFObjChunk> iter = containerChunks.iterator(); iter.hasNext();) {
										AMFObjChunk amfObjChunk = iter.next();
										reqFunction.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									}

									if (byteContainerFull) {
										partialFunctions.remove(cidInt);
									}

									// Runs the function now if its data is complete; otherwise it
									// stays in rfList for the final sweep.
									flushFunction(vhost, client, rfList, reqFunction);

								} else {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 436/135));
									if (!doAMFSwitchLog) {
										doAMFSwitchLog = true;
									}
								}
								
							}
						}
					}

					// Moves past the chunk body; when the range is used up, the loop ends with
					// nothing pending.
					index += chunkSize;

					if (index >= myDataLen) {
						unreadBytes = 0;
						break;
					}

				}

				// Unparsed bytes from index are saved, along with the count still missing and any
				// mid-message chunk id. If the range was consumed exactly but a chunk id is still
				// mid-message, only that id is saved.
				if (index < myDataLen) {
					client.setLeftOverData(myData, index, myDataLen - index, unreadBytes, leftOverCID);
				} else if (leftOverCID >= 0) {
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}

			}

			// Whatever in rfList is still partial is moved to the client under its chunk id and
			// removed from the list.
			for (Iterator<RequestFunction> iter = rfList.iterator(); iter.hasNext();) {
				RequestFunction reqFunction = iter.next();
				if (reqFunction.isPartial()) {
					client.addPartialFunction(Integer.valueOf(reqFunction.getWmsNumber()), reqFunction);
					iter.remove();
				}
			}
			
		} catch (Exception ex) {
			// Any exception ends parsing for this read and is logged, not rethrown; the finally
			// block still releases sourceBuffer.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(31+42, ""), ex);
		} finally {
			sourceBuffer.release();
		}

	}

}
