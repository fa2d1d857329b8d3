package com.zallador.deployer.common.persistence;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A failure of the persistence layer. Its message is the text that the given resource bundle
 * holds for the key, formatted with the arguments.
 */
public class PersistenceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PersistenceException(Class<?> bundle, String key)
	{
		this(bundle, key, null, null);
	}

	public PersistenceException(Class<?> bundle, String key, Object[] args)
	{
		this(bundle, key, null, args);
	}

	public PersistenceException(Class<?> bundle, String key, Throwable cause, Object[] args)
	{
		super(MessageFormat.format(ResourceBundle.getBundle(bundle.getName()).getString(key), args), cause);
	}

	public PersistenceException(Throwable cause)
	{
		super(cause);
	}
}
