package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

// One encrypted sample: its data fragments (clear and encrypted parts in order), its IV and its sub-sample ranges.
public class PlayReadyEncryptionResult
{
	private PacketFragmentList fragments = new PacketFragmentList();
	private byte[] iv = null;
	private List<PlayReadySubSampleInfo> subSamples = new ArrayList<PlayReadySubSampleInfo>();

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public void setIV(byte[] iv)
	{
		this.iv = iv;
	}

	public List<PlayReadySubSampleInfo> getSubSamples()
	{
		return subSamples;
	}

	/**
	 * Sub-samples must be added in the order of the fragments they describe. PlayReadySampleData
	 * writes clearBytes as 2 bytes, so values above 65535 lose their high bits.
	 */
	public void addSubSample(int clearBytes, int encryptedBytes)
	{
		PlayReadySubSampleInfo subSample = new PlayReadySubSampleInfo();
		subSample.bytesClear = clearBytes;
		subSample.bytesEncrypted = encryptedBytes;
		subSamples.add(subSample);
	}
}
