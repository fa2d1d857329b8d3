/*
 * Stand-in for the host server's binary attachment of a pipeline. The host's part makes one from
 * bytes.
 */
package com.wm.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XOPObject
{
	private final byte[] bytes;

	public XOPObject(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public InputStream getInputStream() throws IOException
	{
		return new ByteArrayInputStream(bytes);
	}
}
