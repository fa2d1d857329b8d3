/*
 * Stand-in for the host's report message: what a deployer operation says about one asset of a
 * composite. Its timestamp is the time it was made.
 */
package com.webmethods.deployer.common.acdl;

import java.util.Date;

public class AcdlReportMessage
{
	public enum MessageType
	{
		INFO, WARNING, ERROR
	}

	private final MessageType messageType;
	private final String text;
	private final Date timestamp = new Date();
	private final String compositeName;
	private final String compositeType;
	private final String assetName;
	private final String implementationType;

	public AcdlReportMessage(MessageType messageType, String text, String compositeName, String compositeType, String assetName, String implementationType)
	{
		this.messageType = messageType;
		this.text = text;
		this.compositeName = compositeName;
		this.compositeType = compositeType;
		this.assetName = assetName;
		this.implementationType = implementationType;
	}

	public MessageType getMessageType()
	{
		return messageType;
	}

	public String getText()
	{
		return text;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public String getCompositeName()
	{
		return compositeName;
	}

	public String getCompositeType()
	{
		return compositeType;
	}

	public String getAssetName()
	{
		return assetName;
	}

	public String getImplementationType()
	{
		return implementationType;
	}
}
