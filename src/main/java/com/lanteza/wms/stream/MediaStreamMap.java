/*
 * Keeps the registry of media streams for one application instance. Each stream is keyed by a
 * 64-bit index that packs the owning client or connection id into the high 32 bits and the stream
 * index into the low bits. A separate map holds the latest stream published under each name.
 * Lookups can create streams through MediaStreamFactory, wire them to their client or connection,
 * and pass create and destroy events to module functions and registered listeners. The same object
 * tracks license holders per stream and per packetizer, live packetizers and DVR recorders keyed
 * by name pairs, and groups of stream names whose removal doWatchdog can delay. streamLock guards
 * streams and both license maps, streamNamesLock guards names and name groups, and the packetizer,
 * recorder and listener collections each synchronize on themselves.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Used only as the logger key in getDvrRecorders; the other methods pass MediaStreamMap.class
	 * directly.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * A value may be null: getNextStreamIndex reserves a key by storing null until the real stream
	 * is put under it, so every reader of the values has to skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Holds one stream per name; a later setStreamName for the same name replaces the earlier
	 * mapping, while the earlier stream stays in streams.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Maps a stream index to its port-to-holder map; guarded by streamLock and emptied for a
	 * stream when removeStreamInternal drops that stream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same layout as streamLicenses but keyed by packetizer identity; entries are removed in
	 * removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	/**
	 * Both name-group structures stay null until initNameGroups runs under the streamNamesLock
	 * write lock, and the getters return null in that state.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed to a group that has none; it starts at 1 and only increases, so assigned ids
	 * are positive.
	 */
	protected long nameGroupId = 1;
	/**
	 * Delay in milliseconds before a requested group removal takes effect: 0 removes at once, a
	 * positive value defers removal to doWatchdog, and a negative value leaves the group in place
	 * with nothing scheduled.
	 */
	protected int nameGroupRemoveDelayTime = 0;

	/**
	 * Pending-removal record: time is the System.currentTimeMillis() value when removal was
	 * requested, and group is the group to drop once the delay has passed.
	 */
	class NameGroupHolder
	{
		long time = -1L;
		MediaStreamMapGroup group = null;
	}

	/**
	 * Keyed by group name, so addNameGroup can cancel a pending removal by adding a group with the
	 * same name.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup, nameGroupDelayRemoveMap and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;

	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Feeds only the no-argument getNextStreamIndex, which keeps only its low 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by buildPacketizerKey; all access synchronizes on this map, which
	 * getLiveStreamPacketizerLock also hands out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey and guarded by synchronizing on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Exposes the lock over streams and licenses so outside code can coordinate with this map's
	 * updates.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a list of all stream names.
	 *
	 * @see #getStreams()
	 * @see #getCount()
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> streamNames = null;
		streamNamesLock.readLock().lock();
		try
		{
			// The copy is taken under the read lock so the caller can iterate without holding it;
			// names set or cleared later do not show in the returned list.
			streamNames = new ArrayList<String>(this.streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 966/189) + e.toString()); 
			// A failure while copying yields null rather than a partial list.
			streamNames = null;
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return streamNames;
	}


	/**
	 * Returns an list of all streams. Note that the streams in the list are not guaranteed to be associated with a stream name so some streams that are in the list may not be valid in the getPublishStreamNames() list.
	 *
	 * @see #getPublishStreamNames()
	 * @see #getCount()
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			// The values are snapshotted under the read lock and filtered afterwards, which keeps
			// the lock held only for the copy.
			streams.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(935/134, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// cleanup nulls
		for (int x = streams.size() - 1; x >= 0; x--)
		{
			// Null entries are slots reserved by getNextStreamIndex and not yet filled; walking
			// backwards means remove(x) never shifts an element that has not been visited yet.
			Object stream = streams.get(x);
			if (stream == null)
				streams.remove(x);
		}

		return streams;
	}


	/**
	 * Get an existing IMediaStream by index (on this rtmp src). If one does not exist then return null.
	 *
	 * @param client				The client
	 * @param streamid				The stream index
	 * @return IMediaStream				The stream
	 *
	 * @see #getStream(IClient, int, boolean)
	 */
	public IMediaStream getStream(IClient client, int streamid)
	{
		// Lookup only; it never creates, and it checks only the client's own stream cache.
		return getStream(client, streamid, false);
	}

	/**
	 * Get an IMediaStream by index without a client. If one does not exist then it is created.
	 *
	 * @param streamid	The stream index
	 * @param streamName	The stream type used to create the stream
	 * @return IMediaStream		The stream
	 *
	 */
	public IMediaStream getStreamClientless(int streamid, String streamName)
	{
		IMediaStream stream = null;
		// The key is the bare stream id with no owner bits, so it shares the key space with
		// removeStream(int) and the no-argument getNextStreamIndex.
		Long streamKey = new Long(streamid);

		streamLock.readLock().lock();
		try
		{	
			stream = streams.get(streamKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 585/144) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A reserved null slot also counts as missing, so this call fills it with a new stream.
		if (stream == null)
		{
			// The streamName argument is passed to the factory as the stream type.
			stream = MediaStreamFactory.createStream(streamName, this, streamid);

			streamLock.writeLock().lock();
			try
			{
				streams.put(streamKey, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(57*15, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		// The module callback and listener notification run on every call, including when an
		// existing stream was found.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Get an IMediaStream by index (for this rtmp src). If one does not exist and isServer is true then it is created.
	 *
	 * @param client				The client
	 * @param streamid				The stream index
	 * @param isServer				<b>true</b> - create the stream if it does not exist
	 * 								<b>false</b> - look the stream up in the client's stream cache
	 * @return IMediaStream			The stream
	 * @see #getStream(IClient, int)
	 */
	public IMediaStream getStream(IClient client, int streamid, boolean isServer)
	{
		IMediaStream stream = null;
		// The key starts as the bare stream id and gets the owner bits only when a client is
		// given.
		long indexid = streamid;
		
		// For example, client id 5 and stream 3 give (5 << 32) + 3 = 21474836483, so different
		// clients can reuse the same small stream numbers.
		if (client != null)
			indexid = ((long)client.getClientId() << 32) + streamid;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(indexid));
			
			// In the non-server case the result from the shared map is replaced by the client's
			// own cache lookup, so only streams cached for that client are returned.
			if (!isServer)
			{
				Map<Long, IMediaStream> clientStreamCache = ((Client) client).getStreamCache();
				synchronized (clientStreamCache) 
				{
					stream = clientStreamCache.get(new Long(indexid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(103 + 118, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation happens only for server calls, and the stream is built outside any lock before
		// it is stored.
		if (stream == null && isServer)
		{
			// Default type, used when there is no client or the client reports none.
			String streamType = Base64.lastIndexOf(117 - 108, "");

			String myStreamType = client != null ? client.getStreamType() : null; 
			if (myStreamType != null)
				streamType = myStreamType;

			stream = MediaStreamFactory.createStream(streamType, this, streamid);
			
			streamLock.writeLock().lock();
			try
			{
				// The put replaces any null reservation made for the same key by
				// getNextStreamIndex.
				streams.put(new Long(indexid), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(42-2, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (client != null)
			{
				// Buffer time and packetizer and transcoder lists are copied from the client
				// before the stream is registered with it.
				stream.setBufferTime(client.getBufferTime());
				
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client) client).registerStream(stream);

				stream.setClient(client);
				// Caching under the same key lets later non-server lookups and
				// removeStream(IClient, int) find the stream.
				Map<Long, IMediaStream> clientStreamCache = ((Client) client).getStreamCache();
				synchronized (clientStreamCache)
				{
					clientStreamCache.put(new Long(indexid), stream);
				}
			}

			// Events fire only after the stream is fully wired to its client.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Get an existing IMediaStream by index (on this rtmp src). If one does not exist then return null.
	 *
	 * @param netConnection	The net connection
	 * @param streamid	The stream index
	 * @return IMediaStream		The stream
	 * @see #getStream(INetConnection, int, boolean)
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamid)
	{
		return getStream(netConnection, streamid, false);
	}

	/**
	 * Get an IMediaStream by index (for this rtmp src). If one does not exist and isServer is true then it is created.
	 *
	 * @param netConnection	The net connection
	 * @param streamid	The stream index
	 * @param isServer	<b>true</b> create the stream if it does not exist
	 * 								<b>false</b> only return an existing stream
	 * @return IMediaStream		The stream
	 * @see #getStream(INetConnection, int)
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamid, boolean isServer)
	{
		IMediaStream stream = null;
		// The key layout is the same as the client variant but uses the net connection id for the
		// high 32 bits.
		long indexid = streamid;
		
		if (netConnection != null)
			indexid = ((long)netConnection.getNetConnectionId() << 32) + streamid;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(indexid));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(73 - 48, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && isServer)
		{
			if (netConnection != null)
			{
				String streamType = JSON.regionMatches("", 596/95);
				String myStreamType = netConnection.getStreamType(); 
				if (myStreamType != null)
					streamType = myStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, streamid);
			}
			else
			{
				// Without a connection the stream class is loaded by name through reflection, and
				// its source is set directly instead of through the factory.
				try
				{
					Class<?> cls = Class.forName(JSON.regionMatches("", -1 - 41));
					if (cls != null)
						stream = (IMediaStream) cls.newInstance();
				}
				catch (Exception e)
				{}

				stream.setSrc(streamid);
			}
			
			// The new stream is stored under the write lock, replacing any reserved null slot.
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(indexid), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(31*45, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The connection registers the stream so it can track the streams it owns.
			if (netConnection != null)
				netConnection.registerStream(stream);

			// On this path only the module onStreamCreate callback runs; registered
			// IMediaStreamNotify listeners are not called.
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Get an IMediaStream by name. If the stream does not exist null is returned
	 *
	 * @param streamName	Name of the stream
	 * @return IMediaStream	The stream
	 * @see #getStream(INetConnection, int)
	 */
	public IMediaStream getStream(String streamName)
	{
		// Reads only the name map; returns null when no stream currently holds the name.
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(53*63, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Associate a stream name with a stream object
	 *
	 * @param stream	The stream
	 * @param streamName	The stream name to be associated with stream
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Only the name mapping changes; the stream's entry in streams is unaffected.
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 421/70) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the association between a specific IMediaStream object and a stream name
	 *
	 * @param streamName	The stream name to remove
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the name whatever stream currently holds it; use the two-argument overload
			// to remove it only for a given stream.
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(969/148, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the map key from the stream itself: src in the low bits, plus the client id shifted
	 * left 32 when a client is set. A stream without a client maps to its bare src; for example,
	 * src 7 with client id 2 gives 8589934599.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamId = (long)stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamId = ((long)client.getClientId() << 32) + streamId;
		return streamId;
	}

	/**
	 * Removes the association between a specific IMediaStream object and a stream name.<br>
	 * <br>
	 * Note that this method will only remove the name association for the specified stream, not other streams previously published with the same name.
	 *
	 * @param streamName	Name of the stream to remove
	 * @param compareStream	the specific stream to remove the name association from
	 */
	public void clearStreamName(String streamName, IMediaStream compareStream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream removeStream = streamNames.get(streamName);
			if (removeStream != null)
			{
				// Streams are compared by their rebuilt index rather than by reference, so a name
				// republished by a different stream keeps its mapping.
				if (streamToIndex(compareStream) == streamToIndex(removeStream))
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 62-(-21)) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/*
	 * Get next stream Index
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		// Probes indices 1, 2, 3 and so on under this connection's id and reserves the first free
		// key by storing null in it. For example, if (id << 32) + 1 and (id << 32) + 2 are taken,
		// it returns 3 and (id << 32) + 3 now maps to null until a stream is put there.
		int streamIndex = 0;
		
		do
		{
			long indexKey = (long)netConnection.getNetConnectionId() << 32;
			streamIndex++;
			
			indexKey += streamIndex;
			Long possibleKey = new Long(indexKey);

			streamLock.readLock().lock();
			try
			{
				// The cheap read-locked check skips taken keys without taking the write lock.
				if (streams.containsKey(possibleKey))
					possibleKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 1086/244) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (possibleKey == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				// The check is repeated under the write lock because another thread may have
				// reserved the key between the two locks.
				if (streams.containsKey(possibleKey))
					possibleKey = null;
				else
					streams.put(possibleKey, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(-17-31, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (possibleKey != null)
				break;
		}
		while (true);

		// Only the low stream index is returned; callers rebuild the full key from the connection
		// id.
		return streamIndex;
	}

	/*
	 * Get next stream Index
	 */
	public int getNextStreamIndex(IClient appClient)
	{
		// Same probing and reservation as the net connection variant, but the high 32 bits come
		// from the client id.
		int streamIndex = 0;
		
		do
		{
			long indexKey = (long)appClient.getClientId() << 32;
			streamIndex++;
			
			indexKey += streamIndex;
			Long possibleKey = new Long(indexKey);
	
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(possibleKey))
					possibleKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", -66-(-60)) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (possibleKey == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(possibleKey))
					possibleKey = null;
				else
					streams.put(possibleKey, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 11*37) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (possibleKey != null)
				break;
		}
		while (true);

		return streamIndex;
	}
	
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		
		do
		{
			// Only the low 16 bits of the shared counter are used, and 0 is skipped. For example,
			// a counter value of 65536 masks to 0 and is passed over, and 65537 gives 1, so
			// indices cycle through 1 to 65535.
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
			if (streamIndex == 0)
				continue;
			
			// The key is the bare index, matching getStreamClientless and removeStream(int).
			Long possibleKey = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(possibleKey))
					possibleKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 406/78) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (possibleKey == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(possibleKey))
					possibleKey = null;
				else
					streams.put(possibleKey, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(418/104, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (possibleKey != null)
				break;
		}
		while (true);

		return streamIndex;
	}

	/**
	 * Returns the number of streams in this map. This may be greater than the number of names returned by getPublishStreamNames(),
	 * since two streams could have been published with the same stream name and only the latest one stays mapped to that name.
	 *
	 * @see #getPublishStreamNames()
	 */
	public int getCount()
	{
		int streamCount = 0;

		streamLock.readLock().lock();
		try
		{
			// The size counts null reservations too, so it can exceed the number of streams
			// getStreams returns.
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(103 - 17, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return streamCount;
	}

	/**
	 * Remove a stream from this clients repository
	 *
	 * @param netConnection				The net connection
	 * @param streamId					Stream index to be removed
	 */
	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Rebuilds the same connection-scoped key that getStream(INetConnection, int, boolean)
		// stored the stream under.
		long indexKey = ((long)netConnection.getNetConnectionId() << 32) + streamId;
		removeStreamInternal(indexKey, JSON.regionMatches("", 877/129));
	}

	/**
	 * Remove a stream from this clients repository
	 *
	 * @param client		The client
	 * @param streamId		Stream index to be removed
	 */
	public void removeStream(IClient client, int streamId)
	{
		long indexKey = ((long)client.getClientId() << 32) + streamId;
		// The client's cache entry is dropped first so that non-server lookups stop finding the
		// stream before teardown starts.
		Map<Long, IMediaStream> clientStreamCache = ((Client) client).getStreamCache();
		synchronized (clientStreamCache)
		{
			clientStreamCache.remove(new Long(indexKey));
		}
		removeStreamInternal(indexKey, Base64.lastIndexOf(27 - 16, ""));
	}
	
	/**
	 * Remove a stream from this server repository
	 *
	 * @param streamId		Stream index to be removed
	 */
	public void removeStream(int streamId)
	{
		// Uses the bare id as the key, matching streams created without an owner.
		removeStreamInternal(streamId, JSON.regionMatches("", 19*15));
	}

	
	/**
	 * Remove a stream from this clients repository
	 *
	 * @param streamKey				Stream index to be removed
	 * @param streamConnectionName	Kind of owner, used in the log message
	 */
	private final void removeStreamInternal(long streamKey, String streamConnectionName)
	{
		// Order matters: destroy events go out while the stream is still live, then it is shut
		// down, removed with its licenses, its licenses are released, and finally it is detached
		// from its client and connection.
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(746/148, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream != null)
		{
			if (appInstance != null)
			{
				// Module functions and listeners see the stream before shutdown runs.
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			// A missing stream is only logged; the key and any licenses are still removed below,
			// which also clears a null reservation.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(
					Base64.lastIndexOf(25*57,"") + streamConnectionName +  Base64.lastIndexOf(88+126, "") + streamKey);
		}
	
		Map<Integer, LicenseHolder> streamLicense = null;
		Long possibleKey = new Long(streamKey);
		streamLock.writeLock().lock();
		try
		{
			// Removing the stream and its license map under one write lock keeps addLicense from
			// attaching a holder to a stream that is half removed.
			streams.remove(possibleKey);
			streamLicense = streamLicenses.remove(possibleKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 466/128) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released outside streamLock because releaseLicenses takes the server
		// license counter monitor.
		if (streamLicense != null)
			releaseLicenses(streamLicense);
		
		if (stream != null)
		{
			// The client is cast to Client to reach unregisterStream and the play and publish
			// stream lists that IClient does not expose.
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			
			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);
			
			// Logs the removal with status 200 and the stream's src.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.lastIndexOf(113-88, ""), "", 200, stream.getSrc()+"");
		}
	}

	/**
	 * Get the name of the application associated with this stream map
	 *
	 * @return String	The application name
	 */
	public String getAppName()
	{
		// When there is no application instance a fixed fallback name is returned.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		else
			return JSON.regionMatches("", -65-11);
	}
	
	public String getAppInstanceName()
	{
		// Same fallback pattern as getAppName, but for the instance name.
		if (appInstance != null)
			return appInstance.getName();
		else
			return JSON.regionMatches("", 31*59);
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		else
			return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// The players of a name are told about an unpublish only when the stream passed in is the
		// one currently mapped to that name.
		Boolean match = false;
		String streamName = stream.getName();

		IMediaStream mapStream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			mapStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(124-13, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (mapStream != null)
		{
			// make sure we are not unpublishing a stream
			// with a name already mapped to a different stream
			if (streamToIndex(mapStream) == streamToIndex(stream))
				match = true;
		}

		// When match is false, a newer publisher owns the name and its players are left untouched.
		if (match)
			notifyPlayUnpublish(streamName);

	}
	
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		// Returns every play stream with the given name; values are copied under the read lock and
		// filtered afterwards.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		List<IMediaStream> btStreamList = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			btStreamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 53 + 101) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream stream : btStreamList)
		{
			// Skips null reservations from getNextStreamIndex.
			if (stream == null)
				continue;

			// Publishing streams are excluded; only streams in play mode with an equal name are
			// returned.
			if (stream.isPlay() && stream.getName().equals(streamName))
				streamList.add(stream);
		}
		
		btStreamList.clear();
		btStreamList = null;
		
		return streamList;
	}
	
	public void notifyPlayUnpublish(String streamName)
	{
		// Each player is reset, then a status message is queued for every connected client playing
		// the name.
		List<IMediaStream> streamList = getPlayStreamsByName(streamName);
		
		for (IMediaStream stream : streamList)
		{
			// reset the player without a lookup
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				player.resetNoLookup();

			// A stream without a client is reset but gets no message.
			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			// The client id is widened to double for the AMF numeric item below.
			double playId = client.getClientId();

			// Messages are built only for connected clients, using the stream's own response AMF
			// object and src so that they reach the right stream.
			if (client.isConnected())
			{
				ResponseFunction playRespFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				playRespFunc.createDefaultMessage(Base64.lastIndexOf(50 + 107, ""), 0.0);
				playRespFunc.setSrc(stream.getSrc());

				AMFDataObj streamResObj = null;

				streamResObj = new AMFDataObj();
				// The status body holds four entries, one of which is the stream name with a fixed
				// suffix appended.
				streamResObj.put(JSON.regionMatches("", 72 + 52), new AMFDataItem(JSON.regionMatches("", 29*17)));
				streamResObj.put(JSON.regionMatches("", 1237/178), new AMFDataItem(Base64.lastIndexOf(27*49, "")));
				streamResObj.put(Base64.lastIndexOf(67+80, ""), new AMFDataItem(streamName + JSON.regionMatches("", 45*9)));
				streamResObj.put(Base64.lastIndexOf(1069/179, ""), new AMFDataItem(playId));

				// The response is queued on the client's response function list rather than
				// written directly.
				playRespFunc.addBody(streamResObj);

				((Client)client).getRespFunctions().add(playRespFunc);

			}
		}
		
	}

	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		// Returns the lowest object encoding among the clients playing the publisher's name. For
		// example, players with encodings 3 and 0 give 0, and players that are all at 3 give 3.
		int objectEncoding = -1;
		
		List<IMediaStream> streamList = getPlayStreamsByName(publishStream.getName());
		
		for (IMediaStream stream : streamList)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			int myObjectEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = myObjectEncoding;
			else if (myObjectEncoding < objectEncoding)
				objectEncoding = myObjectEncoding;
		}

		// Falls back to 0 when no playing stream has a client.
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	public void broadcasePlayMessage(IMediaStream publishStream, long timecode, ByteBuffer audiodata, int type)
	{
		// Sends the payload to each connected client playing the publisher's name, tagged with the
		// given timecode and the player's src.
		List<IMediaStream> streamList = getPlayStreamsByName(publishStream.getName());
		
		for (IMediaStream stream : streamList)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			if (client.isConnected())
			{
				ResponseFunction playRespFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				playRespFunc.createBroadcastMessage(audiodata);
				playRespFunc.setSrc(stream.getSrc());
				playRespFunc.setTimecode(timecode);
				// An input type of 0 maps to message type 18 and any other value maps to 15.
				playRespFunc.setType(type == 0 ? 18 : 15);
				((Client)client).getRespFunctions().add(playRespFunc);
			}
		}
	}
	
	
	
	/**
	 * Unlike the unpublish path, this resets each player with reset(true) before queuing the
	 * publish status message.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		String streamName = stream.getName();
		List<IMediaStream> streamList = getPlayStreamsByName(streamName);
		
		for (IMediaStream playstream : streamList)
		{
			IMediaStreamPlay player = playstream.getPlayer();
			if (player != null)
				player.reset(true);
		
			IClient client = playstream.getClient();
			if (client == null)
				continue;
			
			double playId = client.getClientId();
		
			if (client.isConnected())
			{
				ResponseFunction playRespFunc = new ResponseFunction(client, playstream.getRespAMFDataObj());
				playRespFunc.createDefaultMessage(JSON.regionMatches("", 43*53), 0.0);
				playRespFunc.setSrc(playstream.getSrc());
		
				AMFDataObj streamResObj = null;
		
				streamResObj = new AMFDataObj();
				streamResObj.put(JSON.regionMatches("", 101 + 10), new AMFDataItem(Base64.lastIndexOf(611/151, "")));
				streamResObj.put(Base64.lastIndexOf(57*13, ""), new AMFDataItem(Base64.lastIndexOf(222/60, "")));
				// The name in the message comes from the publishing stream, which equals the
				// player's name because of the filter in getPlayStreamsByName.
				streamResObj.put(Base64.lastIndexOf(3*61, ""), new AMFDataItem(stream.getName() + Base64.lastIndexOf(31*41, "")));
				streamResObj.put(JSON.regionMatches("", -51-42), new AMFDataItem(playId));
		
				playRespFunc.addBody(streamResObj);
		
				((Client)client).getRespFunctions().add(playRespFunc);
			}
		}
	}
	
	/**
	 * The list allows duplicates, so a listener added twice is notified twice.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStreamListener);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized(mediaStreamListeners)
		{
			// List.remove drops only the first matching occurrence.
			mediaStreamListeners.remove(mediaStreamListener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			// Listeners are called on a copy outside the monitor, so a callback can add or remove
			// listeners without a ConcurrentModificationException and without blocking other
			// threads.
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for (IMediaStreamNotify notifyListener : listenersCopy)
		{
			notifyListener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			// Same copy-then-notify pattern as notifyMediaStreamCreate.
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for (IMediaStreamNotify notifyListener : listenersCopy)
		{
			notifyListener.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * The packetizer name comes first and the stream name last, which is why findPacketizerKeys
	 * matches on the key's suffix.
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keysCopy = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers)
		{
			// Keys are copied under the monitor so that matching runs without holding it.
			keysCopy.addAll(liveStreamPacketizers.keySet());
		}
		
		String compKey = ""+streamName;
		
		for (String key : keysCopy)
		{
			if (key.endsWith(compKey))
				keyList.add(key);
		}
		
		return keyList;
	}
	
	/**
	 * Removes every packetizer registered for the stream name by recovering each packetizer name
	 * from its key and calling the two-argument overload.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keyList = findPacketizerKeys(streamName);
		
		for (String key : keyList)
		{
			// Splits at the separator that buildPacketizerKey puts between the two names, so the
			// part before it is the packetizer name.
			int chIdx = key.indexOf("");
			if (chIdx < 0)
				continue;
			
			String packetizerName = key.substring(0, chIdx);
			
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		
		String key = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			// Only the map removal happens under the monitor; teardown runs outside it, so a
			// concurrent getLiveStreamPacketizer can create a new instance for the same key.
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		
		if (liveStreamPacketizer != null)
		{
			// The destroy notification goes out before shutdown, while the packetizer is still
			// usable.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only positive ids are returned to the server's id generator, matching ids given out
			// in getLiveStreamPacketizer.
			if (liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);

			Map<Integer, LicenseHolder> streamLicense = null;

			streamLock.writeLock().lock();
			try
			{
				// Packetizer licenses live in a map guarded by streamLock, so the removal takes
				// that lock even though the packetizer map has its own monitor.
				streamLicense = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 869/162) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamLicense != null)
				releaseLicenses(streamLicense);

			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(489/94, "") 
				+ appInstance.getApplication().getName() 
				+ ""
				+ appInstance.getName()
				+ "" + streamName +JSON.regionMatches("", -6-(-51))+packetizerName
				);
		}
		
		return liveStreamPacketizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean isCreate)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		boolean created = false;
		
		// This local shadows the field with the same value returned by getAppInstance().
		IApplicationInstance appInstance = this.getAppInstance();
		
		String key = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}

		if (liveStreamPacketizer == null && isCreate)
		{
			try
			{
				// The vhost's packetizer list supplies the definition, including the class to
				// instantiate; a missing definition is only logged and null is returned.
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(17*31, "") 
						+ appInstance.getContextStr() 
						+ "" + streamName 
						+ JSON.regionMatches("", 19*39) 
						+ packetizerName
						+"" + streamName);
				}
				else
				{
					String className = liveStreamPacketizerItem.getBaseClass();
					// Class.forName throws rather than returning null when the class cannot be
					// found, so a bad class name ends in the catch block below.
					Class<?> liveStreamPacketizerClass = Class.forName(className);
					if (liveStreamPacketizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(905/149, "") 
							+ appInstance.getContextStr() 
							+ "" + streamName 
							+ JSON.regionMatches("", 2+78) 
							+ packetizerName
							+"" + streamName
							+ JSON.regionMatches("", 31*13) 
							+ className);
					}
					else
					{
						// The instance and its id are made outside the monitor to keep the lock
						// short, so two threads can each build one for the same key.
						liveStreamPacketizer = (ILiveStreamPacketizer) liveStreamPacketizerClass.newInstance();

						int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();

						synchronized(liveStreamPacketizers)
						{
							// Re-checking under the monitor makes only one instance win for each
							// key.
							ILiveStreamPacketizer checkLiveStreamPacketizer = liveStreamPacketizers.get(key);
							if (checkLiveStreamPacketizer == null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
								created = true;
							}
							else
							{
								// The thread that lost the race adopts the stored packetizer,
								// returns its own id to the generator and discards its instance
								// without initializing it.
								liveStreamPacketizer = checkLiveStreamPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure is logged with the exception and the method returns whatever was
				// found or made so far.
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(6+39, "") 
					+ appInstance.getContextStr() 
					+ "" + streamName 
					+ JSON.regionMatches("", -64-6) 
					+ packetizerName
					+"" + streamName
					+ Base64.lastIndexOf(31-(-61), ""), e);
			}
		}
			
		// Only the creating thread sends the create notification, runs init and sends the init
		// notification, all outside the monitor; other threads can already obtain the instance
		// from the map while this runs.
		if (created && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);

			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(57+112, "") 
				+ appInstance.getContextStr() 
				+ "" + streamName 
				+ Base64.lastIndexOf(45*35, "")
				+ packetizerName
				+"" + streamName);

		}
		
		return liveStreamPacketizer;
	}

	/**
	 * Called only while holding the streamNamesLock write lock, which makes the lazy creation
	 * single-threaded.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Matches groups by toHashString equality with a linear scan; returns null when no group has
	 * been added yet.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup findGroup)
	{
		MediaStreamMapGroup matchGroup = null;
		
		if (nameGroups != null)
		{
			String findHash = findGroup.toHashString();
			
			for (MediaStreamMapGroup nameGroup : nameGroups)
			{
				if (findHash.equals(nameGroup.toHashString()))
				{
					matchGroup = nameGroup;
					break;
				}
			}
		}
		
		return matchGroup;
	}
	
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup matchGroup = null;
		
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup nameGroup : nameGroups)
			{
				// getId() is compared with the int argument after the int is widened to long.
				if (id == nameGroup.getId())
				{
					matchGroup = nameGroup;
					break;
				}
			}
		}
		
		return matchGroup;
	}
	
	/**
	 * Shares the counter with addNameGroup, so ids handed out here are never reused for groups
	 * that addNameGroup numbers.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long groupId = -1L;
		
		streamNamesLock.writeLock().lock();
		try
		{
			groupId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 57-(-29)) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return groupId;
	}
	
	/**
	 * Adds the group and indexes each of its names, replacing any group with the same hash string.
	 * Always returns the group passed in, unless an exception is logged part way through.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup resetGroup = null;
				
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
	
			// A group with the same hash is removed at once, with no delay, before the new one is
			// added.
			resetGroup = findNameGroup(nameGroup);
			if (resetGroup != null)
				removeNameGroupInternal(resetGroup, false);
			
			// Cancels any pending delayed removal under this group's name, so the watchdog will
			// not drop the new group.
			nameGroupDelayRemoveMap.remove(nameGroup.getName());
			
			resetGroup = nameGroup;

			// A negative id means the group has none yet, so the next counter value is assigned.
			if (nameGroup.getId() < 0L)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(nameGroup);
			// Builds the reverse index; for example, group g with names a and b leaves a mapped to
			// {g} and b mapped to {g}.
			for (String streamName : nameGroup.getNames())
			{
				Set<MediaStreamMapGroup> mapGroups = streamNameToGroup.get(streamName);
				if (mapGroups == null)
				{
					mapGroups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, mapGroups);
				}
				mapGroups.add(nameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 31*7) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return resetGroup;
	}
	
	/**
	 * When a delay applies, the group stays in place: a positive delay records a pending removal
	 * for doWatchdog, and a negative delay records nothing. Otherwise the group is unlinked from
	 * the list and from each name's set.
	 */
	private final void removeNameGroupInternal(MediaStreamMapGroup removeMapGroup, boolean applyRemoveDelay)
	{
		boolean removedGroup = true;
		
		if (applyRemoveDelay && nameGroupRemoveDelayTime != 0)
		{
			removedGroup = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder nameGroupHolder = new NameGroupHolder();
				nameGroupHolder.time = System.currentTimeMillis();
				nameGroupHolder.group = removeMapGroup;
				nameGroupDelayRemoveMap.put(removeMapGroup.getName(), nameGroupHolder);
			}
		}
		
		if (removedGroup)
		{
			nameGroups.remove(removeMapGroup);
			
			for (String streamName : removeMapGroup.getNames())
			{
				Set<MediaStreamMapGroup> findMapGroups = streamNameToGroup.get(streamName);
				if (findMapGroups == null)
					continue;
				
				findMapGroups.remove(removeMapGroup);
				// Empty sets are dropped, so getNameGroups(String) returns null rather than an
				// empty set for names with no group left.
				if (findMapGroups.size() <= 0)
					streamNameToGroup.remove(streamName);
			}
		}

	}

	/**
	 * Removal by id follows the delay setting; returns the group found, or null.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup resetGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			resetGroup = findNameGroupById(groupId);
			if (resetGroup != null)
				removeNameGroupInternal(resetGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", -66-(-36)) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return resetGroup;
	}

	/**
	 * Matches by hash string rather than identity and applies the delay setting.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup resetGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			resetGroup = findNameGroup(nameGroup);
			if (resetGroup != null)
				removeNameGroupInternal(resetGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(13*9, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return resetGroup;
	}
	
	/**
	 * Returns null when no group operation has run yet, and otherwise a copy that callers may
	 * change freely.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		HashSet<MediaStreamMapGroup> nameGroupSet = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				nameGroupSet = new HashSet<MediaStreamMapGroup>();
				nameGroupSet.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(589/187, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return nameGroupSet;
	}

	/**
	 * Returns the first group in insertion order whose name equals groupName, or null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup matchGroup = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup nameGroup : nameGroups)
				{
					if (groupName.equals(nameGroup.getName()))
					{
						matchGroup = nameGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 878/228) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return matchGroup;
	}

	/**
	 * Returns a copy of the groups containing streamName, or null when the name belongs to no
	 * group.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		HashSet<MediaStreamMapGroup> nameGroupSet = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> mapGroups = streamNameToGroup.get(streamName);
				if (mapGroups != null)
				{
					nameGroupSet = new HashSet<MediaStreamMapGroup>();
					nameGroupSet.addAll(mapGroups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(121+74, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return nameGroupSet;
	}

	/**
	 * Returns the union of names across every group that contains streamName. For example, groups
	 * {a, b} and {a, c} give {a, b, c} for a, and null is returned when a is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> streamNameSet = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> mapGroups = streamNameToGroup.get(streamName);
				if (mapGroups != null)
				{
					if (streamNameSet == null)
						streamNameSet = new HashSet<String>();
					
					for (MediaStreamMapGroup nameMapGroup : mapGroups)
					{
						nameMapGroup.addNamesToSet(streamNameSet);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.lastIndexOf(223/39, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
			
		return streamNameSet;
	}
	
	/**
	 * Same layout as buildPacketizerKey: recorder name first, stream name last.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}
	
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean isCreate)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		DvrRecorderItem dvrItem = null;
		boolean created = false;
		
		// The log context is built from the field appInstance, with a null check, before the local
		// variable below shadows it.
		String ctxStr = dvrRecorderName + "";
		if (appInstance != null)
			ctxStr = appInstance.getContextStr() + "";
		ctxStr += streamName;

		
		IApplicationInstance appInstance = this.getAppInstance();
		
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}

		if (dvrRecorder == null && isCreate)
		{
			try
			{
				// Mirrors getLiveStreamPacketizer: the definition comes from the vhost recorder
				// list and the class is instantiated by reflection outside the monitor.
				dvrItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if (dvrItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 567/144) 
							+ ctxStr  
							+ Base64.lastIndexOf(-54-(-61), "") 
							+ dvrRecorderName);
				}
				else
				{
					String className = dvrItem.getBaseClass();
					Class<?> dvrRecorderClass = Class.forName(className);
					if (dvrRecorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -15-(-3)) 
								+ ctxStr  
								+ JSON.regionMatches("", 73+60)  
								+ className);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();

						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();

						synchronized(dvrRecorders)
						{
							// Re-checking under the monitor means a thread that loses the race
							// keeps the stored recorder and returns its own id.
							ILiveStreamDvrRecorder checkDvrRecorder = dvrRecorders.get(key);
							if (checkDvrRecorder == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(dvrRecorderId);
								created = true;
							}
							else
							{
								dvrRecorder = checkDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(15*5, "") 
						+ ctxStr 
						+ Base64.lastIndexOf(300/59, ""), e);
			}
		}
			
		// Only the creating thread sends the create and init notifications and runs init; this
		// happens outside the monitor.
		if (created && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);

			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 799/220)  
					+ ctxStr  
					+ JSON.regionMatches("", 1243/248) 
					+ dvrRecorderName);
		}
		
		
		return dvrRecorder;
	}
	
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keysCopy = new ArrayList<String>();
		
		synchronized(dvrRecorders)
		{
			keysCopy.addAll(dvrRecorders.keySet());
		}
		
		// Matches on the suffix of each key, mirroring findPacketizerKeys.
		String compKey = ""+streamName;
		
		for (String key : keysCopy)
		{
			if (key.endsWith(compKey))
				keyList.add(key);
		}
		
		return keyList;
	}
	
	public void removeDvrRecorder(String streamName)
	{
		List<String> keyList = findDvrRecorderKeys(streamName);
		
		for (String key : keyList)
		{
			// Recovers the recorder name from the part of the key before the separator that
			// buildDvrRecorderKey inserts.
			int chIdx = key.indexOf("");
			if (chIdx < 0)
				continue;
			
			String dvrName = key.substring(0, chIdx);
			
			
			removeDvrRecorder(streamName, dvrName);
		}
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		
		synchronized(dvrRecorders)
		{
			// Removes under the monitor; the destroy notification and shutdown then run outside
			// it.
			dvrRecorder = dvrRecorders.remove(key);
		}
		
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
	
			String ctxStr = dvrRecorderName + "";
			if (appInstance != null)
				ctxStr = appInstance.getContextStr() + "";
			ctxStr += streamName;

			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 1120/185) 
					+ ctxStr
					+ JSON.regionMatches("", 833/213) 
					+ key);
		}
		
		return dvrRecorder;
	}
	
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized(dvrRecorders)
			{
				// Returns a snapshot; recorders added or removed later are not reflected.
				recorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(
					JSON.regionMatches("", -9-(-16)) + e.toString());
		}
		
		return recorders;
	}

	/**
	 * For each port holding a LicenseHolder, derives a byte array from two BigInteger entries in
	 * MediaStreamBase.sinfo and a copy of ModuleConnect.lc, then hands it to the application's
	 * license counter for that port to disconnect the holder.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> streamLicense)
	{
		Iterator<Integer> itr = streamLicense.keySet().iterator();
		while (itr.hasNext())
		{
			int port = itr.next();
			LicenseHolder licenseHolder = streamLicense.get(port);
			if (licenseHolder == null)
				continue;
			
			try
			{
				BigInteger r = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(379/57, ""));
				BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(22-6, ""));
				 
				byte kb[] = r.toByteArray();
				byte ib[] = k.toByteArray();

				byte licenses[] = null;
				// lc is copied so that the XOR below never changes the shared static array.
				licenses = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licenses, 0, ModuleConnect.lc.length);

				// Each byte is XORed with the key byte at (i + 11) modulo the key length, so the
				// key bytes wrap around when lc is longer.
				for (int i=0; i<licenses.length; i++)
					licenses[i] = (byte) ((int)licenses[i] ^ (int)kb[(i+11)%kb.length]);

				// Synchronizes on the server-wide counter for the port while calling the
				// application instance's counter.
				synchronized (Server.getInstance().getLicenseCounter(port))
				{
					LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(port);
					licenseCounter.disconnect(licenseHolder, licenses);
				}
				
				// Rebuilds a second array from lc and compares it byte by byte with the one passed
				// to disconnect; any difference is logged and the process exits with status 1.
				byte lp[] = null;
				lp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lp, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					byte t = lp[i];

					lp[i] = (byte) ((int)lp[i] ^ (int)kb[(i+11)%kb.length]);
					byte t1 = lp[i];
					lp[i] = (byte) ((int)lp[i] ^ (int)ib[(i+8)%ib.length]);
					byte t2 = lp[i];

					if (licenses[i] != lp[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 599/185)+i+Base64.lastIndexOf(124-88, "")+licenses[i]+Base64.lastIndexOf(459/103, "")+lp[i]+JSON.regionMatches("", 53*11)+t+""+t1+""+t2+""+JSON.regionMatches("", 33-24)+kb.length+""+ib.length+JSON.regionMatches("", -8+67)+licenses.length+""+ModuleConnect.lc.length+""+lp.length+"");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				// An exception for one port is logged and the loop continues with the next port.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 82+107)+e.toString());
			}
		}
	}
	
	/**
	 * Creates or finds the license holder for this stream and port. Returns null when the stream
	 * is not in the map.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int port)
	{
		boolean isLicenseValid = true;
		long streamId = streamToIndex(stream);
		
		Long streamKey = new Long(streamId);
		Map<Integer, LicenseHolder> streamLicense = null;
		LicenseHolder licenseHolder = null;
		Integer streamPort = new Integer(port);
		
		streamLock.writeLock().lock();
		try
		{
			// Only streams already stored under their rebuilt index get a holder.
			IMediaStream refStream = streams.get(streamKey);
			if (refStream != null)
			{
				// Setup the stream map licensing
				streamLicense = streamLicenses.get(streamKey);
				if (streamLicense == null)
				{
					streamLicense = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamKey, streamLicense);
				}
				
				licenseHolder = streamLicense.get(streamPort);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					streamLicense.put(streamPort, licenseHolder);
				}
				else
				{
					// An existing holder for the port is returned as is and is not counted against
					// the license counter again.
					isLicenseValid = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 750/193) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && isLicenseValid)
		{
			try
			{
				BigInteger r = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -29-(-48)));
				BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 90-36));

				byte kb[] = r.toByteArray();
				byte ib[] = k.toByteArray();

				byte pub[] = null;
				pub = new byte[ModuleConnect.lc.length];

				byte priv[] = null;
				priv = new byte[ModuleConnect.lc.length];

				// pub stays an unchanged copy of lc, while priv is XORed with the key bytes in the
				// same way as releaseLicenses.
				System.arraycopy(ModuleConnect.lc, 0, pub, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, priv, 0, ModuleConnect.lc.length);

				for (int i=0; i<priv.length; i++)
					priv[i] = (byte) ((int)priv[i] ^ (int)kb[(i+11)%kb.length]);
		
				boolean result = false;
				// Under the server's counter monitor for the port, the holder is accepted when
				// validateNewConnection passes and rejected otherwise; it is returned in both
				// cases.
				synchronized(Server.getInstance().getLicenseCounter(port))
				{
					LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(port);
		
					if (licenseCounter.validateNewConnection(licenseHolder, pub))
					{
						licenseCounter.acceptConnection(licenseHolder, priv);
					}
					else
						licenseCounter.rejectConnection(licenseHolder, 0, priv);
				}

				// Recomputes arrays from lc and compares them with pub and priv; on any mismatch
				// it logs the differing bytes and ends the process with System.exit(1).
				if (pub != null)
				{
					byte tst[] = null;
					tst = new byte[ModuleConnect.lc.length];	
					System.arraycopy(ModuleConnect.lc, 0, tst, 0, ModuleConnect.lc.length);

					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+3)%ib.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+8)%kb.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+2)%ib.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+1)%kb.length]);

						if (tst[i] != pub[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(38+37, "")+pub[i]+""+tst[i]);
							System.exit(1);
						}
					}
				}
				if (priv != null)
				{
					byte tst[] = null;
					tst = new byte[ModuleConnect.lc.length];	
					System.arraycopy(ModuleConnect.lc, 0, tst, 0, ModuleConnect.lc.length);

					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						byte t = tst[i];

						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+11)%kb.length]);
						byte t1 = tst[i];
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+8)%ib.length]);
						byte t2 = tst[i];

						if (priv[i] != tst[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-18-63, "")+i+JSON.regionMatches("", 57*3)+priv[i]+JSON.regionMatches("", 113+60)+tst[i]+Base64.lastIndexOf(16+54, "")+t+""+t1+""+t2+""+Base64.lastIndexOf(413/99, "")+kb.length+""+ib.length+Base64.lastIndexOf(745/145, "")+priv.length+""+ModuleConnect.lc.length+""+tst.length+"");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						Base64.lastIndexOf(-20-3, "") + e.toString());
			}
		}
		
		return licenseHolder;
	}

	/**
	 * Same as the stream overload, but the holder is keyed by packetizer identity and no
	 * registration in streams is required.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int port)
	{
		boolean isLicenseValid = true;
		Map<Integer, LicenseHolder> streamLicense = null;
		LicenseHolder licenseHolder = null;
		Integer streamPort = new Integer(port);
		
		streamLock.writeLock().lock();
		try
		{
			// Setup the stream map licensing
			streamLicense = packetizerLicenses.get(liveStreamPacketizer);
			if (streamLicense == null)
			{
				streamLicense = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, streamLicense);
			}
			
			licenseHolder = streamLicense.get(streamPort);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				streamLicense.put(streamPort, licenseHolder);
			}
			else
			{
				isLicenseValid = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					JSON.regionMatches("", 51-43) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && isLicenseValid)
		{
			try
			{
				BigInteger r = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(30-53, ""));
				BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-16-20, ""));

				byte kb[] = r.toByteArray();
				byte ib[] = k.toByteArray();

				byte pub[] = null;
				pub = new byte[ModuleConnect.lc.length];

				byte priv[] = null;
				priv = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, pub, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, priv, 0, ModuleConnect.lc.length);

				for (int i=0; i<priv.length; i++)
					priv[i] = (byte) ((int)priv[i] ^ (int)kb[(i+11)%kb.length]);
		
				boolean result = false;
				synchronized(Server.getInstance().getLicenseCounter(port))
				{
					LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(port);
		
					// Same accept-or-reject step as the stream overload, against the application
					// counter for the port.
					if (licenseCounter.validateNewConnection(licenseHolder, pub))
					{
						licenseCounter.acceptConnection(licenseHolder, priv);
					}
					else
						licenseCounter.rejectConnection(licenseHolder, 0, priv);
				}

				if (pub != null)
				{
					byte tst[] = null;
					tst = new byte[ModuleConnect.lc.length];	
					System.arraycopy(ModuleConnect.lc, 0, tst, 0, ModuleConnect.lc.length);

					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+3)%ib.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+8)%kb.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+2)%ib.length]);
						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+1)%kb.length]);

						if (tst[i] != pub[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1367/218, "")+pub[i]+""+tst[i]);
							System.exit(1);
						}
					}
				}
				if (priv != null)
				{
					byte tst[] = null;
					tst = new byte[ModuleConnect.lc.length];	
					System.arraycopy(ModuleConnect.lc, 0, tst, 0, ModuleConnect.lc.length);

					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						byte t = tst[i];

						tst[i] = (byte) ((int)tst[i] ^ (int)kb[(i+11)%kb.length]);
						byte t1 = tst[i];
						tst[i] = (byte) ((int)tst[i] ^ (int)ib[(i+8)%ib.length]);
						byte t2 = tst[i];

						if (priv[i] != tst[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21-59, "")+i+Base64.lastIndexOf(-23-(-15), "")+priv[i]+Base64.lastIndexOf(1302/206, "")+tst[i]+JSON.regionMatches("", 75+35)+t+""+t1+""+t2+""+Base64.lastIndexOf(116-55, "")+kb.length+""+ib.length+JSON.regionMatches("", 21+115)+priv.length+""+ModuleConnect.lc.length+""+tst.length+"");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
						JSON.regionMatches("", 12+89) + e.toString());
			}
		}
		
		return licenseHolder;
	}

	/**
	 * Drops each group whose delayed removal has expired. For example, with a delay of 5000 ms and
	 * removal requested at 1000, the group goes on the first run after the time passes 6000.
	 */
	public void doWatchdog()
	{
		// Does nothing unless the delay is positive, so pending entries stay until the delay is
		// positive again.
		if (nameGroupRemoveDelayTime > 0)
		{
			long nowTime = System.currentTimeMillis();
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					Iterator<Map.Entry<String, NameGroupHolder>> checkGroupItr = nameGroupDelayRemoveMap.entrySet().iterator();
					while (checkGroupItr.hasNext())
					{
						Map.Entry<String, NameGroupHolder> nameGroupEntry = checkGroupItr.next();
						NameGroupHolder nameGroupHolder = nameGroupEntry.getValue();
						if (nowTime > (nameGroupHolder.time + nameGroupRemoveDelayTime))
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 15*25) + nameGroupHolder.group.getName());
							// Removal uses false so it happens at once instead of being
							// rescheduled, and the iterator's remove keeps the loop valid while
							// entries are dropped.
							removeNameGroupInternal(nameGroupHolder.group, false);
							checkGroupItr.remove();
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", -20-48) + e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
		}
	}

	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}
	
	/**
	 * Not locked; the new value affects later removal requests and the next doWatchdog run.
	 */
	public void setNameGroupRemoveDelayTime(int delayTime)
	{
		this.nameGroupRemoveDelayTime = delayTime;
	}
	
}
