/*
 * Name-to-ModuleItem map whose methods all synchronize on the list; the LinkedHashMap keeps the
 * order in which names were first put.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modules of an application instance in load order, by name.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public ModuleList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		// Putting an existing name replaces its item but keeps its original position.
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// Returns a copy, so callers can iterate without the lock, and changes to the copy do not
		// reach the list.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}

	public synchronized void remove(String name)
	{
		moduleItems.remove(name);
	}
}
