// Stand-in for the host server's API: the state of the veto that currently holds the host server back.
package com.inet.plugin.veto;

/**
 * The state of a held veto, see {@link VetoManager#getCurrentVeto()}.
 */
public class VetoStatus
{
    private final String message;

    VetoStatus( String message )
    {
        this.message = message;
    }

    /**
     * @return the status text of the veto, or null if it has none
     */
    public String getMessage()
    {
        return message;
    }
}
