/*
 * Exposes server statistics settings (an enable flag and two debug flags) over REST as GET/PUT and
 * binds them to Server.xml through the field annotations. Loading reads from central configuration
 * when that is in use and otherwise falls back to the base file load. Saving first persists
 * through the base class and then applies the flags to the running stats managers. When enabled,
 * it starts a manager through a factory found by reflection; when disabled, it stops the stats
 * manager.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/monitoringConfig", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig
        extends ConfigBase
{
    private static final WMSLogger LOGGER = WMSLoggerFactory.getLogger(MonitoringConfig.class);
    
    @JsonProperty("enable")
    @XStreamAlias("Enable")
    @WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
    protected boolean enable = true;
    @JsonProperty("debugEnable")
    @XStreamAlias("DebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
    protected boolean statsManagerDebugEnable = false;
    @JsonProperty("databaseDebugEnable")
    @XStreamAlias("DatabaseDebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
    protected boolean statsDatabaseManagerDebugEnable = false;
    
    public MonitoringConfig()
    {
        initUrl();
    }
    
    public boolean isEnabled() {
        return this.enable;
    }
    
    public void setEnabled(boolean enable) {
        this.enable = enable;
    }
    
    public boolean isStatsManagerDebugEnabled() {
        return this.statsManagerDebugEnable;
    }
    
    public void setStatsManagerDebugEnabled(boolean b) {
        this.statsManagerDebugEnable = b;
    }
    
    public boolean isStatsDatabaseManagerDebugEnabled() {
        return this.statsDatabaseManagerDebugEnable;
    }
    
    public void setStatsDatabaseManagerDebugEnabled(boolean b) {
        this.statsDatabaseManagerDebugEnable = b;
    }
    
    /**
     * Builds the REST URL registered for this class and fetches an instance through the generic
     * loader using the given client security.
     */
    public static MonitoringConfig getObjectFromREST(WMSClientSecurity sec)
    {
        Class<MonitoringConfig> objClass = MonitoringConfig.class;
        String baseUrl = getUrl(objClass);
        return (MonitoringConfig)getObjectFromREST(baseUrl, objClass, sec);
    }
    
    /**
     * With central configuration in use the object always reports as existing, whatever the base
     * check found.
     */
    public boolean exists()
    {
        boolean exists = super.exists();
        if (usesCentralConfig()) {
            return true;
        }
        return exists;
    }
    
    /**
     * In central mode a parse or read failure is only logged, doc stays null and the method
     * returns false; otherwise loading is left to the base class.
     */
    protected boolean loadObjectFromFile(String fileParent)
    {
        boolean ret = false;
        Document doc = null;
        if (usesCentralConfig())
        {
            try
            {
                doc = getDocumentFromCentralConfig(getXMLFilename());
            }
            catch (SAXParseException se)
            {
                logError(Severity.valueOf(6 + 73, "") + fileParent + Severity.valueOf(39 * 43, "") + se);
            }
            catch (Exception e)
            {
                logException(Severity.valueOf(33 * 29, ""), e);
            }
            if (doc != null) {
                ret = loadXMLDocument(doc, fileParent);
            }
        }
        else
        {
            ret = super.loadObjectFromFile(fileParent);
        }
        return ret;
    }
    
    public WMSResponse saveObject()
            throws ConfigBase.ConfigBaseException
    {
        // Saving happens before the runtime changes, so the returned result reflects persistence
        // even if applying the flags later fails or is skipped.
        WMSResponse result = super.saveObject();
        try
        {
            Class.forName(Utils.lastIndexOf("", 31 - -29));
            IStatsManager statsManager = StatsManager.getInstance();
            // The manager debug flag is applied before the enable check, so it takes effect
            // whether the manager is then started or stopped.
            statsManager.setDebugLogging(this.statsManagerDebugEnable);
            if (this.enable)
            {
                // factory is looked up and started by reflection
                Class<?> smFactoryClazz = Class.forName(Severity.valueOf(29 - 36, ""));
                try
                {
                    // A null parameter-type array selects a no-argument method, and invoking it
                    // with a null target treats it as static; its result is the object whose
                    // no-argument creation method is then called.
                    Method smFactoryGetInstance = smFactoryClazz.getMethod(Severity.valueOf(102 + 100, ""), (Class<?>[])null);
                    Object smFactoryObj = smFactoryGetInstance.invoke(null, (Object[])null);
                    Method smFactoryCreate = smFactoryObj.getClass().getMethod(Utils.lastIndexOf("", -51 - -26), (Class<?>[])null);
                    smFactoryCreate.invoke(smFactoryObj, (Object[])null);
                }
                catch (Exception e)
                {
                    // A reflective failure is only warned about and does not stop the database
                    // debug flag from being applied below.
                    LOGGER.warn(Severity.valueOf(4 + 52, ""), e);
                }
            }
            else
            {
                statsManager.stopManager();
            }
            // If this class or the earlier one cannot be loaded, the ClassNotFoundException is
            // swallowed, the remaining steps are skipped and the save result is still returned.
            Class.forName(Severity.valueOf(528 / 164, ""));
            StatsDatabaseManager dbManager = (StatsDatabaseManager) StatsDatabaseManager.getInstance();
            dbManager.setDebugLogging(this.statsDatabaseManagerDebugEnable);
        }
        catch (ClassNotFoundException e) {}
        return result;
    }
}
