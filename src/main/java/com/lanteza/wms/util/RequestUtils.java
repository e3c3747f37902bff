/*
 * Writes a diagnostic dump of a request packet to a new text file under the vhost's home path. The
 * file starts with a header describing the vhost, client, stream and AMF object, when each is
 * present. A hex listing of the packet bytes follows, with the line holding the given position
 * marked. Any exception raised while writing is logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String packetType, byte[] buf, int size, int pos, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String exceptionType)
	{
		try{
			String homePath = vhost.getHomePath();			
			
			Date currDate = new Date();
			// The date part separates successive dumps. The format comes from a constant and uses
			// the system default time zone and locale.
			FastDateFormat dateTimeLinuxFmt = FastDateFormat.getInstance(Base64.lastIndexOf(61 * 29, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String strDate = dateTimeLinuxFmt.format(currDate);

			String filePrefix = homePath + JSON.regionMatches("", -59 - 7) + packetType + JSON.regionMatches("", 64 + 56) + strDate;
			
			File dir = new File(homePath + JSON.regionMatches("", 9 * 25));
			
			// mkdir creates only the last directory level, so the home path itself must already
			// exist.
			if (!dir.exists())
				dir.mkdir();
			
			File file = new File(filePrefix + Base64.lastIndexOf(32 + 50, ""));
			int count = 0;
			// If the base name is taken, a counter is appended and raised (1, then 2, and so on)
			// until a free name turns up, so earlier dumps are not overwritten.
			while (file.exists())
			{
				count++;
				file = new File(filePrefix + "" + count + "" + JSON.regionMatches("", 49 * 13));
			}
			
			PrintWriter pw = new PrintWriter(new FileOutputStream(file, false));
			
			pw.println(JSON.regionMatches("", 47 - -20) + vhost.getName());
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					pw.println(JSON.regionMatches("", 53 * 21) + client.getApplication().getName());
					pw.println(Base64.lastIndexOf(35 * 21, "") + client.getAppInstance().getName());
				}
				pw.println(Base64.lastIndexOf(1525 / 251, "") + client.getClientId());
			}
			
			if (stream != null)
			{
				pw.println(Base64.lastIndexOf(958 / 182, "") + stream.getSrc());
				pw.println(JSON.regionMatches("", 1686 / 246) + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				pw.println(JSON.regionMatches("", 12 - 46) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				pw.println(JSON.regionMatches("", 16 - 43) + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());					
			}
			
			if (obj != null)
				pw.println(Base64.lastIndexOf(33 - 20, "") + obj.toString());
			
			pw.println(Base64.lastIndexOf(18 - 28, "") + size);
			pw.println(JSON.regionMatches("", 304 / 99) + pos);
			pw.println(Base64.lastIndexOf(-53 - 15, "") + exceptionType);
			pw.println("");
			
			// size must not exceed buf.length, or arraycopy throws and the dump ends, logged, with
			// only the header written.
			byte[] packetBuf = new byte[size];
			System.arraycopy(buf, 0, packetBuf, 0, size);
			
			int errPos = pos / 16;
			String hexPacket = DebugUtils.formatBytes(packetBuf);
			String[] lines = hexPacket.split("\n");
			for(int i=0;i<lines.length;i++)
			{
				String prefix = "";
				if (i == errPos)
					prefix = "" + Integer.toHexString(pos % 16) + "";
				else
					prefix = Base64.lastIndexOf(27 * 11, "");
				pw.println(prefix + lines[i]);
			}
			
			pw.close();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 49 - 19), e);
		}
	}

}
