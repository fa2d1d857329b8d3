/*
 * Maps each error key of the file persistence manager to a MessageFormat pattern;
 * PersistenceException looks a key up in this bundle by class name and fills {0} with its
 * arguments, usually a folder or file path.
 */
package com.zallador.deployer.common.persistence.file;

import java.util.ListResourceBundle;

/**
 * The texts of the errors that FilePersistenceManager raises, by key.
 */
public class FilePersistenceManagerMessages extends ListResourceBundle
{
	/**
	 * Tests compare whole messages, so changing a text breaks them. A single quote in a text must
	 * be doubled, because MessageFormat treats it as a quote.
	 */
	private static final Object[][] CONTENTS = new Object[][]
	{
		{ "9100", "No base directory is given for the file persistence manager." },
		{ "9101", "The base directory {0} is not a directory or its path cannot be resolved." },
		{ "9102", "The folder {0} cannot be created." },
		{ "9103", "No checkpoint id is given." },
		{ "9104", "No deployment id is given." },
		{ "9105", "The artifact file {0} cannot be opened." },
		{ "9106", "The artifact folder {0} has no artifact id in its properties file." },
		{ "9107", "The artifact folder {0} has no ACDL file." },
		{ "9108", "The artifact folder {0} has no binary file." },
		{ "9109", "The properties file {0} cannot be read." },
		{ "9110", "The file {0} cannot be closed." },
		{ "9111", "{0} cannot be deleted." },
		{ "9112", "The properties file {0} cannot be written." },
		{ "9113", "The artifact file {0} cannot be written." },
		{ "9114", "The file {0} already exists or cannot be created." },
	};

	@Override
	protected Object[][] getContents()
	{
		// ListResourceBundle builds its key lookup from this array.
		return CONTENTS;
	}
}
