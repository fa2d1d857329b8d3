package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

/**
 * An artifact saved for a checkpoint. The missing flag tells that the artifact did not exist when
 * the checkpoint was taken. The ACDL, binary and extended properties are optional.
 */
public class CheckpointedArtifact
{
	private String artifactId = null;
	private String artifactType = null;
	private boolean isMissingArtifact = false;
	private InputStream acdl = null;
	private InputStream binary = null;
	private Properties extendedProperties = null;

	public CheckpointedArtifact(String artifactId, String artifactType, boolean isMissingArtifact, InputStream acdl, InputStream binary, Properties extendedProperties)
	{
		this.artifactId = artifactId;
		this.artifactType = artifactType;
		this.isMissingArtifact = isMissingArtifact;
		this.acdl = acdl;
		this.binary = binary;
		this.extendedProperties = extendedProperties;
	}

	public String getArtifactId()
	{
		return artifactId;
	}

	public String getArtifactType()
	{
		return artifactType;
	}

	public boolean isMissingArtifact()
	{
		return isMissingArtifact;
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
