/*
 * Loads native libraries when the class is first initialized, then calls nativeInitialize once,
 * and declares the native methods of a transcoding engine that each take an instance handle as a
 * long. Library paths come from list files in the directory returned by
 * Bootstrap.getNativeLibPath: first one list file at a fixed name, then each non-directory file in
 * that directory that passes a name filter. Each list file is read line by line, and each line is
 * handed to System.load. The constants give sample buffer sizes, decode-result bit flags and
 * numbered H.264 presets that callers pass to or compare with these methods' values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes. AAC uses 1024, and every other codec listed here uses 2048.
	 */
	public final static long AAC_SAMPLEBUFFER_SIZE 			= 1024;
	public final static long MP3_SAMPLEBUFFER_SIZE			= 2048;
	public final static long G711_SAMPLEBUFFER_SIZE			= 2048;
	public final static long SPEEX_SAMPLEBUFFER_SIZE		= 2048;
	public final static long AC3_SAMPLEBUFFER_SIZE			= 2048;

	/**
	 * Value passed as the implementation argument of the create and add methods to select the
	 * default codec implementation.
	 */
	public final static long	CODEC_IMPL_DEFAULT						= 0;

	/**
	 * Each decode-result flag holds its own bit, so a result can combine several. For example,
	 * FRAMEREADY | FRAMEVALID gives 0x0006, and testing (result & DECODERESULT_FRAMEVALID) != 0
	 * picks out one flag.
	 */
	public final static long DECODERESULT_FRAMEDONE 			= 0x0001;
	public final static long DECODERESULT_FRAMEREADY			= 0x0002;
	public final static long DECODERESULT_FRAMEVALID			= 0x0004;
	public final static long DECODERESULT_FRAMESKIP			= 0x0008;
	public final static long DECODERESULT_FRAMEERROR			= 0x0010;
	public final static long DECODERESULT_SEQHEADER				= 0x0020;
	public final static long DECODERESULT_ERROR				= 0x0040;

	/**
	 * H.264 preset numbers run without gaps from 0 to 26.
	 */
	public final static long H264_BASELINE					= 0;
	public final static long H264_CIF						= 1;
	public final static long H264_MAIN						= 2;
	public final static long H264_SVCD						= 3;
	public final static long H264_D1						= 4;
	public final static long H264_HIGH						= 5;
	public final static long H264_DVD						= 6;
	public final static long H264_HD_DVD					= 7;
	public final static long H264_BD						= 8;
	public final static long H264_BD_HDMV					= 9;
	public final static long H264_PSP						= 10;
	public final static long H264_HDTV_720p				= 11;
	public final static long H264_HDTV_1080i				= 12;
	public final static long H264_iPOD						= 13;
	public final static long H264_AVCHD						= 14;
	public final static long H264_iPOD_640x480				= 15;
	public final static long H264_1SEG						= 16;
	public final static long H264_INTRA_HIGH_10				= 17;
	public final static long H264_INTRA_CLASS_50			= 18;
	public final static long H264_INTRA_CLASS_100			= 19;
	public final static long H264_PSP_480x270				= 20;
	public final static long H264_PSP_640x480				= 21;
	public final static long H264_DIVX						= 22;
	public final static long H264_FLASH_LOWRES				= 23;
	public final static long H264_FLASH_HIGHRES				= 24;
	public final static long H264_3GP						= 25;
	public final static long H264_SILVERLIGHT				= 26;
	/**
	 * Marks the end of the consecutive range, one past the last preset (26), so a loop bound or
	 * range check can use it.
	 */
	public final static long H264_LAST_H264_TYPE			= 27;
	/**
	 * Sits at 64, well outside the 0 to 27 range, so a range check against H264_LAST_H264_TYPE
	 * does not cover it.
	 */
	public final static long H264_HD_DVD_BD_MV				= 64;


	/**
	 * Starts true and is cleared on the first pass through the static block, so the loading code
	 * below runs at most once even if the block is entered again.
	 */
	private static boolean nativeLoaded = true;
	/**
	 * Lock object that serializes access to nativeLoaded during loading.
	 */
	private static Object loadLock = new Object();

	static
	{
		synchronized (loadLock)
		{
			if(nativeLoaded)
			{
				// Cleared before any loading is attempted, so a failure part way through does not
				// lead to a second attempt.
				nativeLoaded = false;

				String nativeLibPath = Bootstrap.getNativeLibPath();

				FileReader fileReader = null;

				try {
					// The list file's name is joined directly onto nativeLibPath, so nativeLibPath
					// must already end with whatever separator the name needs.
					File libList = new File(nativeLibPath + "" +
							JSON.regionMatches("", 970/209));

					// A missing list file is only logged as a warning; the directory scan below
					// still runs.
					if (!libList.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.lastIndexOf(114+1, "")+nativeLibPath);
					}
					else
					{
						loadLibrariesFromList(nativeLibPath, libList);
					}

					// The scan runs whether or not the first list file existed. If the name filter
					// accepts that same file, it is read a second time.
					File libDir = new File(nativeLibPath);
					if (libDir.exists())
					{
						// File.listFiles returns null when the path is not a readable directory;
						// any resulting exception is caught by the handler below.
						File[] nativeLibraries = libDir.listFiles(new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name)
							{
								// Names are lowercased with Locale.ENGLISH so the suffix test does
								// not depend on the default locale's case rules.
								String nameLC = name.toLowerCase(Locale.ENGLISH);
								if (nameLC.endsWith(Base64.lastIndexOf(11*7, "")) && !nameLC.equals(Base64.lastIndexOf(3*53, "")))
									return true;
								return false;
							}
						});
						for (File nativeLib : nativeLibraries)
						{
							// Each accepted file is treated as a list of library paths, not loaded
							// as a library itself.
							if (!nativeLib.isDirectory())
								loadLibrariesFromList(nativeLibPath, nativeLib);
						}
					}
				}
				catch (Exception ex)
				{
					// Only Exception subclasses are caught here. An Error thrown while loading is
					// not an Exception, so it leaves the static block.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.regionMatches("", 45+100)+nativeLibPath);
				}

				TranscoderSessionNative tsn = new TranscoderSessionNative();
				// Runs even after a logged loading failure. A native method call with no linked
				// implementation throws UnsatisfiedLinkError, which then surfaces from class
				// initialization.
				tsn.nativeInitialize();
			}
		}
	}

	
	
	/**
	 * Reads one list file and loads each library it names. A failed System.load on one line is
	 * logged, and reading continues with the next line.
	 */
	private static void loadLibrariesFromList(String nativeLibPath, File libList)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.lastIndexOf(59+15, "")+libList.getAbsolutePath());	
		
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(libList));
			String line = null;
			
			// readLine returns null at end of file, which ends the loop.
			while((line = bufferedReader.readLine()) != null)
			{
				// Trimming removes surrounding whitespace, so lines that hold only spaces count as
				// empty and are skipped.
				line = line.trim();
				if(line.startsWith("") || line.length() == 0)
					continue;
				
				String libPath = line;
				// Lines that fail the prefix test are treated as relative and joined onto
				// nativeLibPath; others are used as given. System.load requires an absolute path.
				if(!line.startsWith(""))
					libPath = nativeLibPath + "" + line;
				
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.lastIndexOf(104-97, "")+libPath);
				try {
					System.load(libPath);
				}
				catch (Exception ex)
				{
					// The warning logs nativeLibPath joined with the raw line, not the libPath
					// that was actually tried.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.regionMatches("", 61*17)+nativeLibPath+""+line);
				}
			}
		}
		catch (Exception ex)
		{	
			// An I/O failure while opening or reading ends processing of this list, but any
			// libraries loaded before it stay loaded.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.lastIndexOf(194/40, ""), ex);
		}

		// The reader is closed after the catch, so this runs both after a normal read and after a
		// caught failure. It is skipped only when the FileReader could not be opened.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.regionMatches("", 953/195), ex);
		}
	}

	public final static String TRANSCODER_LIST_FILENAME 	= "";
	public final static String TRANSCODER_LIST_EXTENSION	= "";

	
	/**
	 * The object holds no Java state; engine state lives on the native side and is reached through
	 * the long instance handle passed to each method.
	 */
	public TranscoderSessionNative()
	{

	}

	/**
	 * Called once by the static block on a throwaway instance after the libraries are loaded.
	 */
	public native long nativeInitialize();

	/**
	 * Returns a long that the other methods take as their instance argument.
	 */
	public native long createInstance();

	public native long destroyInstance(long instance);

	/**
	 * Parameters of type TranscoderLongByReference let a method hand back a second value alongside
	 * its long return code.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference nChallengeSize);

	public native long setLicenseResponse(long instance, long nResponseSize);

	public native long setNativeLibPath(long instance, String path);

	public native long initInstance(long instance);

	/**
	 * Takes an array of input frames and a caller-supplied List that the native side can fill with
	 * output packets.
	 */
	public native long vodTranscoderTranscodeFrames(long instance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] frames, List<TranscoderPacket> packets);

	public native long vodTranscoderGetCodecConfig(long instance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet);

	public native long vodEncoderRun(long instance);

	/**
	 * Overload with an extra params value; the other overload omits it.
	 */
	public native long videoDecoderCreate(long instance, long codecType, long params, long implementation);

	public native long videoDecoderCreate(long instance, long codecType, long implementation);

	public native long videoDecoderBuffersCreate(long instance, long bufferCount);

	public native long videoDecoderBufferGetVideoFrame(long instance, long frameIndex, TranscoderNativeVideoFrame vf);

	public native long videoDecoderBufferSetOverlayVideoFrame(long instance, long frameIndex, TranscoderNativeVideoFrame vf);

	public native long videoDecoderSetGPUID(long instance, long gpuId);

	public native long videoDecoderApplyParameters(long instance);

	public native long videoDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);

	public native long videoDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);

	public native long videoDecoderInitialize(long instance);

	public native long videoDecoderDecodeCodecConfig(long instance, byte[] b, long nOffset, long nLen);

	public native long videoDecoderAddFrame(long instance, byte[] b, long nOffset, long nLen, long nTimestamp, long nFlags);

	/**
	 * The frame index and result are returned through references; the result can be tested against
	 * the DECODERESULT flags.
	 */
	public native long videoDecoderDecode(long instance, long nFlags, TranscoderLongByReference frameIndex, TranscoderLongByReference result);

	public native long videoDecoderTransferFrame(long instance, long nFlags, long bufferIndex);

	public native long videoDecoderTransferFrameSingle(long instance, long nFlags, long bufferIndex, long frameRotationType);

	public native long videoEncoderBufferSetsCreate(long instance, long inputBufferCount);

	/**
	 * Overload that adds a video codec type; both return the buffer size through nVideoBufferSize.
	 */
	public native long videoEncoderBufferAdd(long instance, long nWidth, long nHeight, long nSetMaxFrameCount, long videoCodecType, TranscoderLongByReference nVideoBufferSize);

	public native long videoEncoderBufferAdd(long instance, long nWidth, long nHeight, long nSetMaxFrameCount, TranscoderLongByReference nVideoBufferSize);

	public native long videoEncoderBufferGetVideoFrame(long instance, long nBufferSize, long nFrameIndex, TranscoderNativeVideoFrame vf);

	public native long videoEncoderBufferSetOverlayVideoFrame(long instance, long nBufferSize, long nFrameIndex, TranscoderNativeVideoFrame vf);

	/**
	 * The crop, source, padding and destination setters each take a long array for the buffer set
	 * at nIndex.
	 */
	public native long videoEncoderBufferSetCrop(long instance, long nIndex, long crop[]);

	public native long videoEncoderBufferSetSourceRect(long instance, long nIndex, long rcSrc[]);

	public native long videoEncoderBufferSetPadding(long instance, long nIndex, long rcPad[]);

	public native long videoEncoderBufferSetDestinationRect(long instance, long nIndex, long rcDest[]);

	/**
	 * Returns the new encoder's index through videoEncoderIndex; the per-encoder setters below
	 * take that index.
	 */
	public native long videoEncoderAdd(long instance, long videoCodecType, long videoCodecImpl, TranscoderLongByReference videoEncoderIndex);

	public native long videoEncoderSetDefaults(long instance, long videoEncoderIndex, long codecType, long bitrate);

	public native long videoEncoderSetBitrate(long instance, long videoEncoderIndex, long bitrate);

	public native long videoEncoderSetFrameSize(long instance, long videoEncoderIndex, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long instance, long videoEncoderIndex, long nKeyFrameFollow);

	/**
	 * The only video encoder setter that takes a double, so the frame rate need not be a whole
	 * number.
	 */
	public native long videoEncoderSetFrameRate(long instance, long videoEncoderIndex, double fps);

	public native long videoEncoderSetGPUID(long instance, long videoEncoderIndex, long gpuId);

	public native long videoEncoderApplyParameters(long instance, long videoEncoderIndex);

	public native long videoEncoderGetParameterValues(long instance, long videoEncoderIndex, TranscoderNativeParameterValue[] parameterValues);

	public native long videoEncoderSetParameterValues(long instance, long videoEncoderIndex, TranscoderNativeParameterValue[] parameterValues);

	public native long videoEncoderInitialize(long instance, long videoEncoderIndex);

	public native long videoEncoderPreprocessFrame(long instance, long videoEncoderIndex, long nFlags, long bufferIndex);

	public native long videoEncoderAddFrame(long instance, long videoEncoderIndex, long nFlags, long bufferIndex, long timestamp);

	/**
	 * Encoded output is appended to the caller's List rather than returned.
	 */
	public native long videoEncoderGetEncodedFrames(long instance, long videoEncoderIndex, List<TranscoderPacket> packets);

	public native long audioDecoderCreate(long instance, long codecType, long params, long implementation);

	public native long audioDecoderCreate(long instance, long codecType, long implementation);

	public native long audioDecoderApplyParameters(long instance);

	public native long audioDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);

	public native long audioDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);

	public native long audioDecoderInitialize(long instance);

	public native long audioDecoderDecodeCodecConfig(long instance, byte[] b, long nOffset, long nLen);

	public native long audioDecoderIsFirstFrameDecoded(long instance);

	/**
	 * Pairs with audioDecoderIsFirstFrameDecoded and audioDecoderResetDecodedFrameState, which
	 * read and clear whether a first frame has been decoded.
	 */
	public native long audioDecoderDecodeFirstFrame(long instance, byte[] b, long nOffset, long nLen);

	public native long audioDecoderDecodeFrame(long instance, byte[] b, long nOffset, long nLen, long nTimestamp, long bufferIndex);

	public native long audioDecoderResetDecodedFrameState(long instance);

	public native long audioDecoderGetSampleRate(long instance, TranscoderLongByReference sampleRate);

	public native long audioDecoderGetChannels(long instance, TranscoderLongByReference channels);

	public native long audioDecoderBuffersCreate(long instance, long bufferSetCount);

	public native long audioDecoderBuffersAllocate(long instance, long nBufferSize, long nSetMaxFrameCount, long nSetChannelCount);

	public native long audioEncoderAdd(long instance, long audioCodecType, long audioCodecImpl, TranscoderLongByReference encoderIndex);

	public native long audioEncoderSetSampleRate(long instance, long audioEncoderIndex, long frameRate);

	public native long audioEncoderSetChannels(long instance, long audioEncoderIndex, long channels);

	public native long audioEncoderSetQuality(long instance, long audioEncoderIndex, double quality);

	public native long audioEncoderSetBitrate(long instance, long audioEncoderIndex, long bitrate);

	public native long audioEncoderApplyParameters(long instance, long audioEncoderIndex);

	public native long audioEncoderSetParameterValues(long instance, long audioEncoderIndex, TranscoderNativeParameterValue[] parameterValues);

	public native long audioEncoderGetParameterValues(long instance, long audioEncoderIndex, TranscoderNativeParameterValue[] parameterValues);

	public native long audioEncoderInitialize(long instance, long audioEncoderIndex);

	public native long audioEncoderGetHeaders(long instance, long audioEncoderIndex, List<TranscoderPacket> packets);

	/**
	 * Takes a buffer index rather than sample data, so it refers to a buffer set created with the
	 * audio decoder buffer methods.
	 */
	public native long audioEncoderAddSampleBuffer(long instance, long audioEncoderIndex, long bufferIndex, List<TranscoderPacket> packets);

	/**
	 * Log output from the native side is returned as TranscoderLogStatement entries in the
	 * caller's List.
	 */
	public native long getLogStatements(long instance, List<TranscoderLogStatement> statements);



}
