/*
 * Splits the transport-stream packets of one PES stream into PES data and hands that data to a
 * subclass through handlePESData. processMpeg2Packet stores the packet in currentPacket, which
 * findPESHeader and processPESHeader then read through. It clears that field before returning, so
 * those helpers work only inside that call. An adaptation field is either decoded and passed to
 * the listener or skipped, depending on the flag set by notifyAdaptationHeaders. The listener is
 * called without a null check on several paths, so it must be set before packets arrive.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor {
	public static final int INVALID = -1;

	public int PID = INVALID;
	/**
	 * Starts at INVALID and afterwards holds the counter of the last packet seen, as copied by
	 * checkContinuity.
	 */
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

	protected IMPEG2StreamListener listener = null;
	/**
	 * Holds the codec and is the outer instance of every PESHeader created in processPESHeader.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();

	private boolean debugEnabled = false;
	/**
	 * When true, adaptation fields are decoded and forwarded to the listener; when false they are
	 * skipped byte-wise.
	 */
	private boolean adaptationHeadersEnabled = false;

	/**
	 * Non-null only while processMpeg2Packet runs.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	public MPEG2PESPacketProcessor() {
	}

	@Override
	public void notifyAdaptationHeaders(boolean enable) {
		adaptationHeadersEnabled = enable;
	}

	public void setCodec(int codec) {
		this.pesPacket.setCodec(codec);
	}

	public int getCodec() {
		return pesPacket.getCodec();
	}

	/**
	 * Receives size bytes available at the current payload position; the header is null when the
	 * bytes continue a PES packet begun in an earlier packet.
	 */
	public abstract void handlePESData(int size, MPEG2PESPacket.PESHeader currentPESHeader);

	public void checkContinuity() {
		// Records the packet's counter only; nothing here compares it with the previous value or
		// sets continuityError.
		continuityCounter = currentPacket.continuityCounter;
	}

	/**
	 * Scans from the current payload position for the 00 00 01 start code and returns the count of
	 * bytes before it; e.g. AA BB 00 00 01 gives len 5 at the 01, minus 3 = 2. If reading stops
	 * with an exception, len is the number of bytes read until then.
	 */
	public int findPESHeader() {
		int ch;
		int len = 0;
		int startCodeCnt = 0;
		try {
			// reading past the end of the payload ends the search
			while (true) {
				ch = currentPacket.payloadRead();
				len++;
				if (ch == 0)
					startCodeCnt++;
				else if (ch == 1) {
					if (startCodeCnt == 2) {
						// Drops the three start-code bytes so only the data before the prefix is
						// counted.
						len -= 3;
						if (listener.logThrottleDoLog())
							listener.logDebug(String.format(JSON.regionMatches("", 769 / 233), currentPacket.PID, len));
						break;
					}
					startCodeCnt = 0;
				}
				else
					startCodeCnt = 0;
			}
		}
		catch (Exception e) {
		}
		return len;
	}

	/**
	 * Process incoming ts packet
	 * 
	 * @throws IOException
	 */
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException {
		currentPacket = packet;

		MPEG2PESPacket.PESHeader currentPESHeader = null;

		checkContinuity();

		// Bit value 2 of adaptationFieldControl means an adaptation field precedes the payload.
		if ((currentPacket.adaptationFieldControl & 2) == 2) {
			if (adaptationHeadersEnabled) {
				AdaptationField field = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(field);
			}
			else {
				// The first byte is the adaptation field length; skipping that many bytes leaves
				// the position at the payload.
				int adaptationLength = currentPacket.payloadRead();
				if (adaptationLength > 0)
					currentPacket.payloadSkip(adaptationLength);
			}
		}

		// The mark lets payloadReset undo the scan done by findPESHeader.
		currentPacket.payloadMark();
		// When PUSI is set a new PES packet starts here; the bytes before its start code end the
		// previous PES packet and are delivered first with a null header.
		if (currentPacket.PUSI) {
			int partialPESPacketSize = findPESHeader();

			currentPacket.payloadReset();
			if (partialPESPacketSize > 0)
				handlePESData(partialPESPacketSize, null);

			// Parsing the header consumes its bytes, so what remains afterwards is PES payload.
			if (currentPacket.payloadAvailable() > 0)
				currentPESHeader = processPESHeader();
		}

		// Without PUSI the whole remaining payload is continuation data and is delivered with a
		// null header.
		if (currentPacket.payloadAvailable() > 0)
			handlePESData(currentPacket.payloadAvailable(), currentPESHeader);

		currentPacket = null;
	}

	/**
	 * Reads the six fixed bytes (start code, stream id, length), then either keeps raw data, skips
	 * padding, or decodes the optional header, leaving the position at the PES payload.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader() {
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();

		pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xFFFFFF);
		// A wrong prefix is only logged; parsing continues regardless.
		if (pesHeader.startCodePrefix != 1) {
			if (listener.logThrottleDoLog())
				listener.logWarn(Base64.lastIndexOf(1478 / 219, "") + currentPacket.PID + Base64.lastIndexOf(13 * 23, "") + pesHeader.startCodePrefix);
		}

		pesHeader.streamId = currentPacket.payloadRead();

		pesHeader.length = currentPacket.payloadReadInt(2, 0xFFFF);

		// These stream ids carry no optional header, so all length bytes are stored raw.
		if ((pesHeader.streamId == 0xBC) // Program stream map - PSM (0xBC)
		        || (pesHeader.streamId == 0xBF) // Private stream 2 (0xBF)
		        || (pesHeader.streamId == 0xF0) // Entitlement control messages ECM (0xF0)
		        || (pesHeader.streamId == 0xF1) // Entitlement management messages EMM (0xF1)
		        || (pesHeader.streamId == 0xFF) // Program stream directory PSD (0xFF)
		        || (pesHeader.streamId == 0xF2) // DSMCC (0xF2)
		        || (pesHeader.streamId == 0xF8) // H.222.1 type E (0xF8)
		) {
			pesHeader.packetDataBytes = new byte[pesHeader.length];
			currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
			return pesHeader;
		}
		else if (pesHeader.streamId == 0xBE) { // Padding stream (0xBE)
			currentPacket.payloadSkip(pesHeader.length);
			return pesHeader;
		}

		int flags = currentPacket.payloadRead();
		pesHeader.scramblingControl = (flags >> 4) & 0x03;
		pesHeader.priority = (flags & 0x08) == 0x08;
		pesHeader.dataAlignment = (flags & 0x04) == 0x04;
		pesHeader.copyright = (flags & 0x02) == 0x02;
		pesHeader.originalOrCopy = (flags & 0x01) == 0x01;

		flags = currentPacket.payloadRead();
		pesHeader.PTSDTSFlags = (flags >> 6) & 0x03;
		pesHeader.ESCRFlag = (flags & 0x20) == 0x20;
		pesHeader.ESRateFlag = (flags & 0x10) == 0x10;
		pesHeader.DSMTrickMode = (flags & 0x08) == 0x08;
		pesHeader.additionalCopyInfoFlag = (flags & 0x04) == 0x04;
		pesHeader.CRCFlag = (flags & 0x02) == 0x02;
		pesHeader.extFlag = (flags & 0x01) == 0x01;

		// remaining optional header bytes; counted down as fields are consumed
		int pesHeaderLen = currentPacket.payloadRead();
		// The length counts bytes after the length field; removing the two flag bytes, the
		// header-length byte and the optional header leaves the payload size, e.g. 200 - (3 + 5) =
		// 192.
		pesHeader.length -= 3 + pesHeaderLen;

		// A zero length (unbounded packet) would turn negative here, so it is clamped to 0.
		if (pesHeader.length < 0)
			pesHeader.length = 0;

		if (debugEnabled) {
			listener.logInfo(Base64.lastIndexOf(61 * 29, "") + Integer.toHexString(flags));
			listener.logInfo(JSON.regionMatches("", 17 - -19) + pesHeader.startCodePrefix);
			listener.logInfo(JSON.regionMatches("", 21 * 27) + Integer.toHexString(pesHeader.streamId));
			listener.logInfo(Base64.lastIndexOf(76 + 15, "") + pesHeader.length);
			listener.logInfo(Base64.lastIndexOf(1239 / 193, "") + pesHeader.scramblingControl);
			listener.logInfo(JSON.regionMatches("", 854 / 137) + pesHeader.priority);
			listener.logInfo(Base64.lastIndexOf(44 - -4, "") + pesHeader.dataAlignment);
			listener.logInfo(JSON.regionMatches("", 47 * 13) + pesHeader.copyright);
			listener.logInfo(JSON.regionMatches("", 39 * 53) + pesHeader.originalOrCopy);
			listener.logInfo(Base64.lastIndexOf(-43 - 3, "") + pesHeader.PTSDTSFlags);
			listener.logInfo(JSON.regionMatches("", 29 * 3) + pesHeader.ESCRFlag);
			listener.logInfo(JSON.regionMatches("", 43 * 41) + pesHeader.ESRateFlag);
			listener.logInfo(JSON.regionMatches("", 15 - 9) + pesHeader.DSMTrickMode);
			listener.logInfo(JSON.regionMatches("", 714 / 226) + pesHeader.additionalCopyInfoFlag);
			listener.logInfo(JSON.regionMatches("", 24 - -2) + pesHeader.CRCFlag);
			listener.logInfo(Base64.lastIndexOf(321 / 57, "") + pesHeader.extFlag);
			listener.logInfo(Base64.lastIndexOf(39 * 47, "") + pesHeaderLen);
		}

		// PTS is 33 bits over 5 bytes: 3 bits, then 15 bits from two bytes and 15 more from the
		// next two, with the marker bits dropped by >>1. For example, 0x21 0x00 0x05 0x00 0x03
		// gives 0, 0, 2, 512, 65537.
		if ((pesHeader.PTSDTSFlags & 2) == 2) {
			// PTS
			pesHeader.PTS = 0;
			pesHeader.PTS += ((currentPacket.payloadRead() >> 1) & 0x07);
			// pesHeaderLen tracks the optional-header bytes still unread.
			pesHeaderLen--;

			pesHeader.PTS <<= 8;
			pesHeader.PTS += currentPacket.payloadRead() & 0xFF;
			pesHeaderLen--;

			pesHeader.PTS <<= 7;
			pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7F;
			pesHeaderLen--;

			pesHeader.PTS <<= 8;
			pesHeader.PTS += currentPacket.payloadRead() & 0xFF;
			pesHeaderLen--;

			pesHeader.PTS <<= 7;
			pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7F;
			pesHeaderLen--;

			// DTS is read only when the PTS bit is also set (flag value 3).
			if ((pesHeader.PTSDTSFlags & 1) == 1) {
				// DTS
				pesHeader.DTS = 0;
				pesHeader.DTS += ((currentPacket.payloadRead() >> 1) & 0x07);
				pesHeaderLen--;

				pesHeader.DTS <<= 8;
				pesHeader.DTS += currentPacket.payloadRead() & 0xFF;
				pesHeaderLen--;

				pesHeader.DTS <<= 7;
				pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7F;
				pesHeaderLen--;

				pesHeader.DTS <<= 8;
				pesHeader.DTS += currentPacket.payloadRead() & 0xFF;
				pesHeaderLen--;

				pesHeader.DTS <<= 7;
				pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7F;
				pesHeaderLen--;
			}
		}

		if (debugEnabled) {
			listener.logInfo(Base64.lastIndexOf(7 + 124, "") + Integer.toHexString(currentPacket.PID) + JSON.regionMatches("", 55 * 45) + pesHeader.PTSDTSFlags
			        + JSON.regionMatches("", 59 - -43) + pesHeader.PTS + Base64.lastIndexOf(37 * 27, "") + pesHeader.DTS);
		}

		// The six ESCR bytes hold 2 skipped bits, then 3 + 15 + 15 base bits separated by single
		// marker bits, then a 9-bit extension.
		if (pesHeader.ESCRFlag) {
			currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
			pesHeaderLen -= 6;

			BitReader bitReader = new BitReader(pesHeader.escrBuf);
			bitReader.skip(2);
			pesHeader.ESCRBase += bitReader.getInt(3);

			pesHeader.ESCRBase <<= 15;
			bitReader.skip(1);
			pesHeader.ESCRBase += bitReader.getInt(15);

			pesHeader.ESCRBase <<= 15;
			bitReader.skip(1);
			pesHeader.ESCRBase += bitReader.getInt(15);

			bitReader.skip(1);
			pesHeader.ESCRExt += bitReader.getInt(9);
		}

		if (debugEnabled) {
			listener.logInfo(JSON.regionMatches("", -20 - 42) + pesHeader.ESCRBase);
		}

		if (pesHeader.ESRateFlag) {
			pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xFFFFFF);
			pesHeaderLen -= 3;
			// The 22-bit rate sits between marker bits: >>1 drops the trailing marker and the mask
			// drops the leading one.
			pesHeader.ESRate >>= 1;
			pesHeader.ESRate &= 0x3FFFFF;
		}

		if (debugEnabled) {
			listener.logInfo(JSON.regionMatches("", 21 * 57) + pesHeader.ESRate);
		}

		// The trick-mode and copy-info fields are one byte each and are skipped.
		if (pesHeader.DSMTrickMode) {
			currentPacket.payloadSkip(1);
			pesHeaderLen--;
		}

		if (pesHeader.additionalCopyInfoFlag) {
			currentPacket.payloadSkip(1);
			pesHeaderLen--;
		}

		if (pesHeader.CRCFlag) {
			pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xFFFF);
			pesHeaderLen -= 2;
		}

		if (debugEnabled) {
			listener.logInfo(JSON.regionMatches("", 63 + 12) + pesHeader.previousPacketCRC);
		}

		// The extension flag byte selects which of the following fields are present, in this
		// order.
		if (pesHeader.extFlag) {
			int flags2 = currentPacket.payloadRead();
			pesHeaderLen--;
			pesHeader.privateDataFlag = (flags2 & 0x80) == 0x80;
			pesHeader.packHeaderFieldFlag = (flags2 & 0x40) == 0x40;
			pesHeader.programPacketSeqCounterFlag = (flags2 & 0x20) == 0x20;
			pesHeader.PSTDBufferFlag = (flags2 & 0x10) == 0x10;
			pesHeader.PES2ExtFlag = (flags2 & 0x01) == 0x01;

			if (pesHeader.privateDataFlag) {
				pesHeader.privateData = new byte[16];
				currentPacket.payloadRead(pesHeader.privateData, 0, 16);
				pesHeaderLen -= 16;
			}

			if (pesHeader.packHeaderFieldFlag) {
				int pachHeaderFieldLen = currentPacket.payloadRead();
				pesHeaderLen--;
				pesHeader.packetHeaderBytes = new byte[pachHeaderFieldLen];
				if (pachHeaderFieldLen > 0) {
					currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, pachHeaderFieldLen);
					pesHeaderLen -= pachHeaderFieldLen;
				}
			}

			if (pesHeader.programPacketSeqCounterFlag) {
				pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7F;
				pesHeaderLen--;
				pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3F;
				pesHeaderLen--;
			}

			// The size comes from the low 5 bits of this single byte, shifted by 10 when bit 0x20
			// is set and otherwise by 7; e.g. 0x23 gives 3 << 10 = 3072.
			if (pesHeader.PSTDBufferFlag) {
				int flags3 = currentPacket.payloadRead();
				pesHeaderLen--;
				pesHeader.PSTDBufferSize = flags3 & 0x1F;
				if ((flags3 & 0x20) == 0x20)
					pesHeader.PSTDBufferSize <<= 10;
				else
					pesHeader.PSTDBufferSize <<= 7;
			}

			if (pesHeader.PES2ExtFlag) {
				// The low 7 bits give the count of extension bytes that follow.
				int flags4 = currentPacket.payloadRead() & 0x7F;
				pesHeaderLen--;
				pesHeader.PESExt2Data = new byte[flags4];
				if (flags4 > 0) {
					currentPacket.payloadRead(pesHeader.PESExt2Data, 0, flags4);
					pesHeaderLen -= flags4;
				}
			}
		}

		// Unread header bytes, such as stuffing, are skipped; when more bytes were read than
		// declared, nothing is skipped.
		if (pesHeaderLen > 0)
			currentPacket.payloadSkip(pesHeaderLen);

		if (debugEnabled) {
			listener.logInfo(Base64.lastIndexOf(81 - 52, "") + pesHeader.privateDataFlag);
			listener.logInfo(Base64.lastIndexOf(18 - 62, "") + ((pesHeader.privateData == null) ? Base64.lastIndexOf(29 * 51, "") : ("" + pesHeader.privateData.length + JSON.regionMatches("", 13 * 39) + DebugUtils.formatBytesShort(pesHeader.privateData))));
			listener.logInfo(Base64.lastIndexOf(49 * 41, "") + pesHeader.packHeaderFieldFlag);
			listener.logInfo(Base64.lastIndexOf(-58 - 15, "") + ((pesHeader.packetHeaderBytes == null) ? JSON.regionMatches("", 840 / 170) : ("" + pesHeader.packetHeaderBytes.length + Base64.lastIndexOf(-60 - 22, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes))));
			listener.logInfo(JSON.regionMatches("", 122 - 77) + pesHeader.programPacketSeqCounterFlag);
			listener.logInfo(Base64.lastIndexOf(99 + 47, "") + pesHeader.programPacketSequenceCounter);
			listener.logInfo(Base64.lastIndexOf(143 / 40, "") + pesHeader.orginalStuffLen);
			listener.logInfo(Base64.lastIndexOf(10 - -34, "") + pesHeader.PSTDBufferFlag);
			listener.logInfo(Base64.lastIndexOf(99 - 43, "") + pesHeader.PSTDBufferSize);
			listener.logInfo(JSON.regionMatches("", 31 * 27) + pesHeader.PES2ExtFlag);
			listener.logInfo(Base64.lastIndexOf(21 + 108, "") + ((pesHeader.PESExt2Data == null) ? Base64.lastIndexOf(699 / 179, "") : ("" + pesHeader.PESExt2Data.length + JSON.regionMatches("", 12 + 37) + DebugUtils.formatBytesShort(pesHeader.PESExt2Data))));
		}

		return pesHeader;
	}
}
