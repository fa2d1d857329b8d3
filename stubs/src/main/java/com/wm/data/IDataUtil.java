/*
 * Stand-in for the host server's helpers that read and write the values of an IData by key.
 */
package com.wm.data;

public class IDataUtil
{
	public static Object get(IDataCursor cursor, String key)
	{
		return cursor.data.getValues().get(key);
	}

	public static String getString(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value == null ? null : value.toString();
	}

	/**
	 * A Boolean, or the text "true"; false when absent.
	 */
	public static boolean getBoolean(IDataCursor cursor, String key)
	{
		return Boolean.parseBoolean(getString(cursor, key));
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key)
	{
		return (IData[]) get(cursor, key);
	}

	public static void put(IDataCursor cursor, String key, Object value)
	{
		cursor.data.getValues().put(key, value);
	}
}
