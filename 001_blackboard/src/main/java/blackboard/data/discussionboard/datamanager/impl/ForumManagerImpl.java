package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.datamanager.ForumManagerEx;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Forum settings come from the forum registry (forum_registry); forums sit on conferences
 * (conference_main) of a course or of a group.
 */
public class ForumManagerImpl implements ForumManagerEx
{
  @Override
  public ForumProperties loadPropertiesById( Id forumId ) throws PersistenceException
  {
    List<ForumRegistryEntry> entries = ForumRegistryEntryDbLoader.Default.getInstance().loadByForumId( forumId );
    return new ForumProperties( forumId, entries );
  }

  /** The value of one forum setting, or null when the forum does not have it. */
  public Object getForumProperty( String key, Id forumId ) throws PersistenceException
  {
    return loadPropertiesById( forumId ).getProperty( key );
  }

  @Override
  public Id getCourseId( Id forumId ) throws PersistenceException
  {
    JdbcQueryHelper helper = new JdbcQueryHelper( "select c.crsmain_pk1 from forum_main f"
                                                  + " inner join conference_main c on c.pk1 = f.confmain_pk1"
                                                  + " where f.pk1 = ?" );
    helper.setId( 1, forumId );
    return helper.getFirstId( Course.DATA_TYPE );
  }

  @Override
  public List<Forum> loadByGroupId( Id groupId ) throws PersistenceException
  {
    JdbcQueryHelper helper = new JdbcQueryHelper( "select f.pk1 from forum_main f"
                                                  + " inner join conference_main c on c.pk1 = f.confmain_pk1"
                                                  + " where c.group_pk1 = ? order by f.position" );
    helper.setId( 1, groupId );
    List<Forum> forums = new ArrayList<>();
    ForumDbLoader loader = ForumDbLoader.Default.getInstance();
    for ( Id id : helper.getAllIds( Forum.DATA_TYPE ) )
    {
      forums.add( loader.loadById( id ) );
    }
    return forums;
  }

  @Override
  public void persist( Forum forum ) throws PersistenceException
  {
    if ( Id.isValid( forum.getId() ) )
    {
      new JdbcQueryHelper( "update forum_main set name = ?, available_ind = ?, dtmodified = now() where pk1 = ?" )
          .setString( 1, forum.getTitle() ).setYesNo( 2, forum.getIsAvailable() ).setId( 3, forum.getId() )
          .executeUpdate();
    }
    else
    {
      JdbcQueryHelper insert = new JdbcQueryHelper( "insert into forum_main (confmain_pk1, name, available_ind)"
                                                    + " values (?, ?, ?) returning pk1" );
      insert.setId( 1, forum.getConferenceId() ).setString( 2, forum.getTitle() ).setYesNo( 3, forum.getIsAvailable() );
      forum.setId( insert.getFirstId( Forum.DATA_TYPE ) );
    }
  }

  @Override
  public void deleteById( Id forumId ) throws PersistenceException
  {
    // The posts' read states, tags and attachments go with the posts (foreign keys on delete
    // cascade), the posts and settings with the forum.
    new JdbcQueryHelper( "delete from msg_main where forummain_pk1 = ?" ).setId( 1, forumId ).executeUpdate();
    new JdbcQueryHelper( "delete from forum_registry where forummain_pk1 = ?" ).setId( 1, forumId ).executeUpdate();
    new JdbcQueryHelper( "delete from forum_main where pk1 = ?" ).setId( 1, forumId ).executeUpdate();
  }
}
