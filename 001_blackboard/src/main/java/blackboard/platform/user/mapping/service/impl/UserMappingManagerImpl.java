/*
 * Stores user maps as rows of user_mapping_map and each user's key as a row of user_mapping,
 * reading and writing both through JdbcQueryHelper with bound parameters. mapAllUsers is the
 * synchronization step: it asks the map's UserMappingSupport extension for the key of each loaded
 * user and compares it with the stored mapping to pick New, Modified, Deleted or the unchanged
 * state. The other methods read, prune or restamp mappings by state and status. States and
 * statuses are stored as enum names and turned back into enums by loadMappings, so column values
 * and constant names must stay in step.
 */
package blackboard.platform.user.mapping.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the maps in user_mapping_map and the mappings in user_mapping.
 */
public class UserMappingManagerImpl implements UserMappingManager
{
  /**
   * This column order fixes the indexes loadMappings reads: 1 user id, 2 key, 3 state, 4 status.
   */
  private static final String MAPPING_COLUMNS = "users_pk1, mapping_key, mapping_state, synch_status";

  @Override
  public boolean mapExists( String mapName )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( "select count(*) from user_mapping_map where name = ?" );
    try
    {
      query.setString( 1, mapName );
      // count(*) yields one row, and any count above zero means the name is registered.
      return query.getFirstInt( 0 ) > 0;
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public void registerMap( String mapName, boolean enabled, String supportExtensionPoint )
  {
    // The support point is stored so that getSupport can later find the extension that gives the
    // keys.
    JdbcQueryHelper insert = new JdbcQueryHelper( "insert into user_mapping_map (name, enabled_ind, support_point) values (?, ?, ?)" );
    insert.setString( 1, mapName );
    insert.setYesNo( 2, enabled );
    insert.setString( 3, supportExtensionPoint );
    insert.executeUpdate();
  }

  @Override
  public void unregisterMap( String mapName )
  {
    // The map's mappings are removed first and its own row second, as two separate statements;
    // mappings of other maps are untouched.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from user_mapping where map_name = ?" );
    delete.setString( 1, mapName );
    delete.executeUpdate();
    delete = new JdbcQueryHelper( "delete from user_mapping_map where name = ?" );
    delete.setString( 1, mapName );
    delete.executeUpdate();
  }

  /**
   * Resolves the map name to its stored extension point and returns a UserMappingSupport bound to
   * it; an unknown map and a point with nothing bound both throw IllegalStateException.
   */
  private UserMappingSupport getSupport( String mapName )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( "select support_point from user_mapping_map where name = ?" );
    String point;
    try
    {
      query.setString( 1, mapName );
      point = query.getFirstString( null );
    }
    finally
    {
      query.close();
    }
    // A null point is treated as no map of that name.
    if ( point == null )
    {
      throw new IllegalStateException( "No user map " + mapName );
    }
    Collection<UserMappingSupport> supports = ExtensionRegistryFactory.getInstance().getExtensions( point );
    if ( supports.isEmpty() )
    {
      throw new IllegalStateException( "Nothing is bound to " + point + ", which gives the keys of user map " + mapName );
    }
    // When several extensions are bound, only the first in the registry's iteration order is used.
    return supports.iterator().next();
  }

  @Override
  public void mapAllUsers( String mapName, UserMapping.SynchStatus status )
  {
    UserMappingSupport support = getSupport( mapName );
    // Stored mappings keyed by user id. Each user handled below is removed from this map, so what
    // remains afterwards are the mappings of users that were not loaded.
    Map<Id, UserMapping> existing = new HashMap<Id, UserMapping>();
    for ( UserMapping m : loadMappings( "select " + MAPPING_COLUMNS + " from user_mapping where map_name = ?", mapName ) )
    {
      existing.put( m.getUserId(), m );
    }
    List<Id> userIds = new ArrayList<Id>();
    // Only user rows with row_status 0 are taken, in primary-key order. The ids are collected and
    // this query is closed before any user is loaded or any mapping is written.
    JdbcQueryHelper users = new JdbcQueryHelper( "select pk1 from users where row_status = 0 order by pk1" );
    try
    {
      while ( users.next() )
      {
        userIds.add( users.getId( 1, User.DATA_TYPE ) );
      }
    }
    finally
    {
      users.close();
    }
    try
    {
      UserDbLoader loader = UserDbLoader.Default.getInstance();
      for ( Id userId : userIds )
      {
        // loadById throws the checked PersistenceException, which is wrapped below as
        // PersistenceRuntimeException because the interface method declares no checked exception.
        String key = support.getMappingKey( loader.loadById( userId ) );
        UserMapping m = existing.remove( userId );
        // With no stored mapping, a user with a key is inserted as New, and a user without a key
        // gets no row at all.
        if ( m == null )
        {
          if ( key != null )
          {
            insert( mapName, userId, key, UserMapping.MappingState.New, status );
          }
        }
        else if ( key == null )
        {
          // The support no longer gives a key, so the stored key is kept and the state becomes
          // Deleted.
          update( mapName, userId, m.getMappingKey(), UserMapping.MappingState.Deleted, status );
        }
        else if ( !key.equals( m.getMappingKey() ) )
        {
          // A different key replaces the stored one and marks the row Modified.
          update( mapName, userId, key, UserMapping.MappingState.Modified, status );
        }
        else
        {
          // The key is the same, so the state is kept, except that a row marked Deleted comes back
          // as New. Example: stored (K, Deleted) with the support returning K becomes (K, New)
          // with the given status.
          UserMapping.MappingState state = m.getMappingState() == UserMapping.MappingState.Deleted
                                           ? UserMapping.MappingState.New : m.getMappingState();
          update( mapName, userId, key, state, status );
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    // mappings of users that are gone or disabled
    for ( UserMapping m : existing.values() )
    {
      // Users not loaded above keep their key and become Deleted; each row written by this method
      // carries the given status.
      update( mapName, m.getUserId(), m.getMappingKey(), UserMapping.MappingState.Deleted, status );
    }
  }

  private void insert( String mapName, Id userId, String key, UserMapping.MappingState state, UserMapping.SynchStatus status )
  {
    JdbcQueryHelper insert = new JdbcQueryHelper(
        "insert into user_mapping (map_name, users_pk1, mapping_key, mapping_state, synch_status) values (?, ?, ?, ?, ?)" );
    insert.setString( 1, mapName );
    insert.setId( 2, userId );
    insert.setString( 3, key );
    insert.setString( 4, state.name() );
    insert.setString( 5, status.name() );
    insert.executeUpdate();
  }

  /**
   * Rewrites the key, state and status of the single row for this map and user; if no such row
   * exists, nothing changes.
   */
  private void update( String mapName, Id userId, String key, UserMapping.MappingState state, UserMapping.SynchStatus status )
  {
    JdbcQueryHelper update = new JdbcQueryHelper(
        "update user_mapping set mapping_key = ?, mapping_state = ?, synch_status = ? where map_name = ? and users_pk1 = ?" );
    update.setString( 1, key );
    update.setString( 2, state.name() );
    update.setString( 3, status.name() );
    update.setString( 4, mapName );
    update.setId( 5, userId );
    update.executeUpdate();
  }

  @Override
  public List<UserMapping> getUserMappings( UserMapping.MappingState[] states, UserMapping.SynchStatus status, String mapName )
  {
    // Status and map are filtered in SQL and states in Java. An empty states array returns an
    // empty list, and the SQL order (key, then user id) is kept.
    List<UserMapping> result = new ArrayList<UserMapping>();
    for ( UserMapping m : loadMappings( "select " + MAPPING_COLUMNS + " from user_mapping where map_name = ? and synch_status = ? "
                                        + "order by mapping_key, users_pk1", mapName, status.name() ) )
    {
      for ( UserMapping.MappingState s : states )
      {
        if ( s == m.getMappingState() )
        {
          result.add( m );
          // The break keeps a state listed twice from adding the same mapping twice.
          break;
        }
      }
    }
    return result;
  }

  /**
   * Every param is bound as a string, in order. params[0] must be the map name, because it is
   * copied into each UserMapping.
   */
  private List<UserMapping> loadMappings( String sql, String... params )
  {
    List<UserMapping> list = new ArrayList<UserMapping>();
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      for ( int i = 0; i < params.length; i++ )
      {
        query.setString( i + 1, params[ i ] );
      }
      while ( query.next() )
      {
        UserMapping m = new UserMapping();
        m.setMapName( params[ 0 ] );
        m.setUserId( query.getId( 1, User.DATA_TYPE ) );
        m.setMappingKey( query.getString( 2 ) );
        // valueOf throws IllegalArgumentException for a stored value that is not a constant name.
        m.setMappingState( UserMapping.MappingState.valueOf( query.getString( 3 ) ) );
        m.setSynchStatus( UserMapping.SynchStatus.valueOf( query.getString( 4 ) ) );
        list.add( m );
      }
    }
    finally
    {
      query.close();
    }
    return list;
  }

  @Override
  public void deleteMappingsByState( UserMapping.MappingState state, UserMapping.SynchStatus status, String mapName )
  {
    JdbcQueryHelper delete = new JdbcQueryHelper(
        "delete from user_mapping where map_name = ? and mapping_state = ? and synch_status = ?" );
    delete.setString( 1, mapName );
    delete.setString( 2, state.name() );
    delete.setString( 3, status.name() );
    delete.executeUpdate();
  }

  @Override
  public void updateMappingStates( UserMapping.MappingState newState, UserMapping.SynchStatus newStatus,
                                   UserMapping.SynchStatus oldStatus, String mapName )
  {
    // Every mapping of the map that has the old status gets the new state and status, whatever its
    // current state.
    JdbcQueryHelper update = new JdbcQueryHelper(
        "update user_mapping set mapping_state = ?, synch_status = ? where map_name = ? and synch_status = ?" );
    update.setString( 1, newState.name() );
    update.setString( 2, newStatus.name() );
    update.setString( 3, mapName );
    update.setString( 4, oldStatus.name() );
    update.executeUpdate();
  }

  @Override
  public List<User> getDuplicatedMappedUsers( String mapName )
  {
    List<Id> ids = new ArrayList<Id>();
    // The subquery finds keys held by more than one non-Deleted mapping of the map, and the outer
    // query returns the users of those mappings. Example: key A on users 3 and 5 and key B on user
    // 4 gives users 3 then 5. The map name is bound once for each level.
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select m.users_pk1 from user_mapping m where m.map_name = ? and m.mapping_state <> 'Deleted' and m.mapping_key in "
        + "(select mapping_key from user_mapping where map_name = ? and mapping_state <> 'Deleted' "
        + "group by mapping_key having count(*) > 1) order by m.mapping_key, m.users_pk1" );
    try
    {
      query.setString( 1, mapName );
      query.setString( 2, mapName );
      while ( query.next() )
      {
        ids.add( query.getId( 1, User.DATA_TYPE ) );
      }
    }
    finally
    {
      query.close();
    }
    // Users are loaded one at a time in the query's order; a load failure becomes
    // PersistenceRuntimeException.
    List<User> users = new ArrayList<User>();
    try
    {
      for ( Id id : ids )
      {
        users.add( UserDbLoader.Default.getInstance().loadById( id ) );
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    return users;
  }
}
