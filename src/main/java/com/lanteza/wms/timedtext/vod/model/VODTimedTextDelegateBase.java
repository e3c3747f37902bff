/*
 * Selects the timed-text providers for one VOD media reader and decides which provider serves each
 * caption language. initializeTimedTextProviders runs a three-stage pipeline. It builds the
 * providers named in the application instance's list when the subclass hook allows them, keeps
 * those that support the configured interface, then keeps those that can provide timed text, and
 * installs the result as the shared providers list. Later calls index, filter by type or language,
 * and map languages to providers, each reading that list under a lock. Debug flags gate
 * informational logging at each stage.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
    private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
    /**
     * Current providers in selection order; setTimedTextProviders replaces the list as a whole,
     * and the lookup methods iterate it while holding its lock.
     */
    protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
    protected IMediaReader mediaReader;
    protected TimedTextMediaReaderContext ctx;
    /**
     * Languages that determineCaptionLanguages uses when a request names none; while it is the
     * empty string, each provider's first supported language is used instead.
     */
    protected String captionDefaultLanguages = "";
    /**
     * Cap on how many languages the two selection paths will map; with the default of 1, the first
     * successful match ends the search.
     */
    protected int maximumLanguagesSupported = 1;
    protected boolean debugLanguageSelection = false;
    protected boolean debugProviderDetermination = false;
    /**
     * Interface a provider must support to pass findProvidersThatSupportInterface; init only
     * overwrites it when given a non-null value, so a preset value stays in place.
     */
    protected Class<?> supportedInterface = null;

    /**
     * Should run before initializeTimedTextProviders, because provider creation and the logged
     * context string both read mediaReader and ctx.
     */
    public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
    {
        this.mediaReader = mediaReader;
        this.ctx = ctx;
        if (supportedInterface != null)
            this.supportedInterface = supportedInterface;
    }

    /**
     * Each stage runs only when the previous one returned a non-empty list; otherwise an empty
     * list is installed, so calling this again can clear earlier providers.
     */
    public void initializeTimedTextProviders()
    {
        List<IVODTimedTextProvider> providerList = new ArrayList<IVODTimedTextProvider>();

        List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
        if (availableProviders != null && !availableProviders.isEmpty())
        {
            List<IVODTimedTextProvider> typedProviders = findProvidersThatSupportInterface(availableProviders);
            if (typedProviders != null && !typedProviders.isEmpty())
            {
                providerList = narrowAndOrderProviders(typedProviders);
            }
        }

        setTimedTextProviders(providerList);
    }

    /**
     * Reads the provider id list from the application instance and looks up each non-blank,
     * trimmed id in the virtual host's timed-text configuration. Ids with no definition, ids the
     * subclass rejects, and ids for which the factory returns null are skipped. An exception stops
     * the scan and is logged as a warning, but the providers created so far are still returned.
     */
    protected List<IVODTimedTextProvider> findAvailableProviders()
    {
        List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
        try {
        	String listStr = null;
        	// With no context or application instance the list stays null, and an empty result is
        	// returned.
        	if (ctx != null && ctx.appInstance != null)
        		listStr = ctx.appInstance.getVODTimedTextProviderList();

            if (listStr != null && listStr.length() > 0)
            {
                IVHost vhost = ctx.appInstance.getVHost();
                if (vhost != null)
                {
                    TimedTextProviderConfiguration timedTextConfig = vhost.getTimedTextProviderConfig();

                    listStr = listStr.replace("", "").replace("", "");
                    // Each piece produced by the split is trimmed below, so spaces around ids are
                    // tolerated and empty pieces are ignored.
                    String[] keys = listStr.split(Base64.lastIndexOf(11 + 87, ""));
                    for (int i = 0; i < keys.length; i++)
                    {
                        String id = keys[i].trim();
                        if (id.length() > 0)
                        {
                            VODTimedTextProviderItem providerDef = timedTextConfig.getVODTimedTextProviderDef(id);
                            if (providerDef != null && shouldCreateTimedTextProvider(id,providerDef))
                            {
                                IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(mediaReader,ctx,providerDef);
                                if (provider != null)
                                    providers.add(provider);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -29 - 40), ex);
		}

        // Logs either that nothing was found or the names of the providers found, together with
        // the stream context.
        if (debugProviderDetermination)
        {
            if (providers.isEmpty())
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-17 - -6, ""),Base64.lastIndexOf(30 + 78, ""),getContext()));
            else
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",46 - 4), Base64.lastIndexOf(63 + 71, ""),getContext(), describeProviders(providers)));
        }
        return providers;
    }

    protected String getContext()
    {
        // get the contextStr of the underlying stream
        String contextStr = "";
        // Returns an empty string when there is no context or stream, so log formatting never
        // receives null.
        if (ctx != null && ctx.stream != null)
            contextStr = ctx.stream.getContextStr();
        return contextStr;
    }

    /**
     * Keeps, in input order, each provider whose supportsInterface accepts supportedInterface.
     */
    protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> availableProviders)
    {
        List<IVODTimedTextProvider> typeSupportingProviders = new ArrayList<IVODTimedTextProvider>();
        for (IVODTimedTextProvider provider : availableProviders)
        {
            if (provider.supportsInterface(supportedInterface))
                typeSupportingProviders.add(provider);
        }

        if (debugProviderDetermination)
        {
            if (typeSupportingProviders.isEmpty())
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(19 * 41, ""),JSON.regionMatches("",-10 - 51),getContext(),supportedInterface.getName()));
            else
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",17 * 61),JSON.regionMatches("", 1156/189),getContext(),supportedInterface.getName(),describeProviders(typeSupportingProviders)));
        }

        return typeSupportingProviders;
    }
    
    protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providersThatGiveTimedText){

		// keep only the providers that actually have timed text, so that all remaining providers are valid for language matching
    	List<IVODTimedTextProvider> narrowedProviders = new ArrayList<IVODTimedTextProvider>();
	    // The input order is kept; the only filter is canProvideTimedText.
	    for (IVODTimedTextProvider provider : providersThatGiveTimedText)
	    {
	    	if (provider.canProvideTimedText())
	    		narrowedProviders.add(provider);
	    }
	    if (debugProviderDetermination)
        {
        	if (narrowedProviders.isEmpty())
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 59 * 43),Base64.lastIndexOf(53 * 29, ""),getContext()));
        	else
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",-35 - -59), JSON.regionMatches("", 90+73),getContext(),describeProviders(narrowedProviders)));
        }
	    
	    return narrowedProviders;
    }
    
    /**
     * Subclass hook called for each configured id before its provider is built; returning false
     * skips that id without creating anything.
     */
    protected abstract boolean shouldCreateTimedTextProvider(String id, VODTimedTextProviderItem providerDef);

    /**
     * Asks each provider to build its timed-text index; a failure in one provider is logged as an
     * error with its message, and the loop continues with the rest.
     */
    public void indexTimedText()
    {
        synchronized(providers)
        {
            if (providers == null || providers.isEmpty())
                return;
            for (IVODTimedTextProvider provider : providers)
            {
                try
                {
                    provider.indexTimedText();
                } catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-7 - 43, ""),Base64.lastIndexOf(23 * 23, ""),getContext(),ex.getMessage()), ex);
                }
            }
        }
    }
    
    /**
     * Copies the given list into a fresh ArrayList, so later changes to the caller's list do not
     * reach the delegate; a null argument makes addAll throw.
     */
    public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
    {
        this.providers = new ArrayList<IVODTimedTextProvider>();
        this.providers.addAll(providers);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
    {
        return providers;
    }

    /**
     * Matches on runtime type with Class.isInstance, so subclasses and implementors of
     * providerType are included; the result keeps provider order.
     */
    public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerType)
    {
        List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
        synchronized(this.providers)
        {
            for (IVODTimedTextProvider provider : this.providers)
            {
                if (providerType.isInstance(provider))
                    providers.add(provider);
            }
        }

        return providers;
    }

    /**
     * Like the type filter, but also requires supportsLanguage; selectProvidersByLanguage passes a
     * language id here.
     */
    public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerType, String id)
    {
        List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
        synchronized(this.providers)
        {
            for (IVODTimedTextProvider provider : this.providers)
            {
                if (providerType.isInstance(provider) && provider.supportsLanguage(id))
                    providers.add(provider);
            }
        }

        return providers;
    }

    /**
     * Returns a map from language id to provider, chosen from the request's language ids, else
     * from the default languages if they are set, else from each provider's first supported
     * language. The map is empty when no provider of the requested type exists.
     */
    public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> providerType)
    {
        Map<String, IVODTimedTextProvider> mappedProviders = new LinkedHashMap<String, IVODTimedTextProvider>();
        List<IVODTimedTextProvider> providerItems;

        providerItems = getTimedTextProviders(providerType);

        if (providerItems == null || providerItems.isEmpty())
        {
            if (debugLanguageSelection)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(693/114, ""),JSON.regionMatches("",125-84), getContext()));
            return mappedProviders;
        } else if (debugLanguageSelection)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(767 / 134, ""),JSON.regionMatches("", 18 - 41), getContext(), describeProviders(providerItems)));
        }

        // Language ids in the request take priority over the configured defaults.
        if(request != null && !CollectionUtils.isEmpty(request.getLanguageIDs()))
        {
            List<String> requestedLanguages = request.getLanguageIDs();
            if (debugLanguageSelection)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 5 * 5), Base64.lastIndexOf(3 * 25, ""),getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));

            // return the providers mapped to 1 to n caption languages
            return selectProvidersByLanguage(requestedLanguages,providerType);
        }
        else if(!"".equals(captionDefaultLanguages))
        {
            // The parsed default ids go through the same per-language selection as the ids in a
            // request.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
            {
                // return the providers mapped to 1 to n caption languages
                List<String> defaultLanguages = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
                if (debugLanguageSelection)
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(6 - -56, ""),JSON.regionMatches("",1013 / 165), getContext(),captionDefaultLanguages,StringUtils.toStringList(defaultLanguages)));
                return selectProvidersByLanguage(defaultLanguages,providerType);
            }
        }
        else
        {
        	if (debugLanguageSelection)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 708/197), JSON.regionMatches("",29 * 39), getContext(), captionDefaultLanguages));
        	
            // Each provider offers only its first supported language. For example, providers A
            // [en, fr], B [en] and C [de] with a cap of 2 give en to A, skip B because en is
            // taken, give de to C, and then stop.
            for (IVODTimedTextProvider provider: providerItems)
            {
                List<String> languages = provider.getSupportedLanguageIDs();
                if (languages == null || languages.isEmpty())
                {
                    if (debugLanguageSelection)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-56 - -6, ""),JSON.regionMatches("", 641 / 169),getContext(),provider.getName()));
                    continue;
                }else{
                	if (debugLanguageSelection)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(61 * 27, ""),Base64.lastIndexOf(252/14, ""), getContext(), provider.getName(), StringUtils.toStringList(languages)));
                }

                String language = languages.get(0);
                // The first provider to claim a language keeps it.
                if (mappedProviders.containsKey(language))
                {
                    if (debugLanguageSelection)
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(729 / 228, ""),JSON.regionMatches("",13 - -21), getContext(), language, provider.getName()));
                    continue;
                }

                mappedProviders.put(language, provider);
                if (debugLanguageSelection)
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",548 / 178),JSON.regionMatches("",55 - -52), getContext(), language, provider.getName()));

                // Stops once the map holds maximumLanguagesSupported entries.
                if (mappedProviders.size() < maximumLanguagesSupported)
                    continue;

                if (debugLanguageSelection)
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 684 / 114),JSON.regionMatches("",92 + 116), getContext()));
                break;
            }
        }

        return mappedProviders;
    }

    /**
     * Takes the languages in request order and maps each one to the first provider of the type
     * that supports it. Unsupported and repeated ids are skipped, and the loop stops when the cap
     * is reached. The TreeMap returns entries sorted by language id, so a request of [fr, en] with
     * a cap of 2 yields en before fr.
     */
    private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languages, Class<?> providerType)
	{
		Map<String, IVODTimedTextProvider> mappedProviders = new TreeMap<String, IVODTimedTextProvider>();
		for(String language : languages){
			List<IVODTimedTextProvider> supportedProviders = getVODTimedTextProviders(providerType, language);
			if (supportedProviders == null || supportedProviders.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",100 - 72),Base64.lastIndexOf(512/148, ""), getContext(),language));
				continue;
			}
			
			if(mappedProviders.containsKey(language)){
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-1 - 38, ""), JSON.regionMatches("",289 / 54), getContext(), language));
				continue;
			}

			// Only the first supporting provider is used, because the body breaks after one put.
			for (IVODTimedTextProvider provider: supportedProviders){
				mappedProviders.put(language, provider);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",3 + 52),JSON.regionMatches("", 25 * 33), getContext(), language, provider.getName()));
				break;
			}

			// The cap is checked only after a language has been mapped; skipped languages do not
			// count toward it.
			if (mappedProviders.size() < maximumLanguagesSupported)
				continue;

			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(43 * 53, ""),Base64.lastIndexOf(39 * 7, ""), getContext()));
			break;
		}
		
		return mappedProviders;
	}

    /**
     * Returns fixed text for a null or empty list; otherwise returns the provider names, in list
     * order, joined by StringUtils.toStringList.
     */
    private final String describeProviders(List<IVODTimedTextProvider> providers)
    {
        String[] names;
        if (providers == null)
            return JSON.regionMatches("",21 + 103);
        else if (providers.size() == 0)
            return JSON.regionMatches("",-59 - 32);
        else
        {
            names = new String[providers.size()];
            for (int i = 0; i < providers.size(); i++)
                names[i] = providers.get(i).getName();
        }

        return ""+StringUtils.toStringList(names)+"";
    }
}
