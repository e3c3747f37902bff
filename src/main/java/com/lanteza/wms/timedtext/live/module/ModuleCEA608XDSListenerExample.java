/*
 * Attaches a CEA-608 decoder to each new live stream with field 2 and XDS parsing switched on,
 * then logs every decoded XDS command through an XDSListener while ignoring caption text.
 * onAppStart reads three logging switches from the application properties only, and onStreamCreate
 * passes them to each decoder. For each command, logCommand chooses a formatter by the masked
 * command code: raw payload bytes, program-type names, or each byte formatted in turn.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parses incoming CEA-608 SEI messages with XDS parsing enabled and logs each XDS command
 * received through the caption listener callback.
 */
public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * A new instance is registered with each stream's decoder; only onXDSAdded produces output,
	 * one log line per command in arrival order.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean verboseLogging = false;
		private boolean log608AsSCC = false;
		private boolean log608AsRaw = false;

		private int maxWarnMessages = 20;

		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleFlushTime =  250;
		private long lastCommandTime =  -1;

		
		@Override
		public void onCaptionsAdded(ICEA608Decoder captionDecoder, ArrayList<TimedTextEntry> captions)
		{
			// we're not doing anything with captions in this example
		}
		
		@Override
		public void onXDSAdded(ICEA608Decoder captionDecoder, ArrayList<XDSCommand> commands)
		{
			for (XDSCommand cmd : commands)
			{
				logCommand(cmd);
			}
			
		}
		
		private final void logCommand(XDSCommand cmd)
		{
			String result =  cmd.toString();
			
			// Masking with 0x7f7f clears bit 7 of both bytes of the command code before matching,
			// so codes that differ only in those bits reach the same case; for example, 0x8183 &
			// 0x7f7f = 0x0103 = 259.
			switch(cmd.getCommand() & 0x7f7f)
			{

			// values logged as raw bytes
			case 259:
			case 272:
			case 273:
			case 274:
			case 275:
			case 276:
			case 277:
			case 278:
			case 279:
			case 771:
			case 784:
			case 785:
			case 786:
			case 787:
			case 788:
			case 789:
			case 790:
			case 791:
			case 1281:
			case 1282:
			case 2306:
			{
				result = describeBinaryCommand(cmd);
				break;
			}
				
			// program type values
			case 260:
			case 772:
			{
 				result = describeProgramTypeCommand(cmd);
				break;
			}

			// be naive and just print the bytes out as characters
			default:
				// Any code not listed above, including unknown ones, falls through to the per-byte
				// formatter.
				result = describeByteCommand(cmd);
			}
			
			// The describe methods receive the unmasked command, so the name lookup in
			// CEA608XDSUtils sees the original code while only the case choice uses the masked
			// one.
			WMSLoggerFactory.getLogger(null).info(result);
			
		}
		
		/**
		 * Starts from the command name and appends the payload as returned by getBytesAsString
		 * between fixed text pieces.
		 */
		private final String describeBinaryCommand(XDSCommand cmd)
		{
			String result = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			result += Base64.lastIndexOf(68 + 70, "") + cmd.getBytesAsString() + "";
			return result; 
		}
		
		private final String describeByteCommand(XDSCommand cmd)
		{
			String result = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());

			ArrayList<Byte> valBytes = cmd.getBytes();
			// An empty payload returns right away with a fixed suffix, skipping both the separator
			// and the loop.
			if(valBytes.isEmpty())
				return result + Base64.lastIndexOf(-22 - -1, "");
				
			
			result += Base64.lastIndexOf(59 * 23, "");
			for(Byte valByte : valBytes)
			{
				// Each pass formats the whole string built so far together with one more byte, so
				// the output grows by one formatted byte per element, in payload order.
				result = String.format(JSON.regionMatches("", 45 - 10), result, valByte);
			}
			
			return result + "";
		}
		
		private final String describeProgramTypeCommand(XDSCommand cmd)
		{
			String result = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			
			ArrayList<Byte> valBytes = cmd.getBytes();
			if(valBytes.isEmpty())
				return result + JSON.regionMatches("", 21 - 51);
				
			
			result += JSON.regionMatches("", 12 - -46);
			for(Byte valByte : valBytes)
			{
				// Each payload byte is cast to short and looked up as a program type, and the
				// names are appended one per byte in payload order.
				String type = CEA608XDSUtils.getProgamTypeAsString((short) valByte.byteValue());
				result = String.format(JSON.regionMatches("", 43 * 13), result, type);
			}
			
			return result + "";
		}
		
		
		
	}
	
	
	private IApplicationInstance appInstance = null;
	/**
	 * These switches come only from the application properties in onAppStart; the timed-text
	 * properties are not consulted here.
	 */
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties appProperties = appInstance.getProperties();
		
		log608AsSCC = appProperties.getPropertyBoolean(Base64.lastIndexOf(770 / 112, ""), log608AsSCC);
		verboseLogging = appProperties.getPropertyBoolean(JSON.regionMatches("", 1332 / 221), verboseLogging);
		log608AsRaw = appProperties.getPropertyBoolean(Base64.lastIndexOf(66 - 42, ""), log608AsRaw);
		
		getLogger().info(Base64.lastIndexOf(65 + 80, "") + appInstance.getContextStr() + Base64.lastIndexOf(630 / 154, "") + log608AsSCC);
		getLogger().info(JSON.regionMatches("", 5 + 46) + appInstance.getContextStr() + Base64.lastIndexOf(17 * 51, "") + log608AsRaw);
		getLogger().info(Base64.lastIndexOf(-8 - -31, "") + appInstance.getContextStr() + Base64.lastIndexOf(27 * 11, "") + verboseLogging);
	}
	

    public void onAppStop(IApplicationInstance appInstance)
	{
    	getLogger().info(Base64.lastIndexOf(-38 - -35, "")+appInstance.getContextStr()+"");
	}
	

	/**
	 * Field 1 is not set here, so it keeps the decoder's own default. A new listener is created
	 * for each stream, so streams share no listener state.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder cea708DataHandler = new CEA608LiveSEIMessageDecoder(stream);

		cea708DataHandler.setEnableField2(true);   // XDS data is carried in field 2
		cea708DataHandler.setXDSParsingEnabled(true);
		cea708DataHandler.setLog608AsSCC(log608AsSCC);
		cea708DataHandler.setLog608AsRaw(log608AsRaw);
		cea708DataHandler.setVerboseLogging(verboseLogging);
		
		XDSListener xdshandler = new XDSListener();
        cea708DataHandler.addCaptionListener(xdshandler);
		
	}
	
}
