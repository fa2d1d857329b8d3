/*
 * Stand-in for the host server's IData factory.
 */
package com.wm.data;

public class IDataFactory
{
	public static IData create()
	{
		return new IData();
	}

	/**
	 * Each row is a key and its value, kept in the given order.
	 */
	public static IData create(Object[][] rows)
	{
		IData data = new IData();
		for (Object[] row : rows)
		{
			data.getValues().put((String) row[0], row[1]);
		}
		return data;
	}
}
