package blackboard.platform.gradebook2;

import blackboard.base.Metadata;
import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.SimpleGradeInfo;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core interface for doing the tasks required on the data fetching end of the Gradebook, such as getting book
 * data, creating tools/links/menu, etc.
 */
public interface GradebookManagerCore
{
  /**
   * Returns the book data for the given request.
   *
   * @param request parameters defining the book data to get
   * @return the book data
   * @throws GradebookException for persist, load or configuration errors
   */
  @Transaction
  public BookData getBookData(BookDataRequest request) throws GradebookException, BbSecurityException;

  /**
   * Returns the default grading schemas
   *
   * @param courseId the course
   * @return the default grading schemas
   * @throws BbSecurityException if there is no permission
   */
  List<GradingSchema> getGradingSchemas(Id courseId) throws BbSecurityException;

  /**
   * Creates the ancillary B2 menu items used by the gradebook for each course.
   *
   * @return List of Metadata objects containing some information about each created menu item
   */
  List<Metadata> setAllB2navItems();

  /**
   * Get all available gradebook types for the course
   *
   * @param courseId the course
   * @return a list of available gradebook types
   * @throws KeyNotFoundException if the course is not found
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  List<GradebookType> getGradebookTypeForCourse(Id courseId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Get the gradebook type for a given Id. This will not necessarily return the gradebook type for the course
   * you are currently in
   *
   * @param gbTypeId the gradebook type id
   * @return the gradebook type
   * @throws KeyNotFoundException if the gradebook type is not found
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  GradebookType getGradebookType(Id gbTypeId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Remove a user-defined gradebook type
   *
   * @param courseId ID of the course
   * @param gradebookTypeId ID of the gradebook type to remove
   * @throws BbSecurityException
   * @throws KeyNotFoundException if gradebook type not found
   */
  void removeUserDefinedGradebookType(Id courseId, Id gradebookTypeId)
      throws BbSecurityException, KeyNotFoundException;

  /**
   * Persist a gradebook type.
   *
   * @param gbType gradebook type object to persist
   * @throws BbSecurityException
   */
  void persist(GradebookType gbType) throws BbSecurityException;

  /**
   * Handles the gradebook item creation content or the auto-generating of the notification
   *
   * @param gradableItem the gradebook item to use
   * @param publishItem true if the item is published
   * @param previousItem previous version of gradebook item
   */
  @Transaction
  void handlesNotification(GradableItem gradableItem, boolean publishItem, GradableItem previousItem);

  /**
   * Handles all needsReconciliation notifications for the grade item.
   * Creates a single Notification for the item with all users that need reconciling.
   * Will set needsReconciliation to false for any userIds removed from the gradebook grade entries.
   *
   * @param gradableItem grade item with needsReconciliation set after checking for changes
   */
  @Transaction
  void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Handles the deletion of needsReconciliation notifications for the grade item.
   *
   * @param gradableItem grade item
   */
  @Transaction
  void deleteNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Updates parameters of a Gradebook item in the GradebookItemLayout.
   *
   * @param courseId
   * @param gradebookId
   * @param position
   * @param itemId
   * @param isVisible
   * @param isFrozen
   */
  @Transaction
  void updateGradebookItemLayout(Id courseId, Id gradebookId, int position, Id itemId, boolean isVisible,
      boolean isFrozen) throws BbSecurityException;

  /**
   * Takes an imported gradebook and its items and writes them to the database
   *
   * @param csvGradebookData gradebook object
   * @param csvGradableItems list of gradebook item objects
   * @param courseId the course this gradebook is being imported into
   * @param newUserGradeObjects
   * @return the results of the import
   */
  @Transaction
  Map<String, Object> importGradebook(CsvGradebookData csvGradebookData,
                                      List<CsvGradableItem> csvGradableItems,
                                      Id courseId,
                                      Set<SimpleGradeInfo> newUserGradeObjects) throws BbSecurityException;

  /**
   * Takes an imported gradebook and its items and writes them to the database.
   *
   * @param csvGradableItems the items
   * @param courseId the id of the course
   * @param gradingSchema the grading schema to use
   * @param newUserGradeObjects users to be added to the gradebook
   * @param course the course object the gradebook is being imported into
   * @return the results of the import
   */
  @Transaction
  Map<String, Object> importGradebook(List<CsvGradableItem> csvGradableItems,
                                      Id courseId,
                                      GradingSchema gradingSchema,
                                      Set<SimpleGradeInfo> newUserGradeObjects,
                                      Course course)
      throws BbSecurityException;

  /**
   * Get grade center settings.
   *
   * @param courseId the course this gradebook is for
   * @return the settings
   */
  GradebookSettings getGradebookSettings(Id courseId)
      throws BbSecurityException;

  /**
   * Updates how many columns should be fixed in the Grade center UI when rendered to the UI.
   *
   * @param courseId  the course this gradebook is for.
   * @param numFrozenColumns The number of columns that should be fixed to the left of the UI.
   */
  @Transaction
  void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns)
      throws BbSecurityException;

  /**
   * Get grouping details for the groups of a course
   *
   * @param courseId the course
   * @param isModifyingChildren determines whether children details need to be populated (only applicable if groups are collections)
   * @return list containing type, title, number of users and details about children (if applicable)
   * @throws BbSecurityException
   */
  List<GroupView> getGroups(Id courseId, boolean isModifyingChildren)
      throws BbSecurityException;

  /**
   * Gets group details for an existing course
   *
   * @param courseId
   * @param isModifyingChildren determines whether children details need to be populated (only applicable if groups are collections)
   * @return map of detail objects lists for groups and diff groups
   * @throws BbSecurityException
   */
  Map<String, Object> getInfoForReport(Id courseId, boolean isModifyingChildren)
      throws BbSecurityException;

  /**
   * Handles the grade attempt creation content or the auto-generating of the notification for attempt type items
   *
   * @param attemptId attempt id
   * @param gradebookItemId grade book item id
   * @param userId user id
   * @param isPosting true if column is posting
   */
  @Transaction
  void handleGradeAttemptNotification(Id attemptId, Id gradebookItemId, Id userId, boolean isPosting);

  /**
   * Handles the submission grade attempt creation or deletion and the auto-generating of the notification for attempt type items.
   * If deleted the notification are deleted.
   *
   * @param attemptId attempt id
   * @param submissionAttempt If submission attempt is null delete otherwise create
   * @param userId user id
   * @param isPosting true if column is posting
   */
  @Transaction
  void handleGradeSubmissionAttemptNotification(Id attemptId, SubmissionAttempt submissionAttempt, Id userId, boolean isPosting);

  /**
   * Handles the grade attempt creation or deletion and the auto-generating of the notification for attempt type items.
   * If passed null as attemptDetail get will attempt to get the attemptDetail associated with attemptId.
   *
   * @param attemptId attempt id
   * @param attemptDetail attempt detail
   * @param userId user id
   * @param isPosting true if column is posting
   */
  @Transaction
  void handleGradeAttemptNotification(Id attemptId, AttemptDetail attemptDetail, Id userId, boolean isPosting);

  /**
   * Handles the grade detail creation or update content or the auto-generating of the notification for attempt type items
   *
   * @param attemptId attempt id
   */
  @Transaction
  void handleGradeDetailNotification(Id attemptId, Id gradebookItemId, Id userId);

  /**
   * Handles the grade detail creation or update content or the auto-generating of the notification for attempt type items
   *
   * @param gradeDetail the grade detail
   */
  @Transaction
  void handleGradeDetailNotification(Id gradebookItemId, GradeDetail gradeDetail, Id userId);

  /**
   * Handles the grade detail collection creation content or the auto-generating of the notification
   *
   * @param gradableItem the gradebook item
   */
  @Transaction
  void handleGradeDetailsNotification(GradableItem gradableItem, List<GradeDetail> gradeDetail);

  /**
   * Handles the removal of all notification and clearing of grade detail information for an item being deleted
   *
   * @param gradableItem the item being deleted
   */
  @Transaction
  void handleGradeItemDeleteNotification(GradableItem gradableItem);

  /**
   * Handles the removal of all notifications used to indicate grade details have been added
   *
   * @param attemptId attempt id
   * @param gradebookItemId gradableItem Id
   */
  @Transaction
  void handleClearAttemptNotification(Id attemptId, Id gradebookItemId, Id userId);

  /**
   * Handles the removal of all notifications used to indicate the grade entry has been changed
   *
   * @param attemptId attempt id
   * @param gradebookItemId gradableItem Id
   */
  @Transaction
  void handleClearAttemptGradeNotification(Id attemptId, Id gradebookItemId, Id userId);

  /**
   * Change item's anonymousInd to anonymousReleased if releasable
   *
   * @param gradebookItemId GradebookItem Id
   * @param releasable
   */
  @Transaction
  void deanonymizeItemIfReleasable(Id gradebookItemId, boolean releasable);

  /**
   * Change item's anonymousInd to anonymousReleased if releasable
   *
   * @param gradableItem gradableItem
   * @param releasable
   * @throws BbSecurityException if there is no permission
   */
  @Transaction
  void deanonymizeItemIfReleasable(GradableItem gradableItem, boolean releasable) throws BbSecurityException;

  /**
   * Changes GradableItem's anonymousInd to ANONYMOUS_RELEASED by id
   *
   * @param gradableItemId
   * @throws BbSecurityException if gradableItem's anonymousInd is not ANONYMOUS_NOT_RELEASED
   */
  @Transaction
  void deanonymizeItemAttemptsUnconditionally(Id gradableItemId) throws BbSecurityException;

  /**
   Check all items to see if they can be de-anonymized
   */
  void deanonymizeAllReleasableItems();

  /**
   * Returns true if the grader can view others' grading results
   *
   * @param gradableItem GradableItem to check
   * @param graderId Grader's id to see whether the grader can view other's grades
   */
  @Transaction
  boolean canGraderViewOtherGrading(GradableItem gradableItem, Id graderId);

  /**
   * Returns a boxed Boolean, so callers should be ready for a null result rather than unboxing it
   * directly.
   */
  Boolean getEnableAutomaticZero(Id courseId);

  /**
   * Takes the setting as a boxed Boolean, along with a separate flag saying whether it has been
   * committed. It runs in a transaction and may be refused with BbSecurityException.
   */
  @Transaction
  void setEnableAutomaticZero(Id courseId, Boolean automaticZero, boolean automaticZeroCommitted) throws BbSecurityException;
}
