/*
 * A checked exception whose message alone tells the admin why a target command failed.
 */
package com.tibco.ep.sb.administration.common;

/**
 * A target command that cannot be carried out; the message is shown to the admin.
 */
public class TargetException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TargetException(String message)
    {
        super(message);
    }
}
