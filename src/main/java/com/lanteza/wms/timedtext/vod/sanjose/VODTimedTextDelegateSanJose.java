/*
 * Sets up a video-on-demand timed-text delegate that works only with AMF timed-text providers and
 * picks at most one language. init calls the base initialization and then, if an application
 * instance is available, takes default caption languages and two debug flags from its timed-text
 * properties. Providers are initialized only after that. The provider-creation check always says
 * yes.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> selfClass = VODTimedTextDelegateSanJose.class;

    public VODTimedTextDelegateSanJose() {
    	supportedInterface = ITimedTextProviderAMF.class;
    	
    	maximumLanguagesSupported = 1;  // limited to 1 language
    }

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> controllingDelegate)
	{
		super.init(mediaReader, ctx, controllingDelegate);
	
		// A null context or missing application instance skips the property overrides, leaving the
		// values set by super.init and the constructor.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProps = ctx.appInstance.getTimedTextProperties();

			// The same field is assigned twice from two keys, and each lookup defaults to the
			// current value. The later key overrides the earlier one, which overrides the existing
			// value, and a missing key changes nothing.
			captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.regionMatches("", 59 + 122), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.lastIndexOf(45 * 61, ""), captionDefaultLanguages);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(23 * 17, ""),debugLanguageSelection);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(146 / 47, ""),debugLanguageSelection);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(-43 - -21, ""),debugProviderDetermination);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 56 + 79),debugProviderDetermination);
		}
		
		// Provider setup must follow the property reads, because it depends on
		// captionDefaultLanguages and the debug flags just set.
		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String fileName, VODTimedTextProviderItem checkItem)
	{
		// Always true, so every file name and item passed in leads to a provider.
		boolean ret = true;
		return ret;
	}
}
