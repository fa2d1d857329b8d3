package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

/**
 * An artifact delivered for a deployment: its ACDL, its binary and optional extended properties.
 * The streams belong to whoever reads them, who must close them.
 */
public class DeliveredArtifact
{
	private InputStream acdl = null;
	private InputStream binary = null;
	private Properties extendedProperties = null;

	public DeliveredArtifact(InputStream acdl, InputStream binary, Properties extendedProperties) throws PersistenceException
	{
		this.acdl = acdl;
		this.binary = binary;
		this.extendedProperties = extendedProperties;
	}

	public InputStream getACDL()
	{
		return acdl;
	}

	public InputStream getArtifactBinary()
	{
		return binary;
	}

	public Properties getExtendedProperties()
	{
		return extendedProperties;
	}
}
