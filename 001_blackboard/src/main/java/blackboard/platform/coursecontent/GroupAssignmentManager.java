/*
 * Declares the operations on links between content items and course groups, keyed by Id: making
 * and dropping links, looking them up by content, group or course membership, checking whether a
 * membership may see or submit to group content, and clearing group links and group attempts from
 * content. Links come back as GroupAssignment objects.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.impl.AssignmentEventHandler;
import blackboard.platform.gradebook2.GradableItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the assignment of course content to course groups.
 */
public interface GroupAssignmentManager
{
  /**
   * Declares the broad Exception type, so a caller must handle any checked failure, not only
   * persistence ones.
   */
  boolean validateGroupMembership(Id groupId, Id contentId, CourseMembership courseMembership) throws Exception;

  boolean isAllowedSubmission(Id groupId, Id contentId, CourseMembership courseMembership, boolean submitAssignment) throws Exception;

  /**
   * Takes the ids to assign and the ids to unassign as two lists in one call. It also takes the
   * AssignmentEventHandler.Operation, the same type that AssignmentEventManager hands to its
   * handlers.
   */
  void persistGroupAssignment(Content content, GradableItem gradableItem, List<Id> assignGroupIds, List<Id> unassignGroupIds, AssignmentEventHandler.Operation operation) throws PersistenceException, ValidationException;

  void assignToGroups(Content content, List<Id> requestGroupIds);

  GroupAssignment assignToGroup(Id contentId, Id groupId, boolean syncAttendance);

  void unassignGroup(Id contentId, Id groupId, boolean syncAttendance);

  /**
   * Overload keyed by the GroupAssignment row id instead of the content and group pair.
   */
  void unassignGroup(Id groupAssignmentId, boolean syncAttendance);

  GroupAssignment getGroupAssignmentById(Id groupAssignmentId);

  GroupAssignment getGroupAssignmentByContentAndGroup(Id contentId, Id groupId);

  List<GroupAssignment> getGroupAssignmentsByContent(Id contentId);

  List<GroupAssignment> getGroupAssignmentsByGroupIds(Id... groupIds);

  List<GroupAssignment> getAllGroupAssignmentsByContent(Id contentId);

  List<GroupAssignment> getByCourseMembership(Id contentId, Id courseMembershipId);

  List<Group> getUnassignedGroupsByCourseContent(Id contentId, Id courseId);

  /**
   * The map gives a Boolean for each GroupAssignment of the group; the parameter name ties that
   * Boolean to deleting grades.
   */
  void unassignGroupFromAllContent(Id courseGroupId, Map<GroupAssignment, Boolean> assignmentDeleteGradesMap);

  void revertToIndividualAssignment(Id contentId, Id gradableItemId);

  void removeGroupAssignmentsAndGroupAttempts(Id contentId);

  void updateGradeCenterAttendanceOnGroupEnrollmentChange(Id groupId);

  List<Content> getLiteContentByGroupAndUser(Id groupId, Id userId);

  Set<Id> getGroupIdsByContentId(Id contentId);

  List<Id> getGroupIdOnlyAssignedToContent(Id contentId);

  boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId);

  HashMap<String, Set<Id>> needAddingGroups(Content content, List<Id> requestGroupIds);
}
