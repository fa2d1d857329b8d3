package com.zallador.deployer.common.persistence;

import java.util.List;

/**
 * Stores the artifacts delivered for a deployment and those saved for a checkpoint, each under its
 * id. Retrieval returns them in the order they were persisted.
 */
public interface PersistenceManager
{
	public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> deliveredArtifacts) throws PersistenceException;

	public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException;

	public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException;

	public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifactsToBeCheckpointed) throws PersistenceException;

	public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException;

	public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException;
}
