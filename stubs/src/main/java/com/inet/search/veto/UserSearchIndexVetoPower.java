// Stand-in for the host server's API (search): the veto of the user search index. The stand-in host has no index to
// build, so the veto is never held and the VetoManager reports it released at start.
package com.inet.search.veto;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

/**
 * Holds the host server back while the user search index is built, registered by the host as VetoPower.
 */
public class UserSearchIndexVetoPower implements VetoPower
{
    /**
     * The veto type of the user search index.
     */
    public static final VetoType TYPE = new VetoType( "usersearchindex", 100 );

    @Override
    public VetoType getType()
    {
        return TYPE;
    }

    @Override
    public VetoSemaphore checkForVeto()
    {
        return null;
    }
}
