/*
 * Encodes and decodes the DVR repeater messages that carry manifests, manifest entries, entry
 * ranges, store state, window settings and text messages between servers. serialize builds a body
 * of type byte, timecode, sequence and stream name, then a type-specific payload. It passes the
 * body through encryptPayload when an encryption key is given and prefixes a four-byte header: a
 * two-byte body length, a version byte of 2 and a flags byte whose bit 0 marks encryption.
 * deserialize reverses this, sniffForEncryption reads only the flags byte, and
 * addEntriesToRepeaterHolders splits long entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One holder is one message; its type decides which of the payload fields below is filled and
 * written, and the others stay null or zero.
 */
public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Each type constant is written as a single signed byte, so any new type must stay within -128
	 * to 127 to survive the round trip; 100 does.
	 */
	public static final int REPEATER_START = 1;

	public static final int REPEATER_END = 2;

	public static final int REPEATER_RESET = 3;

	// Manifest data is an IDvrManifest
	public static final int REPEATER_INITIAL_MANIFEST = 4;

	// list of entries to add, contains List<DvrManifestEntry>
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;

	// list of entry ranges to remove, contains DvrManifestEntryRangeGroup
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;

	// contains DvrStreamStoreState
	public static final int REPEATER_STATE_INFO = 7;

	public static final int REPEATER_INITIAL_MANIFEST_END = 8;

	// carries the DVR window setting
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;

	public static final int REPEATER_REMOVE_DVR_STORE = 10;

	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";

	/**
	 * Only deserialize assigns this, so holders built by the constructors or factories serialize a
	 * timecode of 0.
	 */
	private long timecode = 0;

	/**
	 * Written and read as a full long, so the sender's sequence arrives unchanged.
	 */
	private long sequence = 0;

	private int type = 0;

	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	private int dvrWindow = 0;
	/**
	 * Written only for entry-add messages; deserialize turns an empty string back into null.
	 */
	private String originRepeaterContext = null;

	/**
	 * Used by deserialize and the message factories, which then fill fields directly or through
	 * setters.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int type, long sequence, String streamName)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
	}

	public DvrRepeaterHolder(int type, long sequence, String streamName, IDvrManifest manifest)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.manifest = manifest;
	}

	/**
	 * The list is stored by reference; when it comes from addEntriesToRepeaterHolders it is a
	 * subList view, so the caller's list must not change structurally before serialize runs.
	 */
	public DvrRepeaterHolder(int type, long sequence, String streamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int type, long sequence, String streamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int type, long sequence, String streamName, DvrStreamStoreState state)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.state = state;
	}

	/**
	 * Carries the window setting for REPEATER_DVR_STORE_INITIAL_ATTRIBUTES messages, written as
	 * one int.
	 */
	public DvrRepeaterHolder(int type, long sequence, String streamName, int dvrWindowServerSetting)
	{
		this.type = type;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.dvrWindow = dvrWindowServerSetting;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * The flags byte sits at offset 3, after the two length bytes and the version byte, so buffers
	 * under four bytes report false. Any exception, such as an offset past the array, is logged
	 * and also yields false.
	 */
	public static boolean sniffForEncryption(byte[] headerArray, int hoffset, int hlen)
	{
		boolean encrypted = false;
		try
		{
			if (hlen >= 4)
			{
				byte flags = headerArray[hoffset + 3];
				encrypted = (flags & 1) == 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(51 * 39, ""), e);
			encrypted = false;
		}
		return encrypted;
	}

	/**
	 * Returns null when parsing throws. Returns a holder still at type 0 with no payload when hlen
	 * is under 4 or the declared length is too long, so callers must handle both outcomes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] headerArray, int hoffset, int hlen, String encryptionKey, String repeaterKey)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		// Whether an encryption key is supplied decides the entry handling below; the header's
		// flag bit only decides whether a failure is logged.
		boolean isEncrypted = !StringUtils.isEmpty(encryptionKey);
		boolean encrypted = false;
		int idx = 0;
		try
		{
			if (hlen >= 4)
			{

				// Two-byte big-endian body length; for example hlen 104 with len 100 passes the
				// check and copies 100 bytes starting after the four header bytes.
				int len = BufferUtils.byteArrayToInt(headerArray, hoffset + idx, 2);
				idx += 2;

				// An oversized length is logged and the empty holder is returned, not null.
				if (len > hlen - idx)
					WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 522 / 107) + len + "" + hlen);
				else
				{
					int ver = BufferUtils.byteArrayToInt(headerArray, hoffset + idx, 1);
					idx++;
					byte flags = headerArray[hoffset + idx];
					idx++;
					encrypted = (flags & 1) == 1;

					byte[] dataBuff = new byte[len];
					System.arraycopy(headerArray, hoffset + idx, dataBuff, 0, len);
					// With an empty key decryptPayload hands back the same array, so the body is
					// read as plain bytes.
					byte[] rawDataBuff = decryptPayload(dataBuff, encryptionKey);

					ByteArrayInputStream bais = new ByteArrayInputStream(rawDataBuff);
					DataInputStream dais = new DataInputStream(bais);
					// Fields are read in exactly the order serialize writes them; reordering
					// either side breaks every message.
					holder.type = (int) dais.readByte();
					holder.timecode = dais.readLong();
					holder.sequence = dais.readLong();
					holder.versionedStreamName = dais.readUTF();

					int mbyteCount = 0;
					byte[] mbytes;
					switch (holder.type)
					{
						case REPEATER_INITIAL_MANIFEST:
							// checkCount makes a corrupt length throw EOFException instead of
							// allocating a large array; the exception ends parsing with a null
							// result.
							mbyteCount = checkCount(dais, dais.readInt());
							if (mbyteCount > 0)
							{
								mbytes = new byte[mbyteCount];
								dais.read(mbytes);
								holder.manifest = new DvrInternalManifest();
								holder.manifest.deserialize(mbytes);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							byte[][] bytes = null;
							mbyteCount = checkCount(dais, dais.readInt());
							if (mbyteCount > 0)
							{
								bytes = new byte[mbyteCount][];
								// Each entry has its own length prefix; a zero length, written for
								// a null entry, leaves that slot null.
								for (int b = 0; b < mbyteCount; ++b)
								{
									int bylen = checkCount(dais, dais.readInt());
									if (bylen > 0)
									{
										bytes[b] = new byte[bylen];
										dais.read(bytes[b]);
									}
								}
							}
							// Only version 2 headers carry the origin context after the entries,
							// so an older sender's message is still parsed without it.
							if (ver > 1)
							{
								holder.originRepeaterContext = dais.readUTF();
								if (holder.originRepeaterContext != null)
								{
									if (holder.originRepeaterContext.length() <= 0)
									{
										holder.originRepeaterContext = null;
									}
								}
							}

							if (mbyteCount > 0)
							{
								List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

								for (int b = 0; b < mbyteCount; ++b)
								{
									// When a whole-body encryption key is set, entry bytes go
									// straight to the factory; otherwise each entry first goes
									// through decryptPayloadEx with the repeater key and the
									// origin context just read.
									if (isEncrypted)
										entries.add(DvrManifestEntryFactory.deserialize(bytes[b]));
									else
									{
										byte[] tmpBuff = decryptPayloadEx(bytes[b], repeaterKey, holder.originRepeaterContext);
										entries.add(DvrManifestEntryFactory.deserialize(tmpBuff));
									}
								}
								holder.manifestEntries = entries;
							}
							break;
						}
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							mbyteCount = checkCount(dais, dais.readInt());
							if (mbyteCount > 0)
							{
								mbytes = new byte[mbyteCount];
								dais.read(mbytes);
								holder.entryRanges = new DvrManifestEntryRangeGroup();
								holder.entryRanges.deserialize(mbytes);
							}
							break;
						case REPEATER_STATE_INFO:
							mbyteCount = checkCount(dais, dais.readInt());
							if (mbyteCount > 0)
							{
								mbytes = new byte[mbyteCount];
								dais.read(mbytes);
								holder.state = DvrStreamStoreState.deserialize(mbytes);
							}
							break;
						case REPEATER_REMOVE_DVR_STORE:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_START:
							break;
						case REPEATER_END:
							break;
						case REPEATER_INITIAL_MANIFEST_END:
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dais.readUTF();
							break;
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
							holder.dvrWindow = dais.readInt();
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures on payloads flagged as encrypted are not logged, but the result is null
			// either way.
			if (!encrypted)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(35 * 61, ""), e);
			}
			holder = null;
		}

		return holder;
	}

	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		// The sequence stays 0 and the stream name stays at its default; use the two-argument form
		// when the sequence matters.
		DvrRepeaterHolder workingHolder = new DvrRepeaterHolder();
		workingHolder.setRepeaterType(REPEATER_MSG);
		workingHolder.setRepeaterMessage(message);
		return workingHolder;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder workingHolder = new DvrRepeaterHolder();
		workingHolder.setRepeaterType(REPEATER_MSG);
		workingHolder.setRepeaterMessage(message);
		workingHolder.sequence = sequence;
		return workingHolder;
	}

	public static void addEntriesToRepeaterHolders(String streamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries,
			String originRepeaterContext)
	{
		// Null or empty lists add no holders.
		if (entries != null && !entries.isEmpty())
		{
			int numEntries = entries.size();
			// split the entries into holders of at most 100 entries each
			for (int b = 0; b < numEntries; b += 100)
			{
				// For 250 entries this yields ranges 0-100, 100-200 and 200-250, so three holders
				// sharing one sequence and origin context are appended to holders.
				int cnt = Math.min(b + 100, numEntries);
				DvrRepeaterHolder workingHolder = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, streamName, entries.subList(b, cnt),
						originRepeaterContext);
				holders.add(workingHolder);
			}
		}
	}

	/**
	 * Builds the header plus body in one array with offset 0. If writing throws, the error is
	 * logged and the result keeps its timecode and type but no header.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey, String repeaterKey, String originRepeaterContext)
	{
		DvrRepeaterHolderSerialized holderSerialized = new DvrRepeaterHolderSerialized();
		boolean isEncrypted = !StringUtils.isEmpty(encryptionKey);
		holderSerialized.timecode = this.timecode;
		holderSerialized.type = this.type;
		try
		{
			// Bit 0 is set exactly when an encryption key is given; sniffForEncryption and
			// deserialize read it back.
			byte flags = StringUtils.isEmpty(encryptionKey) ? (byte) 0 : (byte) 1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte((byte) this.type);
			dos.writeLong(this.timecode);
			dos.writeLong(sequence);
			dos.writeUTF(this.versionedStreamName);

			byte[] mbytes;
			switch (this.type)
			{
				case REPEATER_INITIAL_MANIFEST:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifest == null)
						dos.writeInt(0);
					else
					{
						mbytes = manifest.serialize(true);
						dos.writeInt(mbytes.length);
						dos.write(mbytes);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifestEntries == null || manifestEntries.isEmpty())
						dos.writeInt(0);
					else
					{
						// Count first, then a length and bytes per entry, matching the loop in
						// deserialize.
						dos.writeInt(manifestEntries.size());
						byte[] tmpMbytes = null;
						for (DvrManifestEntry m : manifestEntries)
						{
							if (m == null)
							{
								// A null entry is written as length 0 so the count stays correct.
								dos.writeInt(0);
							}
							else
							{
								mbytes = m.serialize();
								// Mirrors deserialize: with a whole-body key entries are written
								// as is, otherwise each is transformed by encryptPayloadEx with
								// the repeater key and this call's origin context.
								if (isEncrypted)
								{
									dos.writeInt(mbytes.length);
									dos.write(mbytes);
								}
								else
								{
									tmpMbytes = encryptPayloadEx(mbytes, repeaterKey, originRepeaterContext);
									dos.writeInt(tmpMbytes.length);
									dos.write(tmpMbytes);
								}
							}
						}
					}
					// serialize the originRepeaterContext
					dos.writeUTF(this.originRepeaterContext);
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (this.entryRanges == null)
						dos.writeInt(0);
					else
					{
						mbytes = this.entryRanges.serialize();
						dos.writeInt(mbytes.length);
						dos.write(mbytes);
					}
					break;
				case REPEATER_STATE_INFO:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (state != null)
					{
						mbytes = state.serialize();
						dos.writeInt(mbytes.length);
						dos.write(mbytes);
					}
					break;
				case REPEATER_REMOVE_DVR_STORE:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_START:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_END:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_MSG:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeUTF(this.repeaterMessage);
					break;
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					holderSerialized.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(this.dvrWindow);
					break;
			}

			// The whole body is transformed once here when a key is set, after every per-entry
			// step.
			byte[] altBuff = encryptPayload(baos, encryptionKey);

			ByteArrayOutputStream baoshead = new ByteArrayOutputStream();
			DataOutputStream dosHead = new DataOutputStream(baoshead);
			// The length goes out as two bytes, so it round-trips only for bodies up to 65535
			// bytes.
			dosHead.writeShort(altBuff.length);
			// Version 2 tells deserialize to read the origin context of entry-add messages.
			byte ver = (byte) 2;
			dosHead.writeByte(ver);
			dosHead.writeByte(flags);
			dosHead.write(altBuff);
			byte[] writtenBuff = baoshead.toByteArray();
			int totallen = writtenBuff.length;
			holderSerialized.header = writtenBuff;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = totallen;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 10 + 20), e);
		}
		return holderSerialized;
	}

	private static byte[] encryptPayload(ByteArrayOutputStream baos, String encryptionKey)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(encryptionKey))
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionKey);
		else
			ret = baos.toByteArray();
		return ret;

	}

	/**
	 * For example, a count of 500 with 20 bytes left throws EOFException, while 20 or fewer
	 * passes.
	 */
	private static int checkCount(DataInputStream dais, int count) throws IOException
	{
		if (count > dais.available())
			throw new EOFException();
		return count;
	}

	private static byte[] decryptPayload(byte[] buff, String encryptionKey)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(encryptionKey))
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKey(buff, encryptionKey);
		else
			ret = buff;
		return ret;

	}

	/**
	 * Unlike decryptPayload this always calls LiveRepeaterKey, using the repeater key plus the
	 * origin context rather than the encryption key.
	 */
	private static byte[] decryptPayloadEx(byte[] buff, String repeaterKey, String originRepeaterContext)
	{
		byte[] ret = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(buff, repeaterKey, originRepeaterContext);
		return ret;

	}

	private static byte[] encryptPayloadEx(byte[] buff, String repeaterKey, String originRepeaterContext)
	{
		byte[] ret = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(buff, repeaterKey, originRepeaterContext);
		return ret;

	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return type;
	}

	public void setRepeaterType(int type)
	{
		this.type = type;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return this.originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrStreamStoreState getState()
	{
		return this.state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Types not listed keep the default label set before the switch.
	 */
	public static String repeaterTypeToString(int num)
	{
		String ret = JSON.regionMatches("", 19 * 23);
		switch (num)
		{
			case REPEATER_START:
				ret = JSON.regionMatches("", 15 + 21);
				break;
			case REPEATER_END:
				ret = JSON.regionMatches("", 19 + 11);
				break;
			case REPEATER_RESET:
				ret = JSON.regionMatches("", 110 + 3);
				break;
			case REPEATER_INITIAL_MANIFEST:
				ret = Base64.lastIndexOf(489 / 117, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				ret = Base64.lastIndexOf(30 + 63, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				ret = Base64.lastIndexOf(-20 - 60, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				ret = Base64.lastIndexOf(-48 - 39, "");
				break;
			case REPEATER_STATE_INFO:
				ret = Base64.lastIndexOf(-28 - -3, "");
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				ret = Base64.lastIndexOf(45 + 32, "");
				break;
			case REPEATER_REMOVE_DVR_STORE:
				ret = Base64.lastIndexOf(41 - 63, "");
				break;
			case REPEATER_MSG:
				ret = JSON.regionMatches("", 290 / 55);
				break;

		}
		return ret;
	}

	/**
	 * Reports the entry count as 0 when no entry list is present.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 1335 / 254), this.sequence,
				this.timecode, repeaterTypeToString(this.type), this.repeaterMessage, versionedStreamName, (this.manifestEntries != null ? this.manifestEntries.size() : 0), dvrWindow, this.originRepeaterContext);
	}

}
