package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An overlay image drawn on decoded or encoded frames: where the image file is, where and how it
 * is drawn, and the image loaded into a native video frame.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private boolean checkForUpdates = false;
	private int opacity = 100;
	private int dstX = 0;
	private int dstY = 0;
	private int dstWidth = -1;
	private int dstHeight = -1;
	private int dstAlign = 0;

	private long imageLastModified = -1;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public TranscoderVideoOverlayFrame()
	{
	}

	private final File getImageFile(IApplicationInstance appInstance)
	{
		if (imagePath == null)
			return null;
		File file = new File(imagePath);
		if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStorageDir() != null)
			file = new File(appInstance.getStreamStorageDir(), imagePath);
		return file;
	}

	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		File file = getImageFile(appInstance);
		if (file == null || !file.exists())
			return false;
		return file.lastModified() != imageLastModified;
	}

	/**
	 * Reads the image file into the native video frame; returns true if the image was loaded.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean isReload)
	{
		boolean loaded = false;
		File file = getImageFile(appInstance);
		if (file == null || !file.exists())
			return loaded;
		try
		{
			long lastModified = file.lastModified();
			BufferedImage image = ImageIO.read(file);
			if (image != null)
			{
				int width = image.getWidth();
				int height = image.getHeight();
				int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
				byte[] bytes = new byte[(width * height) << 2];
				for (int i = 0; i < pixels.length; i++)
				{
					int pixel = pixels[i];
					int pos = i << 2;
					bytes[pos + 0] = (byte)(pixel & 0xFF);
					bytes[pos + 1] = (byte)((pixel >> 8) & 0xFF);
					bytes[pos + 2] = (byte)((pixel >> 16) & 0xFF);
					bytes[pos + 3] = (byte)((pixel >> 24) & 0xFF);
				}

				TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
				frame.bytes = bytes;
				frame.width = width;
				frame.height = height;
				frame.dstWidth = (dstWidth < 0) ? width : dstWidth;
				frame.dstHeight = (dstHeight < 0) ? height : dstHeight;
				frame.dstX = dstX;
				frame.dstY = dstY;
				frame.dstAlign = dstAlign;
				frame.opacity = opacity;
				synchronized (this)
				{
					this.videoFrame = frame;
					this.imageLastModified = lastModified;
				}
				loaded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage: " + file, e);
		}
		return loaded;
	}

	public synchronized TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public boolean isTransparent()
	{
		return opacity <= 0;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
