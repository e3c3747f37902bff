/*
 * Listens to the H.264 SEI messages of a live stream and feeds the CEA-608 byte pairs found there
 * to the parser from CEA608DecoderBase. For each video packet it first flushes the parser after an
 * idle gap. It then passes on the captions and XDS data the parser already holds. Only after that
 * does it parse the packet's new SEI messages. The constructor registers the decoder as listener.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

/**
 * Decodes the CEA-608 captions carried in the H.264 SEI messages of a live stream.
 */
public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class<CEA608LiveSEIMessageDecoder> logClass = CEA608LiveSEIMessageDecoder.class;

	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		// A null stream leaves the decoder unregistered, so it never receives packets.
		if (stream != null)
			stream.addVideoH264SEIListener(this);
	}

	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		if (seiMessages == null || packet == null)
			return;
		// This packet timecode becomes the caption time for every byte pair in the packet.
		long dts = packet.getAbsTimecode();
		try
		{
			// If no valid caption data has arrived for idleTimeToFlushDecoder, the parser is
			// flushed so that text held in it is released.
			if (lastCaptionDTS + idleTimeToFlushDecoder <= dts)
				parser.flush();

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());

			int count = seiMessages.getMessageCount();
			for (int i = 0; i < count; i++)
			{
				H264SEIMessage message = seiMessages.getMessage(i);
				if (!CEA608SEIMessageUtils.isCEA608Captions(message))
					continue;
				// The offset skips the start code and one further byte to reach the cc_data flags
				// byte.
				parseCCData(dts, message.getPayload(), ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("CEA608LiveSEIMessageDecoder.onVideoH264Packet: ", e);
		}
	}

	/**
	 * cc_data(): flags (process_cc_data_flag, cc_count), em_data, then cc_count triplets of cc_valid/cc_type and a byte pair.
	 */
	private void parseCCData(long dts, byte[] data, int offset)
	{
		// At least the flags byte and the em_data byte must be present.
		if (data.length < offset + 2)
			return;
		int cursor = offset;
		int flags = data[cursor++] & 0xff;
		// For example, flags 0xC2 has bit 0x40 set and a count of 2, so two three-byte triplets
		// follow.
		boolean processCCData = (flags & 0x40) != 0;
		int ccCount = flags & 0x1f;
		cursor++; // em_data
		// A cleared process flag, or a payload too short for every triplet, drops the whole
		// message.
		if (!processCCData || cursor + ccCount * 3 > data.length)
			return;
		ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
		for (int i = 0; i < ccCount; i++)
		{
			int ccFlags = data[cursor++] & 0xff;
			boolean ccValid = (ccFlags & 0x04) != 0;
			short field = (short)(ccFlags & 0x03);
			// Only valid pairs of types 0 and 1, the two 608 fields, are kept; the cursor still
			// moves past the 2 bytes of a skipped pair.
			if (ccValid && field <= 1)
			{
				// Masking undoes the sign extension of Java bytes so the two bytes join into one
				// 16-bit word; 0x94 and 0x2C give 0x942C.
				short high = (short)(0xff00 & (data[cursor] << 8));
				short low = (short)(0x00ff & data[cursor + 1]);
				commands.add(new CEA608Command(field, (short)(high | low)));
				// Updated only for valid pairs, so only real caption data restarts the idle flush
				// timer.
				lastCaptionDTS = dts;
			}
			cursor += 2;
		}
		if (commands.isEmpty())
			return;
		// All pairs from one packet form a single caption whose start and end both equal the
		// packet time.
		TimedTextCEA608 caption = new TimedTextCEA608(dts, dts, commands.toArray(new CEA608Command[commands.size()]));
		// The base-class flag log608AsSCC enables logging of each parseable caption in SCC form.
		if (log608AsSCC && caption.hasParseableCommands())
			WMSLoggerFactory.getLogger(logClass).info("CEA608LiveSEIMessageDecoder[" + (stream != null ? stream.getContextStr() : "") + "]: " + caption.getSCCRepresentation());
		parser.processNext(caption);
	}
}
