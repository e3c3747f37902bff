/*
 * Drains sorted packet holders for one destination into that destination's publisher. Holders
 * arrive through addSorterPacket, the ITranscoderWorkerSorterSender entry point that the data
 * encoder hands to the packet sorter. run removes them in order and dispatches on packet type to
 * addVideo, addAudio or addData. Each of these writes the packet's fragments to the publisher
 * while holding the destination lock. The queue and run flags share the session-data lock that
 * init installs, so init must run first.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender {

	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();	
	String destinationName = null;

	private TranscoderSessionData sessionData = null;	
	private TranscoderSessionDestination sessionDestination = null;		
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination d) {		
		super.init(liveStreamTranscoder);
		destinationName = d.getName();		
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		lock = sessionData.getLock();
	}

	
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if(!active)
				return false;
			// While inactive, queued holders are hidden from runIfNeeded, so no run is submitted.
			return pendingHolders.size() > 0;
		}
	}
	
	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder) {
		synchronized(lock) {
			pendingHolders.add(holder);
		}
	}

	
	/**
	 * Announces the fragment count, timecode and extra data first, then writes each fragment in
	 * order. All of this happens under the destination lock, so writers using that lock cannot
	 * interleave with this packet's fragments. With no publisher, the packet is skipped and the
	 * method still returns true; only an exception yields false.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder) {
		boolean success = false;
		try {			
			synchronized(sessionDestination.getLock()) {
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null) {
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					// The raw double cast lets the fragment list be iterated as IPacketFragment.
					for(IPacketFragment f : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(f.getBuffer(), f.getOffset(), f.getLen());
				}
			}			
			success = true;
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(3 * 15, "") + destinationName + Base64.lastIndexOf(42 - 37, ""),ex);				
		}
		return success;
	}

	/**
	 * Same sequence as addVideo, but through the publisher's audio calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder) {
		boolean success = false;
		try {
			synchronized(sessionDestination.getLock()) {
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null) {
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for(IPacketFragment f : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(f.getBuffer(), f.getOffset(), f.getLen());
				}
			}			
			success = true;
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.regionMatches("", 9 * 39) + destinationName + Base64.lastIndexOf(-58 - 53, ""),ex);				
		}
		return success;
	}
	
	/**
	 * Same sequence as addVideo, but through the publisher's data calls; this handles the type-18
	 * holders built by the data encoder.
	 */
	public boolean addData(TranscoderPacketSorterHolder holder) {
		boolean success = false;
		try {
			synchronized(sessionDestination.getLock()) {
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null) {
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for(IPacketFragment f : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(f.getBuffer(), f.getOffset(), f.getLen());
				}
			}			
			success = true;
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(521 / 164, "") + destinationName + JSON.regionMatches("", 21 * 61),ex);				
		}
		return success;
	}	

	
	@Override
	public void run() {
		while(true) {
			TranscoderPacketSorterHolder holder = null;
			synchronized(lock) {				
				// An empty queue ends the run, and isRunning is cleared under the lock so a later
				// runIfNeeded can start a new one.
				if(pendingHolders.size()<=0) {
					isRunning = false;
					return;
				}
				holder = pendingHolders.remove(0);
			}
			
			
			// These are FLV tag type codes: 9 is video, 8 is audio, 18 is script data. Holders of
			// any other type are removed and dropped.
			switch(holder.packetType) {
				case 9:
					addVideo(holder);
					break;	
				case 8:
					addAudio(holder);
					break;
				case 18:
					addData(holder);
					break;
				default:
					
			}
		}
		
	}	
	
}
