/*
 * Holds three long timecodes, all set together by the constructor.
 */
package com.lanteza.wms.dvr;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
}
