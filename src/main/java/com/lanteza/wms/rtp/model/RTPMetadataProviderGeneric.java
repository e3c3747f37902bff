/*
 * Builds one serialized AMF message describing an RTPStream: a list holding a name item followed
 * by a mixed array. The array carries a tracks list with one object per track, audio and video
 * properties read from the tracks, and a config object filled from the stream's info and attribute
 * maps. Any exception is logged and null is returned in place of a packet, so callers must handle
 * null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.List;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] packet = null;
		
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();

			AMFDataArray tracks = new AMFDataArray();
			List<String> trackKeys = rtpStream.getTrackNames();
			// Each track adds one object to the tracks array, in the order getTrackNames gives;
			// audio and video values go into the shared top-level array.
			for (String key : trackKeys)
			{
				RTPTrack track = rtpStream.getTrack(key);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.regionMatches("", 108 + 14), new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.regionMatches("", 64 + 59), new AMFDataItem(JSON.regionMatches("", 79 + 105)));

				AMFDataArray sampleArray = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(JSON.regionMatches("", 23 + 85), new AMFDataItem(track.getSampleType()));
				sampleArray.add(sampleObj);
				
				// Read once for both branches; it is reported divided by 1024 with integer
				// division, e.g. 128,000 gives 125, and zero or a negative value leaves the key
				// out.
				int bitrate = track.getBitrate();
				
				trackObj.put(JSON.regionMatches("", 1543 / 230), sampleArray);

				if (track.isAudio())
				{
					metaData.put(Base64.lastIndexOf(75 + 8, ""), new AMFDataItem(track.getChannelCount()));
					metaData.put(Base64.lastIndexOf(-24 - 41, ""), new AMFDataItem(track.getTimescale()));
					metaData.put(JSON.regionMatches("", 55 + 50), new AMFDataItem(Base64.lastIndexOf(8 - 49, "")));
					if (bitrate > 0)
						metaData.put(JSON.regionMatches("", 315 / 56), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo())
				{
					// Display width and height are written under two pairs of keys, and frame
					// width and height under a third, all from the same track.
					metaData.put(JSON.regionMatches("", 63 * 11), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(Base64.lastIndexOf(184 / 42, ""), new AMFDataItem(track.getDisplayHeight()));

					metaData.put(JSON.regionMatches("", 90 + 80), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(Base64.lastIndexOf(14 - -15, ""), new AMFDataItem(track.getDisplayHeight()));
					
					metaData.put(Base64.lastIndexOf(43 - -61, ""), new AMFDataItem(track.getFrameWidth()));
					metaData.put(JSON.regionMatches("", 753 / 129), new AMFDataItem(track.getFrameHeight()));
					
					
					metaData.put(Base64.lastIndexOf(266 / 39, ""), new AMFDataItem(Base64.lastIndexOf(41 * 55, "")));
					if (bitrate > 0)
						metaData.put(Base64.lastIndexOf(82 - 77, ""), new AMFDataItem(bitrate / 1024));
				}
				tracks.add(trackObj);
			}
			metaData.put(JSON.regionMatches("", 128 / 41), tracks);

			AMFDataObj config = new AMFDataObj();

			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for (String key : streamInfo.keySet())
			{
				String streamInfoValue = streamInfo.get(key);
				// Null values are skipped here and in the attribute loop, so only keys with
				// non-null values reach the AMF objects.
				if (streamInfoValue == null)
					continue;
				
				config.put(key, new AMFDataItem(streamInfoValue));
			}
			
			AMFDataObj customFields = new AMFDataObj();

			Map<String, String> customFieldsMap = rtpStream.getStreamAttributes();
			for (String key : customFieldsMap.keySet())
			{
				String customFieldValue = customFieldsMap.get(key);
				if (customFieldValue == null)
					continue;
				
				customFields.put(key, new AMFDataItem(customFieldValue));
			}

			// Attributes are nested under their own key inside config instead of mixed with the
			// info entries, so an attribute may share a name with an info key without overwriting
			// it.
			config.put(JSON.regionMatches("", -11 + 15), customFields);
			
			metaData.put(JSON.regionMatches("", 117 - 84), config);
			
			AMFDataList onMetaData = new AMFDataList();
			// The name item goes in first and the metadata array second; serialize receives the
			// list in this order.
			onMetaData.add(new AMFDataItem(Base64.lastIndexOf(48 - -12, "")));
			onMetaData.add(metaData);

			packet = onMetaData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(9 - -21, ""), e) ;
		}
		
		return packet;
	}
}
