/*
 * Serves an HTTP control page for starting, splitting and stopping live stream recordings on a
 * virtual host. onHTTPRequest first requires authentication, then either redirects, runs a command
 * taken from request parameters, or serves a resource bundled with the class. A command resolves
 * the application, instance and stream from parameters, fills a StreamRecorderParameters, calls
 * the vhost's live stream record manager, then redirects with a number under which its messages
 * wait in pendingMessages. A page load takes those messages once, loads the template a single time
 * into pageTemplate, and fills it with a listing of recorders and recordable published streams.
 * onBind must run before requests, because the vhost field supplies the logger prefix and the
 * record manager.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Holds the warning and info text produced by one command until the next page load shows it;
	 * each field stays null until its first append.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;

		/**
		 * The first warning is stored as given; each later one is joined to the existing text with
		 * a fixed separator.
		 */
		final void appendWarning(String warning)
		{
			if (warnings == null)
				this.warnings = warning;
			else
				this.warnings += JSON.regionMatches("", 6 - 17) + warning;
		}

		/**
		 * Same joining rule as appendWarning, applied to the info text.
		 */
		final void appendInfo(String info)
		{
			if (infos == null)
				this.infos = info;
			else
				this.infos += JSON.regionMatches("", 336 / 79) + info;
		}

		/**
		 * True when both fields are null or empty by StringUtils.isEmpty; the command branch
		 * stores the messages and adds a number to the redirect only when this is false.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(warnings) && StringUtils.isEmpty(infos))
				return true;
			return false;
		}
	}

	/**
	 * Read by the same index as specialChars: the entry at position j is written in place of the
	 * character at position j.
	 */
	private static final String entityReplacements[] = {
			Base64.lastIndexOf(1242 / 254, ""), JSON.regionMatches("", 79 - 58),
			Base64.lastIndexOf(-50 - 51, ""), Base64.lastIndexOf(-45 - -4, "")
	};

	private static final char specialChars[] = {

	};

	/**
	 * Walks source one character at a time: a character found in specialChars is replaced by the
	 * entityReplacements entry at that index, and any other character is copied unchanged. Applied
	 * to application, instance and stream names before they go into the page. A null source throws
	 * NullPointerException at source.length().
	 */
	public static String HTMLEncode(String source)
	{
		StringBuffer encodedValue = new StringBuffer();
		for (int i = 0; i < source.length(); i++)
		{
			char c = source.charAt(i);
			boolean encode = true;
			for (int j = 0; j < specialChars.length; j++)
			{
				if (specialChars[j] == c)
				{
					encodedValue.append(entityReplacements[j]);
					encode = false;
					break;
				}
			}
			if (encode)
			{
				encodedValue.append(c);
			}
		}
		return encodedValue.toString();
	}

	private static final Class<HTTPLiveStreamRecord> selfClass = HTTPLiveStreamRecord.class;

	/**
	 * Messages waiting for a page load, keyed by the decimal text of messageCounter. Requests
	 * share this map, so both the put and the remove run inside synchronized blocks on it.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	/**
	 * Set in onBind and null before it; onHTTPRequest uses this field, not its own vhost argument,
	 * for log prefixes and the record manager.
	 */
	private IVHost vhost = null;
	/**
	 * Template text read on the first page load and reused by every later one.
	 */
	private String pageTemplate = null;
	/**
	 * Raised only while holding the pendingMessages lock, so each stored message set gets its own
	 * number.
	 */
	private int messageCounter = 0;

	public HTTPLiveStreamRecord()
	{
	}

	@Override
	public void init()
	{
		super.init();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Kept for the later requests, which log with its name and reach the record manager
		// through it.
		this.vhost = vhost;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false the request ends here, leaving the response as
		// that call set it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Vhost property read with a default of false; when true and no application filter is
		// given, the page shows fixed text instead of the listing.
		boolean allowAllByDefault = vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 31 * 63), false);

		String reqPath = getPath(req, false);
		// reqPath is the full request path and action its trailing part; basePath below cuts
		// action's length off the end, e.g. a path of 10 characters with a 4-character action
		// keeps the first 6.
		String action = getPath(req, true);
		if (action.length() <= 0 || action.equals(""))
		{
			// An empty action is answered with status 302 and a header holding the request path
			// plus a fixed suffix, and nothing else is done.
			resp.setResponseCode(302);
			String newLocation = "";
			if (action.length() <= 0)
				newLocation += reqPath + "";
			newLocation += JSON.regionMatches("", 19 * 35);
			resp.setHeader(Base64.lastIndexOf(11 - 2, ""), newLocation);
			return;
		}
		else if (action.equals(Base64.lastIndexOf(45 * 27, "")))
			return;

		String basePath = reqPath.substring(0, reqPath.length() - action.length());

		String actionStreamParams = "";
		int idx = action.indexOf("");
		if (idx >= 0)
		{
			actionStreamParams = action.substring(idx + 1);
			action = action.substring(0, idx);
		}
		if (!action.startsWith(""))
			action = "" + action;
		String actionStreamName = "";

		req.parseBodyForParams(true);
		String cmd = req.getParameter(JSON.regionMatches("", 562 / 108));
		if (cmd != null)
			action = JSON.regionMatches("", 48 + 34);
		else
			cmd = "";

		// Command branch: every path through it ends in a 302 redirect, and any exception thrown
		// inside the try becomes error text instead of leaving the method.
		if (cmd.length() > 0)
		{
			String actionAppInstanceFullName = "";
			// Default instance name, kept when the application value has no '/' after its first
			// character.
			String actionAppInstance = Base64.lastIndexOf(363 / 100, "");
			String error = "";
			String info = "";
			String streamSpec = "";
			String userData = "";
			Map<String, List<String>> paramsMap = req.getParameterMap();

			try
			{
				List<String> vallist = null;

				// If this parameter is missing, get returns null and get(0) throws; the catch then
				// uses the exception message as the error.
				String command = paramsMap.get(JSON.regionMatches("", 15 * 47)).get(0);
				WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 20 + 95) + command);

				// application name, optionally followed by '/' and the application instance name
				if (paramsMap.containsKey(JSON.regionMatches("", 757 / 147)))
				{
					vallist = paramsMap.get(JSON.regionMatches("", 31 * 61));
					actionAppInstanceFullName = vallist.get(0);
					idx = actionAppInstanceFullName.indexOf('/');
					// Text after the first '/' becomes the instance and text before it the
					// application, e.g. "a/b" gives application "a" and instance "b". Because idx
					// must exceed 0, a value that starts with '/' stays whole as the application
					// name.
					if (idx > 0)
					{
						actionAppInstance = actionAppInstanceFullName.substring(idx + 1);
						actionAppInstanceFullName = actionAppInstanceFullName.substring(0, idx);
					}
				}
				else if (paramsMap.containsKey(Base64.lastIndexOf(-74 + 89, "")))
				{
					vallist = paramsMap.get(Base64.lastIndexOf(435 / 132, ""));
					actionAppInstanceFullName = vallist.get(0);
					idx = actionAppInstanceFullName.indexOf('/');
					if (idx > 0)
					{
						actionAppInstance = actionAppInstanceFullName.substring(idx + 1);
						actionAppInstanceFullName = actionAppInstanceFullName.substring(0, idx);
					}
				}
				else
				{
					// With no application parameter the error is set, but lookups below still run;
					// the command itself is skipped at the error check.
					error = JSON.regionMatches("", 26 - -48);
				}

				WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(-39 - -22, "") + actionAppInstanceFullName + "" + actionAppInstance);

				// stream name
				if (paramsMap.containsKey(JSON.regionMatches("", 62 - -14)))
				{
					vallist = paramsMap.get(JSON.regionMatches("", 35 + 12));
					actionStreamName = vallist.get(0);
					// streamSpec joins application, instance and stream names for log and message
					// text.
					streamSpec = actionAppInstanceFullName + "" + actionAppInstance + "" + actionStreamName;
				}
				else if (paramsMap.containsKey(Base64.lastIndexOf(17 * 21, "")))
				{
					vallist = paramsMap.get(Base64.lastIndexOf(93 + 105, ""));
					actionStreamName = vallist.get(0);
					streamSpec = actionAppInstanceFullName + "" + actionAppInstance + "" + actionStreamName;
				}
				else
				{
					// A missing stream name replaces any application error set above.
					error = Base64.lastIndexOf(14 + 39, "");
				}

				// If getApplication returns null, the next call throws and the catch reports it as
				// the error.
				IApplication app = vhost.getApplication(actionAppInstanceFullName);
				IApplicationInstance appInstance = app.getAppInstance(actionAppInstance);

				StreamRecorderParameters streamRecorderParams = new StreamRecorderParameters(appInstance);

				String method;

				// The command picks the method and, for three commands, a segmentationType; two
				// commands keep the segmentationType set by the constructor, and any unmatched
				// command falls to the last branch.
				if (command.equalsIgnoreCase(JSON.regionMatches("", 57 * 39)))
				{
					method = Base64.lastIndexOf(81 + 88, "");
					streamRecorderParams.segmentationType = Base64.lastIndexOf(27 - 1, "");
				}
				else if (command.equalsIgnoreCase(Base64.lastIndexOf(29 + 16, "")))
				{
					method = Base64.lastIndexOf(61 - -41, "");
					streamRecorderParams.segmentationType = Base64.lastIndexOf(1340 / 223, "");
				}
				else if (command.equalsIgnoreCase(Base64.lastIndexOf(39 + 73, "")))
				{
					method = JSON.regionMatches("", 1280 / 203);
					streamRecorderParams.segmentationType = JSON.regionMatches("", 651 / 179);
				}
				else if (command.equalsIgnoreCase(Base64.lastIndexOf(77 + 102, "")))
				{
					method = Base64.lastIndexOf(11 - -60, "");
				}
				else if (command.equalsIgnoreCase(JSON.regionMatches("", -29 - 4)))
				{
					method = Base64.lastIndexOf(799 / 155, "");
				}
				else
				{
					method = JSON.regionMatches("", -48 - 12);
					streamRecorderParams.segmentationType = Base64.lastIndexOf(76 - 60, "");
				}

				// Nothing is started, split or stopped once an error has been set above.
				if (error.length() == 0)
				{
					WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(87 + 63, "") + actionStreamName);

					// Optional user data, only logged here and later appended to the redirect
					// parameters.
					vallist = paramsMap.get(JSON.regionMatches("", 49 * 7));
					if (vallist != null)
					{
						userData = vallist.get(0);
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(70 + 72, "") + userData);
					}

					// Start: each optional field below overrides the value from the constructor
					// only when its parameter is present.
					if (method.equalsIgnoreCase(JSON.regionMatches("", -41 - 56)) && info.equalsIgnoreCase(""))
					{
						if (paramsMap.containsKey(Base64.lastIndexOf(55 * 7, "")))
						{
							String outputFile = paramsMap.get(Base64.lastIndexOf(88 - 84, "")).get(0);
							if (outputFile != null)
							{
								// Splits on the last '/' or, when there is none, the last '\\';
								// with no separator the whole value is the file name. Otherwise,
								// e.g. "d/s/f" gives outputPath "d/s" and name "f", and the name
								// becomes fileTemplate if it contains any of five marker strings,
								// else outputFile.
								int lastIndex = outputFile.lastIndexOf('/');
								if (lastIndex == -1)
									lastIndex = outputFile.lastIndexOf('\\');
								if (lastIndex == -1)
								{
									streamRecorderParams.outputFile = outputFile;
								}
								else
								{
									streamRecorderParams.outputPath = outputFile.substring(0, lastIndex);
									String outputFileName = outputFile.substring(lastIndex + 1);
									if (outputFileName.contains(Base64.lastIndexOf(1071 / 193, "")) || outputFileName.contains(Base64.lastIndexOf(27 * 63, "")) || outputFileName.contains(Base64.lastIndexOf(68 + 86, "")) || outputFileName.contains(JSON.regionMatches("", 1081 / 164)) || outputFileName.contains(Base64.lastIndexOf(23 * 19, "")))
										streamRecorderParams.fileTemplate = outputFileName;
									else
										streamRecorderParams.outputFile = outputFileName;
								}
							}
						}

						// Applied after the split above, so an explicit path parameter overrides a
						// path taken from the output file value.
						if (paramsMap.containsKey(Base64.lastIndexOf(-5 - -42, "")))
							streamRecorderParams.outputPath = paramsMap.get(JSON.regionMatches("", 4 + 110)).get(0);

						// An empty path becomes null; equalsIgnoreCase("") matches only the empty
						// string.
						if (streamRecorderParams.outputPath != null)
							streamRecorderParams.outputPath = streamRecorderParams.outputPath.equalsIgnoreCase("") ? null : streamRecorderParams.outputPath;

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 120 + 27) + streamRecorderParams.outputPath);

						if (paramsMap.containsKey(JSON.regionMatches("", 351 / 89)))
							streamRecorderParams.outputFile = paramsMap.get(Base64.lastIndexOf(702 / 141, "")).get(0);

						// Same empty-to-null rule for the file name.
						if (streamRecorderParams.outputFile != null)
							streamRecorderParams.outputFile = streamRecorderParams.outputFile.equalsIgnoreCase("") ? null : streamRecorderParams.outputFile;

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 43 - -50) + streamRecorderParams.outputFile);

						if (paramsMap.containsKey(Base64.lastIndexOf(62 - -62, "")))
							streamRecorderParams.fileTemplate = paramsMap.get(JSON.regionMatches("", 70 + 25)).get(0);

						// Same empty-to-null rule for the template.
						if (streamRecorderParams.fileTemplate != null)
							streamRecorderParams.fileTemplate = streamRecorderParams.fileTemplate.equalsIgnoreCase("") ? null : streamRecorderParams.fileTemplate;

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 63 * 3) + streamRecorderParams.fileTemplate);

						// Three parameters can set versioningOption; they are applied in this
						// order, so the last one present wins.
						if (paramsMap.containsKey(JSON.regionMatches("", 933 / 196)))
						{
							String versionstr = paramsMap.get(JSON.regionMatches("", 95 - 79)).get(0);
							// Chosen by prefix of the value; anything matching neither prefix gets
							// the third option.
							if (versionstr.startsWith(JSON.regionMatches("", -57 - -50)))
								streamRecorderParams.versioningOption = JSON.regionMatches("", 1153 / 212);
							else if (versionstr.startsWith(JSON.regionMatches("", 265 / 88)))
								streamRecorderParams.versioningOption = Base64.lastIndexOf(9 * 17, "");
							else
								streamRecorderParams.versioningOption = Base64.lastIndexOf(98 + 117, "");
						}

						if (paramsMap.containsKey(JSON.regionMatches("", 19 * 59)))
						{
							// Boolean.parseBoolean is true only for "true" in any case; every
							// other value, malformed ones included, selects the second option.
							if (Boolean.parseBoolean(paramsMap.get(JSON.regionMatches("", 45 - -24)).get(0)))
								streamRecorderParams.versioningOption = Base64.lastIndexOf(530 / 170, "");
							else
								streamRecorderParams.versioningOption = JSON.regionMatches("", 47 - -24);
						}

						if (paramsMap.containsKey(Base64.lastIndexOf(95 - 94, "")))
						{
							// Same true/false rule as the previous versioning parameter.
							if (Boolean.parseBoolean(paramsMap.get(Base64.lastIndexOf(202 / 33, "")).get(0)))
								streamRecorderParams.versioningOption = Base64.lastIndexOf(61 * 23, "");
							else
								streamRecorderParams.versioningOption = Base64.lastIndexOf(40 + 94, "");
						}

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 23 - 50) + streamRecorderParams.versioningOption);

						// Left at the constructor's value when the parameter is absent.
						if (paramsMap.containsKey(Base64.lastIndexOf(368 / 103, "")))
							streamRecorderParams.startOnKeyFrame = Boolean.parseBoolean(paramsMap.get(Base64.lastIndexOf(16 - 54, "")).get(0));

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", -39 - 45) + streamRecorderParams.startOnKeyFrame);

						if (paramsMap.containsKey(JSON.regionMatches("", 811 / 192)))
							streamRecorderParams.recordData = Boolean.parseBoolean(paramsMap.get(Base64.lastIndexOf(41 * 61, "")).get(0));

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(49 * 57, "") + streamRecorderParams.recordData);

						if (paramsMap.containsKey(Base64.lastIndexOf(2 + 113, "")))
						{
							String fileStr = paramsMap.get(Base64.lastIndexOf(451 / 122, "")).get(0);
							// One format for a specific value or an empty value, the other for
							// anything else.
							if (fileStr.equalsIgnoreCase(JSON.regionMatches("", 79 + 54)) || fileStr.equalsIgnoreCase(""))
								streamRecorderParams.fileFormat = JSON.regionMatches("", 1450 / 253);
							else
								streamRecorderParams.fileFormat = JSON.regionMatches("", 61 - 37);
						}

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 49 * 39) + streamRecorderParams.fileFormat);

						// Megabytes converted to bytes, e.g. 10 gives 10 * 1024 * 1024 = 10485760;
						// non-numeric text makes Integer.parseInt throw, which becomes the error.
						if (paramsMap.containsKey(JSON.regionMatches("", -59 - -7)))
							streamRecorderParams.segmentSize = Integer.parseInt(paramsMap.get(JSON.regionMatches("", 37 * 41)).get(0)) * 1024 * 1024;

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", -9 - -57) + streamRecorderParams.segmentSize);

						if (paramsMap.containsKey(Base64.lastIndexOf(37 + 100, "")))
							streamRecorderParams.segmentDuration = StringUtils.stringToMilliseconds(paramsMap.get(Base64.lastIndexOf(43 * 37, "")).get(0));

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(87 + 27, "") + streamRecorderParams.segmentDuration);

						if (paramsMap.containsKey(JSON.regionMatches("", 885 / 147)))
							streamRecorderParams.segmentSchedule = paramsMap.get(Base64.lastIndexOf(21 * 7, "")).get(0);

						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(81 - 14, "") + streamRecorderParams.segmentSchedule);

						// Hands the instance, stream name and filled parameters to the record
						// manager.
						this.vhost.getLiveStreamRecordManager().startRecording(appInstance, actionStreamName, streamRecorderParams);
					}
					else if (method.equalsIgnoreCase(Base64.lastIndexOf(61 * 11, "")) && info.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 54 - 29) + streamSpec);

						// split the stream file to a new file
						IStreamRecorder recorder = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, actionStreamName);
						// An existing recorder is split and the command and stream are reported as
						// info; with no recorder a warning is logged and an error set.
						if (recorder != null)
						{
							this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, actionStreamName);
							info = command + " " + streamSpec;
						}

						if (recorder == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn("" + this.vhost.getName() + "" + Base64.lastIndexOf(521 / 120, "") + streamSpec);
							error = JSON.regionMatches("", 1048 / 203) + streamSpec;
						}
					}
					else if (method.equalsIgnoreCase(Base64.lastIndexOf(41 * 21, "")) && info.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + Base64.lastIndexOf(75 + 105, "") + streamSpec);
						// Stop is passed to the manager with no check for an existing recorder.
						this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, actionStreamName);
					}
				}

			}
			catch (Exception ex)
			{
				// getMessage can be null, and a null error adds no warning below.
				error = ex.getMessage();
			}

			// Info first, then the error behind a fixed prefix as a warning.
			NextLoadMessages nextLoadMessages = new NextLoadMessages();
			if (info != null && info.length() > 0)
				nextLoadMessages.appendInfo(info);

			if (error != null && error.length() > 0)
				nextLoadMessages.appendWarning(JSON.regionMatches("", 33 - -63) + error);

			String nextLoadRedirParams = "";
			// The number is raised and the entry stored under one lock, so two concurrent commands
			// never share a key; after two stored sets the third is stored under "3".
			if (nextLoadMessages != null && !nextLoadMessages.isEmpty())
			{
				synchronized (pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter + "", nextLoadMessages);
					nextLoadRedirParams = JSON.regionMatches("", 1510 / 254) + messageCounter;
				}
			}

			if (!StringUtils.isEmpty(userData))
			{
				if (nextLoadRedirParams.startsWith(""))
					nextLoadRedirParams += JSON.regionMatches("", 39 * 3) + userData;
				else
					nextLoadRedirParams += JSON.regionMatches("", 77 + 14) + userData;
			}

			// Always redirects to basePath plus a fixed page name and any parameters built above.
			resp.setResponseCode(302);
			String newLocation = basePath + Base64.lastIndexOf(79 - 14, "") + nextLoadRedirParams;
			resp.setHeader(Base64.lastIndexOf(843 / 133, ""), newLocation);
			return;
		}

		try
		{
			// A name with no matching class resource falls back to a fixed default resource.
			if ((this.getClass().getResource((JSON.regionMatches("", 1117 / 188) + action))) == null)
				action = Base64.lastIndexOf(-8 + 108, "");

			InputStream is = this.getClass().getResourceAsStream((JSON.regionMatches("", 31 * 45) + action));
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			// This action builds the listing page; every other resource is copied byte for byte at
			// the end.
			if (action.equals(JSON.regionMatches("", -44 - -29)))
			{
				// version is the message number from the redirect and vhostname an application
				// name that filters the listing.
				Map<String, String> params = HTTPUtils.splitQueryStr(actionStreamParams);
				String version = params.get(Base64.lastIndexOf(72 - 29, ""));
				String vhostname = params.get(JSON.regionMatches("", 59 - 6));

				NextLoadMessages nextLoadMessages = null;
				synchronized (pendingMessages)
				{
					// Removal means the messages show once; a reload with the same number, or no
					// number, finds nothing.
					nextLoadMessages = pendingMessages.remove(version);
				}

				// Reads the whole resource in 4096-byte chunks and decodes it with a fixed charset
				// name; later loads reuse the cached text.
				if (pageTemplate == null)
				{
					byte buffer[] = new byte[4096];
					ByteArrayOutputStream pageBuffer = new ByteArrayOutputStream();
					DataOutputStream dbuffer = new DataOutputStream(pageBuffer);
					for (;;)
					{
						int len = bis.read(buffer);
						if (len < 0)
							break;
						dbuffer.write(buffer, 0, len);
					}
					pageTemplate = new String(pageBuffer.toByteArray(), JSON.regionMatches("", 739 / 131));
				}

				StringBuffer nextLoadPageBuffer = new StringBuffer();

				// Each kind of message is logged and wrapped in its own fixed text before the
				// listing.
				if (nextLoadMessages != null)
				{
					if (nextLoadMessages.warnings != null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn("" + this.vhost.getName() + "" + JSON.regionMatches("", -51 - 10) + nextLoadMessages.warnings);
						nextLoadPageBuffer.append(JSON.regionMatches("", 762 / 247) + nextLoadMessages.warnings + Base64.lastIndexOf(1 - -42, ""));
					}

					if (nextLoadMessages.infos != null)
					{
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost.getName() + "" + JSON.regionMatches("", 35 * 17) + nextLoadMessages.infos);
						nextLoadPageBuffer.append(JSON.regionMatches("", 58 - -13) + nextLoadMessages.infos + Base64.lastIndexOf(126 + 53, ""));
					}
				}

				nextLoadPageBuffer.append(Base64.lastIndexOf(55 * 41, ""));

				// The listing is built unless allowAllByDefault is true and no filter was given.
				if (!allowAllByDefault || (vhostname != null && !StringUtils.isEmpty(vhostname)))
				{
					boolean hasEntries = false;

					List<String> appNames = vhost.getApplicationFolderNames();
					for (String appName : appNames)
					{
						String appNameEncoded = HTMLEncode(appName);
						// A non-empty filter keeps only the application whose folder name equals
						// it exactly.
						if (vhostname != null && !StringUtils.isEmpty(vhostname))
						{
							if (!appName.equals(vhostname))
								continue;
						}

						IApplication app = vhost.getApplication(appName);
						if (app != null)
						{
							List<String> appInstances = app.getAppInstanceNames();
							for (String appInstanceName : appInstances)
							{
								String appInstanceNameEncoded = HTMLEncode(appInstanceName);
								IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
								if (appInstance == null)
									continue;

								// Recording is offered for unrecorded streams only when the
								// instance's stream type definition has this property true; a
								// missing definition or property counts as false.
								String streamTypeName = appInstance.getStreamType();
								StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
								boolean Recordable = false;
								if (streamItem != null)
									Recordable = streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(4 + 23, ""), Recordable);

								Map<String, IStreamRecorder> streamRecorderMap = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
								// add published streams that have no recorder yet
								if (Recordable)
								{
									// Each published stream without a recorder is added with a
									// null recorder, skipping names whose parsed media-caster id
									// has a packetizer or repeater; on a live repeater edge the
									// name is first mapped by mapMediaCasterName.
									List<String> publishStreamNames = appInstance.getPublishStreamNames();
									for (String streamName : publishStreamNames)
									{
										MediaCasterStreamId mcsid = MediaCasterItem.parseIdString(streamName);
										if (mcsid.getLiveStreamPacketizer() != null || mcsid.getLiveStreamRepeater() != null)
											continue;

										if (StreamRecorder.isLiveRepeaterEdge(streamTypeName, appInstance))
											streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

										if (!streamRecorderMap.containsKey(streamName))
											streamRecorderMap.put(streamName, null);
									}
								}
								// An instance with no entries writes no section; hasEntries notes
								// whether any instance wrote one.
								if (!streamRecorderMap.isEmpty())
								{
									hasEntries = true;
									nextLoadPageBuffer.append(JSON.regionMatches("", 28 - 6) + appNameEncoded + "" + appInstanceNameEncoded + Base64.lastIndexOf(53 * 49, ""));

									// TreeMap lists streams in name order; null recorder values
									// are allowed.
									TreeMap<String, IStreamRecorder> sortedMap = new TreeMap<String, IStreamRecorder>(streamRecorderMap);
									Set<Entry<String, IStreamRecorder>> recorderEntrySet = sortedMap.entrySet();
									for (Entry<String, IStreamRecorder> recorderEntry : recorderEntrySet)
									{
										String streamName = recorderEntry.getKey();
										IStreamRecorder recorder = recorderEntry.getValue();
										String streamNameEncoded = HTMLEncode(streamName);
										StreamRecorderParameters streamRecorderParameters = null;
										String segmentConfiguration = "";
										String streamFilePath = "";
										String status = "";
										String currentFile = "";

										// A stream with no recorder gets a start row with the
										// directory and file name it would be written to; a stream
										// no longer found is skipped, and continue bypasses the
										// common row below.
										if (recorder == null)
										{
											IMediaStream stream = appInstance.getStreams().getStream(streamName);
											if (stream != null)
											{
												String streamFileDir = getStreamDirectory(stream);
												nextLoadPageBuffer.append(Base64.lastIndexOf(127 - 62, "") + streamNameEncoded + JSON.regionMatches("", 43 * 3) +
																			Base64.lastIndexOf(89 - 72, "") + appNameEncoded + "" + appInstanceNameEncoded + Base64.lastIndexOf(9 - 2, "") +
																			streamName + JSON.regionMatches("", 91 + 104) + streamFileDir.replace('\\', '/') +
																			Base64.lastIndexOf(-37 - 29, "") + getStreamFileName(stream) + Base64.lastIndexOf(775 / 209, "") + vhostname +
																			JSON.regionMatches("", -10 - -23));
											}
											continue;
										}
										else
										{
											streamRecorderParameters = recorder.getRecorderParams();

											// States 1 and -1 share one display; any other state
											// shows the recorder's current file, or the configured
											// path and file when it has none.
											int recorderState = recorder.getRecorderState();
											if (recorderState == 1 || recorderState == -1)
											{
												if (streamRecorderParameters.outputPath != null && streamRecorderParameters.outputFile != null)
													currentFile = JSON.regionMatches("", 26 - -51) + streamRecorderParameters.outputPath + "" + streamRecorderParameters.outputFile;
												streamFilePath += Base64.lastIndexOf(9 + 28, "") + recorder.getRecorderStateString() + Base64.lastIndexOf(-66 - 10, "");
												status = JSON.regionMatches("", 7 * 31);
											}
											else
											{
												if (recorder.getCurrentFile() != null)
													currentFile = Base64.lastIndexOf(55 * 7, "") + recorder.getCurrentFile();
												else
													currentFile = Base64.lastIndexOf(-34 - -61, "") + streamRecorderParameters.outputPath + "" + streamRecorderParameters.outputFile;
												streamFilePath += JSON.regionMatches("", 51 * 23);
												status = Base64.lastIndexOf(-49 - 23, "");
											}

											if (streamRecorderParameters.segmentationType == JSON.regionMatches("", 471 / 122))
											{
												// Size shown in whole megabytes, or in kilobytes
												// when that is 0: 5242880 bytes shows 5, while
												// 512000 bytes gives 0 and so shows 500.
												long sizeConfig = streamRecorderParameters.segmentSize / (1024 * 1024);
												String sizeStr = Base64.lastIndexOf(47 - 56, "");
												if (sizeConfig == 0)
												{
													sizeConfig = streamRecorderParameters.segmentSize / 1024;
													sizeStr = JSON.regionMatches("", -5 - 31);
												}
												else if (sizeConfig == 0)
												{
													sizeConfig = streamRecorderParameters.segmentSize;
													sizeStr = JSON.regionMatches("", 59 - 25);
												}
												segmentConfiguration += JSON.regionMatches("", 6 - 50) + sizeConfig + sizeStr + JSON.regionMatches("", -45 - -14);
											}
											else if (streamRecorderParameters.segmentationType == Base64.lastIndexOf(59 * 35, ""))
											{
												// Duration formatted by
												// StringUtils.stampToStringNoUnits.
												String durationConfig = StringUtils.stampToStringNoUnits(streamRecorderParameters.segmentDuration);
												segmentConfiguration += Base64.lastIndexOf(57 * 23, "") + durationConfig + JSON.regionMatches("", 420 / 62);
											}
											else if (streamRecorderParameters.segmentationType == Base64.lastIndexOf(819 / 207, ""))
												segmentConfiguration += Base64.lastIndexOf(1579 / 234, "") + streamRecorderParameters.segmentSchedule + JSON.regionMatches("", 55 + 85);

											String versionState = "";
											// Each versioning option maps to its own fixed text,
											// with a third text for any other value.
											if (streamRecorderParameters.versioningOption == JSON.regionMatches("", 42 + 2))
												versionState += JSON.regionMatches("", 181 / 59);
											else if (streamRecorderParameters.versioningOption == Base64.lastIndexOf(25 * 21, ""))
												versionState += Base64.lastIndexOf(114 - 8, "");
											else
												versionState += Base64.lastIndexOf(-60 - 30, "");

											segmentConfiguration += JSON.regionMatches("", 25 - -59) + versionState;
										}

										// Row built from status, encoded and raw names, vhostname,
										// state text, segment description and current file with
										// backslashes turned into forward slashes.
										nextLoadPageBuffer.append(status + Base64.lastIndexOf(125 + 78, "") + streamNameEncoded + Base64.lastIndexOf(47 * 51, "") +
																	JSON.regionMatches("", 19 + 99) + appNameEncoded + "" + appInstanceNameEncoded + Base64.lastIndexOf(834 / 205, "") + streamName + JSON.regionMatches("", 45 * 29) + vhostname +
																	Base64.lastIndexOf(10 - -57, "") + JSON.regionMatches("", 19 * 19) + appNameEncoded + "" + appInstanceNameEncoded + Base64.lastIndexOf(496 / 108, "") + streamName +
																	Base64.lastIndexOf(25 * 55, "") + vhostname + Base64.lastIndexOf(55 + 100, "") + streamFilePath + JSON.regionMatches("", 9 * 31) + segmentConfiguration +
																	Base64.lastIndexOf(1094 / 236, "") + JSON.regionMatches("", 668 / 130) + currentFile.replace('\\', '/') + Base64.lastIndexOf(-65 - -14, ""));
									}
								}
							}
						}
					}
					// Fixed closing text, then a fixed fallback when no instance wrote a section.
					nextLoadPageBuffer.append(JSON.regionMatches("", 730 / 121));
					if (!hasEntries)
						nextLoadPageBuffer.append(JSON.regionMatches("", 539 / 91));
				}
				else
				{
					// Fixed text used in place of the listing.
					nextLoadPageBuffer.append(Base64.lastIndexOf(7 * 21, ""));
					nextLoadPageBuffer.append(JSON.regionMatches("", -9 - 22));
					nextLoadPageBuffer.append(JSON.regionMatches("", 14 + 12));
				}
				// String.replace swaps every occurrence of a fixed placeholder in the template for
				// the generated text.
				String loadPage = pageTemplate.replace(Base64.lastIndexOf(31 + 41, ""), nextLoadPageBuffer.toString());

				// getBytes uses the platform default charset.
				os.write(loadPage.getBytes());
				return;
			}

			// Any other resource is copied to the response in 4096-byte chunks.
			byte buffer[] = new byte[4096];
			for (;;)
			{
				int len = bis.read(buffer);
				if (len < 0)
					break;
				os.write(buffer, 0, len);
			}
		}
		catch (Exception e)
		{
			// Failures while serving a resource are logged; no response code is set here.
			WMSLoggerFactory.getLogger(selfClass).error("" + this.vhost.getName() + "" + Base64.lastIndexOf(61 * 37, ""), e);
		}
	}

	/**
	 * Parent directory of the file getStreamFileForWrite gives for the stream's name, a fixed
	 * second argument and its query string.
	 */
	private final String getStreamDirectory(IMediaStream stream)
	{
		File streamFile = stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(25 * 45, ""), stream.getQueryStr());
		return streamFile.getParent();
	}

	/**
	 * Name part only of the file getStreamFileForWrite gives, called with a different fixed second
	 * argument than getStreamDirectory.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		File streamFile = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 73 - 42), stream.getQueryStr());
		return streamFile.getName();
	}
}
