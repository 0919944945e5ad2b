package blackboard.platform.gradebook2;

import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.gradebook2.impl.NeedsReconciliationColumn;
import blackboard.platform.query.Criteria;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Overloads marked deprecated are kept for existing callers; new code should use the BigDecimal
 * and GradebookItemsFilter variants.
 */
public interface GradableItemManager
{
  /**
   * Persists a gradebook item, given its previous state.
   *
   * @param item - item to persist
   * @param originalItem - the old item
   * @deprecated
   */
  @Deprecated
  @Transaction
  public void persistGradebookItem(GradableItem item, GradableItem originalItem) throws BbSecurityException;

  /**
   * @deprecated
   */
  @Deprecated
  @Transaction
  public void persistGradebookItem(GradableItem item, boolean notify) throws BbSecurityException;

  /**
   * Methods marked Transaction run in a transaction, so a failure partway through leaves nothing
   * half-written.
   */
  @Transaction
  public void persistGradebookItem(GradableItem item) throws BbSecurityException;

  /**
   * Takes the previous state of the item along with a notify flag.
   */
  @Transaction
  public void persistGradebookItem(GradableItem item, GradableItem originalItem, boolean notify) throws BbSecurityException;

  /**
   * Moves the item's link to a different content id.
   */
  @Transaction
  public void updateCourseContentId(GradableItem item, Id courseContentId) throws PersistenceException;

  /**
   * Updates a gradableItem due date.
   * @param dueDate a null dueDate signals that the due date should be removed.
   */
  @Transaction
  public void updateDueDate(GradableItem item, Calendar dueDate) throws AccessException, PersistenceException;

  /**
   * Changes which score provider handle the item uses.
   */
  @Transaction
  public void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider) throws PersistenceException;

  /**
   * Deletion that reports failures through exceptions; the two-argument overload below returns
   * whether the delete happened.
   */
  @Transaction
  public void deleteGradebookItem(Id id)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Checks if grade center gradable item has any associated attempts.
   * @param gradableItemId
   * @return true if there are no attempts associated with the item.
   */
  public boolean isEmptyItem(Id gradableItemId);

  /**
   * Loads an item by id with a security check; an unknown id raises KeyNotFoundException.
   */
  public GradableItem getGradebookItem(Id id)
          throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Same lookup, with the course id also given.
   */
  public GradableItem getGradebookItem(Id id, Id courseIdVal)
          throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Same lookup without permission checks; the caller must enforce access itself.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(Id id, Id courseIdVal)
          throws KeyNotFoundException, PersistenceRuntimeException;
          
  /**
   * Retrieves a gradeable item without security checks.
   * 
   * @param courseIdVal the id of the course
   * @param externalId the external id of the gradeable item.
   * @return the gradeable item corresponding to externalId. 
   * @throws PersistenceRuntimeException if an error occurs during persistence.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseIdVal, String externalId)
    throws PersistenceRuntimeException;
  
  /**
   * Singular lookup by content id; getGradebookItemsByContentId returns every matching item.
   */
  public GradableItem getGradebookItemByContentId(Id contentId)
          throws PersistenceRuntimeException, BbSecurityException;

  public List<GradableItem> getGradebookItemsByContentId(Id contentId)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Finds the item tied to an assessment.
   */
  public GradableItem getGradebookItemByAssessmentId(Id assessmentId)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Items in one grading period for the given book version.
   */
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersion)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * All items of a course with default filtering.
   */
  public List<GradableItem> getGradebookItems(Id courseIdVal)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Get all of the gradable items for a course
   *
   * @param courseIdVal - course identifier
   * @param forInstructor - TRUE if for instructor, FALSE if for student
   * @param bookVersionNumber - INT identifier of book version to retrieve (0 is latest version)
   * @throws blackboard.persist.PersistenceRuntimeException , blackboard.platform.security.authentication.BbSecurityException
   * @deprecated
   */
  @Deprecated
  public List<GradableItem> getGradebookItems(Id courseIdVal, boolean forInstructor, long bookVersionNumber)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Get all of the gradable items for a course
   *
   * @param courseIdVal - course identifier
   * @param forInstructor - TRUE if for instructor, FALSE if for student
   * @param bookVersionNumber - INT identifier of book version to retrieve (0 is latest version)
   * @param nonCalculatedItemsOnly - Load non-calculated items only
   * @throws PersistenceRuntimeException , BbSecurityException
   * @deprecated
   */
  @Deprecated
  public List<GradableItem> getGradebookItems(Id courseIdVal, boolean forInstructor, long bookVersionNumber, boolean nonCalculatedItemsOnly)
      throws BbSecurityException;

  /**
   * Get all of the gradable items for a course
   *
   * @param courseIdVal - course identifier
   * @param filter - filter object for the query.
   * @throws PersistenceRuntimeException , BbSecurityException
   */
  public List<GradableItem> getGradebookItems(Id courseIdVal, GradebookItemsFilter filter) throws BbSecurityException;

  /**
   * Get all of the gradable items for a course
   *
   * @param courseIdVal   - course identifier
   * @param checkSecurity - if TRUE, then we will check if the current user is authorized to edit the gradebook.
   *                      if FALSE, then we will NOT perform any permission checks.
   * @param filter        - filter object for the query.
   * @return A list of gradebook items
   */
  public List<GradableItem> getGradebookItems(Id courseIdVal,
                                              GradebookItemsFilter filter, boolean checkSecurity) throws BbSecurityException;

  /**
   * Overloads share one question, asked by item id, by loaded item, or with an explicit
   * common-cartridge flag.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(Id itemId);

  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item);

  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item, Boolean isInvisibleUseCommonCartridge);

  /**
   * Checks if gradable item with corresponding itemId, is linked to an content assessment in the
   * Ultra External Submissions course.
   *
   * @param itemId
   * @return true if gradable item corresponding to itemId is linked to an Ultra External Submissions course asessment.
   */
  public boolean isGradableItemLinkedToExternalSubmissionsCourseAssessment(Id itemId);

  /**
   * Determines if a list of gradable items are linked to an assessment in the Ultra External Submissions course.
   * See {@link GradableItemManager#isGradableItemLinkedToExternalSubmissionsCourseAssessment(Id) }.
   *
   * @param itemIds a list of gradable item Ids
   * @return  A boolean indicating if the column is linked to an assessment in the Ultra External Submissions course for each gradable item ID.
   */
  public Map<Id, Boolean>  areGradableItemsLinkedToExternalSubmissionCourseAssessment(List<Id> itemIds);

  /**
   * Links the item to its public item id.
   */
  @Transaction
  public void updatePublicItemId(Id itemId, Id publicItemId) throws BbSecurityException;

  /**
   * Records whether the item is forced to be public; isPublicForced reads this back.
   */
  @Transaction
  public void setPublicForced(Id itemId, boolean isForced) throws BbSecurityException;

  /**
   * Loads the formula of a calculated item; an unknown item raises KeyNotFoundException.
   */
  public CumulativeGradingFormula getCumulativeFormulaForItem(Id gradableItemId)
          throws PersistenceRuntimeException, BbSecurityException, KeyNotFoundException;

  /**
   * Keys in referenceToId are the references used in serializedFormula, each mapped to the id it
   * stands for.
   */
  @Transaction
  public void createCumulativeFormulaItem(GradableItem formulaItem, String serializedFormula,
                                          Map<String, Id> referenceToId)
          throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Creates a new gradable item
   *
   * @deprecated in favor of the new item create method that takes in BigDecimal
   */
  @Deprecated
  @Transaction
  public GradableItem createGradableItem(String name, Id courseId,
                                         double pointsPossible, String description, String categoryId,
                                         String type, String externalId, boolean forStudentOverall);

  /**
   * Creates a new gradable item
   */
  @Transaction
  public GradableItem createGradableItem(String name, Id courseId,
                                         BigDecimal pointsPossible, String description, String categoryId,
                                         String type, String externalId, boolean forStudentOverall);

  /**
   * Creates a new gradable item that is optionally associated with content
   *
   * @deprecated in favor of the new item create method that takes in BigDecimal
   */
  @Deprecated
  @Transaction
  public GradableItem createGradableItem(String name, Id courseId,
                                         double pointsPossible, String description, String categoryId,
                                         String type, Id contentId, boolean primaryDisplay, boolean associatedWithOrg,
                                         Id cumulativeId, boolean hasAttempts, Calendar dueDate);

  /**
   * Creates a new gradable item that is optionally associated with content
   */
  @Transaction
  public GradableItem createGradableItem(String name, Id courseId,
                                         BigDecimal pointsPossible, String description, String categoryId,
                                         String type, Id contentId, boolean primaryDisplay, boolean associatedWithOrg,
                                         Id cumulativeId, boolean hasAttempts, Calendar dueDate);

  /**
   * Creates a new gradable item that is optionally associated with content
   */
  @Transaction
  public GradableItem createGradableItem(String name, Id courseId,
                                         BigDecimal pointsPossible, String description, String categoryId,
                                         String type, Id contentId, boolean primaryDisplay, boolean associatedWithOrg,
                                         Id cumulativeId, boolean hasAttempts, Calendar dueDate, Id assessmentId, String externalId, String itemSource);

  /**
   * isStateUpdate tells a state-only change apart from a full one.
   */
  @Transaction
  public void setLimitedAttendance(Id itemId, boolean isLimited, boolean isStateUpdate);

  /**
   * Sets the owner of the course's items to the grade center.
   */
  public void transferOwnershipToGradeCenter(Id courseId);

  /**
   * @deprecated use {@link GradableItemManager#transferOwnershipToGradeCenter(Id, String, String)}
   */
  @Deprecated
  public void transferOwnershipToGradeCenter(Id courseId, String owner);

  /**
   * Transfers ownership while recording the given owner and item source.
   */
  public void transferOwnershipToGradeCenter(Id courseId, String owner, String itemSource);

  /**
   * Transfers ownership of the course's unlinked items.
   */
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId);

  /**
   * This hides all columns that are linked to content.
   *
   * @param csvOfLtis comma separated list of LTI values
   */
  @Transaction
  public void hideItem(long version, String csvOfLtis) throws BbSecurityException;

  /**
   * Merges a list of users with a potential attemptOwner, remove duplicates add add to groupMember.
   * Works with single student column and group column.
   *
   * @param attemptId
   * @param courseId
   * @param attemptOwnerId
   * @param modifiedMembers
   * @return true if GROUP_USER_SRC or GROUP_MEMBER was updated.
   * @throws KeyNotFoundException
   * @throws BbSecurityException
   */
  @Transaction
  public boolean addGradersToAttemptOwner(Id attemptId, Id courseId, Id attemptOwnerId, List<Id> modifiedMembers)
      throws KeyNotFoundException, BbSecurityException;

  /**
   * Columns in the course whose scores still need reconciling; anyColumnsNeedReconciliation gives
   * only a yes or no answer.
   */
  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id needScoreReconciliationCourseId);

  public boolean anyColumnsNeedReconciliation(Id needScoreReconciliationCourseId);

  /**
   * Determines if the current user can only view the attempt.
   */
  public boolean isViewOnly(Id gradableItemId, StageableAttempt stageAttempt, GradableItem item, Id contextId);
  /**
   * Determines if the current user can override the grade.
   * @deprecated
   */
  @Deprecated
  public boolean isCanOverrideGrade(StageableAttempt stageAttempt, GradableItem item);
  /**
   * Determines if the current user can override the grade.
   */
  public boolean isCanOverrideGrade(StageableAttempt stageAttempt, Id contextId, GradableItem item);

  /**
   * Determines if the current user can override a group gradable item.
   * This method should be called after item.isOverrideEnabled()
   */
  public boolean isCanOverrideGroupMembers(StageableAttempt stageAttempt, GradableItem item);

  /**
   * This method checks the user.grade right for a couse if no specific gradableItemId
   * is passed to it.  Otherwise, it checks the member list of the gradable item specified
   */
  public boolean userCanGradeItem(Id userCourseId, Id gradableItemId);

  /**
   * This method will create or get a external gradable item.
   * External gradable items are not part of the book.
   */
  public GradableItem getExternalGradableItem(Id courseId);

  /**
   * Determines if the item is the course's external gradable item.
   */
  public boolean isExternalGradableItem(Id gradableItemId, Id courseId);

  /**
   * Determines if the item is forced to be public
   */
  public boolean isPublicForced(Id itemId);

  /**
   * Deletes the gradebook item with the given id.
   *
   * @param gradebookItemId The primary key of the item to delete.
   *
   * @param dontEnforceManual used to bypass permission check for forced delete and owner check
   * @return true if the given item could be (or was) deleted, and false otherwise.
   * @throws PersistenceException 
   * @throws BbSecurityException 
   */
  public Boolean deleteGradebookItem(Id gradebookItemId, Boolean dontEnforceManual) throws PersistenceException, BbSecurityException;

  /**
   * Delete or clear specific gradable items by items ids.
   *
   * @param courseId course id that the gradable items belongs to
   * @param gradableItemsToDeleteVals
   * @return Map<String,Integer> of itemId, resultStatus.
   *
   */
  public Map<String, Integer> deleteOrClearGradebookItems(Id courseId, List<String> gradableItemsToDeleteVals) throws PersistenceException, BbSecurityException;

  /**
   * Clear ALL Stageable Attempts associted with the columnItem
   *
   * @param gradableItemId Id of the GradeableItemId column item from which to remove the attempts
   * @param startDate Attempt selection start date
   * @param endDate Attempt selection end date,
   */
  public void clearAttemptsForColumnItem(Id gradableItemId, AttemptManager.AttemptSelectionOption option,
                                         Calendar startDate, Calendar endDate) throws BbSecurityException;


  /**
   * Persists the gradebook item together with its rubric association.
   *
   * @param item
   * @param oldItem
   * @param rubricRequest
   * @param questNotify true to quell the notify
   * @throws BbSecurityException
   */
  public GradableItem persistGradebookItemAndNotify(final GradableItem item, final GradableItem oldItem,
                                                    final CoreRubricAssociationRequest rubricRequest, final boolean questNotify) throws BbSecurityException;

  /**
   * Calculates Max Points value of the calculated gradable item
   * NOTE: this method should be called after #createCumulativeFormulaItem
   *
   * @param item Gradable item of calculated type
   * @return Max possible points value
   * @deprecated in favor of the BigDecimal variant
   */
  @Deprecated
  public Double calculatePointsPossibleForCalculatedColumn(GradableItem item);

  /**
   * Calculates Max Points value of the calculated gradable item
   * NOTE: this method should be called after #createCumulativeFormulaItem
   *
   * @param item Gradable item of calculated type
   * @return Max possible points value
   */
  public BigDecimal calculatePointsPossibleForCalculatedColumnBigDecimal(GradableItem item);

  /**
   * Calculates the number of items that were used to generate a particular calculated column.
   *
   * @param item The finished calculated {@link GradableItem}
   * @return the number of items the calculated column was derived from
   */
  public Integer getItemsCountOfCalculatedColumn(GradableItem item);

  /**
   * Returns list of all non-calculated items in a book
   *
   * @param courseId Course id
   * @return List of non-calculated items
   * @deprecated
   * @throws BbSecurityException 
   */
  @Deprecated
  public List<GradableItem> getNonCalculatedGradableItems(Id courseId) throws BbSecurityException;

  /**
   * @param categoryId - id of category
   * @return list of GradableItem with categoryId
   */
  public List<GradableItem> getGradebookItemsByCategory(Id categoryId);

  /**
   * Returns the number of users who have not submitted any attempts to an assignment.
   *
   * @param gradableItemId - Gradable Item ID
   * @return number of non-submitters
   */
  public int getNumNonSubmitters(Id gradableItemId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Returns the users who have not submitted any attempts to an assignment.
   *
   * @param gradableItemId Gradable Item ID
   * @return a list of users who have not submitted
   */
  public List<User> getNonSubmitters(Id gradableItemId)
      throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Mutable filter for the course item queries; each setter returns this so calls can be chained,
   * and fields left untouched keep the defaults below.
   */
  public static class GradebookItemsFilter
  {
    /**
     * Used in classic courses that use hierarchy containers.
     */
    public boolean hierarchyVisibilityOnClassicCourse = false;
    /**
     * Defaults describe an instructor view of the latest book version with calculated items
     * included and no content, name or LTI restriction.
     */
    public boolean forInstructor = true;
    public boolean forStudentOverall = false;
    /**
     * Zero selects the latest book version, as the deprecated getGradebookItems overloads
     * document.
     */
    public long bookVersionNumber = 0;
    /**
     * Left at false by default, so calculated items are included unless asked otherwise.
     */
    public boolean nonCalculatedItemsOnly;
    public Id contentId;
    public String displayName;
    public Id _ltiDomainId;
    /**
     * Due date bounds stay private and reach the query only through configureQuery; the other
     * filter fields are public.
     */
    private Calendar _start;
    private Calendar _end;

    public GradebookItemsFilter setHierarchyVisibilityOnClassicCourse(boolean hierarchyVisibilityOnClassicCourse) {
      this.hierarchyVisibilityOnClassicCourse = hierarchyVisibilityOnClassicCourse;
      return this;
    }

    public GradebookItemsFilter setForInstructor(boolean forInstructor)
    {
      this.forInstructor = forInstructor;
      return this;
    }

    public GradebookItemsFilter setForStudentOverall(boolean forStudentOverall)
    {
      this.forStudentOverall = forStudentOverall;
      return this;
    }

    public GradebookItemsFilter setBookVersionNumber(long bookVersionNumber)
    {
      this.bookVersionNumber = bookVersionNumber;
      return this;
    }

    public GradebookItemsFilter setNonCalculatedItemsOnly(boolean nonCalculatedItemsOnly)
    {
      this.nonCalculatedItemsOnly = nonCalculatedItemsOnly;
      return this;
    }

    public GradebookItemsFilter setContentId(Id contentId)
    {
      this.contentId = contentId;
      return this;
    }

    public GradebookItemsFilter setDisplayName(String displayName)
    {
      this.displayName = displayName;
      return this;
    }

    public GradebookItemsFilter setLtiDomainId(Id ltiDomainId)
    {
      this._ltiDomainId = ltiDomainId;
      return this;
    }

    /**
     * Sets arguments to query for items according to date.
     * Ensures that the due date is not null and that it falls between the given dates.
     *
     *
     * @param start starting due date. If this is null, then only end date is used.
     * @param end ending due date. If this is null, then only start date is used.
     * @return this
     */
    public GradebookItemsFilter setDueDateRange(Calendar start, Calendar end)
    {
      // No check that start precedes end; if start is later than end, the two strict bounds can
      // never both hold and the query returns nothing.
      _start = start;
      _end = end;
      return this;
    }

    /**
     * Configure a {@link blackboard.persist.impl.Query} for an input filter.
     *
     * @param query The query to configure.
     */
    public void configureQuery(SelectQuery query){
      // Criteria are added to whatever the query already holds, so calling this twice on one query
      // repeats the same date conditions.
      Criteria c = query.getCriteria();

      // Strict comparison: an item due exactly at the start instant is left out of the results.
      if(_start != null){
        // Due date must be non-null here, so items without one never match once a start bound is
        // set.
        c.add(c.and(c.isNotNull("due_date"), c.greaterThan("due_date", _start)));
      }

      // Each bound is added on its own, so with both set the criteria join to an open interval
      // between start and end; with neither set the query is left unchanged.
      if(_end != null){
        // Strict comparison: an item due exactly at the end instant is left out as well.
        c.add(c.and(c.isNotNull("due_date"), c.lessThan("due_date", _end)));
      }
    }
  }

  /**
   * Returns a data transfer object containing some basic book properties.
   *
   * @param courseId
   */
  public BookData getBookData(Id courseId);

}
