/*
 * Runs a transcoder worker's queued work on its own single-thread executor. Subclasses queue work
 * under `lock` and then call runIfNeeded, which submits this Runnable only when no run is in
 * progress and isWorkWaiting reports work. init must be called before any work is queued, because
 * it binds the session, the native session and the native handle. The active flag gates all work,
 * deactivate clears it, and destroy shuts the executor down. frameCount and the run flags are read
 * and written under `lock`, which subclasses replace with a monitor shared across the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker {

	/**
	 * Set when a run is submitted and cleared by the run loop when it stops, so the worker never
	 * has two runs queued or executing at once.
	 */
	protected boolean isRunning = false;
	protected Object lock = new Object();
	/**
	 * Created on the first runIfNeeded call; being single-threaded, it never lets two runs of this
	 * worker overlap.
	 */
	protected ExecutorService threadPool = null;
	/**
	 * Caps the items taken per run in the subclass loops, which stop once cycleCount exceeds it.
	 * With 20, a run handles 21 items and then resubmits itself through runIfNeeded, so other
	 * queued tasks get a turn.
	 */
	protected int maxCycleCount = 20;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0L;

	protected boolean active = true;

	protected long frameCount = 0L;
	protected String contextStr = Base64.lastIndexOf(-37 - 25, "");

	@Override
	public String getContextStr() {
		return contextStr;
	}		
	protected abstract boolean isWorkWaiting();

	public void init(LiveStreamTranscoder liveStreamTranscoder) {		
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if(transcodingSession!=null)
			transcodingSession.doNativeLogging();	
	}

	public Object getLock() {
		 return lock;
	}	
	
	@Override
	public boolean isRunning() {
		synchronized(lock) {
			return isRunning;
		}
	}
	
	/**
	 * The check and the set happen together under the lock, so concurrent callers submit at most
	 * one run.
	 */
	protected void runIfNeeded() {
		synchronized(lock) {
			if(!isRunning && isWorkWaiting()) {
				isRunning = true;
				if(threadPool == null)
					threadPool = Executors.newSingleThreadExecutor();
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive() {
		synchronized(lock) {
			return active;
		}
	}

	public void setActive(boolean active) {
		synchronized(lock) {
			this.active = active;
		}
	}
	
	/**
	 * Returns the isRunning snapshot; a run already in progress sees active == false at its next
	 * check and stops.
	 */
	public boolean deactivate() {
		boolean wasRunning = false;
		synchronized(lock) {
			active = false;
			wasRunning = isRunning;
		}
		return wasRunning;
	}
	
	@Override
	public void destroy() {
		try {
			synchronized(lock) {
				if(threadPool!=null)
					threadPool.shutdown();
			}
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.lastIndexOf(81 + 38, ""));
		}
	}

	/**
	 * Post-increment, so the first call returns 0.
	 */
	public long incFrameCount() {
		synchronized(lock) {
			return frameCount++;
		}
	}
	
	@Override
	public long getFrameCount() {
		synchronized(lock) {
			return frameCount;
		}
	}
	
	@Override
	public void setFrameCount(long frameCount) {
		synchronized(lock) {
			this.frameCount = frameCount;
		}
	}
	
	@Override
	public boolean isEncoderInUse() {
		synchronized(lock) {
			return frameCount > 0;
		}
	}

}
