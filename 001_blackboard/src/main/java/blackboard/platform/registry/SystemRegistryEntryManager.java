package blackboard.platform.registry;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;

/**
 * Reads and saves system registry entries, including their long values.
 */
public interface SystemRegistryEntryManager
{
  /**
   * @throws KeyNotFoundException when no entry has that key
   */
  SystemRegistryEntry getByKey( String key ) throws KeyNotFoundException;

  /** Saves the entry (value and long value). */
  void update( SystemRegistryEntry entry );
}
