package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.util.Random;

/**
 * RTMP handshake blocks (1536 bytes each): this side's handshake blocks and the echoes of the other side's block.
 */
public class RequestConnectHandshake
{
	/**
	 * Length of every block built or echoed here.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_LENGTH = 32;
	public static final byte HANDSHAKE_TYPE_RTMP = 3;
	public static final byte HANDSHAKE_TYPE_RTMPE = 6;

	// marks a block of the WOWZ variant (version field of the block)
	public static final byte[] WOWZ_VERSION_MARK = {'W', 'O', 'W', 1};

	/** provider for encrypted (type 6) handshakes; none is installed by default */
	public static Object rtmpTransportSecureHandshakeProvider = null;

	/**
	 * Each block is generated once at class load and shared. Writing into one changes it for every
	 * later handshake that returns it.
	 */
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(null);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(WOWZ_VERSION_MARK);
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(null);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(WOWZ_VERSION_MARK);

	/**
	 * Handshake block: time (4 bytes, zero), version (4 bytes), random bytes.
	 */
	private static byte[] createHandshake(byte[] version)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(block);
		// Clears bytes 0 to 7, so time is zero and the version field stays zero unless a mark is
		// copied in next.
		for(int i=0;i<8;i++)
			block[i] = 0;
		if (version != null)
			System.arraycopy(version, 0, block, 4, version.length);
		return block;
	}

	/**
	 * Type 6 is answered as 6; any other requested type is answered as plain type 3.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		if (clientType == HANDSHAKE_TYPE_RTMPE)
			return HANDSHAKE_TYPE_RTMPE;
		return HANDSHAKE_TYPE_RTMP;
	}

	/**
	 * Position of the client's digest in its handshake block (offset is the start of the block).
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Sums bytes 8 to 11, giving 0 to 1020. Example: 10+20+30+40 = 100 gives 100 % 728 + 12 =
		// 112. The result always lies between 12 and 739.
		int sum = (data[offset + 8] & 0xFF) + (data[offset + 9] & 0xFF) + (data[offset + 10] & 0xFF) + (data[offset + 11] & 0xFF);
		return (sum % 728) + 12;
	}

	private static byte[] echo(byte[] data, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// If fewer than 1536 bytes follow offset, only those bytes are copied and the rest of the
		// block stays zero.
		System.arraycopy(data, offset, block, 0, Math.min(HANDSHAKE_SIZE, data.length - offset));
		return block;
	}

	/**
	 * Server reply block to the client's block: the client's block returned.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int clientPayloadOffset, boolean encrypted)
	{
		return echo(data, offset);
	}

	/**
	 * Server handshake block of an encrypted session.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int clientPayloadOffset, boolean encrypted)
	{
		// Returns the shared fixed block regardless of the arguments.
		return clientHandshakeRTMPFMS3;
	}

	/**
	 * Client reply to the server's block: the server's block returned.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		return echo(data, offset);
	}

	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return echo(data, offset);
	}
}
