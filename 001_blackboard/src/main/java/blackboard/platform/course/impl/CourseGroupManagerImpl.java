/*
 * Manages course groups and group sets through the group DAO and the group-membership DAO, keeping
 * no state of its own beyond two course-setting keys. A set is persisted first, and its groups are
 * then built from it by newGroupOfSet, which copies the set's id and settings, so a set must have
 * its id before any of its groups are created. Enrolment turns user ids into course membership ids
 * and writes group-membership rows. Listeners from the extension registry hear about added members
 * and about groups about to be deleted. The student self-service flags live in the course registry
 * as "Y"/"N" strings.
 */
package blackboard.platform.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.course.GroupUpdate;
import blackboard.data.course.GroupsMismatchException;
import blackboard.data.course.RandomEnrollmentOption;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipListener;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.platform.course.CourseGroupManager;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Course groups and group sets, stored in the groups and group_users tables through GroupDAO and
 * GroupMembershipDAO. A group set is a group row with the set flag; its groups point to it by set
 * id. Group members are course memberships.
 */
public class CourseGroupManagerImpl implements CourseGroupManager
{
  /** Course setting (course registry): students may create groups. */
  static final String ALLOW_STUDENT_CREATE_GROUP = "allow_student_create_group";

  /** Course setting (course registry): students may enrol themselves into groups. */
  static final String ALLOW_STUDENT_MODIFY_GROUP = "allow_student_modify_group";

  /**
   * Looks up the DAO on every call rather than caching it in a field.
   */
  private static GroupDAO groups()
  {
    return GroupDAO.get();
  }

  private static GroupMembershipDAO members()
  {
    return GroupMembershipDAO.get();
  }

  @Override
  public void persistGroup( Group group )
  {
    // Stores the group row only; no members are written and no listener is told.
    groups().persist( group );
  }

  @Override
  public void addGroupToSet( Id groupsetId )
  {
    // The set's title and settings seed the new group, and its number is one past the current
    // group count. For example, a set with 3 groups gets a new group titled "<set title> 4".
    Group set = getGroup( groupsetId );
    List<Group> existing = groups().loadGroupSetList( groupsetId );
    Group group = newGroupOfSet( set, existing.size() + 1 );
    groups().persist( group );
  }

  @Override
  public void persistGroupAndEnroll( Group group, Set<Id> userIds )
  {
    persistGroupAndEnroll( group, userIds, false );
  }

  @Override
  public void persistGroupAndEnroll( Group group, Set<Id> userIds, boolean sendNotification )
  {
    // The group must be persisted before enrolment so that group.getId() gives the id the
    // membership rows point to.
    groups().persist( group );
    persistGroupEnrollment( group.getId(), userIds );
  }

  @Override
  public void persistGroupEnrollment( Id groupId, Set<Id> userIds )
  {
    // Null or empty input returns before the group is loaded, so nothing is looked up and no
    // listener fires.
    if ( userIds == null || userIds.isEmpty() )
    {
      return;
    }
    Group group = getGroup( groupId );
    Set<Id> added = new java.util.HashSet<>();
    try
    {
      CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
      for ( Id userId : userIds )
      {
        // The caller passes user ids, but group rows hold course membership ids, so each user is
        // mapped to their membership in the group's course.
        CourseMembership cm = loader.loadByCourseAndUserId( group.getCourseId(), userId );
        // Membership is checked by user id, so a user already in the group is skipped and gets no
        // duplicate row. Only newly enrolled course membership ids go into the listener
        // notification.
        if ( !members().isUserAMemberOfGroup( groupId, userId ) )
        {
          enroll( groupId, cm.getId() );
          added.add( cm.getId() );
        }
      }
    }
    catch ( PersistenceException e )
    {
      // A checked load failure becomes unchecked. Rows written before the failure are not removed
      // here, and listeners are not called.
      throw new PersistenceRuntimeException( e );
    }
    if ( !added.isEmpty() )
    {
      // Each listener gets a single batched call with all added membership ids, followed by an
      // update call, after every row is written.
      for ( GroupMembershipListener listener : listeners() )
      {
        listener.onMembersAdded( groupId, added );
        listener.onMembersUpdated( groupId );
      }
    }
  }

  private static Collection<GroupMembershipListener> listeners()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions( GroupMembershipListener.EXTENSION_POINT );
  }

  private void enroll( Id groupId, Id courseMembershipId )
  {
    // The membership row links a group to a course membership, not to a user.
    GroupMembership gm = new GroupMembership();
    gm.setGroupId( groupId );
    gm.setCourseMembershipId( courseMembershipId );
    members().persist( gm );
  }

  @Override
  public Collection<Group> createGroupSet( Group prototype, int count )
  {
    // Marking and persisting the prototype as a set comes first so that its id exists when
    // newGroupOfSet copies it into each child.
    prototype.setGroupSet( true );
    groups().persist( prototype );
    List<Group> created = new ArrayList<>();
    // Groups are numbered from 1, e.g. a count of 3 gives "<title> 1" to "<title> 3". A count of
    // zero or less persists only the set.
    for ( int i = 1; i <= count; i++ )
    {
      Group group = newGroupOfSet( prototype, i );
      groups().persist( group );
      created.add( group );
    }
    return created;
  }

  /**
   * Spreads the course's students at random over new groups of a new set: either into the given
   * number of groups, or into as many groups as needed for the given group size.
   */
  @Override
  public Collection<Group> createGroupSetWithRandomEnrollment( Group prototype, RandomEnrollmentOption randomOption )
  {
    List<CourseMembership> students = new ArrayList<>();
    try
    {
      for ( CourseMembership cm : CourseMembershipDbLoader.Default.getInstance().loadByCourseId( prototype.getCourseId() ) )
      {
        // Only memberships in the student role are spread over groups. Instructors and other roles
        // stay out.
        if ( CourseMembership.Role.STUDENT.equals( cm.getRole() ) )
        {
          students.add( cm );
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    // In group-size mode the count is a ceiling division. For example, 23 students with size 5
    // gives (23+4)/5 = 5 groups. With no students, max(1, …) still makes one empty group.
    int groupCount = randomOption.getMode() == RandomEnrollmentOption.Mode.NUMBER_OF_GROUPS
        ? randomOption.getCount()
        : Math.max( 1, ( students.size() + randomOption.getCount() - 1 ) / randomOption.getCount() );
    // The number of groups is capped by MAX_GROUPS_IN_RANDOM_ENROLL_SET whatever the option asks
    // for, so group-size mode can give groups larger than requested.
    List<Group> created = new ArrayList<>( createGroupSet( prototype, Math.min( groupCount, MAX_GROUPS_IN_RANDOM_ENROLL_SET ) ) );
    Collections.shuffle( students );
    for ( int i = 0; i < students.size(); i++ )
    {
      // Students are dealt round-robin after the shuffle. For example, 23 students over 5 groups
      // gives groups 1–3 five members each and groups 4–5 four each.
      enroll( created.get( i % created.size() ).getId(), students.get( i ).getId() );
    }
    return created;
  }

  @Override
  public void deleteGroup( Id groupId )
  {
    // Listeners are told before the row is removed, so they can still load the group.
    for ( GroupMembershipListener listener : listeners() )
    {
      listener.onGroupAboutToBeDeleted( groupId );
    }
    groups().deleteById( groupId );
  }

  /**
   * Deletes the group; the tool handles and assignment choices only matter to tools that keep data
   * of their own for the group, and the groups table keeps none of it.
   */
  @Override
  public void deleteGroup( Id groupId, List<String> excludedToolHandles, Map<GroupAssignment, Boolean> assignmentRetentionMap )
  {
    // The tool and assignment arguments are ignored, and deletion follows the single-argument
    // path.
    deleteGroup( groupId );
  }

  @Override
  public void deleteGroupSet( Id groupSetId )
  {
    // Each child goes through deleteGroup so listeners hear about every group, and the set row is
    // deleted last.
    for ( Group group : groups().loadGroupSetList( groupSetId ) )
    {
      deleteGroup( group.getId() );
    }
    groups().deleteById( groupSetId );
  }

  /**
   * Applies the client's changes to a group set: the given group ids must be the set's groups;
   * then each update creates, renames, deletes or moves members between groups.
   */
  @Override
  public boolean updateGroupSet( Id groupSetId, Collection<Id> groupIds, Collection<GroupUpdate> groupUpdateList )
      throws GroupsMismatchException
  {
    // This guards against a stale client: if the set's current groups differ from the ids the
    // client saw, nothing is applied.
    if ( !groups().checkGroupSetIdsEquality( groupSetId, new ArrayList<>( groupIds ) ) )
    {
      throw new GroupsMismatchException( "The groups of set " + groupSetId.toExternalString() + " have changed" );
    }
    Group set = getGroup( groupSetId );
    boolean changed = false;
    for ( GroupUpdate update : groupUpdateList )
    {
      switch ( update.getOperation() )
      {
        case CREATE:
        {
          // The number is taken from the current group list on each CREATE, so two creates in one
          // call get successive numbers. A title from the update replaces the generated one.
          Group group = newGroupOfSet( set, groups().loadGroupSetList( groupSetId ).size() + 1 );
          if ( update.getTitle() != null )
          {
            group.setTitle( update.getTitle() );
          }
          groups().persist( group );
          // Members given on create are treated as course membership ids and enrolled directly,
          // with no duplicate check or listener call.
          for ( Id memberId : update.getMemberIds() )
          {
            enroll( group.getId(), memberId );
          }
          break;
        }
        case UPDATE:
          // UPDATE, DELETE and MOVE only act on ids in the client's list. A group created earlier
          // in the same call is not in that list and cannot be used here.
          checkGroupOfSet( groupIds, update.getGroupId() );
          groups().updateGroupName( update.getGroupId(), update.getTitle() );
          break;
        case DELETE:
          checkGroupOfSet( groupIds, update.getGroupId() );
          deleteGroup( update.getGroupId() );
          break;
        case MOVE:
          checkGroupOfSet( groupIds, update.getGroupId() );
          checkGroupOfSet( groupIds, update.getTargetGroupId() );
          for ( Id memberId : update.getMemberIds() )
          {
            moveMember( update.getGroupId(), update.getTargetGroupId(), memberId );
          }
          break;
        case UNDO:
        default:
          // The continue skips "changed = true", so a list of only UNDO or unknown operations
          // returns false.
          continue;
      }
      // Set for every applied CREATE, UPDATE, DELETE or MOVE, so true means at least one change
      // was made.
      changed = true;
    }
    return changed;
  }

  private static void checkGroupOfSet( Collection<Id> groupIds, Id groupId ) throws GroupsMismatchException
  {
    if ( !groupIds.contains( groupId ) )
    {
      throw new GroupsMismatchException( "Group " + Id.safeGetExternalString( groupId ) + " is not a group of the set" );
    }
  }

  private void moveMember( Id fromGroupId, Id toGroupId, Id courseMembershipId )
  {
    // Every row of that course membership in the source group is removed. The target enrolment
    // happens even when no source row was found.
    for ( GroupMembership gm : members().loadByGroupId( fromGroupId ) )
    {
      if ( gm.getCourseMembershipId().equals( courseMembershipId ) )
      {
        members().deleteById( gm.getId() );
      }
    }
    enroll( toGroupId, courseMembershipId );
  }

  /**
   * The group sets of the course that have a group the user belongs to or may sign up for.
   */
  @Override
  public List<Group> getAvailableGroupSetList( Id courseId, Id userId )
  {
    List<Group> result = new ArrayList<>();
    for ( Group set : groups().loadGroupSetsOnly( courseId ) )
    {
      // The break adds a set at most once, as soon as one of its groups is available and is either
      // open to self-enrolment or already has the user.
      for ( Group group : groups().loadGroupSetList( set.getId() ) )
      {
        if ( group.getIsAvailable()
             && ( group.isSelfEnrolledAllowed() || groups().belongsToGroup( group.getId(), userId ) ) )
        {
          result.add( set );
          break;
        }
      }
    }
    return result;
  }

  /**
   * Saves the availability of the group and, for a set, makes its groups follow it.
   */
  @Override
  public void persistGroupAvailabilityAttributes( Group group )
  {
    // The set's own row is saved first, so the sync that follows reads the new availability for
    // its groups.
    groups().partialUpdate( group );
    if ( group.isGroupSet() )
    {
      groups().syncGroupsToGroupSetAvailabiltiy( group.getId() );
    }
  }

  @Override
  public void setCourseAllowStudentCreateGroup( Id courseID, boolean allow )
  {
    // Stored as the string "Y" or "N" under the course's registry key.
    CourseRegistryUtil.setString( courseID, ALLOW_STUDENT_CREATE_GROUP, allow ? "Y" : "N" );
  }

  @Override
  public void setCourseAllowStudentModifyGroup( Id courseID, boolean allow )
  {
    CourseRegistryUtil.setString( courseID, ALLOW_STUDENT_MODIFY_GROUP, allow ? "Y" : "N" );
  }

  @Override
  public boolean getCourseAllowStudentCreateGroup( Id courseId )
  {
    // A missing key defaults to "N", and any value other than "Y" reads as false.
    return "Y".equals( CourseRegistryUtil.getString( courseId, ALLOW_STUDENT_CREATE_GROUP, "N" ) );
  }

  @Override
  public boolean getCourseAllowStudentModifyGroup( Id courseId )
  {
    return "Y".equals( CourseRegistryUtil.getString( courseId, ALLOW_STUDENT_MODIFY_GROUP, "N" ) );
  }

  /**
   * The tools turned on for at least one group of the course (their application handles, in
   * alphabetical order).
   */
  @Override
  public List<String> getGroupToolsAvailable( Id courseId )
  {
    List<String> result = new ArrayList<>();
    // "distinct" keeps a tool on once even when several groups have it, and an empty list means no
    // group of the course has any tool.
    JdbcQueryHelper query = new JdbcQueryHelper( "select distinct t.application from available_group_tool t"
                                                 + " join groups g on g.pk1 = t.group_pk1"
                                                 + " where g.crsmain_pk1 = ? order by t.application" );
    query.setId( 1, courseId );
    query.forEach( row -> result.add( row.getString( 1 ) ) );
    return result;
  }

  /**
   * The notifications are sent by the course tools of the group (blogs, journals, discussions...),
   * none of which registers a group notification here; nothing in the program calls this.
   */
  @Override
  public void sendGroupCreatedByCXNotifications( Group group )
  {
    // Always throws, so callers must not reach this.
    throw new UnsupportedOperationException( "No course tool sends group-created notifications" );
  }

  /**
   * @param courseId the course id in its external form ("_3_1")
   */
  @Override
  public List<Group> getCourseGroups( String courseId )
  {
    try
    {
      // The external string is turned into a course Id before loading. A load failure surfaces as
      // an unchecked PersistenceRuntimeException.
      return groups().loadSingleGroupsOnly( Id.generateId( Course.DATA_TYPE, courseId ) );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public Group getGroup( Id groupId )
  {
    try
    {
      return groups().loadById( groupId );
    }
    catch ( KeyNotFoundException e )
    {
      // A missing group gives null instead of an exception, and several methods here rely on that.
      return null;
    }
  }

  @Override
  public Group getGroupByBatchUid( String batch_uid )
  {
    try
    {
      return groups().loadByBatchUid( batch_uid );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  @Override
  public List<Group> getEnrolledGroups( Id courseId, Id userId, boolean includeHidden )
  {
    // The flag is inverted: the DAO takes "exclude hidden", so includeHidden=false filters hidden
    // groups out.
    return groups().loadEnrolledByUserId( userId, courseId, !includeHidden );
  }

  /**
   * A group can be changed while it exists and is enabled.
   */
  @Override
  public boolean isModifiable( Id groupId )
  {
    // The existence check runs first, so the enabled query only runs for a group that loads.
    return getGroup( groupId ) != null && groups().isGroupEnabled( groupId );
  }

  @Override
  public boolean isCourseGroupMatched( Id courseId, Id groupId )
  {
    Group group = getGroup( groupId );
    // A group that does not exist never matches.
    return group != null && group.getCourseId().equals( courseId );
  }

  @Override
  public void checkCourseGroupMatched( Id courseId, Id groupId ) throws BbSecurityException
  {
    if ( !isCourseGroupMatched( courseId, groupId ) )
    {
      throw new BbSecurityException( "Group " + Id.safeGetExternalString( groupId ) + " is not a group of course "
                                     + Id.safeGetExternalString( courseId ) );
    }
  }

  @Override
  public List<Group> getCourseGroupSets( Id courseId ) throws PersistenceException
  {
    return groups().loadGroupSetsOnly( courseId );
  }

  @Override
  public List<Group> getGroupsByGroupSet( Id groupSetId ) throws PersistenceException
  {
    return groups().loadGroupSetList( groupSetId );
  }

  @Override
  public Map<Id, Integer> getGroupCountForGroupSets( List<Id> groupSetIds ) throws PersistenceException
  {
    // LinkedHashMap keeps the caller's order, and a repeated set id collapses into one entry. Each
    // set costs one load.
    Map<Id, Integer> result = new LinkedHashMap<>();
    for ( Id setId : groupSetIds )
    {
      result.put( setId, groups().loadGroupSetList( setId ).size() );
    }
    return result;
  }

  @Override
  public Map<Id, Integer> getStudentCountForGroupSets( List<Id> groupSetIds ) throws PersistenceException
  {
    Map<Id, Integer> result = new LinkedHashMap<>();
    for ( Id setId : groupSetIds )
    {
      int count = 0;
      for ( Group group : groups().loadGroupSetList( setId ) )
      {
        // Counts are summed per group, so a course membership in two groups of the same set is
        // counted twice.
        count += members().getEnrollmentsByGroup( group.getId() );
      }
      result.put( setId, count );
    }
    return result;
  }

  @Override
  public Map<Id, Integer> getStudentCountForGroups( List<Id> groupIds ) throws PersistenceException
  {
    Map<Id, Integer> result = new LinkedHashMap<>();
    for ( Id groupId : groupIds )
    {
      result.put( groupId, members().getEnrollmentsByGroup( groupId ) );
    }
    return result;
  }

  /**
   * @return for each group of the course (by external id), the external ids of its members' course
   *         memberships
   */
  @Override
  public Map<String, List<String>> getGroupsToCourseMembershipsMap( Id courseId )
  {
    // Keys and values are external id strings, and a group with no members maps to an empty list.
    // The map order is unspecified.
    Map<String, List<String>> result = new HashMap<>();
    for ( Group group : groups().loadByCourseId( courseId ) )
    {
      List<String> memberIds = new ArrayList<>();
      for ( GroupMembership gm : members().loadByGroupId( group.getId() ) )
      {
        memberIds.add( gm.getCourseMembershipId().toExternalString() );
      }
      result.put( group.getId().toExternalString(), memberIds );
    }
    return result;
  }

  /** A new group of a set, numbered after the set's title and taking over its settings. */
  private static Group newGroupOfSet( Group set, int number )
  {
    Group group = new Group();
    group.setCourseId( set.getCourseId() );
    group.setSetId( set.getId() );
    // Numbering is appended to the set title, e.g. "Project" with 2 gives "Project 2".
    // Availability, sign-up and enrolment limit settings are copied from the set.
    group.setTitle( set.getTitle() + " " + number );
    group.setDescription( set.getDescription() );
    group.setIsAvailable( set.getIsAvailable() );
    group.setSelfEnrolledAllowed( set.isSelfEnrolledAllowed() );
    group.setSignUpOnly( set.isSignUpOnly() );
    group.setShowSignUp( set.isShowSignUp() );
    group.setMaximumEnrollment( set.getMaximumEnrollment() );
    return group;
  }
}
