package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader node data of an MP3 reader (file position and sample of the last read).
 */
public class MediaReaderMP3NodeData
{
	/**
	 * Both fields stay zero until a read stores a file position and sample.
	 */
	public long filePos = 0;
	public long sample = 0;

	public MediaReaderMP3NodeData()
	{
	}
}
