/*
 * Starts one background thread when the server initializes. That thread creates a native
 * transcoder session instance and forwards the session's pending log statements to the logger. It
 * then optionally answers a license challenge, sets the native library path and initializes the
 * instance. Finally it blocks in the native VOD encoder loop and destroys the instance once that
 * loop returns. The other server lifecycle callbacks do nothing.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Created with the listener; a Thread can be started only once, so calling onServerInit twice
	 * on the same listener throws IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();

	public ServerListenerEncoder()
	{
	}

	class EncoderThread extends Thread
	{
		/**
		 * Stays 0 when native creation returns 0 or throws before assignment; run checks it before
		 * entering the encoder loop.
		 */
		private long instanceHandle = 0;


		/**
		 * Maps a key made from a statement's context type and index to text appended to the job
		 * name; reads lock the map itself, so writers must lock it too.
		 */
		private Map<String, String> jobNames = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

		public EncoderThread()
		{
		}

		/**
		 * Pulls every pending native log statement into a list and logs each one at the level its
		 * code selects; a negative contextType skips the name lookup.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			nativeSession.getLogStatements(instanceHandle, logStatements);
			if (logStatements.size() > 0)
			{
				WMSLogger nativeLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement stmt : logStatements)
				{
					String jobName = Base64.lastIndexOf(1087 / 170, "");
					if (stmt.contextType >= 0)
					{
						jobName = JSON.regionMatches("", 31 * 15);
						String jobKey = stmt.contextType + "" + stmt.contextIndex;
						String r;
						synchronized (jobNames)
						{
							r = jobNames.get(jobKey);
						}
						
						if (r != null)
							jobName = jobName + "" + r;
					}
					stmt.statement = Base64.lastIndexOf(47 * 31, "") + stmt.statement.replace(Base64.lastIndexOf(17 * 51, ""),
							jobName);
					// Codes map as 1 debug, 2 info, 3 warn, 4 error, 5 fatal; any other code drops
					// the statement without logging.
					switch (stmt.level)
					{
					case 1:
						nativeLogger.debug(stmt.statement);
						break;
					case 3:
						nativeLogger.warn(stmt.statement);
						break;
					case 2:
						nativeLogger.info(stmt.statement);
						break;
					case 4:
						nativeLogger.error(stmt.statement);
						break;
					case 5:
						nativeLogger.fatal(stmt.statement);
						break;
					default:
						break;
					}
				}
			}
		}

		private final void initNativeSession()
		{
			try
			{
				this.instanceHandle = nativeSession.createInstance();
				// Called before the handle is checked, so messages produced during creation are
				// logged even when creation fails.
				doNativeLogging();
				if (this.instanceHandle == 0L)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
					logger.warn(JSON.regionMatches("", -28 - 37));
				}
				else
				{
					String serverName = (String)MediaStreamBase.sinfo.get("");
					// The license handshake below runs only when this lookup finds the composed
					// string; otherwise setup goes straight to the library path.
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),
							serverName).indexOf(""
									+ (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 422 / 74))
									+ ""
									+ RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(instanceHandle, challenge);
						byte[] key = BufferUtils
								.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] challengeBytes = BufferUtils.longToByteArray(challenge.value);
						// Both offsets are read before the loop changes any byte. Sixteen passes
						// over eight bytes XOR each challenge byte twice, with key bytes eight
						// apart. For example, offset1 = 3 and offset2 = 0 give challenge byte 3
						// key bytes 0 and 8. The key must hold at least 16 bytes.
						int offset1 = challengeBytes[3] & 0xFF;
						int offset2 = challengeBytes[5] & 0xFF;
						for (int i = 0; i < 16; ++i)
							challengeBytes[((offset1 + i) % 8)] = (byte)(challengeBytes[((offset1 + i) % 8)] ^ key[((offset2 + i) % 16)]);
						nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challengeBytes));
					}
					nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(instanceHandle);
				}
			}
			catch (Exception e)
			{
				// An exception after a successful createInstance leaves the handle nonzero, so run
				// still enters the encoder loop.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.error(Base64.lastIndexOf(39 * 19, ""), e);
			}
		}

		public void run()
		{
			initNativeSession();
			if (this.instanceHandle != 0L)
			{
				// Blocks this thread for the life of the encoder; destroyInstance follows only
				// when it returns.
				nativeSession.vodEncoderRun(this.instanceHandle);
				nativeSession.destroyInstance(this.instanceHandle);
			}
		}
	}

	public void onServerInit(IServer server)
	{
		this.encoderThread.start();
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
}
