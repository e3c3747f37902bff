package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * HTTP request of a streaming session: adds access to the underlying request message and the byte range header.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	public static final String HEADER_RANGE = "Range";

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public boolean isByteRangeRequest()
	{
		return getByteRange() != null;
	}

	/**
	 * Parses a single range of the form "bytes=start-end", "bytes=start-" or "bytes=-suffixLength".
	 * A suffix range is returned with a negative start. Returns null when there is no usable range.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		String rangeStr = getHeader(HEADER_RANGE);
		// Falls back to the lowercase header name when the exact name is absent.
		if (rangeStr == null)
			rangeStr = getHeader(HEADER_RANGE.toLowerCase());
		if (rangeStr == null)
			return null;

		rangeStr = rangeStr.trim();
		int pos = rangeStr.indexOf('=');
		if (pos < 0)
			return null;
		String unit = rangeStr.substring(0, pos).trim();
		if (!unit.equalsIgnoreCase("bytes"))
			return null;
		String spec = rangeStr.substring(pos + 1).trim();
		// Only the first range of a comma-separated list is used.
		int comma = spec.indexOf(',');
		if (comma >= 0)
			spec = spec.substring(0, comma).trim();
		int dash = spec.indexOf('-');
		if (dash < 0)
			return null;

		try
		{
			String startStr = spec.substring(0, dash).trim();
			String endStr = spec.substring(dash + 1).trim();
			if (startStr.length() == 0)
			{
				if (endStr.length() == 0)
					return null;
				// "bytes=-500" gives start -1 and length 500.
				long suffixLen = Long.parseLong(endStr);
				return new HTTPStreamerByteRange(-1, suffixLen);
			}
			long start = Long.parseLong(startStr);
			// An open-ended range runs to Long.MAX_VALUE, so start plus length cannot overflow.
			// For example "bytes=100-" gives length Long.MAX_VALUE - 100.
			long len = Long.MAX_VALUE - start;
			if (endStr.length() > 0)
			{
				long end = Long.parseLong(endStr);
				// A reversed range is treated as having no range.
				if (end < start)
					return null;
				// Both ends are inclusive, so "bytes=0-499" gives length 500.
				len = end - start + 1;
			}
			return new HTTPStreamerByteRange(start, len);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric bounds also give no range.
			return null;
		}
	}
}
