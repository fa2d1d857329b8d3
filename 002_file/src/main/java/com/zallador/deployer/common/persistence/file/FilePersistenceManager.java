/*
 * Stores deployment artifacts and checkpoint artifacts as files under a base directory. Each batch
 * lives in a folder named by its id, and each artifact in a numbered subfolder that holds its
 * binary, ACDL and properties files. The persist methods append new numbered subfolders after the
 * highest existing number. The retrieve methods read them back in numeric order as open streams,
 * and the delete methods remove one id's folder or, for "ALL", the whole area. Every public
 * operation runs between acquireLock and releaseLock, which pair a read-write lock shared by all
 * instances on the same canonical base directory with a per-id lock held in static maps.
 */
package com.zallador.deployer.common.persistence.file;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FilePersistenceManager implements PersistenceManager
{
	/**
	 * Zero-pads artifact serial numbers to five digits, so serial 7 becomes folder "00007".
	 * Numbers above 99999 just get longer names, which still sort correctly because folders are
	 * compared numerically.
	 */
	private static final String FOLDER_NAME_FORMAT    = "%05d";
	/**
	 * Keys of artifact.properties, which only checkpointed artifacts get; isMissingArtifact holds
	 * "true" or "false".
	 */
	private static final String IS_MISSING_ARTIFACT_KEY 		= "isMissingArtifact";
	private static final String ARTIFACT_ID_KEY 		= "artifactId";
	private static final String ARTIFACT_TYPE_KEY = "artifactType";

	private static final String DELIVERED_ARTIFACTS_FOLDER_NAME = "deliveredArtifacts";
	private static final String CHECKPOINTED_ARTIFACTS_FOLDER_NAME = "checkpointedArtifacts";

	/**
	 * Fixed file names inside each numbered artifact folder; retrieval recognises only these four
	 * and ignores any other file.
	 */
	private static final String ACDL_FILE_NAME 		= "artifact.acdl";
	private static final String BINARY_FILE_NAME 	= "artifact.binary";
	private static final String ARTIFACT_PROPERTIES_FILE_NAME 	= "artifact.properties";
	private static final String EXTENDED_PROPERTIES_FILE_NAME 	= "artifact_extended.properties";

	/**
	 * Static, so every instance opened on the same canonical base directory shares one read-write
	 * lock; the constructor adds entries and nothing removes them.
	 */
	private static final ConcurrentHashMap<String, ReadWriteLock> baseDirectoriesForSynchronization = new ConcurrentHashMap<String, ReadWriteLock>();
	/**
	 * Per-id locks keyed by canonical base path plus "/" plus id. Deployments and checkpoints use
	 * separate maps, so a deployment and a checkpoint with the same id never block each other.
	 * Entries are added and dropped as ids are used; see releaseLock.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock> deploymentIdsForSynchronization = new ConcurrentHashMap<String, ReentrantLock>();
	private static final ConcurrentHashMap<String, ReentrantLock> checkpointIdsForSynchronization = new ConcurrentHashMap<String, ReentrantLock>();

	private File baseDirectory = null;
	/**
	 * Key into the static lock maps; canonical so that different spellings of one directory share
	 * the same locks.
	 */
	private String canonicalBaseDirectoryFilePath = null;
	private File deliveredArtifactsFolder = null;
	private File checkpointedArtifactsFolder = null;

	public FilePersistenceManager(String baseDir) throws PersistenceException
	{
		if(baseDir ==null || baseDir.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9100");
		}
		
		this.baseDirectory = new File(baseDir);
		
		// A missing directory is allowed here and is created below; only an existing non-directory
		// is rejected.
		if(this.baseDirectory.exists() && !baseDirectory.isDirectory())
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9101", 
					new Object[]{this.baseDirectory.getAbsolutePath()});
		}
		
		try
		{
			// getCanonicalPath resolves relative parts, so "a/../deploy" and "deploy" yield the
			// same key. putIfAbsent keeps any lock already registered by an earlier instance.
			this.canonicalBaseDirectoryFilePath = this.baseDirectory.getCanonicalPath();
			baseDirectoriesForSynchronization.putIfAbsent(this.canonicalBaseDirectoryFilePath, new ReentrantReadWriteLock());
		}
		catch (IOException e)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9101", 
					new Object[]{this.baseDirectory.getAbsolutePath(), e});
		}
		
		// mkdirs inside createFolder also creates the base directory itself when it is missing.
		deliveredArtifactsFolder = createFolder(baseDirectory, DELIVERED_ARTIFACTS_FOLDER_NAME);
		checkpointedArtifactsFolder = createFolder(baseDirectory, CHECKPOINTED_ARTIFACTS_FOLDER_NAME);		
		
	}

	@Override
	public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException
	{
		if(checkpointId ==null || checkpointId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9103");
		}
		
		// A whitespace-only id passes the check above and then takes the exclusive base-directory
		// lock instead of a per-id lock. "ALL" takes that lock too, as it deletes every checkpoint.
		String lockId = checkpointId.equals("ALL") ? null : checkpointId;
		acquireLock(lockId, false);
		
		try
		{
			File checkpointFolder = null;

			// For "ALL" the checkpointedArtifacts folder itself is deleted, not just its contents;
			// later persists recreate it because createFolder uses mkdirs.
			if(checkpointId.equals("ALL"))
			{
				checkpointFolder = this.checkpointedArtifactsFolder;
			}
			else
			{
				checkpointFolder = new File(this.checkpointedArtifactsFolder, checkpointId);
			}
			
			// Deleting an id that was never persisted, or deleting the same id twice, is a silent
			// no-op.
			if(!checkpointFolder.exists() || !checkpointFolder.isDirectory())
			{
				return;
			}
			deleteFolderAndItsContents(checkpointFolder);
		}
		finally
		{
			releaseLock(lockId, false);			
		}
	}

	@Override
	public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException
	{
		if(deploymentId ==null || deploymentId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9104");
		}

		// "ALL" deletes every deployment, so it takes the exclusive base-directory lock.
		String lockId = deploymentId.equals("ALL") ? null : deploymentId;
		acquireLock(lockId, true);
		try
		{
			File deploymentFolder = null;
			// As with checkpoints, "ALL" removes the deliveredArtifacts folder itself.
			if(deploymentId.equals("ALL"))
			{
				deploymentFolder = this.deliveredArtifactsFolder;
			}
			else
			{
				deploymentFolder= new File(this.deliveredArtifactsFolder, deploymentId);
			}

			if(!deploymentFolder.exists() || !deploymentFolder.isDirectory())
			{
				return;
			}
			deleteFolderAndItsContents(deploymentFolder);			
		}
		finally
		{
			releaseLock(lockId, true);
		}
	}


	@Override
	public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifactsToBeCheckpointed) throws PersistenceException
	{
		if(checkpointId ==null || checkpointId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9103");
		}

		acquireLock(checkpointId, false);
		try
		{
			// The checkpoint folder is created even when there is nothing to store, so an empty
			// list leaves an empty folder, which retrieve reads back as an empty list.
			File checkpointFolder = createFolder(this.checkpointedArtifactsFolder, checkpointId);		
			
			if(artifactsToBeCheckpointed == null || artifactsToBeCheckpointed.isEmpty())
			{
				return;
			}
			
			// Continues after the highest existing serial: with folders 00001 to 00003 present,
			// the first new artifact goes to 00004. This lets repeated calls append, and keeps
			// every target file new, as createNewFile requires.
			int checkpointedArtifactSerialNumber = getArtifactSerialNumber(checkpointFolder);
			for(CheckpointedArtifact artifact : artifactsToBeCheckpointed)
			{
				checkpointedArtifactSerialNumber++;

				File parentFolder = createFolder(checkpointFolder, String.format(FOLDER_NAME_FORMAT, checkpointedArtifactSerialNumber));
				Properties artifactProperties = new Properties();
				artifactProperties.setProperty(ARTIFACT_ID_KEY, artifact.getArtifactId());
				if(artifact.getArtifactType() != null)
				{
					artifactProperties.setProperty(ARTIFACT_TYPE_KEY, artifact.getArtifactType());
				}	
				// Written as "true" or "false"; retrieve parses it back with Boolean.valueOf.
				artifactProperties.setProperty(IS_MISSING_ARTIFACT_KEY, String.valueOf(artifact.isMissingArtifact()));
				persistProperties(artifactProperties, new File(parentFolder, ARTIFACT_PROPERTIES_FILE_NAME));
				
				// Unlike delivered artifacts, an empty extended properties object is still written
				// here.
				Properties extendedProperties = artifact.getExtendedProperties();
				if(extendedProperties !=null)
				{
					persistProperties(extendedProperties, new File(parentFolder, EXTENDED_PROPERTIES_FILE_NAME));					
				}
				// ACDL and binary are optional for checkpoints; a file that was not written comes
				// back as a null stream.
				if(artifact.getACDL() != null)
				{
					writeToFile(artifact.getACDL(), new File(parentFolder, ACDL_FILE_NAME));
				}

				if(artifact.getArtifactBinary() != null)
				{
					writeToFile(artifact.getArtifactBinary(), new File(parentFolder, BINARY_FILE_NAME));
				}
			}
		}
		finally
		{
			releaseLock(checkpointId, false);			
		}
	}

	@Override
	public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> deliveredArtifacts) throws PersistenceException
	{
		if(deploymentId ==null || deploymentId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9104");
		}
		
		acquireLock(deploymentId, true);
		try
		{
			// Same append scheme as for checkpoints: the folder is created even for an empty list,
			// and serials continue from the highest existing one.
			File deploymentFolder = createFolder(this.deliveredArtifactsFolder, deploymentId);
	
			if(deliveredArtifacts == null || deliveredArtifacts.isEmpty())
			{
				return;
			}
			
			int deliveredArtifactSerialNumber = getArtifactSerialNumber(deploymentFolder);	
			for(DeliveredArtifact artifact : deliveredArtifacts)
			{
				deliveredArtifactSerialNumber++;
	
				File parentFolder = createFolder(deploymentFolder, String.format(FOLDER_NAME_FORMAT, deliveredArtifactSerialNumber));
				Properties extendedProperties = artifact.getExtendedProperties();
				// Empty extended properties are skipped, so retrieval returns null rather than an
				// empty object for them.
				if(extendedProperties!=null && !extendedProperties.isEmpty())
				{
					File extendedPropertiesFile = new File(parentFolder, EXTENDED_PROPERTIES_FILE_NAME);
					persistProperties(extendedProperties, extendedPropertiesFile);					
				}
				// Binary and ACDL are written for every delivered artifact, because
				// retrieveDeliveredArtifacts rejects a folder that lacks either. writeToFile
				// closes each source stream after copying it.
				writeToFile(artifact.getArtifactBinary(), new File(parentFolder, BINARY_FILE_NAME));
				writeToFile(artifact.getACDL(), new File(parentFolder, ACDL_FILE_NAME));
			}
		}
		finally
		{
			releaseLock(deploymentId, true);
		}
	}

	@Override
	public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException
	{
		if(checkpointId ==null || checkpointId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9103");
		}
		
		acquireLock(checkpointId, false);
		try
		{
			// Unlike persist, nothing is created here; an unknown id yields an empty list.
			File checkpointFolder = new File(checkpointedArtifactsFolder, checkpointId);
			if(!checkpointFolder.exists() || !checkpointFolder.isDirectory())
			{
				return new ArrayList<CheckpointedArtifact>();
			}
			
			// Numeric order reproduces the order in which artifacts were persisted, across all
			// earlier calls for this id.
			File[] artifactFolders = getSortedArtifactFolders(checkpointFolder);
			
			if(artifactFolders == null || artifactFolders.length == 0)
			{
				return new ArrayList<CheckpointedArtifact>();
			}
			List<CheckpointedArtifact> checkpointedArtifacts = new ArrayList<CheckpointedArtifact>(artifactFolders.length);
			
			for(File oneArtifactFolder : artifactFolders)
			{
				String artifactId= null; 
				String artifactType = null;
				boolean isMissingArtifact = false;
				InputStream binary = null;
				InputStream acdl = null;
				Properties extendedProperties = null;
				
				// Files are matched by exact name in whatever order listFiles returns; nested
				// folders and unknown names are skipped.
				File[] artifactFiles = oneArtifactFolder.listFiles();
				for(File oneArtifactFile : artifactFiles)
				{
					if(oneArtifactFile.isFile())
					{
						if(oneArtifactFile.getName().equals(ARTIFACT_PROPERTIES_FILE_NAME))
						{
							Properties artifactProperties = loadPropertiesFile(oneArtifactFile);
							artifactId = artifactProperties.getProperty(ARTIFACT_ID_KEY);
							artifactType = artifactProperties.getProperty(ARTIFACT_TYPE_KEY);
							// A missing key gives Boolean.valueOf(null), which is false.
							isMissingArtifact = Boolean.valueOf(artifactProperties.getProperty(IS_MISSING_ARTIFACT_KEY));
						}
						else if(oneArtifactFile.getName().equals(EXTENDED_PROPERTIES_FILE_NAME))
						{
							extendedProperties = loadPropertiesFile(oneArtifactFile);
						}
						else if(oneArtifactFile.getName().equals(BINARY_FILE_NAME))
						{
							try
							{
								// The stream is left open and handed to the returned artifact, so
								// the caller owns closing it.
								binary = new FileInputStream(oneArtifactFile);
							}
							catch (FileNotFoundException fnfe)
							{
								throw new PersistenceException(FilePersistenceManagerMessages.class, "9105", fnfe, 
										new Object[]{oneArtifactFile.getAbsolutePath()});
							}
						}
						else if(oneArtifactFile.getName().equals(ACDL_FILE_NAME))
						{
							try
							{
								acdl = new FileInputStream(oneArtifactFile);
							}
							catch (FileNotFoundException fnfe)
							{
								throw new PersistenceException(FilePersistenceManagerMessages.class, "9105", fnfe, 
										new Object[]{oneArtifactFile.getAbsolutePath()});
							}
						}
					}
				}
				
				// artifactId is the only required item. It is absent when artifact.properties is
				// missing or lacks the key.
				if(artifactId == null)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9106", 
							new Object[]{oneArtifactFolder.getAbsolutePath()});
				}
				
				checkpointedArtifacts.add(new CheckpointedArtifact(artifactId, artifactType, isMissingArtifact, acdl, binary, extendedProperties));
			}
	
			return checkpointedArtifacts;
		}
		finally
		{
			releaseLock(checkpointId, false);
		}
	}

	@Override
	public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException
	{
		if(deploymentId ==null || deploymentId.length() == 0)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9104");
		}

		acquireLock(deploymentId, true);
		try
		{
			// Lookup only; a missing deployment folder yields an empty list rather than an error.
			File deliveredFolder = new File(this.deliveredArtifactsFolder, deploymentId);
			if(!deliveredFolder.exists() || !deliveredFolder.isDirectory())
			{
				return new ArrayList<DeliveredArtifact>();
			}
			
			File[] artifactFolders = getSortedArtifactFolders(deliveredFolder);
			
			if(artifactFolders == null || artifactFolders.length == 0)
			{
				return new ArrayList<DeliveredArtifact>();
			}
			
			List<DeliveredArtifact> deliveredArtifacts = new ArrayList<DeliveredArtifact>(artifactFolders.length);
			
			for(File oneArtifactFolder : artifactFolders)
			{
				InputStream acdl = null;
				InputStream binary = null;
				Properties extendedProperties = null;
		
				File[] artifactFiles = oneArtifactFolder.listFiles();
				for(File oneArtifactFile : artifactFiles)
				{
					if(oneArtifactFile.isFile())
					{
						if(oneArtifactFile.getName().equals(EXTENDED_PROPERTIES_FILE_NAME))
						{
							extendedProperties = loadPropertiesFile(oneArtifactFile);
						}
						else if(oneArtifactFile.getName().equals(ACDL_FILE_NAME))
						{
							try
							{
								acdl = new FileInputStream(oneArtifactFile);
							}
							catch (FileNotFoundException fnfe)
							{
								throw new PersistenceException(FilePersistenceManagerMessages.class, "9105", fnfe, 
										new Object[]{oneArtifactFile.getAbsolutePath()});
							}
						}
						else if(oneArtifactFile.getName().equals(BINARY_FILE_NAME))
						{
							try
							{
								binary = new FileInputStream(oneArtifactFile);
							}
							catch (FileNotFoundException fnfe)
							{
								throw new PersistenceException(FilePersistenceManagerMessages.class, "9105", fnfe, 
										new Object[]{oneArtifactFile.getAbsolutePath()});
							}
						}
					}
				}

				// Both streams are mandatory for a delivered artifact, matching
				// persistDeliveredArtifacts, which writes both; extended properties may be null.
				if(acdl == null)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9107", 
							new Object[]{oneArtifactFolder.getAbsolutePath()});
				}
				
				if(binary == null)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9108", 
							new Object[]{oneArtifactFolder.getAbsolutePath()});
				}

				deliveredArtifacts.add(new DeliveredArtifact(acdl, binary, extendedProperties));
			}
	
			return deliveredArtifacts;
		}
		finally
		{
			releaseLock(deploymentId, true);
		}
	}
	
	/**
	 * Reads a whole properties file into a fresh Properties object; a read failure maps to 9109
	 * and a close failure to 9110.
	 */
	private Properties loadPropertiesFile(File propertiesFile) throws PersistenceException
	{
		Properties pro = new Properties();	
		FileInputStream in = null;
		try 
		{
			in = new FileInputStream(propertiesFile);
			pro.load(in);
		}
		catch(IOException ioe)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9109", ioe, 
					new Object[]{propertiesFile.getAbsolutePath()});				
		}
		finally
		{
			if(in !=null)
			{
				try
				{
					in.close();
				}
				catch(IOException ioe)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9110", ioe, 
							new Object[]{propertiesFile.getAbsolutePath()});
				}
			}
		}
		
		return pro;
	}
	
	/**
	 * Depth-first: children are removed before their folder, since File.delete fails on a
	 * non-empty directory. The first failed delete throws 9111 and stops, leaving in place
	 * whatever was not yet reached.
	 */
	private void deleteFolderAndItsContents(File folderToDelete) throws PersistenceException
	{
		if(folderToDelete.isDirectory())
		{
			File[] filesInTheFolder = folderToDelete.listFiles();
			for(File oneFile: filesInTheFolder)
			{
				deleteFolderAndItsContents(oneFile);
			}
		}
		if(!folderToDelete.delete())
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9111", 
					new Object[]{folderToDelete.getAbsolutePath()});
		}
	}

	/**
	 * Returns the highest existing serial, or 0 when there are no numbered folders, so numbering
	 * starts at 1.
	 */
	private int getArtifactSerialNumber(File artifactsFolder)
	{
		File[] artifactFolders = getSortedArtifactFolders(artifactsFolder);
		
		if(artifactFolders == null || artifactFolders.length == 0)
		{
			return 0;
		}
		
		// The last entry of the numerically sorted array is the largest; for example, "00012"
		// parses to 12.
		String serialNumber = artifactFolders[artifactFolders.length-1].getName();
		return Integer.valueOf(serialNumber);
	}
	
	/**
	 * Lists only subdirectories, so files beside the numbered folders are never treated as
	 * artifacts. listFiles returns null when the path is not a readable directory, and callers
	 * check for that.
	 */
	private File[] getSortedArtifactFolders(File artifactsFolder)
	{
		File[] folders = artifactsFolder.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				return pathname.isDirectory();
			}
		});
		
		if(folders !=null && folders.length !=0)
		{
			// Names are compared as integers, so "100000" sorts after "99999". Every subfolder
			// name must therefore parse as an int, or Integer.valueOf throws
			// NumberFormatException.
			Arrays.sort(folders,  new Comparator<File>()
			{
				@Override
				public int compare(File o1, File o2)
				{
					Integer fileName1 = Integer.valueOf(o1.getName());
					Integer fileName2 = Integer.valueOf(o2.getName());
					return fileName1.compareTo(fileName2);
				}
			});
		}
		
		return folders;		
	}

	/**
	 * createNewFile runs first, so an existing target makes this fail with 9114 instead of being
	 * overwritten. The stored header comment carries the current date and time in the default
	 * locale format.
	 */
	private void persistProperties(Properties properties, File targetFile) throws PersistenceException
	{
		createNewFile(targetFile);
		
		BufferedOutputStream propertiesOut = null;
		try
		{
			propertiesOut = new BufferedOutputStream(new FileOutputStream(targetFile));
			properties.store(propertiesOut, "Created @" +  DateFormat.getDateTimeInstance().format(new Date()));
		}
		catch (IOException ioe)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9112", ioe, 
					new Object[]{targetFile.getAbsolutePath()});
		}
		finally
		{
			if(propertiesOut!=null)
			{
				try
				{
					propertiesOut.close();
				}
				catch (IOException ioe)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9110", ioe, 
							new Object[]{targetFile.getAbsolutePath()});
				}
			}
		}
	}
	
	/**
	 * Copies the whole stream into a new file in 2048-byte reads. For example, a 5000-byte source
	 * may arrive as 2048, 2048 and 904 bytes before read returns -1. The method closes the source
	 * after copying, so the caller cannot reuse it.
	 */
	private void writeToFile(InputStream source, File targetFile) throws PersistenceException 
	{
		BufferedOutputStream target = null;
		try
		{
			// Fails with 9114 when the file already exists, which the increasing serial numbers
			// avoid.
			createNewFile(targetFile);
			target = new BufferedOutputStream(new FileOutputStream(targetFile));
			byte[] buffer = new byte[2048];
			int bytesRead=0;
			while((bytesRead = source.read(buffer))!=-1)
			{
				target.write(buffer,0, bytesRead);
			}
		}
		catch(IOException ioe)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9113", ioe, 
					new Object[]{targetFile.getAbsolutePath()});				
		}
		finally
		{
			if(target!=null)
			{
				try
				{
					target.close();
				}
				catch (IOException ioe)
				{
					throw new PersistenceException(FilePersistenceManagerMessages.class, "9110", ioe, 
							new Object[]{targetFile.getAbsolutePath()});
				}
			}
			if(source!=null)
			{
				try
				{
					source.close();
				}
				catch (IOException ioe)
				{
					throw new PersistenceException(ioe);
				}
			}
		}
	}
	
	/**
	 * An existing file (createNewFile returns false) and an I/O error both map to 9114.
	 */
	private void createNewFile(File targetFile) throws PersistenceException 
	{
		try
		{
			if(!targetFile.createNewFile())
			{
				throw new PersistenceException(FilePersistenceManagerMessages.class, "9114", new Object[]{targetFile.getAbsolutePath()});
			}
		}
		catch (IOException ioe)
		{
			throw new PersistenceException(FilePersistenceManagerMessages.class, "9114", ioe, new Object[]{targetFile.getAbsolutePath()});
		}
	}
	
	private File createFolder(File parentFolder, String name) throws PersistenceException
	{
		File newFolder = null;
		// A null parent resolves the name against the process working directory.
		if(parentFolder == null)
		{
			newFolder = new File(name);
		}
		else
		{
			newFolder = new File(parentFolder, name);
		}
		
		// An existing path is returned as is, without checking that it is a directory.
		if(!newFolder.exists())
		{
			if(!newFolder.mkdirs())
			{
				throw new PersistenceException(FilePersistenceManagerMessages.class, "9102", new Object[]{newFolder.getAbsolutePath()});
			}
		}
		
		return newFolder;
	}	
	
	// Without an id the whole base directory is locked exclusively; with an id the base
	// directory is shared and a per-id lock serializes access to that deployment or checkpoint.
	private void acquireLock(String id, boolean forDeployment)
	{
		// Whitespace-only ids count as no id here and in releaseLock, so acquire and release stay
		// paired.
		if(id == null || id.trim().length() <= 0)
		{
			baseDirectoriesForSynchronization.get(this.canonicalBaseDirectoryFilePath).writeLock().lock();
		}
		else
		{
			// The base read lock is taken first and released last. As a result, an "ALL" delete
			// waits for every per-id operation on this base directory and blocks new ones.
			baseDirectoriesForSynchronization.get(this.canonicalBaseDirectoryFilePath).readLock().lock();
		
			String synchronizationLockKey = this.canonicalBaseDirectoryFilePath + "/" + id;
			// Candidate lock. putIfAbsent returns the existing lock if another caller registered
			// one first, and that one is used instead.
			ReentrantLock synchronizationLock = new ReentrantLock();
			ReentrantLock alreadyExistingLock = null;
			
			if(forDeployment)
			{
				alreadyExistingLock = deploymentIdsForSynchronization.putIfAbsent(synchronizationLockKey, synchronizationLock);				
			}
			else
			{
				alreadyExistingLock = checkpointIdsForSynchronization.putIfAbsent(synchronizationLockKey, synchronizationLock);				
			}
			
			if(alreadyExistingLock != null)
			{
				synchronizationLock = alreadyExistingLock; 
			}
			synchronizationLock.lock();
			// A lock that its last holder dropped from the map before this thread got it is stale,
			// as a later caller may hold a new one for the id: release it and try again.
			if((forDeployment ? deploymentIdsForSynchronization : checkpointIdsForSynchronization).get(synchronizationLockKey) != synchronizationLock)
			{
				synchronizationLock.unlock();
				baseDirectoriesForSynchronization.get(this.canonicalBaseDirectoryFilePath).readLock().unlock();
				// Recursion restarts from the read lock; it repeats only while the map entry keeps
				// changing under this thread.
				acquireLock(id, forDeployment);
			}
		}
	}
	
	/**
	 * Must run on the thread that called acquireLock with the same id and flag, since both
	 * ReentrantLock and the read lock release only holds owned by the current thread.
	 */
	private void releaseLock(String id, boolean forDeployment)
	{
		if(id == null || id.trim().length() <= 0)
		{
			baseDirectoriesForSynchronization.get(this.canonicalBaseDirectoryFilePath).writeLock().unlock();
		}
		else
		{
			String synchronizationLockKey = this.canonicalBaseDirectoryFilePath + "/" + id;
			ReentrantLock alreadyExistingLock = null;
			if(forDeployment)
			{
				alreadyExistingLock = deploymentIdsForSynchronization.get(synchronizationLockKey);
			}
			else
			{
				alreadyExistingLock = checkpointIdsForSynchronization.get(synchronizationLockKey);
			}
	
			if(alreadyExistingLock != null)
			{
				// If no thread is waiting, the entry is dropped while this thread still holds the
				// lock, so the map keeps no locks for idle ids. A thread that obtains the dropped
				// lock afterwards finds it missing from the map and retries.
				if(!alreadyExistingLock.hasQueuedThreads())
				{
					if(forDeployment)
					{
						deploymentIdsForSynchronization.remove(synchronizationLockKey);
					}
					else
					{
						checkpointIdsForSynchronization.remove(synchronizationLockKey);
					}
				} 
				alreadyExistingLock.unlock();
			}
			
			// Released after the id lock, the reverse of the acquire order.
			baseDirectoriesForSynchronization.get(this.canonicalBaseDirectoryFilePath).readLock().unlock();			
		}
	}
}
