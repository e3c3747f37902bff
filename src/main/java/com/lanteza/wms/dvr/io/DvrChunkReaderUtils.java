/*
 * Loads DVR chunk files and turns them into DvrChunk objects. The bytes come either from a reader
 * built from the stream store's configured class name or from a reader the caller supplies, and
 * readChunkFile pulls the whole file into one array. retrieveChunk then parses the bytes as an
 * atom tree. It copies timing fields from the header UUID atom and attaches video or audio codec
 * info from the codec UUID atom. Failures are logged instead of thrown and show up as a null
 * result or as a chunk with fields left unset.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils {
	private final static Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;

	/**
	 * Returns the full chunk bytes, or null when no reader can be made or reading fails.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String mediaName) {
		byte[] chunkBytes = null;
		try {
			String contextStr = appInstance.getContextStr();

			String readerClassNameDefault = JSON.regionMatches("", 654 / 110);

			// The store's properties can name a reader class; otherwise the default name above is
			// used.
			String readerClassName = streamStore.getProperties().getPropertyStr(JSON.regionMatches("", 1217 / 205), readerClassNameDefault);

			// The stream argument is null, so the factory attaches no I/O trackers to this reader.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, readerClassName, streamStore.getFileSystem(), mediaName);
			if (chunkReader == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(63 + 60, ""), Base64.lastIndexOf(55 * 37, ""), contextStr, readerClassName));
				return null;
			}

			chunkBytes = readChunkFile(chunkReader);
		} catch (FileNotFoundException e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 9 * 61), JSON.regionMatches("", 55 * 19), mediaName), e);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(13 * 59, ""), JSON.regionMatches("", 50 - 41), mediaName), e);
		}

		return chunkBytes;
	}

	/**
	 * Opens the reader, reads its whole length in one call and closes it, returning the bytes; a
	 * null reader or a short read yields null after logging.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException {
		byte[] chunkBytes = null;

		if (chunkReader == null) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(6 + 126, ""), JSON.regionMatches("", -31 - -33)));
		} else {
			String mediaName = chunkReader.getMediaName();
			try {
				chunkReader.open();

				// The length is cast to int, so the chunk must fit in one array; a length that
				// turns negative after the cast makes the allocation throw, which the catch below
				// logs, and null is returned.
				chunkBytes = new byte[(int) chunkReader.length()];
				int bytesRead = chunkReader.read(chunkBytes, 0, chunkBytes.length);
				// Any shortfall, for example 900 of 1000 bytes, counts as a failed read and the
				// data is discarded.
				if (bytesRead != chunkBytes.length) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(72 + 14, ""), JSON.regionMatches("", 95 - 79), mediaName, bytesRead, chunkBytes.length));
					return null;
				}

				try {
					// A failure on close is ignored because the bytes are already complete.
					chunkReader.close();
				} catch (Exception e2) {
				}
				chunkReader = null;

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(60 - 62, ""), JSON.regionMatches("", 118 + 83), mediaName), e);
			}
		}

		return chunkBytes;
	}

	/**
	 * Always builds a DvrChunk, but returns null when the bytes cannot be loaded. Once the bytes
	 * are set, a missing top-level or child atom leaves the matching fields unset and the chunk is
	 * still returned. An exception partway through returns the chunk as filled so far.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String mediaName) {
		DvrChunk chunk = new DvrChunk();

		try {
			byte[] chunkBytes = loadChunkBytes(streamStore, appInstance, mediaName);
			if (chunkBytes != null) {

				chunk.setBytes(chunkBytes);

				// Looks up the top-level atom that holds the DVR data; the header and codec atoms
				// are searched for only beneath it.
				IAtom dvrAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.lastIndexOf(-37 - -16, ""));
				if (dvrAtom != null) {
					// Child atoms are matched by type and by the UUID bytes from DvrChunkCreator,
					// which is what tells the header UUID atom from the codec UUID atom.
					IAtom headerInfoAtom = dvrAtom.getAtom(Base64.lastIndexOf(58 - 18, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerInfoAtom != null) {
						setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom));
					}
					IAtom codecInfoAtom = dvrAtom.getAtom(JSON.regionMatches("", 12 - -26), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecInfoAtom != null) {
						UUIDCodecInfoData codecinfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
						// The casts tie type 9 to video codec info and type 8 to audio codec info;
						// any other type leaves both unset and falls through to return the chunk.
						if (codecinfo.type == 9) {
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecinfo.codecInfo);
							return chunk;
						} else if (codecinfo.type == 8) {
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecinfo.codecInfo);
							return chunk;
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(13 - -56, ""), JSON.regionMatches("", 8 - -19), mediaName));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -43 - 41), Base64.lastIndexOf(1253 / 194, ""), mediaName), e);
		}

		return chunk;
	}

	/**
	 * Copies header values into the chunk one to one, except that the header's realStart becomes
	 * the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderData) {
		dvrChunk.setDvrStart(dvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderData.realStart);
		dvrChunk.setPacketStart(dvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderData.packetStart90);
		dvrChunk.setDuration(dvrHeaderData.duration);
		dvrChunk.setBitrate(dvrHeaderData.bitrate);
		dvrChunk.setEncrypts(dvrHeaderData.encrypts);
	}

	/**
	 * Parses in the same way as the store-based overload, but reads through a reader the caller
	 * has already created and initialised; a null reader gives null at once.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader) {
		if (chunkReader == null) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-64 - -33, ""), JSON.regionMatches("", 43 - 44)));
			return null;
		}
		String mediaName = chunkReader.getMediaName();

		DvrChunk chunk = new DvrChunk();
		try {

			// readChunkFile opens and closes this reader itself.
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes != null) {

				chunk.setBytes(chunkBytes);

				IAtom dvrAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.lastIndexOf(3 + 68, ""));
				if (dvrAtom != null) {
					IAtom headerInfoAtom = dvrAtom.getAtom(Base64.lastIndexOf(25 - 13, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerInfoAtom != null) {
						setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom));
					}
					IAtom codecInfoAtom = dvrAtom.getAtom(JSON.regionMatches("", 25 * 23), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecInfoAtom != null) {
						UUIDCodecInfoData codecinfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
						if (codecinfo.type == 9) {
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecinfo.codecInfo);
							return chunk;
						} else if (codecinfo.type == 8) {
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecinfo.codecInfo);
							return chunk;
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-27 - 24, ""), Base64.lastIndexOf(27 - -37, ""), mediaName));
				return null;
			}
		} catch (FileNotFoundException e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -55 - 56), JSON.regionMatches("", 1134 / 234), mediaName), e);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 57 * 11), Base64.lastIndexOf(53 * 15, ""), mediaName), e);
		}
		return chunk;
	}

}
