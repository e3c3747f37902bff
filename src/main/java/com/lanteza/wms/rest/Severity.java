/*
 * Provides valueOf, which ignores its int argument and returns its String argument unchanged, plus
 * Error and Warning marker interfaces usable as Bean Validation payloads.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
   
	public static String valueOf(int val, String val2)
	{
		return val2;
	}

	public interface Error extends Payload {}

	public interface Warning extends Payload {}
}
