package com.zallador.deployer.num.java;

import java.io.File;
import java.nio.file.Files;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.XOPObject;

/**
 * Plays the host's part, and no more: builds the pipelines that the host hands to impl to deliver
 * one artifact, activate its deployment and list the realm's assets, and prints each output
 * pipeline.
 *
 * Arguments: realmUrl aliasName deploymentId acdlFile binaryFile
 */
public class HostExample
{
    public static void main(String[] args) throws Exception
    {
        IData[] connectionProperties = new IData[] {
                IDataFactory.create(new Object[][] { { "key", "realmUrl" }, { "value", args[0] } }),
                IDataFactory.create(new Object[][] { { "key", "aliasName" }, { "value", args[1] } }) };
        IData artifact = IDataFactory.create(new Object[][] {
                { "acdl", new XOPObject(Files.readAllBytes(new File(args[3]).toPath())) },
                { "binary", new XOPObject(Files.readAllBytes(new File(args[4]).toPath())) } });

        IData deliver = IDataFactory.create(new Object[][] { { "productNamespace", "UniversalMessaging" }, { "deploymentId", args[2] },
                { "artifacts", new IData[] { artifact } }, { "connectionProperties", connectionProperties } });
        impl.DeliverArtifacts(deliver);
        System.out.println("DeliverArtifacts: " + deliver);

        IData activate = IDataFactory.create(new Object[][] { { "deploymentId", args[2] }, { "simulate", "false" },
                { "connectionProperties", connectionProperties } });
        impl.ActivateDeployment(activate);
        System.out.println("ActivateDeployment: " + activate);

        IData list = IDataFactory.create(new Object[][] { { "productNamespace", "UniversalMessaging" },
                { "connectionProperties", connectionProperties } });
        impl.ListAssets(list);
        System.out.println("ListAssets: " + list);
    }
}
