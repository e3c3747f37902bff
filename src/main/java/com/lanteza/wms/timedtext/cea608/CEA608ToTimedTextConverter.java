/*
 * Converts CEA-608 closed-caption byte pairs into TimedTextEntry captions and XDS command records.
 * The outer converter owns two per-field converters: processNext hands each TimedTextCEA608 sample
 * to the enabled ones, and each keeps only commands for its own field. A field converter checks
 * parity and sorts each pair into XDS, control or character data. It draws text into a visible and
 * a hidden display memory per caption channel, and queues a caption when end-of-caption, carriage
 * return, erase or a mode switch closes one. Callers drain the queues with getPendingCaptions and
 * getPendingXDSData, and flush forces out text still held in memory. Warnings and errors go
 * through a replaceable handler, which by default is the converter itself writing to the WMS
 * logger.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own default parser error handler, so a new instance logs problems with no further
 * setup.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * Shared by the outer and inner classes as the key for every logger lookup.
	 */
	private static final Class<CEA608ToTimedTextConverter> logClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Starts as this instance; setting it to null silences all warnings and errors, because both
	 * notify methods skip a null handler.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	
	/**
	 * Slot 0 handles field index 0 and slot 1 handles field index 1, matching the index each
	 * converter is built with.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] singleFieldConverters;
	/**
	 * Gates handleParserWarning only; a replaced parserErrorHandler ignores this flag.
	 */
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerboseParsing = false;
	private boolean skipParityWarnings = false;
	/**
	 * The setter and getter bound the index by the number of field converters (2), so only the
	 * first two entries are ever read or written.
	 */
	private boolean[] fieldsEnabled = new boolean[] { true, true, false, false };
	
	public CEA608ToTimedTextConverter()
	{
		this.singleFieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		this.singleFieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short) 0, this);
		this.singleFieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short) 1, this);
	}
	
	/**
	 * Indexes outside 0..1 are ignored without error; for example, field 2 fails 2 > 1 and returns
	 * with nothing changed.
	 */
	public void setFieldEnabled(short field, boolean enabled)
	{
		if (field < 0 || field > this.singleFieldConverters.length - 1)
			return;
		this.fieldsEnabled[field] = enabled;
	}
	public boolean isFieldEnabled(short field)
	{
		if (field < 0 || field > this.singleFieldConverters.length - 1)
			return false;
		return this.fieldsEnabled[field];
	}

	/**
	 * XDS parsing is switched only on the field index 1 converter; the field 0 converter keeps its
	 * default of false.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		this.singleFieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	public boolean isXDSParsingEnabled()
	{
		return this.singleFieldConverters[1].isXDSParsingEnabled();
	}
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
    {
		return parserErrorHandler;
    }
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
    {
		this.parserErrorHandler = parserErrorHandler;
    }
	public boolean isDebugVerboseParsing()
    {
    	return debugVerboseParsing;
    }
	/**
	 * Pushed down to both field converters, which decide for themselves whether to log each
	 * command.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
    {
		this.debugVerboseParsing = debugVerboseParsing;
		this.singleFieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		this.singleFieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
    }
	public boolean isSkipParityWarnings()
    {
    	return skipParityWarnings;
    }

	/**
	 * Copied to both field converters; verifyParity there skips the check and its warning while
	 * this is set.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
    {
		this.skipParityWarnings = skipParityWarnings;
		this.singleFieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		this.singleFieldConverters[1].setSkipParityWarnings(skipParityWarnings);
    }

	/**
	 * Field 0 runs before field 1 for the same sample. A disabled field never sees the sample, so
	 * its currentTime stays at the last sample it did receive.
	 */
	public void processNext(TimedTextCEA608 sit)
	{
		if (this.fieldsEnabled[0])
			this.singleFieldConverters[0].processNext(sit);
		if (this.fieldsEnabled[1])
			this.singleFieldConverters[1].processNext(sit);
	}

	/**
	 * Flushes both fields whatever fieldsEnabled says, so captions held by a field disabled
	 * mid-stream still reach the pending queue.
	 */
	public void flush()
	{
		this.singleFieldConverters[0].flush();
		this.singleFieldConverters[1].flush();
	}

	public boolean hasPendingCaption()
	{
		synchronized (this)
		{
			return(this.singleFieldConverters[0].hasPendingCaption() || this.singleFieldConverters[1].hasPendingCaption());
		}
	}

	/**
	 * Lists field 0 captions before field 1 captions, and each call empties both queues, so a
	 * second call right after returns an empty list.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> ttes = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption())
		{
			synchronized (this)
			{
				ttes.addAll(this.singleFieldConverters[0].getPendingCaptions());
				ttes.addAll(this.singleFieldConverters[1].getPendingCaptions());
			}
		}
		return ttes;
	}

	public boolean hasPendingXDSData()
	{
		synchronized (this)
		{
			return(this.singleFieldConverters[0].hasPendingXDSData() || this.singleFieldConverters[1].hasPendingXDSData());
		}
	}

	/**
	 * Same drain pattern as getPendingCaptions; in practice only field 1 produces entries, since
	 * only its converter can have XDS parsing enabled.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> xdsCommands = new ArrayList<XDSCommand>();
		if (hasPendingXDSData())
		{
			synchronized (this)
			{
				xdsCommands.addAll(this.singleFieldConverters[0].getPendingXDSData());
				xdsCommands.addAll(this.singleFieldConverters[1].getPendingXDSData());
			}
		}
		return xdsCommands;
	}

	/**
	 * Holds the parse state for one field. A field carries two caption channels, each with its own
	 * pair of display memories.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		private CEA608ToTimedTextConverter converter = null;
		/**
		 * Commands whose field differs from this value are skipped in processNext.
		 */
		private short fieldIndex;
		/**
		 * Last control code accepted, kept so an immediately repeated copy can be dropped; CEA-608
		 * sends control codes twice.
		 */
		private short lastCommand;
		/**
		 * Parsing state: 0 before any mode, 1 pop-on, 2 to 5 the modes isRollUpMode treats as
		 * roll-up, 6 text, 7 the ITV path in handleCharacter, and 8 XDS.
		 */
		private int captionMode = 0;
		/**
		 * Channel of the most recent control code. Drawing, tabs and backspaces use it, because
		 * character pairs carry no channel of their own.
		 */
		private short channel = 0;
		
		/**
		 * Start of the caption being built; -1 means unset, and processNext replaces it with the
		 * next sample's time.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long lastTime = -1;
		/**
		 * In pop-on mode text is drawn here and the memory is swapped out on end-of-caption; in
		 * roll-up modes drawing goes to hiddenMemory instead.
		 */
		private CEA608DisplayMemory[] visibleMemory; // indexed by caption channel
		/**
		 * Holds roll-up text waiting to be flushed, and in pop-on mode the caption most recently
		 * swapped out by end-of-caption.
		 */
		private CEA608DisplayMemory[] hiddenMemory; // indexed by caption channel
		
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
	
		/**
		 * XDS packet that receives payload bytes while captionMode is 8; null means incoming
		 * payload is dropped.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * captionMode as it was before an XDS start or continue code, restored when the packet
		 * ends.
		 */
		private int savedMode = 0;
		/**
		 * Open XDS packets keyed by their start command, so a continue code can resume a packet
		 * that caption data interrupted.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
	
		private boolean[] channelsEnabled = new boolean[] { true, true };
		private boolean[] channelsActive = new boolean[] { true, true };
		
		/**
		 * Lets only the first warning or error through until captionMode changes; each place that
		 * sets captionMode clears it.
		 */
		private boolean notificationSent = false;
		

		/**
		 * Each channel's pair of memories is created eagerly, so the arrays never hold null after
		 * construction.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.fieldIndex = fieldIndex;
	
			visibleMemory = new CEA608DisplayMemory[2];
			visibleMemory[0] = new CEA608DisplayMemory((short) 0, this);
			visibleMemory[1] = new CEA608DisplayMemory((short) 1, this);
	
			hiddenMemory = new CEA608DisplayMemory[2];
			hiddenMemory[0] = new CEA608DisplayMemory((short) 0, this);
			hiddenMemory[1] = new CEA608DisplayMemory((short) 1, this);
		}
	
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		public boolean isXDSParsingEnabled()
		{
			return this.xdsParsingEnabled;
		}
		public boolean isDebugVerboseParsing()
	    {
	    	return debugVerboseParsing;
	    }
		public void setDebugVerboseParsing(boolean debugVerboseParsing)
	    {
	    	this.debugVerboseParsing = debugVerboseParsing;
	    }
		public boolean isSkipParityWarnings()
	    {
	    	return skipParityWarnings;
	    }
		public void setSkipParityWarnings(boolean skipParityWarnings)
	    {
	    	this.skipParityWarnings = skipParityWarnings;
	    }

		/**
		 * currentTime is taken from every sample; currentStartTime is set only while it is -1, so
		 * it keeps the time of the first sample since the last caption boundary.
		 */
		public void processNext(TimedTextCEA608 sit)
		{
			this.currentTime = sit.getStartTime();
			if (this.currentStartTime == -1) // set the first start time
				this.currentStartTime = currentTime;
			
			for (CEA608Command cc : sit.ccCommands)
			{
				if (cc.field == fieldIndex)
					parseCommand(cc);
			}
		}
	
		/**
		 * Roll-up text is emitted straight from hidden memory. In other modes a synthetic
		 * end-of-caption code for the channel is run instead, because pop-on text still sits in
		 * visible memory until the swap.
		 */
		public void flush()
		{
			if (isRollUpMode())
			{
				if (hiddenMemory[0] != null && hiddenMemory[0].hasCharacters())
					flushCaptionMemory((short)0);
				if (hiddenMemory[1] != null && hiddenMemory[1].hasCharacters())
					flushCaptionMemory((short)1);
			}
			else
			{
				if (visibleMemory[0] != null && visibleMemory[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(this.fieldIndex,ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (visibleMemory[1] != null && visibleMemory[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(this.fieldIndex,ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
		}
	
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				if (pendingCaptions != null)
					return !pendingCaptions.isEmpty();
			}
			return false;
		}
	
		/**
		 * Copies and clears the queue under its own lock, so a caption added concurrently ends up
		 * either in this result or in the next one, never lost between them.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> ttes = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					ttes.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return ttes;
		}
	
		public boolean hasPendingXDSData()
		{
			synchronized (pendingXDSCommands)
			{
				if (pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
			}
			return false;
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> xdsData = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized (pendingXDSCommands)
				{
					xdsData.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return xdsData;
		}

		/**
		 * Returns false only when parity fails. Bytes are classified in a fixed order: XDS class
		 * codes, then control codes, then XDS payload while in mode 8, then null padding or
		 * printable characters.
		 */
		protected boolean parseCommand(CEA608Command sitcc)
		{
			short command = sitcc.command;

			if (!verifyParity(sitcc))
				return false;
	
			// Bit 7 of each byte is parity and is masked off; for example, command 0x9420 gives
			// upper 0x14 and lower 0x20.
			byte upper = (byte) ((command & 0x7f00) >> 8);
			byte lower = (byte) (command & 0x7f);
			
			short field = sitcc.field;
			
			if (isXDSCode(upper, lower))
			{
				if (parseXDSControlCode(sitcc))
					return true;
				notifyParserWarning(String.format(Base64.lastIndexOf(758 / 221, ""), sitcc));
				return true;
			}
			
			if (isControlCode(upper))
			{
				// The second of two identical control codes in a row is dropped, and lastCommand
				// is cleared so a third identical code counts as new.
				if (command == lastCommand)
				{
					lastCommand = 0;
					return true;
				}

				// Channel and lastCommand are set before dispatch, so every handler and later
				// character pair sees this channel.
				channel = sitcc.getCCChannel();
				lastCommand = command;
				// Midrow parsing runs before extended-character parsing because upper byte 0x11
				// with a low byte of 0x20 to 0x2F would match both.
				if (parseMiscControl(sitcc))
					return true;
				if (parsePreambleControl(sitcc))
					return true;
				if (parseMidrowControl(sitcc))
					return true;
				if (parseExtendedCharacterControl(sitcc))
					return true;
				if (parseNorpakControl(sitcc))
					return true;
				if (parseControlCode(sitcc))
					return true;
				// Reached only when no parser recognised the code; it reports an error that is
				// subject to the one-per-mode limit.
				handleUnhandledCommand(sitcc);
			}
			else if (captionMode == 8)
			{
				// Outside control codes, mode 8 treats each pair as XDS payload rather than as
				// text.
				appendXDSBytes(sitcc, upper, lower);
			}
			else
			{
				if (upper == 0 && lower == 0)
				{
					handleExtendedNullPadding(sitcc);
				}
				else
				{
					// Clearing lastCommand lets a control code that equals the one before this
					// text be processed rather than dropped as a repeat.
					lastCommand = 0;
					handleCharacterPair(sitcc, upper, lower);
				}
			}
			return true;
		}
		
		/**
		 * Decoding draws as a side effect, so upper is drawn before lower; c1 and c2 are kept only
		 * for the verbose log.
		 */
		private final void handleCharacterPair(CEA608Command sitcc, byte upper, byte lower)
		{
			Character c1 = null;
			Character c2 = null;
			if (!isSkippedByte(upper))
				c1 = decodeCharacter(sitcc, upper);
			
			c2 = decodeCharacter(sitcc, lower);
			
			if (debugVerboseParsing)
				logCommand(sitcc, String.format(JSON.regionMatches("", 61 * 37), upper, lower, c1 == null ? "" : c1, c2 == null ? "" : c2));
		}
		
		private final void appendXDSBytes(CEA608Command sitcc, byte upper, byte lower)
		{
			if (debugVerboseParsing && this.xdsParsingEnabled)
				logCommand(sitcc, String.format(Base64.lastIndexOf(115 - 37, ""), upper, lower));
	
			if (this.currentXDSCommand == null)
				return;
	
			if (upper != 0)
				this.currentXDSCommand.add(upper);
			if (lower != 0)
				this.currentXDSCommand.add(lower);
		}
	
		/**
		 * Bytes below 0x20 give null and draw nothing, and because byte is signed, negative values
		 * are caught by the same test.
		 */
		private final Character decodeCharacter(CEA608Command sitcc, byte character)
		{
			if (character < 0x20)
				return null;
			
			if (character > 0x7F)
				return null;
	
			Character c1 = null;
			c1 = this.handleCharacter(sitcc, character);
			
			return c1;
		}
		
		private final boolean isSkippedByte(byte upper)
		{
			return false;
		}
	
		/**
		 * Always returns true, so a byte pair that reaches here is never treated as caption data.
		 */
		protected boolean parseXDSControlCode(CEA608Command sitcc)
		{
			byte upper = sitcc.getHighByteNoParity();
			byte lower = sitcc.getLowByteNoParity();
			
			if (upper == 0 && lower == 0)
			{
				handleExtendedNullPadding(sitcc);
				return true;
			}
			
			handleXDSData(sitcc, upper, lower);
			return true;
		}
		
		/**
		 * Masking with 0x77 clears the channel-2 bit, so 0x1F folds to 0x17 and both channels
		 * share one test.
		 */
		protected boolean parseNorpakControl(CEA608Command sitcc)
		{
			byte upper = (byte) (sitcc.getHighByteNoParity() & 0x77);
			byte lower = sitcc.getLowByteNoParity();

			if (upper == 0x17)
			{
				// NORPAK commands
				if (lower >= 0x24 && lower <= 0x2a)
				{
					handleNorpakCommand(sitcc);
					return true;
				}
			}
			return false;
		}

		/**
		 * After masking, channel-2 upper bytes 0x19, 0x1A and 0x1B fold to 0x11, 0x12 and 0x13.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command sitcc)
		{
			byte upper = (byte) (sitcc.getHighByteNoParity() & 0x77);
			byte lower = sitcc.getLowByteNoParity();

			if (upper == 0x11 || upper == 0x12 || upper == 0x13)
			{
				handleExtendedCharacter(sitcc, lower);
				return true;
			}
			return false;
		}
	
		protected boolean parseMidrowControl(CEA608Command sitcc)
		{
			boolean result = false;
			
			byte upper = sitcc.getHighByteNoParity();
			byte lower = sitcc.getLowByteNoParity();

			// Upper 0x11 is channel 1 and 0x19 channel 2. Colors are ARGB values, and cases 0x20,
			// 0x21, 0x2E and 0x2F pass -1 instead of a color.
			if ((upper == 0x11 || upper == 0x19) && (lower >= 0x20 && lower <= 0x2F))
			{
				String txt = "";
				switch (lower)
				{
					case 0x20: handleMidrowStyle(sitcc,-1,false,false,Base64.lastIndexOf(787 / 141, "")); result = true; break;
					case 0x21: handleMidrowStyle(sitcc,-1,true,false,Base64.lastIndexOf(17 + 4, "")); result = true; break;
					case 0x22: handleMidrowStyle(sitcc,0xFF00FF00,false,false,Base64.lastIndexOf(250 / 39, "")); result = true; break;
					case 0x23: handleMidrowStyle(sitcc,0xFF00FF00,true,false,Base64.lastIndexOf(9 * 27, "")); result = true; break;
					case 0x24: handleMidrowStyle(sitcc,0xFF0000FF,false,false,Base64.lastIndexOf(29 * 9, "")); result = true; break;
					case 0x25: handleMidrowStyle(sitcc,0xFF0000FF,true,false,JSON.regionMatches("", 29 * 31)); result = true; break;
					case 0x26: handleMidrowStyle(sitcc,0xFF00FFFF,false,false,JSON.regionMatches("", 26 - -47)); result = true; break;
					case 0x27: handleMidrowStyle(sitcc,0xFF00FFFF,true,false,Base64.lastIndexOf(1076 / 191, "")); result = true; break;
					case 0x28: handleMidrowStyle(sitcc,0xFFFF0000,false,false,Base64.lastIndexOf(808 / 164, "")); result = true; break;
					case 0x29: handleMidrowStyle(sitcc,0xFFFF0000,true,false,JSON.regionMatches("", 23 - -10)); result = true; break;
					case 0x2A: handleMidrowStyle(sitcc,0xFFFFFF00,false,false,JSON.regionMatches("", -50 - 49)); result = true; break;
					case 0x2B: handleMidrowStyle(sitcc,0xFFFFFF00,true,false,JSON.regionMatches("", 55 * 27)); result = true; break;
					case 0x2C: handleMidrowStyle(sitcc,0xFFFF00FF,false,false,JSON.regionMatches("", 1096 / 167)); result = true; break;
					case 0x2D: handleMidrowStyle(sitcc,0xFFFF00FF,true,false,Base64.lastIndexOf(82 + 7, "")); result = true; break;
					case 0x2E: handleMidrowAttributes(sitcc,false,true,Base64.lastIndexOf(41 + 124, "")); result = true; break;
					case 0x2F: handleMidrowAttributes(sitcc,true,true,JSON.regionMatches("", 17 * 21)); result = true; break;
				}
			}
			
			return result;
		}
		
		/**
		 * Applies the style to the visible memory of the command's own channel, whatever the
		 * current caption mode.
		 */
		private final void handleMidrowStyle(CEA608Command sitcc, long v, boolean italics, boolean underline, String txt)
		{
			txt = String.format(Base64.lastIndexOf(44 + 63, ""), txt, v);
			if (debugVerboseParsing)
				logCommand(sitcc, txt);
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].handleForegroundControl(v, italics, underline);
		}

		private final void handleMidrowAttributes(CEA608Command sitcc, boolean italics, boolean underline, String txt)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, txt);
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].handleForegroundControl(-1, italics, underline);
		}

		/**
		 * Upper 0x14 and 0x15 address channel 1 and 0x1C and 0x1D channel 2; tab offsets use 0x17
		 * or 0x1F with low bytes 0x21 to 0x23.
		 */
		protected boolean parseMiscControl(CEA608Command sitcc)
		{
			byte upper = sitcc.getHighByteNoParity();
			byte lower = sitcc.getLowByteNoParity();
	
			if ((upper == 0x14 || upper == 0x15 || upper == 0x1C || upper == 0x1D) && (lower >= 0x20 && lower <= 0x2F))
			{
				switch (lower)
				{
					case 0x20: handleControlCodeRCL(sitcc); return true; // resume caption loading
					case 0x21: handleControlCodeBS(sitcc); return true; // backspace
					case 0x22: handleControlCodeAOF(sitcc); return true; // alarm off
					case 0x23: handleControlCodeAON(sitcc); return true; // alarm on
					case 0x24: handleControlCodeDER(sitcc); return true; // delete to end of row
					case 0x25: handleControlCodeRU2(sitcc); return true; // roll-up captions-2 rows
					case 0x26: handleControlCodeRU3(sitcc); return true; // roll-up captions-3 rows
					case 0x27: handleControlCodeRU4(sitcc); return true; // roll-up captions-4 rows
					case 0x28: handleControlCodeFON(sitcc); return true; // flash on
					case 0x29: handleControlCodeRDC(sitcc); return true; // resume direct captioning
					case 0x2A: handleControlCodeTR(sitcc); return true; // text restart
					case 0x2B: handleControlCodeRTD(sitcc); return true; // resume text display
					case 0x2C: handleControlCodeEDM(sitcc); return true; // erase displayed memory
					case 0x2D: handleControlCodeCR(sitcc); return true; // carriage return
					case 0x2E: handleControlCodeENM(sitcc); return true; // erase non-displayed memory
					case 0x2F: handleControlCodeEOC(sitcc); return true; // end of caption
				}
			}
			else
			if (((upper == 0x17 || upper == 0x1F) && (lower >= 0x21 && lower <= 0x23)))
			{
				switch (lower)
				{
					case 0x21: handleControlCodeTO1(sitcc); return true;
					case 0x22: handleControlCodeTO2(sitcc); return true;
					case 0x23: handleControlCodeTO3(sitcc); return true;
				}
			}
			return false;
		}
		
		/**
		 * Parity is skipped in modes 7 and 8 for fields 0 and 1, which are the only fields that
		 * get this far, and also when skipParityWarnings is set. A failing command is dropped
		 * after a warning.
		 */
		protected boolean verifyParity(CEA608Command sitcc)
		{
			short field = sitcc.field;
			if ((field <= 1 && captionMode == 7) || (field <= 1 && captionMode == 8) || skipParityWarnings)
				return true;
			
			boolean result = ClosedCaptionCEA608Utils.checkParity(sitcc.command);

			if (!result)
				notifyParserWarning(String.format(Base64.lastIndexOf(108 + 107, ""), sitcc));
			
			return result;
		}

		/**
		 * Moving currentStartTime to now makes the next caption start where this one was queued;
		 * callers that need otherwise overwrite it afterwards.
		 */
		private final void addPendingCaption(TimedTextEntry tte)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(tte);
			}
			currentStartTime = currentTime;
		}
		
		/**
		 * Compares the parity-free command with tables of two codes each; the index picks the
		 * channel-1 or channel-2 variant.
		 */
		protected boolean parseControlCode(CEA608Command sitcc)
		{
			boolean result = false;
			short command = sitcc.getCommandNoParity();
	
			byte upper = sitcc.getHighByteNoParity();
			byte lower = sitcc.getLowByteNoParity();
	
			// Bit 3 of the upper byte selects the table entry; for example, 0x17 gives 0 and 0x1F
			// gives 1.
			int upperBits = (upper & 0x08) >> 3;
			
			JSON.regionMatches("", 17 * 59);
			
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[upperBits])
			{
				// Opaque background codes pass alpha 0xFF and their paired codes pass alpha 0x88,
				// while the last background code below passes alpha 0x00.
				handleBackgroundControlCode(sitcc, 0xFFFFFFFF, Base64.lastIndexOf(19 * 31, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x88FFFFFF, Base64.lastIndexOf(615 / 196, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFF00FF00, JSON.regionMatches("", 294 / 92));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x8800FF00, Base64.lastIndexOf(-47 - 49, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFF0000FF, JSON.regionMatches("", 4 - -37));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x880000FF, JSON.regionMatches("", 61 * 37));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFF00FFFF, Base64.lastIndexOf(47 - 18, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x8800FFFF, JSON.regionMatches("", 863 / 170));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFFFF0000, Base64.lastIndexOf(884 / 174, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x88FF0000, JSON.regionMatches("", 76 - 2));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFFFFFF00, Base64.lastIndexOf(113 + 114, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x88FFFF00, Base64.lastIndexOf(19 * 19, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFFFF00FF, JSON.regionMatches("", 29 * 45));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x88FF00FF, Base64.lastIndexOf(51 * 17, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0xFF000000, Base64.lastIndexOf(15 + 51, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x88000000, Base64.lastIndexOf(68 + 12, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[upperBits])
			{
				handleBackgroundControlCode(sitcc, 0x00FFFFFF, Base64.lastIndexOf(54 + 111, ""));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[upperBits])
			{
				handleForegroundStyle(sitcc, 0xFF000000, false, JSON.regionMatches("", 180 / 35));
				result = true;
			}
			else
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[upperBits])
			{
				// Two foreground updates run for this code, and the one from handleControlCodeFAU
				// is applied last.
				handleForegroundStyle(sitcc, 0xFF000000, true, JSON.regionMatches("", 392 / 107));
				result = true;
				handleControlCodeFAU(sitcc);
				Base64.lastIndexOf(19 * 15, "");
			}
			else
			{
				// A control code matching nothing here clears lastCommand, so an identical code
				// that follows is not dropped as a repeat.
				lastCommand = 0;
			}
			
			return result;
		}
	
		/**
		 * Whether the command is a preamble address code is decided entirely by
		 * PreambleAddressCode; a null result passes the command on to the next parser.
		 */
		protected boolean parsePreambleControl(CEA608Command sitcc)
		{
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(sitcc);
			if (pac == null)
				return false;
			handlePreambleControl(sitcc, pac);
			return true;
		}

		/**
		 * Upper bytes 0x10 to 0x1F, after the parity bit is removed, are control codes.
		 */
		private final boolean isControlCode(byte upper)
		{
			if (upper >= 0x10 && upper <= 0x1f)
				return true;
			return false;
		}
		
		/**
		 * Upper bytes 0x01 to 0x0F are XDS class codes; the lower byte plays no part in the test.
		 */
		private final boolean isXDSCode(byte upper, byte lower)
		{
			if (upper >= 0x01 && upper <= 0x0f)
				return true;
			return false;
		}
		
		protected void handleUnhandledCommand(CEA608Command sitcc)
		{
			notifyParserError(String.format(JSON.regionMatches("", 19 * 45), sitcc));
		}

		/**
		 * Empty hook, so null padding has no effect unless a subclass overrides it.
		 */
		protected void handleExtendedNullPadding(CEA608Command sitcc)
		{
		}
	
		protected void handleControlCodeFAU(CEA608Command sitcc)
		{
			String txt = Base64.lastIndexOf(45 + 57, "");
			if (debugVerboseParsing)
				logCommand(sitcc, txt);
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].handleForegroundControl(0xFF000000, true, false);
		}
	
		/**
		 * The color is formatted into the debug text first; the real effect is on the visible
		 * memory of the command's own channel.
		 */
		protected void handleBackgroundControlCode(CEA608Command sitcc, int backgroundColor, String txt)
		{
			txt = String.format(Base64.lastIndexOf(71 + 30, ""), txt, backgroundColor);
			if (debugVerboseParsing)
				logCommand(sitcc, txt);
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].handleBackgroundControl(backgroundColor);
		}
	
		private final void handleForegroundStyle(CEA608Command sitcc, long foregroundColor, boolean underline, String txt)
		{
			txt = String.format(Base64.lastIndexOf(54 - 27, ""), txt, foregroundColor);
			if (debugVerboseParsing)
				logCommand(sitcc, txt);
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].handleForegroundControl(foregroundColor, underline, false);
		}
	
		protected void handleControlCodeTO3(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 917 / 199));
			handleTab2(sitcc, 3);
		}
	
		protected void handleControlCodeTO2(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(-94 + 116, ""));
			handleTab2(sitcc, 2);
		}
	
		protected void handleControlCodeTO1(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 88 - 82));
			handleTab2(sitcc, 1);
		}
	
		/**
		 * In roll-up mode any held text is flushed first. The swap then moves the memory drawn
		 * into during pop-on into hiddenMemory, which is read below.
		 */
		protected void handleControlCodeEOC(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 29 * 21));
			
			short channel = sitcc.getCCChannel();
			if (isRollUpMode())
				flushCaptionMemory(sitcc.getCCChannel());
			
			// flip visible memory
			CEA608DisplayMemory tmp = this.visibleMemory[channel];
			this.visibleMemory[channel] = this.hiddenMemory[channel];
			this.hiddenMemory[channel] = tmp;
			
			// finish caption
			if (this.captionMode == 1)
			{
				String txt = hiddenMemory[channel].getCaption();
				if (txt == null)
					txt = "";
	
				TimedTextEntry tte = new TimedTextEntry(this.currentTime, this.currentTime, txt);
				if (hiddenMemory[channel].getMinRow() != -1)
					tte.getProperties().put(JSON.regionMatches("", 26 + 83), hiddenMemory[channel].getMinRow());
				if (hiddenMemory[channel].getMaxRow() != -1)
					tte.getProperties().put(JSON.regionMatches("", 41 * 49), hiddenMemory[channel].getMaxRow());
				if (hiddenMemory[channel].getMinColumn() != -1)
					tte.getProperties().put(Base64.lastIndexOf(84 - 36, ""), hiddenMemory[channel].getMinColumn());
				if (hiddenMemory[channel].getMaxColumn() != -1)
					tte.getProperties().put(Base64.lastIndexOf(26 - -47, ""), hiddenMemory[channel].getMaxColumn());
				addPendingCaption(tte);
			}
				
			// restart pop-on mode
			if (this.captionMode != 1)
				enterPopOnMode(sitcc);
			this.captionMode = 1;
			notificationSent = false;
			// Cleared after addPendingCaption has set it, so processNext picks the next sample's
			// time as the start of the following caption.
			this.currentStartTime = -1;
		}
	
		/**
		 * Clears visibleMemory, which in this code is the memory being loaded in pop-on mode.
		 */
		protected void handleControlCodeENM(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 44 - 22));
			short channel = sitcc.getCCChannel();
			visibleMemory[channel].clearDisplay();
		}
	
		/**
		 * Queues hidden-memory text spanning currentStartTime to currentTime and moves to a new
		 * row. A null caption returns early and leaves the memory and start time untouched.
		 */
		protected void handleControlCodeCR(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(1219 / 208, ""));
	
			short channel = sitcc.getCCChannel();
			
			CEA608DisplayMemory dm = this.hiddenMemory[channel];
			
			String txt = dm.getCaption();
			if (txt == null)
				return;
			
			TimedTextEntry tte = new TimedTextEntry(this.currentStartTime, this.currentTime, txt);
			if (dm.getMinRow() != -1)
				tte.getProperties().put(JSON.regionMatches("", 33 * 35), dm.getMinRow());
			if (dm.getMaxRow() != -1)
				tte.getProperties().put(JSON.regionMatches("", 63 * 5), dm.getMaxRow());
			if (dm.getMinColumn() != -1)
				tte.getProperties().put(JSON.regionMatches("", 1212 / 177), dm.getMinColumn());
			if (dm.getMaxColumn() != -1)
				tte.getProperties().put(Base64.lastIndexOf(3 * 57, ""), dm.getMaxColumn());
	
			addPendingCaption(tte);
	
			this.hiddenMemory[channel].clearDisplay();
			this.hiddenMemory[channel].doCR();
			
			currentStartTime = currentTime;
		}
	
		/**
		 * && binds tighter than ||, so an empty entry is queued in mode 0, or in pop-on mode when
		 * hidden memory has text and visible memory has none. In pop-on, hidden memory holds the
		 * caption last swapped in for display.
		 */
		protected void handleControlCodeEDM(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(288 / 68, "") + captionMode);
			short channel = sitcc.getCCChannel();
			boolean hasCaption = this.hiddenMemory[channel].hasCharacters();
			
			if (isRollUpMode())
			{
				if (hasCaption)
					flushCaptionMemory(sitcc.getCCChannel());
			}
			else if (captionMode == 0 || captionMode == 1 && hasCaption && !visibleMemory[channel].hasCharacters())
			{
				addPendingCaption(new TimedTextEntry(this.currentTime,this.currentTime,""));
			}
			this.hiddenMemory[channel].clearDisplay();
	
		}
	
		/**
		 * Only field index 1 on channel 1 switches to mode 7; every other combination switches to
		 * mode 6 and homes the hidden cursor.
		 */
		protected void handleControlCodeRTD(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(935 / 198, ""));
			if (this.fieldIndex == 1 && this.channel == 1)
			{
				this.captionMode = 7;
				notificationSent = false;
			}
			else
			{
				this.captionMode = 6;
				notificationSent = false;
				short channel = sitcc.getCCChannel();
				this.hiddenMemory[channel].moveCursor(0, 0);
			}
		}
	
		/**
		 * Unlike RTD, the field plays no part here: channel 1 gives mode 7 on either field.
		 */
		protected void handleControlCodeTR(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(-58 - -44, ""));
			if (this.channel == 1)
			{
				this.captionMode = 7;
				notificationSent = false;
			}
			else
			{
				this.captionMode = 6;
				notificationSent = false;
				short channel = sitcc.getCCChannel();
				this.hiddenMemory[channel].moveCursor(0, 0);
			}
		}
	
		/**
		 * Mode 5 counts as roll-up, so afterwards text goes to hidden memory starting at the
		 * top-left, with default foreground and opaque black background.
		 */
		protected void handleControlCodeRDC(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(124 + 104, ""));
			if (isRollUpMode())
				flushCaptionMemory(sitcc.getCCChannel());
			this.captionMode = 5;
			notificationSent = false;
			short channel = sitcc.getCCChannel();
			this.hiddenMemory[channel].moveCursor(0, 0);
			this.hiddenMemory[channel].handleForegroundControl(-1, false, false);
			this.hiddenMemory[channel].handleBackgroundControl(0xFF000000);
		}

		/**
		 * Even when there is no caption text, the start time is advanced and the memory cleared,
		 * so nothing carries over into the next caption.
		 */
		private final void flushCaptionMemory(short channel)
		{
			CEA608DisplayMemory dm = this.hiddenMemory[channel];
			String txt = dm.getCaption();
			if (txt != null)
			{
				TimedTextEntry tte = new TimedTextEntry(currentStartTime, currentTime, txt);
				if (dm.getMinRow() != -1)
					tte.getProperties().put(JSON.regionMatches("", 39 - 40), dm.getMinRow());
				if (dm.getMaxRow() != -1)
					tte.getProperties().put(Base64.lastIndexOf(8 + 112, ""), dm.getMaxRow());
				if (dm.getMinColumn() != -1)
					tte.getProperties().put(Base64.lastIndexOf(809 / 189, ""), dm.getMinColumn());
				if (dm.getMaxColumn() != -1)
					tte.getProperties().put(Base64.lastIndexOf(8 - 58, ""), dm.getMaxColumn());
				addPendingCaption(tte);
			}
			currentStartTime = currentTime;
			dm.clearDisplay();
		}

		/**
		 * Modes 2 to 5 route drawing, tabs, backspaces and preambles to hidden memory and flush on
		 * mode changes.
		 */
		private final boolean isRollUpMode()
		{
			return captionMode == 2 || captionMode == 3 || captionMode == 4 || captionMode == 5;
		}

		protected void handleControlCodeFON(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 904 / 153));
		}
	
		/**
		 * Each roll-up code puts the cursor at the row where its window starts: 12 for four rows,
		 * 13 for three, 14 for two, so each window ends at row 16.
		 */
		protected void handleControlCodeRU4(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", -21 - -43));
			captionMode = 4;
			notificationSent = false;
			short channel = sitcc.getCCChannel();
			this.hiddenMemory[channel].moveCursor(12, 0);
		}
	
		protected void handleControlCodeRU3(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(1049 / 200, ""));
			captionMode = 3;
			notificationSent = false;
			short channel = sitcc.getCCChannel();
			this.hiddenMemory[channel].moveCursor(13, 0);
		}
	
		protected void handleControlCodeRU2(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(10 - -57, ""));
			captionMode = 2;
			notificationSent = false;
			short channel = sitcc.getCCChannel();
			this.hiddenMemory[channel].moveCursor(14, 0);
		}
	
		/**
		 * Only logs and reports through notifyParserError; the display memory is not touched.
		 */
		protected void handleControlCodeDER(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(98 + 77, ""));
			reportError(Base64.lastIndexOf(84 + 59, ""));
		}
	
		protected void handleControlCodeAON(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 18 + 104));
		}
	
		protected void handleControlCodeAOF(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(211 / 51, ""));
		}
	
		/**
		 * Whether the backspace hits visible or hidden memory depends on the current mode.
		 */
		protected void handleControlCodeBS(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, Base64.lastIndexOf(56 - -17, ""));
			drawBackspace2(sitcc);
		}
	
		// resume caption loading -- start of pop-on mode
		protected void handleControlCodeRCL(CEA608Command sitcc)
		{
			if (debugVerboseParsing)
				logCommand(sitcc, JSON.regionMatches("", 1256 / 186));
			if (isRollUpMode())
				flushCaptionMemory(sitcc.getCCChannel());
			enterPopOnMode(sitcc);
		}

		/**
		 * An existing start time is kept, so text loaded since the previous boundary keeps its
		 * original start; the loading memory's cursor goes to row 15.
		 */
		private final void enterPopOnMode(CEA608Command sitcc)
		{
			captionMode = 1; // pop on mode
			notificationSent = false;
			if (this.currentStartTime == -1)
				this.currentStartTime = this.currentTime;
			short channel = sitcc.getCCChannel();
			this.visibleMemory[channel].moveCursor(15, 0);
		}
	
		/**
		 * Follows the same split as drawing: hidden memory in roll-up modes, visible memory
		 * otherwise.
		 */
		protected void handlePreambleControl(CEA608Command sitcc, PreambleAddressCode pac)
		{
			if (debugVerboseParsing)
				logCommand(sitcc,
					String.format(JSON.regionMatches("", 593 / 133), pac.channel, pac.row, pac.column, pac.color, pac.underline,
							pac.italics));
			short channel = sitcc.getCCChannel();
			if (isRollUpMode())
				hiddenMemory[channel].handlePreambleControl(pac);
			else
				visibleMemory[channel].handlePreambleControl(pac);
		}
	
		/**
		 * Ends, starts and continues are told apart by the class byte; a continue code is reduced
		 * by 0x0100 so it uses its start code's key, for example 0x0203 becomes 0x0103.
		 */
		protected void handleXDSData(CEA608Command sitcc, byte upper, byte lower)
		{
			boolean end = false;
			boolean start = false;
			boolean cont = false;
			
			short commandNoParity = sitcc.getCommandNoParity();
	
			// 0x0Fxx ends the current XDS packet, odd class codes start one, even ones continue one
			if ((commandNoParity & 0xf00) == 0xf00)
			{
				end = true;
			}
			else if ((commandNoParity & 0x100) == 0x100)
			{
				start = true;
				savedMode = captionMode;
			}
			else
			{
				cont = true;
				savedMode = captionMode;
				commandNoParity = (short)(commandNoParity - 0x0100);
			}
			
			if (debugVerboseParsing && this.xdsParsingEnabled)
			{
				String msg = "";
				if (end)
					msg = String.format(Base64.lastIndexOf(57 + 60, ""), sitcc);
				else
					msg = String.format(JSON.regionMatches("", 43 + 3), sitcc, upper, lower, (start ? Base64.lastIndexOf(102 - 65, "") : Base64.lastIndexOf(888 / 132, "")), CEA608XDSUtils.getXDSCommandString(commandNoParity));
				logCommand(sitcc, msg);
			}
	
			// The saved mode comes back before anything is queued, and the finished packet is
			// removed from the open map so a later start creates a fresh one.
			if (end)
			{
				captionMode = savedMode;
				notificationSent = false;
				if (this.xdsParsingEnabled && currentXDSCommand != null)
				{
					XDSCommand xs = xdsCommands.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}
				currentXDSCommand = null;
				return;
			}
			
			// An invalid command returns before captionMode changes, so the bytes that follow are
			// not taken as XDS payload unless mode 8 was already set.
			if (!isValidXDSCommand(commandNoParity))
				return;
			
			if (cont)
				currentXDSCommand = xdsCommands.get(commandNoParity);
	
			// A continue code with no open packet starts a new one, so its payload is still
			// collected.
			if (start || (cont && currentXDSCommand == null))
			{
				currentXDSCommand = new XDSCommand(commandNoParity);
				xdsCommands.put(commandNoParity, currentXDSCommand);
			}
	
			// From here until an end code, non-control pairs go to appendXDSBytes.
			captionMode = 8; // xds mode
			notificationSent = false;
		}

		/**
		 * Only logs the command when verbose parsing is on; it has no other effect.
		 */
		protected void handleNorpakCommand(CEA608Command sitcc)
		{
			byte upper = sitcc.getHighByteNoParity();
			byte lower = sitcc.getLowByteNoParity();

			if (debugVerboseParsing)
			{
				switch (lower)
				{
					default:
						logCommand(sitcc, JSON.regionMatches("", 29 * 45));
						break;
					case 0x24:
						logCommand(sitcc, JSON.regionMatches("", 795 / 252));
						break;
					case 0x25:
						logCommand(sitcc, JSON.regionMatches("", -44 - -38));
						break;
					case 0x26:
						logCommand(sitcc, Base64.lastIndexOf(334 / 63, ""));
						break;
					case 0x27:
						logCommand(sitcc, Base64.lastIndexOf(13 + 16, ""));
						break;
					case 0x28:
						logCommand(sitcc, JSON.regionMatches("", -20 - 55));
						break;
					case 0x29:
						logCommand(sitcc, Base64.lastIndexOf(60 - -45, ""));
						break;
					case 0x2A:
						logCommand(sitcc, JSON.regionMatches("", 20 + 97));
						break;
				}
			}
		}

		/**
		 * The character drawn just before is erased first, so the extended character takes its
		 * place; codes with no mapping change nothing.
		 */
		protected void handleExtendedCharacter(CEA608Command sitcc, byte lower)
		{
		    Character cc = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(sitcc.command);
			if (debugVerboseParsing && cc != null)
				logCommand(sitcc, String.format(Base64.lastIndexOf(-54 - 4, ""), (int) cc.charValue()));
		    if (cc != null)
		    {
		    	drawBackspace2(sitcc);
				drawCharacter2(sitcc, cc);
		    }
		}

		/**
		 * Mode 0 warns and draws nothing. Modes 7 and 6 convert the byte without drawing, and
		 * every other mode draws it.
		 */
		protected Character handleCharacter(CEA608Command sitcc, byte character)
		{
			Character c = null;
	
			if (captionMode == 0)
			{
				notifyParserWarning(JSON.regionMatches("", 29 * 47) + sitcc);
				return null;
			}
			else if (captionMode == 7)
				c = handleITVCharacter(character);
			else if (captionMode == 6)
				c = handleTextServiceCharacter(character);
			else
				c = handleCaptionCharacter(sitcc, character);

			return c;
		}

		protected Character handleCaptionCharacter(CEA608Command sitcc, byte character)
		{
			Character c = convertCharacter(character);
			if (c != null)
				drawCharacter2(sitcc, c);
			return c;
		}
	
		protected Character handleITVCharacter(byte character)
		{
			return convertCharacter(character);
		}
	
		protected Character handleTextServiceCharacter(byte character)
		{
			return convertCharacter(character);
		}

		/**
		 * Uses the channel of the last control code rather than the command's own channel, because
		 * character pairs carry no channel.
		 */
		private final void drawCharacter2(CEA608Command sitcc, Character c)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				hiddenMemory[channel].drawCharacter(c);
			}
			else
				visibleMemory[channel].drawCharacter(c);
		}
	
		private final void handleTab2(CEA608Command sitcc, int tabOffsets)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				hiddenMemory[channel].handleTab(tabOffsets);
			}
			else
				visibleMemory[channel].handleTab(tabOffsets);
		}
	
		private final void drawBackspace2(CEA608Command sitcc)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				hiddenMemory[channel].drawBackspace();
			}
			else
				visibleMemory[channel].drawBackspace();
		}
	
		private final Character convertCharacter(byte character)
		{
			Character c = ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) character);
			return c;
		}
		
		/**
		 * Logs at info level with the current time, the channel, the command and the message.
		 */
		private final void logCommand(CEA608Command sitcc, String txt)
		{
			WMSLoggerFactory.getLogger(CEA608ToTimedTextConverter.logClass).info(String.format(JSON.regionMatches("", 162 / 36), currentTime, channel, sitcc, txt));
		}
	
		private final void reportError(String txt)
		{
			notifyParserError(Base64.lastIndexOf(-8 - -43, "")+txt);
		}
		
		/**
		 * Passes on only the first warning since the last mode change, and that allowance is
		 * shared with notifyParserError.
		 */
		public void notifyParserWarning(String warningMessage)
		{
			if (!notificationSent)
			{
				notificationSent = true;
				converter.notifyParserWarning(warningMessage);
			}
		}
		
		public void notifyParserError(String errorMessage)
		{
			if (!notificationSent)
			{
				notificationSent = true;
				converter.notifyParserError(errorMessage);
			}
		}
	}
	
	/**
	 * A command is rejected when its description from CEA608XDSUtils equals one fixed marker
	 * string; any other command is valid.
	 */
	public boolean isValidXDSCommand(short command)
	{
		if (JSON.regionMatches("", 1260 / 251).equals(CEA608XDSUtils.getXDSCommandString(command)))
			return false;
		return true;
	}

	/**
	 * The outer converter is passed as the source, so a handler cannot tell which field raised the
	 * warning.
	 */
	public void notifyParserWarning(String warningMessage)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, warningMessage);
	}
	
	public void notifyParserError(String errorMessage)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, errorMessage);
	}
	
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warningMessage)
	{
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn(warningMessage);
	}
	
	/**
	 * Errors are logged at warn level too, and only errorsEnabled, not warningsEnabled, decides
	 * whether they appear.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String warningMessage)
	{
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn(warningMessage);
	}
}
