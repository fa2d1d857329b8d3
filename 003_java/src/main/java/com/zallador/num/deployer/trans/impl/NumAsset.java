package com.zallador.num.deployer.trans.impl;

import com.zallador.num.deployer.utils.NumAssetType;

/**
 * A store of the messaging realm. Its id and full name are the store's name, such as
 * /orders/new; its name is the last segment, and its path and parent id the folder above it.
 */
public class NumAsset
{
    private String id = null;
    private NumAssetType type = null;
    private String name = null;
    private String path = null;
    private String parentId = null;
    private String fullName = null;
    private boolean hasChildren = false;
    private boolean exists = false;

    public NumAsset(String id, NumAssetType type)
    {
        this.id = id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public NumAssetType getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    /**
     * Whether another store's name lies below this one's.
     */
    public boolean hasChildren()
    {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren)
    {
        this.hasChildren = hasChildren;
    }

    /**
     * Whether the realm holds the store, as it said when last asked.
     */
    public boolean exists()
    {
        return exists;
    }

    public void setExists(boolean exists)
    {
        this.exists = exists;
    }

    /**
     * "exists" or "missing", after the realm's answer.
     */
    public String getStatus()
    {
        return exists ? "exists" : "missing";
    }
}
