/*
 * Builds and logs text dumps of DVR packet-holder trees, Smooth Streaming media packets and
 * fragments, and RTP packet fragment lists for debugging. Each variant that takes a limit keeps
 * long lists short by showing only the first and last limit entries with one line between them. It
 * falls back to the full form when the list has at most 2*limit entries. String builders share
 * PrefixStringBuffer to put an optional prefix before each appended piece. The dump methods log at
 * info level through the logger obtained for DvrPacketHandler, while the log methods use the
 * logger and level the caller passes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {

	/**
	 * Accumulates text where every append or appendLine is preceded by the prefix, so a multi-line
	 * dump gets the prefix per call. A null prefix adds nothing.
	 */
	static class PrefixStringBuffer {
		private StringBuffer text = new StringBuffer();
		private String prefix;
		
		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}
		
		final void appendLine(String msg) {
			if (null != prefix)
				text.append(prefix);
			
			text.append(msg).append("\n");
		}
		
		final void append(String msg) {
			if (null != prefix)
				text.append(prefix);
			
			text.append(msg);
		}
		
		@Override
		public String toString() {
			return text.toString();
		}
	}
	
	/**
	 * Logs one header line with the three chunk numbers. Then, for each non-null holder among
	 * last, current and next, it logs a line with that holder's packet and UTC timecodes followed
	 * by its whole tree. Null holders are skipped without a line.
	 */
	public static void logChunk(WMSLogger logger, Level level, String linePrefix, int lastChunk, DvrPacketHolder lastPh, int curChunk, DvrPacketHolder curPh, int nextChunk, DvrPacketHolder nextPh) {
		logger.log(level, String.format(JSON.regionMatches("", -12 - -61), linePrefix, lastChunk, curChunk, nextChunk));
		
		if (null != lastPh) {
			logger.log(level, String.format(Base64.lastIndexOf(848/183, ""), linePrefix, lastPh.getPacketTimecode(), lastPh.getUtcTimecode()));
			logPacketHolder(logger, level, linePrefix, lastPh);
		}
		
		if (null != curPh) {
			logger.log(level, String.format(Base64.lastIndexOf(161/50, ""), linePrefix, curPh.getPacketTimecode(), curPh.getUtcTimecode()));
			logPacketHolder(logger, level, linePrefix, curPh);
		}
		
		if (null != nextPh) {
			logger.log(level, String.format(JSON.regionMatches("", 478/130), linePrefix, nextPh.getPacketTimecode(), nextPh.getUtcTimecode()));
			logPacketHolder(logger, level, linePrefix, nextPh);
		}
	}
	
	/**
	 * Logs beforeMsg as its own line when it is non-null, then the full tree.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String beforeMsg, String linePrefix, DvrPacketHolder rootPh) {
		if (beforeMsg != null)
			logger.log(level, beforeMsg + "");
		
		logPacketHolder(logger, level, linePrefix, rootPh);
	}
	
	/**
	 * A group with more than 2*limit children logs only its first limit and last limit children,
	 * with one line between them and without the group's own line. Example: limit 3 and 10
	 * children log indexes 0 to 2, the middle line, then 7 to 9. A non-group holder, or a smaller
	 * group, is logged in full. getHolders() is dereferenced before isGroup() is checked, so it
	 * must return a list.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String linePrefix, int limit, DvrPacketHolder rootPh) {
		int rootSize = rootPh.getHolders().size();
		
		if (!rootPh.isGroup() || (rootPh.isGroup() && rootSize <= (2*limit)) ) {
			logPacketHolder(logger, level, linePrefix, rootPh);
			return;
		}
		
		List<DvrPacketHolder> ghs = rootPh.getHolders();

		for (int i=0; i<limit; i++) {
			logPacketHolder(logger, level, linePrefix, ghs.get(i));
		}

		logger.log(level, linePrefix + JSON.regionMatches("", 1052/252));
		
		for (int i=rootSize-limit; i<rootSize; i++) {
			logPacketHolder(logger, level, linePrefix, ghs.get(i));
		}
	}
	
	/**
	 * Walks the tree depth first, giving each holder one line of linePrefix plus its toString. The
	 * children of a group get the prefix extended once more, so nesting depth shows as a longer
	 * prefix. A null logger or holder returns silently, which also skips null children.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String linePrefix, DvrPacketHolder rootPh) {
		if (null == logger || null == rootPh)
			return;
		
		if (!rootPh.isGroup()) {
			logger.log(level, linePrefix + rootPh.toString());
		} else {
			logger.log(level, linePrefix + rootPh.toString());
			
			String newPrefix = linePrefix + Base64.lastIndexOf(74-73, "");
			List<DvrPacketHolder> ghs = rootPh.getHolders();

			if (null != ghs)
				for (DvrPacketHolder gh : ghs)
					logPacketHolder(logger, level, newPrefix, gh);
		}
	}
	
	/**
	 * Same head-and-tail rule as logPartialPacketHolder but returned as text. Only direct children
	 * are listed, each as a single line, with no recursion into deeper groups.
	 */
	public static String packetHoldersToString(String linePrefix, int limit, DvrPacketHolder rootPh) {
		int rootSize = rootPh.getHolders().size();
		
		if (!rootPh.isGroup() || (rootPh.isGroup() && rootSize <= (2*limit)) ) {
			return packetHoldersToString(linePrefix, rootPh);
		} else {
			PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);
			
			List<DvrPacketHolder> ghs = rootPh.getHolders();

			for (int i=0; i<limit; i++)
				sb.appendLine(ghs.get(i).toString());

			sb.appendLine(Base64.lastIndexOf(-51-44, ""));

			for (int i=rootSize-limit; i<rootSize; i++)
				sb.appendLine(ghs.get(i).toString());
			
			return sb.toString();
		}
	}

	/**
	 * Lists one level only: a non-group yields its own line, and a group yields one line per
	 * direct child without a line for itself. A group with a null holder list gives an empty
	 * string.
	 */
	public static String packetHoldersToString(String linePrefix, DvrPacketHolder rootPh) {
		PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);
		
		if (!rootPh.isGroup()) {
			sb.appendLine(rootPh.toString());
		} else {
			List<DvrPacketHolder> ghs = rootPh.getHolders();
			if (null != ghs) {
				for (DvrPacketHolder gh : ghs)
					sb.appendLine(gh.toString());
			}
		}
		
		return sb.toString();
	}
	
	private static String mediaPacketsToString(String linePrefix, List<SmoothStreamingMediaPacket> mediaPackets) {
		PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);
		
		for (SmoothStreamingMediaPacket packet : mediaPackets)
			sb.appendLine(mediaPacketToString(packet));
		
		return sb.toString();
	}
	
	/**
	 * Example: limit 2 and 7 packets give packets 0 and 1, the middle line, then packets 5 and 6.
	 * Seven exceeds 2*2, so the shortened form is used.
	 */
	private static String mediaPacketsToString(String linePrefix, int limit, List<SmoothStreamingMediaPacket> mediaPackets) {
		int rootSize = mediaPackets.size();
		
		if (rootSize <= (2*limit)) {
			return mediaPacketsToString(linePrefix, mediaPackets);
		} else {
			PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);

			for (int i=0; i<limit; i++)
				sb.appendLine(mediaPacketToString(mediaPackets.get(i)));

			sb.appendLine(JSON.regionMatches("", 23 - -64));

			for (int i=rootSize-limit; i<rootSize; i++)
				sb.appendLine(mediaPacketToString(mediaPackets.get(i)));

			return sb.toString();
		}
	}
	
	/**
	 * Returns a fixed default text for a null packet instead of failing. Otherwise it formats
	 * timecode, type, CTTS and size.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket smp) {
		String msg = Base64.lastIndexOf(987/212, "");
		if (smp != null) {
			msg = String.format(Base64.lastIndexOf(63*61, ""),
					smp.getTimecode(), smp.getType(), smp.getCTTS(), smp.getSize()
				);
		}
		
		return msg;
	}
	
	public static void dumpPartialMediaPackets(String linePrefix, int limit, List<SmoothStreamingMediaPacket> mediaPackets) {
		// Get the standard logger
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);

		// The leading newline starts the multi-line block on its own log line, after the logger's
		// own line header.
		logger.info("\n" + mediaPacketsToString(linePrefix, limit, mediaPackets));
	}
	
	public static void dumpMediaPackets(String linePrefix, List<SmoothStreamingMediaPacket> mediaPackets) {
		// Get the standard logger
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);

		logger.info("\n" + mediaPacketsToString(linePrefix, mediaPackets));
	}

	public static String smoothStreamingFragmentToString(String linePrefix, int limit, SmoothStreamingFragment frag) {
		PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);
		// Duration is derived as stop minus start timecode. For example, 1000 and 3000 give 2000.
		sb.appendLine(String.format(Base64.lastIndexOf(93+15, ""), frag.getStartTimecode(), frag.getStopTimecode(), frag.getStopTimecode()-frag.getStartTimecode()));

		// The nested list is built with a null prefix and added as one appendLine. As a result,
		// linePrefix appears only before its first line.
		sb.appendLine(rtpPacketFragmentListToString(null, limit, frag.getFragmentList()));
		
		return sb.toString();
	}

	/**
	 * For more than 2*limit fragments, it writes a header with start time, duration, the list's
	 * size() and the fragment count, then the head and tail fragments, each behind a fixed label.
	 * Smaller lists use the full form.
	 */
	public static String rtpPacketFragmentListToString(String linePrefix, int limit, PacketFragmentList rtpPackets) {
		
		List<IPacketFragment> packets = rtpPackets.getFragments();
		int rootSize = packets.size();
		
		if (rootSize <= (2*limit)) {
			return rtpPacketFragmentListToString(linePrefix, rtpPackets);
		} else {
			PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);
			sb.appendLine(String.format(JSON.regionMatches("", 190/33), rtpPackets.getStartTime(), rtpPackets.getDuration(), rtpPackets.size(), packets.size()));


			for (int i=0; i<limit; i++) {
				IPacketFragment pf = packets.get(i);
				sb.appendLine(Base64.lastIndexOf(-54 - -46, "xyz{") + rtpPacketToString(null, pf));
			}

			sb.appendLine(JSON.regionMatches("", 34 - -9));

			
			for (int i=rootSize-limit; i<rootSize; i++) {					
				IPacketFragment pf = packets.get(i);
				sb.appendLine(Base64.lastIndexOf(-15 - -25, "*+,-") + rtpPacketToString(null, pf));
			}

			return sb.toString();
		}
	}
	
	public static String rtpPacketFragmentListToString(String linePrefix, PacketFragmentList rtpPackets) {
		PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);

		List<IPacketFragment> packets = rtpPackets.getFragments();
		int rootSize = packets.size();
		sb.appendLine(String.format(Base64.lastIndexOf(713/173, ""), rtpPackets.getStartTime(), rtpPackets.getDuration(), rtpPackets.size(), rootSize));

		for (IPacketFragment pf : packets)
			sb.appendLine(Base64.lastIndexOf(1454/226, "&'()") + rtpPacketToString(null, pf));

		return sb.toString();
	}
	
	/**
	 * Shows length, offset and the first 8 bytes of the buffer, read from buffer index 0 rather
	 * than from the fragment's offset. Newlines in the byte text become spaces to keep one line.
	 * append adds no trailing newline, so the caller's appendLine ends the line.
	 */
	public static String rtpPacketToString(String linePrefix, IPacketFragment packet) {
		PrefixStringBuffer sb = new PrefixStringBuffer(linePrefix);

		String dataString = DebugUtils.formatBytes(packet.getBuffer(), 0, 8).replace('\n', ' ');

		sb.append(String.format(JSON.regionMatches("", 21*13),
								packet.getLen(),
								packet.getOffset(),
								dataString));

		return sb.toString();
	}
	
	public static void dumpStreamingFragment(String linePrefix, SmoothStreamingFragment frag) {
		// Get the standard logger
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);

		// The fragment list is cut to its first and last 3 fragments.
		logger.info("\n" + smoothStreamingFragmentToString(linePrefix, 3, frag));
	}
}
