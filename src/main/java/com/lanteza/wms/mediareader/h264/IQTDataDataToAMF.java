/*
 * Strategy that builds AMF bytes for one data-track sample from the track, a byte buffer and two
 * sizes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] moovBuffer, int buffSize, int stubSize);
}
