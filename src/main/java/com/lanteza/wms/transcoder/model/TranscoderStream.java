/*
 * Holds the model of one transcoder stream: one source, a map of destinations keyed by name, and
 * name groups. Every read or change of the destination map synchronizes on the map itself. Because
 * of that, other threads can add or remove destinations while counts run. getDestinations and
 * getDestinationNames return copies, so callers can iterate without holding the lock. The count
 * methods sort each destination's audio or video track into pass-through or real encodes. The
 * constants give the codec, implementation, fit-mode and pixel-format codes that the destination
 * classes compare against.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * Bare placeholder names; the lines below wrap each one as "${Name}", so the stream name
	 * placeholder becomes "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/**
	 * Sentinel codec values for a destination track: -1 means pass-through and -2 means disabled.
	 * TranscoderStreamDestination compares getCodec() with these two values.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * FourCC pixel-format codes, one int per named format.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
    public static final int FOURCC_ARGB = 0x42475241;
    public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	/**
	 * Created with the object, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	
	/**
	 * Guarded by synchronizing on this map; as a HashMap it gives no fixed order, so
	 * getDestinations and toString list destinations in no set order.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public TranscoderStream()
	{
	}

	/**
	 * Name groups are set up only when the transcoder type is 1; for any other type, nameGroups
	 * stays as constructed.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		if (transcoder.getTranscoderType() == 1)
		{
			nameGroups.init(transcoder, transcoderStream);
		}
	}

	/**
	 * Reads the size without taking the map lock, so the answer can be stale if another thread is
	 * adding or removing destinations.
	 */
	public boolean isEmpty()
	{
		if (destinations.size() <= 0)
			return true;

		return false;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations whose audio is pass-through and skips destinations with no audio. For
	 * example, destinations with null audio, pass-through audio and AAC audio give 1.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int result = 0;
		
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> destinationValues = destinations.values();
			for(TranscoderStreamDestination destination : destinationValues)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio == null)
					continue;
				if (!audio.isPassThrough())
					continue;
				
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Excludes both pass-through and disabled audio, so only real encodes count; the example set
	 * of null, pass-through and AAC audio also gives 1, from the AAC one.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int result = 0;
		
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> destinationValues = destinations.values();
			for(TranscoderStreamDestination destination : destinationValues)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio == null)
					continue;
				if (audio.isPassThrough())
					continue;
				if (audio.isDisable())
					continue;
				
				result++;
			}
		}
		
		return result;
	}

	/**
	 * Same rule as the audio pass-through count, applied to each destination's video track.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int result = 0;
		
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> destinationValues = destinations.values();
			for(TranscoderStreamDestination destination : destinationValues)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video == null)
					continue;
				if (!video.isPassThrough())
					continue;
				
				result++;
			}
		}
		
		return result;
	}

	/**
	 * Counts video tracks that are neither pass-through nor disabled; a destination with no video
	 * track adds nothing.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int result = 0;
		
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> destinationValues = destinations.values();
			for(TranscoderStreamDestination destination : destinationValues)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video == null)
					continue;
				if (video.isPassThrough())
					continue;
				if (video.isDisable())
					continue;
				
				result++;
			}
		}
		
		return result;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A second put with the same name replaces the earlier destination.
	 */
	public void putDestination(String streamDestinationName, TranscoderStreamDestination streamDestination)
	{
		synchronized (destinations)
		{
			destinations.put(streamDestinationName, streamDestination);
		}
	}

	public TranscoderStreamDestination getDestination(String destName)
	{
		synchronized (destinations)
		{
			return destinations.get(destName);
		}
	}

	public TranscoderStreamDestination removeDestination(String destName)
	{
		synchronized (destinations)
		{
			return destinations.remove(destName);
		}
	}

	/**
	 * Returns a snapshot copy, so later map changes do not show in it, and changing it does not
	 * touch the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> result = new HashSet<String>();
		synchronized (destinations)
		{
			result.addAll(destinations.keySet());
		}
		return result;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> result = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			result.addAll(destinations.values());
		}
		return result;
	}

	/**
	 * Writes fixed header text, then the source, then each destination from a snapshot, and closes
	 * with "}".
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append(JSON.regionMatches("", 49 - -2));
		result.append(JSON.regionMatches("", 39 * 41) + source.toString() + Base64.lastIndexOf(27 * 25, "!(%"));
		result.append(Base64.lastIndexOf(114 + 93, ""));
		int i = 0;
		for (TranscoderStreamDestination stream : getDestinations())
		{
			// The counter puts the separator only before the second and later destinations, so no
			// separator leads the list.
			if (i > 0)
				result.append(Base64.lastIndexOf(38 - -32, ""));

			result.append(stream.toString());
			i++;
		}
		result.append("}");

		return result.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
