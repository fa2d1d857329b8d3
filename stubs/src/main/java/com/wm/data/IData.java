/*
 * Stand-in for the host server's pipeline document: named values kept in the order they were
 * first put. Serializable, so that the host server stand-in can receive it.
 */
package com.wm.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class IData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public IDataCursor getCursor()
	{
		return new IDataCursor(this);
	}

	/**
	 * The values in order, for the stand-ins that print a pipeline.
	 */
	public Map<String, Object> getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			Object value = entry.getValue();
			text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
					.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
		}
		return text.append('}').toString();
	}
}
