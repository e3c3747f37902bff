/*
 * Sets up a video-on-demand timed-text delegate that accepts only AMF timed-text providers and
 * limits selection to one language. init runs the base initialization first. When the context
 * carries an application instance, it then replaces the default caption languages and two debug
 * flags with values from that instance's timed-text properties. It builds the providers last.
 * Every candidate file is accepted for provider creation.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	
    private static final Class<VODTimedTextDelegateRtmp> selfClass = VODTimedTextDelegateRtmp.class;

    public VODTimedTextDelegateRtmp() {
    	supportedInterface = ITimedTextProviderAMF.class;
    	
    	maximumLanguagesSupported = 1;  // limited to 1 language
    }

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> controllingDelegate)
	{
		super.init(mediaReader, ctx, controllingDelegate);
		
		// With no context or application instance, the fields keep the values they had after
		// super.init.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProps = ctx.appInstance.getTimedTextProperties();

			// Each setting is looked up under two keys in turn, and the second lookup takes the
			// first result as its default. A value under the second key therefore wins, then one
			// under the first key, then the current field value.
			captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.lastIndexOf(741 / 134, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.regionMatches("", 35 * 55), captionDefaultLanguages);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(JSON.regionMatches("", -36 + 118),debugLanguageSelection);
			debugLanguageSelection = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 34 + 20),debugLanguageSelection);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 870 / 199),debugProviderDetermination);
			debugProviderDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(25 * 37, ""),debugProviderDetermination);
		}
		
		// This runs after the property reads so that providers are built with the languages and
		// debug flags loaded above.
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
		// No check on the file name or item is made here, so every candidate gets a provider.
		boolean ret = true;
		return ret;
	}
}
