package com.zallador.num.deployer.utils;

import com.zallador.num.deployer.exception.NumDeployerRuntimeException;
import com.zallador.num.deployer.resources.NumResources;

/**
 * The kinds of store that a messaging realm holds, by their type string.
 */
public enum NumAssetType
{
    CHANNEL("channel"), QUEUE("queue");

    private final String type;

    private NumAssetType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Throws NumDeployerRuntimeException for a type string that no asset type has.
     */
    public static NumAssetType getAssetType(String type)
    {
        for (NumAssetType assetType : values())
        {
            if (assetType.type.equals(type))
            {
                return assetType;
            }
        }
        throw new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1104", new Object[] { type }));
    }
}
