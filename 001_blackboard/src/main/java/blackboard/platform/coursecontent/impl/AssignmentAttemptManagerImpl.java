/*
 * Implements the assignment attempt operations: reading grade details and submitted attempts,
 * saving student submissions and instructor grades, and managing the files attached to attempts.
 * Submissions and grades go through the gradebook attempt manager and the attempt DAOs. Attached
 * files are written to the course's private document store and recorded as AttemptFile rows.
 * Reading a file tries the local attempt directory first and falls back to private storage, and
 * removal deletes the row and then the file from whichever place holds it. Ultra courses remove
 * attachments through the attempt's resource-link parents, and embedded files dropped from BbML
 * are matched to attempt files by their BbUuid.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.AttemptFile.FileType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.gradebook.impl.AttemptFileAttachmentCallback;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.AnnotationExtensionService;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.BadSubmissionException;
import blackboard.platform.coursecontent.UploadAttemptFileDetails;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.file.attachment.ParentOfResourcelink;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.plugin.assignment.api.AssignmentManager;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.FormattedTextUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The only instance state is the annotation service resolved once in the constructor; every other
 * method works through factories, DAOs and its arguments.
 */
public class AssignmentAttemptManagerImpl implements AssignmentAttemptManager
{

  public static final String ASSIGNMENT_NOTIFICATION_SOURCE_TYPE = "AS";

  /**
   * Null when the extension lookup finds no implementation or more than one, in which case
   * uploadToAnnotationProvider skips the upload.
   */
  private AnnotationExtensionService _annotationExtensionService;

  public AssignmentAttemptManagerImpl()
  {
    // The extension lookup runs once per instance, so implementations registered later are not
    // seen by an existing manager.
    _annotationExtensionService = initAnnotationService();
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getGradeDetail(AttemptDetail)
   *
   */
  @Override
  public GradeDetail getGradeDetail(AttemptDetail attempt)
      throws KeyNotFoundException, PersistenceException
  {
    // The grade manager is fetched without a security check, and its BbSecurityException is
    // wrapped so callers only have to handle persistence errors.
    try
    {
      return GradebookManagerFactory.getGradeManagerWithoutSecurityCheck()
          .getGradeDetailForAttempt(attempt.getId());
    }
    catch (BbSecurityException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getGradeDetail(SubmissionAttempt,
   *      Id)
   */
  @Override
  public GradeDetail getGradeDetail(SubmissionAttempt submissionAttempt, Id userId)
      throws KeyNotFoundException, PersistenceException
  {
    // Stays null when the attempt is neither an AttemptDetail nor a GroupAttempt, or when no
    // submitter of the group attempt has the given user id.
    GradeDetail gradeDetail = null;
    if (submissionAttempt instanceof AttemptDetail)
    {
      AttemptDetail attempt = (AttemptDetail) submissionAttempt;
      gradeDetail = getGradeDetail(attempt);
    }
    else if (submissionAttempt instanceof GroupAttempt)
    {
      GroupAttempt groupAttempt = (GroupAttempt) submissionAttempt;
      // For a group attempt the grade detail is found by gradable item and user, not by attempt
      // id, and only after confirming that the user is one of the submitters.
      Collection<GroupAttempt.Submitter> submitters = GroupAttemptDAO.get()
          .getSubmitters(groupAttempt.getId());
      for (GroupAttempt.Submitter submitter : submitters)
      {
        // The loop does not stop at the first match; every matching submitter repeats the same
        // lookup and the last result is kept.
        if (submitter.getUserId().equals(userId))
        {
          gradeDetail = GradeDetailDAO.get()
              .getGradeDetailByItemAndUserId(groupAttempt.getGradableItemId(), userId);
        }
      }
    }
    return gradeDetail;
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getLatestSubmittedAttemptByGradeDetail(GradeDetail)
   */
  @Override
  public AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gradeDetail)
  {
    // Takes the head of the list, which is the last submitted attempt in the grade detail's own
    // order. For attempts [A COMPLETED, B IN_PROGRESS, C NEEDS_GRADING] the list is [C, A], so C
    // is returned. Null when nothing qualifies.
    List<AttemptDetail> all = getAllSubmittedAttemptsByGradeDetail(gradeDetail);
    if (all.size() > 0)
      return all.get(0);
    else
      return null;
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getAllSubmittedAttemptsByGradeDetail(GradeDetail)
   */
  @Override
  public List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gradeDetail)
  {
    List<AttemptDetail> attemptListToReturn = new ArrayList<AttemptDetail>();
    List<AttemptDetail> attemptList = gradeDetail.getAttempts();
    // Walking backwards returns the attempts in the reverse of gradeDetail.getAttempts() order,
    // which getLatestSubmittedAttemptByGradeDetail relies on when it reads index 0.
    for (int i = attemptList.size() - 1; i >= 0; i--)
    {
      AttemptDetail attempt = attemptList.get(i);
      AttemptStatus status = attempt.getStatus();
      // Only COMPLETED and NEEDS_GRADING count as submitted; IN_PROGRESS drafts and any other
      // status are left out.
      if ((status == AttemptStatus.COMPLETED) || (status == AttemptStatus.NEEDS_GRADING))
      {
        attemptListToReturn.add(attempt);
      }
    }
    return attemptListToReturn;
  }

  /**
   * Turns an attempt directory into a path relative to the course web root with forward slashes.
   * For example, a course root "/r/c1" and a directory "/r/c1/gb\a1" give "/gb/a1".
   */
  private String getWebAttemptRoot(String atmptRootStr, Course c) throws Exception
  {
    String crsRootStr = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE)
        .getWebRootDirectory(c.getId());
    // StringUtil.replace removes every occurrence of the course root string, not just a leading
    // prefix.
    atmptRootStr = StringUtil.replace(atmptRootStr, crsRootStr, "");
    return StringUtil.replace(atmptRootStr, "\\", "/");
  }

  /**
   * Returns the user's last stored attempt for the item. With no attempts, it returns a new,
   * unsaved AttemptDetail that carries only the grade id.
   */
  @Override
  public AttemptDetail getAttemptDetailByUserId(Id userId, Id gradableItemId, Content content)
  {
    Id courseId = content.getCourseId();
    CourseMembership cm = null;
    try
    {
      // A load failure is logged and rethrown as an unchecked exception, so callers cannot recover
      // a PersistenceException here.
      cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
    }
    catch (PersistenceException k)
    {
      String msg = "User " + userId.toExternalString() + " is not enrolled in "
          + courseId.toExternalString();
      LogServiceFactory.getInstance().logError(msg, k);
      throw new RuntimeException(msg);
    }

    // Attempts and grades are keyed by the course membership id, not by the user id.
    Id courseUserId = cm.getId();

    List<AttemptDetail> attemptList = GradebookManagerFactory
        .getAttemptManagerWithoutSecurityCheck().getAttempts(gradableItemId, courseUserId);
    // The last element of the manager's list is taken as the current attempt.
    if (attemptList.size() >= 1)
    {
      return attemptList.get(attemptList.size() - 1);
    }
    else
    {
      // getOrCreateGradeId can create the grade record, so this branch may write even though the
      // attempt it returns is not persisted and has no id.
      Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck()
          .getOrCreateGradeId(courseUserId, gradableItemId);

      AttemptDetail attempt = new AttemptDetail();

      attempt.setGradeId(gradeId);
      return attempt;
    }
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#saveSubmission(AttemptDetail,
   *      String, FormattedText, boolean)
   */
  @Override
  public void saveSubmission(AttemptDetail attempt,
      String studentComments,
      FormattedText encSubmissionText,
      boolean assignmentSubmitted) throws Exception
  {
    // Delegates with no upload details and no portfolio, so only the text fields and the status
    // are saved.
    this.saveSubmission(attempt, studentComments, encSubmissionText, assignmentSubmitted, null,
        null);
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#saveSubmission(AttemptDetail,
   *      String, FormattedText, boolean, List, Id)
   */
  @Override
  public void saveSubmission(AttemptDetail attempt,
      String studentComments,
      FormattedText encSubmissionText,
      boolean assignmentSubmitted,
      List<UploadAttemptFileDetails> uploadAttemptFileDetailsList,
      Id portfolioId) throws Exception
  {
    // Uploaded files and a portfolio are mutually exclusive. Both together are rejected before any
    // field of the attempt is changed.
    if ((uploadAttemptFileDetailsList != null && uploadAttemptFileDetailsList.size() > 0)
        && portfolioId != null)
    {
      throw new BadSubmissionException();
    }

    attempt.setStudentComments(studentComments);
    attempt.setStudentSubmission(encSubmissionText);
    // The attempt date is reset to now on every save, drafts included.
    attempt.setAttemptDate(Calendar.getInstance());

    //@todo: do we have to set this attempt status. it should be set by default in the tool.
    //This is used to differentiate second save of the attempt happening when instructor as student clicks submit.
    attempt.setStatus(AttemptStatus.IN_PROGRESS);
    // The attempt is persisted as IN_PROGRESS before the steps below, which use attempt.getId() to
    // update the date and attach files.
    GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().persistAttemptInProgress(
        attempt);

    //update attemptdate
    AttemptDAO.get().updateAttemptDate(attempt.getId());

    if (null != uploadAttemptFileDetailsList)
    {
      // Passing true means only STUDENT file types are stored; instructor types in the list are
      // logged and skipped.
      saveOrUpdateAttachedfiles(uploadAttemptFileDetailsList, attempt, true);
    }

    if (null != portfolioId)
    {
      // The portfolio is handed to the assignment plugin only after the attempt has been
      // persisted.
      AssignmentManager.Factory.getInstance().handlePortfolioSubmission(attempt, portfolioId);
    }


      // A final submission clears the grade string and moves the status from IN_PROGRESS to
      // NEEDS_GRADING, writing a history entry tagged "submit". A draft keeps the IN_PROGRESS
      // status set above.
      if (assignmentSubmitted) {
        attempt.setGrade("");  
    	  //mark the submission as needing grading
    	  attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    	  {
    		AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "submit", 
    				false, false, false, null, null, false, false );
    	  }
    }

    // The receipt is persisted only for final submissions, after the NEEDS_GRADING persist.
    if (assignmentSubmitted)
    {
      //persist the receipt
      AttemptDAO.get().persistAttemptReceipt(attempt);
    }
  }

  /**
   * Applies each upload detail to the attempt as a removal, an addition or a replacement.
   * isStudent decides which file types are accepted.
   */
  private void saveOrUpdateAttachedfiles(List<UploadAttemptFileDetails> uploadAttemptFileDetailsList,
      AttemptDetail attempt, boolean isStudent) throws Exception
  {
    if (uploadAttemptFileDetailsList.size() > 0)
    {
      for (UploadAttemptFileDetails uploadAttemptFileDetails : uploadAttemptFileDetailsList)
      {
        try
        {
          //don't save if attacher type doesn't match filetype.
          if (isStudent && uploadAttemptFileDetails.getFileType() == FileType.STUDENT
              || !isStudent
                  && (uploadAttemptFileDetails.getFileType() == FileType.INSTRUCTOR_COMMENTS
                      || uploadAttemptFileDetails.getFileType() == FileType.INSTRUCTOR_NOTES))
          {
            // A valid removal id takes priority. When it is set, the add and update choices for
            // that entry are ignored.
            if (Id.isValidPkId(uploadAttemptFileDetails.getRemoveFileId()))
            {
              removeAttemptFile(uploadAttemptFileDetails.getRemoveFileId(),
                  uploadAttemptFileDetails.getCourseId());
            }
            else
            {
              // if user didn't intent to replace file then add
              if (uploadAttemptFileDetails.isAddFile())
              {
                // New files are stored under the attempt's id. Otherwise the existing AttemptFile
                // carried by the detail is overwritten in place.
                addAttemptFile(uploadAttemptFileDetails.getCourseId(),
                    attempt.getId(),
                    uploadAttemptFileDetails.getFile(),
                    uploadAttemptFileDetails.getFilename(),
                    uploadAttemptFileDetails.getLinkName(),
                    uploadAttemptFileDetails.getFileType());
              }
              else
              {
                //update the existing file
                updateAttemptFile(uploadAttemptFileDetails.getCourseId(), uploadAttemptFileDetails
                    .getFile(), uploadAttemptFileDetails.getFilename(), uploadAttemptFileDetails
                    .getLinkName(), uploadAttemptFileDetails.getFileType(),
                    uploadAttemptFileDetails.getExistingFile());
              }
            }
          }
          else
          {
            // A type mismatch is only logged. No exception is thrown and the loop moves on to the
            // next entry.
            LogServiceFactory.getInstance()
                .logError("incorrect type of file was attempted to be attached");
          }

        }
        finally
        {
          // Runs whether the entry was stored, rejected or threw, and deletes the whole folder
          // that contains the local upload, not only the file.
          if (uploadAttemptFileDetails.shouldManuallyDeleteLocalFileWhenDone())
          {
            FileUtilEx.deleteFolderContainingFile(uploadAttemptFileDetails.getFile());
          }
        }
      }
    }
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#saveGrade(GradableItem,
   *      AttemptDetail, String, FormattedText, FormattedText, FilePickerResults, Id,
   *      boolean, Id, HttpServletRequest)
   */
  @Override
  public long saveGrade(GradableItem gradableItem,
      AttemptDetail attempt,
      String strGrade,
      FormattedText instrComments,
      FormattedText instrNotes,
      FilePickerResults files,
      Id removedFileId,
      boolean gradeSubmission,
      Id courseUserId,
      HttpServletRequest request)
      throws Exception
  {
    // Delegates with a null upload list, so no attached-file changes are made.
    return saveGrade(gradableItem, attempt, strGrade, instrComments, instrNotes, files,
        removedFileId, gradeSubmission, courseUserId, request, null);
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#saveGrade(GradableItem,
   *      AttemptDetail, String, FormattedText, FormattedText, FilePickerResults, Id, boolean, Id,
   *      HttpServletRequest, List)
   */
  @Override
  public long saveGrade(GradableItem gradableItem,
      AttemptDetail newAttempt,
      String strGrade,
      FormattedText instrComments,
      FormattedText instrNotes,
      FilePickerResults files,
      Id removedFileId,
      boolean gradeSubmission,
      Id courseUserId,
      HttpServletRequest request,
      List<UploadAttemptFileDetails> uploadAttemptFileDetailsList)
      throws Exception
  {
    // This is the security-checked attempt manager, unlike the manager used by the submission and
    // lookup methods.
    AttemptManager attemptMngr = GradebookManagerFactory.getAttemptManager();
    AttemptDetail attempt;

    try
    {
      // The stored copy is used only in the feedback-only branch, to tell whether notes or
      // feedback changed.
      attempt = AttemptDAO.get().loadById(newAttempt.getId());
    }
    catch (KeyNotFoundException knfe)
    {
      // This may occur if there are no prior attempts; AttemptManager call returns validated DTO reflecting
      //   grade ID
      attempt = attemptMngr.prepareNewAttempt(gradableItem.getId(), courseUserId);
      // A freshly prepared attempt keeps the attempted date supplied by the caller, when one is
      // given.
      if (null != newAttempt.getAttemptedDate())
      {
        attempt.setAttemptedDate(newAttempt.getAttemptedDate());
      }
    }

    boolean attemptCleared = false;
    // NO GRADE EXISTS OR GRADE CLEARED VIA STATING OPTION "Not Attempted"
    //  - reset grade form state based on if grading in progress or signed off
    if (strGrade.trim().equals("") || strGrade.trim().equals("!") || !gradeSubmission)
    {
      // Only an exactly empty string marks the attempt as cleared. "  " trims to blank and gives
      // NEEDS_GRADING, but it is not treated as cleared, so its rubric evaluation is kept.
      if (strGrade.equals(""))
      {
        attemptCleared = true;
      }

      newAttempt.setStatus(AttemptStatus.NEEDS_GRADING);
    }
    else
    {
      newAttempt.setStatus(AttemptStatus.COMPLETED);
    }

    // Feedback is always marked public below, whichever branch saves it.
    newAttempt.setFeedBackToUser(instrComments);

    // Currently publish the feedback by default.
    newAttempt.setPublicFeedbackToUser(true);

    //set instructor notes
    newAttempt.setInstructorNotes(instrNotes);


    if (null != uploadAttemptFileDetailsList)
    {
      // Passing false means only INSTRUCTOR_COMMENTS and INSTRUCTOR_NOTES files are stored.
      saveOrUpdateAttachedfiles(uploadAttemptFileDetailsList, newAttempt, false);
    }

    // To differentiate between updating grades and comments when trying changing notes only
    if (GradebookEntitlement.EnterItemGrades.isEntitled())
    {
      // When the input cannot be turned into a score (null), the grade and score on newAttempt are
      // left as they were, but updateAttemptGrade still runs with the new status and comments.
      BigDecimal scoreBD = gradableItem.getScoreFromUserInput(strGrade, true);
      if (scoreBD != null)
      {
        newAttempt.setGrade(strGrade);
        newAttempt.setScore(scoreBD);
      }

      CoreGradedRubricRequest coreGradedRubricRequest = null;
      // Clearing the grade deletes the rubric evaluation tied to the attempt. A failure is logged
      // and does not stop the grade update.
      if (attemptCleared)
      {
        try
        {
          RubricExtractionHelper.Factory.getInstance()
              .deleteBaseAssociationEntityByEntityObjectId(newAttempt.getId());
        }
        catch (PersistenceException e)
        {
          LogServiceFactory.getInstance().logError("Failed to delete rubric evaluation", e);
        }
      }
      else
      {
        RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory
            .getInstance();
        // Rubric values are read from the request using the attempt's external id as the parameter
        // prefix.
        coreGradedRubricRequest = rubricExtractionHelper.createGradedRubricRequestWithPrefix(
            request, newAttempt.getId().toExternalString());
      }

      // Users with both entitlements always take this branch, so it saves the grade, the comments
      // and the rubric together.
      return attemptMngr.updateAttemptGrade(newAttempt, courseUserId, gradableItem.getId(),
          coreGradedRubricRequest);
    }
    else if (GradebookEntitlement.EnterGradingFeedback.isEntitled())
    {
      // For an attempt with no id both flags stay true, so the manager treats notes and feedback
      // as changed.
      boolean instructorNotesChanged = true;
      boolean studentFeedbackChanged = true;
      if (newAttempt.getId() != null)
      {
        // Do this comparison before saving because the underlying object may
        // get updated
        instructorNotesChanged = FormattedTextUtil.notEqual(newAttempt.getInstructorNotes(),
            attempt.getInstructorNotes());
        studentFeedbackChanged = FormattedTextUtil.notEqual(newAttempt.getFeedBackToUser(),
            attempt.getFeedBackToUser());
      }
      // Feedback-only users reach this branch; the grade and score are never written.
      return attemptMngr.setComments(newAttempt, instrComments, instrNotes, studentFeedbackChanged,
          instructorNotesChanged);
    }

    // Reached only when the user has neither the grade-entry nor the feedback entitlement.
    throw new BbSecurityException("User is not entitled to enter grades or enter feedback.");
  }

  @Override
  public void updateAttemptFile(Id courseId,
      File file,
      String fileName,
      String linkName,
      FileType fileType,
      AttemptFile af) throws Exception
  {
    // Replaces the stored content of an existing attempt file and then offers the new resource to
    // the annotation provider under the same file id.
    ResourceFile resourceFile = uploadAttemptFileInternal(courseId, file, fileName, af);
    uploadToAnnotationProvider(resourceFile, af.getId());
  }

  private ResourceFile uploadAttemptFileInternal(Id courseId,
      File file,
      String fileName,
      AttemptFile af) throws Exception
  {
    Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);

    // The target directory is derived from the AttemptFile's attempt id and file type, so
    // replacing a file keeps it in the same folder.
    String dir = getWebAttemptDir(courseId, af);

    FileInputStream is = new FileInputStream(file);
    ResourceFile resourceFile = null;
    try
    {
      // Replace overwrites a same-named file in the attempt folder, and the attempt id is passed
      // along with the content.
      resourceFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
          .createFile(crs, getWebAttemptRoot(dir, crs), fileName, is,
              IDocumentManager.DuplicateFileHandling.Replace, af.getAttemptId());
    }
    finally
    {
      // The input stream is closed whether or not createFile succeeds.
      IOUtil.silentClose(is);
    }

    // The record is renamed to the uploaded name, so the old name is no longer referenced by the
    // row.
    af.setName(fileName);

    // The row is persisted only after the store write succeeded. If the write throws, the record
    // is left unchanged.
    AttemptFileDbPersister.Default.getInstance().persist(af);
    return resourceFile;
  }

  private void uploadToAnnotationProvider(ResourceFile resourceFile, Id afId)
  {
    // With no single annotation implementation, uploads are skipped.
    if (null != _annotationExtensionService)
    {
      _annotationExtensionService.uploadAnnotationFile(resourceFile, afId);
    }
  }


  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#addAttemptFile(Id, Id, File,
   * String, String, FileType)
   * @throws FileSystemException
   * @throws IOException
   * @throws ValidationException
   */
  @Override
  public AttemptFile addAttemptFile(Id courseId,
      Id attemptId,
      File file,
      String fileName,
      String linkName,
      FileType fileType)
      throws PersistenceException,
      FileSystemException,
      IOException,
      ValidationException
  {
    // Wraps the local file in a BbFile named after the upload name and uses the BbFile overload.
    return addAttemptFile(courseId, attemptId, new BbFile(file, fileName), fileName, linkName,
        fileType);
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#addAttemptFile(Id, Id, BbFile,
   *      String, String, FileType)
   * @throws FileSystemException
   * @throws IOException
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public AttemptFile addAttemptFile(Id courseId,
      Id attemptId,
      BbFile bbFile,
      String fileName,
      String linkName,
      FileType fileType)
      throws PersistenceException,
      FileSystemException,
      IOException,
      ValidationException
  {
    // The record is built before any I/O. Its id is assigned only when persist succeeds below.
    InputStream fileContents = bbFile.getContents();
    AttemptFile af = new AttemptFile();
    af.setAttemptId(attemptId);
    af.setFileType(fileType);
    af.setLinkName(linkName);
    af.setName(fileName);

    try
    {
      Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);

      String dir = getWebAttemptDir(courseId, af);

      ResourceFile resourceFile = null;
      try
      {

        resourceFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
            .createFile(crs, getWebAttemptRoot(dir, crs), fileName, fileContents,
                IDocumentManager.DuplicateFileHandling.Replace, attemptId);

        // The stored size comes from the content system's resource, not from the local file.
        af.setSize(resourceFile.getFileSize());
        AttemptFileDbPersister.Default.getInstance().persist(af);
      }
      finally
      {
        IOUtil.silentClose(fileContents);
      }
    }
    catch (Exception exc)
    {
      // Any failure while loading the course, writing or persisting surfaces as a
      // PersistenceException, whatever its original type.
      throw new PersistenceException("Could not write to private store", exc);
    }

    return af;
  }

  @Override
  public List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, FileType fileType)
      throws PersistenceException
  {
    List<AttemptFile> attemptFiles;
    // Only PkId ids are queried. Any other Id yields an empty list without touching the database.
    if (attemptId instanceof PkId)
    {
      attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptIdAndFileType(attemptId,
          fileType);
    }
    else
    {
      attemptFiles = new ArrayList<AttemptFile>();
    }

    return attemptFiles;
  }

  @Override
  public String getAttemptFileUrl(Course course, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr =
        (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            GradableItem.DATA_TYPE);
    // The name is appended as stored, without the encoding that getAttemptFileFileRef applies.
    return gMgr.getWebAttemptDirectory(course.getId(), af.getAttemptId(), af.getFileType())
        + af.getName();
  }

  /**
   * Loads the attempt file from private storage. getAttemptFileRef in this manager only uses it
   * when the file is not found on the local file system.
   */
  @Override
  public ResourceFile getAttemptFileResourceRef(Id courseId, AttemptFile af)
      throws PersistenceException, FileSystemException
  {
    // Builds the path from the raw stored name and converts it to a course-relative link, which is
    // the location the private document manager loads.
    File dir = getAttemptDir(courseId, af);
    File file = new File(dir, af.getName());

    Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
    String location = LocationUtil.getRelativeLink(crs.getCourseId(), file);
    ResourceFile rFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .loadFile(crs, location);

    return rFile;
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptFileRef(Id,
   *      AttemptFile)
   */
  @Override
  public BbFile getAttemptFileRef(Id courseId, AttemptFile af)
      throws PersistenceException, FileSystemException
  {
    // The local lookup uses the encoded file name. When no such file exists, the private-storage
    // resource location is used instead.
    File file = getAttemptFileFileRef(courseId, af);

    // If the file exists on the file system, return it
    //  otherwise attempt to read the file from the content system
    if (FileUtil.exists(file))
    {
      return new BbFile(file, af.getName());
    }
    else
    {
      return new BbFile(getAttemptFileResourceRef(courseId, af).getLocation());
    }
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#getAttemptFileFileRef(Id,
   *      AttemptFile)
   */
  @Override
  public File getAttemptFileFileRef(Id courseId, AttemptFile af)
      throws PersistenceException, FileSystemException
  {
    File dir = getAttemptDir(courseId, af);

    // The stored name is encoded before building the local path, so the path can differ from the
    // name shown to users.
    String name = af.getName();

    // Handle any invalid characters in the file name before looking for the file.
    return new File(dir, FileUtil.encodeFileName(name));
  }

  /**
   * Local attempt folder for the file's attempt and file type.
   */
  private File getAttemptDir(Id courseId, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr =
        (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            GradableItem.DATA_TYPE);

    File dir = gMgr.getAttemptDirectory(courseId, af.getAttemptId(), af.getFileType());

    return dir;
  }


  /**
   * Web-relative counterpart of getAttemptDir, used as the target folder when writing to private
   * storage.
   */
  private String getWebAttemptDir(Id courseId, AttemptFile af) throws FileSystemException
  {
    GradebookFileManager gMgr =
        (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            GradableItem.DATA_TYPE);

    String dir = gMgr.getWebAttemptDirectory(courseId, af.getAttemptId(), af.getFileType());

    return dir;
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#loadAttemptFiles(Id)
   */
  @Override
  public List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException
  {
    List<AttemptFile> attemptFiles;
    // As in loadAttemptFilesByFileType, ids that are not PkId give an empty list.
    if (attemptId instanceof PkId)
    {
      attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
    }
    else
    {
      attemptFiles = new ArrayList<AttemptFile>();
    }

    return attemptFiles;
  }

  /**
   * Removes the attempt file from the database and from the local file system or private storage.
   */
  private void removeAttemptFile(AttemptFile af, Id courseId) throws Exception
  {
    // The row is deleted first. The file reference below is resolved from the AttemptFile already
    // in memory, so it does not need the row.
    AttemptFileDbPersister.Default.getInstance().deleteById(af.getId());

    BbFile fileToDelete = getAttemptFileRef(courseId, af);

    // A file present on disk is deleted there; otherwise the private-storage copy is removed.
    if (FileUtil.exists(fileToDelete.getFile()))
    {
      removeLocalAttemptFile(fileToDelete);
    }
    else
    {
      removePrivateStorageAttemptFile(fileToDelete);
    }
  }


  /**
   * Removes file from local file system; will not remove folder/directory
   * @param fileToDelete
   */
  private void removeLocalAttemptFile(BbFile fileToDelete)
  {
    FileUtilEx.deleteFile(fileToDelete.getFile());
  }

  private void removePrivateStorageAttemptFile(BbFile file) throws Exception
  {
    // The path is taken from the BbFile built from the private-storage resource location in
    // getAttemptFileRef.
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(file.getPath());
  }


  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#removeAttemptFile(Id,Id)
   */
  @Override
  public void removeAttemptFile(Id removeId, Id courseId) throws Exception
  {
    // A null connection is passed to the loader.
    removeAttemptFile(removeId, courseId, null);
  }

  /**
   * Loads the attempt file by id and removes it from the database and its storage.
   */
  private void removeAttemptFile(Id removeId, Id courseId, Connection con) throws Exception
  {
    // The file record is loaded by id and then removed through the same path as every other
    // removal.
    AttemptFile af = AttemptFileDbLoader.Default.getInstance().loadById(removeId, con);

    removeAttemptFile(af, courseId);
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#removeAttemptFiles(Id,Id)
   */
  @Override
  public void removeAttemptFiles(Id attemptId, Id courseId) throws Exception
  {
    Course course = CourseManagerExFactory.getInstance().getCourse(courseId);
    // Ultra status of the course chooses between attachment cleanup by resource-link parents and
    // per-file removal.
    boolean isCourseUltraDecided = course.getUltraStatus().isUltra();

    if (isCourseUltraDecided)
    {
      // Ultra course - remove the attachments linked to the attempt's resource link parents
      removeStandaloneFileAttachmentsForUltraAttempt(attemptId, courseId);
    }
    else
    {
      // Outside Ultra, only STUDENT files are removed here. Instructor comment and note files
      // remain.
      List<AttemptFile> attemptFiles = loadAttemptFilesByFileType(attemptId, FileType.STUDENT);

      for (AttemptFile attemptFile : attemptFiles)
      {
        removeAttemptFile(attemptFile, courseId);
      }
    }
  }

  /**
   * Removes the standalone file attachments of an attempt in an ultra course
   *
   * @param attemptId
   * @param courseId
   * @throws Exception
   */
  private void removeStandaloneFileAttachmentsForUltraAttempt(Id attemptId, Id courseId)
      throws Exception
  {
    // The attempt is loaded to find the gradebook item whose resource links own the attachments.
    final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);

    final Set<Id> parentIdsOfResourceLinks = ScoreProviderHelper.getInstance()
        .getParentIdsOfResourceLinksForAttempt(attempt.getGradebookItem(), attempt);

    // With no resource-link parents, nothing is deleted.
    if (CollectionUtils.notEmpty(parentIdsOfResourceLinks))
    {
      UltraFileUsageManagerExtension ultraFileUsageManagerExtension =
          UltraFileUsageManagerExtensionFactory.getInstance();

      // Parents are wrapped with false, and the callback is built for the same course and attempt
      // ids.
      ultraFileUsageManagerExtension.deleteAllAttachments(courseId, attemptId,
          ParentOfResourcelink.fromIds(parentIdsOfResourceLinks, false),
          new AttemptFileAttachmentCallback(courseId, attemptId));
    }
  }

  /**
   * @see blackboard.platform.coursecontent.AssignmentAttemptManager#deleteAttempt(Id,Id)
   */
  @Override
  public void deleteAttempt(Id courseId, Id attemptId) throws Exception
  {
    // An invalid id makes this a no-op, so neither the files nor the attempt row are touched.
    if (Id.isValidPkId(attemptId))
    {
      // remove all files from old attempt
      List<AttemptFile> files = loadAttemptFiles(attemptId);

      // Files of every type are removed before the attempt row, so no file row refers to a deleted
      // attempt.
      for (AttemptFile af : files)
      {
        removeAttemptFile(af, courseId);
      }

      AttemptDbPersister.Default.getInstance().deleteById(attemptId);
    }
  }

  @Override
  public void handleAttemptNotification(Content content,
      GradableItem gradableItem,
      AttemptDetail attempt)
  {
    // Notification of a final submission is delegated to the assignment event manager.
    AssignmentEventManager.Factory.getInstance().handleAssignmentAttemptSubmission(content,
        gradableItem, attempt);
  }

  @Override
  public void handleDraftNotification(Content content,
      GradableItem gradableItem,
      AttemptDetail attempt)
  {
    // Draft saves are delegated to a separate event-manager call.
    AssignmentEventManager.Factory.getInstance().handleAssignmentDraftSaved(content, gradableItem,
        attempt);
  }


  /**
   * Returns attempt id associated with effective user. In case of group assignments, effective user might be any of the group members.
   * In that case, this method will return the instance of the attempt associated with that user
   *
   * @param userId
   * @param courseId
   * @param gradableItemId
   * @param submissionAttempt
   * @throws blackboard.persist.PersistenceException
   */
  @Override
  public Id getEffectiveUsersAttemptIdFromSubmissionAttempt(final Id userId,
      final Id courseId,
      final Id gradableItemId,
      SubmissionAttempt submissionAttempt) throws PersistenceException
  {
    Id attemptId = null;
    // For the group attempt itself, the effective user's own member attempt is looked up.
    // Otherwise the attempt's own id is returned.
    if (submissionAttempt.isTheActualGroupAttempt())
    {
      final CourseMembership courseMembership =
          CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
      // Attempts are read by the user's course membership id, so a user not enrolled in the course
      // fails at the membership load above.
      final List<AttemptDetail> attempts =
          GradebookManagerFactory.getInstance().getAttempts(gradableItemId,
              courseMembership.getId());

      for (AttemptDetail attemptDetail : attempts)
      {
        // The loop does not stop at the first match; the last matching member attempt wins, and
        // null is returned when none matches.
        if (attemptDetail.getGroupAttemptId().equals(submissionAttempt.getId()))
        {
          attemptId = attemptDetail.getId();
        }
      }
    }
    else
    {
      attemptId = submissionAttempt.getId();
    }
    return attemptId;
  }


  private void removeUltraAttemptFiles(final List<Id> removeAttemptFileIds) throws Exception
  {
    // Only the AttemptFile rows are deleted here; the stored files themselves are not touched.
    if (CollectionUtils.notEmpty(removeAttemptFileIds))
    {
      for (final Id attemptFileId : removeAttemptFileIds)
      {
        try
        {
          AttemptFileDbPersister.Default.getInstance().deleteById(attemptFileId);
        }
        catch (final KeyNotFoundException e)
        {
          // An id that is already gone is logged at info level, and the remaining ids are still
          // processed.
          LogServiceFactory.getInstance().logInfo("Failed to delete attempt file: " + attemptFileId,
              e);
        }
      }
    }
  }

  private Map<String, AttemptFile> getAttemptFiles(final Id attemptId) throws PersistenceException
  {
    final List<AttemptFile> attemptFiles =
        AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);

    // Returns null, not an empty map, when the attempt has no files. Callers must check for null.
    Map<String, AttemptFile> lookupAttempt = null;
    if (CollectionUtils.notEmpty(attemptFiles))
    {
      lookupAttempt = new HashMap<String, AttemptFile>();
      for (final AttemptFile attemptFile : attemptFiles)
      {
        // Files without a BbUuid cannot be matched and are left out. With duplicate uuids, the
        // later file replaces the earlier one.
        if (StringUtil.notEmpty(attemptFile.getBbUuid()))
        {
          lookupAttempt.put(attemptFile.getBbUuid(), attemptFile);
        }
      }
    }

    return lookupAttempt;
  }


  private List<Id> getAttemptFileIdsToDelete(final Id attemptId,
      final List<BbMLFilePart> bbmlFileParts) throws PersistenceException
  {
    Map<String, AttemptFile> lookupAttempt = null;
    // Every id added is a file of this attempt whose BbUuid appears in the file parts. Parts with
    // no matching file are skipped.
    final List<Id> attempFileIds = new ArrayList<Id>();
    if (CollectionUtils.notEmpty(bbmlFileParts))
    {
      for (final BbMLFilePart attemptFilePart : bbmlFileParts)
      {
        if (attemptFilePart != null && attemptFilePart.getBbFileUuid() != null
            && StringUtil.notEmpty(attemptFilePart.getBbFileUuid().getRawText()))
        {
          // The attempt's files are loaded at most once, and only when a part with a non-empty
          // uuid is found.
          if (lookupAttempt == null)
          {
            // load the attempt files only once a file part needs to be looked up
            lookupAttempt = getAttemptFiles(attemptId);
          }

          final String bbUuid = attemptFilePart.getBbFileUuid().getRawText();
          if (StringUtil.notEmpty(bbUuid) && lookupAttempt != null)
          {
            final AttemptFile attemptFile = lookupAttempt.get(bbUuid);
            if (attemptFile != null)
            {
              attempFileIds.add(attemptFile.getId());
            }
          }

        }
      }
    }

    return attempFileIds;
  }


  @Override
  public boolean removeUnreferencedAttemptFiles(final String oldBbml,
      final String newBbml,
      final Course course,
      final Id attemptId) throws Exception
  {
    boolean removedEmbeddedFiles = false;

    // The private document manager compares the old and new BbML for the course and returns the
    // file parts it removed.
    final List<BbMLFilePart> removeBbmlFileParts =
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
            .removeUnreferencedPrivateFilesInBbML(oldBbml, newBbml, course);

    // Any removed part makes the result true, even if none of them matches an attempt file row.
    if (CollectionUtils.notEmpty(removeBbmlFileParts))
    {
      removedEmbeddedFiles = true;

      final List<Id> removeAttemptFileIds = getAttemptFileIdsToDelete(attemptId, removeBbmlFileParts);

      // Rows for the attempt files matched by BbUuid are deleted after the storage cleanup.
      removeUltraAttemptFiles(removeAttemptFileIds);
    }

    return removedEmbeddedFiles;
  }


  private AnnotationExtensionService initAnnotationService()
  {
    Collection<AnnotationExtensionService> allImpls = ExtensionIFactory
        .getMultiFactory(AnnotationExtensionService.class,
            "blackboard.plugin.annotationviewer.annotationextensionservice", true).getInstances();
    // An implementation is used only when the lookup returns exactly one. Zero or several give
    // null.
    if (CollectionUtils.notEmpty(allImpls) && allImpls.size() == 1)
    {
      return allImpls.iterator().next();
    }
    else
    {
      return null;
    }
  }
}
