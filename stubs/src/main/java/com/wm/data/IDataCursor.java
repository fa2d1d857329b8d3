/*
 * Stand-in for the host server's cursor over an IData. It stands at the end of the document, so
 * insertAfter appends a new key there (a key already present keeps its place and takes the value).
 */
package com.wm.data;

public class IDataCursor
{
	final IData data;

	IDataCursor(IData data)
	{
		this.data = data;
	}

	public void last()
	{
		// The cursor always stands at the end.
	}

	public void insertAfter(String key, Object value)
	{
		data.getValues().put(key, value);
	}

	public void destroy()
	{
		// Nothing is held.
	}
}
