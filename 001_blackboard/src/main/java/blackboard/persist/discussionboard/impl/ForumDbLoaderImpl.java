/*
 * Loads forums either through the mapped query in loadById or through hand-written SQL that
 * selects only forum ids and then loads each one with loadById. The SQL joins each forum to its
 * board so that course and group conditions can test the board's columns. The grade-column clauses
 * then test whether the forum or one of its threads has a grade column in the same course, with a
 * chosen deleted flag. Parameters are bound by position, so each caller passes its values in the
 * order the question marks appear, with the deleted flag last where a grade clause is used.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.DiscussionBoardGradeCenterUtil;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads forums from forum_main. A forum is graded as a whole when its forum registry holds a grade
 * handle (FORUM_GRADE_HANDLE) that names a grade column (gradebook_main.linkrefid) of the course;
 * a thread is graded when its link ref id names one.
 */
public class ForumDbLoaderImpl extends NewBaseDbLoader<Forum> implements ForumDbLoader
{
  /**
   * The aliases f and c are what the grade clauses refer to, and the trailing space keeps "where"
   * apart from the join.
   */
  private static final String FORUM_BOARD = "select f.pk1 from forum_main f"
                                            + " inner join conference_main c on c.pk1 = f.confmain_pk1 ";

  /** The grade column of the forum (forum f, board c). */
  private static final String FORUM_GRADE_COLUMN = " exists (select 1 from forum_registry fr"
                                                   + " inner join gradebook_main g on g.linkrefid = fr.registry_value"
                                                   + " where fr.forummain_pk1 = f.pk1 and fr.registry_key = '"
                                                   + DiscussionBoardGradeCenterUtil.FORUM_GRADE_HANDLE + "'"
                                                   + " and g.crsmain_pk1 = c.crsmain_pk1 and g.deleted_ind = ?)";

  /** A graded thread of the forum (forum f, board c). */
  private static final String THREAD_GRADE_COLUMN = " exists (select 1 from msg_main m"
                                                    + " inner join gradebook_main g on g.linkrefid = m.linkrefid"
                                                    + " where m.forummain_pk1 = f.pk1 and m.msgmain_pk1 is null"
                                                    + " and g.crsmain_pk1 = c.crsmain_pk1 and g.deleted_ind = ?)";

  @Override
  public Forum loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // Uses no caller connection.
    return loadById( id, null );
  }

  @Override
  public Forum loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ForumDbMap.MAP );
    query.addWhere( "id", id );
    return loadObject( query, con );
  }

  @Override
  public BbList<Forum> loadByConferenceId( Id conferenceId ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ForumDbMap.MAP );
    query.addWhere( "ConferenceId", conferenceId );
    // The forums come back in their board's Position order.
    query.addOrderBy( "Position" );
    return loadList( query, null );
  }

  /** The available forums of the course's board and of the boards of the groups the user is in. */
  @Override
  public List<Forum> loadEnabledByCourseIdAndUserId( Id courseId, Id userId ) throws KeyNotFoundException,
    PersistenceException
  {
    // The parameters are courseId and then userId. A group board counts only when the user's
    // course membership appears in group_users for that group.
    return loadForums( FORUM_BOARD + "where c.crsmain_pk1 = ? and f.available_ind = 'Y' and (c.group_pk1 is null"
                       + " or c.group_pk1 in (select gu.groups_pk1 from group_users gu"
                       + " inner join course_users cu on cu.pk1 = gu.course_users_pk1 where cu.users_pk1 = ?))"
                       + " order by f.position", courseId, userId );
  }

  @Override
  public Forum loadByForumIdAndGradedForumDeletedStatus( Id forumId, boolean deleted ) throws KeyNotFoundException,
    PersistenceException
  {
    // f.pk1 is a primary key, so at most one id comes back. When the forum exists but has no grade
    // column with the given deleted flag, the list is empty and first throws.
    return first( loadForums( FORUM_BOARD + "where f.pk1 = ? and" + FORUM_GRADE_COLUMN, forumId, deleted ), forumId );
  }

  @Override
  public Forum loadByForumIdAndGradedThreadDeletedStatus( Id forumId, boolean deleted ) throws KeyNotFoundException,
    PersistenceException
  {
    return first( loadForums( FORUM_BOARD + "where f.pk1 = ? and" + THREAD_GRADE_COLUMN, forumId, deleted ), forumId );
  }

  @Override
  public List<Forum> loadByForumIdsAndGradedForumDeletedStatus( Id courseId, Id[] forumIds, boolean deleted )
    throws KeyNotFoundException, PersistenceException
  {
    // Runs one query per id in the given order. Ids that fail the test add nothing, so the result
    // can be shorter than forumIds, and a repeated id gives a repeated forum.
    List<Forum> result = new ArrayList<>();
    for ( Id forumId : forumIds )
    {
      // The bind order is forumId, courseId, deleted, matching the three placeholders.
      result.addAll( loadForums( FORUM_BOARD + "where f.pk1 = ? and c.crsmain_pk1 = ? and" + FORUM_GRADE_COLUMN,
                                 forumId, courseId, deleted ) );
    }
    return result;
  }

  @Override
  public List<Forum> loadByForumIdsAndGradedThreadDeletedStatus( Id[] forumIds, boolean deleted )
    throws KeyNotFoundException, PersistenceException
  {
    List<Forum> result = new ArrayList<>();
    for ( Id forumId : Arrays.asList( forumIds ) )
    {
      // There is no course parameter here, and the grade column is only required to be in the
      // board's own course.
      result.addAll( loadForums( FORUM_BOARD + "where f.pk1 = ? and" + THREAD_GRADE_COLUMN, forumId, deleted ) );
    }
    return result;
  }

  @Override
  public List<Forum> loadGradableForumsByGroupId( Id courseId, Id groupId ) throws KeyNotFoundException,
    PersistenceException
  {
    // Passes false, so only grade columns whose deleted_ind matches false count.
    return loadForums( FORUM_BOARD + "where c.crsmain_pk1 = ? and c.group_pk1 = ? and" + FORUM_GRADE_COLUMN
                       + " order by f.position", courseId, groupId, false );
  }

  @Override
  public List<Forum> loadForumsWithGradableThreadsByGroupId( Id courseId, Id groupId ) throws KeyNotFoundException,
    PersistenceException
  {
    return loadForums( FORUM_BOARD + "where c.crsmain_pk1 = ? and c.group_pk1 = ? and" + THREAD_GRADE_COLUMN
                       + " order by f.position", courseId, groupId, false );
  }

  private List<Forum> loadForums( String sql, Object... params ) throws PersistenceException
  {
    // Each id becomes one more loadById query, so a result of n forums costs n+1 queries.
    JdbcQueryHelper helper = new JdbcQueryHelper( sql );
    helper.setParameters( params );
    List<Forum> forums = new ArrayList<>();
    for ( Id id : helper.getAllIds( Forum.DATA_TYPE ) )
    {
      forums.add( loadById( id ) );
    }
    return forums;
  }

  private static Forum first( List<Forum> forums, Id forumId ) throws KeyNotFoundException
  {
    // An empty list throws instead of returning null. For example, forum 42 with only a deleted
    // grade column, asked for deleted=false, throws here.
    if ( forums.isEmpty() )
    {
      throw new KeyNotFoundException( "No forum " + forumId.toExternalString() + " with such a grade column" );
    }
    return forums.get( 0 );
  }
}
