/*
 * Declares the lifecycle of group attempts on group assignments. It covers creating attempts,
 * alone or with the members' individual attempts, saving submissions and their files, grading and
 * posting grades, and clearing or removing attempts, their files and their grades. Attempts are
 * found by group and assignment id. Several file and removal methods declare both
 * PersistenceException and FileSystemException, so callers must handle database and file system
 * failures alike.
 */
package blackboard.platform.coursecontent;

import blackboard.data.BbFile;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.upload.FileUpload;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Manages the submissions that groups make for group assignments.
 */
public interface GroupSubmissionManager
{
  void removeGroupAttemptAndGrades(Id groupAttemptId);

  List<GroupAttemptFile> loadGroupAttemptFiles(GroupAttempt attempt);

  void clearGroupAttemptFiles(GroupAttempt attempt) throws PersistenceException, FileSystemException;

  /**
   * Overload with a switch that the parameter name ties to clearing only the students' files; the
   * one-argument form takes no such switch.
   */
  void clearGroupAttemptFiles(GroupAttempt attempt, boolean onlyStudentFiles) throws PersistenceException, FileSystemException;

  void removeAllAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException;

  /**
   * Narrower counterpart of removeAllAttempts, named for unsubmitted attempts only; both take the
   * GroupAssignment id.
   */
  void removeUnsubmittedAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException;

  List<GroupAttempt> getGroupAttempts(Id groupId, Id assignmentId);

  GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id assignmentId, Id userId);

  /**
   * Declares AssignmentAlreadySubmittedException, so callers must handle that case as well as a
   * missing key.
   */
  GroupAttempt createGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt) throws KeyNotFoundException, AssignmentAlreadySubmittedException;

  void updateGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException;

  /**
   * Same as the two-argument overload with a CoreGradedRubricRequest added; it may also throw
   * BbSecurityException.
   */
  void updateGroupAttemptWithIndividuals( GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals, CoreGradedRubricRequest coreGradedRubric ) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException;

  List<Id> postGroupAttemptGradeForCourseContentGroup(Id courseContentGroupId) throws PersistenceException, BbSecurityException;

  /**
   * Posts by gradebook column rather than by one course_content_group row; both forms return a
   * list of ids.
   */
  List<Id> postGroupAttemptGradeForGradableItem(Id gradableItemId) throws PersistenceException, BbSecurityException;

  void saveAccessInformationForGroupAttempt(Id groupAttemptId, Id userId);

  void saveSubmission(GroupAttempt groupAttempt, CourseMembership cm, FileUpload newFile, Id removedFileId, boolean assignmentSubmitted) throws AssignmentAlreadySubmittedException;

  void saveGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType attemptFileType);

  /**
   * Like saveGroupAttemptFile, but returns the stored GroupAttemptFile instead of void.
   */
  GroupAttemptFile addGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType attemptFileType);

  /**
   * Declares the unchecked PersistenceRuntimeException, so failures arrive unchecked rather than
   * as PersistenceException.
   */
  List<GroupAttemptFile> loadGroupAttemptFilesByFileType(Id groupAttemptId, AttemptFileType attemptFileType) throws PersistenceRuntimeException;

  List<GroupAttemptFile> loadGroupAttemptFilesByFileTypeAndFileName(Id groupAttemptId, AttemptFileType attemptFileType, String fileName);

  BbFile getGroupAttemptFileFileRef(GroupAttempt groupAttempt, GroupAttemptFile af) throws PersistenceException, FileSystemException;

  void removeGroupAttemptFile(GroupAttempt groupAttempt, Id removeId);

  boolean addBonusAttempt(Id groupAssignmentId);

  GroupAttempt getOrCreateLatestGroupAttempt(Id groupId, Id assignmentId, Id userId);

  GroupAttempt getLatestGroupAttemptTaken(Id groupId, Id assignmentId);

  GroupAttempt getLatestGroupAttemptSubmitted(Id groupId, Id assignmentId);

  boolean isAllGroupAttemptsSubmitted(Id groupAssignmentId);

  GroupAttempt createGroupAttempt(Id groupId, Id assignmentId, Id userId);

  /**
   * Fewest-argument overload of createGroupAttempt: it takes only the group and the gradable item,
   * with no assignment or user id.
   */
  GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId);

  void saveGroupAttemptReceipt(GroupAttempt groupAttempt) throws KeyNotFoundException, PersistenceRuntimeException, PersistenceException;

  /**
   * Takes the same GroupAttempt, CourseMembership and Content trio as
   * AssignmentEventManager.handleGroupAssignmentAttemptSubmission. The draft variant below mirrors
   * handleGroupAssignmentDraftSaved in the same way.
   */
  void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content);

  void handleDraftNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content);

  void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts);

  void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt);

  void removeGroupAttemptAndGrades(GroupAttempt groupAttempt);

  /**
   * Takes the old and new BBML text of an attempt, plus its course and attempt id, and declares
   * the broad Exception type.
   */
  void removeUnreferencedGroupAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId) throws Exception;
}
