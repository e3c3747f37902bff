/*
 * Rebuilds MPEG-2 sections from transport packets and passes them to the registered listeners. For
 * each packet, processMpeg2Packet checks the continuity counter, consumes any adaptation field,
 * and uses the pointer field of a payload-start packet to finish the open section before it starts
 * new ones. Once headerLengthMin bytes exist, the listeners decide through headerNotify whether
 * assembly goes on. A complete section goes to sectionNotify with the discontinuity flag, after
 * which the section, header and discontinuity state reset.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public final static int INVALID = -1;
	private MPEG2Section section = null;
	private boolean headerNotified = false;
	private boolean discontinuity = false;
	private int lastContinuityCounter = INVALID;
	private int headerLengthMin = 3;
	private boolean adaptationFieldEnabled = false;

	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	public void setHeaderLengthMin(int lenghtMin)
	{
		// Values below 3 are raised to 3, so the header check never runs before the length field
		// is present.
		if(lenghtMin < 3)
			headerLengthMin = 3;
		else
			headerLengthMin = lenghtMin;
	}
	
	/**
	 * When enabled, hands the parsed adaptation field to the listeners. Otherwise it reads the
	 * field's length byte and skips that many bytes, leaving the read position at the payload.
	 */
	private final void handleAdaptationField(MPEG2Packet mpeg2Packet)
	{
		if(adaptationFieldEnabled)
		{
			AdaptationField adaptationfield = mpeg2Packet.adaptationFieldRead();
			for(IMPEG2SectionListener listener : listeners)
				listener.adaptationHeader(adaptationfield);
		}
		else
		{
			int length = mpeg2Packet.payloadRead();
			if(length > 0)
				mpeg2Packet.payloadSkip(length);
		}
	}
	
	/**
	 * The section is kept if any listener returns true. If none does, it is dropped and the rest
	 * of its bytes are discarded until the next payload start.
	 */
	private final void checkHeader()
	{
		if(section.bytesWritten() >= headerLengthMin)
		{
			boolean deliver = false;
			if(!headerNotified)
			{
				for(ListIterator<IMPEG2SectionListener> it = listeners.listIterator(); it.hasNext(); )
					deliver |= it.next().headerNotify(section);
				headerNotified = true;
			}

			if(!deliver)
			{
				section = null;
				headerNotified = false;
			}
		}
	}
	
	private final void checkSectionComplete()
	{
		// process section assembly when complete
		if(section == null || section.getSectionLength() == INVALID)
			return; //not enough data for length

		if(section.getSectionLength() > section.bytesWritten())
			return; // not complete yet

		for(ListIterator<IMPEG2SectionListener> it = listeners.listIterator(); it.hasNext(); )
			it.next().sectionNotify(section, discontinuity);
	
		section = null;
		headerNotified = false;
		discontinuity = false;
	}

	/**
	 * The counter has 4 bits, so after 15 the expected value wraps: (15 + 1) % 16 = 0. It is
	 * checked only once a counter has been seen or a section is open.
	 */
	private final void trackContinuity(MPEG2Packet mpeg2Packet)
	{

		if(lastContinuityCounter != INVALID || section != null)
		{
			if(mpeg2Packet.continuityCounter != ((lastContinuityCounter +1)%16))
				discontinuity = true;
		}

		lastContinuityCounter = mpeg2Packet.continuityCounter;
	}
	
	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
	}
	
	@Override
	public void processMpeg2Packet(MPEG2Packet mpeg2Packet)
			throws IOException
	{
		trackContinuity(mpeg2Packet);

		// process adaptation header
		if((mpeg2Packet.adaptationFieldControl & 2) == 2)
		{
			handleAdaptationField(mpeg2Packet);
			// adaptation field only, no payload
			if(mpeg2Packet.adaptationFieldControl == 2)
				return;
		}

		if(mpeg2Packet.PUSI)
		{
			// The pointer counts the bytes that finish the previous section before the new one
			// begins.
			int pointer = mpeg2Packet.payloadRead(); // get pointer

			if(section != null)
			{
				// continue section assembly
				if(pointer > 0)
				{
					byte data[] = new byte[pointer];
					mpeg2Packet.payloadRead(data, 0, pointer);
					section.write(data);
				}
				if(!headerNotified)
					checkHeader();
				
				checkSectionComplete();
			}
			else	
				//discard data because we don't know where the section starts
				mpeg2Packet.payloadSkip(pointer);	
		}

		// One payload can hold several sections back to back. The loop goes on while bytes remain
		// and the next byte is not 0xff, which is treated as stuffing.
		int nBytes = mpeg2Packet.payloadAvailable();
		if (nBytes > 0)
		{
			byte data[] = new byte[nBytes];
			int i = 0, wrote = 0;
			mpeg2Packet.payloadRead(data, i, nBytes - i);
			do
			{
				//process section assembly
				if(mpeg2Packet.PUSI && section == null)
					section = new MPEG2Section();
				if(section == null) // discard stuffing
					return;
			
				// write returns only the bytes that belong to this section, so i advances to the
				// start of the next section.
				wrote = section.write(Arrays.copyOfRange(data, i, nBytes));
				i += wrote;
				if(!headerNotified)
					checkHeader();
				
				checkSectionComplete();
			} while (i < nBytes  && (i >= nBytes || (data[i] & 0xff) != 0xff));
		}
	}
}
