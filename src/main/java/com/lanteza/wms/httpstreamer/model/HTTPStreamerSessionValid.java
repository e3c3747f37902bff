/*
 * Two public flags: a session starts active and not yet validated.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isActive = true;
	public boolean isValidated = false;
}
