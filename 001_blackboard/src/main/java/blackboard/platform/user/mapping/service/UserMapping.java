package blackboard.platform.user.mapping.service;

import blackboard.persist.Id;

/**
 * The key under which a user is known in an outside system, within a named user map, with the
 * state of the mapping since the outside system last took it and whether it waits for a
 * synchronization.
 */
public class UserMapping
{
  /** Change of a mapping since the outside system last took it. */
  public enum MappingState
  {
    /** Unchanged. */
    None,
    /** The key changed. */
    Modified,
    /** The user is new in the map. */
    New,
    /** The user was removed; the outside system still has to learn it. */
    Deleted
  }

  /** Whether a mapping waits for a synchronization. */
  public enum SynchStatus
  {
    /**
     * Not waiting for any synchronization.
     */
    None,
    /** Waits for the next full synchronization. */
    PendingFull
  }

  /**
   * Filled by the loader from the map name the query was run with, not from a column.
   */
  private String _mapName;
  private Id _userId;
  private String _mappingKey;
  /**
   * A fresh object starts as New and not pending; mapAllUsers sets both explicitly when it writes.
   */
  private MappingState _mappingState = MappingState.New;
  private SynchStatus _synchStatus = SynchStatus.None;

  public String getMapName()
  {
    return _mapName;
  }

  public void setMapName( String mapName )
  {
    _mapName = mapName;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public String getMappingKey()
  {
    return _mappingKey;
  }

  public void setMappingKey( String mappingKey )
  {
    _mappingKey = mappingKey;
  }

  public MappingState getMappingState()
  {
    return _mappingState;
  }

  public void setMappingState( MappingState mappingState )
  {
    _mappingState = mappingState;
  }

  public SynchStatus getSynchStatus()
  {
    return _synchStatus;
  }

  public void setSynchStatus( SynchStatus synchStatus )
  {
    _synchStatus = synchStatus;
  }
}
