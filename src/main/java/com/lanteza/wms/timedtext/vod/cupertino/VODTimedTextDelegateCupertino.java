/*
 * Configures a video-on-demand timed-text delegate for the CEA-608 provider interface with at most
 * one language. Its init runs the base setup, then applies caption-language and debug settings
 * from the application's timed-text properties, and finally initializes the providers, accepting
 * each one.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate{

	private static final Class<VODTimedTextDelegateCupertino> loggerClass = VODTimedTextDelegateCupertino.class;

	public VODTimedTextDelegateCupertino()
	{
		this.supportedInterface = ITimedTextProviderCEA608.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader reader, TimedTextMediaReaderContext ctx, Class<?> timedTextSourceInterface)
	{
		super.init(reader, ctx, timedTextSourceInterface);

		// Without a context or application instance the defaults stay as they are, but providers
		// are still initialized.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();			
			// Each setting is read under two keys, and the second read uses the first result as
			// its default. A value under the second key wins, and an absent key keeps the earlier
			// value.
			captionDefaultLanguages = props.getPropertyStr(Base64.lastIndexOf(7 * 59, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(JSON.regionMatches("", 44 - 16), captionDefaultLanguages);

			debugLanguageSelection = props.getPropertyBoolean(Base64.lastIndexOf(12 - -41, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.lastIndexOf(3 * 37, ""), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(Base64.lastIndexOf(-44 - 25, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.lastIndexOf(19 + 112, ""), debugProviderDetermination);
		}
			
		// Runs last, after the property overrides are applied.
		this.initializeTimedTextProviders();
	}
		
	@Override
	protected boolean shouldCreateTimedTextProvider(String timedTextProviderClassname, VODTimedTextProviderItem timedTextProviderItem) {
		// No filtering happens here, so every provider class name and item passed in is created.
		return true;
	}

}
