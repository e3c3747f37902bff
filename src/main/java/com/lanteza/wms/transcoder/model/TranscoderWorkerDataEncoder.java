/*
 * Forwards pass-through data packets and onMetaData updates for one destination from a worker
 * thread. The add methods append a frame holder under the shared session-data lock and call
 * runIfNeeded. run then removes holders in arrival order and sends each one. A data packet goes
 * either to the session packet sorter, as a type-18 holder delivered later through the sort-adder
 * worker, or straight to the destination publisher. An onMetaData packet is applied to the
 * destination, and after each holder the destination is asked to send its metadata update. init
 * must run before any add method, because it swaps in the shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase {

	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1L;	
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Copied from the destination data in init and only exposed through isPassThrough.
	 */
	private boolean passThrough = true;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerDataEncoder() {
		
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData) {		
		super.init(liveStreamTranscoder);
		destinationName = destinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// After this, every worker bound to the same session data shares one monitor, so the
		// pending queue, isRunning and active are all guarded together.
		lock = sessionData.getLock();
		passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isLive) {
		synchronized(lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet, timecode, isLive));
			runIfNeeded();
		}
		
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet) {
		synchronized(lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}	

	}
	
	/**
	 * onMetaData packets are dropped here, so metadata enters the queue only through the two
	 * onMetadata add methods.
	 */
	public void addPassThroughPacket(AMFPacket packet) {
		if(FLVUtils.isOnMetadataPacket(packet))
			return;
		synchronized(lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}	
	}
		
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if(!active) 
				return false;
			else if(pendingFrames.size()>0)
				return true;
			return false;		
		}
	}
	
	public String getName() {
		return destinationName;
	}

	public void setName(String name) {
		this.destinationName = name;
	}
	
	/**
	 * Errors are logged and reported as false instead of thrown, so the run loop moves on to the
	 * next holder.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isLive) {
		boolean success = false;
		try {
			sessionDestination.updateOnMetadata(packet, timecode, isLive);
			success = true;
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 912 / 251) + destinationName + Base64.lastIndexOf(315 / 65, ""),ex);				
		}
		return success;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet) {		
		boolean success = false;
		try {
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if(packetSorter != null) {
				// Type 18 is the code that TranscoderWorkerSortAdder.run routes to addData. The
				// whole payload, from offset 0 to getSize, goes in as a single fragment.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, holder);
			}
			else {
				// Takes the destination lock, the same one the sort-adder worker holds while
				// writing, while it reads the publisher and writes to it. With no publisher, the
				// packet is dropped and the method still returns true.
				synchronized(sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher();
					if(publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
			success = true;
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 13 - -53) + destinationName + JSON.regionMatches("", -54 - -50),ex);				
		}
		return success;
	}

	@Override
	public void run() {
		int cycleCount = 0;
		while(true) {
			try {
				TranscoderEncodeFrameHolder next = null;
				synchronized(lock) {
					boolean didStop = false;
					// cycleCount counts holders taken in this run. With maxCycleCount 20, the run
					// stops after the 21st holder, even if more are queued.
					if(!active || cycleCount>maxCycleCount)
						didStop = true;
					else {
						if(pendingFrames.size()>0) {
							next = pendingFrames.remove(0);
							cycleCount++;
						}
						else 
							didStop = true;
					}
					if(didStop) {
						isRunning = false;
						// Once isRunning is cleared, this submits a fresh run if holders remain
						// and the worker is still active, so stopping at the cycle cap does not
						// strand queued work.
						runIfNeeded();
						return;
					}
				}
				TranscoderEncodeFrameHolder holder = next;
				
				// Each non-null part of the holder is sent, the data packet first.
				if(holder.packet != null) 
					sendPassThroughPacket(holder.packet);
				
				if(holder.onMetadataPacket != null) 
					sendPassThroughOnMetadataPacket(holder.onMetadataPacket, holder.timecode, holder.isSetDataFrame);
				
				// Called after every holder, whatever it carried.
				sessionDestination.sendOnMetadataUpdate();				
			}
			catch(Exception ex) {
				// A failure is logged and the loop continues; the holder that was removed is not
				// retried.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", -4 + 52), ex);								
			}
		}
	}
	
	public boolean isPassThrough() {
		return passThrough;
	}	
	
}
