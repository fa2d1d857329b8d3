/*
 * Stand-in for the host server's service name, written folder.subfolder:service.
 */
package com.wm.lang.ns;

public class NSName
{
	private final String name;

	private NSName(String name)
	{
		this.name = name;
	}

	public static NSName create(String name)
	{
		return new NSName(name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
