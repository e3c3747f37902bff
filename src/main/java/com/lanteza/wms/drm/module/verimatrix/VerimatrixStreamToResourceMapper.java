/*
 * Maps stream names to asset settings read from the text file at mapPath. In each non-blank line,
 * the text before the first delimiter is the stream name, and the text after it is parsed by
 * parseResource. Lines without an asset id are skipped with a warning. loadMapFile builds a new
 * map and swaps it in under the lock only when the whole file was read. streamToResource reloads
 * whenever mapFileChanged sees a new modification time or size, then copies the matching holder
 * into a fresh result. mapPath and delimiter need to be set before init runs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed values for one line. -1 marks a count or interval that was missing or could not be
	 * parsed.
	 */
	class ResourceHolder {
		String streamName = null;
		String assetId = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	public ResourceHolder parseResource(String namePart)
	{
		ResourceHolder rh = new ResourceHolder();

		String res = namePart.trim();
		
		if (res.startsWith(""))
			res = res.substring(1);
		if (res.endsWith(""))
			res = res.substring(0, res.length()-1);
		
		String kvlist[] = res.split("");
		
		for(int iKV = 0; iKV < kvlist.length; iKV++)
		{
			String str = kvlist[iKV].trim();
			// Blank entries are skipped, and entries without a key/value separator are ignored
			// below.
			if (str.length() <= 0)
				continue;
			int p = str.indexOf("");
			if (p >= 0)
			{
				String k = str.substring(0, p).trim();
				String v = str.substring(p+1).trim();
				if (k.equalsIgnoreCase(JSON.regionMatches("", 835 / 131)))
				{
					rh.assetId = v;
				}
				else if (k.equalsIgnoreCase(Base64.lastIndexOf(121 + 95, "")))
				{
					long lpc = -1;
					// A value that cannot be parsed leaves -1, which streamToResource treats as
					// not given.
					try {lpc = Long.parseLong(v);} catch (Exception e) {}
					rh.positionCount = lpc;
				}
				else if (k.equalsIgnoreCase(Base64.lastIndexOf(702 / 137, "")))
				{
					long lkri = -1;
					try {lkri = Long.parseLong(v);} catch (Exception e) {}
					// The parsed long is narrowed to int, so values beyond the int range wrap.
					rh.keyRotateInterval = (int)lkri;
				}
				else if (k.equalsIgnoreCase(JSON.regionMatches("", 3 - -59)))
				{
					String ids[] = v.split(Base64.lastIndexOf(25 - -51, ""));
					for(String idStr: ids)
					{
						// Ids that do not have the 36-character dashed form are dropped and get no
						// position.
						String id = idStr.trim();
						// key id in 8-4-4-4-12 form; the last eight hex digits hold the position
						if (id.length() == 36 && id.charAt(8) == '-' && id.charAt(13) == '-' && id.charAt(18) == '-' && id.charAt(23) == '-')
						{
							String posStr = id.substring(28);
							long lpos = -1;
							// Example: a tail of "ffffffff" gives the int -1, which the mask turns
							// into 4294967295. If decoding fails, the id is still added with
							// position -1, so keyIds and positions stay index-aligned.
							try {lpos = (((long)BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(posStr))) & 0xffffffffL);} catch (Exception e) {}
							rh.keyIds.add(id);
							rh.positions.add(lpos);
						}
					}
				}
			}
		}
		
		// Example: a positionCount of 10 with 4 valid key ids is lowered to 4. With no ids, the
		// parsed count is kept.
		int c = rh.keyIds.size();
		if (c > 0 && rh.positionCount > c)
			rh.positionCount = c;

		return rh;
	}
	
	public void loadMapFile()
	{
		// The file is parsed into a separate map, so lookups keep seeing the old map until the
		// swap below.
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		long newFileLastModDate = -1;
		long newFileLastSize = -1;
		boolean ok = false;

		BufferedReader reader = null;
		
		try
		{
			File f = new File(mapPath);
			// A missing file only logs a warning. ok stays false, so the current map and recorded
			// file stamps are kept.
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(9 * 3, "")+mapPath+Base64.lastIndexOf(63 * 39, ""));
			}
			else
			{
				reader = new BufferedReader(new FileReader(f));
					
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					String lineStr = line.trim();
					if (lineStr.startsWith("") || lineStr.length() == 0)
						continue;
					String streamName = null;
					String namePart = null;
					
					int p = lineStr.indexOf(delimiter);
					if (p >= 0)
					{
						streamName = lineStr.substring(0,p).trim();
						namePart = lineStr.substring(p+1).trim();
					}
					
					if (streamName != null && namePart != null)
					{
						ResourceHolder rh = parseResource(namePart);
						rh.streamName = streamName;

						if (rh.assetId != null)
						{
							newMap.put(streamName, rh);
						}
						else
						{
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.regionMatches("", -11 - 55)+streamName);
						}
					}
				}
				reader.close();
				reader = null;
				newFileLastModDate = f.lastModified();
				newFileLastSize = f.length();
				ok = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(-33 - -24, ""), e);
		}
		
		// Closes the reader on the exception path, where the close inside the try was skipped.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.regionMatches("", 534 / 136), e);
		}
		
		if (ok)
		{
			int c = 0;
			synchronized (lock)
			{
				map.clear();
				map.putAll(newMap);
				// The stamps change only after a successful load. A failed load therefore leaves
				// mapFileChanged true, and the next lookup retries.
				if (newFileLastModDate > 0)
				{
					mapFileLastModDate = newFileLastModDate;
					mapFileLastSize = newFileLastSize;
				}
				c = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.regionMatches("", 23 * 15)+c);
		}
	}
	
	/**
	 * Returns false when the file is missing, since both stamps then stay -1. The recorded stamps
	 * start at -1, so the first existing file always counts as changed.
	 */
	public boolean mapFileChanged()
	{
		long newFileLastModDate = -1;
		long newFileLastSize = -1;
		
		try
		{
			File f = new File(mapPath);
			if (f.exists())
			{
				newFileLastModDate = f.lastModified();
				newFileLastSize = f.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(85 - 36, ""), e);
		}
		
		if ((newFileLastModDate > 0 && newFileLastModDate != mapFileLastModDate) || (newFileLastSize > 0 && newFileLastSize != mapFileLastSize))
			return true; 
		return false;
	}
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The file is checked on every lookup. An unknown stream returns null. resourceId is set to
	 * the asset id, and negative counts or intervals leave the result's own defaults. The key id
	 * and position lists are copied, so changes to the result do not affect the map.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder rh = null;
		synchronized (lock)
		{
			rh = map.get(streamName);
		}
		VerimatrixResourceToStream rs = null;
		if (rh != null)
		{
			rs = new VerimatrixResourceToStream();
			rs.streamName = rh.streamName;
			rs.assetId = rh.assetId;
			rs.resourceId = rh.assetId;
			if (rh.positionCount >= 0)
				rs.positionCount = rh.positionCount;
			if (rh.keyRotateInterval >= 0)
				rs.keyRotateInterval = rh.keyRotateInterval;
			if (!rh.keyIds.isEmpty())
				rs.keyIds.addAll(rh.keyIds);
			if (!rh.positions.isEmpty())
				rs.positions.addAll(rh.positions);
		}
		
		return rs;
	}

}
