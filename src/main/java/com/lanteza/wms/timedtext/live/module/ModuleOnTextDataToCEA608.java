/*
 * Turns caption text that arrives as stream data events into CEA-608 pop-on caption commands and
 * inserts them into H.264 video packets as SEI messages. The module reads its settings once at
 * application start. It gives each new stream its own handler with a copy of those settings,
 * registered both as a data callback and as an SEI listener. Text from the callback or from
 * addClosedCaptionText is queued under a lock. On each H.264 packet the text is wrapped into
 * lines, encoded into a command set and sent a slice per non-B frame, and an erase follows after
 * an idle period.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * One encoded caption: each short packs two CEA-608 bytes, with the first byte in the high
	 * half. cpos is the index of the next command still to be sent, and isEmpty is true once cpos
	 * reaches the array end.
	 */
	class CCCommandSet
	{
		public short ccCommands[] = null;
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}

	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		/**
		 * pendingText and commandSets are shared between the data callback path and the video
		 * path, and are touched only while holding lock.
		 */
		private List<CCTextBlock> pendingText = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * -1 means no erase timer is running; otherwise it holds the wall-clock time at which the
		 * last command set finished.
		 */
		private long idleSinceMillis = -1;
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		/**
		 * At most this many commands go into one SEI message; 31 is the largest count the five low
		 * bits of the count byte in buildSeiMessage can hold.
		 */
		private int commandsPerFrame = 31;
		private int seiPayloadType = 4;
		private int channel = 0;
		/**
		 * 32 matches the CEA-608 row width in characters; there is no setter, so every handler
		 * wraps at this width.
		 */
		private int maxLineLength = 32;
		private int color = 0;
		private String characterSet = JSON.regionMatches("", 160 / 33);
		private boolean logTranscodeNotice = true;
		
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{

			// Transcoded renditions are skipped unless enabled, and the notice is logged only for
			// the first skipped event of this handler.
			if (stream.isTranscodeResult() && !includeTranscodeResults)
			{
				if (logTranscodeNotice)
				{
					getLogger().info(JSON.regionMatches("", -32 - 61) + stream.getContextStr() + Base64.lastIndexOf(636 / 119, ""));
					logTranscodeNotice = false;
				}
				return;
			}
			
			CCTextBlock textObj = null;
			String text = extractText(params);
			if (text != null)
				textObj = new CCTextBlock(text);
			if (textObj != null)
			{
				if (logCaptionText)
					getLogger().info(JSON.regionMatches("", -64 - 35) + stream.getContextStr() + JSON.regionMatches("", 5 * 27) + textObj.text);
				// Text is only queued here; it is encoded on the next H.264 packet on the video
				// path.
				synchronized(lock)
				{
					pendingText.add(textObj);
				}
			}
		}

		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
		{
			CEACaptionConversionContext ceaConversionContext = getCEACaptionContext(stream);
			
			// FLV codec id 7 is AVC, so for any other codec the queued text is discarded because
			// it could not be inserted.
			if (FLVUtils.getVideoCodec(packet) != 7)
			{
				synchronized(lock)
				{
					pendingText.clear();
				}
				return;
			}
			
			if (removeCaptionsFromSei)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			
			List<CCTextBlock> textList = null;
			// The queue is copied and cleared under the lock so that the encoding below runs
			// without holding it.
			synchronized(lock)
			{
				if (pendingText.size() > 0)
				{
					textList = new ArrayList<CCTextBlock>();
					textList.addAll(pendingText);
					pendingText.clear();
				}
			}
			if (textList != null)
			{
				for(CCTextBlock textObj : textList)
				{
					CCCommandSet ccs = buildCommandSet(ceaConversionContext, breakText(textObj.text), characterSet, channel);
					if (ccs == null)
						break;
					synchronized(lock)
					{
						commandSets.add(ccs);
					}
				}
			}
			
			// Only the head set is sent, so captions go out in arrival order, one at a time.
			CCCommandSet commandSet = null;
			synchronized(lock)
			{
				if (commandSets.size() > 0)
					commandSet = commandSets.get(0);
			}
			
			long curTime = System.currentTimeMillis();
			
			if (commandSet != null)
			{
				// B frames get no caption data
				if (getFrameType(stream, packet) != 3)
				{
					idleSinceMillis = -1;
					
					// send only portion of the command set per sei message
					int commandCount = commandSet.ccCommands.length - commandSet.cpos;
					if (commandCount > commandsPerFrame)
						commandCount = commandsPerFrame;
					
					byte seiMessageData[] = buildSeiMessage(commandSet.ccCommands, commandSet.cpos, commandCount);
					if (seiMessageData != null)
					{
						// cpos advances only after a message was built, so no commands are
						// skipped.
						commandSet.cpos += commandCount;
						
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiMessageData,0,seiMessageData.length));
					}
	
				}

				// if we've exported all of the commands remove it from the list and check if list is empty
				if (commandSet.isEmpty())
				{
					// The idle timer starts only when the last queued set finishes, so the erase
					// waits maxDisplayTime after the final caption.
					synchronized(lock)
					{
						commandSets.remove(commandSet);
						if (commandSets.size() <= 0)
							idleSinceMillis = curTime;
					}
				}
			}
			
			// if we don't have any closed captions and we have reached our idle period send an erase command
			if (maxDisplayTime > 0 && idleSinceMillis >= 0 && (curTime - idleSinceMillis) >= maxDisplayTime)
			{
				// Resetting to -1 makes the erase fire once per idle period. With maxDisplayTime
				// 10000 it goes out on the first packet at least 10 seconds after the last set
				// finished, and a value of zero or less disables it.
				idleSinceMillis = -1;
				
				// send erase
				short eraseCommands[] = new short[] {ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel],ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]};
				// The two commands clear the non-displayed and the displayed memory on the
				// configured channel.
				byte seiMessageData[] = buildSeiMessage(eraseCommands, 0, eraseCommands.length);
				if (seiMessageData != null)
				{
					seiMessages.setModified(true);
					seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiMessageData,0,seiMessageData.length));
				}
			}
		}

		/**
		 * Walks from stream to client to virtual host; a null at any step yields a null context,
		 * which is passed on unchanged to the character conversion.
		 */
		private final CEACaptionConversionContext getCEACaptionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;
			IClient client = stream.getClient();
			if (client == null)
				return null;
			IVHost vhost = client.getVHost();
			if (vhost == null)
				return null;
			CEACaptionConversionContext ceaConversionContext = vhost.getCEACaptionConversionContext();
			return ceaConversionContext;
		}
		
		/**
		 * Queues text from outside the stream; unlike onCallback, it always logs the text and
		 * ignores the transcode setting.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock textBlock = new CCTextBlock(text);
			getLogger().info(JSON.regionMatches("", 55 * 9) + textBlock.text);
			synchronized(lock)
			{
				pendingText.add(textBlock);
			}
		}
		
		/**
		 * After the fixed start code the payload is: a 0x03 byte, 0xc0 ORed with the count, 0xff,
		 * then 0xfc and the two parity-applied bytes for each command, and a closing 0xff. The
		 * length is the start code plus 3 + 3 × count + 1, so the two erase commands take the
		 * start code plus 10 bytes.
		 */
		private final byte[] buildSeiMessage(short commandSet[], int start, int count)
		{
			byte[] seiMessageData = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+(count*3)+1];
			
			int pos = 0;
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiMessageData, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			seiMessageData[pos++] = 0x03;
			seiMessageData[pos++] = (byte)(0xc0 | count);
			seiMessageData[pos++] = (byte)0xff;
			
			for(int c=0;c<count;c++)
			{
				seiMessageData[pos++] = (byte)0xfc;
				seiMessageData[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)((commandSet[start+c] >> 8) & 0xff));
				seiMessageData[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)(commandSet[start+c] & 0xff));
				
			}
			
			seiMessageData[pos++] = (byte)0xff;
			
			return seiMessageData;
		}
		
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			// FLV frame type 2 is an inter frame; only these are inspected further, and other
			// types are returned as they are.
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			if (frameType == 2)
			{
				byte[] packetData = videoPacket.getData();
				int packetSize = videoPacket.getSize();

				// Video data begins after the five FLV AVC header bytes, hence the offset of 5 and
				// the size check; the NAL length is looked up once and cached for the handler's
				// lifetime.
				if (packetSize > 5)
				{
					// get the nal unit length from codec packet
					if (nalUnitLength < 0)
						nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());

					frameType = H264Utils.extractFrameType(packetData, 5, packetData.length - 5, nalUnitLength);
				}
			}

			return frameType;
		}
		
		private final int getNalUnitLength(IMediaStream stream, long timecode)
		{
			// Four bytes is the fallback when no usable codec config packet is found for this
			// timecode.
			int nalUnitLength = 4;

			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
			if (videoCodecConfigPacket != null)
			{
				byte[] packetData = videoCodecConfigPacket.getData();
				int packetSize = videoCodecConfigPacket.getSize();

				if (packetData != null && packetSize > 5)
				{
					H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(packetData, 5);
					if (h264CodecConfig != null)
					{
						nalUnitLength = h264CodecConfig.getNALUnitLen();
					}
				}
			}

			return nalUnitLength;
		}
		
		private final String extractText(AMFDataList params)
		{
			// AMF type 3 is an object and 8 an ECMA array; any other second parameter, or fewer
			// than two parameters, yields null and nothing is queued.
			if (params.size() < 2)
				return null;
			
			String text = null;
			
			// text is only read from an object or map parameter
			if (params.getType(1) == 3 || params.getType(1) == 8)
			{
				text = params.getObject(1).getString(JSON.regionMatches("", 30 - -30));
			}
			
			return text;
		}

		
		/**
		 * Splits on HTML line breaks, strips any remaining markup from each piece, then wraps each
		 * piece to maxLineLength, so one caption may become several lines.
		 */
		private final List<String> breakText(String text)
		{
			List<String> textLines = new ArrayList<String>();
			List<String> breakList = TimedTextConversionUtils.breakOnHtmlBreaks(text);
			for(String str : breakList)
			{
				str = TimedTextConversionUtils.removeHtml(str);
				textLines.addAll(wrapText(str, maxLineLength));
			}
			return textLines;
		}
		
		private final List<String> wrapText(String text, int maxLineLen)
		{
			List<String> textLines = new ArrayList<String>();
			
			// Searches back from index maxLineLen for whitespace and splits there, dropping that
			// character; with no whitespace it cuts hard at maxLineLen. For maxLineLen 5, "hello
			// world" becomes "hello" and "world". Empty or blank input still yields one empty
			// line, because the loop body runs once.
			text = text.trim();
			do
			{
				if (text.length() > maxLineLen)
				{
					String str = null;
					boolean spaceFound = false;
					// charAt(maxLineLen) is in range because this branch runs only when the text
					// is longer than maxLineLen.
					for(int c=maxLineLen; c>=0; c--)
					{
						if (Character.isWhitespace(text.charAt(c)))
						{
							spaceFound = true;
							str = text.substring(0,c);
							text = text.substring(c+1);
							break;
						}
					}
					if (!spaceFound)
					{
						str = text.substring(0, maxLineLen);
						text = text.substring(maxLineLen);
					}
					
					textLines.add(str.trim());
				}
				else
				{
					textLines.add(text.trim());
					text = "";
				}
				
				text = text.trim();
				
			} while (text.length() > 0);
			
			return textLines;
			
		}
		
		
		private final byte[] charToCea608(CEACaptionConversionContext ceaConversionContext, String text, int loc, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ceaConversionContext, text, loc, characterSet, channel);
		}
		
		
		/**
		 * Counts bytes per line the same way buildCommandSet packs them. A byte below 32 must
		 * start a pair, so an odd count is first bumped by one, and each line is rounded up to
		 * even. For "A" followed by a character encoded as two bytes starting below 32, the count
		 * goes 1, 2 (pad), 3, 4.
		 */
		private final int countCommandBytes(CEACaptionConversionContext ceaConversionContext, List<String> lines, String characterSet, int channel)
		{
			int totalBytes = 0;
			
			for(String line : lines)
			{
				int lineBytes = 0;
				
				//process each line
				for(int c=0;c<line.length();c++)
				{
					byte charBytes[] = charToCea608(ceaConversionContext, line, c, characterSet, channel);
					for(int b=0;b<charBytes.length;b++)
					{
						if ((charBytes[b]&0xff) < 32) // pad byte as last byte needs to be white space or a char
						{
							if (lineBytes%2 > 0)
								lineBytes++;
						}
						
						lineBytes++;
					}
				}
				
				if (lineBytes%2 > 0)
					lineBytes++;
				
				totalBytes += lineBytes;
			}
			
			
			return totalBytes;

		}
		
		/**
		 * Lays out a pop-on caption in this order: three header commands; then, for each line, a
		 * row preamble, a CONTROLCODES_BAS entry and the text pairs; then EDM and EOC. The array
		 * size 3 + 2 × lines + byteCount / 2 + 2 follows that layout, with byteCount taken from
		 * countCommandBytes.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext ceaConversionContext, List<String> lines, String characterSet, int channel)
		{
			int commandCount = 0;
			
			CCCommandSet commandSet = new CCCommandSet();
			int byteCount = countCommandBytes(ceaConversionContext, lines, characterSet, channel);
			commandSet.ccCommands = new short[3+(lines.size()*2)+byteCount/2+2];
			
			int c=0;
			commandSet.ccCommands[commandCount++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]; // erase non-displayed memory
			commandSet.ccCommands[commandCount++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]; // select pop-on style
			// This header preamble uses the row-0 table entry, since c is still 0 here.
			commandSet.ccCommands[commandCount++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][c] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][c]);
			
			// Lines are placed at the bottom: two lines start at row 13 and use rows 13 and 14,
			// while more than 15 lines start at row 0 and only the first 15 are written.
			int line=15-lines.size();
			if (line < 0)
				line = 0;
			
			for(int l=0;l<Math.min(lines.size(),15);l++)
			{
				commandSet.ccCommands[commandCount++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][line+l] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][line+l]);
				commandSet.ccCommands[commandCount++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
				
				String lineText = lines.get(l);
				int lineByteCount = 0;
				for(c=0;c<lineText.length();c++)
				{
					byte charBytes[] = charToCea608(ceaConversionContext, lineText, c, characterSet, channel);
					for(int b=0;b<charBytes.length;b++)
					{
						if ((charBytes[b]&0xff) < 32) // pad byte as last byte needs to be white space or a char
						{
							if (lineByteCount%2 > 0)
							{
								commandSet.ccCommands[commandCount] |= 0x80;
								lineByteCount++;
								commandCount++;
							}
						}

						// At an even position the byte goes into the high half of a new command;
						// at an odd position it is ORed into the low half, which completes the
						// command.
						if (lineByteCount%2 <= 0)
						{
							commandSet.ccCommands[commandCount] = (short)charBytes[b];
							lineByteCount++;
							commandSet.ccCommands[commandCount] <<= 8;
						}
						else
						{
							commandSet.ccCommands[commandCount] |= charBytes[b];
							lineByteCount++;
							commandCount++;
						}
					}
				}
				
				if (lineByteCount%2 > 0)
				{
					commandSet.ccCommands[commandCount] |= 0x80; // make sure byte is erased
					commandCount++;
				}

			}
			
			commandSet.ccCommands[commandCount++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			commandSet.ccCommands[commandCount++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			
			return commandSet;
		}
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}
		

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}
		
		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}
		
		public void setChannel(int channel)
		{
			this.channel = channel;
		}
		
		public int getColor()
		{
			return color;
		}
		
		public void setColor(int color)
		{
			this.color = color;
		}
		
		public String getCharacterSet()
		{
			return characterSet;
		}
		
		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}

	}

	public static final int DEFAULT_MAXDISPLAYTIME = 10 * 1000; // 10 seconds
	
	private IApplicationInstance application = null;
	/**
	 * These module-level values are copied into each handler at stream creation, so later changes
	 * do not reach existing handlers.
	 */
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = Base64.lastIndexOf(1406 / 205, "");
	private boolean logCaptionText = false;
	private boolean includeTranscodeResults = false;
	private boolean removeCaptionsFromSei = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		application = appInstance;

		WMSProperties ttProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each setting is read from the timed-text properties first and then from the application
		// properties, so an application value overrides a timed-text one.
		maxDisplayTime = ttProps.getPropertyInt(JSON.regionMatches("", 471 / 139), maxDisplayTime);
		maxDisplayTime = appProps.getPropertyInt(JSON.regionMatches("", -58 - -31),maxDisplayTime);

		commandsPerFrame = ttProps.getPropertyInt(JSON.regionMatches("", 3 * 41), commandsPerFrame);
		commandsPerFrame = appProps.getPropertyInt(JSON.regionMatches("", 27 - -46),commandsPerFrame);
		
		channel = ttProps.getPropertyInt(Base64.lastIndexOf(47 * 3, ""), channel);
		channel = appProps.getPropertyInt(JSON.regionMatches("", 814 / 166),channel);

		color = ttProps.getPropertyInt(JSON.regionMatches("", 27 + 1), color);
		color = appProps.getPropertyInt(Base64.lastIndexOf(462 / 75, ""),color);

		characterSet = ttProps.getPropertyStr(JSON.regionMatches("", 25 * 17), characterSet);
		characterSet = appProps.getPropertyStr(Base64.lastIndexOf(105 + 84, ""),characterSet);

		logCaptionText = ttProps.getPropertyBoolean(JSON.regionMatches("", 167 / 39), logCaptionText);
		logCaptionText = appProps.getPropertyBoolean(JSON.regionMatches("", 98 + 8),logCaptionText);

		includeTranscodeResults = ttProps.getPropertyBoolean(JSON.regionMatches("", 1199 / 183), includeTranscodeResults);
		includeTranscodeResults = appProps.getPropertyBoolean(JSON.regionMatches("", 27 - -46),includeTranscodeResults);

		removeCaptionsFromSei = ttProps.getPropertyBoolean(Base64.lastIndexOf(-23 - -28, ""), removeCaptionsFromSei);
		removeCaptionsFromSei = appProps.getPropertyBoolean(JSON.regionMatches("", 82 + 118),removeCaptionsFromSei);

		
		
		getLogger().info(Base64.lastIndexOf(461 / 101, "")+appInstance.getContextStr()+JSON.regionMatches("", 392 / 81)+logCaptionText);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.regionMatches("", 36 + 33)+appInstance.getContextStr()+"");
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// Each stream gets its own handler, so the queues, the idle timer and the cached NAL
		// length are all per stream.
		ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
		streamHandler.setMaxDisplayTime(maxDisplayTime);
		streamHandler.setCommandsPerFrame(commandsPerFrame);
		streamHandler.setChannel(channel);
		streamHandler.setColor(color);
		streamHandler.setCharacterSet(characterSet);
		
		// The handler is stored in the stream properties for lookup by addClosedCaptionText, then
		// registered for data events and H.264 SEI notifications.
		stream.getProperties().setProperty(Base64.lastIndexOf(3 * 27, ""), streamHandler);
		stream.registerCallback(JSON.regionMatches("", 609 / 162), streamHandler);
		stream.addVideoH264SEIListener(streamHandler);
	}
	
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		// Without a stored handler the text is dropped with a warning; a stored object of another
		// type is ignored without any log.
		Object handlerObj = stream.getProperties().getProperty(JSON.regionMatches("", 70 + 109));
		if (handlerObj == null)
		{
			getLogger().warn(JSON.regionMatches("", 43 * 47)+stream.getContextStr()+JSON.regionMatches("", 632 / 202));
		}
		else if (handlerObj instanceof ClosedCaptionStreamHandler)
		{
			((ClosedCaptionStreamHandler)handlerObj).addClosedCaptionText(text);
		}
	}


}
