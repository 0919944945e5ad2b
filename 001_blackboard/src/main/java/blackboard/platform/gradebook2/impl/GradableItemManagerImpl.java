/*
 * Manages gradebook columns (gradable items) for a course: creating, saving, deleting, clearing,
 * listing, hiding, delegating graders and reporting columns that need reconciliation. Saves go
 * through the four-argument persistGradebookItem, which fills in course, position and grading
 * schema, clears cached course statistics, persists, notifies, updates the course's external-grade
 * column, repositions, and translates stored grades when the old schema was text. Listing for
 * non-instructors filters columns by group eligibility and by the visibility of parent content.
 * Many entry points first call a GradebookSecurityUtil check with the _securityCheck flag given at
 * construction. Several lookups cache results as attributes of the current context, keyed by
 * course, so later calls in the same context reuse the first load.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.coursecontent.impl.GroupAssignmentDAO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;

import com.google.common.base.Suppliers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * GradableItemManagerImpl impl
 * <p>
 * This manager handles column entities and their course/user security checks.
 */
public class GradableItemManagerImpl implements GradableItemManager
{
  /**
   * DAO collaborators held for the life of the manager; most come from shared get() accessors,
   * while the student-info layout and settings DAOs are new instances per manager.
   */
  private GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();
  private GradebookSettingsDAO _gradebookSettingsDAO = new GradebookSettingsDAO();
  private CumulativeGradingFormulaDAO _cumulativeGradingFormulaDAO = CumulativeGradingFormulaDAO.get();
  private GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
  private AttemptDAO _attemptDAO = AttemptDAO.get();
  private LogService _logger = LogServiceFactory.getInstance();
  /**
   * Passed to every GradebookSecurityUtil check in this class; getGradableItemsForDisplay also
   * uses it to choose the gradebook manager instance with or without its own security check.
   * Protected so subclasses can read it.
   */
  protected boolean _securityCheck;
  private AttemptStagedGradingDAO _attemptStagedGradingDAO = AttemptStagedGradingDAO.get();

  /**
   * The flag is fixed at construction and not changed afterwards by this class.
   */
  public GradableItemManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  /**
   * Parameters arrive as new item first and old item second and are swapped into the four-argument
   * form, with notification always on.
   */
  @Override
  public void persistGradebookItem(GradableItem g, GradableItem oldItem) throws BbSecurityException
  {
    persistGradebookItem(oldItem, g, true);
  }

  /**
   * The boolean argument is not passed on; this delegates with no old item and notification on, so
   * an existing item's stored copy is reloaded inside the main save.
   */
  @Override
  public void persistGradebookItem(GradableItem g, boolean primarySchemaChangedFromText) throws BbSecurityException
  {
    persistGradebookItem(null, g, true);
  }

  /**
   * Same as the boolean overload: no old item, notification on.
   */
  @Override
  public void persistGradebookItem(GradableItem g) throws BbSecurityException
  {
    persistGradebookItem(null, g, true);
  }

  /**
   * Main save path; later steps depend on earlier ones, since position, course and schema must be
   * filled in before persist, and the old item must be loaded before persist so it still reflects
   * the stored row.
   */
  @Override
  public void persistGradebookItem(GradableItem oldItem, GradableItem newItem, boolean notify) throws BbSecurityException
  {
    // Full gradebook access is required before any field is touched or saved.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // A missing course id is taken from the current context; with neither an id nor a course
    // context the save fails with IllegalArgumentException before anything is written.
    if (!Id.isValid(newItem.getCourseId()))
    {
      if (!ContextManagerFactory.getInstance().getContext().hasCourseContext())
      {
        throw new IllegalArgumentException("Course is not set on Gradable Item, nor is the operation is executed in a course context");
      }
      else
      {
        newItem.setCourseId(ContextManagerFactory.getInstance().getContext().getCourseId());
      }
    }

    // The caller's position is captured before it can be overwritten below, so the end-of-list
    // check uses the original value.
    int position = newItem.getPosition();
    // An item counts as new when its id is not a valid primary key; this decides both position
    // handling and whether an old copy is loaded.
    boolean isNewItem = !Id.isValidPkId(newItem.getId());
    // New items are always appended whatever position the caller set: if the course's highest
    // position is 7, the new item gets 8.
    if (isNewItem)
    {
      // It's a new item - we always calculate the position that we'd like to use
      newItem.setPosition(_gradableItemDAO.getMaxPosition(newItem.getCourseId()) + 1);
    }
    else
    {
      // An existing item with position -1 or below, or Integer.MAX_VALUE, is scheduled to move to
      // the end through setNewPosition; the move is applied later by reposition rather than by
      // writing the position directly.
      if (position <= -1 || position == Integer.MAX_VALUE)
      {
        newItem.setNewPosition(_gradableItemDAO.getMaxPosition(newItem.getCourseId()) + 1);
      }
    }
    // When an existing item is no longer scorable, its formula aliases are deleted so calculated
    // columns stop referring to it.
    if (!isNewItem && !newItem.isScorable())
    {
      CumulativeGradingFormulaDAO.get().deleteAliasesForItem(newItem.getId());
    }

    // With no schema set, the first course schema whose title is the SCORE type's title is used;
    // this relies on that lookup returning at least one schema, since get(0) on an empty list
    // throws.
    if (!Id.isValid(newItem.getGradingSchemaId()))
    {
      newItem.setGradingSchemaId(GradingSchemaDAO.get().loadByCourseIdAndTitle(newItem.getCourseId(), BaseGradingSchema.Type.SCORE.getTitle(), true).get(0).getId());
    }

    // For an existing item saved without an old copy, the stored row is loaded now, before
    // persist. If loading fails the error is logged and oldItem stays null, so notification treats
    // the save as a creation and schema translation and de-anonymizing are skipped.
    if (!isNewItem && oldItem == null)
    {
      try
      {
        oldItem = _gradableItemDAO.loadById(newItem.getId());
      }
      catch (KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load old item", e);
      }
      catch (PersistenceRuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load old item", e);
      }
    }

    // have to clear the entire course's aggregate data after updating/saving any item
    CachedItemStatDAO.get().deleteByCourseId(newItem.getCourseId());

    // Called before persist, on the item as changed by the caller.
    _gradableItemDAO.updateGradeVersionOnAggregationModelChange(newItem);
    _gradableItemDAO.persist(newItem);
    // Notification failures are caught and logged inside notifyGradableItemChanged, so they never
    // stop the external-grade, position and schema steps below.
    if (notify)
    {
      notifyGradableItemChanged(newItem, oldItem);
    }

    // If isn't set we do not change it (we can try to change the external grade flag for an existing column)
    // if is set then we do a 2-way match with the existing external grade item from the delegate
    // that match or mismatch dictates what we actually have to do: remove or set the grade center status

    Boolean externalGradeToUpdateTo = newItem.getIsExternalGrade(false);
    // Outcomes: true while not currently external makes this item the public item; false while
    // currently external clears the public item; true while already external, or false while not
    // external, changes nothing.
    if (null != externalGradeToUpdateTo)
    {
      boolean isThisCurrentExternalGradeItem = isExternalGradableItem(newItem.getCourseId(), newItem.getId());

      // intent on adding and the item that we're adding is NOT already external
      if (externalGradeToUpdateTo && !isThisCurrentExternalGradeItem)
      {
        //update the public item ID
        updatePublicItemId(newItem.getCourseId(), newItem.getId());
      }
      // Intent on REMOVING and the item that we are removing IS already external
      else if (!externalGradeToUpdateTo && isThisCurrentExternalGradeItem)
      {
        //update the public item ID to null
        updatePublicItemId(newItem.getCourseId(), null);
      }
    }

    // Only set by setNewPosition, for example by the end-of-list case above for an existing item
    // with position -1.
    Integer newPosition = newItem.getNewPosition();
    if (newPosition != null)
    {
      reposition(newItem, newPosition);
    }

    //If we are changing the grading schema, we may need to translate the stored grades as well
    if (oldItem != null)
    {
      // Grades are translated only when the old schema is TEXT; other schema changes leave stored
      // scores as they are.
      if (!newItem.getGradingSchemaId().equals(oldItem.getGradingSchemaId()))
      {
        //If the old grading schema is a text schema, translate the grades
        GradingSchema gs = oldItem.loadGradingSchema();
        // Only an old TEXT schema triggers translation; moving between other schema types leaves
        // stored scores unchanged.
        BaseGradingSchema.Type scaleType = gs.getScaleType();
        if (BaseGradingSchema.Type.TEXT.equals(scaleType))
        {
          upgradeAllGradesFromTextToNewGradingSchema(newItem);
        }
      }

      // Turning anonymous grading off reveals existing attempts through the gradebook manager
      // obtained without a security check; turning it on does nothing here.
      if (oldItem.isAnonymousGrading() && !newItem.isAnonymousGrading())
      {
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemAttemptsUnconditionally(newItem.getId());
      }
    }
  }

  /**
   * Recomputes numeric scores from stored text grades under the item's new schema: each grade
   * detail's manual grade, then every attempt under that grade, then staged grades of those
   * attempts when grading is anonymous or delegated.
   */
  private void upgradeAllGradesFromTextToNewGradingSchema(GradableItem g)
  {
    // Points possible is passed to every getScore call so that grades are converted relative to
    // this column's maximum.
    BigDecimal maxPossibleBD = g.getPointsBigDecimal();
    GradingSchema gs = g.loadGradingSchema();
    // Schema symbols are initialised once, before any grade is converted with this schema.
    gs.initSymbols();

    Id gId = g.getId();
    // All grades and attempts are saved with the grade PK1.
    Map<Id, List<AttemptDetail>> attemptsByGrade = _attemptDAO.getAttemptsByGradeForItem(gId);
    // Grade details are loaded once for the item; their ids are the keys used to find each grade's
    // attempts in the map above.
    List<GradeDetail> gradeDetails = _gradeDetailDAO.getGradeDetails(gId);

    for (GradeDetail gd : gradeDetails)
    {
      // translate the grade
      {
        // Skip undefined manual grades. Don't spam log for them.
        String grade = gd.getManualGrade();
        // Null, empty and "-" manual grades are skipped without logging.
        if (grade != null && !"".equals(grade) && !"-".equals(grade))
        {
          try
          {
            // A null score means the text could not be mapped; the grade detail is then left
            // unchanged and not saved.
            BigDecimal d = gs.getScore(gd.getManualGrade(), maxPossibleBD);
            if (d != null)
            {
              gd.setManualScoreBigDecimal(d);
              _gradeDetailDAO.persist(gd);
            }
          }
          catch (Throwable t)
          {
            // A failure on one grade is logged with the item, schema and grade ids and the grade
            // text, and the loop goes on with the next grade detail and its attempts.
            StringBuilder sb = new StringBuilder();
            sb.append("Error translating grade when primary schema changed from TEXT: item='");
            sb.append(g.getId().getExternalString());
            sb.append(" (");
            sb.append(g.getTitle());
            sb.append(")', schema='");
            sb.append(gs.getId().getExternalString());
            sb.append(" (");
            sb.append(gs.getTitle());
            sb.append(")', grade='");
            sb.append(gd.getId().getExternalString());
            sb.append("' (");
            sb.append(gd.getManualGrade());
            sb.append(")'");

            _logger.logError(sb.toString(), t);
            ExceptionUtil.checkForThreadDeath(t);
          }
        }
      }

      // translate if necessary
      List<AttemptDetail> attempts = attemptsByGrade.get(gd.getId());
      // Grades with no attempts in the map skip attempt translation entirely.
      if (attempts != null && attempts.size() > 0)
      {
        for (AttemptDetail ad : attempts)
        {
          try
          {
            // Attempt scores come from the attempt's own grade text, not from the grade detail's
            // manual grade.
            BigDecimal d = gs.getScore(ad.getGrade(), maxPossibleBD);
            if (d != null && ad.getScoreBigDecimal() != d)
            {
              ad.setScore(d);
              _attemptDAO.updateScoreForColumnSchemaChange(ad);
            }

            // And do the same for any staged grades if applicable
            if (g.isAnonymousGrading() || g.isDelegatedGrading())
            {
              // Staged grades are only loaded for items using anonymous or delegated grading; each
              // is converted with the same schema and maximum as its attempt.
              List<AttemptStagedGrading> stagedGrades = _attemptStagedGradingDAO.loadByAttemptId(ad.getId());
              for (AttemptStagedGrading staged : stagedGrades)
              {
                d = gs.getScore(staged.getGrade(), maxPossibleBD);
                if (d != null && staged.getScoreBigDecimal() != d)
                {
                  staged.setScore(d);
                  _attemptStagedGradingDAO.updateScoreForColumnSchemaChange(staged);
                }
              }
            }
          }
          catch (Throwable t)
          {
            // An error on one attempt, or on one of its staged grades, is logged with the attempt
            // id and the loop continues with the next attempt.
            StringBuilder sb = new StringBuilder();
            sb.append("Error translating grade when primary schema changed from TEXT: item='");
            sb.append(g.getId().getExternalString());
            sb.append(" (");
            sb.append(g.getTitle());
            sb.append(")', schema='");
            sb.append(gs.getId().getExternalString());
            sb.append(" (");
            sb.append(gs.getTitle());
            sb.append(")', attempt='");
            sb.append(ad.getId().getExternalString());
            sb.append("' (");
            sb.append(ad.getGrade());
            sb.append(")'");

            _logger.logError(sb.toString(), t);
            ExceptionUtil.checkForThreadDeath(t);
          }

        }
      }
    }
  }

  /**
   * Example: with ids [a, b, c] where a is a manual column, b is an assessment-linked column and c
   * belongs to another course, the result is {a=1, b=-1, c=0}. A column that is the course's
   * public item is cleared, never deleted, even when it is manual or calculated.
   */
  @Override

  public Map<String, Integer> deleteOrClearGradebookItems(Id courseId, List<String> gradableItemIds)
      throws PersistenceException, BbSecurityException
  {
    /*
     * Clear columns or if possible delete columns.
     * Clearing will clear all attempts related to the column.
     * It will return a map that holds the id of the column and the status of what was performed.
     * 0 failed
     * 1 success (column removed)
     * -1 success (attempts cleared)
     */
    GradebookManager _gbMgr = GradebookManagerFactory.getInstance();

    // The public item id is read once, before the loop, and compared against every column.
    Id publicItemId = _gbMgr.getGradebookSettings(courseId).getPublicItemId();

    Map<String, Integer> results = new HashMap<String, Integer>();

    for (String itemIdString : gradableItemIds)
    {
      // set the initial status
      results.put(itemIdString, 0);
      try
      {
        Id itemId = Id.generateId(GradableItem.DATA_TYPE, itemIdString);
        GradableItem item = getGradebookItem(itemId);
        // Check we are allowed to do this
        if (!courseId.equals(item.getCourseId()))
        {
          continue;
        }
        // Only manual or calculated columns are deleted; all others have their attempts cleared
        // and the column kept.
        if ((item.isManual() || item.isCalculated()) && !item.getId().equals(publicItemId))
        {
          // Delete it
          deleteGradebookItem(item.getId());
          results.put(itemIdString, 1);
        }
        else
        {
          clearAttemptsForColumnItem(itemId, AttemptManager.AttemptSelectionOption.ALLATTEMPTS, null, null);
          results.put(itemIdString, -1);
        }
      }
      catch (BbSecurityException bse)
      {
        throw bse;
      }
      catch (KeyNotFoundException e)
      {
        // No Op
      }
      catch (Exception e)
      {
        // Any other failure is logged with the column id and leaves that entry at 0.
        LogServiceFactory.getInstance().logWarning("Got an error while deleting column: " + itemIdString, e);
      }

    }

    return results;
  }

  /**
   * Removes the attempts selected by option and date range one at a time, sending a clear
   * notification for each one that had a grade detail.
   */
  @Override

  public void clearAttemptsForColumnItem(Id itemId,
      AttemptManager.AttemptSelectionOption option,
      Calendar startDate,
      Calendar endDate) throws BbSecurityException
  {
    GradebookManager _gbMgr = GradebookManagerFactory.getInstance();

    // Ids are fetched once; the date bounds are passed through to the gradebook manager together
    // with the selection option.
    List<Id> attemptIds = _gbMgr.getAttemptIds(itemId, option, startDate, endDate);
    Id currentAttemptId;
    GradeDetail gradeDetail;
    Iterator<Id> it = attemptIds.iterator();

    while (it.hasNext())
    {
      currentAttemptId = it.next();

      // The grade detail is read before the attempt is removed, and its course user id is then
      // used for the notification.
      gradeDetail = _gbMgr.getGradeDetailForAttempt(currentAttemptId);

      _gbMgr.removeAttempt(currentAttemptId);

      // Attempts without a grade detail are still removed but send no notification.
      if (gradeDetail != null)
      {
        _gbMgr.handleClearAttemptNotification(itemId, currentAttemptId, gradeDetail.getCourseUserId());
      }
    }

  }

  /**
   * Deletion steps: check access, ask an LTI provider if one owns the column, remove attempt and
   * group attempt files, clear the public item if this column is external, then delete the row
   * with the modifier's user id and IP.
   */
  @Override
  public void deleteGradebookItem(Id id) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try
    {
      GradableItem item = getGradebookItem(id);
      Id ltiDomainId = item.getLtiDomainId();
      boolean ok = true;
      // The provider's answer only decides whether a warning is logged; the column is deleted
      // either way.
      if (ltiDomainId != null)
      {
        // A LTI 2 or other provider.
        // Ask the provider.
        ok = ScoreProviderHelper.getInstance().preDeleteGradableItem(item);
        if (!ok)
        {
          // Log a warning and delete anyway
          String msg = String.format("Deleting Column %s that its ScoreProvider %s recommends not deleting.", id.toExternalString(), ltiDomainId);
          LogServiceFactory.getInstance().logWarning(msg);

        }
      }

      // Remove the files of each attempt
      List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByOutcomeDefinitionId(id);

      AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
      for (Outcome outcome : outcomes)
      {
        for (Attempt attempt : outcome.getAttempts())
        {
          try
          {
            attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
          }
          catch (Exception e)
          {
            // Ignore all the exceptions from the files.
            LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
          }
        }
      }
      // Also clear the files of any group attempts associated with this column
      for (GroupAttempt groupAttempt : GroupAttemptDAO.get().loadByOutcomeDefinition(id))
      {
        try
        {
          GroupSubmissionManagerFactory.getInstance().clearGroupAttemptFiles(groupAttempt);
        }
        catch (Exception e)
        {
          // Ignore all the exceptions from the files.
          LogServiceFactory.getInstance().logError("Some group attempt file(s) cannot be removed", e);
        }
      }

      // If this column is the course's external grade, the public item id is cleared so settings
      // do not point at a deleted column.
      if (item.getIsExternalGrade())
      {
        // Add,update or clear the designated items if this is the item
        updatePublicItemId(item.getCourseId(), null);
      }
    }
    catch (KeyNotFoundException e)
    {
      // ignored
    }
    catch (PersistenceException e)
    {
      // A persistence error while finding attempt files is logged, and the row is still deleted.
      LogServiceFactory.getInstance().logError("Encounter exception when try to find the attempt files to be removed.", e);
    }

    // Without a context, the modifier id and IP are passed as null.
    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }
    _gradableItemDAO.deleteById(id, modifierId, ip);
  }

  @Override
  public boolean isEmptyItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    // An item is empty when it has no grade records at all.
    return (GradeDAO.get().getCountOfGradeRecords(gradableItemId) == 0);
  }

  @Override
  public GradableItem getGradebookItem(Id gradeableItemId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    // Throws KeyNotFoundException when no item has this id.
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    return _gradableItemDAO.loadById(gradeableItemId);
  }

  @Override
  public GradableItem getGradebookItem(Id courseId, Id gradeableItemId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    // Loads by both course and id, so an id from another course does not match.
    return _gradableItemDAO.getGradableItemByIdAndCourse(courseId, gradeableItemId);
  }

  @Override
  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseId, Id gradeableItemId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    // Same lookup as the checked version, without any security check.
    return _gradableItemDAO.getGradableItemByIdAndCourse(courseId, gradeableItemId);
  }

  @Override
  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseId, String linkRefId)
  {
    // Looks an item up by course and link reference id, without any security check.
    return _gradableItemDAO.getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);
  }

  /**
   * This API assumes that a given content can relate to only one gradableItem
   */
  @Override
  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    return _gradableItemDAO.loadByContentId(contentId);
  }

  @Override
  public List<GradableItem> getGradebookItemsByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    // Unlike getGradebookItemByContentId, returns every item tied to the content.
    return _gradableItemDAO.getGradableItemsByContentId(contentId);
  }

  @Override
  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    return _gradableItemDAO.getGradableItemByAssessmentId(assessmentId);
  }

  @Override
  public List<GradableItem> getGradebookItemsByCategory(Id categoryId)
  {
    // No security check is made for category listings.
    return _gradableItemDAO.loadCategoryItems(categoryId);
  }

  @Override
  public List<GradableItem> getGradebookItems(Id courseId) throws BbSecurityException
  {
    // Uses a default filter, and the overload it reaches applies visibility filtering.
    return getGradebookItems(courseId, new GradebookItemsFilter());
  }

  @Override
  public List<GradableItem> getNonCalculatedGradableItems(Id courseId) throws BbSecurityException
  {
    // Same as the default listing, but excludes calculated columns.
    return getGradebookItems(courseId, new GradebookItemsFilter().setNonCalculatedItemsOnly(true));
  }

  @Override
  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber) throws BbSecurityException
  {
    return getGradebookItems(courseId, new GradebookItemsFilter().setForInstructor(forInstructor).setBookVersionNumber(bookVersionNumber));
  }

  @Override
  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber, boolean nonCalculatedItemsOnly)
      throws BbSecurityException
  {
    return getGradebookItems(courseId, new GradebookItemsFilter().setForInstructor(forInstructor).setBookVersionNumber(bookVersionNumber).setNonCalculatedItemsOnly(
        nonCalculatedItemsOnly));
  }

  /**
   * Instructor listings only check view access and return every column the query finds. Other
   * listings make no security check here; they drop assessment or assignment columns of group
   * content the user is not eligible for and, when visibleOnly applies, columns whose parent
   * content is hidden.
   */
  @Override
  public List<GradableItem> getGradebookItems(Id courseId, GradebookItemsFilter filter, boolean visibleOnly) throws BbSecurityException
  {
    if (filter.forInstructor)
    {
      GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
      SelectQuery query = new LoadGradableItemWithContentQuery();
      filter.configureQuery(query);
      // The instructor query passes false for the second argument, while the non-instructor query
      // passes the inverse of forStudentOverall.
      return _gradableItemDAO.loadCourseGradebook(courseId,
          false,
          filter.bookVersionNumber,
          -1,
          filter.nonCalculatedItemsOnly,
          filter.contentId,
          filter.displayName,
          query,
          filter._ltiDomainId);
    }
    else
    {
      boolean isUltraCourse = isUltraCourse(courseId);
      // The context's user id must be a PkId; it is used both for membership lookup and parent
      // visibility checks.
      final PkId userId = (PkId) ContextManagerFactory.getInstance().getContext().getUserId();
      SelectQuery query = new LoadGradableItemWithContentVisibilityQuery();
      filter.configureQuery(query);
      final List<GradableItem> gradableColumns = _gradableItemDAO.loadCourseGradebook(courseId,
          !filter.forStudentOverall,
          filter.bookVersionNumber,
          -1,
          filter.nonCalculatedItemsOnly,
          filter.contentId,
          filter.displayName,
          query,
          filter._ltiDomainId);

      try
      {
        ContentDbLoaderEx cl = ContentDbLoaderEx.Default.getInstance();
        // Caches each parent's visibility so sibling columns under one folder trigger one access
        // check.
        Map<Id, Content.ContentVisibility> parentVisibilities = new TreeMap<Id, Content.ContentVisibility>();
        // Memoized so the user's group content ids are computed at most once per call, and only if
        // some column needs the group check.
        final Supplier<Set<Id>> mapContentInMyGroup = Suppliers.memoize(() -> {
          CourseMembership cm = ContextManagerFactory.getInstance().getContext().getCourseMembership();
          // The context membership is reused only when it belongs to this course; otherwise the
          // membership is loaded for this course and user.
          if (null == cm || !cm.getCourseId().equals(courseId))
          {
            try
            {
              cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId, null, false, false);
            }
            catch (PersistenceException e)
            {
              throw new PersistenceRuntimeException(e);
            }
          }
          // The mapping is restricted to the contentId column, since only the content ids of
          // eligible group assignments are needed.
          return GroupAssignmentDAO
              .get()
              .getGroupAssignmentCourseMembershipIsEligibleTo(cm.getId(),
                  Optional.of((Function<DbObjectMap, DbObjectMap>) m -> new FilteredDbObjectMap(m, new String[] { "contentId" })))
              .stream()
              .map(GroupAssignment::getContentId)
              .collect(Collectors.toSet());

        });

        List<GradableItem> filteredItems = new ArrayList<GradableItem>(gradableColumns.size());

        for (GradableItem item : gradableColumns)
        {
          // Exclude the column if it is not visible in the hierarchy
          // Leaving us with user visibility and hierarchy visibility.
          Content content = (item.getCourseContentId() == null ? null : item.getCourseContent());
          // A column is accessible unless all hold: it has content, its provider handle is one of
          // the three assessment or assignment handles, that content is group content, and the
          // content id is not among the user's group assignments. A non-group assignment passes on
          // the third test without loading groups.
          boolean isAccessible = item.getCourseContentId() == null || !("resource/x-bb-assessment-ultraassignment".equals(item.getScoreProviderHandle()) || "resource/x-bb-assessment".equals(item
              .getScoreProviderHandle()) || ScoreProvider.ASSIGNMENT.equals(item.getScoreProviderHandle())) || !content.getIsGroupContent()
              || mapContentInMyGroup.get().contains(content.getId());
          // is not eligible to the assignment if is not associated with a group
          if (!isAccessible)
          {
            continue;
          }

          // Hierarchy filtering applies only with visibleOnly, content attached, and either an
          // Ultra course or the filter's classic-course flag; otherwise the column is kept.
          if ((filter.hierarchyVisibilityOnClassicCourse || isUltraCourse) && visibleOnly && item.getCourseContentId() != null)
          {
            Id parentId = content.getParentId();
            // An invalid parent id counts as VISIBLE; otherwise the cached value is used, or the
            // user's access status for the parent is loaded.
            Content.ContentVisibility parentVisible = !Id.isValid(parentId)
                ? Content.ContentVisibility.VISIBLE
                : !parentVisibilities.containsKey(parentId)
                    ? cl.userContentAccessStatus(parentId, userId, true)
                    : parentVisibilities.get(parentId);
            parentVisibilities.put(parentId, parentVisible);
            // A parent that is not VISIBLE marks the content HIDDEN; otherwise the content keeps
            // its own visibility as its hierarchy visibility.
            content.setHierarchyVisibility(!Content.ContentVisibility.VISIBLE.equals(parentVisible) ? Content.ContentVisibility.HIDDEN : content.getVisibility());
            // Any hierarchy visibility other than HIDDEN keeps the column.
            if (!Content.ContentVisibility.HIDDEN.equals(content.getHierarchyVisibility()))
            {
              filteredItems.add(item);
            }
          }
          else
          {
            filteredItems.add(item);
          }
        }

        return filteredItems;
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }

    }
  }

  @Override
  public List<GradableItem> getGradebookItems(Id courseId, GradableItemManager.GradebookItemsFilter filter) throws BbSecurityException
  {
    // Defaults to visibleOnly true.
    return getGradebookItems(courseId, filter, true);
  }

  /**
   * A missing course counts as not Ultra; other persistence errors are rethrown unchecked.
   */
  private boolean isUltraCourse(Id courseId)
  {
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      return (null != course && course.getUltraStatus().isUltra());
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(Id itemId)
  {
    try
    {
      // An id with no item yields false.
      return isGradableItemAssociatedWithInvisibleUltraContent(GradableItemDAO.get().loadById(itemId));
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item)
  {
    return isGradableItemAssociatedWithInvisibleUltraContent(item, null);
  }

  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item, Boolean isUltraCourse)
  {
    if (null == isUltraCourse)
    {
      // Passing a non-null flag lets callers checking many items avoid loading the course each
      // time; null loads it.
      isUltraCourse = isUltraCourse(item.getCourseId());
    }

    if (isUltraCourse)
    {
      // Items without content are never reported as invisible.
      Content content = item.getCourseContent();
      if (content != null)
      {
        try
        {
          ContentDbLoaderEx cl = ContentDbLoaderEx.Default.getInstance();
          ContextManager cm = ContextManagerFactory.getInstance();
          // Visibility is evaluated for the context's current user; any failure is rethrown
          // wrapped in a RuntimeException.
          Content.ContentVisibility status = cl.userContentAccessStatus(content, cm.getContext().getUserId(), true);
          return Content.ContentVisibility.HIDDEN.equals(status);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    }
    return false;
  }

  @Override
  public boolean isGradableItemLinkedToExternalSubmissionsCourseAssessment(Id gradableItemId)
  {
    return GradableItemDAO.get().isGradableItemLinkedToExternalSubmissionsCourseAssessment(gradableItemId);
  }

  @Override
  public Map<Id, Boolean> areGradableItemsLinkedToExternalSubmissionCourseAssessment(final List<Id> gradableItemIds)
  {
    return GradableItemDAO.get().areGradableItemsLinkedToExternalSubmissionCourseAssessment(gradableItemIds);
  }

  @Override
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    // Items are filtered by grading period and book version.
    return _gradableItemDAO.getGrdableItemByGradingPeriod(gradingPeriodId, bookVersionNumber);
  }

  @Override
  public void updatePublicItemId(Id courseId, Id publicItemId) throws BbSecurityException
  {
    // Passing null clears the public item.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    _gradebookSettingsDAO.updatePublicItemId(courseId, publicItemId);
    // In Ultra courses the public-forced flag follows the id: true when an id is set, false when
    // cleared. Other courses leave the flag unchanged.
    if (isUltraCourse(courseId))
      _gradebookSettingsDAO.setPublicForced(courseId, (null != publicItemId));
  }

  @Override
  public void setPublicForced(Id courseId, boolean isPublicForced) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookSettingsDAO.setPublicForced(courseId, isPublicForced);
  }

  @Override
  public CumulativeGradingFormula getCumulativeFormulaForItem(Id itemId) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);

    // Requires only metadata view access, not full gradebook access.
    return _cumulativeGradingFormulaDAO.loadByItemId(itemId);
  }

  @Override
  public void createCumulativeFormulaItem(GradableItem item, String formula, Map<String, Id> aliasMap) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // The item is saved first so a new item has an id for the formula to reference.
    persistGradebookItem(item);
    try
    {
      CumulativeGradingFormula existingFormula = _cumulativeGradingFormulaDAO.loadByItemId(item.getId());
      // A null result is turned into KeyNotFoundException so that both a missing formula and a
      // lookup failure fall through to creating a new formula.
      if (existingFormula == null)
      {
        throw new KeyNotFoundException("" + item.getId()); // the formula should exist
      }

      existingFormula.setJsonFormula(formula);
      existingFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(existingFormula);
    }
    catch (KeyNotFoundException ke)
    {
      // create a new one
      CumulativeGradingFormula cFormula = new CumulativeGradingFormula();
      cFormula.setItemId(item.getId());
      cFormula.setJsonFormula(formula);
      cFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(cFormula);
    }
  }

  @Override
  @Deprecated
  public GradableItem createGradableItem(String title,
      Id courseId,
      double points,
      String linkId,
      String scoreProviderHandle,
      String categoryTitle,
      String schemaTitle,
      boolean isLimitedAttendance)
  {
    return createGradableItem(title, courseId, BigDecimal.valueOf(points), linkId, scoreProviderHandle, categoryTitle, schemaTitle, isLimitedAttendance);
  }

  @Override
  public GradableItem createGradableItem(String title, Id courseId, BigDecimal pointsBD, String linkId, String scoreProviderHandle, String categoryTitle, String schemaTitle,
      boolean isLimitedAttendance)
  {
    Id schemaId = Id.UNSET_ID;
    // The first schema with this title is used; if none exists the schema id stays UNSET_ID, and
    // this creation path does not replace it with a default.
    List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, schemaTitle, true);
    if (schemas != null && schemas.size() > 0)
    {
      schemaId = schemas.get(0).getId();
    }
    // Always visible to students, with no content, no due date and notification off.
    return createGradableItem(title, courseId, pointsBD, linkId, scoreProviderHandle, categoryTitle, schemaId, true, isLimitedAttendance, Id.UNSET_ID, false, null);

  }

  @Override
  @Deprecated
  public GradableItem createGradableItem(String title,
      Id courseId,
      double points,
      String linkId,
      String scoreProviderHandle,
      String categoryTitle,
      Id schemaId,
      boolean visibleToStudent,
      boolean isLimitedAttendance,
      Id courseContentId,
      boolean notify,
      Calendar dueDate)
  {
    return createGradableItem(title,
        courseId,
        BigDecimal.valueOf(points),
        linkId,
        scoreProviderHandle,
        categoryTitle,
        schemaId,
        visibleToStudent,
        isLimitedAttendance,
        courseContentId,
        notify,
        dueDate);
  }

  @Override
  public GradableItem createGradableItem(String title,
      Id courseId,
      BigDecimal pointsBD,
      String linkId,
      String scoreProviderHandle,
      String categoryTitle,
      Id schemaId,
      boolean visibleToStudent,
      boolean isLimitedAttendance,
      Id courseContentId,
      boolean notify,
      Calendar dueDate)
  {
    return createGradableItem(title,
        courseId,
        pointsBD,
        linkId,
        scoreProviderHandle,
        categoryTitle,
        schemaId,
        visibleToStudent,
        isLimitedAttendance,
        courseContentId,
        notify,
        dueDate,
        null,
        null,
        null);
  }

  /**
   * This is the API for creating new gradable items. The category is looked up by title and created if missing.
   */
  @Override
  public GradableItem createGradableItem(
      String title,
      Id courseId,
      BigDecimal pointsBD,
      String linkId,
      String scoreProviderHandle,
      String categoryTitle,
      Id schemaId,
      boolean visibleToStudent,
      boolean isLimitedAttendance,
      Id courseContentId,
      boolean notify,
      Calendar dueDate,
      Id ltiDomainId,
      String ltiResourceId,
      String ltiTag)
  {
    // Builds and persists directly through the DAO, so unlike persistGradebookItem there is no
    // security check, no schema default and no clearing of cached statistics.
    GradableItem gradableItem = new GradableItem();
    gradableItem.setLinkId(linkId);
    gradableItem.setCourseContentId(courseContentId);
    gradableItem.setCourseId(courseId);
    gradableItem.setVisibleToStudents(visibleToStudent);
    gradableItem.setDueDate(dueDate);
    gradableItem.setScoreProviderHandle(scoreProviderHandle);
    gradableItem.setTitle(title);
    if (pointsBD != null)
    {
      // Points are fixed at 15 decimal places with the gradebook rounding mode, for example 10
      // becomes 10.000000000000000; null points stay null.
      pointsBD = pointsBD.setScale(15, GradeFormat.ROUNDING_MODE);
    }
    gradableItem.setPointsBigDecimal(pointsBD);
    gradableItem.setLimitedAttendance(isLimitedAttendance);
    // New columns are appended after the course's highest position.
    gradableItem.setPosition(_gradableItemDAO.getMaxPosition(courseId) + 1);
    gradableItem.setGradingSchemaId(schemaId);
    GradebookType category = null;
    // The first category with this title in the course is used; if none exists a new category is
    // created and saved so its id can be set below.
    List<GradebookType> types = GradebookTypeDAO.get().getGradebookTypeByCourseAndTitle(courseId, categoryTitle);
    if (types != null && types.size() > 0)
    {
      category = types.get(0);
    }
    if (null == category)
    {
      category = new GradebookType();
      category.setTitle(categoryTitle);
      category.setCourseId(courseId);
      GradebookTypeDAO.get().persist(category);
    }

    // LTI support
    gradableItem.setLtiDomainId(ltiDomainId);
    gradableItem.setLtiResourceId(ltiResourceId);
    gradableItem.setLtiTag(ltiTag);

    gradableItem.setCategoryId(category.getId());
    gradableItem.setDateAdded(Calendar.getInstance());

    _gradableItemDAO.persist(gradableItem);

    if (notify)
    {
      notifyGradableItemChanged(gradableItem, null);
    }

    return gradableItem;
  }

  @Override
  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean syncExclusion)
  {
    // The DAO reports whether the stored value actually changed; exclusions are only resynced on a
    // real change and when syncExclusion is true.
    boolean valueChanged = GradableItemDAO.get().setLimitedAttendance(gradableItemId, limitedAttendance);
    if (valueChanged && syncExclusion)
    {
      if (limitedAttendance)
      {
        // if the item now limited attendance, it means none of the existing null grades counts to avg scores
        GradeAttendanceDAO.get().excludeNullGrades(gradableItemId);
      }
      else
      {
        // if the item now not limited attendance, it means all exclude_from_calculation should be reset.
        GradeAttendanceDAO.get().clearAllExclusion(gradableItemId);
      }
    }

  }

  @Override
  public void transferOwnershipToGradeCenter(Id gradableItemId)
  {
    // Clears the item's external references so the Grade Center owns it.
    GradableItemDAO.get().clearExternalReferences(gradableItemId);
  }

  @Override
  @Deprecated
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid)
  {
    // Legacy, cannot determine provider
    GradableItemDAO.get().clearExternalReferences(courseId, linkrefid);
  }

  @Override
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid, String scoreProviderHandle)
  {
    // Narrows the legacy lookup by provider handle as well as link reference id.
    GradableItemDAO.get().clearExternalReferences(courseId, linkrefid, scoreProviderHandle);
  }

  /**
   * Returns only columns whose score provider reports the content as no longer valid, after
   * attempting to transfer each one. A column whose transfer failed is logged but still returned.
   */
  @Override
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId)
  {
    // Get all the columns
    List<GradableItem> items = GradableItemDAO.get().getGradableItemsWithScoreProvider(courseId);

    // Find orphans
    Iterator<GradableItem> it = items.iterator();
    while (it.hasNext())
    {
      GradableItem item = it.next();
      ScoreProvider scoreProvider = item.getScoreProvider();
      // A null provider gives a null validity, which is treated like valid content and removed
      // from the result.
      Boolean isValid = (null == scoreProvider) ? null : scoreProvider.isValidContent(item);
      if (Boolean.FALSE.equals(isValid))
      {
        try
        {
          transferOwnershipToGradeCenter(item.getId());
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Could not transfer ownership for " + item.getId().toExternalString(), e);
        }
      }
      else
      {
        it.remove();
      }
    }
    return items;
  }

  /**
   * Prefix of the context attribute key; the course's external id is appended, so each course gets
   * its own cached list.
   */
  private static final String CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY = "CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY";

  /**
   * The first call in a context builds the list from book data for columns only and stores it on
   * the context; later calls for the same course return that same list. If loading fails, an empty
   * list is cached and returned.
   */
  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    String contextKey = CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY + courseId.toExternalString();
    // try to retrieve the column list from the context
    List<GradableItemForDisplay> odList = (List<GradableItemForDisplay>) ctx.getAttribute(contextKey);
    if (odList != null)
    {
      // it's cached, return it
      return odList;
    }

    BookData bookData = null;
    try
    {
      BookDataRequest bdr = new BookDataRequest(courseId);
      bdr.setForColumnsOnly(true);
      if (_securityCheck)
      {
        bookData = GradebookManagerFactory.getInstance().getBookData(bdr);
      }
      else
      {
        bookData = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getBookData(bdr);
      }
    }
    catch (GradebookException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }
    catch (BbSecurityException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }

    odList = new ArrayList<GradableItemForDisplay>();

    if (bookData != null)
    {
      // get to map the display name and itemIds
      List<GradableItem> columns = bookData.getGradableItems();
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook");
      // Category titles are shared across columns while building extended titles, so each category
      // is resolved once per call.
      HashMap<Id, String> typeTitles = new HashMap<Id, String>();

      for (GradableItem column : columns)
      {
        GradableItemForDisplay view = new GradableItemForDisplay();
        view.setId(column.getId().toExternalString());
        view.setTitle(column.getExtendedTitle(bundle, typeTitles));
        view.setCalculated(column.isCalculated());
        view.setPointsPossible(column.getPointsBigDecimal());
        view.setDueDate(column.getDueDate());
        view.setScoreProviderHandle(column.getScoreProviderHandle());
        odList.add(view);
      }

      // sort the list
      GenericFieldComparator<GradableItemForDisplay> compName = new GenericFieldComparator<GradableItemForDisplay>(true, "getTitle", GradableItemForDisplay.class);
      Collections.sort(odList, compName);
    }

    // put it into the context
    ctx.setAttribute(contextKey, odList);

    return odList;
  }

  @Override
  public void hideItem(long coursePk1, String itemId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try
    {
      // An item id that maps to a student-info attribute hides that info column in the course
      // layout; any other id is treated as a gradable item primary key.
      if (null != GradebookStudentInfoLayout.columnIdToAttributeName(itemId))
      {
        _gradebookStudentInfoLayoutDAO.updateVisible(Id.generateId(Course.DATA_TYPE, "" + coursePk1), false, itemId);
      }
      else
      {
        _gradableItemDAO.updateVisibleInBook(Id.generateId(GradableItem.DATA_TYPE, itemId), false);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId)
  {
    return loadNeedsReconciliationColumns(courseId, false);
  }

  /**
   * Collects delegated-grading columns of the course with outstanding attempts the current user
   * may reconcile. With stopAfterOne the loop ends at the first match; since candidates come from
   * a HashMap, which one is found first is unspecified.
   */
  private Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId, boolean stopAfterOne)
  {
    Map<Id, Boolean> potentials = new HashMap<Id, Boolean>();

    // Only delegated-grading columns are candidates; the second column tells whether grading is
    // anonymous.
    JdbcQueryHelper query = JdbcQueryHelper.get("select pk1, anonymous_grading_ind from gradebook_main where crsmain_pk1=? and delegated_grading_ind='Y'");
    JdbcQueryHelper.PerRow perRow = theQuery -> {
      Id id1 = theQuery.getId(1, GradableItem.DATA_TYPE);
      // A missing anonymous flag is read as false.
      Boolean isAnon = theQuery.getYesNo(2, false);

      potentials.put(id1, isAnon);
    };

    query.setId(1, courseId);
    query.forEach(perRow);

    Collection<NeedsReconciliationColumn> columns = new ArrayList<NeedsReconciliationColumn>();

    for (Map.Entry<Id, Boolean> entry : potentials.entrySet())
    {
      Id id = entry.getKey();

      try
      {
        GradableItem item = getGradebookItem(id);

        long numToReconcile;
        // Columns on group content count outstanding group attempts; all others count individual
        // attempts. Both counts take the anonymous flag.
        if (item.getCourseContent() != null && item.getCourseContent().getIsGroupContent())
        {
          numToReconcile = GroupAttemptDAO.get().countOutstandingGroupAttemptsNeedingReconciliation(id, entry.getValue());
        }
        else
        {
          numToReconcile = AttemptDAO.get().countOutstandingAttemptsNeedingReconciliation(id, entry.getValue());
        }

        Context ctx = ContextManagerFactory.getInstance().getContext();
        // A column is listed only when it has at least one attempt to reconcile and the context
        // user may reconcile it.
        if (numToReconcile > 0 && GradebookSecurityUtil.userCanReconcileGrades(ctx.getUserId(), item))
        {
          columns.add(new NeedsReconciliationColumn(id, item.getTitle(), item.getDueDate(), numToReconcile));

          if (stopAfterOne)
          {
            break;
          }
        }
      }
      catch (KeyNotFoundException e)
      {
        // Load or security failures for one column are logged and that column is left out.
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
      catch (PersistenceRuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
      catch (BbSecurityException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
    }

    return columns;
  }

  /**
   * Return true if there are any columns that need reconciliation, else false
   */
  @Override
  public boolean anyColumnsNeedReconciliation(Id courseId)
  {
    // Stops after the first qualifying column instead of counting them all.
    Collection<NeedsReconciliationColumn> columns = loadNeedsReconciliationColumns(courseId, true);
    return (columns.size() > 0);
  }

  /**
   * Assigns the owner of an attempt, or the group of a group attempt, to each chosen grader.
   * Matched ids are removed from the caller's chosenGraderIds, and the remaining ids become new
   * graders. Returns false when neither id is valid or when a matched grader grades everyone.
   */
  @Override
  public boolean addGradersToAttemptOwner(Id attemptId, Id groupAttemptId, Id gradableItemId, List<Id> chosenGraderIds)
      throws KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanConfigureDelegatedGrading(_securityCheck);
    boolean success;
    GradebookManager gbm = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    GradableItem gradableItem = getGradebookItem(gradableItemId);

    if (Id.isValid(attemptId))
    {
      GradeDetail grade = gbm.getGradeDetailForAttempt(attemptId);
      // The grade detail's course user id is retyped as a course membership id before it is
      // assigned to graders.
      Id courseUserId = grade.getCourseUserId();
      courseUserId.setDataType(CourseMembership.DATA_TYPE);

      // Possibilities:
      // Item has existing graders: NONE, RANDOM, ALL
      // Grader from chosenGraderIds may need to be added.
      // Grader from chosenGraderIds may need to be the only grader.

      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();

      // add or modify the existing graders to add the specific user
      if (graders != null)
      {
        for (DelegatedGrader grader : graders)
        {
          // Removing the matched id from chosenGraderIds is safe during this loop, because the
          // loop walks the grader set, not that list.
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1)
          {
            // this means that the grader is an appropriate grader, so we modify the grader by
            // adding the student
            DelegatedGrader.GraderType type = grader.getType();
            // A grader with no assignment becomes a random grader with count 1, so it can receive
            // this student.
            if (DelegatedGrader.GraderType.NONE.equals(type))
            {
              grader.setType(DelegatedGrader.GraderType.RANDOM);
              grader.setRandomCount(1);
            }
            else if (DelegatedGrader.GraderType.ALL.equals(type))
            {
              // this is the 'everyone grades everyone' case, therefore we don't try
              // and muddy the waters and return false here.
              return false;
            }
            // Graders already RANDOM or of other non-ALL types simply gain the student.
            grader.addCourseUser(courseUserId, true, true);

            // remove this from the list
            chosenGraderIds.remove(index);
          }
        }
      }

      // any remaining chosenGraderIds are leftover, so we add graders n' assign the student to them
      if (chosenGraderIds.size() > 0)
      {
        for (Id id : chosenGraderIds)
        {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(DelegatedGrader.GraderType.RANDOM);
          grader.setRandomCount(1);
          grader.addCourseUser(courseUserId, true, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }
      // Saved through the manager without its own security check, since delegation access was
      // already checked on entry.
      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else if (Id.isValid(groupAttemptId))
    {
      GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstance().getGroupAttempt(groupAttemptId);
      Id groupId = groupAttempt.getGroupId();

      // Add the graders to the group
      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();
      if (graders != null)
      {
        for (DelegatedGrader grader : graders)
        {
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1)
          {
            // this means that the grader is an appropriate grader, so we modify the grader by
            // adding the student
            if (DelegatedGrader.GraderType.NONE.equals(grader.getType()))
            {
              // A NONE grader becomes a GROUPS grader for this group.
              grader.setType(DelegatedGrader.GraderType.GROUPS);
              grader.setRandomCount(1);
            }
            else if (!DelegatedGrader.GraderType.GROUPS.equals(grader.getType()))
            {
              // Graders of any other non-GROUPS type are skipped and their id stays in the list,
              // so the loop below creates a new GROUPS grader for that user.
              continue;
            }
            grader.addGroup(groupId, true);

            // remove this from the list
            chosenGraderIds.remove(index);
          }
        }
      }

      // any remaining chosenGraderIds are leftover, so we add graders n' assign the student to them
      if (chosenGraderIds.size() > 0)
      {
        for (Id id : chosenGraderIds)
        {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(DelegatedGrader.GraderType.GROUPS);
          grader.setRandomCount(1);
          grader.addGroup(groupId, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }
      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else
    {
      // With neither id valid nothing is changed or saved.
      success = false;
    }
    return success;
  }

  @Override
  public boolean isViewOnly(Id graderUserId, StageableAttempt attempt, GradableItem gradableItem, Id studentCourseUserId)
  {
    // Delegated items: during reconciliation only reconcilers can edit; otherwise the grader must
    // be configured for this student, or for the group of a group attempt. Other items are
    // editable if any one of three grading entitlements is held.
    boolean viewOnly;
    if (gradableItem.isDelegatedGrading())
    {
      if (attempt.getReconciliationMode() != null)
      {
        // only reconcilers can actually grade the item
        viewOnly = !GradebookSecurityUtil.userCanReconcileGrades(graderUserId, gradableItem);
      }
      else
      {
        Id groupId = (attempt instanceof GroupAttempt) ? ((GroupAttempt) attempt).getGroupId() : null;

        // if it's not an appropriate item, make the user view only, else editable
        viewOnly = !DelegatedGraderDAO.get().isGraderConfiguredForUser(graderUserId, studentCourseUserId, gradableItem.getId(), groupId);
      }
    }
    else
    {
      // normal case: viewOnly is if all of these entitlements aren't included.
      viewOnly = !(GradebookEntitlement.EnterItemGrades.isEntitled() || GradebookEntitlement.EnterGradingFeedback.isEntitled() || GradebookEntitlement.OverrideItemGrades
          .isEntitled());
    }
    return viewOnly;
  }

  @Override
  @Deprecated
  public boolean isCanOverrideGrade(StageableAttempt attempt, GradableItem item)
  {
    // Uses the context's current user as the grader.
    Id graderId = ContextManagerFactory.getInstance().getContext().getUserId();
    return isCanOverrideGrade(attempt, graderId, item);

  }

  @Override
  public boolean isCanOverrideGrade(StageableAttempt attempt, Id graderId, GradableItem item)
  {
    // Because && binds tighter than ||, the result is true either for a non-delegated item with
    // the override entitlement, or for an attempt in reconciliation when the grader may reconcile.
    return !(item.isDelegatedGrading()) && GradebookEntitlement.OverrideItemGrades.isEntitled() ||
        (attempt.getReconciliationMode() != null && GradebookSecurityUtil.userCanReconcileGrades(graderId, item));
  }

  @Override
  public boolean isCanOverrideGroupMembers(StageableAttempt attempt, GradableItem item)
  {
    // Group members cannot be overridden for a delegated item in reconciliation; otherwise the
    // enter-grades entitlement decides.
    return !(item.isDelegatedGrading() && attempt.getReconciliationMode() != null) && GradebookEntitlement.EnterItemGrades.isEntitled();
  }

  /**
   * Query users delegated grading group. Return true if the item is not delegated or user is assigned group.
   *
   * @param graderUserId
   *          - UserId
   * @param gradableItemId
   *          - Gradable item Id
   * @return boolean true if user can grade the delegated coursecontent.
   */
  @Override
  public boolean userCanGradeItem(Id graderUserId, Id gradableItemId)
  {
    // check whether the item uses delegated grading
    JdbcQueryHelper query = new JdbcQueryHelper("select 1 from gradebook_main where pk1 = ? and delegated_grading_ind = 'Y'");
    query.setId(1, gradableItemId);
    // When no row matches the query, getFirstInt returns the default 0, so a non-delegated or
    // missing item lets anyone grade; delegated items defer to the grader assignment.
    return (query.getFirstInt(0) == 0) ? true : DelegatedGraderDAO.get().userCanGradeDelegatedItem(graderUserId, gradableItemId);
  }

  @Override
  public GradableItem getExternalGradableItem(Id courseId)
  {
    GradableItemDAO gradableItemDAO = GradableItemDAO.get();
    try
    {
      // Retrieve external gradable item
      return gradableItemDAO.loadExternalGradeItem(courseId);
    }
    catch (KeyNotFoundException e)
    {
      // No item - treat alike
      return null;
    }
  }

  @Override
  public boolean isExternalGradableItem(Id courseId, Id grabableItemId)
  {
    GradableItem externalItem = getExternalGradableItem(courseId);
    // False when the course has no external item.
    return (null != externalItem && externalItem.getId().equals(grabableItemId));
  }

  @Override
  public boolean isPublicForced(Id courseId)
  {
    return _gradebookSettingsDAO.isPublicForced(courseId);
  }

  private boolean hasGradingActivity(Id columnId) throws PersistenceException
  {
    // A null or zero count means no grading activity.
    Integer count = GradeDetailDAO.get().getGradeDetailsCount(columnId);
    if (count != null && count != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public Boolean deleteGradebookItem(Id columnId, Boolean onlyIfEmpty) throws PersistenceException, BbSecurityException
  {
    boolean canDelete = true;
    // onlyIfEmpty is unboxed here, so it must not be null. With true, a column with any grade
    // details is kept and false is returned.
    if (onlyIfEmpty)
    {
      canDelete = !hasGradingActivity(columnId);
    }
    if (canDelete)
    {
      deleteGradebookItem(columnId);
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public GradableItem persistGradebookItemAndNotify(GradableItem item,
      GradableItem oldItem,
      CoreRubricAssociationRequest rubricAssociationRequest,
      boolean notify) throws BbSecurityException
  {
    persistGradebookItem(oldItem, item, notify);
    // Rubric associations are saved after the item, so a new item already has the id they attach
    // to.
    if (null != rubricAssociationRequest)
    {
      RubricExtractionHelper.Factory.getInstance().persistRubricAssociations(rubricAssociationRequest, item.getId());
    }
    return item;
  }

  @Override
  public void updateDueDate(GradableItem item, Calendar dueDate) throws AccessException, PersistenceException
  {
    // The stored item is reloaded and only its due date changed, so other unsaved changes on the
    // passed item are not written; the passed item serves as the old copy for notification.
    GradableItem gradableItem = _gradableItemDAO.loadById(item.getId());
    gradableItem.setDueDate(dueDate);
    _gradableItemDAO.persist(gradableItem);
    notifyGradableItemChanged(gradableItem, item);
  }

  private void reposition(GradableItem item, int newPosition)
  {
    try
    {
      // The outcome definition id is built from the gradable item's external id string, so both
      // refer to the same record.
      Id odId = Id.generateId(OutcomeDefinition.DATA_TYPE, item.getId().getExternalString());
      OutcomeDefinitionDbPersister persister = OutcomeDefinitionDbPersister.Default.getInstance();
      persister.reposition(odId, newPosition);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  @Deprecated
  public Double calculatePointsPossibleForCalculatedColumn(GradableItem item)
  {
    return calculatePointsPossibleForCalculatedColumnBigDecimal(item).doubleValue();
  }

  @Override
  public BigDecimal calculatePointsPossibleForCalculatedColumnBigDecimal(GradableItem item)
  {
    Id courseId = item.getCourseId();
    Context context = ContextManagerFactory.getInstance().getContext();
    // Stored under a key distinct from getBookData, so the map of maximum points is cached
    // separately in the context.
    String key = "GradableItemManagerImpl.cached.bookdata" + courseId.toExternalString();
    Map<Id, BigDecimal> maxPoints = null;

    maxPoints = (Map<Id, BigDecimal>) context.getAttribute(key);

    if (maxPoints == null)
    {
      BookData bookData = getBookData(courseId);
      // Calculated column maximums are computed before points are read, so calculated columns
      // report their derived totals.
      bookData.computeCalculatedColumnsMaxPointsPossible();
      maxPoints = new HashMap<Id, BigDecimal>();
      List<GradableItem> items = bookData.getGradableItems();
      for (GradableItem gItem : items)
      {
        maxPoints.put(gItem.getId(), gItem.getPointsBigDecimal());
      }
      context.setAttribute(key, maxPoints);
    }

    BigDecimal result = maxPoints.get(item.getId());
    if (result != null)
    {
      return result;
    }

    // Items not in the course book data report zero points possible.
    return BigDecimal.ZERO;
  }

  @Override
  public Integer getItemsCountOfCalculatedColumn(GradableItem item)
  {
    Id courseId = item.getCourseId();
    BookData bookData = getBookData(courseId);
    // Uses the context-cached book data shared with getBookData.
    return bookData.getItemCountOfCalculatedItem(item.getId());
  }

  private BookData cacheBookDataForCourse(String key, final Id courseId)
  {
    // computeIfAbsent on the context attributes builds one BookData per key; items and formulas
    // are memoized suppliers, so each DAO query runs lazily on first use and only once.
    return (BookData) ContextManagerFactory.getInstance().getContext().getAttributes().computeIfAbsent(key, k -> {
      BookData book = new BookData(courseId);
      Supplier<List<GradableItem>> items = Suppliers.memoize(() -> GradableItemDAO.get().loadCourseGradebook(courseId, false, 0L, 0));
      book.setGradableItems(items);
      Supplier<List<CumulativeGradingFormula>> formulas = Suppliers.memoize(() -> CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
      book.setCumulativeGradingFormulas(formulas);
      return book;
    });
  }

  @Override
  public BookData getBookData(Id courseId)
  {
    // The key combines this interface's name and the course's external id, so each course gets its
    // own book data within a context.
    String key = GradableItemManager.class.getCanonicalName() + ".getBookData#" + courseId.toExternalString();
    return cacheBookDataForCourse(key, courseId);
  }

  @Override
  public void updateCourseContentId(GradableItem item, Id contentId) throws PersistenceException
  {
    _gradableItemDAO.updateCourseContentId(item, contentId);
  }

  @Override
  public void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider) throws PersistenceException
  {
    _gradableItemDAO.updateScoreProviderHandle(gradableItemId, scoreProvider);
  }

  protected void notifyGradableItemChanged(GradableItem newGradableItem, GradableItem oldGradableItem)
  {
    try
    {
      // The creation flag passed on is true exactly when no old item is given.
      GradebookManagerFactory.getInstance().handlesNotification(newGradableItem, null == oldGradableItem, oldGradableItem);
    }
    catch (Exception e)
    {
      // Failures are logged with the column title only and never propagate to the caller.
      LogServiceFactory.getInstance().logError("Failed to send notifications for saving the Grade Center column with title: " + newGradableItem.getTitle());
    }
  }

  @Override
  public int getNumNonSubmitters(Id columnId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Requires full gradebook access even though it only counts.
    return _gradableItemDAO.getNumNonSubmitters(columnId);
  }

  @Override
  public List<User> getNonSubmitters(Id columnId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradableItemDAO.getNonSubmitters(columnId);
  }
}
