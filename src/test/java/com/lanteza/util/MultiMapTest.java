/*
 * Checks that MultiMap keeps a key's values in insertion order and handles absent and removed
 * keys.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class MultiMapTest
{
	@Test
	public void putKeepsEveryValueOfAKeyInOrder()
	{
		MultiMap<String, Integer> map = new MultiMap<String, Integer>();
		// put returns how many values the key holds after adding: 1, then 2.
		assertEquals(1, map.put("a", 1));
		assertEquals(2, map.put("a", 2));
		map.put("b", 3);
		assertEquals(Arrays.asList(1, 2), map.get("a"));
		assertEquals(2, map.keySize("a"));
		assertEquals(0, map.keySize("c"));
		map.remove("a");
		// A removed key reads as null, and an unknown key has keySize 0.
		assertNull(map.get("a"));
		assertEquals(1, map.size());
	}
}
