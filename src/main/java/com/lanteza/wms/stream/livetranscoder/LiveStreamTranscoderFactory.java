package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the live stream transcoder of a live stream from its transcoder definition.
 */
public class LiveStreamTranscoderFactory
{
	/**
	 * @param stream the source stream
	 * @param liveStreamTranscoderItem transcoder definition (class, properties)
	 * @param transcoderType type of transcoder (1: live)
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem, int transcoderType)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		try
		{
			// The named class must implement ILiveStreamTranscoder and have a public no-argument
			// constructor; otherwise the error is caught below.
			liveStreamTranscoder = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();

			// The create notification comes before init, so listeners see a transcoder without
			// names or properties; the init notification follows it.
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(stream.getName(), stream, liveStreamTranscoderItem.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Throwable e)
		{
			// also a native transcoder library that cannot be loaded (LinkageError)
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + stream.getContextStr() + "]: ", e);
			// Any failure, including one in init or a listener, discards the instance, so callers
			// must handle null.
			liveStreamTranscoder = null;
		}

		return liveStreamTranscoder;
	}
}
