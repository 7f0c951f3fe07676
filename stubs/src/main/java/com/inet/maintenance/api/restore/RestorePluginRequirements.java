// Stand-in for the host server's API (maintenance plug-in): names plug-ins that must be active for a restore.
package com.inet.maintenance.api.restore;

import java.util.Collection;

/**
 * Registered at the plug-in manager as RestorePluginRequirements by the plug-ins that a restore needs.
 */
public interface RestorePluginRequirements
{
    /**
     * @return the ids of the plug-ins that must be active for the restore, or null
     */
    Collection<String> getRequiredActivePluginIds();
}
