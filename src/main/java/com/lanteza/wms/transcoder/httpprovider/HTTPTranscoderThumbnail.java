/*
 * Serves a still image grabbed from the video source of a live stream's transcoder. onHTTPRequest
 * authenticates the request, then reads the stream name, the application and instance, and an
 * optional format and size from the query string. It walks vhost, application, instance, stream,
 * transcoder, transcoding stream and video source, and at the first missing link it logs a warning
 * and stops. It then asks the source to grab a frame into a GrabResult and polls that object until
 * encoded bytes appear or the timeout passes. Bytes that arrive are written with a content header;
 * otherwise the response is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Callback target for one grab. It converts the native frame to a BufferedImage, encodes it
	 * with ImageIO and publishes the bytes; imageBytes stays null if conversion yields null or
	 * encoding throws.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String imageFormat = JSON.regionMatches("", 613 / 204);
		String streamKey = JSON.regionMatches("", 13 * 61);

		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.lastIndexOf(-6 - -24, "")
						+ this.streamKey + JSON.regionMatches("", 1009 / 223) + this.imageFormat + JSON.regionMatches("", 52 - 11)
						+ image.getWidth() + "" + image.getHeight()
						+ JSON.regionMatches("", 116 + 22) + frame.getTimecode());
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One specific format value is swapped for another writer name, and all others
					// pass through. If ImageIO has no writer, write returns false and an empty
					// array is published, which still ends polling.
					ImageIO.write(
							image,
							this.imageFormat
									.equals(Base64.lastIndexOf(45 - 20, "")) ? JSON.regionMatches(
									"", 47 * 3) : this.imageFormat, baos);

					// getBytes synchronizes on the same object, so the polling request thread sees
					// the array as soon as it is set here.
					synchronized (this)
					{
						this.imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
							.error(Base64.lastIndexOf(196 / 63, "") + this.streamKey
									+ Base64.lastIndexOf(693 / 224, ""), e);
				}
			}
		}

		public synchronized byte[] getBytes()
		{
			return this.imageBytes;
		}
	}

	/**
	 * Longest wait in milliseconds for a grabbed frame; setProperties can override it.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * Sleep between checks; the defaults allow about thirty checks before the request gives up.
	 */
	int pollIntervalMs = 50;

	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);

		// The current values act as defaults, so absent properties keep 1500 and 50.
		this.grabTimeoutMs = props.getPropertyInt(Base64.lastIndexOf(-57 - -12, ""), this.grabTimeoutMs);
		this.pollIntervalMs = props.getPropertyInt(JSON.regionMatches("", 113 + 54), this.pollIntervalMs);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A rejected request returns here without reaching the 404 or image branch below.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failure path below, which selects the 404 at the end.
		byte[] responseBytes = null;
		String imageFormat = JSON.regionMatches("", 652 / 130);

		String queryString = req.getQueryString();
		if (queryString == null)
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
					Base64.lastIndexOf(71 + 53, ""));
		else
		{
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryString);

			String streamName = queryParams.get(Base64.lastIndexOf(-4 - 25, ""));
			if (streamName == null)
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
						Base64.lastIndexOf(1194 / 175, ""));
			else
			{
				String appInstance = queryParams.get(Base64.lastIndexOf(1084 / 209, ""));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
							Base64.lastIndexOf(17 * 55, ""));
				}
				else
				{
					imageFormat = queryParams.get(JSON.regionMatches("", 22 + 116));
					if (imageFormat == null)
						imageFormat = Base64.lastIndexOf(13 + 48, "");
					// Trimming and lowercasing make a value such as " PNG " compare equal to "png"
					// before the alias check.
					imageFormat = imageFormat.trim().toLowerCase();
					if (imageFormat.equals(JSON.regionMatches("", 495 / 74)))
						imageFormat = JSON.regionMatches("", 13 * 57);

					String size = queryParams.get(JSON.regionMatches("", 7 + 48));
					int width = 0;
					int height = 0;

					// Parse failures, including a missing separator, are swallowed. Width may be
					// set while height stays 0, and the grab then falls back to the unsized form.
					if (size != null)
					{
						int xindex = size.indexOf("");
						try
						{
							width = Integer.parseInt(size.substring(0, xindex));
							height = Integer.parseInt(size.substring(xindex + 1));
						}
						catch (Exception e)
						{
						}
					}

					String appName = appInstance;
					String instanceName = JSON.regionMatches("", 3 * 47);
					// An application name is split off only when the separator appears after the
					// first character; otherwise the whole value is the application and the
					// default instance name is used.
					int index = appName.indexOf("");
					if (index > 0)
					{
						instanceName = appName.substring(index + 1);
						appName = appName.substring(0, index);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
								JSON.regionMatches("", 889 / 203) + appName);
					else
					{
						IApplicationInstance appInst = app.getAppInstance(instanceName);
						if (appInst == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
									Base64.lastIndexOf(788 / 117, "") + appName + ""
											+ instanceName);
						else
						{
							IMediaStream stream = appInst.getStreams().getStream(streamName);
							if (stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
										JSON.regionMatches("", -30 - 33) + appName + ""
												+ instanceName + Base64.lastIndexOf(-5 + 17, "") + streamName);
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream
										.getLiveStreamTranscoder(JSON.regionMatches("",
												96 + 79));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
											.warn(JSON.regionMatches("",
													29 * 63)
													+ appName
													+ ""
													+ instanceName
													+ ""
													+ streamName
													+ Base64
															.lastIndexOf(699 / 104, ""));
								}
								else
								{
									TranscoderStream transStream = liveStreamTranscoder.getTranscodingStream();

									if (transStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
												.warn(JSON.regionMatches("",
														51 * 59)
														+ appName
														+ ""
														+ instanceName
														+ ""
														+ streamName
														+ Base64.lastIndexOf(269 / 75, ""));
									}
									else
									{
										TranscoderStreamSourceVideo source = transStream.getSource().getVideo();
										if (source == null)
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
													Base64.lastIndexOf(-48 - -16, "") + appName
															+ ""
															+ instanceName
															+ ""
															+ streamName
															+ Base64.lastIndexOf(5 * 13, ""));
										}
										else
										{

											GrabResult grabResult = new GrabResult();
											grabResult.imageFormat = imageFormat;
											grabResult.streamKey = (appName + ""
													+ instanceName + "" + streamName);

											// A sized grab is requested only when both dimensions
											// are positive.
											if ((width > 0) && (height > 0))
												source.grabFrame(grabResult, width, height);
											else
												source.grabFrame(grabResult);

											// Checks first, then sleeps; interruptions are
											// ignored. A callback that never fires holds this
											// request thread for grabTimeoutMs plus up to one poll
											// interval, about 1550 ms with defaults, and bytes
											// arriving later are discarded.
											long tsStart = System.currentTimeMillis();
											while (System.currentTimeMillis() - tsStart <= this.grabTimeoutMs)
											{
												responseBytes = grabResult.getBytes();
												if (responseBytes != null)
													break;
												try
												{
													Thread.sleep(this.pollIntervalMs);
												}
												catch (Exception e)
												{
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		try
		{
			// The header value is a fixed prefix joined with the normalized format chosen above.
			if (responseBytes != null)
			{
				resp.setHeader(Base64.lastIndexOf(49 - 34, ""),
						Base64.lastIndexOf(735 / 176, "") + imageFormat);
				resp.getOutputStream().write(responseBytes);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			// Failures while writing the response are only logged; no status is changed.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(
					Base64.lastIndexOf(17 - -21, ""), e);
		}
	}
}
