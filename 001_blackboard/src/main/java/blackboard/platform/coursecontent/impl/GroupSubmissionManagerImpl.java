/*
 * Manages group assignment attempts: creating them, saving drafts and submissions, grading and
 * posting grades, logging access, and storing or removing their attached files. A group attempt is
 * saved through GroupAttemptManagerFactory, and saveSubmission then fans it out into one
 * individual AttemptDetail per student member of the group. It reuses a manual or previously
 * linked individual attempt when its grade id matches the member's. Each attached file exists as a
 * GroupAttemptFile row plus a stored copy, kept either in the private document manager or under
 * the gradebook attempt directory, so removal deletes the row and then whichever copy exists.
 * Whether the caller holds the ExecuteGradebook entitlement decides between the student path and
 * the grader path, and deleting an attempt goes in the order files, individual grades, then the
 * group attempt row.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.BbFile;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAlreadySubmittedException;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.GroupAttemptLog;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.FullAttempt;
import blackboard.platform.gradebook2.impl.FullAttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptFileDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptLogDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.upload.FileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Persistence actions for the ASSIGNMENT submission
 */
public class GroupSubmissionManagerImpl implements GroupSubmissionManager
{
  /**
   * Loads the attempt before deleting it because clearing files needs its group assignment to find
   * the course content. Checked file-system and persistence failures are rethrown as an unchecked
   * RuntimeException.
   */
  @Override
  public void removeGroupAttemptAndGrades(final Id groupAttemptId)
  {
    try
    {

      final GroupAttempt attempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      clearGroupAttemptFiles(attempt);
      // First, delete grades for all the individuals, then delete the group attempt
      AttemptDAO.get().deleteByGroupAttemptId(groupAttemptId, true);
      // The group attempt row is deleted only after the individual attempts that carry its id have
      // been removed on the line above.
      GroupAttemptDAO.get().deleteById(groupAttemptId);
    }
    catch(FileSystemException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFiles(GroupAttempt attempt)
  {
    List<GroupAttemptFile> attemptFiles;
    // Only a PkId is looked up in the database; any other Id type yields a new empty list with no
    // query.
    if(attempt.getId() instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(attempt.getId());
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }

    return attemptFiles;
  }

  @Override
  public void clearGroupAttemptFiles(GroupAttempt attempt) throws PersistenceException, FileSystemException
  {
    // The default clears files of every type, not only student files.
    clearGroupAttemptFiles(attempt, false);
  }

  @Override
  public void clearGroupAttemptFiles(GroupAttempt attempt, boolean onlyStudentFiles) throws PersistenceException, FileSystemException
  {
    List<GroupAttemptFile> groupAttemptFiles;
    // When true, only AttemptFileType.STUDENT files are removed and files of other types stay in
    // place.
    if(onlyStudentFiles)
    {
      groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptIdAndFileType(attempt.getId(), AttemptFileType.STUDENT);
    }
    else
    {
      groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(attempt.getId());
    }

    for(GroupAttemptFile gAFile : groupAttemptFiles)
    {
      // The row is deleted before the stored file is resolved; getGroupAttemptFileFileRef works
      // from the in-memory gAFile, so the lookup still succeeds once the row is gone.
      GroupAttemptFileDAO.get().deleteById(gAFile.getId());

      BbFile fileToDelete = getGroupAttemptFileFileRef(attempt, gAFile);

      // The stored copy is looked for first in the private document manager by path and only then
      // on the file system; if neither holds it, only the row is removed and no error is raised.
      if(ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().resourceExists(fileToDelete.getPath()))
      {
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(fileToDelete.getPath());
      }
      else if(FileUtil.exists(fileToDelete.getFile()))
      {
        FileUtilEx.deleteFile(fileToDelete.getFile());
      }
    }
  }

  /**
   * Deletes only this group attempt's individual attempts whose status is NEEDS_GRADING.
   */
  private void clearNeedsGradingAttempts(GroupAttempt gAttempt)
  {
    // NEEDS_MORE_GRADING status may exist from progressive grading. So do not clear these.
    final List<Id> attemptIds = AttemptDAO.get().getAttemptsByGroupAndStatus(gAttempt.getId(), AttemptStatus.NEEDS_GRADING);
    for(Id attemptId : attemptIds)
    {
      AttemptDAO.get().deleteById(attemptId);
    }
  }

  @Override
  public void removeAllAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException
  {
    // Each attempt, read in date_added order, has its files cleared and its NEEDS_GRADING
    // individual attempts deleted; the group attempt rows themselves are not deleted here.
    final List<GroupAttempt> attempts = GroupAttemptDAO.get().getAttemptsOrderedBy(groupAssignmentId, "date_added");
    for(GroupAttempt gAttempt : attempts)
    {
      clearGroupAttemptFiles(gAttempt);
      clearNeedsGradingAttempts(gAttempt);
    }
  }

  @Override
  public void removeUnsubmittedAttempts(Id groupAssignmentId) throws PersistenceException, FileSystemException
  {
    // Files are cleared per attempt first, because once the rows are removed at the end, these
    // attempts can no longer be loaded to locate their files.
    List<GroupAttempt> unsubmitted = GroupAttemptDAO.get().loadUnsubmittedAttempts(groupAssignmentId);
    for(GroupAttempt a : unsubmitted)
    {
      clearGroupAttemptFiles(a);
    }
    GroupAttemptDAO.get().removeUnsubmittedAttempts(groupAssignmentId);
  }

  @Override
  public List<GroupAttempt> getGroupAttempts(Id groupId, Id assignmentId)
  {
    // Passes false where getLatestGroupAttemptSubmitted passes true for the same query.
    return GroupAttemptDAO.get().loadByContentAndGroup(assignmentId, groupId, false);
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id assignmentId, Id userId)
  {
    // First attempt creates the assignment
    Id groupAssignmentId = null;
    // With no assignmentId, groupAssignmentId stays null and gradableItemId is passed on
    // unchanged, which is the path createGroupAttempt(groupId, gradableItemId) uses.
    if(null != assignmentId)
    {
      GroupAssignment groupAssign = GroupAssignmentDAO.get().loadByGroupAndContent(assignmentId, groupId);
      groupAssignmentId = groupAssign.getId();

      // An explicit gradable item id wins; only a null one is derived from the content id.
      if(null == gradableItemId)
      {
        gradableItemId = GradableItemDAO.get().getIdFromContentId(assignmentId);
      }
    }

    return GroupAttemptManagerFactory.getInstance().createGroupAttempt(groupId, gradableItemId, groupAssignmentId, userId);
  }

  /**
   * Creates a bare group attempt, then copies its id onto the input so that saveSubmission writes
   * the input's data over the new row. Input in NEEDS_GRADING or NEEDS_MORE_GRADING is saved as a
   * submission and passes the already-submitted check, which can throw
   * AssignmentAlreadySubmittedException. The result is reloaded by id, so the caller gets the
   * stored state rather than the input object.
   */
  @Override
  public GroupAttempt createGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt) throws KeyNotFoundException, AssignmentAlreadySubmittedException
  {
    final GradableItem gradableItem = inputGroupAttempt.getGradebookItem();
    final GroupAttempt groupAttempt = createGroupAttempt(inputGroupAttempt.getGroupId(), gradableItem.getId(), gradableItem.getCourseContentId(), inputGroupAttempt.getUserId());
    inputGroupAttempt.setId(groupAttempt.getId());
    saveSubmission(inputGroupAttempt, ContextManagerFactory.getInstance().getContext().getCourseMembership(), null, null,
        AttemptStatus.NEEDS_GRADING == inputGroupAttempt.getStatus() || AttemptStatus.NEEDS_MORE_GRADING == inputGroupAttempt.getStatus());
    return GroupAttemptManagerFactory.getInstance().getGroupAttempt(groupAttempt.getId());
  }

  @Override
  public void updateGroupAttemptWithIndividuals(GroupAttempt inputGroupAttempt, boolean applyToAllIndividuals) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException
  {
    // A null rubric makes updateGroupAttemptForGrader extract the graded rubric from the current
    // request.
    updateGroupAttemptWithIndividuals(inputGroupAttempt, applyToAllIndividuals, null);
  }

  @Override
  public void updateGroupAttemptWithIndividuals(
    GroupAttempt inputGroupAttempt,
    boolean applyToAllIndividuals,
    CoreGradedRubricRequest coreGradedRubric
  ) throws KeyNotFoundException, AssignmentAlreadySubmittedException, BbSecurityException
  {
    // determine if student is grading themselves
    if(!GradebookEntitlement.ExecuteGradebook.isEntitled()) // if student is grading
    {
      // Caller without ExecuteGradebook. Any status other than COMPLETED is saved as a draft or
      // submission; COMPLETED persists the input first and then grades with isGrader false, which
      // skips the graded notification.
      AttemptStatus status = inputGroupAttempt.getStatus();
      if(AttemptStatus.COMPLETED != status) // if student is only submitting
      {
        saveSubmission(inputGroupAttempt,
                       ContextManagerFactory.getInstance().getContext().getCourseMembership(),
                       null,
                       null,
                       AttemptStatus.NEEDS_GRADING == status || AttemptStatus.NEEDS_MORE_GRADING == status);
      }
      else // save group attempt so it can be updated in individual attempts
      {
        //persist and handle rubric attempt in grader grand total
        GroupAttemptDAO.get().persist(inputGroupAttempt);
        // isGrader false: the grade is applied, but handleGroupAttemptGradedNotification is not
        // called.
        updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric, false);
      }
    }
    else // Instructor is grading
    {
      // Grader path, with isGrader true through the three-argument overload.
      updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric);
    }
  }

  private void updateGroupAttemptForGrader(
    GroupAttempt inputGroupAttempt,
    boolean applyToAllIndividuals,
    CoreGradedRubricRequest coreGradedRubric
  ) throws BbSecurityException
  {
    updateGroupAttemptForGrader(inputGroupAttempt, applyToAllIndividuals, coreGradedRubric, true);
  }

  private void updateGroupAttemptForGrader(GroupAttempt inputGroupAttempt,
                                           boolean applyToAllIndividuals,
                                           CoreGradedRubricRequest coreGradedRubric,
                                           boolean isGrader)
    throws BbSecurityException
  {
    // Rubric form fields are read from the current request, keyed by the group attempt's external
    // id string, so the attempt must already have an id.
    HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
    if(coreGradedRubric == null) // only extract rubric attempt from latest form if not passed in
    {
      coreGradedRubric = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request, inputGroupAttempt.getId().toExternalString());
    }

    // Only COMPLETED counts as submitting the grade; every other status is passed to
    // gradeGroupAttempt with submit false.
    boolean submit = AttemptStatus.COMPLETED == inputGroupAttempt.getStatus();

    GroupAttempt attempt = GroupAttemptManagerFactory.getInstance().gradeGroupAttempt(inputGroupAttempt.getId(),
        inputGroupAttempt.getGrade(), inputGroupAttempt.getInstructorNotes(), inputGroupAttempt.getFeedBackToUser(), submit,
        coreGradedRubric, null, inputGroupAttempt.getGradebookItem(), null, inputGroupAttempt.isReadyToPost(), true, applyToAllIndividuals, isGrader);

    // The graded event is registered only for a COMPLETED attempt graded by a grader, so saves
    // that do not complete grading raise no event.
    if(submit && isGrader) // only register grading event when in submit mode
    {
      handleGroupAttemptGradedNotification(attempt);
    }
  }

  /**
   * Posts group attempts grades
   *
   * @param groupAttempt
   */
  private void postGroupAttemptGrade(GroupAttempt groupAttempt) throws BbSecurityException
  {
    // COMPLETED attempts take the full grader path with applyToAllIndividuals false. Every other
    // status only pushes status, grade, feedback and notes to the individual attempts, using the
    // rubric read from the request.
    if(AttemptStatus.COMPLETED == groupAttempt.getStatus())
    {
      updateGroupAttemptForGrader(groupAttempt, false, null);
    }
    else
    {
      HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
      CoreGradedRubricRequest coreGradedRubric = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request, groupAttempt.getId().toExternalString());

      // only the status, grade, feedback, and grading notes matter here
      GroupAttemptManagerFactory.getInstance().updateIndividualAttempts(groupAttempt, coreGradedRubric, null,
                                                      groupAttempt.getGradebookItem().isDelegatedGrading(), false, true, true, false);
    }
  }

  @Override
  public List<Id> postGroupAttemptGradeForCourseContentGroup(Id courseContentGroupId) throws PersistenceException, BbSecurityException
  {
    // Posts every group attempt the DAO returns for this course content group and returns their
    // ids.
    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptsToPostByCourseContentGroupId(courseContentGroupId);
    return postGroupAttemptsGrade(groupAttempts);
  }

  @Override
  public List<Id> postGroupAttemptGradeForGradableItem(Id gradableItemId) throws PersistenceException, BbSecurityException
  {
    // Same as the course-content-group variant, selecting attempts by gradable item.
    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().getGroupAttemptsToPostByGradableItemId(gradableItemId);
    return postGroupAttemptsGrade(groupAttempts);
  }

  private List<Id> postGroupAttemptsGrade(List<GroupAttempt> groupAttempts) throws BbSecurityException
  {
    // Ids are added for every attempt processed, in DAO order, whether or not it was ready to
    // post.
    List<Id> groupAttemptIdsPosted = new ArrayList<Id>();
    for(GroupAttempt groupAttempt : groupAttempts)
    {
      // Ready attempts still in NEEDS_GRADING or NEEDS_MORE_GRADING are switched to COMPLETED in
      // memory, so postGroupAttemptGrade sends them down the grader path; others keep their status
      // and take the individual-update path.
      if(groupAttempt.isReadyToPost()) // check state (should always be true?)
      {
        // we update the attempt status since it won't be set
        if(AttemptStatus.NEEDS_GRADING == groupAttempt.getStatus() || AttemptStatus.NEEDS_MORE_GRADING == groupAttempt.getStatus())
        {
          groupAttempt.setStatus(AttemptStatus.COMPLETED);
        }
      }
      postGroupAttemptGrade(groupAttempt);
      groupAttemptIdsPosted.add(groupAttempt.getId());
    }

    return groupAttemptIdsPosted;
  }

  @Override
  public void saveAccessInformationForGroupAttempt(Id groupAttemptId, final Id userId)
  {
    // Expired log rows are purged through DbUtil.callWithSavepointRollback; a persistence failure
    // there is only logged, so the new access entry below is still written.
    final GroupAttemptLogDAO galDao = GroupAttemptLogDAO.get();
    try
    {
      DbUtil.callWithSavepointRollback(() -> {
        galDao.deleteExpiredActivities();
        return null;
      });
    }
    catch(PersistenceRuntimeException | PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error removing expired attempts", e);
    }

    // Each call adds a new log row stamped with the current time; existing rows for the same user
    // and attempt are not updated.
    Calendar currentAccessTime = Calendar.getInstance();
    GroupAttemptLog attemptLog = new GroupAttemptLog();
    attemptLog.setGroupAttemptId(groupAttemptId);
    attemptLog.setUserId(userId);
    attemptLog.setLastAccessedDate(currentAccessTime);
    galDao.persist(attemptLog);
  }

  /**
   * Synchronized on this manager instance, so two saves through the same instance never run their
   * check-and-write steps at once.
   */
  @Override
  public synchronized void saveSubmission(GroupAttempt groupAttempt, CourseMembership cm, FileUpload newFile, Id removedFileId, boolean assignmentSubmitted)
    throws AssignmentAlreadySubmittedException
  {
    // For a submission, the stored copy must not already be submitted. A status of NEEDS_GRADING
    // or NEEDS_MORE_GRADING is kept, and any other status becomes NEEDS_GRADING.
    if(assignmentSubmitted)
    {
      validateNotAlreadySubmitted(groupAttempt);
      if(groupAttempt.getStatus() != AttemptStatus.NEEDS_GRADING && groupAttempt.getStatus() != AttemptStatus.NEEDS_MORE_GRADING)
        groupAttempt.setStatus(AttemptStatus.NEEDS_GRADING);

      // The attempted date is set to now when missing or when the caller is not a grader; a grader
      // saving keeps an existing date.
      if(groupAttempt.getAttemptedDate() == null || !GradebookEntitlement.ExecuteGradebook.isEntitled())
      {
        groupAttempt.setAttemptedDate(Calendar.getInstance());
      }
    }
    else
    {
      //If attempt is in the gradeable state then don't change the status
      if(groupAttempt.getStatus() != AttemptStatus.IN_PROGRESS && groupAttempt.getStatus() != AttemptStatus.IN_MORE_PROGRESS)
        groupAttempt.setStatus(AttemptStatus.IN_PROGRESS);
    }
    // For a non-grader, the attempt is attributed to the user of the supplied course membership,
    // so cm must not be null on that path.
    if(!GradebookEntitlement.ExecuteGradebook.isEntitled())
    {
      groupAttempt.setUserId(cm.getUserId());
    }

    groupAttempt.setModifiedDate(Calendar.getInstance());
    // The entitlement flag is passed along so the attempt manager can tell grader saves from
    // student saves.
    GroupAttemptManagerFactory.getInstance().saveGroupAttempt(groupAttempt, GradebookEntitlement.ExecuteGradebook.isEntitled());
    // All access-log rows for this attempt are cleared once it has been saved.
    GroupAttemptLogDAO.get().deleteByGroupAttemptId(groupAttempt.getId());

    // Once we've saved the group attempt, create individual attempts for each group member
    try
    {
      // Only members with the STUDENT role get individual attempts.
      final List<GroupMembership> groupMems = GroupMembershipDbLoader.Default.getInstance().loadByGroupAndRole(
          groupAttempt.getGroupAssignment().getGroupId(),
          CourseMembership.Role.STUDENT);
      final GradableItem gradableItem = AssignmentManagerFactory.getInstance().getGradableItem(groupAttempt.getGroupAssignment().getContentId());
      // manualAttempts are the members' individual attempts not tied to any group attempt;
      // allAttempts, loaded next, are those already linked to this group attempt.
      final Collection<AttemptDetail> manualAttempts =
        AttemptDAO.get().loadNonGroupAttemptsForGroup(gradableItem.getId(), groupAttempt.getGroupAssignment().getGroupId());
      final Collection<AttemptDetail> allAttempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
      final AttemptStatus groupAttemptStatus = groupAttempt.getStatus();
      final GradeManager gradeMgr = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck();

      for(GroupMembership groupMember : groupMems)
      {
        // The member's grade record for the item, created if absent; its id is the key used to
        // match a member to an existing individual attempt.
        final Id gradeDetailId = gradeMgr.getOrCreateGradeId(groupMember.getCourseMembershipId(), gradableItem.getId());
        AttemptDetail attempt = null;
        String eventKey = "grp_submit";

        for(AttemptDetail manualAttempt : manualAttempts)
        {
          // A matching manual attempt is reused rather than replaced; it is marked
          // GRADE_FEEDBACK_OVERRIDE, logged under grp_submit_override, and skips the lookup in
          // allAttempts.
          if(manualAttempt.getGradeId().equals(gradeDetailId))
          {
            // Either replace its status with the group attempt's completed status, or leave completed status and update the submission
            // date. Either way keep a ref to the attempt so that we don't create a new attempt (and thus overwrite this manual one)
            attempt = manualAttempt;
            attempt.setOverrideStatus(BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE);
            eventKey = "grp_submit_override";
            break;
          }
        }

        boolean newAttempt = false;
        if(attempt == null)
        {
          // attempt may have been created by a previous save in this process
          if(allAttempts != null)
          {
            // A matched attempt is removed from allAttempts so that only unmatched ones remain for
            // the cleanup below. The loop breaks right after the removal, so the iterator is never
            // advanced after the collection changes.
            for(AttemptDetail a : allAttempts)
            {
              if(a.getGradeId().equals(gradeDetailId))
              {
                attempt = a;
                allAttempts.remove(a);
                break;
              }
            }
          }

          if(attempt == null)
          {
            newAttempt = true;
            attempt = new AttemptDetail();
          }

          //If the attempt was previously unsubmitted and now it's submitted, update the data.
          AttemptStatus attemptStatus = attempt.getStatus();
          // Because of the short-circuit, a reused attempt's status is read only when it is not
          // new. For example, a reused IN_PROGRESS attempt with the group now in NEEDS_GRADING
          // gets an empty grade and the group status. A reused attempt already in NEEDS_GRADING
          // keeps its grade and status.
          if(newAttempt
              || (attemptStatus.equals(AttemptStatus.IN_PROGRESS) && groupAttemptStatus.equals(AttemptStatus.NEEDS_GRADING)))
          {
            attempt.setGrade("");
            attempt.setStatus(groupAttemptStatus);
            attempt.setGradeId(gradeDetailId);
          }
        }

        // Whether newly-created or not, always set these
        attempt.setAttemptDate(groupAttempt.getAttemptedDate());
        // The date and group attempt id are set on every attempt, including reused manual ones,
        // which links each of them to this group attempt.
        attempt.setGroupAttemptId(groupAttempt.getId());

        // Only an IN_PROGRESS group attempt takes the in-progress persist; every other status,
        // IN_MORE_PROGRESS included, is written with a history log entry under eventKey.
        if(groupAttemptStatus.equals(AttemptStatus.IN_PROGRESS))
        {
          GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().persistAttemptInProgress(attempt);
        }
        else
        {
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, eventKey, false, false, false, null, null, false, false);
        }

        // Only newly created attempts receive the assessment attempt id. They are reloaded as
        // FullAttempt by the id assigned during the persist above.
        if(newAttempt && groupAttempt.getAssessmentAttemptId() != null) // Set assessment attempt id from group attempt id
        {
          FullAttempt fullAttempt = FullAttemptDAO.get().loadById(attempt.getId());

          fullAttempt.setAssessmentAttemptId(groupAttempt.getAssessmentAttemptId());
          FullAttemptDAO.get().persist(fullAttempt);
        }
      }

      // after creating/editing all the group attempts, remove deleted attempts
      if(allAttempts != null)
      {
        // What remains in allAttempts belongs to no current student member. An attempt is deleted
        // only if it is not a manual attempt and is still IN_PROGRESS; submitted or graded
        // leftovers are kept.
        for(AttemptDetail a : allAttempts)
        {
          boolean found = false;
          for(AttemptDetail manualAttempt : manualAttempts)
          {
            if(manualAttempt.getId().equals(a.getId()))
            {
              found = true;
              break;
            }
          }

          if(!found) // this attempt will not be associated to a group member, so delete it
          {
            if(a.getStatus().equals(AttemptStatus.IN_PROGRESS))
            {
              AttemptDAO.get().deleteIndividualAttemptOfGroupAttemptById(a.getId());
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Any failure while creating individual attempts is logged and rethrown as
      // PersistenceRuntimeException.
      LogServiceFactory.getInstance().logError("Error creating individual attempts", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Reads the stored attempt so that a submitted flag set on the passed-in object cannot hide an
   * earlier submission; load failures become RuntimeException.
   */
  private void validateNotAlreadySubmitted(GroupAttempt groupAttempt)
    throws AssignmentAlreadySubmittedException
  {
    GroupAttempt loadedAttempt;
    try
    {
      // Check directly against the stored copy of the attempt, not the provided one
      loadedAttempt = GroupAttemptDAO.get().loadById(groupAttempt.getId());
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
    if(loadedAttempt.isSubmitted())
    {
      throw new AssignmentAlreadySubmittedException();
    }
  }

  /**
   * A null file is a no-op. Otherwise existing records of the same type and name are removed
   * together with their stored copies before the new file is added, so the file is replaced rather
   * than duplicated.
   */
  @Override
  public void saveGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType attemptFileType)
  {
    if(file == null)
    {
      return;
    }

    // First, is there a file there already?
    List<GroupAttemptFile> attemptFiles = loadGroupAttemptFilesByFileTypeAndFileName(groupAttempt.getId(), attemptFileType, fileName);

    for(GroupAttemptFile gatFile : attemptFiles)
    {
      // The name is compared with equals, so only exact, case-sensitive matches are replaced.
      if(fileName.equals(gatFile.getName()))
      {
        removeGroupAttemptFile(groupAttempt, gatFile.getId());
      }
    }

    addGroupAttemptFile(groupAttempt, file, fileName, linkName, attemptFileType);
  }

  /**
   * Stores the file under the attempt directory with the given name, via the private document
   * manager with Replace duplicate handling, then persists a row recording the source file's size.
   * A missing source file returns null and writes no row; file-system or persistence failures
   * become RuntimeException.
   */
  @Override
  public GroupAttemptFile addGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType attemptFileType)
  {
    try
    {
      Content content = ContentDbLoader.Default.getInstance().loadById(groupAttempt.getGroupAssignment().getContentId());
      Course crs = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
      final File newFileDest = new File(getAttemptDirectory(groupAttempt, content, attemptFileType), fileName);

      // The document manager addresses the file by its directory's link relative to the course,
      // plus the file name.
      String link = LocationUtil.getRelativeLink(crs.getCourseId(), newFileDest.getParentFile());
      FileInputStream is = new FileInputStream(file);
      try
      {
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(crs, link, newFileDest.getName(), is,
                                                                                           IDocumentManager.DuplicateFileHandling.Replace, groupAttempt.getId());
      }
      finally
      {
        // The source stream is closed even when createFile fails.
        IOUtil.silentClose(is);
      }

      GroupAttemptFile af = new GroupAttemptFile();
      af.setGroupAttemptId(groupAttempt.getId());
      af.setFileType(attemptFileType);
      af.setLinkName(linkName);
      af.setName(fileName);
      af.setSize(file.length());
      GroupAttemptFileDAO.get().persist(af);
      return af;
    }
    catch(FileSystemException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
    catch(FileNotFoundException e)
    {
      return null;
    }
  }

  /**
   * The directory is chosen by course id, group attempt id and file type, so each file type has
   * its own folder per attempt.
   */
  private File getAttemptDirectory(GroupAttempt gAttempt, Content content, AttemptFileType attemptFileType) throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    return gMgr.getAttemptDirectory(content.getCourseId(), gAttempt.getId(), attemptFileType);
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFilesByFileType(Id groupAttemptId, AttemptFileType attemptFileType) throws PersistenceRuntimeException
  {
    List<GroupAttemptFile> attemptFiles;

    // A non-PkId id returns an empty list without a query, as in loadGroupAttemptFiles.
    if(groupAttemptId instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptIdAndFileType(groupAttemptId, attemptFileType);
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }

    return attemptFiles;
  }

  @Override
  public List<GroupAttemptFile> loadGroupAttemptFilesByFileTypeAndFileName(Id groupAttemptId, AttemptFileType attemptFileType, String fileName)
  {
    List<GroupAttemptFile> attemptFiles;

    // Same PkId guard; the DAO also filters by file name.
    if(groupAttemptId instanceof PkId)
    {
      attemptFiles = GroupAttemptFileDAO.get().loadByAttemptIdFileTypeAndFileName(groupAttemptId, attemptFileType, fileName);
    }
    else
    {
      attemptFiles = new ArrayList<GroupAttemptFile>();
    }

    return attemptFiles;
  }

  /**
   * The directory comes from the file row's own group attempt id; groupAttempt only supplies the
   * content. The encoded file name is tried first, then the raw name. A file found on disk keeps
   * the row's name for display; otherwise the document manager is queried.
   */
  @Override
  public BbFile getGroupAttemptFileFileRef(GroupAttempt groupAttempt, GroupAttemptFile af) throws PersistenceException, FileSystemException
  {
    final Content content = ContentDbLoader.Default.getInstance().loadById(groupAttempt.getGroupAssignment().getContentId());

    final GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    final File dir = gMgr.getAttemptDirectory(content.getCourseId(), af.getGroupAttemptId(), af.getFileType());

    // Check for the encoded file name, then the original one
    String name = af.getName();
    File file = new File(dir, FileUtil.encodeFileName(name));

    if(!file.exists())
    {
      file = new File(dir, name);
    }

    if(FileUtil.exists(file))
    {
      return new BbFile(file, af.getName());
    }
    else
    {
      // The document manager lookup always uses the raw name, whichever disk candidate was checked
      // above.
      file = new File(dir, name);
      Course crs = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
      String location = LocationUtil.getRelativeLink(crs.getCourseId(), file);
      ResourceFile rFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(crs, location);
      return new BbFile(rFile.getLocation());
    }
  }

  /**
   * Deletes the row first, then the stored copy resolved from the row object still in memory.
   */
  private void removeGroupAttemptFile(GroupAttempt groupAttempt, GroupAttemptFile af) throws PersistenceException, FileSystemException
  {
    GroupAttemptFileDAO.get().deleteById(af.getId());
    BbFile fileToDelete = getGroupAttemptFileFileRef(groupAttempt, af);
    fileToDelete.delete();
   }

  @Override
  public void removeGroupAttemptFile(GroupAttempt groupAttempt, Id removeId)
  {
    try
    {
      // A KeyNotFoundException means the row is already gone, so the call becomes a no-op; any
      // other failure becomes RuntimeException.
      GroupAttemptFile af = GroupAttemptFileDAO.get().loadById(removeId);
      removeGroupAttemptFile(groupAttempt, af);
    }
    catch(KeyNotFoundException e)
    {
      // Ignore, file already removed
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false and creates nothing while the group assignment has an attempt in progress.
   * Otherwise it adds a new attempt with no user attached.
   */
  @Override
  public boolean addBonusAttempt(Id groupAssignmentId)
  {
    if(GroupAssignmentDAO.get().hasAttemptInProgress(groupAssignmentId))
    {
      return false;
    }
    GroupAssignment gas = GroupAssignmentDAO.get().loadById(groupAssignmentId);
    Id groupId = gas.getGroupId();
    Id gradableItemId = GradableItemDAO.get().getIdFromGroupAssignmentId(groupAssignmentId);
    GroupAttemptManagerFactory.getInstance().createGroupAttempt(groupId, gradableItemId, groupAssignmentId, null);
    return true;
  }

  @Override
  public GroupAttempt getOrCreateLatestGroupAttempt(Id groupId, Id assignmentId, Id userId)
  {
    // The last element of the DAO's list is taken as the latest attempt.
    List<GroupAttempt> attempts = getGroupAttempts(groupId, assignmentId);

    if(attempts.size() > 0)
    {
      return attempts.get(attempts.size() - 1);
    }

    // With no attempts, a new one is created; its gradable item is derived from the assignment
    // content.
    return createGroupAttempt(groupId, assignmentId, userId);
  }

  @Override
  public GroupAttempt getLatestGroupAttemptTaken(Id groupId, Id assignmentId)
  {
    List<GroupAttempt> attempts = getGroupAttempts(groupId, assignmentId);

    if(attempts.size() > 0)
    {
      return attempts.get(attempts.size() - 1);
    }

    return null;
  }

  @Override
  public GroupAttempt getLatestGroupAttemptSubmitted(Id groupId, Id assignmentId)
  {
    // Passing true here, unlike getGroupAttempts, changes which attempts the DAO returns; the last
    // one is taken as the latest.
    List<GroupAttempt> attempts = GroupAttemptDAO.get().loadByContentAndGroup(assignmentId, groupId, true);

    if(attempts.size() > 0)
    {
      return attempts.get(attempts.size() - 1);
    }

    return null;
  }

  @Override
  public boolean isAllGroupAttemptsSubmitted(Id groupAssignmentId)
  {
    // True when no unsubmitted attempts exist, including when the assignment has no attempts at
    // all.
    final List<GroupAttempt> attempts = GroupAttemptDAO.get().loadUnsubmittedAttempts(groupAssignmentId);

    return attempts.isEmpty();
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id assignmentId, Id userId)
  {
    // A null gradable item id makes createGroupAttempt derive it from the content id.
    return createGroupAttempt(groupId, null, assignmentId, userId);
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId)
  {
    // No assignment id means no group assignment is looked up and a null one is passed on.
    return createGroupAttempt(groupId, gradableItemId, null, null);
  }

  @Override
  public void saveGroupAttemptReceipt(GroupAttempt groupAttempt) throws KeyNotFoundException, PersistenceRuntimeException, PersistenceException
  {
    AttemptDAO.get().persistGroupAttemptReceipt(groupAttempt);
  }

  @Override
  public void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentAttemptSubmission(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleDraftNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentDraftSaved(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    // An event is registered only when all three values are present and at least one individual
    // attempt exists.
    if(gradeItem != null && groupAttempt != null && individualAttempts != null && individualAttempts.size() > 0)
    {
      GradeEventManager.Factory.getInstance().registerGroupAttemptCleared(gradeItem, groupAttempt, individualAttempts);
    }
  }

  @Override
  public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt)
  {
    if(groupAttempt != null)
    {
      // A null attempt is ignored without an event.
      GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged(groupAttempt);
    }
  }

  @Override
  public void removeGroupAttemptAndGrades(GroupAttempt groupAttempt)
  {
    // For an Ultra course, files referenced by the student submission BBML are removed with a null
    // new BBML, which also deletes every file row of the attempt; other courses use
    // clearGroupAttemptFiles. Grades and the attempt row are then deleted in the same order as the
    // id-based variant. The context must have a course.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      boolean isCourseUltraDecided = (ctx.getCourse().getUltraStatus().isUltra());
      if(isCourseUltraDecided)
      {
        removeUnreferencedGroupAttemptFiles(groupAttempt.getStudentSubmission().getFormattedText(), null, ctx.getCourse(), groupAttempt.getId());
      }
      else
      {
        clearGroupAttemptFiles(groupAttempt);
      }

      // First, delete grades for all the individuals, then delete the group attempt
      AttemptDAO.get().deleteByGroupAttemptId(groupAttempt.getId(), true);
      GroupAttemptDAO.get().deleteById(groupAttempt.getId());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private void removeUltraGroupAttemptFiles(List<Id> removeGroupAttemptFileIds) throws Exception
  {
    // Only rows are deleted here; the stored files were already handled by the document manager.
    if(CollectionUtils.notEmpty(removeGroupAttemptFileIds))
    {
      for(Id groupAttemptFileId : removeGroupAttemptFileIds)
      {
        GroupAttemptFileDAO.get().deleteById(groupAttemptFileId);
      }
    }
  }

  /**
   * Retrieves all the previous group attempt files associated with the attempt.
   *
   * @param groupAttemptId The group attempt id.
   * @return The previous group attempt files.
   */
  private Map<String, GroupAttemptFile> getGroupAttemptFiles( Id groupAttemptId )
  {
    // Returns null, not an empty map, when the attempt has no files. Files without a UUID are left
    // out, and for a duplicate UUID the later file wins.
    List<GroupAttemptFile> groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttemptId);
    Map<String, GroupAttemptFile> _lookupGroupAttempt = null;
    if(CollectionUtils.notEmpty(groupAttemptFiles))
    {
      _lookupGroupAttempt = new HashMap<String, GroupAttemptFile>();
      for(GroupAttemptFile groupAttemptFile : groupAttemptFiles)
      {
        if(StringUtil.notEmpty(groupAttemptFile.getBbUuid()))
        {
          _lookupGroupAttempt.put(groupAttemptFile.getBbUuid(), groupAttemptFile);
        }
      }
    }
    return _lookupGroupAttempt;
  }

  /**
   * Gets a list of group attempts files to be deleted based on the previous parameters and the
   * filtered files from {@link BbMLFilePart}.
   *
   * @param groupAttemptId The group attempt ID
   * @param bbmlFileParts A list of the deleted BlackboardML file links.
   * @return A list of group attempt files to be deleted.
   */
  private List<Id> getGroupAttemptFileIdsToDelete( Id groupAttemptId, final List<BbMLFilePart> bbmlFileParts )
  {
    // The lookup is built lazily, at most once, and only when a part with a non-empty UUID
    // appears.
    Map<String, GroupAttemptFile> groupAttemptFileLookup = null;
    List<Id> groupAttempFileIds = new ArrayList<Id>();
    if(CollectionUtils.notEmpty(bbmlFileParts))
    {
      for(BbMLFilePart groupAttemptFilePart : bbmlFileParts)
      {
        if(groupAttemptFilePart != null && groupAttemptFilePart.getBbFileUuid() != null && StringUtil.notEmpty(groupAttemptFilePart.getBbFileUuid().getRawText()))
        {
          if(groupAttemptFileLookup == null)
          {
            groupAttemptFileLookup = getGroupAttemptFiles(groupAttemptId);
          }

          String bbUuid = groupAttemptFilePart.getBbFileUuid().getRawText();
          // A null lookup means the attempt has no files with a UUID, so no ids are collected.
          if(StringUtil.notEmpty(bbUuid) && groupAttemptFileLookup != null)
          {
            GroupAttemptFile groupAttemptFile = groupAttemptFileLookup.get(bbUuid);
            if(groupAttemptFile != null)
            {
              groupAttempFileIds.add(groupAttemptFile.getId());
            }
          }
        }
      }
    }
    return groupAttempFileIds;
  }

  @Override
  public void removeUnreferencedGroupAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId) throws Exception
  {
    // The document manager removes private files referenced in oldBbml but not in newBbml and
    // returns their parts; the matching rows are deleted next. When newBbml is null, all remaining
    // rows of the attempt are deleted as well.
    List<BbMLFilePart> removeBbmlFileParts = ContentSystemServiceExFactory.getInstance()
        .getPrivateDocumentManager().removeUnreferencedPrivateFilesInBbML(oldBbml, newBbml, course);
    List<Id> removeGroupAttemptFileIds = getGroupAttemptFileIdsToDelete(attemptId, removeBbmlFileParts);
    removeUltraGroupAttemptFiles(removeGroupAttemptFileIds);
    if(newBbml == null)
    {
      List<GroupAttemptFile> groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(attemptId);
      groupAttemptFiles.forEach(groupAttemptFile -> GroupAttemptFileDAO.get().deleteById(groupAttemptFile.getId()));
    }
  }
}
