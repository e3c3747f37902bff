package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		// Null counts as empty, and the size of null is 0.
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static int size(Map<?, ?> map)
	{
		return map == null ? 0 : map.size();
	}

	/**
	 * Greatest key less than or equal to the given key, or null.
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		// key must fit the map's ordering; with natural ordering a null key throws
		// NullPointerException.
		return map.floorKey(key);
	}

	/**
	 * Value of the greatest key less than or equal to the given key, or null.
	 */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// A null result means either no such key or a key mapped to null.
		return entry == null ? null : entry.getValue();
	}
}
