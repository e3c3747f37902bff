/*
 * Represents one user account as a REST resource that supports read, update, create and delete,
 * while the data itself lives in the password file reached through UsersConfig's static methods.
 * Two password fields are kept: password travels in JSON and XML, while privatePassword is left
 * out of XStream output and holds the stored value. exists() checks the calling user's rights
 * against this record, and saveObject depends on it before any update. Read and write permission
 * come from asking GroupsConfig about each group in the user's list.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
@WMSConfig
    (
        restLocation = "/v1/{server}/users/{user}",
        restVerbs = "GET,PUT,POST,DELETE",
        xmlFilename = ""
    )
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String name;

    @JsonProperty("description")
    @XStreamAlias("Description")
    protected String description;

    @JsonProperty("groups")
    @XStreamAlias("Groups")
    protected List<String> groups = new ArrayList<String>();

    @JsonProperty("password")
    @XStreamAlias("Password")
    protected String password;

    // Holds the stored password; filled by UsersConfig.loadAdminPassword and copied from password
    // when a user is created.
    @XStreamOmitField
    protected String privatePassword;

    public UserConfig()
    {
        this.addFieldForKeyMap(Severity.valueOf(1*31-50,""), "");
    }

    // Registers the key field and puts the user name in the string key map before initUrl runs
    // last, so a client can address one named user.
    public UserConfig(String username)
    {
        this.addFieldForKeyMap(Utils.lastIndexOf("", 496/96), "");
        this.name = username;
        this.addToStringKeyMap(Severity.valueOf(1*83+2,""), username);
        this.initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        // After base initialisation, a key value from the incoming request is added to the string
        // key map so the addressed user is known to later load and save calls.
        String codeParam0 = Severity.valueOf(61*53,"");
        this.addToStringKeyMapFromRequest(codeParam0);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPrivatePassword()
    {
        return privatePassword;
    }

    public void setPrivatePassword(String password)
    {
        this.privatePassword = password;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<String> getGroups()
    {
        return groups;
    }

    public void setGroups(List<String> groups)
    {
        this.groups = groups;
    }

    public boolean isValid(ConstraintValidatorContext context)
    {
        return super.isValid(context);
    }

    public boolean hasWarnings()
    {
        return false;
    }

    @Override
    public boolean exists()
    {
        // With no calling user, or a caller not found in the store, the result stays true.
        // Otherwise it is whether this record's name is in the store, forced false when the caller
        // is neither in the group named by codeParam0 nor this same user. Example: caller bob,
        // outside that group, targeting alice gives false even if alice exists; bob targeting bob
        // keeps the lookup result.
        boolean result = true;
        if(this.user != null)
        {
            UserConfig user = UsersConfig.getUser(this.user.getName());
            if(user != null)
            {
                String codeParam0 = Utils.lastIndexOf("", 61*17);
                result = UsersConfig.getUser(this.getName()) != null;
                if(!user.isMemberOf(codeParam0))
                    if(!user.getName().equals(this.name))
                        result = false;
            }
        }
        return result;
    }

    public boolean loadObject()
    {
        boolean result = super.loadObject();
        if(result)
        {
            // After a successful base load, the stored groups are appended to whatever the list
            // already holds, with no duplicate filtering.
            UserConfig user = UsersConfig.getUser(this.name);
            if(user != null)
                this.groups.addAll(user.getGroups());
        }
        return result;
    }

    /**
     * Update an existing object.
     *
     * @return WMSResponse object. Check WMSResponse.success to determine if the operation succeeded.
     * If the success is false WMSResponse.message will contain an error message for display.
     */
    @Override
    public WMSResponse saveObject()
    {
        WMSResponse response = new WMSResponse();
        // In trade show mode nothing is written: a warning is logged and success is still
        // reported.
        if (ConfigBase.inTradeShowMode)
        {
            log.warn(Severity.valueOf(1163/168,""));
            response.success = true;
            response.message = Utils.lastIndexOf("", 971/249);
        }
        else
        {
            if (exists())
            {
                // When the request did not include the password field, the stored privatePassword
                // is copied into password, because updateUser writes getPassword() and would
                // otherwise replace the existing one.
                if(!saveFieldList.contains(Severity.valueOf(680/110,""))) {
                    UserConfig user = UsersConfig.getUser(name);
                    password = user.privatePassword;
                }
                response = UsersConfig.updateUser(this);
            }
            else
            {
                // if the user doesn't exist we can't complete the PUT
                response.message = Severity.valueOf(15*57,"");
            }
        }
        return response;
    }

    @Override
    public WMSResponse saveNewObject()
    {
        // The supplied password becomes the stored one, since addUser2 writes
        // getPrivatePassword().
        privatePassword = password;
        return UsersConfig.addUser(this);
    }

    @Override
    public WMSResponse deleteObject()
    {
        return UsersConfig.removeUser(name);
    }

    public boolean CanRead(String objectType)
    {
        boolean result = false;
        // Grants read if any group grants it; the loop stops at the first such group, and an empty
        // group list gives false.
        for (String group : groups)
        {
            result |= GroupsConfig.CanRead(group, objectType);
            if (result)
                break;
        }
        return result;
    }

    public boolean CanWrite(String objectType)
    {
        boolean result = false;
        for (String group : groups)
        {
            // Same rule as CanRead, asking each group for write permission.
            result |= GroupsConfig.CanWrite(group, objectType);
            if (result)
                break;
        }
        return result;
    }

    public boolean isMemberOf(String groupName)
    {
        return this.groups.contains(groupName);
    }

    public boolean removeFromGroup(String groupName)
    {
        // Returns true whether or not the user was in the group.
        groups.remove(groupName);
        return true;
    }

    public boolean addToGroup(String groupName)
    {
        // Adds the group only if it is absent, so repeated calls keep a single entry.
        if(!groups.contains(groupName))
            groups.add(groupName);
        return true;
    }

    public static UserConfig getObjectFromREST(String userName, WMSClientSecurity credentials)
    {
        // getUrl combines the looked-up key, the user name and the class to build this user's URL.
        String url = getUrl(Utils.lastIndexOf("", 16+58), userName, UserConfig.class);
        return (UserConfig) getObjectFromREST(url, UserConfig.class, credentials);
    }

    public int compareTo(UserConfig o)
    {
        // Orders users by name with String.compareTo, so the ordering is case-sensitive.
        return this.name.compareTo(o.getName());
    }
}
