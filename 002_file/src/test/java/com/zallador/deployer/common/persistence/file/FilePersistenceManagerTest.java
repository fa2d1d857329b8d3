/*
 * Exercises FilePersistenceManager on a store folder inside a temporary directory. The tests cover
 * order across calls, the round trip of checkpoint fields, deletion by id and by ALL, and ALL
 * blocking while a delivery is still being written. They also cover missing ids and incomplete
 * artifact folders being refused. The paths they build show the layout: deliveredArtifacts or
 * checkpointedArtifacts, then the id, then a five-digit serial folder such as 00001 that holds
 * artifact.acdl, artifact.binary and artifact.properties.
 */
package com.zallador.deployer.common.persistence.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;

public class FilePersistenceManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A new manager for each test, so no state carries over between tests.
	 */
	private FilePersistenceManager manager = null;

	@Before
	public void createManager() throws Exception
	{
		// The test does not create the store folder; files appear under it once artifacts are
		// persisted.
		manager = new FilePersistenceManager(new File(folder.getRoot(), "store").getPath());
	}

	@Test
	public void deliveredArtifactsComeBackInSerialOrderAcrossCalls() throws Exception
	{
		Properties extended = new Properties();
		extended.setProperty("owner", "ops");
		// The second artifact has no extended properties at all.
		manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("first", extended), delivered("second", null)));
		// A second call for the same id adds to the first call's artifacts instead of replacing
		// them.
		manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("third", new Properties())));

		List<DeliveredArtifact> artifacts = manager.retrieveDeliveredArtifacts("d1");

		// Two artifacts from the first call plus one from the second give 3, in the order they
		// were persisted.
		assertEquals(3, artifacts.size());
		assertEquals("first", read(artifacts.get(0).getACDL()));
		assertEquals("first binary", read(artifacts.get(0).getArtifactBinary()));
		assertEquals("ops", artifacts.get(0).getExtendedProperties().getProperty("owner"));
		assertEquals("second", read(artifacts.get(1).getACDL()));
		// Null extended properties come back as null, not as an empty set.
		assertNull(artifacts.get(1).getExtendedProperties());
		assertEquals("third", read(artifacts.get(2).getACDL()));
		// Empty extended properties are not written.
		assertNull(artifacts.get(2).getExtendedProperties());
		// An id that was never persisted gives an empty list, not an error.
		assertTrue(manager.retrieveDeliveredArtifacts("unknown").isEmpty());
	}

	@Test
	public void checkpointedArtifactsKeepTheirIdTypeAndMissingFlag() throws Exception
	{
		Properties extended = new Properties();
		extended.setProperty("realm", "r1");
		// The second artifact has only an id and the missing flag: no type, streams or properties.
		manager.persistCheckpointedArtifacts("c1", Arrays.asList(
				new CheckpointedArtifact("orders", "stores", false, stream("acdl"), stream("binary"), extended),
				new CheckpointedArtifact("audit", null, true, null, null, null)));

		List<CheckpointedArtifact> artifacts = manager.retrieveCheckpointedArtifacts("c1");

		assertEquals(2, artifacts.size());
		assertEquals("orders", artifacts.get(0).getArtifactId());
		assertEquals("stores", artifacts.get(0).getArtifactType());
		assertFalse(artifacts.get(0).isMissingArtifact());
		assertEquals("acdl", read(artifacts.get(0).getACDL()));
		assertEquals("binary", read(artifacts.get(0).getArtifactBinary()));
		assertEquals("r1", artifacts.get(0).getExtendedProperties().getProperty("realm"));
		assertEquals("audit", artifacts.get(1).getArtifactId());
		// A null type survives the round trip as null.
		assertNull(artifacts.get(1).getArtifactType());
		assertTrue(artifacts.get(1).isMissingArtifact());
		// Artifacts persisted without streams come back without streams.
		assertNull(artifacts.get(1).getACDL());
		assertNull(artifacts.get(1).getArtifactBinary());
	}

	@Test
	public void deleteRemovesOneIdOrAll() throws Exception
	{
		manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("one", null)));
		manager.persistDeliveredArtifacts("d2", Arrays.asList(delivered("two", null)));
		manager.persistCheckpointedArtifacts("c1", Arrays.asList(new CheckpointedArtifact("orders", null, false, null, null, null)));

		// Deleting one id leaves the other deployments as they were.
		manager.deleteDeliveredArtifacts("d1");
		assertTrue(manager.retrieveDeliveredArtifacts("d1").isEmpty());
		assertEquals(1, manager.retrieveDeliveredArtifacts("d2").size());
		// The streams of a retrieval belong to the caller, so they are closed here before ALL
		// removes the folders.
		closeAll(manager.retrieveDeliveredArtifacts("d2"));

		// ALL as the id removes every id of that kind, first for deliveries and then for
		// checkpoints.
		manager.deleteDeliveredArtifacts("ALL");
		manager.deleteCheckpointedArtifacts("ALL");
		assertTrue(manager.retrieveDeliveredArtifacts("d2").isEmpty());
		assertTrue(manager.retrieveCheckpointedArtifacts("c1").isEmpty());

		// The store works again after ALL, and deleting an unknown id is no error.
		manager.persistDeliveredArtifacts("d3", Arrays.asList(delivered("three", null)));
		assertEquals("three", read(manager.retrieveDeliveredArtifacts("d3").get(0).getACDL()));
		// Deleting an id that does not exist must not throw.
		manager.deleteCheckpointedArtifacts("unknown");
	}

	@Test
	public void deletingAllWaitsForADeliveryBeingWritten() throws Exception
	{
		// Even deleting all checkpoints waits for a delivery being written, so one lock covers
		// both kinds.
		assertDeletingWaitsForTheWrite("d1", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				manager.deleteCheckpointedArtifacts("ALL");
				return null;
			}
		});
		// The second round uses its own id, d2, so it does not depend on what the first round left
		// behind.
		assertDeletingWaitsForTheWrite("d2", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				manager.deleteDeliveredArtifacts("ALL");
				return null;
			}
		});
		// The delete ran only after the write had finished, so the d2 just written is gone.
		assertTrue(manager.retrieveDeliveredArtifacts("d2").isEmpty());
	}

	@Test
	public void incompleteRequestsAndFoldersAreRefused() throws Exception
	{
		try
		{
			// An empty id is refused like a missing one, with the text of key 9104.
			manager.persistDeliveredArtifacts("", Arrays.asList(delivered("one", null)));
			fail();
		}
		catch (PersistenceException e)
		{
			assertEquals("No deployment id is given.", e.getMessage());
		}
		try
		{
			// A null checkpoint id gives the text of key 9103.
			manager.retrieveCheckpointedArtifacts(null);
			fail();
		}
		catch (PersistenceException e)
		{
			assertEquals("No checkpoint id is given.", e.getMessage());
		}

		manager.persistDeliveredArtifacts("d1", Arrays.asList(delivered("one", null)));
		// The first artifact persisted for an id lands in serial folder 00001.
		File artifactFolder = new File(folder.getRoot(), "store/deliveredArtifacts/d1/00001");
		// Removing the ACDL file makes retrieval fail with the absolute folder path in the
		// message.
		assertRetrievalFails("d1", new File(artifactFolder, "artifact.acdl"), "The artifact folder " + artifactFolder.getAbsolutePath() + " has no ACDL file.");

		manager.persistDeliveredArtifacts("d2", Arrays.asList(delivered("two", null)));
		artifactFolder = new File(folder.getRoot(), "store/deliveredArtifacts/d2/00001");
		assertRetrievalFails("d2", new File(artifactFolder, "artifact.binary"), "The artifact folder " + artifactFolder.getAbsolutePath() + " has no binary file.");

		manager.persistCheckpointedArtifacts("c1", Arrays.asList(new CheckpointedArtifact("orders", null, false, null, null, null)));
		artifactFolder = new File(folder.getRoot(), "store/checkpointedArtifacts/c1/00001");
		// Without its properties file, a checkpoint folder has no artifact id, which is key 9106.
		assertTrue(new File(artifactFolder, "artifact.properties").delete());
		try
		{
			manager.retrieveCheckpointedArtifacts("c1");
			fail();
		}
		catch (PersistenceException e)
		{
			assertEquals("The artifact folder " + artifactFolder.getAbsolutePath() + " has no artifact id in its properties file.", e.getMessage());
		}
	}

	private void assertDeletingWaitsForTheWrite(final String deploymentId, Callable<Void> deleting) throws Exception
	{
		// The binary is a pipe, so the persisting thread blocks while copying it until the test
		// writes to and closes the other end.
		PipedOutputStream upload = new PipedOutputStream();
		final InputStream binary = new PipedInputStream(upload);
		// A cached pool runs the write and the delete on separate threads at the same time.
		ExecutorService executor = Executors.newCachedThreadPool();
		Future<Void> writing = executor.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				manager.persistDeliveredArtifacts(deploymentId, Arrays.asList(new DeliveredArtifact(stream("one"), binary, null)));
				return null;
			}
		});
		// Once the binary file exists, the writer is inside its copy and blocked on the pipe.
		while (!new File(folder.getRoot(), "store/deliveredArtifacts/" + deploymentId + "/00001/artifact.binary").exists())
		{
			Thread.sleep(10);
		}
		Future<Void> deleted = executor.submit(deleting);
		// If the delete did not wait, 300 ms would be enough for it to finish.
		Thread.sleep(300);

		// Still running here means the delete is blocked behind the write.
		assertFalse(deleted.isDone());
		upload.write("one binary".getBytes("UTF-8"));
		// Closing ends the stream, so the copy and then the persist call can complete.
		upload.close();
		// get rethrows any failure of the write, and only then is the delete awaited.
		writing.get();
		deleted.get();
		executor.shutdown();
	}

	private void assertRetrievalFails(String deploymentId, File fileToRemove, String message) throws Exception
	{
		// assertTrue makes sure the file existed and was removed before retrieval is tried.
		assertTrue(fileToRemove.delete());
		try
		{
			manager.retrieveDeliveredArtifacts(deploymentId);
			fail();
		}
		catch (PersistenceException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	private static DeliveredArtifact delivered(String acdl, Properties extended) throws Exception
	{
		// The binary text is the ACDL text plus " binary", so "first" gives "first binary".
		return new DeliveredArtifact(stream(acdl), stream(acdl + " binary"), extended);
	}

	private static InputStream stream(String text) throws Exception
	{
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	private static String read(InputStream in)
	{
		// With the start-of-input anchor as delimiter, the whole stream is a single token.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		// An empty stream has no token and reads as "".
		String text = scanner.hasNext() ? scanner.next() : "";
		// Closing the scanner also closes the stream it reads.
		scanner.close();
		return text;
	}

	private static void closeAll(List<DeliveredArtifact> artifacts) throws Exception
	{
		// Closes both streams of each artifact.
		for (DeliveredArtifact artifact : artifacts)
		{
			artifact.getACDL().close();
			artifact.getArtifactBinary().close();
		}
	}
}
