/*
 * Runs each impl service on pipelines built as the host builds them, against a RealmServer that
 * each test starts on a port the system picks. A RealmClient on the same port seeds stores before
 * a call and reads them back after it, so every check compares the output pipeline with the
 * realm's real state. The pipeline helper adds connectionProperties from the realmUrl and alias
 * fields as they stand at call time. Some tests need a fixed order of calls: deliver before
 * activating, and checkpoint before changing the realm and restoring.
 */
package com.zallador.deployer.num.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.XOPObject;

import standin.RealmClient;
import standin.RealmServer;

/**
 * Calls each service of impl with a pipeline as the host builds it, against the messaging realm
 * stand-in started on a free port. Each test keeps its artifacts under an alias of its own.
 */
public class ImplTest
{
    /**
     * ACDL declares composite "orders" of type "stores" with a channel and a queue. BINARY defines
     * both stores, one per line, and the channel line joins the queue, so a full activation
     * creates both.
     */
    private static final String ACDL = "<composite name=\"orders\" type=\"stores\"><asset type=\"channel\" id=\"/orders/new\"/>"
            + "<asset type=\"queue\" id=\"/orders/audit\"/></composite>";
    private static final String BINARY = "channel /orders/new ttl=60000 joins=/orders/audit\nqueue /orders/audit\n";

    /**
     * startRealm sets these fresh for each test. pipeline() reads realmUrl and alias only when it
     * is called, so a test that changes them must do so before it builds its pipeline.
     */
    private RealmClient realm = null;
    private String realmUrl = null;
    private String alias = null;

    @Before
    public void startRealm() throws Exception
    {
        // Whatever the server prints goes into a buffer that nothing reads.
        RealmServer server = new RealmServer(0, new PrintStream(new ByteArrayOutputStream()));
        server.start();
        realm = new RealmClient("localhost", server.getPort());
        realmUrl = "tcp://localhost:" + server.getPort();
        alias = "test" + System.nanoTime();
    }

    @Test
    public void pingGivesTheRealmVersion() throws Exception
    {
        // Ping accepts only the type UniversalMessaging. Its answer is a productDetails array, and
        // this test checks the first entry.
        IData pipeline = pipeline(new Object[][] { { "type", "UniversalMessaging" } });
        impl.Ping(pipeline);

        IData details = array(pipeline, "productDetails")[0];
        assertEquals("UniversalMessaging", value(details, "namespace"));
        assertEquals(RealmServer.VERSION, value(details, "version"));
    }

    @Test
    public void listAssetsGivesTheStoresOfTheAskedTypes() throws Exception
    {
        // Two channels and one queue are seeded. Asking only for type channel leaves out the
        // queue, so 2 assets come back. /orders is the parent of /orders/new, which gives the
        // first asset hasChildren true and the second its parentId and path.
        realm.putStore("channel /orders");
        realm.putStore("channel /orders/new");
        realm.putStore("queue /audit");

        IData pipeline = pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" },
                { "assetIdentifiers", new IData[] { IDataFactory.create(new Object[][] { { "type", "channel" } }) } } });
        impl.ListAssets(pipeline);

        IData[] assets = array(pipeline, "assets");
        assertEquals(2, assets.length);
        assertEquals("/orders", value(assets[0], "id"));
        assertEquals(Boolean.TRUE, value(assets[0], "hasChildren"));
        assertEquals("new", value(assets[1], "name"));
        assertEquals("/orders", value(assets[1], "parentId"));
        assertEquals("/orders", ((String[]) value(assets[1], "path"))[0]);
        assertEquals(Boolean.FALSE, value(assets[1], "hasChildren"));
    }

    @Test
    public void verifyAssetsTellsWhichExist() throws Exception
    {
        // Only the channel exists, and /orders/gone is never put. The assetInfo entries are
        // checked in the same order as the identifiers that were asked for.
        realm.putStore("channel /orders/new");

        IData pipeline = pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" },
                { "assetIdentifiers", assets("channel", "/orders/new", "queue", "/orders/gone") } });
        impl.VerifyAssets(pipeline);

        IData[] info = array(pipeline, "assetInfo");
        assertEquals(Boolean.TRUE, value(info[0], "exists"));
        assertEquals(Boolean.FALSE, value(info[1], "exists"));
    }

    @Test
    public void getAssetReferencesGivesTheJoinedStoresTheRealmHolds() throws Exception
    {
        // joins names two stores, but the realm holds only /orders/audit. Just that one comes
        // back, with its type taken from the store the realm holds.
        realm.putStore("channel /orders/new joins=/orders/audit,/orders/gone");
        realm.putStore("queue /orders/audit");

        IData pipeline = pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" },
                { "assets", assets("channel", "/orders/new") } });
        impl.GetAssetReferences(pipeline);

        IData[] references = array(pipeline, "assetReferences");
        assertEquals(1, references.length);
        assertEquals("/orders/audit", value(references[0], "id"));
        assertEquals("queue", value(references[0], "type"));
    }

    @Test
    public void deleteAssetsReportsEachAsset() throws Exception
    {
        // The channel exists and gets deleted, while the queue is missing. A single failed asset
        // makes successful false, and the messages follow the order of the identifiers.
        realm.putStore("channel /orders/new");

        IData pipeline = pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" },
                { "assetIdentifiers", assets("channel", "/orders/new", "queue", "/orders/gone") } });
        impl.DeleteAssets(pipeline);

        assertNull(realm.getStore("/orders/new"));
        assertEquals(Boolean.FALSE, value(pipeline, "successful"));
        IData[] messages = array(pipeline, "messages");
        assertEquals(0, value(messages[0], "type"));
        assertEquals(2, value(messages[1], "type"));
        assertEquals("The realm holds no asset /orders/gone.", value(messages[1], "text"));
    }

    @Test
    public void deliveredArtifactsAreActivatedOnTheRealm() throws Exception
    {
        // Delivery and activation share the deployment id d1. The realm then holds each BINARY
        // line as written, without its newline.
        deliver("d1", ACDL, BINARY);

        IData pipeline = activate("d1", false);

        assertEquals(Boolean.TRUE, value(pipeline, "successful"));
        IData message = array(pipeline, "messages")[0];
        assertEquals("orders", value(message, "compositeName"));
        assertEquals("stores", value(message, "compositeType"));
        assertEquals("/orders/new", value(message, "assetName"));
        assertEquals("channel", value(message, "assetType"));
        assertEquals("channel /orders/new ttl=60000 joins=/orders/audit", realm.getStore("/orders/new"));
        assertEquals("queue /orders/audit", realm.getStore("/orders/audit"));
    }

    @Test
    public void simulationChangesNothingAndAnUndefinedAssetFails() throws Exception
    {
        // This binary defines only the channel, while ACDL also lists /orders/audit. With simulate
        // true nothing is written, so the channel stays absent, and the queue's message reports
        // the gap.
        deliver("d1", ACDL, "channel /orders/new\n");

        IData pipeline = activate("d1", true);

        assertNull(realm.getStore("/orders/new"));
        assertEquals(Boolean.FALSE, value(pipeline, "successful"));
        IData[] messages = array(pipeline, "messages");
        assertEquals(0, value(messages[0], "type"));
        assertEquals("Asset /orders/audit is not defined in the artifact binary.", value(messages[1], "text"));
    }

    @Test
    public void deletedDeliveredArtifactsAreNotActivated() throws Exception
    {
        deliver("d1", ACDL, BINARY);

        // Once d1's delivered artifacts are deleted, activating d1 yields no messages and creates
        // no store.
        impl.DeleteDeliveredArtifacts(pipeline(new Object[][] { { "deploymentId", "d1" } }));

        assertEquals(0, array(activate("d1", false), "messages").length);
        assertNull(realm.getStore("/orders/new"));
    }

    @Test
    public void activatingACheckpointRestoresTheRealm() throws Exception
    {
        // The checkpoint records the channel at ttl=1 and the queue while it is absent. The second
        // composite has no assets.
        realm.putStore("channel /orders/new ttl=1");

        IData checkpoint = pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" }, { "checkpointId", "c1" },
                { "artifacts", new IData[] { IDataFactory.create(new Object[][] { { "compositeName", "orders" }, { "compositeType", "stores" },
                        { "assets", assets("channel", "/orders/new", "queue", "/orders/audit") } }),
                        IDataFactory.create(new Object[][] { { "compositeName", "empty" }, { "compositeType", "stores" } }) } } });
        impl.Checkpoint(checkpoint);
        assertEquals(Boolean.TRUE, value(checkpoint, "successful"));
        // One message per asset; the composite without assets has none.
        assertEquals(2, array(checkpoint, "messages").length);

        // Both stores change after the checkpoint. The restore must put the channel back to ttl=1
        // and remove the queue.
        realm.putStore("channel /orders/new ttl=2");
        realm.putStore("queue /orders/audit");
        IData restore = pipeline(new Object[][] { { "checkpointId", "c1" } });
        impl.ActivateCheckpoint(restore);

        assertEquals(Boolean.TRUE, value(restore, "successful"));
        assertEquals("channel /orders/new ttl=1", realm.getStore("/orders/new"));
        // The queue did not exist at the checkpoint.
        assertNull(realm.getStore("/orders/audit"));
    }

    @Test
    public void aDeletedCheckpointRestoresNothing() throws Exception
    {
        realm.putStore("channel /orders/new ttl=1");
        impl.Checkpoint(pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" }, { "checkpointId", "c1" },
                { "artifacts", new IData[] { IDataFactory.create(new Object[][] { { "compositeName", "orders" },
                        { "assets", assets("channel", "/orders/new") } }) } } }));

        // The checkpoint is deleted before the realm changes, so the restore has nothing to apply
        // and ttl=2 remains.
        impl.DeleteCheckpoint(pipeline(new Object[][] { { "checkpointId", "c1" } }));
        realm.putStore("channel /orders/new ttl=2");
        IData restore = pipeline(new Object[][] { { "checkpointId", "c1" } });
        impl.ActivateCheckpoint(restore);

        assertEquals(0, array(restore, "messages").length);
        assertEquals("channel /orders/new ttl=2", realm.getStore("/orders/new"));
    }

    @Test
    public void otherNamespacesAndPingTypesAreRefused() throws Exception
    {
        // The third argument picks the service for assertRefused: "list" runs ListAssets and
        // "ping" runs Ping.
        assertRefused(new Object[][] { { "productNamespace", "Other" } }, "The product namespace Other is not supported.", "list");
        assertRefused(new Object[][] { { "type", "Other" } }, "The ping type Other is not supported.", "ping");
    }

    @Test
    public void storingArtifactsNeedsAnAliasInsideThePersistenceFolder() throws Exception
    {
        // With a null alias, pipeline() leaves out aliasName altogether. "../escaped" points
        // outside the folder, and both activation and restore are expected to refuse it.
        alias = null;
        assertRefused(new Object[][] { { "deploymentId", "d1" } }, "The alias name is missing or does not lie inside the persistence folder.", "activate");
        alias = "../escaped";
        assertRefused(new Object[][] { { "checkpointId", "c1" } }, "The alias name is missing or does not lie inside the persistence folder.", "restore");
    }

    @Test
    public void unknownAssetTypesAndAnUnreachableRealmFailTheService() throws Exception
    {
        assertRefused(new Object[][] { { "productNamespace", "UniversalMessaging" }, { "assetIdentifiers", assets("topic", "/orders/new") } },
                "The asset type topic is not supported.", "verify");

        // Binding port 0 and closing the socket at once gives a port with nothing listening. Ping
        // must then fail with a message that names that realm URL.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        realmUrl = "tcp://localhost:" + closed.getLocalPort();
        assertRefused(new Object[][] { { "type", "UniversalMessaging" } }, "The request to the realm at " + realmUrl + " failed", "ping");
    }

    /**
     * Runs the service named by a short key, and any key not listed runs VerifyAssets. fail()
     * throws an AssertionError rather than a ServiceException, so the catch does not swallow it.
     * The message check uses contains, so a prefix such as the realm URL text is enough.
     */
    private void assertRefused(Object[][] rows, String message, String service) throws Exception
    {
        try
        {
            IData pipeline = pipeline(rows);
            if (service.equals("list"))
            {
                impl.ListAssets(pipeline);
            }
            else if (service.equals("ping"))
            {
                impl.Ping(pipeline);
            }
            else if (service.equals("activate"))
            {
                impl.ActivateDeployment(pipeline);
            }
            else if (service.equals("restore"))
            {
                impl.ActivateCheckpoint(pipeline);
            }
            else
            {
                impl.VerifyAssets(pipeline);
            }
            fail();
        }
        catch (ServiceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private void deliver(String deploymentId, String acdl, String binary) throws Exception
    {
        // Each call delivers one artifact whose acdl and binary are the given strings encoded as
        // UTF-8.
        impl.DeliverArtifacts(pipeline(new Object[][] { { "productNamespace", "UniversalMessaging" }, { "deploymentId", deploymentId },
                { "artifacts", new IData[] { IDataFactory.create(new Object[][] { { "acdl", new XOPObject(acdl.getBytes("UTF-8")) },
                        { "binary", new XOPObject(binary.getBytes("UTF-8")) } }) } } }));
    }

    private IData activate(String deploymentId, boolean simulate) throws Exception
    {
        // simulate goes into the pipeline as a Boolean.
        IData pipeline = pipeline(new Object[][] { { "deploymentId", deploymentId }, { "simulate", simulate } });
        impl.ActivateDeployment(pipeline);
        return pipeline;
    }

    /**
     * The rows, with the connection properties: the realm URL and, when set, the alias.
     */
    private IData pipeline(Object[][] rows)
    {
        IData pipeline = IDataFactory.create(rows);
        IDataCursor cursor = pipeline.getCursor();
        IData url = IDataFactory.create(new Object[][] { { "key", "realmUrl" }, { "value", realmUrl } });
        IData aliasName = IDataFactory.create(new Object[][] { { "key", "aliasName" }, { "value", alias } });
        // aliasName is added only when alias is set, which lets the test of a missing alias send
        // none.
        IDataUtil.put(cursor, "connectionProperties", alias != null ? new IData[] { url, aliasName } : new IData[] { url });
        return pipeline;
    }

    private static IData[] assets(String... typesAndIds)
    {
        // The arguments are taken as type and id pairs. Integer division drops an unpaired last
        // argument, so ("channel", "/a", "queue") gives a single asset.
        IData[] assets = new IData[typesAndIds.length / 2];
        for (int index = 0; index < assets.length; index++)
        {
            assets[index] = IDataFactory.create(new Object[][] { { "type", typesAndIds[2 * index] }, { "id", typesAndIds[2 * index + 1] } });
        }
        return assets;
    }

    private static Object value(IData data, String key)
    {
        // Each read opens its own cursor, so reads never depend on one another's position.
        return IDataUtil.get(data.getCursor(), key);
    }

    private static IData[] array(IData data, String key)
    {
        return IDataUtil.getIDataArray(data.getCursor(), key);
    }
}
