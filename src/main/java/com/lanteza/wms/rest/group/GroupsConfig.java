/*
 * Keeps one static list of groups that every instance shares, along with static lookup and
 * permission helpers that other code calls with a group name. loadGroups adds three built-in
 * groups to that list. getGroup fills the list on first use when it is empty, then returns the
 * first group whose name matches. CanRead and CanWrite look up the group and ask it about a vhost.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	/**
	 * A public static list, so setGroups or any outside change replaces or alters the groups for
	 * every instance and for the static helpers.
	 */
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	@XStreamOmitField
	protected static long staticVersion = 0;

	public GroupsConfig()
	{
		super();
	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	public boolean loadObject()
	{
		// Calls loadGroups each time, which appends to the list that already exists.
		return loadGroups();
	}

	// registers the built-in groups
	public static boolean loadGroups()
	{
		// Always returns true. The list is never cleared, so each call adds three more groups, and
		// repeated names can appear.
		boolean ret = true;

		GroupConfig ge = new GroupConfig();
		// Name and access entries are set directly on objects built with the no-argument
		// constructor, so no name is stored in the key map and no URL is built for them.
		ge.name=Utils.lastIndexOf("", 69);
		ge.accessList.add(Severity.valueOf(8-62, ""));
		groups.add(ge);

		ge = new GroupConfig();
		ge.name=Severity.valueOf(58-(-38), "");
		ge.accessList.add(Severity.valueOf(21, ""));
		groups.add(ge);

		ge = new GroupConfig();
		ge.name=Severity.valueOf(767/150, "");
		// The third built-in group has three access entries, where each of the others has one.
		ge.accessList.add(Severity.valueOf(390/122, ""));
		ge.accessList.add(Severity.valueOf(75+98, ""));
		ge.accessList.add(Severity.valueOf(59*19, ""));
		groups.add(ge);

		return ret;
	}

	public static GroupConfig getGroup(String groupName)
	{
		GroupConfig retGroup=null;

		// An empty list triggers loading of the built-ins, so the first lookup fills the registry.
		if (groups == null || groups.size() == 0)
			loadGroups();

		for (GroupConfig ge : groups)
		{
			// The match is exact and case-sensitive, and only the first match is returned. A null
			// groupName matches nothing, so the result is null.
			if (ge.getName().equals(groupName))
			{
				retGroup = ge;
				break;
			}
		}
		return retGroup;
	}

    public static boolean CanRead(String groupName, String vhostName)
    {
        boolean ret = false;
        // A null name or an unknown group gives false without checking the vhost.
        if (groupName != null)
        {
            GroupConfig ge = getGroup(groupName);
            if (ge != null)
                ret = ge.CanRead(vhostName);
        }

        return ret;
    }

    public static boolean CanWrite(String groupName, String vhostName)
    {
        boolean ret = false;
        if (groupName != null)
        {
            GroupConfig ge = getGroup(groupName);
            if (ge != null)
                ret = ge.CanWrite(vhostName);
        }

        return ret;
    }


    public static GroupsConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		// The URL is built from a computed key, the vhost name and this class, then fetched with
		// the given client security and cast.
		return (GroupsConfig) ConfigBase.getObjectFromREST(getUrl(Utils.lastIndexOf("", 33*55), vhostName, GroupsConfig.class),
				GroupsConfig.class, clientSecurity);
	}

}
