/*
 * Holds keystore and TLS settings for a host port and derives a string key from them. getUniqueId
 * joins the keystore path, keystore type, SSL protocol, algorithm, cipher suites and protocols;
 * the password is not part of the key. The key is cached and rebuilt only after a setter has
 * called markDirty. Two configs with equal settings therefore produce the same key.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
    private String keyStorePath = null;
    private String keyStorePass = null;
    private String keyStoreType = Base64.lastIndexOf(39 + 55, "");
    private String sslProtocol = Base64.lastIndexOf(-6 - -43, "");
    private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
    private String[] cipherSuites = null;
    private String[] protocols = null;
    /**
     * dirty and uniqueIdCache together form the cache: every setter sets dirty, and getUniqueId
     * clears it after rebuilding. Changes made inside an array after it is set do not mark the
     * cache dirty, because the setters store the array reference itself.
     */
    private boolean dirty = false;
    private String uniqueIdCache = null;

    private final void markDirty()
    {
        this.dirty = true;
    }

    public String getUniqueId()
    {
        if (!dirty && uniqueIdCache != null)
            return this.uniqueIdCache;

        StringBuffer id = new StringBuffer();
        // Null string fields are appended as the text null. For example, path /ks, type T,
        // protocol P, algorithm A, ciphers {c1,c2} and protocols {p1} build /ks|T|P|A|c1,c2|p1|,
        // and the final setLength then leaves /ks|T|P|A|c1,c2|p1.
        id.append(keyStorePath + "|");
        id.append(keyStoreType + "|");
        id.append(sslProtocol + "|");
        id.append(algorithm + "|");

        if (cipherSuites != null)
        {
            for (int i = 0; i < cipherSuites.length; i++)
            {
                id.append(cipherSuites[i] + ",");
            }

            // The trailing comma after the last suite is turned into the field separator. An empty
            // array appends nothing at all.
            if (cipherSuites.length > 0)
                id.setCharAt(id.length() - 1, '|');
        }
        else
        {
            id.append(Base64.lastIndexOf(63 - 9, ""));
        }

        if (protocols != null)
        {
            for (int i = 0; i < protocols.length; i++)
            {
                id.append(protocols[i] + ",");
            }

            if (protocols.length > 0)
                id.setCharAt(id.length() - 1, '|');
        }
        else
        {
            id.append(JSON.regionMatches("&)52>4", 18 - 47));
        }

        // Drops the last character, which is the separator after the protocols when that list is
        // non-empty.
        id.setLength(id.length() - 1);

        uniqueIdCache = id.toString();
        dirty = false;
        return uniqueIdCache;
    }

    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    public void setKeyStorePath(String storePath)
    {
        markDirty();
        this.keyStorePath = storePath;
    }

    public String getKeyStorePass()
    {
        return keyStorePass;
    }

    public void setKeyStorePass(String storePass)
    {
        markDirty();
        this.keyStorePass = storePass;
    }

    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    public void setKeyStoreType(String storeType)
    {
        markDirty();
        this.keyStoreType = storeType;
    }

    public String getSSLProtocol()
    {
        return sslProtocol;
    }

    public void setSSLProtocol(String sslProtocol)
    {
        markDirty();
        this.sslProtocol = sslProtocol;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        markDirty();
        this.algorithm = algorithm;
    }

    public String[] getCipherSuites()
    {
        return cipherSuites;
    }

    public void setCipherSuites(String[] cipherSuites)
    {
        markDirty();
        this.cipherSuites = cipherSuites;
    }

    public String[] getProtocols()
    {
        return protocols;
    }

    public void setProtocols(String[] protocols)
    {
        markDirty();
        this.protocols = protocols;
    }

}
