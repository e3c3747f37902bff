/*
 * Holds the video encoding settings for one transcoder stream destination: output frame sizing,
 * display and frame dimensions, profile, key-frame interval, pixel format code, crop, padding,
 * source and destination rectangles, and named encoding parameters. The constructor only records
 * the destination, and init then reads two boolean properties and derives the pixel format from
 * the codec and implementation inherited from TranscoderStreamDestinationBase. Producers queue
 * overlay frames, overlay images and frame-grab requests under one private lock. A consumer drains
 * them with the getAndClear methods, which return a copy and empty the queue in the same locked
 * step. The padding and destination rectangle setters raise a flag that the checkAndClear methods
 * read and reset, so a consumer reacts once to each new value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase
	implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Requested output sizing; toString renders the mode through
	 * TranscoderStreamUtils.frameSizeFitModeToString, and these three fields are read and written
	 * without the lock.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1, and unlike the other size fields it is read and written under the lock.
	 */
	private long frameSizeIndex = -1;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = Base64.lastIndexOf(41 + 69, "");
	/**
	 * Defaults: key frames follow the source, 90 is both the maximum and the fixed interval, and 8
	 * is the minimum; the setters below store any value without checking that the minimum stays at
	 * or below the maximum.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	
	// YV12
	private int fourcc = 842094169;
	
	private int skipFrameCount = 0;
	
	/**
	 * Each rectangle is null when unset; toString reads indexes 0 to 3, so a non-null array needs
	 * at least four values, and the setters keep the caller's own array rather than a copy.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by every setPadding call, including setPadding(null), and reset only by
	 * checkAndClearDidPaddingChange.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	
	private boolean logEncodingParameters = false;
	private boolean copyCEA608Captions = true;
	
	/**
	 * HashMap, so adding a name that is already present replaces its value; the getter returns
	 * this live map, and neither method takes the lock.
	 */
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Leaves every other field at its default until init runs.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination d)
	{
		super.destination = d;
	}
	
	/**
	 * Only encoder 8 changes the result; the implementation argument plays no part. For example,
	 * encoderToFourcc(8, 0) returns 808596553 and encoderToFourcc(5, 1) returns 842094169.
	 */
	public static int encoderToFourcc(int encoder, int implementation)
	{
		// YV12
		int fourcc = 842094169;
		switch(encoder)
		{
			case 8:
				// I420
				fourcc=808596553;
				break;
		}
		
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination d)
	{
		super.init(d);
		
		WMSProperties properties = d.getProperties();
	
		// The current field values serve as defaults, so when a property is absent the field keeps
		// its value.
		logEncodingParameters = properties.getPropertyBoolean(Base64.lastIndexOf(25 * 47, ""), logEncodingParameters);
		copyCEA608Captions = properties.getPropertyBoolean(Base64.lastIndexOf(8 - -19, ""), copyCEA608Captions);
		// Overwrites fourcc, so any setFourcc call made before init is lost.
		fourcc = encoderToFourcc(codec, implementation);

	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.lastIndexOf(35 * 39, ""));
		// A codec of -1 prints a fixed placeholder instead of a name from
		// FLVUtils.videoCodecToString.
		sb.append(Base64.lastIndexOf(442 / 101, "") + (codec==-1?JSON.regionMatches("", 12 + 43):FLVUtils.videoCodecToString(codec)) + JSON.regionMatches("", 65 - 9));
		sb.append(Base64.lastIndexOf(31 * 35, "") + implementation + JSON.regionMatches("", 36 - 48));
		sb.append(Base64.lastIndexOf(39 + 121, "") + TranscoderStreamUtils.fourccToString(fourcc) + JSON.regionMatches("", 341 / 64));
		sb.append(JSON.regionMatches("", 482 / 130) + bitrate + Base64.lastIndexOf(722 / 141, ""));
		sb.append(Base64.lastIndexOf(13 * 15, "") + profile + JSON.regionMatches("", 1314 / 219));
		sb.append(Base64.lastIndexOf(-26 - 58, "") + keyFrameIntervalFollowSource + Base64.lastIndexOf(44 + 17, ""));
		sb.append(JSON.regionMatches("", 18 - -57) + keyFrameIntervalMaxInterval + JSON.regionMatches("", 1415 / 233));
		sb.append(JSON.regionMatches("", 99 + 96) + keyFrameIntervalMinInterval + JSON.regionMatches("", 11 + 39));
		sb.append(Base64.lastIndexOf(-31 - -26, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.lastIndexOf(13 * 17, ""));
		sb.append(JSON.regionMatches("", 13 * 53) + frameSizeWidth + "" + frameSizeHeight + Base64.lastIndexOf(47 - 42, ""));
		sb.append(JSON.regionMatches("", 676 / 129) + displayWidth + "" + displayHeight + Base64.lastIndexOf(-10 - -52, ""));
		sb.append(JSON.regionMatches("", 45 * 59) + frameWidth + "" + frameHeight + "");
		// The rectangles are appended only when set, in the order crop, padding, source,
		// destination.
		if (crop != null)
		{
			sb.append(Base64.lastIndexOf(45 + 59, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
			
		}
		if (padding != null)
		{
			sb.append(Base64.lastIndexOf(688 / 154, "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
			
		}
		if (srcRect != null)
		{
			sb.append(Base64.lastIndexOf(-53 - 2, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
			
		}
		if (dstRect != null)
		{
			sb.append(JSON.regionMatches("", 850 / 181) + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
			
		}
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * 
	 * @return the frame fit mode
	 */
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	 * 
	 * @param frameFitMode
	 * The frame fit mode
	 */
	public void setFrameSizeFitMode(int frameFitMode)
	{
		this.frameSizeFitMode = frameFitMode;
	}

	/**
	 * 
	 * @return the target frame width
	 */
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	/**
	 * 
	 * @param frameSizeWidth
	 * The target frame width
	 */
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	/**
	 * 
	 * @return the target frame height
	 */
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	 * 
	 * @param frameSizeHeight
	 * The target frame height
	 */
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	/**
	 * 
	 * @return the display width
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * 
	 * @param displayWidth
	 * The display width
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	/**
	 * 
	 * @return the display height
	 */
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * 
	 * @param displayHeight
	 * The display height
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	/**
	 * 
	 * @return the frame width
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * 
	 * @param frameWidth
	 * The frame width
	 */
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	/**
	 * 
	 * @return the frame height
	 */
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * 
	 * @param frameHeight
	 * The frame height
	 */
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	/**
	 * 
	 * @return the profile
	 */
	public String getProfile()
	{
		return profile;
	}

	/**
	 * 
	 * @param profile
	 */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	/**
	 * 
	 * @return keyFrameIntervalFollowSource
	 */
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	/**
	 * 
	 * @param keyFrameIntervalFollowSource
	 * The setting to indicate whether the key frame interval follows the source
	 */
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	/**
	 * 
	 * @return keyFrameIntervalMaxInterval
	 */
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	/**
	 * 
	 * @param keyFrameIntervalMaxInterval
	 */
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	/**
	 * 
	 * @return keyFrameIntervalMinInterval
	 */
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	/**
	 * 
	 * @param keyFrameIntervalMinInterval
	 */
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	/**
	 * 
	 * @return the fourcc value
	 */
	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * 
	 * @param fourcc
	 * The fourcc value
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * The crop accessors lock only the reference swap; getCrop hands out the stored array itself.
	 */
	public boolean isCrop()
	{
		synchronized (lock)
		{
			return crop != null;
		}
	}

	public int[] getCrop()
	{
		synchronized (lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Returns true once after each setPadding. For example, setPadding then two calls here give
	 * true and then false, until padding is set again.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lock)
		{
			boolean didChange = paddingChanged;
			paddingChanged = false;
			return didChange;
		}
	}

	public boolean isPadding()
	{
		synchronized (lock)
		{
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized (lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			paddingChanged = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return srcRect != null;
		}
	}

	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	/**
	 * Same read-once behaviour as checkAndClearDidPaddingChange, driven by setDstRect.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean didChange = dstRectChanged;
			dstRectChanged = false;
			return didChange;
		}
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * A second image at the same index replaces the first; images persist, unlike overlays.
	 */
	@Override
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(index), overlayFrame);
		}
	}

	/**
	 * Returns null rather than an empty map when there are no images, otherwise a copy taken under
	 * the lock, so callers must check for null.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> images = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				images = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				images.putAll(overlayImages);
			}
		}
		return images;
	}

	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(index), overlayFrame);
		}
	}

	/**
	 * Stores a null entry instead of removing the id, so isOverlayAvailable reports true and the
	 * next drain delivers the id mapped to null.
	 */
	@Override
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(id), null);
		}
	}
	
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return overlays.size() > 0;
		}
	}
	
	/**
	 * Copying and clearing under one lock means no overlay added in between is lost; the result is
	 * never null but may be empty.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> tmpOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			tmpOverlays.putAll(overlays);
			overlays.clear();
		}

		return tmpOverlays;
	}
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * Guards the overlay maps, the frame-grab list, the rectangles and their flags, frameSizeIndex
	 * and the captions flag, but not the other scalar settings.
	 */
	private Object lock = new Object();

	/**
	 * An ArrayList, so grabs are drained in the order they were requested.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	/**
	 * Like getAndClearPendingOverlays: an atomic copy-and-clear that may return an empty list,
	 * never null.
	 */
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> tmpFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			tmpFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}

		return tmpFrameGrabs;
	}
	
	
	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}

	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	/**
	 * Defaults to true, and init may replace it from the destination's properties.
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (lock)
		{
			return this.copyCEA608Captions;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(
			boolean copyCEA608Captions)
	{
		synchronized (lock)
		{
			this.copyCEA608Captions = copyCEA608Captions;
		}
	}
	
}
