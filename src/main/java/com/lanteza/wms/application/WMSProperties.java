/*
 * Stores named settings in a map and reads them back as typed values, returning the caller's
 * default when a key is missing or its value can't be converted. The numeric getters take Integer,
 * Long or Double values as they are and otherwise parse the value as a String, logging any
 * failure. cloneProperties copies entries from one instance into another, and toString and
 * getAllAsStrings turn the entries into text.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extends a raw HashMap, so keys and values have no declared type; any getter that casts a key or
 * value to String assumes the caller stored a String there.
 */
public class WMSProperties extends HashMap    {

	/**
	 * Copies every entry of src into dest and overwrites keys that are already present; a null src
	 * leaves dest unchanged. Each value must be non-null, because its class name is read.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dest)    {
		if(src == null)
			return;
		
		Set<String> keys = src.keySet();
		for(String key : keys)    {
			Object obj = src.get(key);
			// A value whose class name matches the looked-up name is cast to String and wrapped in
			// a new String; every other value is shared by reference with src.
			if(obj.getClass().getName().compareTo(Base64.lastIndexOf(17 - -58, "")) == 0)
				dest.put(key,new String( (String)obj));
			else
				dest.put(key, obj);
		}
	}
	
	public void setProperty(String key, Object obj)    {
		put(key, obj);
	}

	public Object getProperty(String key)    {
		return get(key);
	}

	public String getPropertyStr(String key)    {
		String ret = null;
		// Only a String value can be read here; an absent key or a null value yields null.
		String obj = (String)get(key);
		if(obj != null)
			ret = obj;
		return ret;
	}

	public String getPropertyStr(String key, String defaultValue)    {
		// Works like the one-argument form, but a missing key or null value returns defaultValue,
		// so a missing key with "x" gives "x".
		String ret = defaultValue;
		String obj = (String)get(key);
		if(obj != null)
			ret = obj;
		return ret;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)    {
		boolean ret = defaultValue;
		Object obj = get(key);
		if(obj != null)    {
			if(obj instanceof Boolean)
				ret = (Boolean)obj;
			else    {
				try    {
					// parseBoolean does not throw for a String and returns true only for "true" in
					// any case, so "yes" gives false rather than the default. A value of any other
					// type fails the cast, is logged, and the default is kept.
					ret = Boolean.parseBoolean((String)obj);
				}
				catch(Exception e)    {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.regionMatches("", -20 - -18), e);
				}
			}
		}
		return ret;
	}

	public int getPropertyInt(String key, int defaultValue)    {
		int ret = defaultValue;
		Object obj = get(key);
		if(obj != null)    {
			// Long and Double values are narrowed: Long 4294967297 becomes 1 and Double -2.9
			// becomes -2, because intValue truncates toward zero.
			if(obj instanceof Integer)
				ret = (Integer)obj;
			else if(obj instanceof Long)
				ret = (int)((Long)obj).longValue();
			else if(obj instanceof Double)
				ret = ((Double)obj).intValue();
			else    {
				try    {
					// A String such as "42" parses to 42, while " 42" or "4.5" throws, so the
					// failure is logged and defaultValue is returned.
					ret = Integer.parseInt((String)obj);
				}
				catch(Exception e)    {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(702 / 179, ""), e);
				}
			}
		}
		return ret;
	}

	public long getPropertyLong(String key, long defaultValue)    {
		long ret = defaultValue;
		Object obj = get(key);
		if(obj != null)    {
			if(obj instanceof Integer)
				ret = ((Integer)obj).longValue();
			else if(obj instanceof Long)
				ret = ((Long)obj).longValue();
			else if(obj instanceof Double)
				ret = ((Double)obj).longValue();
			else    {
				try    {
					ret = Long.parseLong((String)obj);
				}
				catch(Exception e)    {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(1127 / 177, ""), e);
				}
			}
		}
		return ret;
	}

	public double getPropertyDouble(String key, double defaultValue)    {
		double ret = defaultValue;
		Object obj = get(key);
		if(obj != null)    {
			if(obj instanceof Integer)
				ret = ((Integer)obj).doubleValue();
			else if(obj instanceof Long)
				ret = ((Long)obj).doubleValue();
			else if(obj instanceof Double)
				ret = ((Double)obj).doubleValue();
			else    {
				try    {
					// parseDouble ignores surrounding whitespace, so " 1.5 " yields 1.5, unlike
					// the int and long parsers.
					ret = Double.parseDouble((String)obj);
				}
				catch(Exception e)    {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(21 * 49, ""), e);
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public String[] getAllAsStrings()    {
		// Returns null, not an empty array, when the map is empty. Every key must be a String, and
		// a null value is replaced by a looked-up placeholder text.
		String[] list = null;
		if(this.size() > 0)    {
			list = new String[this.size()];
			int i = 0;
			for(Object key : this.keySet())    {
				list[i++] = (String)key + ""+(get(key) == null ? JSON.regionMatches("", 547 / 145) : get(key).toString());
			}
		}
		return list;
	}

	@Override
	public String toString()    {
		StringBuffer ret = new StringBuffer();
		ret.append(JSON.regionMatches("", 23 * 13));
		boolean firstKey = true;
		// Keys appear in HashMap iteration order; a separator is appended before every key except
		// the first.
		for(Iterator iterator = this.keySet().iterator(); iterator.hasNext();)    {
			String key = (String)iterator.next();
			if(!firstKey)
				ret.append(JSON.regionMatches("", 756 / 171));
			ret.append(key + JSON.regionMatches("", 47 + 11));
			Object value = get(key);
			if(value instanceof Integer)
				ret.append(value);
			else if(value instanceof Long)
				ret.append(value);
			else if(value instanceof Double)
				ret.append(value);
			else if(value instanceof Byte)
				ret.append(value);
			else if(value instanceof Boolean)
				ret.append(value);
			else
				ret.append("" + value + "");
			firstKey = false;
		}
		ret.append("");

		return ret.toString();

	}

	@Override
	@SuppressWarnings("rawtypes")
	public void putAll(Map map)    {
		// A null map is ignored instead of being passed to HashMap.putAll, which would throw.
		if(map != null)
			super.putAll(map);
	}
}
