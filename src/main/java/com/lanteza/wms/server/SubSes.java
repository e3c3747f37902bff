package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.request.RC4;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * One session with the licence server: cookies and nonces of the HTTP exchange, a Diffie-Hellman key exchange
 * (1024 bit MODP group of RFC 2409) giving the RC4 key for the reported values, and the values reported.
 * Keys and encrypted values travel as hex strings.
 */
public class SubSes
{
	public static final String HEADER_SETCOOKIE = "Set-Cookie";
	public static final String HEADER_DATE = "Date";

	private static final BigInteger DH_P = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger DH_G = BigInteger.valueOf(2);

	private SecureRandom random = new SecureRandom();
	/**
	 * Keeps insertion order; a cookie set again keeps its place and takes the new value.
	 */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private String clientNonce = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private byte[] authorizeKey = null;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private Date lastHeaderDate = null;

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;

	/**
	 * Makes 16 random bytes, kept as the client nonce in 32 hex characters. Each call replaces the
	 * previous nonce, so authorize checks the latest.
	 */
	public String generateNonce()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		clientNonce = BufferUtils.encodeHexString(bytes);
		return clientNonce;
	}

	/**
	 * Cookie header value: the cookies the server set, "name=value; name=value".
	 */
	public synchronized String getCookieValues()
	{
		StringBuffer ret = new StringBuffer();
		// Example: cookies sid=1 then lang=en give "sid=1; lang=en", in the order they were first
		// set.
		for(Map.Entry<String, String> cookie : cookies.entrySet())
		{
			if (ret.length() > 0)
				ret.append("; ");
			ret.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return ret.toString();
	}

	/**
	 * Takes the cookies and date from the response headers and returns each header's first value.
	 */
	public synchronized Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for(Map.Entry<String, List<String>> header : headers.entrySet())
		{
			List<String> values = header.getValue();
			if (values == null || values.size() == 0)
				continue;
			String name = header.getKey();
			// A null header name is still returned under the null key but is never taken as a
			// cookie or date.
			ret.put(name, values.get(0));
			if (name == null)
				continue;
			if (name.equalsIgnoreCase(HEADER_SETCOOKIE))
			{
				for(String value : values)
				{
					// Only the name=value before the first ';' is kept, so "sid=abc; Path=/"
					// stores sid=abc. Attributes are dropped and a pair with no name is skipped.
					String pair = value.split(";")[0];
					int eq = pair.indexOf('=');
					if (eq > 0)
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			else if (name.equalsIgnoreCase(HEADER_DATE))
			{
				try
				{
					// Locale.US makes English day and month names parse under any default locale.
					// An unparsable date leaves the previous value.
					SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					lastHeaderDate = format.parse(values.get(0));
				}
				catch (Exception e)
				{
				}
			}
		}
		return ret;
	}

	/**
	 * Accepts the server's key when it is the client nonce encrypted with the realm (RC4, hex).
	 */
	public boolean authorize(String encodedKey, String realm)
	{
		if (encodedKey == null || realm == null || clientNonce == null)
			return false;
		byte[] key = BufferUtils.decodeHexString(encodedKey);
		// The expected key is the nonce text encrypted in place with a fresh RC4 stream keyed by
		// the realm bytes.
		byte[] expected = clientNonce.getBytes();
		RC4 rc4 = new RC4(realm.getBytes());
		rc4.encrypt(expected, 0, expected.length);
		// Any mismatch leaves an earlier accepted key as it was.
		if (key.length != expected.length)
			return false;
		for(int i=0;i<key.length;i++)
		{
			if (key[i] != expected[i])
				return false;
		}
		authorizeKey = key;
		return true;
	}

	/**
	 * Answer to the server's nonce: MD5 of nonce, realm and the accepted key.
	 */
	public String getAuhtorizeResponse(String nonce, String realm)
	{
		// With no accepted key, the hash is taken over an empty key part.
		String key = authorizeKey == null ? "" : BufferUtils.encodeHexString(authorizeKey);
		return MD5DigestUtils.generateHash(nonce + ":" + realm + ":" + key);
	}

	/**
	 * The pair is made once and reused, so the public value sent and the private key used in
	 * calculateEncryptionKey belong to the same pair.
	 */
	private synchronized KeyPair getDHKeyPair() throws Exception
	{
		if (dhKeyPair == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(new DHParameterSpec(DH_P, DH_G), random);
			dhKeyPair = generator.generateKeyPair();
		}
		return dhKeyPair;
	}

	/**
	 * This side's Diffie-Hellman public value (hex).
	 */
	public String getDHKey()
	{
		try
		{
			BigInteger y = ((DHPublicKey)getDHKeyPair().getPublic()).getY();
			// Lower-case hex without leading zeros; null if the pair cannot be made.
			return y.toString(16);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Works out the shared key from the server's public value (hex).
	 */
	public void calculateEncryptionKey(String serverDHKey)
	{
		try
		{
			// Any parse or key failure leaves no encryption key rather than throwing.
			BigInteger y = new BigInteger(serverDHKey, 16);
			PublicKey serverKey = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, DH_P, DH_G));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(getDHKeyPair().getPrivate());
			agreement.doPhase(serverKey, true);
			byte[] secret = agreement.generateSecret();
			// The RC4 key is the 16-byte MD5 of the hex text of the secret, not of the raw secret
			// bytes.
			encKey = MD5DigestUtils.generateHashBytes(BufferUtils.encodeHexString(secret));
		}
		catch (Exception e)
		{
			encKey = null;
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	/**
	 * Encrypts with the shared key (RC4) and returns hex.
	 */
	public String encodeToStr(byte[] data, int offset, int len)
	{
		// Works on a copy, so the caller's array is not changed.
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		if (encKey != null)
		{
			RC4 rc4 = new RC4(encKey);
			rc4.encrypt(out, 0, len);
		}
		return BufferUtils.encodeHexString(out);
	}

	/**
	 * Expected validation answer of the server for a serial number: MD5 of serial, key (hex) and the client nonce.
	 */
	public String getValidateResponse(String serialNumber, String key)
	{
		// The shared key in hex sits between key and nonce, joined by ':'. It is empty when no key
		// was worked out.
		String encKeyHex = encKey == null ? "" : BufferUtils.encodeHexString(encKey);
		return MD5DigestUtils.generateHash(serialNumber + ":" + key + ":" + encKeyHex + ":" + clientNonce);
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
}
