/*
 * Holds the texts of the deployer endpoint and NumDeploymentManager by numeric key as
 * MessageFormat patterns. getLocalizedMessage finds this bundle by class name and fills the
 * placeholders, so callers keep only keys and arguments.
 */
package com.zallador.num.deployer.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The texts of the deployer endpoint and its deployment manager, by key.
 */
public class NumResources extends ListResourceBundle
{
    private static final Object[][] CONTENTS = new Object[][]
    {
        { "1059", "The product namespace {0} is not supported." },
        { "1060", "The alias name is missing or does not lie inside the persistence folder." },
        { "1061", "The ping type {0} is not supported." },
        { "1100", "The request to the realm at {0} failed: {1}" },
        { "1101", "The deployment artifacts cannot be stored or read: {0}" },
        { "1102", "The realm URL {0} does not give a host and a port." },
        { "1103", "The artifact cannot be read: {0}" },
        { "1104", "The asset type {0} is not supported." },
        { "1105", "The composite type {0} is not supported." },
        { "1110", "Asset {0} deleted from the realm." },
        { "1111", "The realm holds no asset {0}." },
        { "1112", "Asset {0} created or replaced on the realm." },
        { "1113", "Simulation: asset {0} would be created or replaced on the realm." },
        { "1114", "Asset {0} is not defined in the artifact binary." },
        { "1115", "Asset {0} saved in the checkpoint." },
        { "1116", "Asset {0} is not on the realm: the checkpoint records it as absent." },
        { "1117", "Asset {0} restored from the checkpoint." },
        { "1118", "Asset {0} did not exist at the checkpoint: removed from the realm." },
    };

    @Override
    protected Object[][] getContents()
    {
        // ListResourceBundle looks keys up in this array.
        return CONTENTS;
    }

    /**
     * The text for the key, formatted with the arguments.
     */
    public static String getLocalizedMessage(String key, Object[] args)
    {
        // getString throws MissingResourceException for an unknown key. MessageFormat leaves a
        // placeholder that has no matching argument as written, such as {1} when args holds one
        // value.
        return MessageFormat.format(ResourceBundle.getBundle(NumResources.class.getName()).getString(key), args);
    }
}
