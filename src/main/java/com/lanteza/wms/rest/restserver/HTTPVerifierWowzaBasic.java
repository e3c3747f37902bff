package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.LocalVerifier;

/**
 * Verifies REST API users against the users of the server's admin password file.
 */
public class HTTPVerifierWowzaBasic extends LocalVerifier
{
	public HTTPVerifierWowzaBasic()
	{
		super();
	}

	/**
	 * A null identifier, an unknown user or a user without a password gives a null secret, so
	 * verification fails.
	 */
	@Override
	public char[] getLocalSecret(String identifier)
	{
		if (identifier == null)
			return null;
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
