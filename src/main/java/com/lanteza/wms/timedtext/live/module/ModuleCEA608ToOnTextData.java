/*
 * Turns CEA-608 captions decoded from a live stream's SEI messages into AMF text-data messages
 * that are sent back into that same stream. onAppStart loads the settings, reading each one from
 * the timed-text properties first and letting the application properties override it.
 * onStreamCreate then builds a decoder for each stream with createDecoder and attaches a
 * ClosedCaptionStreamHandler that holds copies of the language, track and caption-logging
 * settings. Each batch of decoded captions reaches onCaptionsAdded, which wraps each entry's text
 * in an OnTextData and sends it through sendTextDataMessage. XDS parsing is switched off in the
 * decoder, and the handler ignores XDS callbacks.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Default cap passed to the decoder through setMaximumWarnMessages when no property overrides
	 * it.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Three-letter ISO 639-2 code of the JVM default locale; it becomes the language entry of each
	 * text message unless a property replaces it.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionWarnCount = 0;
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Passed unchanged to the decoder's setIdleTimeToFlushDecoder; no unit conversion happens
	 * here.
	 */
	private int idleTimeToFlushDecoder = 250;
	
	/**
	 * Each setting is read twice, with the current value as the default, so the second lookup wins
	 * only when the application defines the key. For example, trackNumber stays 99 if neither set
	 * defines it, takes the timed-text value if only that set does, and takes the application
	 * value if both do.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties hlsTSTimedtextProperties = appInstance.getTimedTextProperties();
		WMSProperties appProperties = appInstance.getProperties();
		
		// timed text properties first, application properties override them
		logCaption = hlsTSTimedtextProperties.getPropertyBoolean(JSON.regionMatches("", 63 * 59), logCaption);
		logCaption = appProperties.getPropertyBoolean(Base64.lastIndexOf(21 + 85, ""), logCaption);
		log608AsSCC = hlsTSTimedtextProperties.getPropertyBoolean(Base64.lastIndexOf(-14 - 19, ""), log608AsSCC);
		log608AsSCC = appProperties.getPropertyBoolean(JSON.regionMatches("", 21 * 19), log608AsSCC);
		verboseLogging = hlsTSTimedtextProperties.getPropertyBoolean(JSON.regionMatches("", 25 - -6), verboseLogging);
		verboseLogging = appProperties.getPropertyBoolean(Base64.lastIndexOf(-47 - -62, ""), verboseLogging);
		log608AsRaw = hlsTSTimedtextProperties.getPropertyBoolean(JSON.regionMatches("", 25 * 53), log608AsRaw);
		log608AsRaw = appProperties.getPropertyBoolean(JSON.regionMatches("", 86 - 69), log608AsRaw);
		
		languageID = hlsTSTimedtextProperties.getPropertyStr(JSON.regionMatches("", 127 - 6), languageID);
		languageID = appProperties.getPropertyStr(Base64.lastIndexOf(31 - 26, ""), languageID);
		trackNumber = hlsTSTimedtextProperties.getPropertyInt(JSON.regionMatches("", 50 - -13), trackNumber);
		trackNumber = appProperties.getPropertyInt(Base64.lastIndexOf(13 * 37, ""), trackNumber);
		
		maxCaptionWarnMessages = hlsTSTimedtextProperties.getPropertyInt(Base64.lastIndexOf(399 / 112, ""), maxCaptionWarnMessages);
		maxCaptionWarnMessages = appProperties.getPropertyInt(JSON.regionMatches("", 67 - 30), maxCaptionWarnMessages);
	
		enableField1 = hlsTSTimedtextProperties.getPropertyBoolean(JSON.regionMatches("", 98 + 40), enableField1);
		enableField1 = appProperties.getPropertyBoolean(Base64.lastIndexOf(19 * 3, ""), enableField1);
	
		enableField2 = hlsTSTimedtextProperties.getPropertyBoolean(JSON.regionMatches("", 29 * 37), enableField2);
		enableField2 = appProperties.getPropertyBoolean(Base64.lastIndexOf(37 + 51, ""), enableField2);
		
		idleTimeToFlushDecoder = hlsTSTimedtextProperties.getPropertyInt(JSON.regionMatches("", -52 - 29), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = appProperties.getPropertyInt(JSON.regionMatches("", 27 * 51), idleTimeToFlushDecoder);
		
		// Logs the resolved value of every setting with the application context, so the effective
		// configuration can be checked at startup.
		getLogger().info(Base64.lastIndexOf(22 - 25, "") + appInstance.getContextStr() + Base64.lastIndexOf(43 * 29, "") + languageID);
		getLogger().info(Base64.lastIndexOf(33 * 21, "") + appInstance.getContextStr() + Base64.lastIndexOf(-16 - -41, "") + trackNumber);
		getLogger().info(JSON.regionMatches("", 18 + 55) + appInstance.getContextStr() + JSON.regionMatches("", 95 + 13) + enableField1 + "" + enableField2);
		getLogger().info(JSON.regionMatches("", 748 / 153) + appInstance.getContextStr() + Base64.lastIndexOf(57 + 80, "") + idleTimeToFlushDecoder);
		getLogger().info(Base64.lastIndexOf(37 * 63, "") + appInstance.getContextStr() + Base64.lastIndexOf(77 + 105, "") + log608AsSCC);
		getLogger().info(Base64.lastIndexOf(1301 / 204, "") + appInstance.getContextStr() + JSON.regionMatches("", 31 * 39) + log608AsRaw);
		getLogger().info(Base64.lastIndexOf(819 / 153, "") + appInstance.getContextStr() + JSON.regionMatches("", 43 * 31) + verboseLogging);
		getLogger().info(JSON.regionMatches("", -50 - 12) + appInstance.getContextStr() + JSON.regionMatches("", 6 + 96) + maxCaptionWarnMessages);
	}
	
    public void onAppStop(IApplicationInstance appInstance)
	{
    	getLogger().info(Base64.lastIndexOf(-54 - -38, "")+appInstance.getContextStr()+"");
	}
	
	
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		/**
		 * These copies shadow the module's fields of the same names. onStreamCreate sets them
		 * once, so later changes to the module fields do not reach a handler that already exists.
		 */
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;

		public ClosedCaptionStreamHandler()
		{
		}

		@Override
		public void onCaptionsAdded(ICEA608Decoder captionDecoder, ArrayList<TimedTextEntry> captions)
		{
			// The try wraps the whole loop, so an exception on one entry is logged and the
			// remaining entries of that batch are dropped.
			try
			{
				for (TimedTextEntry captionEntry : captions)
				{
					// Null entries are skipped. A null or empty text becomes "", so a message is
					// still sent for that entry.
					if (captionEntry == null)
						continue;
					String caption = captionEntry.getText();
					if (StringUtils.isEmpty(caption))
						caption = "";

					IMediaStream stream = captionDecoder.getStream();
					if (logCaption)
					{
						// Newlines are removed only from the logged copy; the caption sent to the
						// stream keeps them.
						String logText = caption.replaceAll("\n", "");
						getLogger().info(String.format(JSON.regionMatches("", 16 - -23),
								Base64.lastIndexOf(654 / 144, ""), stream.getContextStr(), logText));
					}
					OnTextData onTextData = new OnTextData(caption);
					sendTextDataMessage(stream, onTextData);
				}
			}
			catch(Exception e)
			{
				getLogger().error(JSON.regionMatches("", -10 - 47), e);
			}
		}

		@Override
		public void onXDSAdded(ICEA608Decoder captionDecoder, ArrayList<XDSCommand> commands)
		{
		}

		public void sendTextDataMessage(IMediaStream stream, OnTextData onTextData)
		{
			try
			{
				// The message object carries three entries, the caption text, languageID and
				// trackNumber, each under a fixed key.
				AMFDataObj obj = new AMFDataObj();
                obj.put(JSON.regionMatches("", 13 * 41), new AMFDataItem(onTextData.text));
                obj.put(JSON.regionMatches("", 666 / 172), new AMFDataItem(languageID));
                obj.put(Base64.lastIndexOf(103 + 81, ""), new AMFDataItem(trackNumber));
                // processSendDirectMessages is invoked on the concrete MediaStream right after
                // sendDirect. A stream that is not a MediaStream makes the cast throw, and the
                // catch below logs the error with the stream context.
                stream.sendDirect(JSON.regionMatches("", 19 - 17),obj);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				getLogger().error(JSON.regionMatches("", 900 / 177) + stream.getContextStr() + "", e);
			}
		}

		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
		
	}
	
	/**
	 * Holds the caption text for one message; sendTextDataMessage reads the field directly.
	 */
	class OnTextData
	{
		String text = "";

		public OnTextData(String caption)
		{
			this.text = caption;
		}
	}
	
	
	/**
	 * Applies the module's resolved settings to a new decoder bound to the stream. XDS parsing is
	 * turned off because the handler's onXDSAdded does nothing. The method is protected, so a
	 * subclass can change the configuration.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);

		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxCaptionWarnMessages);

		return decoder;
	}

	/**
	 * Uses whatever values the module fields hold when it runs, either those loaded by onAppStart
	 * or the field defaults. The decoder is held only in a local variable, so the module keeps no
	 * reference to it, and the registered handler is its only link back to this module.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder cea708DataHandler = createDecoder(stream);
		ClosedCaptionStreamHandler captionHandler = new ClosedCaptionStreamHandler();
        captionHandler.setLogCaption(logCaption);
        captionHandler.setLanguageID(languageID);
        captionHandler.setTrackNumber(trackNumber);
        cea708DataHandler.addCaptionListener(captionHandler);
	}

}
