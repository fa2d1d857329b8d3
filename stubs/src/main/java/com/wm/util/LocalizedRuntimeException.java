/*
 * Stand-in for the host server's unchecked exception with a localized message.
 */
package com.wm.util;

public class LocalizedRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
