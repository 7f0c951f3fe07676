package com.inet.setupwizard.servicemethods;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;

import java.io.IOException;
import java.util.UUID;

/**
 * UUID source, which stores a random UUID in the persistence
 *
 */
public class PersistenceUuidSource extends WebConfigUuidSource {

  private String file;
  private UUID uuid;

  /**
   * uuid doubles as the initialized marker; it is set only once it is stored, so while it stays null, init runs
   * again on the next call.
   */
  private void init() throws IOException {
    if( uuid == null ) {
      PersistenceEntry persistenceEntry = Persistence.getInstance().resolve( "setup/Setup_UUID.txt" );
      if( Persistence.getInstance() instanceof FilePersistence ) {
        // With file persistence an absolute file system path is reported, otherwise the entry's
        // URL.
        file = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( persistenceEntry.getName() ).toAbsolutePath().toString();
      } else {
        file = persistenceEntry.toURL().toString();
      }
      // Every new instance creates a fresh random UUID and overwrites any value stored earlier.
      UUID newUuid = UUID.randomUUID();
      persistenceEntry.setString( newUuid.toString() );
      uuid = newUuid;
    }
  }

  @Override
  public String getWebConfigPath() throws IOException {
    init();
    return file;
  }

  @Override
  public String getUUID() {
    try {
      init();
    } catch( IOException ex ) {
      // Wrapped as unchecked because getUUID declares no checked exception.
      throw new IllegalStateException( "Cannot create file for the UUID", ex );
    }
    return uuid.toString();
  }

}
