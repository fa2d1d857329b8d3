package com.zallador.num.deployer.trans.impl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import standin.RealmClient;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.num.deployer.NumCompositeType;
import com.zallador.num.deployer.exception.NumDeployerRuntimeException;
import com.zallador.num.deployer.resources.NumResources;
import com.zallador.num.deployer.utils.NumAssetType;

/**
 * Carries out the deployer's operations on a messaging realm: lists, verifies, references and
 * deletes its stores, applies delivered artifacts to it, and saves and restores checkpoints of it.
 *
 * An artifact's ACDL is XML, <composite name="orders" type="stores"><asset type="channel"
 * id="/orders/new"/>...</composite>; its binary is text, one store definition a line,
 * "<type> <name> [key=value ...]", as the realm takes and gives it.
 */
public class NumDeploymentManager
{
    // The realm's address, such as tcp://localhost:9000; host and port are what count.
    private static final String REALM_URL = "realmUrl";
    // The store attribute that names the stores a store references, separated by commas.
    private static final String JOINS = "joins=";

    private final String realmUrl;
    private PersistenceManager persistenceManager = null;

    public NumDeploymentManager(Map<String, String> connectionProperties)
    {
        this.realmUrl = connectionProperties.get(REALM_URL);
    }

    public void setPersistenceManager(PersistenceManager persistenceManager)
    {
        this.persistenceManager = persistenceManager;
    }

    public String ping()
    {
        try
        {
            return realm().getVersion();
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
    }

    /**
     * Every store of the realm whose type is one of the given ones; every store when types is null.
     */
    public List<NumAsset> listAssets(List<NumAssetType> types)
    {
        try
        {
            List<NumAsset> stores = new ArrayList<NumAsset>();
            for (String definition : realm().listStores())
            {
                stores.add(toAsset(definition));
            }
            List<NumAsset> assets = new ArrayList<NumAsset>();
            for (NumAsset asset : stores)
            {
                if (types == null || types.contains(asset.getType()))
                {
                    for (NumAsset other : stores)
                    {
                        if (other.getId().startsWith(asset.getId() + "/"))
                        {
                            asset.setHasChildren(true);
                        }
                    }
                    assets.add(asset);
                }
            }
            return assets;
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
    }

    /**
     * Sets on each asset whether the realm holds it, and returns the same list.
     */
    public List<NumAsset> verifyAssets(List<NumAsset> assets)
    {
        try
        {
            RealmClient realm = realm();
            for (NumAsset asset : orEmpty(assets))
            {
                asset.setExists(realm.getStore(asset.getId()) != null);
            }
            return assets;
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
    }

    /**
     * The stores that the given stores join, as the realm holds them. A joined name that the realm
     * lacks is left out.
     */
    public List<NumAsset> getAssetReferences(List<NumAsset> assets)
    {
        try
        {
            RealmClient realm = realm();
            List<NumAsset> references = new ArrayList<NumAsset>();
            for (NumAsset asset : orEmpty(assets))
            {
                String definition = realm.getStore(asset.getId());
                for (String word : definition == null ? new String[0] : words(definition))
                {
                    if (word.startsWith(JOINS))
                    {
                        for (String joined : word.substring(JOINS.length()).split(","))
                        {
                            String joinedDefinition = realm.getStore(joined);
                            if (joinedDefinition != null)
                            {
                                references.add(toAsset(joinedDefinition));
                            }
                        }
                    }
                }
            }
            return references;
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
    }

    /**
     * Deletes each asset from the realm: an INFO message for each deleted, an ERROR for one that
     * the realm does not hold.
     */
    public List<AcdlReportMessage> deleteAssets(List<NumAsset> assets)
    {
        try
        {
            RealmClient realm = realm();
            List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
            for (NumAsset asset : orEmpty(assets))
            {
                if (realm.deleteStore(asset.getId()))
                {
                    messages.add(message(MessageType.INFO, "1110", null, asset));
                }
                else
                {
                    messages.add(message(MessageType.ERROR, "1111", null, asset));
                }
            }
            return messages;
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
    }

    public void deliverArtifact(String deploymentId, List<DeliveredArtifact> artifacts)
    {
        try
        {
            persistenceManager.persistDeliveredArtifacts(deploymentId, artifacts);
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    /**
     * Creates or replaces on the realm each asset that a delivered artifact's ACDL names and its
     * binary defines; with simulate, the realm is left as it is. An asset that the binary does not
     * define is an ERROR.
     */
    public List<AcdlReportMessage> activateDeployment(String deploymentId, boolean simulate)
    {
        try
        {
            List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
            for (DeliveredArtifact artifact : persistenceManager.retrieveDeliveredArtifacts(deploymentId))
            {
                apply(artifact.getACDL(), artifact.getArtifactBinary(), simulate, false, messages);
            }
            return messages;
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    public void deleteDeliveredArtifact(String deploymentId)
    {
        try
        {
            persistenceManager.deleteDeliveredArtifacts(deploymentId);
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    /**
     * Saves, per composite, the definitions of those of its assets that the realm holds now. The
     * artifact is marked missing when the realm holds none of them.
     */
    public List<AcdlReportMessage> createCheckpoint(String checkpointId, List<NumArtifact> artifacts)
    {
        try
        {
            RealmClient realm = realm();
            List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
            List<CheckpointedArtifact> checkpointedArtifacts = new ArrayList<CheckpointedArtifact>();
            for (NumArtifact artifact : artifacts)
            {
                StringBuilder acdl = new StringBuilder("<composite name=\"").append(escape(artifact.getCompositeName())).append('"');
                if (artifact.getCompositeType() != null)
                {
                    acdl.append(" type=\"").append(artifact.getCompositeType().getType()).append('"');
                }
                acdl.append('>');
                StringBuilder binary = new StringBuilder();
                for (NumAsset asset : orEmpty(artifact.getAssetList()))
                {
                    acdl.append("<asset type=\"").append(asset.getType().getType()).append("\" id=\"").append(escape(asset.getId())).append("\"/>");
                    String definition = realm.getStore(asset.getId());
                    if (definition != null)
                    {
                        binary.append(definition).append('\n');
                    }
                    messages.add(message(MessageType.INFO, definition != null ? "1115" : "1116", artifact, asset));
                }
                acdl.append("</composite>");
                checkpointedArtifacts.add(new CheckpointedArtifact(artifact.getCompositeName(), compositeType(artifact), binary.length() == 0,
                        stream(acdl.toString()), stream(binary.toString()), null));
            }
            persistenceManager.persistCheckpointedArtifacts(checkpointId, checkpointedArtifacts);
            return messages;
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    /**
     * Puts back each asset that a checkpointed artifact's binary defines, and deletes from the
     * realm each asset of its ACDL that the binary does not define: it did not exist at the
     * checkpoint.
     */
    public List<AcdlReportMessage> activateCheckpoint(String checkpointId)
    {
        try
        {
            List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
            for (CheckpointedArtifact artifact : persistenceManager.retrieveCheckpointedArtifacts(checkpointId))
            {
                apply(artifact.getACDL(), artifact.getArtifactBinary(), false, true, messages);
            }
            return messages;
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    public void deleteCheckpoint(String checkpointId)
    {
        try
        {
            persistenceManager.deleteCheckpointedArtifacts(checkpointId);
        }
        catch (PersistenceException e)
        {
            throw persistenceFailure(e);
        }
    }

    /**
     * Applies one artifact to the realm. An asset of the ACDL that the binary does not define is
     * deleted when restoring a checkpoint, and is an ERROR otherwise.
     */
    private void apply(InputStream acdl, InputStream binary, boolean simulate, boolean restore, List<AcdlReportMessage> messages)
    {
        try
        {
            Map<String, String> definitions = readBinary(binary);
            NumArtifact composite = readAcdl(acdl);
            RealmClient realm = realm();
            for (NumAsset asset : composite.getAssetList())
            {
                String definition = definitions.get(asset.getId());
                if (definition != null)
                {
                    if (!simulate)
                    {
                        realm.putStore(definition);
                    }
                    messages.add(message(MessageType.INFO, restore ? "1117" : simulate ? "1113" : "1112", composite, asset));
                }
                else if (restore)
                {
                    realm.deleteStore(asset.getId());
                    messages.add(message(MessageType.INFO, "1118", composite, asset));
                }
                else
                {
                    messages.add(message(MessageType.ERROR, "1114", composite, asset));
                }
            }
        }
        catch (IOException e)
        {
            throw realmFailure(e);
        }
        finally
        {
            // Both streams are closed, even when the other one cannot be read.
            close(acdl);
            close(binary);
        }
    }


    private static NumArtifact readAcdl(InputStream acdl)
    {
        try
        {
            Element composite = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(acdl).getDocumentElement();
            NumArtifact artifact = new NumArtifact();
            artifact.setCompositeName(composite.getAttribute("name"));
            if (composite.hasAttribute("type"))
            {
                artifact.setCompositeType(NumCompositeType.getCompositeType(composite.getAttribute("type")));
            }
            List<NumAsset> assets = new ArrayList<NumAsset>();
            NodeList assetElements = composite.getElementsByTagName("asset");
            for (int index = 0; index < assetElements.getLength(); index++)
            {
                Element asset = (Element) assetElements.item(index);
                assets.add(new NumAsset(asset.getAttribute("id"), NumAssetType.getAssetType(asset.getAttribute("type"))));
            }
            artifact.setAssetList(assets);
            return artifact;
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1103", new Object[] { e.getMessage() }), e);
        }
    }

    /**
     * The store definitions of a binary, by store name.
     */
    private static Map<String, String> readBinary(InputStream binary)
    {
        try
        {
            Map<String, String> definitions = new HashMap<String, String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(binary, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                String[] words = words(line);
                if (words.length > 1)
                {
                    definitions.put(words[1], line.trim());
                }
            }
            return definitions;
        }
        catch (IOException e)
        {
            throw new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1103", new Object[] { e.getMessage() }), e);
        }
    }

    /**
     * The asset that a realm store definition describes, as the realm holds it.
     */
    private static NumAsset toAsset(String definition)
    {
        String[] words = words(definition);
        NumAsset asset = new NumAsset(words[1], NumAssetType.getAssetType(words[0]));
        int slash = words[1].lastIndexOf('/');
        String folder = slash > 0 ? words[1].substring(0, slash) : "/";
        asset.setName(words[1].substring(slash + 1));
        asset.setFullName(words[1]);
        asset.setPath(folder);
        asset.setParentId(folder);
        asset.setExists(true);
        return asset;
    }

    private static String[] words(String line)
    {
        return line.trim().split("\\s+");
    }

    private static <T> List<T> orEmpty(List<T> list)
    {
        return list != null ? list : Collections.<T> emptyList();
    }

    private static String compositeType(NumArtifact composite)
    {
        return composite != null && composite.getCompositeType() != null ? composite.getCompositeType().getType() : null;
    }

    private static AcdlReportMessage message(MessageType type, String key, NumArtifact composite, NumAsset asset)
    {
        return new AcdlReportMessage(type, NumResources.getLocalizedMessage(key, new Object[] { asset.getId() }),
                composite != null ? composite.getCompositeName() : null, compositeType(composite), asset.getId(), asset.getType().getType());
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static InputStream stream(String text) throws UnsupportedEncodingException
    {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    private static void close(InputStream in)
    {
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            // Nothing is lost: the stream has been read.
        }
    }

    /**
     * A client for the realm at realmUrl.
     */
    private RealmClient realm()
    {
        try
        {
            URI uri = new URI(String.valueOf(realmUrl));
            if (uri.getHost() != null && uri.getPort() >= 0)
            {
                return new RealmClient(uri.getHost(), uri.getPort());
            }
        }
        catch (URISyntaxException e)
        {
            // Reported below, as for a URL without host or port.
        }
        throw new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1102", new Object[] { realmUrl }));
    }

    private NumDeployerRuntimeException realmFailure(IOException e)
    {
        return new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1100", new Object[] { realmUrl, e.getMessage() }), e);
    }

    private static NumDeployerRuntimeException persistenceFailure(PersistenceException e)
    {
        return new NumDeployerRuntimeException(NumResources.getLocalizedMessage("1101", new Object[] { e.getMessage() }), e);
    }
}
