/*
 * Receives error and warning messages from a CEA608ToTimedTextConverter, together with that
 * converter.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserError(CEA608ToTimedTextConverter parser, String message);

	public void handleParserWarning(CEA608ToTimedTextConverter parser, String message);
}
