/*
 * Manages which course groups a piece of content is delivered to, kept as GroupAssignment records
 * that are loaded and saved through GroupAssignmentDAO. persistGroupAssignment flags the content
 * as group content and saves it with its gradable item, then assigns and unassigns groups and
 * fires assignment events. assignToGroups(Content, List) reconciles the current group set with a
 * requested list and rewrites group positions. Assign and unassign changes can end with an
 * attendance sync, which rebuilds the gradable item's attendance from the content's assigned group
 * ids. Unassigning keeps a record flagged unassigned when submitted attempts remain and deletes it
 * otherwise.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.OrderBy;
import blackboard.platform.security.authentication.BbSecurityException;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupAssignmentManagerImpl
  implements GroupAssignmentManager
{
  /**
   * Set by each persistGroupAssignment call to whether either group list was non-empty, then
   * passed to the event handler in that same call; the instance keeps the last call's value.
   */
  private boolean groupIdsChanged = false;
  
  @Override
  public boolean validateGroupMembership(Id groupId, Id contentId, CourseMembership courseMembership)
    throws Exception
  {
    boolean isMember = false;
    List<GroupAssignment> memberAssignments;
    // A null membership gives false without any query; otherwise the result is true only if the
    // membership's assignments for this content, from getByCourseMembership, include groupId.
    if (courseMembership != null)
    {
      memberAssignments = getByCourseMembership(contentId, courseMembership.getId());
      for (GroupAssignment groupAssignment : memberAssignments)
      {
        // groupId must be non-null here, because equals is called on it.
        if (groupId.equals(groupAssignment.getGroupId()))
        {
          isMember = true;
          break;
        }
      }
    }
    return isMember;
  }
  
  @Override
  public boolean isAllowedSubmission(Id groupId, Id contentId, CourseMembership courseMembership, boolean submitAssignment)
    throws Exception
  {
    boolean isGroupMember = validateGroupMembership(groupId, contentId, courseMembership);
    if (!submitAssignment) {
      return isGroupMember;
    }
    // A submission is allowed only for a student-role member. Viewing (submitAssignment false)
    // needs membership only. A null courseMembership is never a member, so it is refused here.
    return (isGroupMember) && (RoleUtil.isStudentRole(courseMembership.getRole()));
  }
  
  @Override
  public void persistGroupAssignment(Content content, GradableItem gradableItem, List<Id> assignGroupIds, List<Id> unassignGroupIds, AssignmentEventHandler.Operation operation)
    throws PersistenceException, ValidationException
  {
    try
    {
      GradableItemManager gradableItemManager = null;
      Content oldContent = null;
      
      GradableItem oldGradableItem = null;
      // When no gradable item is passed, the one already linked to the content is loaded.
      if (gradableItem == null)
      {
        gradableItem = AssignmentManagerFactory.getInstance().getGradableItem(content.getId());
      }
      gradableItemManager = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
      // Null group lists become empty lists, so the emptiness check and the assign and unassign
      // loops below need no null guards.
      if (null == assignGroupIds) {
        assignGroupIds = Collections.emptyList();
      }
      if (null == unassignGroupIds) {
        unassignGroupIds = Collections.emptyList();
      }
      // Only a MODIFY captures the prior gradable item and content. They feed the event handler
      // and the delegated-grading notification, and a non-null old item also skips the default
      // category below.
      if ((operation != null) && (operation == AssignmentEventHandler.Operation.MODIFY))
      {
        oldGradableItem = gradableItemManager.getGradebookItemByContentId(content.getId());
        oldContent = AssignmentManagerFactory.getInstance().getContent(gradableItem);
      }
      // The content is flagged and saved before the gradable item, so that its id can be set on
      // the item.
      content.setIsGroupContent(true);
      ContentDbPersister.Default.getInstance().persist(content);
      gradableItem.setCourseContentId(content.getId());
      
      gradableItem.setScoreProviderHandle(ScoreProviderStrings.ASSIGNMENT);
      // A new item without a category gets the course category loaded by the title key
      // "Assignment.name"; on MODIFY the existing category stays.
      if ((oldGradableItem == null) && (gradableItem.getCategoryId() == null))
      {
        OutcomeDefinitionCategory category = OutcomeDefinitionCategoryDbLoader.Default.getInstance().loadByCourseIdAndTitle(content.getCourseId(), "Assignment.name");
        gradableItem.setCategoryId(category.getId());
      }
      if ((oldGradableItem != null) && (oldGradableItem.isDelegatedGrading())) {
        for (DelegatedGrader grader : oldGradableItem.getDelegatedGraders())
        {
          if (grader.getType().equals(DelegatedGrader.GraderType.GROUPS))
          {
            grader.getDelegatedGroups();
          }
          else if (grader.getType().equals(DelegatedGrader.GraderType.RANDOM))
          {
            grader.getDelegatedUsers();
          }
        }
      }
      // The course's Ultra status is passed along with the old item to persistGradebookItem.
      Course course = CourseDbLoader.Default.getInstance().loadById(gradableItem.getCourseId());
      gradableItemManager.persistGradebookItem(oldGradableItem, gradableItem, course.getUltraStatus().isUltra());
      
      // Attendance is limited to assigned groups. Assigning runs without syncing; the single sync
      // runs at the end of unassignGroups because its flag is true, and it runs even when the
      // unassign list is empty, since the sync sits outside its loop.
      gradableItemManager.setLimitedAttendance(gradableItem.getId(), true, true);
      assignToGroups(content.getId(), assignGroupIds, false);
      unassignGroups(content.getId(), unassignGroupIds, true);
      
      // Example: assigning [g1] and unassigning [] gives true, and two empty lists give false.
      this.groupIdsChanged = ((!assignGroupIds.isEmpty()) || (!unassignGroupIds.isEmpty()));
      // Events fire only when an operation is given; MODIFY also refreshes delegated-grading
      // notifications against the old item.
      if (operation != null) {
        AssignmentEventManager.Factory.getInstance().handleAssignmentOperation(operation, content, gradableItem, oldContent, oldGradableItem, true, this.groupIdsChanged);
      }
      if ((operation != null) && (operation.equals(AssignmentEventHandler.Operation.MODIFY))) {
        AssignmentEventUtil.updateAssignmentNotificationForDelegateGrading(content, true, gradableItem, oldGradableItem);
      }
    }
    catch (BbSecurityException securityException)
    {
      // A BbSecurityException raised in the block is logged and rethrown as PersistenceException,
      // so callers see one checked failure type.
      LogServiceFactory.getInstance().logError("security error saving group assignment", securityException);
      throw new PersistenceException(securityException);
    }
  }
  
  /**
   * Assigns each group with per-group sync off, then syncs once if asked; an empty list with
   * syncAttendance true still syncs.
   */
  public void assignToGroups(Id contentId, List<Id> groupIds, boolean syncAttendance)
  {
    Iterator<Id> groupIterator = groupIds.iterator();
    while (groupIterator.hasNext())
    {
      Id groupId = groupIterator.next();
      assignToGroup(contentId, groupId, false);
    }
    if (syncAttendance) {
      syncGradeCenterAttendance(contentId, null);
    }
  }
  
  @Override
  public void assignToGroups(Content content, List<Id> requestGroupIds)
  {
    // A null request list changes nothing. An empty list passes the group-content check and then
    // unassigns every group currently assigned.
    if (requestGroupIds != null)
    {
      if ((!content.getIsGroupContent()) && (requestGroupIds.size() > 0)) {
        throw new IllegalArgumentException(String.format("Content %s is not a group content", new Object[] { content.getId().toExternalString() }));
      }
      Id courseId = content.getCourseId();
      Id requestGroupId = null;
      Iterator<Id> groupIterator = null;
      // Maps.uniqueIndex throws if two course groups share an id. Every requested id must appear
      // in this index, or the call fails before any change is made.
      Map<Id, Group> courseGroups = Maps.uniqueIndex(CourseGroupManagerFactory.getInstance().getCourseGroups(courseId.toExternalString()).iterator(), input -> input.getId());
      
      groupIterator = requestGroupIds.iterator();
      while (groupIterator.hasNext())
      {
        requestGroupId = groupIterator.next();
        if (!courseGroups.containsKey(requestGroupId)) {
          throw new IllegalArgumentException(String.format("Group %s is not defined in the course %s", new Object[] { requestGroupId.toString(), courseId.toExternalString() }));
        }
      }
      // Building currentGroupIds also seeds finalGroupAssignments with every current assignment
      // keyed by group id; copying into the ArrayList makes the lazy transform run once, right
      // here.
      List<GroupAssignment> currentGroupAssignments = getGroupAssignmentsByContent(content.getId());
      Map<Id, GroupAssignment> finalGroupAssignments = new HashMap<>(requestGroupIds.size());
      
      List<Id> currentGroupIds = new ArrayList<>(
        Lists.transform(currentGroupAssignments, assignment -> {
          finalGroupAssignments.put(assignment.getGroupId(), assignment);
          return assignment.getGroupId();
        }));
      // Set difference: with current {A, B} and request [B, C], deleting becomes {A} and adding
      // becomes {C}.
      Set<Id> groupsDeleting = new HashSet<>(currentGroupIds);
      Set<Id> groupsAdding = new HashSet<>(requestGroupIds);
      GroupAssignment assignment;
      for (Id newGroup : requestGroupIds) {
        groupsDeleting.remove(newGroup);
      }
      for (Id curGroup : currentGroupIds) {
        groupsAdding.remove(curGroup);
      }
      Iterator<Id> deletingGroups = groupsDeleting.iterator();
      Iterator<Id> addingGroups = groupsAdding.iterator();
      
      // attendance is synced only once, after the last change
      while (deletingGroups.hasNext())
      {
        Id removingGroupId = deletingGroups.next();
        // needSync is true only on the last delete and only when nothing is to be added; otherwise
        // the last add does the sync. When both sets are empty, no sync happens.
        boolean needSync = (!deletingGroups.hasNext()) && (!addingGroups.hasNext());
        unassignGroup(content.getId(), removingGroupId, needSync);
        finalGroupAssignments.remove(removingGroupId);
      }
      while (addingGroups.hasNext())
      {
        Id addingGroupId = addingGroups.next();
        // The last added group passes true, so attendance is synced once after all changes.
        assignment = assignToGroup(content.getId(), addingGroupId, !addingGroups.hasNext());
        finalGroupAssignments.put(addingGroupId, assignment);
      }
      // keep positions in request order, spaced by 10, reusing existing positions that are already in order
      int newPosition = 0;
      // Trace for request [A, B, C] with positions [null, 5, 30]: A gets 0 and the next position
      // is 10; B's 5 is below 10, so B gets 10 and the next is 20; C's 30 is kept and the next
      // becomes 40. Only changed assignments are persisted.
      for (Id groupId : requestGroupIds)
      {
        assignment = finalGroupAssignments.get(groupId);
        if ((assignment.getGroupPosition() == null) || (assignment.getGroupPosition().intValue() < newPosition))
        {
          assignment.setGroupPosition(Integer.valueOf(newPosition));
          GroupAssignmentDAO.get().persist(assignment);
          newPosition += 10;
        }
        else
        {
          newPosition = assignment.getGroupPosition().intValue() + 10;
        }
      }
    }
  }
  
  @Override
  public GroupAssignment assignToGroup(Id contentId, Id groupId, boolean syncAttendance)
  {
    // The record is looked up first, so a previously unassigned record is reused rather than
    // duplicated.
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
    Group group = null;
    // A group id with no row returns null and writes nothing; other persistence failures become
    // unchecked exceptions.
    try
    {
      group = GroupDbLoader.Default.getInstance().loadById(groupId);
    }
    catch (KeyNotFoundException keyNotFoundException)
    {
      return null;
    }
    catch (PersistenceException persistenceException)
    {
      throw new RuntimeException(persistenceException);
    }
    // A new record takes the group's title as its stored name; an existing record keeps its stored
    // name and is only re-flagged as assigned.
    if (groupAssignment == null)
    {
      groupAssignment = new GroupAssignment();
      groupAssignment.setContentId(contentId);
      groupAssignment.setGroupId(groupId);
      groupAssignment.setAssigned(true);
      groupAssignment.setGroupName(group.getTitle());
    }
    else if (!groupAssignment.isAssigned())
    {
      groupAssignment.setAssigned(true);
    }
    // The record is persisted in every case, even when it was already assigned.
    GroupAssignmentDAO.get().persist(groupAssignment);
    if (syncAttendance) {
      syncGradeCenterAttendance(contentId, null);
    }
    return groupAssignment;
  }
  
  /**
   * Unassigns each group without per-group sync, keeping grades, then syncs once if asked; an
   * empty list with the flag set still syncs.
   */
  public void unassignGroups(Id contentId, List<Id> groupIds, boolean syncAttendance)
  {
    Iterator<Id> groupIterator = groupIds.iterator();
    while (groupIterator.hasNext())
    {
      Id groupId = groupIterator.next();
      unassignGroup(contentId, groupId, false);
    }
    if (syncAttendance) {
      syncGradeCenterAttendance(contentId, null);
    }
  }
  
  @Override
  public void unassignGroup(Id contentId, Id groupId, boolean syncAttendance)
  {
    // A missing record is a no-op, and the sync is skipped too.
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
    if (groupAssignment == null) {
      return;
    }
    // Passing false takes the grade-keeping path of the private unassignGroup.
    unassignGroup(groupAssignment, Boolean.valueOf(false));
    if (syncAttendance) {
      syncGradeCenterAttendance(contentId, null);
    }
  }
  
  @Override
  public void unassignGroup(Id groupAssignmentId, boolean syncAttendance)
  {
    // Looks up by record id, and the sync uses the content id stored on the record.
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadById(groupAssignmentId);
    if (groupAssignment == null) {
      return;
    }
    unassignGroup(groupAssignment, Boolean.valueOf(false));
    if (syncAttendance) {
      syncGradeCenterAttendance(groupAssignment.getContentId(), null);
    }
  }
  
  /**
   * A null or true deleteGrades removes all attempts and deletes the record; only an explicit
   * false keeps grades. File system and persistence failures are rethrown unchecked.
   */
  private void unassignGroup(GroupAssignment groupAssignment, Boolean deleteGrades)
  {
    GroupSubmissionManager groupSubmissionManager = GroupSubmissionManagerFactory.getInstanceNoTransaction();
    try
    {
      if ((deleteGrades != null) && (!deleteGrades.booleanValue()))
      {
        // keep the assignment (unassigned) when submitted attempts remain
        groupSubmissionManager.removeUnsubmittedAttempts(groupAssignment.getId());
        if (groupAssignment.hasAttempts())
        {
          groupAssignment.setAssigned(false);
          GroupAssignmentDAO.get().persist(groupAssignment);
        }
        else
        {
          // With no attempts left, the record is deleted outright.
          GroupAssignmentDAO.get().deleteById(groupAssignment.getId());
        }
      }
      else
      {
        groupSubmissionManager.removeAllAttempts(groupAssignment.getId());
        GroupAssignmentDAO.get().deleteById(groupAssignment.getId());
      }
    }
    catch (FileSystemException fileSystemException)
    {
      throw new RuntimeException(fileSystemException);
    }
    catch (PersistenceException persistenceException)
    {
      throw new RuntimeException(persistenceException);
    }
  }
  
  @Override
  public GroupAssignment getGroupAssignmentById(Id groupAssignmentId)
  {
    return GroupAssignmentDAO.get().loadById(groupAssignmentId);
  }
  
  @Override
  public GroupAssignment getGroupAssignmentByContentAndGroup(Id contentId, Id groupId)
  {
    return GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
  }
  
  @Override
  public List<GroupAssignment> getGroupAssignmentsByContent(Id contentId)
  {
    // Passes false to loadByContent, where getAllGroupAssignmentsByContent passes true.
    return GroupAssignmentDAO.get().loadByContent(contentId, false);
  }
  
  @Override
  public List<GroupAssignment> getGroupAssignmentsByGroupIds(Id... groupIds)
  {
    // An empty varargs call returns a new empty list without reaching the DAO.
    if (groupIds.length == 0) {
      return new ArrayList<>(0);
    }
    return GroupAssignmentDAO.get().loadByGroups(groupIds);
  }
  
  @Override
  public List<GroupAssignment> getAllGroupAssignmentsByContent(Id contentId)
  {
    return GroupAssignmentDAO.get().loadByContent(contentId, true);
  }
  
  @Override
  public List<GroupAssignment> getByCourseMembership(Id contentId, Id courseMembershipId)
  {
    // Selects this content's assignments whose group is available and not a group set,
    // inner-joined to memberships of the given course membership, ordered by groupPosition
    // ascending.
    DbObjectMap groupAssignmentMap = AnnotationMappingFactory.getMap(GroupAssignment.class);
    SimpleJoinQuery query = new SimpleJoinQuery(groupAssignmentMap, "ga");
    SimpleJoinQuery.Join groupJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupDbMap.MAP, "g", "id", "groupId", false);
    
    groupJoin.getCriteria().add(groupJoin.getCriteria().equal("isAvailable", Boolean.valueOf(true)));
    groupJoin.getCriteria().add(groupJoin.getCriteria().equal("isGroupSet", Boolean.valueOf(false)));
    
    SimpleJoinQuery.Join groupMembershipJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "groupId", "groupId", false);
    
    groupMembershipJoin.getCriteria().add(groupMembershipJoin.getCriteria().equal("courseMembershipId", courseMembershipId));
    
    query.getCriteria().add(query.getCriteria().equal("contentId", contentId));
    
    query.setSingleObject(true);
    OrderBy orderBy = query.getOrderBy();
    orderBy.add(orderBy.ascending("groupPosition"));
    DAOSupport<GroupAssignment> daoSupport = new DAOSupport<>(groupAssignmentMap);
    return daoSupport.loadList(query);
  }
  
  @Override
  public List<Group> getUnassignedGroupsByCourseContent(Id contentId, Id courseId)
  {
    try
    {
      // Returns the course's available groups that have no record in getGroupAssignmentsByContent
      // for this content, in HashMap iteration order. A PersistenceException is swallowed and an
      // empty list is returned.
      GroupDbLoader groupLoader = GroupDbLoader.Default.getInstance();
      List<Group> availableGroups = groupLoader.loadAvailableByCourseId(courseId);
      
      Map<Id, Group> availableGroupMap = new HashMap<>();
      for (Group group : availableGroups) {
        availableGroupMap.put(group.getId(), group);
      }
      List<GroupAssignment> assignedGroups = getGroupAssignmentsByContent(contentId);
      for (GroupAssignment groupAssignment : assignedGroups) {
        if (availableGroupMap.containsKey(groupAssignment.getGroupId())) {
          availableGroupMap.remove(groupAssignment.getGroupId());
        }
      }
      return new ArrayList<>(availableGroupMap.values());
    }
    catch (PersistenceException persistenceException) {}
    return new ArrayList<>();
  }
  
  @Override
  public void unassignGroupFromAllContent(Id courseGroupId, Map<GroupAssignment, Boolean> assignmentDeleteGradesMap)
  {
    // A null or empty map unassigns every assignment of the group, keeping grades. Otherwise only
    // the map's assignments are handled, each with its own deleteGrades flag, and courseGroupId is
    // not read. No attendance sync runs on either path.
    if ((assignmentDeleteGradesMap == null) || (assignmentDeleteGradesMap.isEmpty()))
    {
      List<GroupAssignment> groupAssignments = GroupAssignmentDAO.get().loadByGroup(courseGroupId);
      for (GroupAssignment groupAssignment : groupAssignments) {
        unassignGroup(groupAssignment, Boolean.valueOf(false));
      }
    }
    else
    {
      for (Map.Entry<GroupAssignment, Boolean> entry : assignmentDeleteGradesMap.entrySet())
      {
        unassignGroup(entry.getKey(), entry.getValue());
      }
    }
  }
  
  @Override
  public void revertToIndividualAssignment(Id contentId, Id gradableItemId)
  {
    // A gradable item id that is not valid is looked up from the content.
    gradableItemId = toGradableItemId(contentId, gradableItemId);
    // Records are deleted directly, without removing attempts. The content is then switched to
    // individual delivery, and the attendance limit is turned off.
    for (GroupAssignment groupAssignment : getGroupAssignmentsByContent(contentId)) {
      GroupAssignmentDAO.get().deleteById(groupAssignment.getId());
    }
    GroupAssignmentDAO.get().setContentToIndividualDelivery(contentId);
    GradebookManagerFactory.getGradableItemManager().setLimitedAttendance(gradableItemId, false, true);
  }
  
  @Override
  public void removeGroupAssignmentsAndGroupAttempts(Id contentId)
  {
    // Removes every attempt of each of the content's records but leaves the records themselves;
    // any exception is rethrown as RuntimeException.
    GroupSubmissionManager groupSubmissionManager = GroupSubmissionManagerFactory.getInstanceNoTransaction();
    try
    {
      for (GroupAssignment groupAssignment : GroupAssignmentDAO.get().loadByContent(contentId)) {
        groupSubmissionManager.removeAllAttempts(groupAssignment.getId());
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public void updateGradeCenterAttendanceOnGroupEnrollmentChange(Id groupId)
  {
    // Each item-and-groups pair linked to the group re-syncs its own attendance after the group's
    // enrollment changes.
    GroupAssignmentDAO groupAssignmentDAO = GroupAssignmentDAO.get();
    List<GradableItemAndGroups> itemsAndGroups = groupAssignmentDAO.getItemAndGroupsAssignedToGroup(groupId);
    for (GradableItemAndGroups itemAndGroup : itemsAndGroups) {
      itemAndGroup.sync();
    }
  }
  
  private void syncGradeCenterAttendance(Id contentId, Id gradableItemId)
  {
    // Attendance takes the group ids from loadByContent(contentId, false). If no gradable item id
    // can be found, nothing is synced; an empty group list is still synced.
    gradableItemId = toGradableItemId(contentId, gradableItemId);
    List<GroupAssignment> groupAssignments = GroupAssignmentDAO.get().loadByContent(contentId, false);
    
    List<Id> groupIds = new ArrayList<>();
    for (GroupAssignment groupAssignment : groupAssignments) {
      groupIds.add(groupAssignment.getGroupId());
    }
    if (gradableItemId != null)
    {
      GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().syncAttendanceWithGroups(gradableItemId, groupIds);
    }
  }
  
  @Override
  public List<Content> getLiteContentByGroupAndUser(Id groupId, Id userId)
  {
    try
    {
      // Runs the named external query bound to groupId and userId and maps rows through the
      // content base map; any failure is logged and rethrown as PersistenceRuntimeException.
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("group/groupcontent/load.availgroupcontent.module");
      
      query.addMap(ContentDbMap.BASE_MAP);
      query.setValue("groupId", groupId);
      query.setValue("userId", userId);
      query.run();
      return new QueryLoader<Content>().getResults(query);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not load content by group and user", e);
      throw new PersistenceRuntimeException("", e);
    }
  }
  
  @Override
  public Set<Id> getGroupIdsByContentId(Id contentId)
  {
    // Returns an empty set, never null, when the content has no assignments.
    Set<Id> groupIds = new HashSet<>();
    List<GroupAssignment> groupAssignments = getGroupAssignmentsByContent(contentId);
    if ((groupAssignments != null) && (groupAssignments.size() > 0)) {
      for (GroupAssignment groupAssignment : groupAssignments) {
        groupIds.add(groupAssignment.getGroupId());
      }
    }
    return groupIds;
  }
  
  @Override
  public List<Id> getGroupIdOnlyAssignedToContent(Id contentId)
  {
    // Loads the content's group ids, then every assignment of those groups, indexed by group.
    // Example: group A, assigned only here, is kept; group B, also assigned to other content, is
    // dropped. With no groups, the by-group lookup returns an empty list, so the result is empty.
    Function<GroupAssignment, Id> funcIndexedByGroupId = groupAssignment -> groupAssignment.getGroupId();
    
    Id[] associatedGroupIds = Lists.transform(getGroupAssignmentsByContent(contentId), funcIndexedByGroupId)
      .toArray(new Id[0]);
    Map<Id, Collection<GroupAssignment>> contentsByGroupId = Multimaps.index(getGroupAssignmentsByGroupIds(associatedGroupIds), funcIndexedByGroupId).asMap();
    
    // groups whose only assignment is this content
    return new ArrayList<>(Maps.filterValues(contentsByGroupId, 
      assignments -> (assignments.size() == 1) && (assignments.iterator().next().getContentId().equals(contentId))).keySet());
  }
  
  private static Id toGradableItemId(Id contentId, Id gradableItemId)
  {
    // When the given id fails Id.isValid, the gradable item id is looked up from the content id.
    if (!Id.isValid(gradableItemId)) {
      gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
    }
    return gradableItemId;
  }
  
  @Override
  public boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId)
  {
    // The access check is done entirely by the DAO query.
    return GroupAssignmentDAO.get().userHasAccessToGroupContent(contentId, courseMembershipId);
  }
  
  @Override
  public HashMap<String, Set<Id>> needAddingGroups(Content content, List<Id> requestGroupIds)
  {
    // Runs the same validation as assignToGroups but changes nothing. It returns a map whose
    // "groupsAdding" key holds the requested ids not yet assigned, e.g. current {A} and request
    // [A, B] give {B}; a null request returns an empty map.
    HashMap<String, Set<Id>> needprocessgroups = new HashMap<String, Set<Id>>();
    if (requestGroupIds != null)
    {
      if (!content.getIsGroupContent() && requestGroupIds.size() > 0) {
        throw new IllegalArgumentException(String.format("Content %s is not a group content", new Object[] { content.getId().toExternalString() }));
      }
      Id courseId = content.getCourseId();
      Id groupid = null;
      Iterator<Id> groupIterator = null;
      Map<Id, Group> coursegroup = Maps.uniqueIndex(CourseGroupManagerFactory.getInstance().getCourseGroups(courseId.toExternalString()).iterator(), input -> input.getId());
      
      groupIterator = requestGroupIds.iterator();
      while (groupIterator.hasNext())
      {
        groupid = groupIterator.next();
        if (!coursegroup.containsKey(groupid)) {
          throw new IllegalArgumentException(String.format("Group %s is not defined in the course %s", new Object[] { groupid.toString(), courseId.toExternalString() }));
        }
      }
      List<GroupAssignment> currentGroupAssignments = getGroupAssignmentsByContent(content.getId());
      List<Id> currentGroupIds = new ArrayList<>(
        Lists.transform(currentGroupAssignments, assignment -> assignment.getGroupId()));
      Set<Id> groupsAdding = new HashSet<>(requestGroupIds);
      for (Id curGroup : currentGroupIds) {
        groupsAdding.remove(curGroup);
      }
      needprocessgroups.put("groupsAdding", groupsAdding);
    }
    return needprocessgroups;
  }
}
