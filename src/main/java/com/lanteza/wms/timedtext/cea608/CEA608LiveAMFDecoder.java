/*
 * Handles one caption buffer per call. It first flushes the converter after an idle gap and hands
 * any finished captions or XDS data to listeners. It then skips four leading bytes, reads a flags
 * byte and three-byte entries, and passes the valid pairs to the converter as one caption stamped
 * with the buffer's decode time.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class logClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}
	
	/**
	 * Parse the caption bytes and pass the commands found to the parser.
	 */
	public void parseCaption(long dts, byte[] byteBufferBytes)
	{
		try
		{
			if(log608AsRaw)
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.regionMatches("", 541 / 145),stream.getContextStr(), dts,DebugUtils.formatBytesInSingleRow(byteBufferBytes, 0, byteBufferBytes.length)));
			
			// With the default gap of 250, a buffer at dts 1250 following a last valid pair at
			// 1000 triggers a flush.
			if (lastCaptionDTS + idleTimeToFlushDecoder <= dts)
			{
				parser.flush();
			}
			
			// Results are delivered before the new buffer is parsed, so output from this buffer
			// reaches listeners on a later call.
			if(parser.hasPendingCaption())
			{
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			
			if(parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
			
			int cursor = 0;
			int size = byteBufferBytes.length;

			cursor += 4;

			// Bit 6 enables processing, and the low five bits give the entry count. For example,
			// 0x42 means two entries to process.
			int flags = 0xff & byteBufferBytes[cursor++];
			boolean processCCDat = (flags & 64) > 0;
			boolean additionalData = (flags & 32) > 0;
			int ccCount = flags & 31;

			if (processCCDat)
			{
				cursor++; // skip unused

				// The buffer is dropped unless every entry fits. With two entries starting at
				// offset 6, at least 12 bytes are needed.
				boolean valid = cursor + (ccCount * 3) <= size;

				if (valid)
				{
					ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
					for (int i = 0; i < ccCount; i++)
					{
						flags = 0xff & byteBufferBytes[cursor++];
						boolean ccValid = (flags & 4) > 0;
						short field = (short) (flags & 3);

						if (ccValid)
						{
							// Masking after the shift strips sign extension, so bytes 0x94 and
							// 0x20 become command 0x9420.
							short high = (short) (0xff00 & byteBufferBytes[cursor++] << 8);
							short low = (short) (0x00ff & byteBufferBytes[cursor++]);
							
							commands.add(new CEA608Command(field,(short) (high | low)));
							lastCaptionDTS=dts;
						}
						else
						{
							// not a valid sample so skip it
							cursor += 2;
						}
					}
					
					if(processCCDat && !commands.isEmpty())
					{
						TimedTextCEA608 caption = new TimedTextCEA608(dts,dts, commands.toArray(new CEA608Command[commands.size()]));
						if(log608AsSCC && caption.hasParseableCommands())
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1240 / 210),stream.getContextStr(), caption.getSCCRepresentation()));

						parser.processNext(caption);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(120-79, ""), e);
			e.printStackTrace();
		}
	}
	
}
