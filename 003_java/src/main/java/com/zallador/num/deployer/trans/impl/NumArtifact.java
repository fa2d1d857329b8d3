/*
 * Holds one composite as an ACDL names it: readAcdl in NumDeploymentManager fills it, and
 * createCheckpoint and the report messages read it.
 */
package com.zallador.num.deployer.trans.impl;

import java.util.List;

import com.zallador.num.deployer.NumCompositeType;

/**
 * A composite and the assets it holds, as an ACDL names them.
 */
public class NumArtifact
{
    /**
     * Taken from the composite element's name attribute, which is empty when that attribute is
     * absent.
     */
    private String compositeName = null;
    /**
     * Null when the ACDL gives no type; compositeType() then yields null.
     */
    private NumCompositeType compositeType = null;
    /**
     * A null list is treated by createCheckpoint as a composite with no assets.
     */
    private List<NumAsset> assetList = null;

    public String getCompositeName()
    {
        return compositeName;
    }

    public void setCompositeName(String compositeName)
    {
        this.compositeName = compositeName;
    }

    public NumCompositeType getCompositeType()
    {
        return compositeType;
    }

    public void setCompositeType(NumCompositeType compositeType)
    {
        this.compositeType = compositeType;
    }

    public List<NumAsset> getAssetList()
    {
        return assetList;
    }

    public void setAssetList(List<NumAsset> assetList)
    {
        this.assetList = assetList;
    }
}
