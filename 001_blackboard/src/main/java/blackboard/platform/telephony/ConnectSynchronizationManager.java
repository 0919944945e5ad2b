package blackboard.platform.telephony;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.CorePlatformService;

/**
 * Keeps the users of the platform in step with Connect, the telephony service that delivers SMS
 * notifications. The manager runs as a platform service registered under this interface.
 */
public interface ConnectSynchronizationManager extends CorePlatformService
{
  /**
   * @return the synchronization settings, or null when Connect is not set up
   */
  ConnectSynchronizationData getSynchronizationData() throws PersistenceException;

  /**
   * Sends every mapped user to Connect's importer (the users of the map "ConnectUserMap", which is
   * created when missing) and, when the importer accepts them, settles the mappings.
   * @throws SynchronizationException when the import fails or Connect refuses the credentials
   */
  void performFullSynchronization(ConnectSynchronizationData data) throws SynchronizationException;

  /** Stores the settings in the system registry. */
  void saveSynchronizationData(ConnectSynchronizationData info) throws PersistenceException, ValidationException;

  /** Removes the stored settings. */
  void deleteSynchronizationData() throws PersistenceException;

  /** Removes the Connect user map with its mappings, and the settings. */
  void cleanupAllConnectData() throws PersistenceException;

  @Override
  default Class<?> getServiceInterface()
  {
    // Lets implementations register under this interface without naming it themselves.
    return ConnectSynchronizationManager.class;
  }
}
