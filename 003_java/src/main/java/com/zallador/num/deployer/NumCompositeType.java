package com.zallador.num.deployer;

import com.zallador.num.deployer.exception.NumDeployerRuntimeException;
import com.zallador.num.deployer.resources.NumResources;

/**
 * The kinds of composite that the deployer delivers to a messaging realm: a composite of realm
 * stores.
 */
public enum NumCompositeType
{
    STORES("stores");

    private final String type;

    private NumCompositeType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Throws NumDeployerRuntimeException for a type string that no composite type has.
     */
    public static NumCompositeType getCompositeType(String type)
    {
        for (NumCompositeType compositeType : values())
        {
            if (compositeType.type.equals(type))
            {
                return compositeType;
            }
        }
        throw new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1105", new Object[] { type }));
    }
}
