package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.ConferenceManager;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads conferences and their participants through the loaders.
 */
public class ConferenceManagerImpl implements ConferenceManager
{
  @Override
  public Conference loadByForumId( Id forumId ) throws PersistenceException
  {
    Forum forum = ForumDbLoader.Default.getInstance().loadById( forumId );
    return ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() );
  }

  @Override
  public List<CourseMembership> loadUsersByCourseId( Id courseId ) throws PersistenceException
  {
    return new ArrayList<>( CourseMembershipDbLoader.Default.getInstance().loadByCourseId( courseId, null, true ) );
  }

  @Override
  public List<CourseMembership> loadUsersByGroupIdAndUserFilter( Id groupId, String userFilter )
    throws PersistenceException
  {
    CourseMembershipDbLoader cmLoader = CourseMembershipDbLoader.Default.getInstance();
    String filter = StringUtil.isEmpty( userFilter ) ? null : userFilter.toLowerCase( Locale.ROOT );
    List<CourseMembership> result = new ArrayList<>();
    for ( GroupMembership gm : GroupMembershipDbLoader.Default.getInstance().loadByGroupId( groupId ) )
    {
      CourseMembership cm = cmLoader.loadById( gm.getCourseMembershipId(), null, true );
      if ( null == filter || matches( cm.getUser(), filter ) )
      {
        result.add( cm );
      }
    }
    return result;
  }

  private static boolean matches( User user, String filter )
  {
    return null != user
           && ( contains( user.getUserName(), filter ) || contains( user.getGivenName(), filter ) || contains( user
               .getFamilyName(), filter ) );
  }

  private static boolean contains( String value, String filter )
  {
    return null != value && value.toLowerCase( Locale.ROOT ).contains( filter );
  }
}
