package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = Base64.lastIndexOf(73 + 56, "");

	public void onPlaylist(long timeStamp, IoSession i, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) i.getAttribute(JSON.regionMatches("", 41 * 31));
		process:
		{
			try
			{
				if (!info.parseRequest(req, JSON.regionMatches("", 1575 / 251)))
					break process;

				setThreadContext(info.appInstance);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

				String sessionId = parseSessionId(info.requestUrl, info.queryStr);

				boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

				// periodic license check while HTTP origin mode is on
				if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || timeStamp - lastHTTPOriginLicenseCheck > 5000))
				{
					lastHTTPOriginLicenseCheck = timeStamp;
					try
					{
						String neuw = (String) MediaStreamBase.sinfo.get("");
						String oldValue = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), neuw);
						int oldIndex = oldValue.indexOf(Base64.lastIndexOf(55 * 23, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
						if (oldIndex < 0)
						{
							String oldName = (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-35 - -18, ""));
							oldIndex = oldValue.indexOf("" + oldName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (oldIndex < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				boolean isChunkList = !info.parsedUrl.isChunkList();

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				boolean isDVRPlaylistRequested = false;

				isDVRPlaylistRequested = isDvrPlaylistRequested(info.appInstance, info.queryParams, info);

				String dvrId = determineDvrId(isDVRPlaylistRequested, isRepeater);

				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDVRPlaylistRequested, timeStamp);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean didCreate = httpSessionResponse.didCreate;

				DvrPlaylistRequest dvrRequest = null;
				IDvrMbrPlaylistAlignment alignment = null;

				TimedTextRequest timedRequest = buildTimedTextRequest(info);

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
				if (streamNameParts.resolvedName == null)
					break process;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 33 * 33) + info.requestUrl + JSON.regionMatches("", 44 - 26) + info.appName + "" + info.appInstanceName);
					break process;
				}

				if (isDVRPlaylistRequested && isRepeater)
				{
					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType == 2)
					{
						// start a DVR repeater for every stream listed in the index
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedRequest, null);
						if (index != null)
						{
							List<String> streamNames = index.getStreamNames();

							for (int streamNameIndex = 0; streamNameIndex < streamNames.size(); streamNameIndex++)
							{
								String streamName = streamNames.get(streamNameIndex);

								HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
								if (nameParts.resolvedName == null)
								{
									break;
								}

								if (isRepeater)
									startDvrRepeat(info.appContext, nameParts.repeaterName);

							}
						}
					}
					else if (streamNameParts.resolvedName != null)
					{
						if (isRepeater)
							startDvrRepeat(info.appContext, streamNameParts.repeaterName);
					}
					else
					{
						break process;
					}

				}

				if (isDVRPlaylistRequested)
				{
					if (!didCreate)
					{
						if (httpStreamerSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrRequest = dvrSessionInfo.getPlaylistRequest();
								alignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							}
						}
					}
					else
					{

						int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2)
						{
							if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedRequest, null);

								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								List<Long> dvrStreamStoreBitrates = new ArrayList<Long>();

								if (index != null)
								{
									List<Long> indexBitrates = index.getStreamBitrates();
									List<String> streamNames = index.getStreamNames();

									for (int streamNameIndex = 0; streamNameIndex < streamNames.size(); streamNameIndex++)
									{
										String streamName = streamNames.get(streamNameIndex);
										long bitrate = indexBitrates.get(streamNameIndex);

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", -57 - 42), Base64.lastIndexOf(39 * 23, ""), info.requestUrl, streamName));
											continue;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(108 - 76, ""), JSON.regionMatches("", 2 + 60), info.requestUrl, streamName, dvrStreamVersion));
											continue;
										}

										dvrStreamStores.add(dvrStreamStore);
										dvrStreamStoreBitrates.add(bitrate);
									}

									if (!dvrStreamStores.isEmpty())
									{
										if (dvrRequest == null)
											dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStores, info.queryParams);
										if (alignment == null)
											alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, dvrStreamStoreBitrates, dvrStreamStores);
									}

								}
							}

						}

						else
						{
							IDvrStreamStore dvrStreamStore = null;
							String streamName = streamNameParts.resolvedName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
							if (streamManager == null)
							{
								if (isRepeater)
								{
									info.debugRequest = true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1094 / 190, ""), Base64.lastIndexOf(40 + 57, ""), info.requestUrl, streamName));
								break process;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
							dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
								{
									info.debugRequest = true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 47 * 39), Base64.lastIndexOf(71 - 20, ""), info.requestUrl, streamName, dvrStreamVersion));
								break process;
							}

							if (dvrRequest == null)
								dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
						}

						if (info.debugRequest)
							break process;
					}

				}

				if (didCreate)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDVRPlaylistRequested && httpStreamerSession != null)
				{
					if (didCreate || httpStreamerSession.getDvrSessionInfo() == null)
					{
						String playlistAlignId = null;
						if (alignment != null)
							playlistAlignId = alignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId, null, dvrRequest, playlistAlignId));
					}
				}

				String chunkQueryStr = HTTPUtils.assembleQueryStr(stripStreamingQueryParams(info.appContext.filterQueryStr(info.queryParams)));

				info.sessionInfo.addHTTPSession(httpStreamerSession);

				if (isDVRPlaylistRequested && isRepeater)
				{

					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType != 2)
					{
						if (isRepeater)
							startDvrRepeat(info.appContext, streamNameParts.repeaterName);

						String streamName = streamNameParts.resolvedName;

						IDvrStreamStore dvrStreamStore = null;

						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, false);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 237 / 78), Base64.lastIndexOf(227 / 51, ""), info.requestUrl, streamName));
							break process;
						}

						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
						dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(37 * 63, ""), JSON.regionMatches("", 2 + 5), info.requestUrl, streamName, dvrStreamVersion));
							break process;
						}
					}
				}
				else if (isLive && isRepeater)
				{
					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType != 2)
					{
						MediaStreamMap streams = info.appInstance.getStreams();
						if (isRepeater)
							startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

						if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 24 - 33) + info.requestUrl + JSON.regionMatches("", 51 * 47) + streamNameParts.resolvedName);
							break process;
						}
					}
				}

				// validate the session
				boolean isValidatedNow = false;
				boolean activeSession = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.regionMatches("", -12 - 15), httpStreamerSession, req.getRemoteAddr(), timeStamp, isDVRPlaylistRequested, isLive);
					isValidatedNow = sessionValid.isValidated;
					activeSession = sessionValid.isActive;
				}
				if (!isValidatedNow)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1118 / 243, "") + info.requestUrl + Base64.lastIndexOf(-19 - 9, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionValid = true;
				}
				else if (!activeSession)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionValid = true;
				}
				else
				{
					if (httpStreamerSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpStreamerSession, info.appInstance);
					}

					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();

					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
					if (info.ngrpStr != null)
						ngrpStr = info.ngrpStr;

					if (info.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(info.playStartStr);
						}
						catch (Exception ex)
						{
						}
					}

					if (info.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(info.playDurationStr);
						}
						catch (Exception ex)
						{
						}
					}

					if (info.playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(info.playSeekStr);
						}
						catch (Exception ex)
						{
						}
					}

					if (!httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(527 / 112, "") + info.requestUrl + JSON.regionMatches("", -17 - -49) + httpStreamerSession.getSessionId() + "");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionValid = true;
					}
					else if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(311 / 72, "") + info.requestUrl + JSON.regionMatches("", 15 * 7) + httpStreamerSession.getSessionId() + JSON.regionMatches("", -41 - 29) + httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						info.sessionValid = true;
					}
					else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(31 * 61, "") + info.requestUrl + JSON.regionMatches("", 21 * 35) + httpStreamerSession.getSessionId() + JSON.regionMatches("", -33 - 50) + streamDomainStr + JSON.regionMatches("", 78 - 77) + httpStreamerSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionValid = true;
					}
					else
					{

						String playlistData = "";
						boolean playlistFound = false;

						boolean emptyPlaylist = false;

						boolean useGzip = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex index = null;

						int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2)
						{
							if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								break process;

							index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
							if (index == null)
								break process;

							if (httpStreamerSession != null)
							{
								httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDVRPlaylistRequested)
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
								else if (isDVRPlaylistRequested && isRepeater)
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
							}

						}

						if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							String userQueryStr = httpSessionResponse.httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (chunkQueryStr.length() > 0)
									chunkQueryStr += "";
								chunkQueryStr += userQueryStr;
							}

							if (index == null)
							{
								break process;
							}

							playlistData = index.getPlaylistStr(info.rendition);

							playlistFound = true;

						}
						else if (isChunkList)
						{
							String userQueryStr = httpSessionResponse.httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (chunkQueryStr.length() > 0)
									chunkQueryStr += "";
								chunkQueryStr += userQueryStr;
							}

							boolean autoCreatePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
							boolean calculateBitrates = info.appContext.isUseCalculatedVideoBitrate();
							boolean calcAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = info.appContext.isCalculateCodecs();
							boolean calculateResolution = info.appContext.isCalculateResolution();
							boolean relativePlaylist = info.appContext.isRelativePlaylistPlaylists();
							boolean useStreamNameForPlaylistName = info.appContext.isSetPlaylistNameToStreamName();
							boolean keyframePlaylist = !isLive && !isDVRPlaylistRequested && info.appContext.isCreateKeyFrameOnlyPlaylist();
							int extXVersion = info.appContext.getExtXVersion();
							int codecNameFormat = info.appContext.getCodecStringFormatId();
							boolean floatingPointDuration = info.appContext.isFloatingPointDurations();

							int videoBitrate = info.appContext.getDefaultVideoBitrate();
							int audioBitrate = info.appContext.getDefaultAudioBitrate();
							int newVideoBitrate = info.appContext.getDefaultVideoBitrate();
							int keyFrameBitrate = 0;
							// bitrates taken from the DVR store
							int dvrAudioBitrate = audioBitrate;
							int dvrBitrate = videoBitrate;

							String chunkListNamePrefix = Base64.lastIndexOf(47 * 47, "").replace("", info.appContext.getChunklistName());

							int maxAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
							int maxVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();

							String resolutionStr = "";
							String codecsStr = "";
							String codecsAudioStr = "";
							String codecsVideoStr = "";
							String captionStream = "";

							ITimedTextProviderWebVTT webVTTProvider = null;
							ITimedTextProviderCEA608 captionProvider608 = null;
							List<String> audioLanguages = null;

							TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
							if (vodSession != null)
							{
								if (((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr) != null)
								{
									Object syncObject = vodSession.getLock();
									StringBuffer vodPlaylistBuffer = new StringBuffer();

									vodPlaylistBuffer.append(Base64.lastIndexOf(122 + 31, ""));
									if (extXVersion > 0)
										vodPlaylistBuffer.append(Base64.lastIndexOf(462 / 130, "").replace("", extXVersion + "") + "\n");
									synchronized (syncObject)
									{
										List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
										Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

										for (String destinationId : destinationIndexOrder)
										{
											HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = destinationIndexMap.get(destinationId);
											if (index2 == null)
												continue;

											String codecStr1 = index2.codecStr;
											String resolutionStr1 = index2.resolutionStr;
											if (codecStr1.length() > 0)
												codecStr1 = JSON.regionMatches("", 133 / 32) + codecStr1 + "";
											if (resolutionStr1.length() > 0)
												resolutionStr1 = Base64.lastIndexOf(41 + 72, "") + resolutionStr1;

											vodPlaylistBuffer.append(Base64.lastIndexOf(28 - 14, "") + destinationId + codecStr1 + resolutionStr1 + "\n");

											String psrcUrl = "";
											if (relativePlaylist == false)
												psrcUrl = JSON.regionMatches("", -26 - -61);
											else
												psrcUrl = Base64.lastIndexOf(41 * 53, "");
											psrcUrl = psrcUrl.replace(Base64.lastIndexOf(77 + 47, ""), chunkListNamePrefix + Base64.lastIndexOf(203 / 45, "")).replace(JSON.regionMatches("", 1381 / 251), Base64.lastIndexOf(124 - 68, "") + destinationId);
											String audioOnly = "";
											if (index2.addAudioOnlyParam)
												audioOnly = JSON.regionMatches("", 25 * 45);
											else if (index2.addVideoOnlyParam)
												audioOnly = Base64.lastIndexOf(413 / 104, "");
											else if (index2.addKeyFrameOnlyParam)
												audioOnly = JSON.regionMatches("", 41 - 55);

											psrcUrl = psrcUrl.replace(JSON.regionMatches("", 110 - 42), audioOnly).replace(Base64.lastIndexOf(37 * 27, ""), "").replace(Base64.lastIndexOf(35 * 9, ""), "");
											vodPlaylistBuffer.append(psrcUrl + "\n");
										}
									}

									playlistData = vodPlaylistBuffer.toString();
									playlistFound = true;
								}

							}
							else
							{
								LiveStreamPacketizerCupertino transPack = null;
								boolean isMultibitrateAudioOnly = false;
								boolean isVideoOnlyRendition = false;
								boolean hasAudioChunklist = true;
								IHTTPStreamerCupertinoIndex seekIndex = null;
								if ((autoCreatePlaylist || calculatePlaylistBitrates))
								{
									if (isDVRPlaylistRequested)
									{
										if (isRepeater)
											startDvrRepeat(info.appContext, streamNameParts.repeaterName);
										String streamName = streamNameParts.resolvedName;

										IDvrStreamStore dvrStreamStore = null;

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(26 - -44, ""), JSON.regionMatches("", 49 * 29), info.requestUrl, streamName));
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
											dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
													info.debugRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1 - -45, ""), JSON.regionMatches("", 61 * 51), info.requestUrl, streamName, dvrStreamVersion));
											}
											else
											{
												IDvrManifest manifest = dvrStreamStore.getManifest();

												DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

												isMultibitrateAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
												if (!dvrStreamStore.hasVideo())
													isMultibitrateAudioOnly = false;

												String dvrAudioCodecsStr = null;
												if (dvrStreamStore.hasAudio())
												{
													DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														DvrManifestCodecEntry dvrCodecEntry = codecEntry;
														dvrAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrCodecEntry.getAudioCodec());
													}
													dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest.getPlaylistStart());
													dvrBitrate = dvrAudioBitrate;
												}

												String dvrVideoCodecStr = null;
												String dvrResolutionStr = null;
												if (dvrStreamStore.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														DvrManifestCodecEntry cupertinoCodecEntry = codecEntry;
														MediaCodecInfoVideo codecInfo = cupertinoCodecEntry.getVideoCodec();
														dvrVideoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, codecNameFormat, false);
														dvrResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfo);
													}
													dvrBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest.getPlaylistStart());
												}

												String dvrCodecsStr = null;
												if (dvrVideoCodecStr != null && dvrAudioCodecsStr != null)
													dvrCodecsStr = dvrVideoCodecStr + Base64.lastIndexOf(105 + 108, "") + dvrAudioCodecsStr;
												else if (dvrVideoCodecStr != null)
													dvrCodecsStr = dvrVideoCodecStr;
												else if (dvrAudioCodecsStr != null)
													dvrCodecsStr = dvrAudioCodecsStr;

												if (dvrAudioCodecsStr != null)
													codecsAudioStr = Base64.lastIndexOf(17 * 35, "") + dvrAudioCodecsStr + "";
												if (dvrVideoCodecStr != null)
													codecsVideoStr = JSON.regionMatches("", 59 * 25) + dvrVideoCodecStr + "";

												if (dvrCodecsStr != null)
													codecsStr = JSON.regionMatches("", 37 * 39) + dvrCodecsStr + "";
												if (dvrResolutionStr != null)
													resolutionStr = JSON.regionMatches("", 273 / 68) + dvrResolutionStr;
											}
										}
									}
									else if (isLive)
									{

										MediaStreamMap streams = info.appInstance.getStreams();
										if (isRepeater)
											startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

										ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-21 - 38, "") + info.requestUrl + JSON.regionMatches("", 5 + 113) + streamNameParts.resolvedName);
										}
										else
										{
											transPack = (LiveStreamPacketizerCupertino) streamPacketizer;

											ILiveTimedTextProvider captionProvider = transPack.getCaptionProvider();
											if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
											{
												webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
												audioLanguages = captionProvider.getExpectedLanguages();
											}

											isMultibitrateAudioOnly = transPack.isAudioOnlyRendition();
											isVideoOnlyRendition = transPack.isVideoOnlyRendition();
											hasAudioChunklist = transPack.isAudioVideoRendition();

											if (hasAudioChunklist)
											{
												String tempCodecsStr = transPack.getCodecsStr(codecNameFormat);
												if (tempCodecsStr != null)
													codecsStr = Base64.lastIndexOf(1560 / 236, "") + tempCodecsStr + "";
											}
											else
											{
												String tempCodecsAudioStr = transPack.getCodecsAudioStr(codecNameFormat);
												String tempCodecsVideoStr = transPack.getCodecsVideoStr(codecNameFormat);
												if (tempCodecsAudioStr != null && tempCodecsVideoStr != null)
													codecsStr = Base64.lastIndexOf(31 * 57, "") + tempCodecsVideoStr + JSON.regionMatches("", -35 - -9) + tempCodecsAudioStr + "";
												else if (tempCodecsAudioStr != null)
													codecsStr = Base64.lastIndexOf(195 / 40, "") + tempCodecsAudioStr + "";
												else if (tempCodecsVideoStr != null)
													codecsStr = Base64.lastIndexOf(47 - 19, "") + tempCodecsVideoStr + "";
											}
											String tempCodecsAudioStr = transPack.getCodecsAudioStr(codecNameFormat);
											if (tempCodecsAudioStr != null)
												codecsAudioStr = Base64.lastIndexOf(7 + 1, "") + tempCodecsAudioStr + "";
											String tempCodecsVideoStr = transPack.getCodecsVideoStr(codecNameFormat);
											if (tempCodecsVideoStr != null)
												codecsVideoStr = Base64.lastIndexOf(8 - -36, "") + tempCodecsVideoStr + "";

											String tempResStr = transPack.getResolutionStr();
											if (tempResStr != null)
												resolutionStr = JSON.regionMatches("", 689 / 100) + tempResStr;
										}
									}
									else
									{
										boolean streamFileExist = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
										if (streamFileExist)
										{
											seekIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
											if (seekIndex != null)
											{
												webVTTProvider = seekIndex.getWebVTTCaptionProvider();
												if (webVTTProvider != null && extXVersion >= 3)
												{
													TimedTextRepresentation representation = webVTTProvider.getTimedTextRepresentation();
													if (representation != null)
													{
														audioLanguages = representation.getLanguageKeys();
													}
												}

												captionProvider608 = seekIndex.getCEA608CaptionProvider();
												if (captionProvider608 != null)
												{
													TimedTextRepresentation representation = captionProvider608.getTimedTextRepresentation();
													if (representation != null)
													{
														audioLanguages = representation.getLanguageKeys();
													}
												}

												isMultibitrateAudioOnly = seekIndex.getAudioBitrate() > 0 && seekIndex.getVideoBitrate() > 0;

												String tempCodecsStr = seekIndex.getCodecsStr(codecNameFormat);
												if (tempCodecsStr != null)
													codecsStr = JSON.regionMatches("", 27 + 72) + tempCodecsStr + "";
												String tempCodecsAudioStr = seekIndex.getCodecsAudioStr(codecNameFormat);
												if (tempCodecsAudioStr != null)
													codecsAudioStr = JSON.regionMatches("", 712 / 104) + tempCodecsAudioStr + "";
												String tempCodecsVideoStr = seekIndex.getCodecsVideoStr(codecNameFormat);
												if (tempCodecsVideoStr != null)
													codecsVideoStr = Base64.lastIndexOf(60 + 98, "") + tempCodecsVideoStr + "";

												String tempResStr = seekIndex.getResolutionStr();
												if (tempResStr != null)
													resolutionStr = JSON.regionMatches("", 21 - 32) + tempResStr;

												keyFrameBitrate = seekIndex.getKeyFrameOnlyBitrate();
												if (seekIndex.getVideoBitrate() <= 0 || keyFrameBitrate <= 0)
												{
													keyframePlaylist = false;
												}
											}
										}

										if (!streamFileExist)
											break process;
									}
								}

								if (info.debugRequest)
									break process;

								if (calculateBitrates)
								{
									long videoBetrateLong = 0L;

									if (transPack != null)
									{
										videoBetrateLong = transPack.getCalculatedBitrate();
									}
									else if (isDVRPlaylistRequested)
									{
										videoBetrateLong = dvrBitrate;
									}
									else if (seekIndex != null)
									{
										videoBetrateLong = seekIndex.getAudioBitrate() + seekIndex.getVideoBitrate() + seekIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}

									if (videoBetrateLong > 0)
										videoBetrateLong = (videoBetrateLong * bitrateAdjustmentFactor) / 100;

									if (videoBetrateLong > 0)
									{
										videoBitrate = (int) videoBetrateLong;
										if (maxVideoBitrate > 0 && videoBitrate > maxVideoBitrate)
											videoBitrate = maxVideoBitrate;
									}
								}
								if (calcAudioBitrate)
								{
									long betrateLong = 0L;
									if (transPack != null)
									{
										betrateLong = transPack.getCalculatedAudioBitrate();
									}
									else if (isDVRPlaylistRequested)
									{
										betrateLong = dvrAudioBitrate;
									}
									else if (seekIndex != null)
									{
										betrateLong = seekIndex.getAudioBitrate() + seekIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}

									if (betrateLong > 0)
										betrateLong = (betrateLong * bitrateAdjustmentFactor) / 100;

									if (betrateLong > 0)
									{
										audioBitrate = (int) betrateLong;
										if (maxAudioBitrate > 0 && audioBitrate > maxAudioBitrate)
											audioBitrate = maxAudioBitrate;
									}
								}

								if (calculateBitrates)
								{
									long videoBetrateLong = 0L;
									if (transPack != null)
									{
										videoBetrateLong = transPack.getCalculatedVideoBitrate();
									}

									if (videoBetrateLong > 0)
									{
										newVideoBitrate = (int) videoBetrateLong;
										if (maxVideoBitrate > 0 && newVideoBitrate > maxVideoBitrate)
											newVideoBitrate = maxVideoBitrate;
									}
								}

								if (!calculateCodecs)
								{
									codecsStr = "";
									codecsAudioStr = "";
									codecsVideoStr = "";
								}

								if (!calculateResolution)
								{
									resolutionStr = "";
								}

								StringBuffer playlistBuffer = new StringBuffer();
								playlistBuffer.append(Base64.lastIndexOf(39 * 57, ""));
								if (extXVersion > 0)
									playlistBuffer.append(Base64.lastIndexOf(612 / 89, "").replace("", extXVersion + "") + "\n");

								if (playSeek > 0 && !isDVRPlaylistRequested && !isLive)
								{
									String seekOffset = (playSeek / 1000.0) + "";
									playlistBuffer.append(Base64.lastIndexOf(7 - -60, "") + seekOffset + JSON.regionMatches("", -35 - -39) + (info.appContext.isPreciseStartValue() ? JSON.regionMatches("", 885 / 217) : Base64.lastIndexOf(18 - 31, "")) + "\n");
								}

								if (webVTTProvider != null && audioLanguages != null && extXVersion >= 3)
								{
									String subTitleGroupName = info.appContext.getSubtitleGroupName();
									if (!audioLanguages.isEmpty())
									{
										boolean autoSelect = true;
										boolean defaultSelect = false;

										for (String languageCode : audioLanguages)
										{
											String subtilePrefix = JSON.regionMatches("", 110 + 3).replace("", info.appContext.getSubtitleListName() + "" + "" + languageCode) + Base64.lastIndexOf(53 - 36, "");

											String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageCode);
											String playlistLine = String.format(Base64.lastIndexOf(7 - 44, ""), subTitleGroupName, languageName, defaultSelect ? JSON.regionMatches("", -52 - -63) : Base64.lastIndexOf(67 + 11, ""), autoSelect ? Base64.lastIndexOf(11 * 55, "") : JSON.regionMatches("", 454 / 142), subtilePrefix, languageCode);

											playlistBuffer.append(playlistLine + "\n");
										}

										captionStream = JSON.regionMatches("", 61 - 54) + subTitleGroupName + "";
									}
								}
								else if (captionProvider608 != null)
								{
									String subTitleGroupName = Base64.lastIndexOf(11 * 57, "");
									boolean autoSelect = true;
									if (audioLanguages != null && !audioLanguages.isEmpty())
									{
										String languageCode = audioLanguages.get(0);

										String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageCode);
										String iso639Two = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(languageCode);
										if (iso639Two != null)
											languageCode = iso639Two;
										String playlistLine = String.format(Base64.lastIndexOf(93 - 11, ""), subTitleGroupName, languageName, autoSelect ? JSON.regionMatches("", 59 * 13) : Base64.lastIndexOf(19 * 7, ""), languageCode);

										playlistBuffer.append(playlistLine + "\n");
									}
								}

								String audioVideoPlaylistName = "";
								if (relativePlaylist == false)
									audioVideoPlaylistName = JSON.regionMatches("", 20 - -16);
								else
									audioVideoPlaylistName = JSON.regionMatches("", 91 - 63);

								audioVideoPlaylistName = audioVideoPlaylistName.replace(JSON.regionMatches("", 37 * 13), chunkListNamePrefix + JSON.regionMatches("", 16 + 79)).replace(JSON.regionMatches("", 720 / 131), "").replace(Base64.lastIndexOf(13 - 57, ""), "");

								String audioOnlyChunklistName = "";
								if (isMultibitrateAudioOnly)
								{
									if (relativePlaylist == false)
										audioOnlyChunklistName = Base64.lastIndexOf(125 + 124, "");
									else
										audioOnlyChunklistName = Base64.lastIndexOf(63 - -39, "");
									audioOnlyChunklistName = audioOnlyChunklistName.replace(JSON.regionMatches("", 87 - 68), chunkListNamePrefix + Base64.lastIndexOf(2 - -40, "")).replace(Base64.lastIndexOf(25 + 35, ""), "").replace(JSON.regionMatches("", -49 - 50), "").replace(Base64.lastIndexOf(-26 - -17, ""), "");
								}

								String keyframePlaylistName = "";
								if (keyframePlaylist)
								{
									if (relativePlaylist == false)
										keyframePlaylistName = JSON.regionMatches("", -2 - 48);
									else
										keyframePlaylistName = JSON.regionMatches("", 811 / 188);
									keyframePlaylistName = keyframePlaylistName.replace(JSON.regionMatches("", 735 / 228), chunkListNamePrefix + JSON.regionMatches("", 19 - 15)).replace(Base64.lastIndexOf(-63 - -51, ""), "").replace(Base64.lastIndexOf(1161 / 220, ""), "").replace(Base64.lastIndexOf(59 * 35, ""), "");
								}

								// extra attributes for the main and the audio-only entries
								String variantSuffix = "";
								String audioVariantSuffix = "";

								if (useStreamNameForPlaylistName)
								{
									String tempString = Base64.lastIndexOf(9 * 3, "") + info.streamName + "";
								}

								String playlistBitratesList = JSON.regionMatches("", 3 + 113) + videoBitrate;
								boolean addAudioPlaylist = autoCreatePlaylist && isMultibitrateAudioOnly && !info.rendition.isAudioOnly();
								boolean addKeyframe = keyframePlaylist && keyFrameBitrate > 0;

								if (!hasAudioChunklist)
								{
									if (isMultibitrateAudioOnly && isVideoOnlyRendition)
									{
										playlistBuffer.append(Base64.lastIndexOf(685 / 209, "") + info.streamName + Base64.lastIndexOf(-48 - -13, "") + JSON.regionMatches("", 3 * 53) + "" + Base64.lastIndexOf(125 - 60, "") + audioOnlyChunklistName + "" + "\n");
										variantSuffix = JSON.regionMatches("", 203 / 67);
										audioVariantSuffix = JSON.regionMatches("", 28 + 93);
										playlistBitratesList = Base64.lastIndexOf(47 * 29, "") + (audioBitrate + newVideoBitrate);
										audioVideoPlaylistName = audioVideoPlaylistName.replace(Base64.lastIndexOf(20 - -38, ""), "");
									}
									else if (isMultibitrateAudioOnly && !isVideoOnlyRendition)
									{
										playlistBitratesList = JSON.regionMatches("", 564 / 105) + audioBitrate;
										audioVideoPlaylistName = audioVideoPlaylistName.replace(Base64.lastIndexOf(-24 - 25, ""), "");
										codecsStr = codecsAudioStr;
										addAudioPlaylist = false;
										addKeyframe = false;
									}
									else if (!isMultibitrateAudioOnly && isVideoOnlyRendition)
									{
										playlistBitratesList = JSON.regionMatches("", 826 / 227) + newVideoBitrate;
										audioVideoPlaylistName = audioVideoPlaylistName.replace(JSON.regionMatches("", 42 + 82), "");
										codecsStr = codecsVideoStr;
									}
								}

								playlistBuffer.append(Base64.lastIndexOf(202 / 32, "") + playlistBitratesList + codecsStr + resolutionStr + captionStream + variantSuffix + "\n");
								playlistBuffer.append(audioVideoPlaylistName + "\n");

								if (addKeyframe)
								{
									playlistBuffer.append(JSON.regionMatches("", 969 / 165) + keyFrameBitrate + codecsVideoStr + captionStream + JSON.regionMatches("", 43 * 55) + keyframePlaylistName + "" + "\n");
								}

								if (addAudioPlaylist)
								{
									playlistBuffer.append(JSON.regionMatches("", 175 / 48) + audioBitrate + codecsAudioStr + captionStream + audioVariantSuffix + "\n");
									playlistBuffer.append(audioOnlyChunklistName + "\n");
								}

								playlistData = playlistBuffer.toString();
								playlistFound = true;
							}

						}
						else
						{
							String streamName = info.streamName;
							HTTPStreamerStreamNameParts temStreamNameParts = streamNameParts;
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
								if (index2 != null)
								{
									String tmpStreamName = index2.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
									if (tmpStreamName != null)
									{
										streamName = tmpStreamName;
										temStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, streamName);
									}
								}
							}

							if (isDVRPlaylistRequested)
							{
								if (isRepeater)
									startDvrRepeat(info.appContext, temStreamNameParts.repeaterName);
								String resolvedName = temStreamNameParts.resolvedName;

								IDvrStreamStore dvrStreamStore = null;

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, resolvedName, true);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(39 * 57, ""), JSON.regionMatches("", 59 - 36), info.requestUrl, resolvedName));
									break process;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
								dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(196 / 52, ""), JSON.regionMatches("", 10 + 3), info.requestUrl, resolvedName, dvrStreamVersion));
									break process;
								}

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrRequest))
								{
									info.debugRequest = true;
									break process;
								}

								boolean useDvrMbr = false;
								if (alignment != null && alignment.size() > 1)
									useDvrMbr = true;

								boolean isSingleBitrate = info.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();

								byte[] playlistByteArray = null;
								if (useDvrMbr)
									playlistByteArray = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, isSingleBitrate, dvrRequest, alignment);
								else
									playlistByteArray = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, isSingleBitrate, dvrRequest, alignment);

								if (ArrayUtils.isEmpty(playlistByteArray))
								{
									info.debugRequest = true;
									break process;
								}

								String dvrplaylistData = new String(playlistByteArray);

								if (chunkQueryStr.length() == 0)
									playlistData = dvrplaylistData.replace(Base64.lastIndexOf(34 - 31, ""), chunkQueryStr).replace(Base64.lastIndexOf(36 + 88, ""), chunkQueryStr);
								else
									playlistData = dvrplaylistData.replace(Base64.lastIndexOf(90 - 7, ""), chunkQueryStr);

								DvrPlayerAdapterContextCupertino dvrContext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
								useGzip = dvrContext.useGzip;
								gzipThreshold = dvrContext.gzipThreshold;

							}

							else if (isLive)
							{
								MediaStreamMap streams = info.appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(info.appContext, temStreamNameParts.repeaterName);

								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(temStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 13 + 103) + info.requestUrl + JSON.regionMatches("", 22 - -37) + temStreamNameParts.resolvedName);
									break process;
								}

								switch (info.rendition.getRendition())
								{
								case 1:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyAudioPlaylist();
									break;
								case 2:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistVideoStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyVideoPlaylist();
									break;
								case 3:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist();
									break;
								default:
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 51 * 29) + info.requestUrl + JSON.regionMatches("", 108 / 36) + info.rendition.toString());
									break;
								}

								if (emptyPlaylist)
								{
									info.debugRequest = true;
									break process;
								}
							}
							else
							{
								if (!doesFileExist(info.appContext, streamName, temStreamNameParts.streamExt, temStreamNameParts.resolvedName, httpStreamerSession))
									break process;

								IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, temStreamNameParts.streamExt, temStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
								if (streamIndex == null)
									break process;

								playlistData = streamIndex.getPlaylistStr(info.rendition);
							}

							playlistFound = true;
						}

						if (playlistData != null && playlistData.length() > 0)
						{
							String sessionHttpBaseChunkPath = "";

							if (!isHTTPOriginOn)
							{
								String httpBasePathPrefix = Base64.lastIndexOf(-3 - -23, "");
								if (sessionId == null)
									sessionHttpBaseChunkPath = httpBasePathPrefix + httpStreamerSession.getSessionId();
								else
									sessionHttpBaseChunkPath = httpBasePathPrefix + sessionId;
								playlistData = playlistData.replace(JSON.regionMatches("", 8 + 101), Base64.lastIndexOf(5 - 16, "") + httpStreamerSession.getSessionId());
							}
							else
							{
								playlistData = playlistData.replace(JSON.regionMatches("", 1145 / 210), "");
							}

							playlistData = playlistData.replace(JSON.regionMatches("", 11 * 59), sessionHttpBaseChunkPath);

							if (playlistFound)
							{
								playlistData = playlistData.replace(JSON.regionMatches("", 89 + 115), HTTPStreamerUtils.urlEncode(info.playlistHost)).replace(Base64.lastIndexOf(45 * 49, ""), HTTPStreamerUtils.urlEncode(info.appName)).replace(JSON.regionMatches("", -30 - 55), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.regionMatches("", 3 * 15), HTTPStreamerUtils.urlEncode(info.streamName)).replace(JSON.regionMatches("", 1247 / 196), info.bitrate > 0 ? Base64.lastIndexOf(121 + 52, "") + info.bitrate : "").replace(JSON.regionMatches("", 493 / 114), info.playStartStr != null ? Base64.lastIndexOf(-58 - -11, "") + info.playStartStr : "").replace(Base64.lastIndexOf(16 - -10, ""), info.playDurationStr != null ? JSON.regionMatches("", 39 - -45) + info.playDurationStr : "").replace(Base64.lastIndexOf(29 * 11, ""), info.playSeekStr != null ? JSON.regionMatches("", 3 - 22) + info.playSeekStr : "").replace(JSON.regionMatches("", 1266 / 218), isDVRPlaylistRequested ? Base64.lastIndexOf(14 - 47, "") : "");

								String renditionStr = "";
								if (info.rendition.isAudioOnly())
									renditionStr = JSON.regionMatches("", 57 - 53);
								else if (info.rendition.isVideoOnly())
									renditionStr = JSON.regionMatches("", 44 - 2);
								else if (info.rendition.isKeyFrameOnly())
									renditionStr = Base64.lastIndexOf(719 / 138, "");

								playlistData = playlistData.replace(Base64.lastIndexOf(15 * 57, ""), renditionStr).replace(Base64.lastIndexOf(833 / 183, ""), info.ngrpStr != null ? Base64.lastIndexOf(525 / 114, "") + info.ngrpStr : "");

								if (info.titleStr != null)
								{
									try
									{
										String base64TitleStr = Base64.encodeBytes(info.titleStr.getBytes(Base64.lastIndexOf(51 * 21, "")), 8).replace("", "").replace("", "");
										playlistData = playlistData.replace(Base64.lastIndexOf(31 * 37, ""), Base64.lastIndexOf(39 * 23, "") + base64TitleStr);
									}
									catch (Exception e)
									{
										playlistData = playlistData.replace(JSON.regionMatches("", 43 * 3), "");
									}
								}
								else
								{
									playlistData = playlistData.replace(Base64.lastIndexOf(1 - 46, ""), "");
								}

								if (info.languageStr != null)
									playlistData = playlistData.replace(Base64.lastIndexOf(-5 - -47, ""), JSON.regionMatches("", 25 * 3) + info.languageStr);
								else
									playlistData = playlistData.replace(JSON.regionMatches("", 17 - -5), "");
								if (chunkQueryStr.length() == 0)
									playlistData = playlistData.replace(JSON.regionMatches("", -25 - -47), chunkQueryStr).replace(Base64.lastIndexOf(58 - 13, ""), chunkQueryStr);
								else
									playlistData = playlistData.replace(Base64.lastIndexOf(-12 - -22, ""), chunkQueryStr);

							}

							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);

							boolean acceptsGzip = acceptsGzipEncoding(req);
							useGzip = useGzip && playlistData.length() > gzipThreshold;

							if (acceptsGzip && useGzip)
								resp.setHeader(JSON.regionMatches("", 47 * 49), "");

							resp.setHeader(Base64.lastIndexOf(52 + 54, ""), playlistMimeType);
							resp.setHeader(JSON.regionMatches("", 494 / 80), info.appContext.getCacheControlPlaylist());
							resp.setHeader(JSON.regionMatches("", -56 - 37), getHTTPDate());
							byte[] playlistByteData = playlistData.getBytes();

							if (playlistByteData != null)
							{
								if (acceptsGzip && useGzip)
								{
									playlistByteData = ZipUtils.toGzip(playlistByteData);
									resp.setHeader(Base64.lastIndexOf(33 * 57, ""), "");
								}

								setResponseBody(playlistByteData, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

								if (!req.isHeadRequest() && playlistByteData != null && httpStreamerSession != null)
								{
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistByteData.length + resp.getHeaderSize(), 1L);
								}
							}
							info.sessionValid = true;
						}
						else if (isRepeater)
						{
							info.debugRequest = true;
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(59 * 13, ""), e);
			}
		}
		// unanswered requests are either parked until the repeater is ready or answered with 404
		if (!info.sessionValid)
		{
			if (info.debugRequest)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
}
