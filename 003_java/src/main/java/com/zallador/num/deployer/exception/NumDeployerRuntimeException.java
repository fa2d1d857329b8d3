package com.zallador.num.deployer.exception;

/**
 * A failure of a deployer operation on the messaging realm, with a message from NumResources.
 */
public class NumDeployerRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NumDeployerRuntimeException(String message)
    {
        super(message);
    }

    public NumDeployerRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
