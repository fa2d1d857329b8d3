/*
 * Stand-in for the host server's file helper.
 */
package com.wm.util;

import java.io.File;
import java.io.IOException;

public class Files
{
	/**
	 * A missing or unreadable file throws IOException.
	 */
	public static byte[] readFully(File file) throws IOException
	{
		return java.nio.file.Files.readAllBytes(file.toPath());
	}
}
