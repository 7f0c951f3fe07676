// Stand-in for the host server's API (maintenance plug-in): names configuration keys that a configuration backup leaves out.
package com.inet.maintenance.api.backup;

import java.util.Set;

/**
 * Registered at the plug-in manager as ConfigurationBackupVeto; the maintenance plug-in leaves the named keys out of
 * the configuration backups it makes.
 */
@FunctionalInterface
public interface ConfigurationBackupVeto
{
    /**
     * @return the configuration keys to leave out of a backup
     */
    Set<String> getVetoedKeys();
}
