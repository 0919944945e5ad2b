/*
 * Declares the operations on assignment attempts: finding grade details and attempts, saving
 * student submissions and instructor grades, storing, loading and removing attempt files, deleting
 * attempts and sending notifications. AssignmentAttemptManagerFactory hands out a single
 * AssignmentAttemptManagerImpl for all of these.
 */
package blackboard.platform.coursecontent;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.AttemptFile.FileType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

/**
 * Manages assignment attempts: submission, grading, files and their lifecycle.
 */
public interface AssignmentAttemptManager
{
  GradeDetail getGradeDetail(AttemptDetail attempt) throws KeyNotFoundException, PersistenceException;

  /**
   * Finds the grade detail from a submission attempt plus a user id, instead of from an
   * AttemptDetail.
   */
  GradeDetail getGradeDetail(SubmissionAttempt submissionAttempt, Id userId) throws KeyNotFoundException, PersistenceException;

  AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gradeDetail);

  List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gradeDetail);

  AttemptDetail getAttemptDetailByUserId(Id userId, Id gradableItemId, Content content);

  void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText, boolean assignmentSubmitted) throws Exception;

  /**
   * Same as the shorter overload, plus a list of upload details and a portfolio id. Both declare
   * Exception, so callers must handle any checked exception.
   */
  void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText, boolean assignmentSubmitted, List<UploadAttemptFileDetails> uploadAttemptFileDetailsList, Id portfolioId) throws Exception;

  /**
   * Takes the HTTP request along with the grade inputs and returns a long. Each call can name only
   * one removed file id.
   */
  long saveGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade, FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId, boolean gradeSubmission, Id courseUserId, HttpServletRequest request) throws Exception;

  /**
   * Same as the overload above, plus a list of upload details.
   */
  long saveGrade(GradableItem gradableItem, AttemptDetail newAttempt, String strGrade, FormattedText instrComments, FormattedText instrNotes, FilePickerResults files, Id removedFileId, boolean gradeSubmission, Id courseUserId, HttpServletRequest request, List<UploadAttemptFileDetails> uploadAttemptFileDetailsList) throws Exception;

  void updateAttemptFile(Id courseId, File file, String fileName, String linkName, FileType fileType, AttemptFile af) throws Exception;

  /**
   * Adds an attempt file from a java.io.File and returns the new AttemptFile. It declares specific
   * checked exceptions rather than Exception.
   */
  AttemptFile addAttemptFile(Id courseId, Id attemptId, File file, String fileName, String linkName, FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException;

  /**
   * Same as the overload above, but the file comes as a BbFile.
   */
  AttemptFile addAttemptFile(Id courseId, Id attemptId, BbFile bbFile, String fileName, String linkName, FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException;

  List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, FileType fileType) throws PersistenceException;

  /**
   * Takes a Course object, while the file-reference methods below take a course id.
   */
  String getAttemptFileUrl(Course course, AttemptFile af) throws FileSystemException;

  /**
   * Gives access to an attempt file as a ResourceFile; the next two methods give the same file as
   * a BbFile or a java.io.File.
   */
  ResourceFile getAttemptFileResourceRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  BbFile getAttemptFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  File getAttemptFileFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException;

  List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException;

  /**
   * Removes one file by its id, while removeAttemptFiles takes an attempt id; both need the course
   * id.
   */
  void removeAttemptFile(Id removeId, Id courseId) throws Exception;

  void removeAttemptFiles(Id attemptId, Id courseId) throws Exception;

  void deleteAttempt(Id courseId, Id attemptId) throws Exception;

  void handleAttemptNotification(Content content, GradableItem gradableItem, AttemptDetail attempt);

  void handleDraftNotification(Content content, GradableItem gradableItem, AttemptDetail attempt);

  Id getEffectiveUsersAttemptIdFromSubmissionAttempt(Id userId, Id courseId, Id gradableItemId, SubmissionAttempt submissionAttempt) throws PersistenceException;

  /**
   * Takes the old and new BBML text, the course and the attempt id, and reports a boolean. It
   * declares Exception.
   */
  boolean removeUnreferencedAttemptFiles(String oldBbml, String newBbml, Course course, Id attemptId) throws Exception;
}
