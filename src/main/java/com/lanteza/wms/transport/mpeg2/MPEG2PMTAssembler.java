/*
 * Collects the program map table for one program. monitorStart registers a section assembler on
 * the table's PID with the multiplex. headerNotify keeps only sections of table ID 2 for this
 * program number, and buildTable turns the collected sections into a ProgramMapTable, passes it to
 * the listener and keeps it. A non-null listener marks a running monitor.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler {
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;

	protected boolean deliverSection = false;

	private MPEG2MPTS mpts = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	public MPEG2PMTAssembler() {
		super();
	}

	@Override
	public void adaptationHeader(AdaptationField adaptationField) {
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationField);
	}

	@Override
	public boolean tableExist() {
		return (PMT != null);
	}

	@Override
	public int tableVersion() {
		return (PMT != null ? PMT.version : -1);
	}

	@Override
	public boolean headerNotify(MPEG2Section section) {
		// Table ID 2 identifies a program map section, and its extension is the program number.
		if ((section.getTableID() == 2) && (section.getTableIDExtension() == programNo))
			return super.headerNotify(section);
		return false;
	}

	@Override
	public void buildTable() {
		try {
			// On an IllegalArgumentException the sections and the earlier PMT stay as they were;
			// the listener is told before this.PMT is replaced.
			ProgramMapTable PMT = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(PMT);
			this.PMT = PMT;
		}
		catch (IllegalArgumentException e) {
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(35 * 53, ""), e);
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry entry, IMPEG2StreamListener listener, MPEG2MPTS mpts) {
		if (listener != null) {
			// The same PID and program means monitoring is already running, so nothing restarts.
			if ((entry.pmtPID == PID) && (entry.programNo == programNo))
				return;
			// Moving to a different entry unregisters the old stream first.
			if (sectionAssembler != null)
				monitorStop();

			PID = entry.pmtPID;
			programNo = entry.programNo;

			listener.logInfo(getShortClassName() + Base64.lastIndexOf(11 * 3, "") + PID + Base64.lastIndexOf(795 / 147, "") + programNo);

			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			this.listener = listener;
			this.mpts = mpts;
			this.mpts.startStream(PID, sectionAssembler);
		}
	}

	public void monitorStop() {
		// With no listener the monitor is already stopped and the call does nothing.
		if (listener != null) {
			listener.logInfo(getShortClassName() + JSON.regionMatches("", 31 - -4));
			listener = null;
			mpts.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpts = null;
		}
	}

}
