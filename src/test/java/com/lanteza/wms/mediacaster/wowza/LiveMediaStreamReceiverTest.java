package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.StreamTestHost;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	// the live repeater edge's reconnect loop ended by an exception (here its wait is interrupted): the receiver no longer
	// counts a reconnector as running, so a later reset or watchdog pass can start one again
	@Test
	public void reconnectorEndedByExceptionCanStartAgain() throws Exception
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance(StreamTestHost.appInstance("w8edge"));
		receiver.isReconnectorRunning = true;
		Thread.currentThread().interrupt();
		receiver.new Reconnector(receiver).run();
		assertFalse(Thread.interrupted());
		assertFalse(receiver.isReconnectorRunning());
	}
}
