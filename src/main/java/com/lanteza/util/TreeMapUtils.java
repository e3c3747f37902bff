package com.lanteza.util;

import java.util.TreeMap;

/**
 * TreeMap helpers.
 */
public class TreeMapUtils
{
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map is treated as having no keys, so null is returned, as for a missing key.
		if (map == null)
			return null;
		return map.ceilingKey(key);
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		return map.floorKey(key);
	}

	/**
	 * Copy of the part of the map between the two keys (independent of the source map).
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		if (map == null)
			return new TreeMap<K, V>();
		// Keeps the source comparator so the copy orders keys the same way. The entries refer to
		// the same key and value objects as the source.
		TreeMap<K, V> ret = new TreeMap<K, V>(map.comparator());
		// TreeMap.subMap throws IllegalArgumentException when fromKey is above toKey.
		ret.putAll(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
		return ret;
	}
}
