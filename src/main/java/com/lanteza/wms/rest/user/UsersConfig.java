/*
 * Serves the user list at the users REST location and holds the shared in-memory copy of the
 * password file's users that UserConfig works against. loadAdminPassword rebuilds staticUsers from
 * the password file whenever that file can be found, and both loadObject and getUser call it
 * first, so lookups reflect the file at the time of the call. updateUser, removeUser and addUser
 * write through the same password file object and report the outcome in a WMSResponse; when the
 * registry or file is unavailable they set neither success nor a message. POST creates a single
 * user by handing the body to a new UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig
    (
        restLocation = "/v1/{server}/users",
        restVerbs = "GET,POST",
        xmlFilename = ""
	)
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{	
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName="User")
	public List<UserConfig> users = new ArrayList<UserConfig>();
    
	// Shared by all instances; null until a password file has been read, and replaced by a new
	// list on each successful read.
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	@XStreamOmitField
	protected static long staticVersion;

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	public boolean loadObject()
	{
		loadAdminPassword();
    	
		// Cleared first so repeated loads do not pile up entries. With no calling user the whole
		// list is returned; a caller in the group named by the looked-up string sees every user,
		// and any other caller sees only their own record.
		users.clear();
    	
    	if (user == null)
    	{
    		if (staticUsers != null)
    			users.addAll(staticUsers);
    	}
    	else
    	{
			UserConfig userConfig = getUser(user.getName());
	    	if (userConfig.isMemberOf(Severity.valueOf(141/38,"")))
			{
		    	users.addAll(staticUsers);
			}
			else
			{
		    	users.add(userConfig);
			}
    	}
    	
    	return true;
	}

	public static String getUserPasswordFile()
	{
		// Base path joined with a fixed relative part; every method here uses this same path to
		// find the password file.
		return wowzaBasePath + Utils.lastIndexOf("",-42-16);
	}
	
	public static boolean loadAdminPassword()
	{
		// Always returns true; a missing registry or file simply leaves staticUsers as it was.
		boolean isOk = true;

		String userPasswordFile = getUserPasswordFile();
		
		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		if (authenticationPasswordFiles != null)
		{
			AuthenticationPasswordFile adminPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(userPasswordFile));
			if (adminPasswordFile != null)
			{
				// get the userList from the store
				staticUsers = new ArrayList<UserConfig>();

				// Password values and group collections are both keyed by user name, and each name
				// in the password map becomes one UserConfig.
				Map userVals = adminPasswordFile.getPasswordVals();
				Map groupVals = adminPasswordFile.getGroupVals();
				
				for(String userName : (Set<String>) userVals.keySet())
				{
					UserConfig u = new UserConfig();
					u.setName(userName);
					u.setPrivatePassword((String) userVals.get(userName));
					// Expects groupVals to hold a collection for every user name in userVals.
					u.groups.addAll((Collection) groupVals.get(userName));
					staticUsers.add(u);
				}
			}
		}

		return isOk;
	}

	public static UserConfig getUser(String userName)
	{
		UserConfig user = null;
		// Reloads before every lookup; the match is exact and case-sensitive, the first hit wins,
		// and an unknown name returns null.
		loadAdminPassword();
		
		// loop through the users list and find the selected one
		for(UserConfig u : staticUsers)
		{
			if(u.getName().equals(userName))
			{
				user = u;
				break;
			}
		}
		
		return user;
	}

	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean result = false;
		// An unknown user yields false rather than an error.
		UserConfig u = getUser(userName);
		if(u != null)
			result = u.isMemberOf(groupName);
		return result;
	}

	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		// In trade show mode the file is left untouched: a warning is logged and success is
		// reported.
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.lastIndexOf("",43- -1));
			response.success = true;
			response.message = Utils.lastIndexOf("",41+25);
		}
		else
		{
			String userPasswordFile = getUserPasswordFile();
			AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
			if (authenticationPasswordFiles != null)
			{
				AuthenticationPasswordFile adminPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(userPasswordFile));
				if (adminPasswordFile != null)
				{
					// Writes getPassword(), which is why UserConfig.saveObject fills it from the
					// stored password when no new one was sent; a false result from the file sets
					// an error message.
					if (adminPasswordFile.updateUser(user.getName(), user.getPassword(), user.getGroups()))
						response.success = true;
					else
						response.message = Severity.valueOf(43*57,"");
				}
			}
		}
		return response;
	}

	public static WMSResponse removeUser(String userName)
	{
		WMSResponse response = new WMSResponse();
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.valueOf(585/120,""));
			response.success = true;
			response.message = Severity.valueOf(33*23,"");
		}
		else
		{
			String userPasswordFile = getUserPasswordFile();
			AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
			if (authenticationPasswordFiles != null)
			{
				AuthenticationPasswordFile adminPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(userPasswordFile));
				if (adminPasswordFile != null)
				{
					// A failed delete sets an error message; success is set only when the file
					// reports the user removed.
					if (adminPasswordFile.deleteUser(userName))
						response.success = true;
					else
						response.message = Severity.valueOf(23*41,"");
				}
			}
		}
		return response;
	}

    public static WMSResponse addUser(UserConfig user)
    {
		WMSResponse response = new WMSResponse();
        if (ConfigBase.inTradeShowMode)
        {
            log.warn(Severity.valueOf(1*27*9,""));
            response.success = true;
            response.message = Utils.lastIndexOf("",1019/161);
        }
        else
        {
            // Outside trade show mode the write goes to addUser2.
            response = addUser2(user);
        }
        return response;
    }

	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
        String userPasswordFile = getUserPasswordFile();
        AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (authenticationPasswordFiles != null)
        {
            AuthenticationPasswordFile adminPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(userPasswordFile));
            if (adminPasswordFile != null)
            {
                // Uses privatePassword, which UserConfig.saveNewObject copies from password before
                // calling addUser.
                if (adminPasswordFile.addUser(user.getName(), user.getPrivatePassword(), user.getGroups()))
                    response.success = true;
                else
                    response.message = Utils.lastIndexOf("",145/41);
            }
        }
		return response;
	}

    @Override
    public Representation post(Representation entity)
    {
        // A fresh UserConfig handles the posted body with this request; its status, and its
        // exception XML when one was raised, are copied onto this resource's response.
        UserConfig userConfig = new UserConfig();
        Representation result = userConfig.post(entity, getRequest());
        setStatus(userConfig.getStatus());
        if (((ConfigBase) userConfig).currentException != null)
        {
            getResponse().setEntity(((ConfigBase) userConfig).currentException.getXML(), MediaType.APPLICATION_XML);
        }
        return result;
    }

    public static UsersConfig getObjectFromREST(WMSClientSecurity credentials)
	{
		// Fetches the whole user list over REST with the given credentials.
		String url = getUrl(UsersConfig.class);
		return (UsersConfig) getObjectFromREST(url, UsersConfig.class, credentials);
	}
}
