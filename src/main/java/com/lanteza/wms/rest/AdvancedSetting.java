/*
 * Plain data holder, written by XStream as AdvancedSetting, that describes one advanced setting:
 * its name, value, default, type, section and flags.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	public boolean enabled = false;
	public boolean canRemove = true;
	public String name = null;
	public String value = null;
	public String defaultValue = null;
	public String type = null;
	public String sectionName = null;
	public String section = null;
	public boolean documented = true;

	public AdvancedSetting()
	{
	}
}
