package blackboard.platform.user.mapping.service;

import blackboard.data.user.User;

import java.util.List;

/**
 * Keeps named maps of users to the keys they have in outside systems.
 */
public interface UserMappingManager
{
  boolean mapExists( String mapName );

  /**
   * @param enabled whether the map takes part in synchronizations
   * @param supportExtensionPoint id of the extension point whose UserMappingSupport gives the keys
   */
  void registerMap( String mapName, boolean enabled, String supportExtensionPoint );

  /** Removes the map and all its mappings. */
  void unregisterMap( String mapName );

  /**
   * Maps every available user with the key the map's support gives: new users are added (New), a
   * changed key is updated (Modified), users without a key are marked Deleted; every mapping gets
   * the synchronization status.
   */
  void mapAllUsers( String mapName, UserMapping.SynchStatus status );

  /** @return the mappings in one of the states with the status, ordered by key */
  List<UserMapping> getUserMappings( UserMapping.MappingState[] states, UserMapping.SynchStatus status, String mapName );

  /**
   * Deletes only mappings of the map that have both the state and the status; all others are kept.
   */
  void deleteMappingsByState( UserMapping.MappingState state, UserMapping.SynchStatus status, String mapName );

  /** Sets state and status of the mappings that have the old status. */
  void updateMappingStates( UserMapping.MappingState newState, UserMapping.SynchStatus newStatus,
                            UserMapping.SynchStatus oldStatus, String mapName );

  /** @return the users whose key another user of the map has too, grouped by key */
  List<User> getDuplicatedMappedUsers( String mapName );
}
