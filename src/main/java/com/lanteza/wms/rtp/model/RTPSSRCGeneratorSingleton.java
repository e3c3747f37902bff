/*
 * Issues random, nonzero, unsigned 32-bit SSRC values that are unique among those not yet
 * released. getInstance lazily creates the one shared instance, and both methods lock it.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization source identifiers (SSRC), each once
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private Set<Long> issued = new HashSet<Long>();

	private RTPSSRCGeneratorSingleton()
	{
	}

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while(true)
		{
			// The mask makes the int unsigned; nextInt returning -1 gives 4294967295.
			long ssrc = random.nextInt() & 0xffffffffL;
			// Retries on zero or on a value already issued. The issued set only shrinks through
			// releaseSSRC, so callers should release SSRCs they no longer use.
			if (ssrc != 0 && issued.add(ssrc))
				return ssrc;
		}
	}

	public synchronized void releaseSSRC(long ssrc)
	{
		issued.remove(ssrc);
	}
}
