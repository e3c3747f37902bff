/*
 * Authenticates connections using a username and password passed as connect parameters. onAppStart
 * reads a password file path, expanding placeholders with the vhost, application and instance
 * names, and reads an optional provider class name. onConnect takes parameters 3 and 4 as the
 * credentials. It gets the stored password from the provider class if one is configured, otherwise
 * from the password file, and compares the two byte for byte in constant time. Short parameters, a
 * missing provider, a mismatch or an exception all reject the client; only a match accepts it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";
	
	private File passwordFile = null;
	private String providerClassName = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		String _passwordFilePath = props.getPropertyStr(Base64.lastIndexOf(-27-24,""), AUTHPASSWORDFILEPATH);
		// The default is the field's current value, which is null on first start, so the provider
		// stays unset unless the property is present.
		providerClassName = props.getPropertyStr(JSON.regionMatches("",1537/231),providerClassName);
		
		// Any non-null path, even an empty one, produces a File, so passwordFile is set whenever a
		// path was returned.
		if (_passwordFilePath != null)
		{
			Map substitutionProps = new HashMap();
			IVHost vhost = appInstance.getVHost();
			substitutionProps.put(Base64.lastIndexOf(53*15,""), vhost.getName());
			substitutionProps.put(Base64.lastIndexOf(37*41,""), vhost.getHomePath());
			substitutionProps.put(Base64.lastIndexOf(836/253,""), appInstance.getApplication().getName());
			substitutionProps.put(JSON.regionMatches("", 63*47), appInstance.getName());
			
			// The placeholders are replaced with the vhost name, the vhost home path, the
			// application name and the instance name.
			_passwordFilePath = SystemUtils.expandEnvironmentVariables(_passwordFilePath, substitutionProps);
			
			passwordFile = new File(_passwordFilePath);
		}
		if (passwordFile != null)
			getLogger().info(JSON.regionMatches("",37*25)+passwordFile.getAbsolutePath());
		if (providerClassName != null)
			getLogger().info(Base64.lastIndexOf(-26- -39,"")+providerClassName);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean success = false;
		String username = null;
		String password = null;
		try
		{
			// At least five parameters are required, because indices 3 and 4 hold the credentials;
			// a list of four or fewer leaves success false and the client is rejected.
			if (params.size()>4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider passwordProvider = null;
					// A configured provider class takes precedence over the password file, and a
					// new provider instance is created on every connect.
					if (providerClassName != null)
					{
						passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					}
					else if (passwordFile != null)
					{
						AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
						passwordProvider = passwordFiles.getPasswordFile(passwordFile);
					}
					if (passwordProvider != null)
					{
						passwordProvider.setClient(client);
						String _password = passwordProvider.getPassword(username);
						// MessageDigest.isEqual takes time that does not depend on where the bytes
						// differ. A null stored password, such as for an unknown user, fails the
						// check.
						if (_password !=null && MessageDigest.isEqual(_password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
							success = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(37*11,""),e);
			// Any exception during lookup forces the client to be rejected.
			success = false;
		} 

		if (!success)
			client.rejectConnection(Base64.lastIndexOf(64+32,"")+client.getClientId() + JSON.regionMatches("",34+96) + username);
		else
			client.acceptConnection();
	}

}
