/*
 * Holds performance tests by name in insertion order, with every method synchronized on the list.
 */
package com.lanteza.wms.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configured performance tests by name.
 */
public class PerformanceTestList
{
	/**
	 * Putting an existing name replaces its test but keeps its position; getNames returns a copy,
	 * so callers can iterate it without the lock.
	 */
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}

	public synchronized PerformanceTest get(String name)
	{
		return tests.get(name);
	}

	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(tests.keySet());
	}

	public synchronized int size()
	{
		return tests.size();
	}
}
