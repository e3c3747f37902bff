/*
 * Keeps several values per key by mapping each key to its own ArrayList, created on the first put
 * and appended to after that; size counts keys, not values.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V>
{
	HashMap<K, ArrayList<V>> m = new HashMap<K, ArrayList<V>>();

	public ArrayList<V> get(K key)
	{
		return m.get(key);
	}

	public boolean isEmpty()
	{
		return m.isEmpty();
	}

	/**
	 * Returns how many values the key holds after the add; equal values are kept twice, so putting
	 * "a" twice under one key returns 1 then 2.
	 */
	public int put(K key, V value)
	{
		if (m.containsKey(key))
		{
			ArrayList<V> list = m.get(key);
			list.add(value);
			return list.size();
		}
		ArrayList<V> list = new ArrayList<V>();
		list.add(value);
		m.put(key, list);
		return list.size();
	}

	public void putAll(Map<K, ArrayList<V>> mm)
	{
		for (Object kO : mm.keySet())
		{
			@SuppressWarnings("unchecked")
			K k = (K) kO;
			for (V v : mm.get(k))
				put(k, v);
		}
	}

	public ArrayList<V> remove(K k)
	{
		return m.remove(k);
	}

	public int size()
	{
		return m.size();
	}

	public int keySize(K key)
	{
		if (m.containsKey(key))
		{
			ArrayList<V> a = m.get(key);
			if (a != null)
				return a.size();
		}
		return 0;
	}

	public boolean containsKey(K key)
	{
		return m.containsKey(key);
	}

	public void clear()
	{
		m.clear();
	}

	public Set<K> keySet()
	{
		return m.keySet();
	}

	/**
	 * Removes only the first equal value; a list emptied this way stays mapped, so containsKey
	 * still reports the key.
	 */
	public boolean remove(K key, V value)
	{
		ArrayList<V> list = m.get(key);
		if (list != null)
			return list.remove(value);
		return false;
	}

}
