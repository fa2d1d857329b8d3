/*
 * Exposes deployer operations as static pipeline services. Each public entry method opens a cursor
 * on the incoming IData pipeline and reads its inputs (connection properties, identifiers,
 * artifact and asset documents) through the private read helpers. It then builds a
 * NumDeploymentManager from the connection properties, calls one operation on it, and appends the
 * translated result through the write helpers. The checkpoint, activation and delivery operations
 * also attach a file-based PersistenceManager, whose folder getPersistenceManager picks from an
 * optional properties file and the cluster alias. Most entry methods first reject any product
 * namespace or type other than UM_NAMESPACE, and every entry method releases its cursor in a
 * finally block.
 */
package com.zallador.deployer.num.java;

import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.file.FilePersistenceManager;
import com.zallador.num.deployer.NumCompositeType;
import com.zallador.num.deployer.exception.NumDeployerRuntimeException;
import com.zallador.num.deployer.resources.NumResources;
import com.zallador.num.deployer.trans.impl.NumArtifact;
import com.zallador.num.deployer.trans.impl.NumAsset;
import com.zallador.num.deployer.trans.impl.NumDeploymentManager;
import com.zallador.num.deployer.utils.NumAssetType;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.LocalizedRuntimeException;
import com.wm.util.XOPObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation class of the Deployer EndPoint. Reads the request from the pipeline using the Java API and its
 * parameters and terminates operations by writing their response back to the pipeline.
 *
 */
public final class impl
{
    // ---( internal utility methods )---

    final static impl _instance = new impl();

    /**
     * Returns a fresh instance on each call, separate from the shared _instance; every field of
     * the class is static, so all instances behave alike.
     */
    static impl _newInstance()
    {
        return new impl();
    }

    /**
     * Plain cast: an object that is not an impl raises ClassCastException, and null passes through
     * as null.
     */
    static impl _cast(Object o)
    {
        return (impl)o;
    }

    // The UniversalMessaging namespace
    private static final String UM_NAMESPACE = "UniversalMessaging";

    /**
     * Names of the pipeline fields read from requests and written to responses; the endpoints and
     * helpers look fields up by these exact strings, so changing a value changes which pipeline
     * field is read or written.
     */
    private static final String SUCCESSFUL = "successful";
    private static final String MESSAGES = "messages";
    private static final String CHECKPOINT_ID = "checkpointId";
    private static final String PRODUCT_NAMESPACE = "productNamespace";
    private static final String DEPLOYMENT_ID = "deploymentId";
    private static final String ARTIFACTS = "artifacts";
    private static final String SIMULATE = "simulate";
    private static final String CONNECTION_PROPERTIES = "connectionProperties";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String ALIAS = "aliasName";
    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String TIMESTAMP = "timestamp";
    private static final String COMPOSITE_NAME = "compositeName";
    private static final String COMPOSITE_TYPE = "compositeType";
    private static final String ASSET_NAME = "assetName";
    private static final String ASSET_TYPE = "assetType";
    private static final String ACDL = "acdl";
    private static final String BINARY = "binary";
    private static final String NAMESPACE = "namespace";
    private static final String VERSION = "version";
    private static final String ID = "id";
    private static final String ASSET_INFO = "assetInfo";
    private static final String PRODUCT_DETAILS = "productDetails";
    private static final String ASSETS = "assets";
    private static final String ASSET_IDENTIFIERS = "assetIdentifiers";
    private static final String EXISTS = "exists";
    private static final String NAME = "name";
    private static final String PATH = "path";
    private static final String PARENT_ID = "parentId";
    private static final String FULL_NAME = "fullName";
    private static final String HAS_CHILDREN = "hasChildren";
    private static final String STATUS = "status";
    private static final String ASSET_REFERENCES = "assetReferences";

    /**
     * ACTIVATE CHECKPOINT ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly activateCheckpointRequest.msg activateCheckpointResponse.msg}
     *
     * This endpoint is split in several parts: the pipeline is read using Java API, values are fetched and filled into
     * the corresponding JAVA objects, the request is processed (the related operation in communicated to the server)
     * and its response is written into the pipeline again. This response usually comes in a list of returned
     * AcdlReportMessages at adapter level that are then translated to the IData model.
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void ActivateCheckpoint(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;

        // Inputs are read, the manager is built and the call is made inside one try, so a
        // NumDeployerRuntimeException at any step becomes a ServiceException while the finally
        // block still releases the cursor.
        try
        {
            // Gather values
            String checkPointId = IDataUtil.getString(cursor, CHECKPOINT_ID);
            // Connection properties come back as a map that is never null but may be empty; a
            // missing aliasName is only detected in the next step, inside getPersistenceManager.
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Initialize persistence manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // The persistence manager is attached before the operation call so the manager works
            // against the alias-specific folder chosen by getPersistenceManager; a missing alias,
            // or one that leaves the base folder, aborts here before any request is sent.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            List<AcdlReportMessage> messages = deploymentManager.activateCheckpoint(checkPointId);

            // Translate
            IData[] messagesIData = new IData[messages.size()];
            // writeMessages fills the array in place, one IData per message, and returns false if
            // any message has type ERROR; an empty message list gives an empty array and true.
            boolean isSuccessful = writeMessages(messages, messagesIData);

            // Prepare and reset the output
            cursor.last();
            // Moving to the last entry before insertAfter appends the outputs at the end of the
            // pipeline and leaves the request fields where they were.
            cursor.insertAfter(SUCCESSFUL, isSuccessful);
            // The messages array is written even when successful is false, so callers get the
            // error texts alongside the flag.
            cursor.insertAfter(MESSAGES, messagesIData);

        }
        catch (NumDeployerRuntimeException e)
        {
            // Only NumDeployerRuntimeException is caught here; a ServiceException thrown by
            // getPersistenceManager passes through unchanged.
            throw new ServiceException(e);
        }
        finally
        {
            // Runs on success and on failure, so the cursor is released even when the manager
            // throws.
            cursor.destroy();
        }
    }

    /**
     * ACTIVATE DEPLOYMENT ENDPOINT
     *
     * {@ webMethods.documentBodyOnly activateDeploymentIDRequest.msg activateDeploymentIDResponse.msg}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void ActivateDeployment(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;
        List<AcdlReportMessage> messages = null;

        try
        {
            // Gather values
            String deploymentId = IDataUtil.getString(cursor, DEPLOYMENT_ID);
            // The simulate flag is passed unchanged to activateDeployment together with the
            // deployment id.
            boolean isSimulate = IDataUtil.getBoolean(cursor, SIMULATE);
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Init Persistence Manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // Same persistence setup as the checkpoint endpoints; the alias in the connection
            // properties selects the folder the manager works in.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            messages = deploymentManager.activateDeployment(deploymentId, isSimulate);

            // Translate
            IData[] messagesIData = new IData[messages.size()];
            // The result is false as soon as one returned message is an ERROR, even if later
            // messages are informational.
            boolean isSuccessful = writeMessages(messages, messagesIData);

            // Prepare and reset the output
            cursor.last();
            // Outputs go after the last existing entry, so the request fields stay in front of
            // successful and messages.
            cursor.insertAfter(SUCCESSFUL, isSuccessful);
            cursor.insertAfter(MESSAGES, messagesIData);
        }
        catch (NumDeployerRuntimeException exception)
        {
            // ServiceExceptions raised directly by the code above, such as those from
            // getPersistenceManager, are not caught here and leave the method as they are.
            throw new ServiceException(exception);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * CHECKPOINT ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly checkpointRequest.msg checkpointResponse.msg}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void Checkpoint(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;
        List<AcdlReportMessage> messages = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // The namespace must equal UM_NAMESPACE exactly, case included; null or any other
            // value raises a ServiceException carrying the received value as message argument,
            // before any other input is read.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            String checkPointId = IDataUtil.getString(cursor, CHECKPOINT_ID);
            // The artifacts array may be absent; readCheckpointArtifacts then returns an empty
            // list rather than null, so createCheckpoint always gets a list.
            IData[] artifacts = IDataUtil.getIDataArray(cursor, ARTIFACTS);
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // List<NumArtifact>
            List<NumArtifact> artifactList = readCheckpointArtifacts(artifacts);

            // Init Persistence Manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // Persistence is attached before createCheckpoint, so the checkpoint is handled in the
            // alias-specific folder resolved from the same properties map.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            messages = deploymentManager.createCheckpoint(checkPointId, artifactList);

            // Translate
            IData[] messagesIData = new IData[messages.size()];
            // Each translated message carries its type ordinal, text, ISO 8601 timestamp,
            // composite name and type, asset name and implementation type.
            boolean isSuccessful = writeMessages(messages, messagesIData);

            // Prepare and reset the output
            cursor.last();
            cursor.insertAfter(SUCCESSFUL, isSuccessful);
            cursor.insertAfter(MESSAGES, messagesIData);
        }
        catch (NumDeployerRuntimeException exception)
        {
            // Wraps adapter failures, including a NumDeployerRuntimeException raised while parsing
            // asset types in readCheckpointArtifacts if it was not already wrapped there.
            throw new ServiceException(exception);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * DELETE ASSETS ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly deleteAssetsRequest.msg deleteAssetsResponse.msg}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void DeleteAssets(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;
        List<AcdlReportMessage> messages = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // Same exact-match namespace guard as the other asset endpoints; this ServiceException
            // is not caught by the catch below and leaves the method directly.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            // The identifiers come from assetIdentifiers with type and id only; an absent field
            // gives null, which is passed on to deleteAssets unchanged.
            List<NumAsset> assets = readAssetIdentifiers(cursor);
            // This endpoint builds the manager from the connection properties alone and sets no
            // persistence manager, so it does not require aliasName.
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Initialize deployment manager
            deploymentManager = new NumDeploymentManager(propertiesMap);

            // Request
            messages = deploymentManager.deleteAssets(assets);

            // Translate
            IData[] messagesIData = new IData[messages.size()];
            // The deletion outcome is reported only through the translated messages and the
            // successful flag.
            boolean isSuccessful = writeMessages(messages, messagesIData);

            // Prepare and reset the output
            cursor.last();
            cursor.insertAfter(SUCCESSFUL, isSuccessful);
            cursor.insertAfter(MESSAGES, messagesIData);
        }
        catch (NumDeployerRuntimeException e)
        {
            // A NumDeployerRuntimeException raised while parsing the identifiers is also wrapped
            // here, because readAssetIdentifiers runs inside the same try.
            throw new ServiceException(e);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * DELETE CHECKPOINT ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly deleteCheckpoint.java.txt -none-}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void DeleteCheckpoint(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;

        // Deleting a checkpoint takes no namespace check; only the checkpoint id and connection
        // properties are read.
        try
        {
            // Gather values
            String checkPointId = IDataUtil.getString(cursor, CHECKPOINT_ID);
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Initialize persistence manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // deleteCheckpoint is the last step and no response fields are written, so success
            // shows only as a normal return without an exception.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            deploymentManager.deleteCheckpoint(checkPointId);
        }
        catch (NumDeployerRuntimeException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            // Cursor release happens whether or not the deletion succeeded.
            cursor.destroy();
        }
    }

    /**
     * DELETE DELIVERED ARTIFACTS ENDPOINT
     *
     * {@ webMethods.documentBodyOnly deleteDeliveredArtifactsRequest.msg deleteDeliveredArtifactsResponse.msg}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void DeleteDeliveredArtifacts(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;

        try
        {
            // Gather values
            String deploymentId = IDataUtil.getString(cursor, DEPLOYMENT_ID);
            // Only the deployment id and connection properties are needed; there is no namespace
            // check for this endpoint.
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Init Persistence Manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // A missing or escaping alias in the properties makes getPersistenceManager throw
            // before deleteDeliveredArtifact is called.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            deploymentManager.deleteDeliveredArtifact(deploymentId);
        }
        catch (Exception exception)
        {
            // This catch takes every Exception, so a ServiceException from getPersistenceManager
            // is wrapped a second time, and any runtime exception also comes back as a
            // ServiceException.
            throw new ServiceException(exception);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * DELIVER ARTIFACTS ENDPOINT
     *
     * {@ webMethods.documentBodyOnly deliverArtifactsRequest.msg deliverArtifactsResponse.msg}
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void DeliverArtifacts(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // Checked before the artifacts are read, so an unknown namespace never opens any
            // attachment stream.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            String deploymentId = IDataUtil.getString(cursor, DEPLOYMENT_ID);
            // Each artifact document must carry both an acdl and a binary attachment;
            // readArtifacts returns null when this array is absent or empty.
            IData[] artifacts = IDataUtil.getIDataArray(cursor, ARTIFACTS);
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // List<DeliveredArtifact>
            List<DeliveredArtifact> artifactList = readArtifacts(artifacts);

            // Init Persistence Manager
            deploymentManager = new NumDeploymentManager(propertiesMap);
            // Delivery happens against the alias-specific folder resolved from the connection
            // properties.
            deploymentManager.setPersistenceManager(getPersistenceManager(propertiesMap));

            // Request
            deploymentManager.deliverArtifact(deploymentId, artifactList);

            // Note: this operation has no output fields
        }
        catch (NumDeployerRuntimeException e)
        {
            // IOException, PersistenceException and LocalizedRuntimeException from reading the
            // attachments are already wrapped by readArtifacts and pass through this catch
            // untouched.
            throw new ServiceException(e);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * Sends the assets listed under assets to getAssetReferences and writes the returned list
     * under assetReferences in the short form of writeAssets, without hasChildren and status.
     */
    public static final void GetAssetReferences(IData pipeline) throws ServiceException
    {
        // Initialize parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // Same exact-match namespace guard; a null or different value stops the request before
            // any asset is parsed.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            // Unlike DeleteAssets and VerifyAssets, the input key here is assets, and each entry
            // also carries name, parentId and fullName.
            List<NumAsset> assets = readAssets(cursor);
            // No persistence manager is attached, so no aliasName is required for this lookup.
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Initialize deployment manager
            deploymentManager = new NumDeploymentManager(propertiesMap);

            // Request
            List<NumAsset> assetReferences = deploymentManager.getAssetReferences(assets);

            // Prepare and reset the output
            cursor.last();
            // false selects the short asset form; a null result from the manager is written as a
            // null array.
            cursor.insertAfter(ASSET_REFERENCES, writeAssets(assetReferences, false));
        }
        catch (NumDeployerRuntimeException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * LIST ASSETS ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly listAssetsRequest.msg listAssetsResponse.msg}
     *
     * This endpoint is split in several parts: the pipeline is read using Java API, values are fetched and filled into
     * the corresponding JAVA objects, the request is processed (the related operation in communicated to the server)
     * and its response is written into the pipeline again.
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void ListAssets(IData pipeline) throws ServiceException
    {
        // Initialize parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        NumDeploymentManager deploymentManager = null;
        List<NumAsset> assetList = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // The listing is refused unless the namespace matches exactly, before the asset types
            // are parsed.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            // readAssetTypes reads the assetIdentifiers field but keeps only each entry's type; an
            // absent field yields null, which listAssets receives as is.
            List<NumAssetType> assetTypes = readAssetTypes(cursor);
            // Only the connection properties configure the manager here; no persistence folder is
            // involved.
            Map<String, String> propertiesMap = readConnectionProperties(cursor);

            // Initialize deployment manager
            deploymentManager = new NumDeploymentManager(propertiesMap);

            // Request
            assetList = deploymentManager.listAssets(assetTypes);

            // Prepare and reset the output
            cursor.last();
            // true adds hasChildren and status to each written asset, on top of type, id, name,
            // path, parentId and fullName.
            cursor.insertAfter(ASSETS, writeAssets(assetList, true));
        }
        catch (NumDeployerRuntimeException e)
        {
            // Also covers a NumDeployerRuntimeException from readAssetTypes or from writeAssets,
            // since both run inside this try.
            throw new ServiceException(e);
        }
        finally
        {
            // Clean up
            cursor.destroy();
        }
    }

    /**
     * PING ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly ping.msg pingResponse.msg}
     *
     * @param pipeline
     *            Pipeline to be read
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void Ping(IData pipeline) throws ServiceException
    {
        // Initial parameters
        IDataCursor pipelineCursor = pipeline.getCursor();

        try
        {
            // Gather the values
            String type = IDataUtil.getString(pipelineCursor, TYPE);
            // Ping checks the type field rather than productNamespace, against the same
            // UM_NAMESPACE value, and reports a different message key on mismatch.
            if (type == null || !UM_NAMESPACE.equals(type))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1061", new Object[] { type }));
            }
            Map<String, String> propertiesMap = readConnectionProperties(pipelineCursor);
            // No persistence manager is attached; ping uses only the connection properties.
            NumDeploymentManager deploymentManager = new NumDeploymentManager(propertiesMap);

            // Request
            // Get the Universal Messaging version
            String version = deploymentManager.ping();

            // Prepare and reset the output
            pipelineCursor.last();
            // productDetails is written as a one-element array holding the namespace and the
            // version returned by ping.
            pipelineCursor.insertAfter(PRODUCT_DETAILS, writeProductDetails(version));
        }
        catch (NumDeployerRuntimeException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            // Released in the finally block so a failed ping does not leave the cursor open.
            pipelineCursor.destroy();
        }
    }

    /**
     * VERIFY ASSETS ENDPOINT.
     *
     * {@ webMethods.documentBodyOnly verifyAssetsRequest.msg verifyAssetsResponse.msg}
     *
     * Verify Assets
     *
     * @param pipeline
     *            Incoming request sent by the server IS
     *
     * @throws ServiceException
     *             In case of error!
     */
    public static final void VerifyAssets(IData pipeline) throws ServiceException
    {
        // Initialize parameters
        IDataCursor cursor = pipeline.getCursor();

        // DAO
        List<NumAsset> assets = null;

        try
        {
            // Gather values
            String productNamespace = IDataUtil.getString(cursor, PRODUCT_NAMESPACE);
            // The namespace must match exactly before the connection properties or identifiers are
            // read.
            if (productNamespace == null || !UM_NAMESPACE.equals(productNamespace))
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1059", new Object[] { productNamespace }));
            }
            Map<String, String> propertiesMap = readConnectionProperties(cursor);
            // The identifiers are read after the manager is built, inside the call expression; a
            // parse failure still surfaces as NumDeployerRuntimeException and is wrapped below.
            NumDeploymentManager deploymentManager = new NumDeploymentManager(propertiesMap);

            // Request
            assets = deploymentManager.verifyAssets(readAssetIdentifiers(cursor));

            // Prepare and reset the output
            cursor.last();
            // Each asset returned by verifyAssets becomes a document with type, id and exists; a
            // null list is written as a null array.
            cursor.insertAfter(ASSET_INFO, writeAssetInfo(assets));
        }
        catch (NumDeployerRuntimeException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            cursor.destroy();
        }
    }

    /**
     * readConnectionProperties.
     *
     * @param cursor
     *            A cursor pointing to the pipeline that must be read
     *
     * @return a Map containing the connection properties
     */
    private static Map<String, String> readConnectionProperties(IDataCursor cursor)
    {
        // An absent connectionProperties field gives an empty map rather than null, so callers can
        // always call get on the result.
        IData[] connectionProperties = IDataUtil.getIDataArray(cursor, CONNECTION_PROPERTIES);
        Map<String, String> propertiesMap = new HashMap<String, String>();

        if (connectionProperties != null)
        {
            for (int index = 0; index < connectionProperties.length; index++)
            {
                // Each key/value document gets its own cursor, which is released right after its
                // two fields are read.
                IDataCursor propertiesCursor = connectionProperties[index].getCursor();
                String key = IDataUtil.getString(propertiesCursor, KEY);
                String value = IDataUtil.getString(propertiesCursor, VALUE);
                // HashMap keeps the last value for a repeated key, so with two aliasName entries
                // the later one wins; a missing key or value is stored as null.
                propertiesMap.put(key, value);
                propertiesCursor.destroy();
            }
        }

        return propertiesMap;
    }

    /**
     * getPersistenceManager.
     *
     * @param propertiesMap
     *            A Map containing the connection properties
     *
     * @return A PersistenceManager instance
     *
     * @throws ServiceException
     *             In case of error!
     */
    private static PersistenceManager getPersistenceManager(Map<String, String> propertiesMap) throws ServiceException
    {
        // Only PersistenceException from creating the FilePersistenceManager is caught here; the
        // ServiceExceptions thrown for a bad alias leave directly.
        try
        {
            // Get the cluster alias name.
            String alias = propertiesMap.get(ALIAS);

            // An alias that is missing or empty is rejected before any file access, since it names
            // the subfolder appended to the base path.
            if (alias == null || alias.length() <= 0)
            {
                throw new ServiceException(NumResources.getLocalizedMessage("1060", null));
            }

            // Initialize strings
            StringBuilder packagePath = new StringBuilder("packages").append(File.separator).append("UniversalMessagingDeployer");
            // These paths are relative and resolve against the process working directory; with /
            // as separator the properties file is
            // packages/UniversalMessagingDeployer/config/UniversalMessagingDeployer.properties.
            StringBuilder propsPath = new StringBuilder(packagePath).append(File.separator).append("config").append(File.separator).append("UniversalMessagingDeployer.properties");
            // Fallback base folder used when the properties file gives no persistenceManager.path;
            // with / as separator it is replicate/deployer/UniversalMessaging.
            StringBuilder defaultPath = new StringBuilder("replicate").append(File.separator).append("deployer").append(File.separator).append("UniversalMessaging");

            // Generate a File object for the properties.
            File propsFile = new File(propsPath.toString());

            // Read properties
            Properties props = new Properties();
            StringBuilder path = null;

            FileInputStream io = null;
            try
            {
                io = new FileInputStream(propsFile);
                // A missing or unreadable file is not an error: both catches below leave props
                // empty or partly loaded, and the default folder is used when the path key was not
                // read.
                props.load(io);
            }
            catch (FileNotFoundException e)
            {
                // do nothing
                // File does not exist use default path
            }
            catch (IOException e)
            {
                // do nothing
                // File exists but there was a problem loading the properties. use default path.
            }
            finally
            {
                // The stream is closed only if it was opened, and a failure to close is ignored so
                // it cannot replace the result.
                if (io != null)
                {
                    try
                    {
                        io.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                }
            }

            // If Path is defined use it otherwise use default
            String propertyValue = props.getProperty("persistenceManager.path");
            // An empty value counts as unset; for example, persistenceManager.path=/data/um gives
            // base /data/um, while no value gives the default folder.
            if (propertyValue != null && propertyValue.length() > 0)
            {
                path = new StringBuilder(propertyValue);
            }
            else
            {
                path = defaultPath;
            }

            // Append cluster alias name
            String basePath = path.toString();
            // basePath is taken before this append because StringBuilder.append changes path in
            // place; for example, base replicate/deployer/UniversalMessaging and alias c1 give
            // replicate/deployer/UniversalMessaging/c1.
            path = path.append(File.separator).append(alias);

            // The alias folder must stay inside the persistence folder
            if (!isInsideFolder(basePath, path.toString()))
            {
                // An alias that resolves outside the base folder, or onto the base itself (such as
                // .. or .), is refused with the same message as a missing alias.
                throw new ServiceException(NumResources.getLocalizedMessage("1060", null));
            }

            // Initialize persistence manager
            return new FilePersistenceManager(path.toString());
        }
        catch (PersistenceException e)
        {
            // Failures of the FilePersistenceManager constructor reach callers as
            // ServiceException.
            throw new ServiceException(e);
        }
    }

    /**
     * Decides containment on canonical paths, which resolve . and .. segments and symbolic links,
     * and requires the child to lie strictly below the base; an IOException while resolving gives
     * false, so an unresolvable path counts as outside.
     */
    private static boolean isInsideFolder(String basePath, String childPath)
    {
        try
        {
            String base = new File(basePath).getCanonicalPath();
            String child = new File(childPath).getCanonicalPath();
            // The trailing separator stops a sibling with a common prefix from matching: with base
            // /x/um, the child /x/um2 fails against the prefix /x/um/.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length check rejects a child equal to the prefix itself, which can only happen
            // when the base is a root such as / that already ends in a separator.
            return child.startsWith(prefix) && child.length() > prefix.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * write messages.
     *
     * @param messages
     *            A list of AcdlReportMessages
     * @param messagesIData
     *            The IData array to fill with the translated messages
     *
     * @return false if any message is an error, true otherwise
     */
    private static boolean writeMessages(List<AcdlReportMessage> messages, IData[] messagesIData)
    {
        // Starts true and can only turn false, so one ERROR anywhere in the list decides the
        // result.
        boolean isSuccessful = true;
        // One coder serves the whole list, turning each message's timestamp into an ISO 8601
        // string.
        ISO8601DateTimeCoder coder = new ISO8601DateTimeCoder();

        // Null or empty input leaves the array untouched and reports success.
        if (messages != null && !messages.isEmpty())
        {
            Iterator<AcdlReportMessage> msgIterator = messages.iterator();
            // index follows the iterator, so messagesIData must be at least as long as messages;
            // every caller sizes it with messages.size().
            int index = 0;
            while (msgIterator.hasNext())
            {
                // The document and its cursor are created before next(), so the cursor released in
                // the finally below always exists.
                messagesIData[index] = IDataFactory.create();
                IDataCursor messageCursor = messagesIData[index].getCursor();
                try
                {
                    AcdlReportMessage message = msgIterator.next();
                    if (message.getMessageType() == AcdlReportMessage.MessageType.ERROR)
                    {
                        isSuccessful = false;
                    }
                    // Here we have to transform a date of type Date to a string
                    IDataUtil.put(messageCursor, TYPE, message.getMessageType().ordinal());
                    // The type put just above is the enum ordinal, an int, so reordering
                    // AcdlReportMessage.MessageType would change the numbers callers receive.
                    IDataUtil.put(messageCursor, TEXT, message.getText());
                    IDataUtil.put(messageCursor, TIMESTAMP, coder.encode(message.getTimestamp()));
                    IDataUtil.put(messageCursor, COMPOSITE_NAME, message.getCompositeName());
                    IDataUtil.put(messageCursor, COMPOSITE_TYPE, message.getCompositeType());
                    IDataUtil.put(messageCursor, ASSET_NAME, message.getAssetName());
                    // The assetType field takes the message's implementation type, not a separate
                    // asset type value.
                    IDataUtil.put(messageCursor, ASSET_TYPE, message.getImplementationType());
                    // index only advances after a message has been fully written; an exception
                    // propagates and leaves the remaining slots null.
                    index++;
                }
                finally
                {
                    messageCursor.destroy();
                }
            }
        }
        return isSuccessful;
    }

    /**
     * Turns checkpoint artifact documents into NumArtifact objects, one per document in input
     * order, each holding compositeName, an optional composite type and the list built from its
     * assets entries (type and id only). A null input gives an empty list, and a
     * NumDeployerRuntimeException raised while parsing assets is wrapped in a ServiceException.
     */
    private static List<NumArtifact> readCheckpointArtifacts(IData[] artifacts) throws ServiceException
    {
        // NumArtifact
        List<NumArtifact> artifactList = new ArrayList<NumArtifact>();
        // Shared across iterations, which is why it is reset at the top of each loop pass.
        List<NumAsset> assetsList = null;

        // NumAsset
        if (artifacts != null)
        {
            try
            {
                for (int index = 0; index < artifacts.length; index++)
                {
                    // An artifact without assets must not take those of the one before it.
                    assetsList = null;
                    IDataCursor artifactsCursor = artifacts[index].getCursor();
                    try
                    {
                        // An artifact with no assets field keeps assetsList null, so setAssetList
                        // receives null rather than an empty list.
                        IData[] assets = IDataUtil.getIDataArray(artifactsCursor, ASSETS);

                        if (assets != null)
                        {
                            assetsList = new ArrayList<NumAsset>();

                            for (int assetIndex = 0; assetIndex < assets.length; assetIndex++)
                            {
                                IDataCursor assetCursor = assets[assetIndex].getCursor();
                                try
                                {
                                    String assetType = IDataUtil.getString(assetCursor, TYPE);
                                    String assetId = IDataUtil.getString(assetCursor, ID);
                                    // The asset type string is resolved through
                                    // NumAssetType.getAssetType; a NumDeployerRuntimeException
                                    // from this step reaches the outer catch and aborts the whole
                                    // list.
                                    NumAsset asset = new NumAsset(assetId, NumAssetType.getAssetType(assetType));
                                    assetsList.add(asset);
                                }
                                finally
                                {
                                    assetCursor.destroy();
                                }
                            }
                        }

                        String compositeName = IDataUtil.getString(artifactsCursor, COMPOSITE_NAME);
                        String compositeType = IDataUtil.getString(artifactsCursor, COMPOSITE_TYPE);

                        NumArtifact artifact = new NumArtifact();
                        artifact.setCompositeName(compositeName);
                        // A missing compositeType leaves the artifact's type unset instead of
                        // resolving it.
                        if (compositeType != null)
                        {
                            try
                            {
                                artifact.setCompositeType(NumCompositeType.getCompositeType(compositeType));
                            }
                            catch (NumDeployerRuntimeException e)
                            {
                                // An unrecognized composite type is not fatal here: the artifact
                                // is kept with a null type instead of failing the whole
                                // checkpoint.
                                artifact.setCompositeType(null);
                            }
                        }
                        artifact.setAssetList(assetsList);
                        artifactList.add(artifact);
                    }
                    finally
                    {
                        // Released in the finally block even when an asset fails to parse.
                        artifactsCursor.destroy();
                    }
                }
            }
            catch (NumDeployerRuntimeException e)
            {
                // Only asset parsing reaches this catch; composite type failures were already
                // absorbed above.
                throw new ServiceException(e);
            }
        }
        return artifactList;
    }

    /**
     * Builds one DeliveredArtifact per artifact document from its acdl and binary XOP attachments,
     * passing their input streams with null as the third argument. Returns null, not an empty
     * list, when the array is absent or empty, and wraps LocalizedRuntimeException,
     * PersistenceException and IOException in ServiceException, stopping at the first failing
     * document.
     */
    private static List<DeliveredArtifact> readArtifacts(IData[] artifacts) throws ServiceException
    {
        // DeliveredArtifact
        List<DeliveredArtifact> artifactList = null;
        DeliveredArtifact artifact = null;
        if (artifacts != null && artifacts.length > 0)
        {
            // Sized to the input, since exactly one artifact is added per document.
            artifactList = new ArrayList<DeliveredArtifact>(artifacts.length);

            for (int index = 0; index < artifacts.length; index++)
            {
                IDataCursor artifactsCursor = artifacts[index].getCursor();
                try
                {
                    // Both fields must hold XOPObject values; the cast fails with
                    // ClassCastException otherwise.
                    XOPObject acdl = (XOPObject) IDataUtil.get(artifactsCursor, ACDL);
                    XOPObject binary = (XOPObject) IDataUtil.get(artifactsCursor, BINARY);

                    // The streams are handed over open, and this method does not close them.
                    artifact = new DeliveredArtifact(acdl.getInputStream(), binary.getInputStream(), null);

                    artifactList.add(artifact);

                }
                catch (LocalizedRuntimeException e)
                {
                    throw new ServiceException(e);
                }
                catch (PersistenceException e)
                {
                    throw new ServiceException(e);
                }
                catch (IOException e)
                {
                    throw new ServiceException(e);
                }
                finally
                {
                    // Each document's cursor is released even when reading its attachments fails.
                    artifactsCursor.destroy();
                }
            }
        }
        return artifactList;
    }

    /**
     * Wraps the version in a one-element array holding namespace and version, the shape Ping
     * writes under productDetails.
     */
    private static IData[] writeProductDetails(String version)
    {
        IDataCursor productDetailsCursor = null;

        IData[] productDetails = new IData[1];

        try
        {
            productDetails[0] = IDataFactory.create();

            productDetailsCursor = productDetails[0].getCursor();

            // The namespace is always "UniversalMessaging"
            IDataUtil.put(productDetailsCursor, NAMESPACE, UM_NAMESPACE);

            IDataUtil.put(productDetailsCursor, VERSION, version);
        }
        finally
        {
            // The cursor always exists here, because creating the document and its cursor are the
            // first statements of the try.
            productDetailsCursor.destroy();
        }
        return productDetails;
    }

    /**
     * Reads the assetIdentifiers documents into NumAsset objects with type and id only, in input
     * order. Returns null rather than an empty list when the field is absent; an empty array gives
     * an empty list.
     */
    private static List<NumAsset> readAssetIdentifiers(IDataCursor cursor) throws NumDeployerRuntimeException
    {
        List<NumAsset> assets = null;
        IData[] assetIdentifiers = IDataUtil.getIDataArray(cursor, ASSET_IDENTIFIERS);
        if (assetIdentifiers != null)
        {
            assets = new ArrayList<NumAsset>(assetIdentifiers.length);
            for (int i = 0; i < assetIdentifiers.length; i++)
            {
                IDataCursor assetIdentifiersCursor = assetIdentifiers[i].getCursor();
                try
                {
                    String type = IDataUtil.getString(assetIdentifiersCursor, TYPE);
                    String id = IDataUtil.getString(assetIdentifiersCursor, ID);
                    // Type resolution can throw NumDeployerRuntimeException, which is declared and
                    // left to the calling endpoint to wrap.
                    assets.add(new NumAsset(id, NumAssetType.getAssetType(type)));
                }
                finally
                {
                    assetIdentifiersCursor.destroy();
                }
            }
        }
        return assets;
    }

    /**
     * Reads only the type of each assetIdentifiers document, so entries that repeat a type produce
     * repeated entries in the list; the result is null when the field is absent.
     */
    private static List<NumAssetType> readAssetTypes(IDataCursor cursor) throws NumDeployerRuntimeException
    {
        List<NumAssetType> assetTypes = null;
        IData[] assetIdentifiers = IDataUtil.getIDataArray(cursor, ASSET_IDENTIFIERS);
        if (assetIdentifiers != null)
        {
            assetTypes = new ArrayList<NumAssetType>(assetIdentifiers.length);
            for (int i = 0; i < assetIdentifiers.length; i++)
            {
                IDataCursor assetTypesCursor = assetIdentifiers[i].getCursor();
                try
                {
                    String type = IDataUtil.getString(assetTypesCursor, TYPE);
                    assetTypes.add(NumAssetType.getAssetType(type));
                }
                finally
                {
                    assetTypesCursor.destroy();
                }
            }
        }
        return assetTypes;
    }

    /**
     * Reads the assets field rather than assetIdentifiers and fills name, parentId and fullName as
     * well as type and id; the result is null when the field is absent.
     */
    private static List<NumAsset> readAssets(IDataCursor cursor) throws NumDeployerRuntimeException
    {
        List<NumAsset> assets = null;
        IData[] assetIdentifiers = IDataUtil.getIDataArray(cursor, ASSETS);
        if (assetIdentifiers != null)
        {
            assets = new ArrayList<NumAsset>(assetIdentifiers.length);
            for (int i = 0; i < assetIdentifiers.length; i++)
            {
                IDataCursor assetIdentifiersCursor = assetIdentifiers[i].getCursor();
                try
                {
                    String type = IDataUtil.getString(assetIdentifiersCursor, TYPE);
                    String id = IDataUtil.getString(assetIdentifiersCursor, ID);
                    NumAsset asset = new NumAsset(id, NumAssetType.getAssetType(type));
                    asset.setName(IDataUtil.getString(assetIdentifiersCursor, NAME));
                    asset.setParentId(IDataUtil.getString(assetIdentifiersCursor, PARENT_ID));
                    asset.setFullName(IDataUtil.getString(assetIdentifiersCursor, FULL_NAME));
                    assets.add(asset);
                }
                finally
                {
                    assetIdentifiersCursor.destroy();
                }
            }
        }
        return assets;
    }

    /**
     * Writes each asset as a document with type (the string from getType().getType()), id, name,
     * path, parentId and fullName; complete adds hasChildren and status. A null list gives a null
     * array.
     */
    private static IData[] writeAssets(List<NumAsset> assets, boolean complete) throws NumDeployerRuntimeException
    {
        IData[] assetInfo = null;
        if (assets != null)
        {
            assetInfo = new IData[assets.size()];
            for (int i = 0; i < assets.size(); i++)
            {
                assetInfo[i] = IDataFactory.create();
                IDataCursor assetInfoCursor = assetInfo[i].getCursor();
                try
                {
                    NumAsset asset = assets.get(i);
                    IDataUtil.put(assetInfoCursor, TYPE, asset.getType().getType());
                    IDataUtil.put(assetInfoCursor, ID, asset.getId());
                    IDataUtil.put(assetInfoCursor, NAME, asset.getName());
                    // path is written as a one-element string array holding the asset's path, or
                    // as null when the asset has none.
                    String path[] = asset.getPath() != null ? new String[] { asset.getPath() } : null;
                    IDataUtil.put(assetInfoCursor, PATH, path);
                    IDataUtil.put(assetInfoCursor, PARENT_ID, asset.getParentId());
                    IDataUtil.put(assetInfoCursor, FULL_NAME, asset.getFullName());
                    // Only the listing endpoint asks for these two extra fields; the reference
                    // lookup writes the short form.
                    if (complete)
                    {
                        IDataUtil.put(assetInfoCursor, HAS_CHILDREN, asset.hasChildren());
                        IDataUtil.put(assetInfoCursor, STATUS, asset.getStatus());
                    }
                }
                finally
                {
                    assetInfoCursor.destroy();
                }
            }
        }
        return assetInfo;
    }

    /**
     * Writes type, id and exists for each asset in list order; a null list gives a null array, and
     * each document's cursor is released in the finally block.
     */
    private static IData[] writeAssetInfo(List<NumAsset> assets)
    {
        IData[] assetInfo = null;
        if (assets != null)
        {
            assetInfo = new IData[assets.size()];
            for (int i = 0; i < assets.size(); i++)
            {
                assetInfo[i] = IDataFactory.create();
                IDataCursor assetInfoCursor = assetInfo[i].getCursor();
                try
                {
                    IDataUtil.put(assetInfoCursor, TYPE, assets.get(i).getType().getType());
                    IDataUtil.put(assetInfoCursor, ID, assets.get(i).getId());
                    IDataUtil.put(assetInfoCursor, EXISTS, assets.get(i).exists());
                }
                finally
                {
                    assetInfoCursor.destroy();
                }
            }
        }
        return assetInfo;
    }

}
