/*
 * Stand-in for the host server's ISO 8601 date coder; it writes UTC with milliseconds.
 */
package com.wm.soap.encoding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601DateTimeCoder
{
	public String encode(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
