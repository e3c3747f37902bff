/*
 * Builds WebM header and track-entry bytes from a stream's codec settings, and parses stored WebM
 * track data back into audio and video codec-info objects. getWebMHeader accepts either packets,
 * which it first turns into codec info through the webmTrackTo parsers, or codec info directly. It
 * then writes nested groups through WebMWriterUtils, where each pushGroupStart is closed by a
 * popGroupStart on the same item, in reverse order. The parsers hand WebMReaderParser a local
 * listener that copies callback values into the codec-info object they return.
 * videoCodecConfigToWebMTrack and audioCodecConfigToWebMTrack each write a single track entry in
 * the same layout the header uses for its tracks.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils {
    /**
     * A null packet leaves that side's codec info null, which keeps the matching track out of the
     * header.
     */
    public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber) {
        MediaCodecInfoAudio mediaAudioCodecInfo = null;
        MediaCodecInfoVideo mediaVideoCodecInfo = null;
        if(audioPacket != null) {
            mediaAudioCodecInfo = webmTrackToAudioCodecConfig(audioPacket);
        }

        if(videoPacket != null) {
            mediaVideoCodecInfo = webmTrackToVideoCodecConfig(videoPacket);
        }

        return getWebMHeader(stream, mediaAudioCodecInfo, audioTrackNumber, mediaVideoCodecInfo, videoTrackNumber);
    }

    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio mediaAudioCodecInfo, int audioTrackNumber, MediaCodecInfoVideo mediaVideoCodecInfo, int videoTrackNumber) {
        byte[] data = null;
        // Whether a track is written depends on the stream's publish codec ids, not on the codec
        // id stored in the codec-info objects.
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();
        int videoWidth = 0;
        int videoHeight = 0;
        double vfps = 0.0D;
        int audioChannelCount = 0;
        int audioSampleFrequency = 0;
        // Fixed at 16 and only checked for being positive; it is never written into the header.
        int audioBitsPerSample = 16;
        byte[] codecConfigBytes = null;
        if(mediaAudioCodecInfo != null) {
            audioChannelCount = mediaAudioCodecInfo.getAudioChannels();
            audioSampleFrequency = mediaAudioCodecInfo.getAudioSampleFrequency();
            codecConfigBytes = mediaAudioCodecInfo.getCodecConfig();
        }

        if(mediaVideoCodecInfo != null) {
            videoWidth = mediaVideoCodecInfo.getDisplayWidth();
            videoHeight = mediaVideoCodecInfo.getDisplayHeight();
            vfps = mediaVideoCodecInfo.getFrameRate();
        }

        try {
            // 8192 is the initial buffer size given to the stream.
            WebMWriterOutputStream e = new WebMWriterOutputStream(8192);
            // This first group holds one string and two unsigned values, and it is closed before
            // the next group starts.
            WebMWriterGroupItem aeList = WebMWriterUtils.pushGroupStart(e, 440786851L);
            WebMWriterUtils.writeString(e, 17026L, Base64.lastIndexOf(10, ""));
            WebMWriterUtils.writeUnsignedInt(e, 17031L, 2);
            WebMWriterUtils.writeUnsignedInt(e, 17029L, 2);
            WebMWriterUtils.popGroupStart(e, aeList);
            // Written with a fixed size value and never popped. The info and tracks groups that
            // follow are therefore nested inside it, and the returned bytes end inside it.
            WebMWriterUtils.writeGroupStart(e, 408125543L, 72057594037927935L);
            WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(e, 357149030L);
            // generateUUID is called with 16 here, while the track entries use its no-argument
            // form.
            WebMWriterUtils.writeBytes(e, 29604L, WebMWriterUtils.generateUUID(16));
            WebMWriterUtils.writeUnsignedInt(e, 2807729L, 1000000);
            WebMWriterUtils.writeString(e, 19840L, Base64.lastIndexOf(115, ""));
            WebMWriterUtils.writeString(e, 22337L, Base64.lastIndexOf(-68, ""));
            // Current wall-clock time in milliseconds, taken from java.util.Date.
            WebMWriterUtils.writeUnsignedLong(e, 17505L, (new Date()).getTime());
            WebMWriterUtils.writeDouble(e, 17545L, 1.0E11D);
            WebMWriterUtils.popGroupStart(e, infoGroup);
            WebMWriterGroupItem tracksGroup = WebMWriterUtils.pushGroupStart(e, 374648427L);
            // The audio entry is written only when the published audio codec id is 9 and both
            // channel count and sample frequency are positive. 9 is also the id
            // webmTrackToAudioCodecConfig assigns. Missing codec info leaves both values zero and
            // drops the track.
            if(audioCodecId == 9 && audioChannelCount > 0 && audioSampleFrequency > 0 && audioBitsPerSample > 0) {
                WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(e, 174L);
                WebMWriterUtils.writeUnsignedInt(e, 215L, audioTrackNumber);
                WebMWriterUtils.writeUnsignedInt(e, 131L, 2);
                WebMWriterUtils.writeBytes(e, 29637L, WebMWriterUtils.generateUUID());
                WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(e, 225L);
                WebMWriterUtils.writeUnsignedInt(e, 159L, audioChannelCount);
                // Sample frequency is stored as a double, so 48000 becomes 48000.0.
                WebMWriterUtils.writeDouble(e, 181L, audioSampleFrequency);
                WebMWriterUtils.popGroupStart(e, audioGroup);
                WebMWriterUtils.writeString(e, 134L, JSON.regionMatches("", 1073));
                // Codec private bytes are optional; without them the entry simply omits this
                // element.
                if(codecConfigBytes != null) {
                    WebMWriterUtils.writeBytes(e, 25506L, codecConfigBytes);
                }

                WebMWriterUtils.writeString(e, 21358L, JSON.regionMatches("", 71));
                WebMWriterUtils.popGroupStart(e, trackEntryGroup);
            }

            // The video entry needs publish codec id 8, the id webmTrackToVideoCodecConfig
            // assigns, and a positive width and height.
            if(videoCodecId == 8 && videoWidth > 0 && videoHeight > 0) {
                WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(e, 174L);
                WebMWriterUtils.writeUnsignedInt(e, 215L, videoTrackNumber);
                WebMWriterUtils.writeUnsignedInt(e, 131L, 1);
                WebMWriterUtils.writeBytes(e, 29637L, WebMWriterUtils.generateUUID());
                if(vfps > 0.0D) {
                    // Frame duration is derived from the frame rate and skipped when the rate is
                    // unknown. For example, 30 fps gives 1000000000000 / 30000 = 33333333, and
                    // 29.97 gives 1000000000000 / 29970 = 33366700.
                    WebMWriterUtils.writeUnsignedLong(e, 2352003L, 1000000000000L / (long)(vfps * 1000.0D));
                }

                WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(e, 224L);
                WebMWriterUtils.writeUnsignedInt(e, 176L, videoWidth);
                WebMWriterUtils.writeUnsignedInt(e, 186L, videoHeight);
                // Width and height are written a second time under other ids, with the same
                // values.
                WebMWriterUtils.writeUnsignedInt(e, 21680L, videoWidth);
                WebMWriterUtils.writeUnsignedInt(e, 21690L, videoHeight);
                WebMWriterUtils.popGroupStart(e, videoGroup);
                WebMWriterUtils.writeString(e, 134L, Base64.lastIndexOf(89, ""));
                WebMWriterUtils.writeString(e, 21358L, Base64.lastIndexOf(50, ""));
                WebMWriterUtils.popGroupStart(e, trackEntryGroup);
            }

            WebMWriterUtils.popGroupStart(e, tracksGroup);
            // Any failure before this line leaves data null, and that null is what the caller
            // receives.
            data = e.getBuffer(true);
        } catch (Exception ex) {
            // Only the stream context is logged, at info level; the exception itself is not.
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.lastIndexOf(5, "") + stream.getContextStr() + "");
        }

        return data;
    }

    /**
     * The first 5 bytes of the packet data are skipped. A packet of 5 bytes or fewer yields null
     * rather than an empty info object.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet) {
        MediaCodecInfoVideo mediaCodecInfo = null;
        int offset = 5;
        byte[] trackData = packet.getData();
        if(trackData.length > offset) {
            mediaCodecInfo = webmTrackToVideoCodecConfig(trackData, offset, trackData.length - offset);
        }

        return mediaCodecInfo;
    }

    /**
     * Works like the video form, but skips only 2 leading bytes.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet) {
        MediaCodecInfoAudio mediaCodecInfo = null;
        int offset = 2;
        byte[] trackData = packet.getData();
        if(trackData.length > offset) {
            mediaCodecInfo = webmTrackToAudioCodecConfig(trackData, offset, trackData.length - offset);
        }

        return mediaCodecInfo;
    }

    /**
     * Always returns an info object with codec id 8, even when parsing fails. Any field the parser
     * never reports keeps its default.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] trackData, int offset, int trackSize) {
        MediaCodecInfoVideo mediaVideoCodecInfo = new MediaCodecInfoVideo();
        mediaVideoCodecInfo.setCodecId(8);

        try {
            // The reader covers trackData from offset up to offset + trackSize.
            WebMRandomAccessReaderBuffer e = new WebMRandomAccessReaderBuffer(trackData, offset, offset + trackSize);
            WebMReaderContext mediaReaderContext = new WebMReaderContext();
            class WebMVideoContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoVideo mediaVideoCodecInfo = null;

                public WebMVideoContext(MediaCodecInfoVideo videoCodecInfo) {
                    this.mediaVideoCodecInfo = videoCodecInfo;
                }

                /**
                 * Only width, height and frame rate are kept; the colour space, interlace flag and
                 * track ids are ignored.
                 */
                public void onTrackVideo(long trackNumber, long trackUID, long videoPixelWidth, long videoPixelHeight, long[] colourSpace, double frameRate, boolean interlaced) {
                    this.mediaVideoCodecInfo.setDisplayWidth((int)videoPixelWidth);
                    this.mediaVideoCodecInfo.setVideoHeight((int)videoPixelHeight);
                    this.mediaVideoCodecInfo.setDisplayWidth((int)videoPixelWidth);
                    this.mediaVideoCodecInfo.setDisplayHeight((int)videoPixelHeight);
                    // A non-positive frame rate is ignored, so a rate set earlier, or the one
                    // derived in onTrack, survives.
                    if(frameRate > 0.0D) {
                        this.mediaVideoCodecInfo.setFrameRate(frameRate);
                    }

                }

                public void onTrack(long trackNumber, long trackUID, byte[] cpData, long frameDuration, String codecName, String strCPId, byte[] cpDataBuf) {
                    // Derives a rate from the frame duration only when no positive rate is set
                    // yet. Integer division comes first, so 33366700 gives 29970, which becomes
                    // 29.97 after dividing by 1000.
                    if(this.mediaVideoCodecInfo.getFrameRate() <= 0.0D && frameDuration > 0L) {
                        double vfps = (double)(1000000000000L / frameDuration);
                        vfps /= 1000.0D;
                        this.mediaVideoCodecInfo.setFrameRate(vfps);
                    }

                }
            }
            WebMReaderParserNotifyBase webmVideoContext = new WebMVideoContext(mediaVideoCodecInfo);
            mediaReaderContext.setParserListener(webmVideoContext);
            // Passes trackSize - offset as the length to parse. Through the packet overload with a
            // 100-byte packet, that is 95 - 5 = 90.
            WebMReaderParser.parseTracks(e, mediaReaderContext, trackSize - offset);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(4, "") + ex.toString());
        }

        return mediaVideoCodecInfo;
    }

    /**
     * Always returns an info object with codec id 9. Channel count, sample frequency and codec
     * config are set only when the parser reports usable values.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] trackData, int offset, int trackSize) {
        MediaCodecInfoAudio mediaAudioCodecInfo = new MediaCodecInfoAudio();
        mediaAudioCodecInfo.setCodecId(9);

        try {
            WebMRandomAccessReaderBuffer e = new WebMRandomAccessReaderBuffer(trackData, offset, offset + trackSize);
            WebMReaderContext mediaReaderContext = new WebMReaderContext();
            class WebMVideoContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoAudio mediaAudioCodecInfo = null;

                public WebMVideoContext(MediaCodecInfoAudio audioCodecInfo) {
                    this.mediaAudioCodecInfo = audioCodecInfo;
                }

                public void onTrack(long trackNumber, long trackUID, byte[] cpData, long frameDuration, String codecName, String strCPId, byte[] cpDataBuf) {
                    // Stores cpDataBuf, not cpData, as the codec config.
                    if(cpDataBuf != null) {
                        this.mediaAudioCodecInfo.setCodecConfig(cpDataBuf);
                    }

                }

                public void onTrackAudio(double audioSamplingFrequency, double outputSamplingFrequency, long audioChannels, long audioBitDepth) {
                    // The int cast truncates fractional frequencies, so 44100.5 becomes 44100.
                    // Zero or negative values leave the default in place.
                    if(audioSamplingFrequency > 0.0D) {
                        this.mediaAudioCodecInfo.setAudioSampleFrequency((int)audioSamplingFrequency);
                    }

                    if(audioChannels > 0L) {
                        this.mediaAudioCodecInfo.setAudioChannels((int)audioChannels);
                    }

                }
            }
            WebMReaderParserNotifyBase webmAudioContext = new WebMVideoContext(mediaAudioCodecInfo);
            mediaReaderContext.setParserListener(webmAudioContext);
            WebMReaderParser.parseTracks(e, mediaReaderContext, trackSize - offset);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(1395, "") + ex.toString());
        }

        return mediaAudioCodecInfo;
    }

    /**
     * Writes one video track entry on its own. Unlike getWebMHeader, it does not check codec id,
     * width or height, so zero dimensions are written as zero.
     */
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo mediaVideoCodecInfo, int videoTrackNumber, int codecDataSizeLimit) {
        int videoWidth = mediaVideoCodecInfo.getDisplayWidth();
        int videoHeight = mediaVideoCodecInfo.getDisplayHeight();
        double frameRate = mediaVideoCodecInfo.getFrameRate();
        // 200 is the starting size of the output stream.
        WebMWriterOutputStream hos = new WebMWriterOutputStream(200);
        // When the limit is positive, the write position is moved to that value before the entry
        // is written.
        if(codecDataSizeLimit > 0) {
            hos.setPosition(codecDataSizeLimit);
        }

        try {
            WebMWriterGroupItem e = WebMWriterUtils.pushGroupStart(hos, 174L);
            WebMWriterUtils.writeUnsignedInt(hos, 215L, videoTrackNumber);
            WebMWriterUtils.writeUnsignedInt(hos, 131L, 1);
            WebMWriterUtils.writeBytes(hos, 29637L, WebMWriterUtils.generateUUID());
            if(frameRate > 0.0D) {
                // Uses the same duration formula as getWebMHeader, cast to int before writing; 30
                // fps gives 33333333.
                WebMWriterUtils.writeUnsignedLong(hos, 2352003L, (int)(1000000000000L / (long)(frameRate * 1000.0D)));
            }

            WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(hos, 224L);
            WebMWriterUtils.writeUnsignedInt(hos, 176L, videoWidth);
            WebMWriterUtils.writeUnsignedInt(hos, 186L, videoHeight);
            WebMWriterUtils.writeUnsignedInt(hos, 21680L, videoWidth);
            WebMWriterUtils.writeUnsignedInt(hos, 21690L, videoHeight);
            if(frameRate > 0.0D) {
                // The frame rate itself is also written as a double inside the video group, which
                // getWebMHeader does not do.
                WebMWriterUtils.writeDouble(hos, 2327523L, frameRate);
            }

            WebMWriterUtils.popGroupStart(hos, videoGroup);
            WebMWriterUtils.writeString(hos, 134L, JSON.regionMatches("", 3));
            WebMWriterUtils.writeString(hos, 21358L, Base64.lastIndexOf(10, ""));
            WebMWriterUtils.popGroupStart(hos, e);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.regionMatches("", 64) + ex.toString());
        }

        // The buffer is returned even after an exception, so a failed write can yield a partly
        // written entry instead of null.
        return hos.getBuffer(true);
    }

    /**
     * Writes one audio track entry. The starting buffer size grows with the codec config, so 42
     * bytes of config give 200 + 42 = 242.
     */
    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio mediaAudioCodecInfo, int audioTrackNumber, int codecDataSizeLimit) {
        int audioChannels = mediaAudioCodecInfo.getAudioChannels();
        int audioSampleFrequency = mediaAudioCodecInfo.getAudioSampleFrequency();
        int audioBitDepth = 16;
        byte[] codecConfig = mediaAudioCodecInfo.getCodecConfig();
        int bufSize = 200;
        if(codecConfig != null) {
            bufSize += codecConfig.length;
        }

        WebMWriterOutputStream hos = new WebMWriterOutputStream(bufSize);
        if(codecDataSizeLimit > 0) {
            hos.setPosition(codecDataSizeLimit);
        }

        try {
            WebMWriterGroupItem e = WebMWriterUtils.pushGroupStart(hos, 174L);
            WebMWriterUtils.writeUnsignedInt(hos, 215L, audioTrackNumber);
            WebMWriterUtils.writeUnsignedInt(hos, 131L, 2);
            WebMWriterUtils.writeBytes(hos, 29637L, WebMWriterUtils.generateUUID());
            WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(hos, 225L);
            WebMWriterUtils.writeUnsignedInt(hos, 159L, audioChannels);
            WebMWriterUtils.writeDouble(hos, 181L, audioSampleFrequency);
            // Bit depth is always written as 16, whatever the codec info holds.
            WebMWriterUtils.writeUnsignedInt(hos, 25188L, audioBitDepth);
            WebMWriterUtils.popGroupStart(hos, audioGroup);
            WebMWriterUtils.writeString(hos, 134L, JSON.regionMatches("", 17));
            if(codecConfig != null) {
                WebMWriterUtils.writeBytes(hos, 25506L, codecConfig);
            }

            WebMWriterUtils.writeString(hos, 21358L, JSON.regionMatches("", 2255));
            WebMWriterUtils.popGroupStart(hos, e);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(4, "") + ex.toString());
        }

        return hos.getBuffer(true);
    }
}
