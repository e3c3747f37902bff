package com.lanteza.wms.rest.restserver;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * HTTP digest verifier of the REST API; the secrets come from the server's admin password file
 * unless another local verifier is given.
 */
public class HTTPVerifierWowzaDigest extends HttpDigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		// A null wrapped verifier falls back to the admin password file. The algorithm is passed
		// through as given and may be null.
		super(digestAuthenticator, (wrappedVerifier == null) ? new HTTPVerifierWowzaBasic() : wrappedVerifier, wrappedAlgorithm);
	}
}
