/*
 * Loads grading-queue attempt rows through select queries built from the value object's annotation
 * mapping, then filters and annotates them for the current grader. The single-row lookups by
 * attempt or group attempt keep rows that belong to the context user or to no grader, then choose
 * one row. The list lookups run with a result handler that builds value objects from named
 * columns. They then pass through getSortedAndCorrectAttemptList, which drops duplicate and
 * already handled rows, localizes category names and stamps per-item counts. Grader filters read
 * the user id from the current context, so a context must be set before these calls.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingQueueAttemptVO;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GradingQueueAttemptDAO extends SimpleDAO<GradingQueueAttemptVO>
{


  public GradingQueueAttemptDAO()
  {
    // Registers the value object class and its name with SimpleDAO; getMap supplies the column
    // mapping that every query here is built from.
    super(GradingQueueAttemptVO.class, "GradingQueueAttemptVO");
  }

  /**
   * Each call returns a new DAO; instances keep no state between queries.
   */
  public static GradingQueueAttemptDAO get()
  {
    return new GradingQueueAttemptDAO();
  }

  public DbObjectMap getMap()
  {
    // The mapping comes from annotations on GradingQueueAttemptVO and is looked up again on each
    // call.
    return AnnotationMappingFactory.getMap(GradingQueueAttemptVO.class);
  }

  /**
   * loads attempt row(s) for the given {@link Attempt} identifier and returns the graded attempt row, if present,
   * otherwise returns an ungraded attempt row (the first attempt row found).
   *
   * @param attemptId
   *          the {@link Attempt} identifier
   * @return {@link GradingQueueAttemptVO} instance
   * @throws Exception
   */
  public GradingQueueAttemptVO getByAttemptId(final Id attemptId)
    throws Exception
  {
    // Passing false keeps the grader filter, so rows owned by another grader are never candidates.
    return getByAttemptId(attemptId, false);
  }


  /**
   * With getFirstStagedAttempt true the grader filter is skipped, so rows for every grader are
   * loaded and the first row with any grader set wins.
   */
  public GradingQueueAttemptVO getByAttemptId(final Id attemptId, final boolean getFirstStagedAttempt)
    throws Exception
  {
    // An unset or invalid id fails fast, before any context lookup or query.
    if(!Id.isValid(attemptId))
      throw new IllegalArgumentException("attemptId=" + attemptId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    final Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("attemptId", attemptId));

    if(!getFirstStagedAttempt)
    {
      final Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
      final Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
      final Criterion graderIdNull = cb.isNull("graderUserId");
      // Keeps rows assigned to the current user or to no grader; rows held by another grader are
      // excluded.
      c.add(cb.or(graderIdEquals, graderIdNull));
    }

    try
    {
      List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);

      if(list.size() == 1)
        return list.get(0);

      // With several rows, the first row that has a grader is preferred; for rows [unassigned,
      // assigned to current user] the second is returned.
      for(GradingQueueAttemptVO option : list)
        if(option.getGraderUserId() != null)
          return option;

      // conflict or no rows
      return list.size() > 0 ? list.get(0) : null;
    }
    catch (PersistenceRuntimeException e)
    {
      // Unwraps a missing-key cause so callers can catch the checked KeyNotFoundException; other
      // runtime failures are rethrown unchanged.
      if (e.getCause() instanceof KeyNotFoundException)
        throw (KeyNotFoundException) e.getCause();
      throw e;
    }
  }

  public GradingQueueAttemptVO getByGroupAttemptId(final Id groupAttemptId)
      throws Exception
  {
    // Defaults to the grader-filtered lookup, as in getByAttemptId.
    return getByGroupAttemptId(groupAttemptId, false);
  }

  /**
   * loads attempt row(s) for the given {@link GroupAttempt} identifier and returns the graded attempt row, if present,
   * otherwise returns an ungraded attempt row (the first attempt row found).
   *
   * @param groupAttemptId
   *          the {@link GroupAttempt} identifier
   * @return {@link GradingQueueAttemptVO} instance
   * @throws Exception
   */
  public GradingQueueAttemptVO getByGroupAttemptId(final Id groupAttemptId, boolean getFirstStagedAttempt)
      throws Exception
  {
    if (!Id.isValid(groupAttemptId))
      throw new IllegalArgumentException("groupAttemptId=" + groupAttemptId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    final Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("groupAttemptId", groupAttemptId));
    // Requiring groupId excludes rows for the group attempt that carry no group information.
    c.add(cb.isNotNull("groupId"));

    if(!getFirstStagedAttempt)
    {
      final Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
      final Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
      final Criterion graderIdNull = cb.isNull("graderUserId");
      c.add(cb.or(graderIdEquals, graderIdNull));
    }

    try
    {
      final List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);

      if (list.size() == 1)
        return list.get(0);

      for (GradingQueueAttemptVO option : list)
        if (option.getGraderUserId() != null)
          return option;

      // conflict or no rows
      return list.size() > 0 ? list.get(0) : null;
    }
    catch (PersistenceRuntimeException e)
    {
      if (e.getCause() instanceof KeyNotFoundException)
        throw (KeyNotFoundException) e.getCause();
      throw e;
    }
  }

  /**
   * Returns rows for one course membership and item with no grader or status filter; cleanup runs
   * with a null status, so only duplicate removal, localization and per-item counts apply.
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getByCourseMemAndItemId(Id coursemembershipId, Id itemId)
  {
    if ( (coursemembershipId == null) || (!coursemembershipId.isSet()))
      throw new IllegalArgumentException("coursemembershipId=" + coursemembershipId);

    if(!Id.isValid(itemId))
      throw new IllegalArgumentException("itemId=" + itemId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseUserId", coursemembershipId));
    if (itemId != null)
    {
      c.add(cb.equal("itemId", itemId));
    }

    // The custom handler reads columns by name, so the handler builds the results instead of the
    // annotation mapping.
    q.setResultHandler(new GradingQueueAttemptResultHandler());

    try
    {
      q.run();
    }
    catch (PersistenceException e)
    {
        // Checked persistence failures are rethrown unchecked, matching the method's lack of a
        // throws clause.
        throw new PersistenceRuntimeException(e);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, null, false);
  }

  /**
   * Loads the group attempt first to find its group and item, then returns every queue row for
   * that group and item, with no grader filter.
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getAllGroupsByGroupAttemptId(Id groupAttemptId)
  {
    if(!Id.isValid(groupAttemptId))
      throw new IllegalArgumentException("groupAttemptId=" + groupAttemptId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());

    try {
      GroupAttemptDAO gradDao = GroupAttemptDAO.get();
      // A failed load here, or any query failure below, is wrapped in PersistenceRuntimeException
      // by the catch.
      GroupAttempt groupAttempt = gradDao.loadById(groupAttemptId);

      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();

      c.add(cb.equal("groupId", groupAttempt.getGroupId()));
      c.add(cb.equal("itemId", groupAttempt.getGradableItemId()));

      q.setResultHandler(new GradingQueueAttemptResultHandler());

      q.run();
    } catch (Exception e) {
      throw new PersistenceRuntimeException(e);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, null, false);
  }

  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId, Id itemId, AttemptStatus status)
  {
    // Defaults to excluding attempts that do not count toward the grade.
    return getByCourseItemStatus(courseId, itemId, status, false);
  }

  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId, Id itemId, AttemptStatus status, boolean inclNonCountingAttempts)
  {
    // Defaults to no ordering.
    return getByCourseItemStatus(courseId, itemId, status, false, inclNonCountingAttempts);
  }

  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId, Id itemId, AttemptStatus status, boolean orderByAttemptDate, boolean inclNonCountingAttempts)
  {
    // Only the course is required; a null item or status leaves that filter off.
    if ((courseId == null) || (!courseId.isSet()))
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));

    if (itemId != null)
    {
      c.add(cb.equal("itemId", itemId));
    }

    if (status != null)
    {
      if (status.equals(AttemptStatus.NEEDS_GRADING))
      {
        // NEEDS_GRADING is widened to also match NEEDS_MORE_GRADING rows, and such rows must have
        // either a score provider handle or an external attempt handler URL.
        c.add(cb.in("status", new Object[]{AttemptStatus.NEEDS_GRADING.getDbIntValue(), AttemptStatus.NEEDS_MORE_GRADING.getDbIntValue()}));
        final Criterion scoreProviderHandleNotNull = cb.isNotNull("scoreProviderHandle");
        final Criterion extAttemptHandlerUrlNotNull = cb.isNotNull("extAtmptHandlerUrl");
        c.add(c.or(scoreProviderHandleNotNull, extAttemptHandlerUrlNotNull));
      }
      else
      {
        // Any other status is matched exactly by its database value.
        c.add(cb.equal("status", status.getDbIntValue()));
      }
    }

    q.setResultHandler(new GradingQueueAttemptResultHandler());

    final Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    final Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
    final Criterion graderIdNull = cb.isNull("graderUserId");
    final Criterion notDelegated = cb.equal("delegatedGrading",false);

    // Keeps the user's own rows, plus unassigned rows only when delegated grading is off;
    // unassigned rows under delegated grading are excluded.
    c.add(cb.or(graderIdEquals, cb.and(graderIdNull, notDelegated)));

    if (orderByAttemptDate)
    {
      // Without this flag, rows come back in whatever order the database returns.
      q.addOrderBy("attemptDate");
    }

    try
    {
      q.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    // Passing the status lets the cleanup apply its needs-grading filters; other statuses skip
    // them.
    return getSortedAndCorrectAttemptList(attempts, status, inclNonCountingAttempts);
  }


  /**
   * Removes duplicate and already handled attempts, localizes category names and sets the attempt count per item.
   *
   * @param attempts
   * @param status
   * @param inclNonCountingAttempts
   *          - true to include previous attempts which do not count toward grade
   * @return the filtered attempt list
   */
  private List<GradingQueueAttemptVO> getSortedAndCorrectAttemptList(List<GradingQueueAttemptVO> attempts,
      AttemptStatus status, boolean inclNonCountingAttempts)
  {
    // Collects group attempt ids of rows that carry group info; rows without group info for the
    // same ids are duplicates.
    List<Id> actualGroupAttemptsFound = new ArrayList<>();
    // The bundle is fetched once and reused to localize every category name below.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook_type");
    for(GradingQueueAttemptVO attempt : attempts)
    {
      if (attempt.getGroupAttemptId() != null && attempt.getGroupId() != null)
      {
        actualGroupAttemptsFound.add(attempt.getGroupAttemptId());
      }
    }

    // Group attempts whose group-less duplicate is already reconciled; their group rows are
    // dropped later in the needs-grading pass.
    Set<Id> alreadyReconciledGroups = new HashSet<>();
    if (actualGroupAttemptsFound.size() > 0)
    {
      List<GradingQueueAttemptVO> toRemove = new ArrayList<>();
      for(GradingQueueAttemptVO attempt : attempts)
      {
        // Check if row is GA w/o group info AND matching GA w/ group info could be found
        if (attempt.getGroupAttemptId() != null && attempt.getGroupId() == null &&
            actualGroupAttemptsFound.contains(attempt.getGroupAttemptId()))
        {
          // Example: group attempt G has one row with groupId and one without; the one without is
          // queued for removal, and if it is reconciled G is recorded.
          toRemove.add(attempt);
          if (attempt.isDelegatedReconciled())
          {
            alreadyReconciledGroups.add(attempt.getGroupAttemptId());
          }
        }
      }

      //Remove duplicate join attempt data
      for(GradingQueueAttemptVO attempt : toRemove)
      {
        // Removal happens after the scan so the list is not changed while it is being iterated.
        attempts.remove(attempt);
      }
    }

    //Remove if anonymous and already reconciled
    if (status != null && (status.equals(AttemptStatus.NEEDS_GRADING) ||
        status.equals(AttemptStatus.NEEDS_MORE_GRADING)))
    {
      //Gather all group attempts already mapped. We only need to do this for the group attempts that are unmapped
      //must have groupAttemptId, attemptId set which means that it is mapped and groupId not set which means unmapped
      Set<Id> grpAttemptsMappedToIndAttempts = attempts.stream().filter(a -> ((null != a.getGroupAttemptId()) &&
          (null != a.getAttemptId()) && (null == a.getGroupId()))).map(a -> a.getGroupAttemptId()).collect(Collectors.toSet());
      // An explicit iterator lets rows be removed during the scan without a concurrent
      // modification error.
      Iterator<GradingQueueAttemptVO> iter = attempts.iterator();
      while(iter.hasNext())
      {
        GradingQueueAttemptVO attempt = iter.next();

        // Anonymous rows are dropped once the staged anonymous row for the attempt, or else for
        // its group attempt, is COMPLETED; other anonymous rows fall through to the counting
        // check.
        if (attempt.isAnonymousInd())
        {
          final AttemptStagedGrading row = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(
              attempt.getAttemptId());
          if ((row != null) && (row.getStatus() == AttemptStatus.COMPLETED))
          {
            iter.remove();
            continue;
          }
          else if (attempt.getGroupAttemptId() != null)
          {
            final GroupAttemptStagedGrading grpRow = GroupAttemptStagedGradingDAO.get()
                .loadAnonymousRowByAttemptId(attempt.getGroupAttemptId());
            if ((grpRow != null) && (grpRow.getStatus() == AttemptStatus.COMPLETED))
            {
              iter.remove();
              continue;
            }
          }
        }
        else if(attempt.isDelegatedReconciled())
        {
          // Reconciled delegated rows are already handled and leave the queue.
          iter.remove();
          continue;
        }
        else if(attempt.getGroupAttemptId() != null && alreadyReconciledGroups.contains(attempt.getGroupAttemptId()))
        {
          // Drops the group row whose group-less duplicate was reconciled in the earlier pass.
          iter.remove();
          continue;
        }
        //row for group attempt where group attempt is not mapped to an individual attempt and there are no individual attempts that are mapped to this group attempt
        else if ((null != attempt.getGroupAttemptId()) && (null != attempt.getGroupId()) && (null == attempt.getAttemptId()) && // group attempt (unmapped) data
                 !grpAttemptsMappedToIndAttempts.contains(attempt.getGroupAttemptId()) && // true if the group attempt is not mapped
                 (0 == AttemptDAO.get().loadAttemptCountWithGroupAttemptId(attempt.getGroupAttemptId()))) // true if there are no attempts with this group attempt
        {
          // Drops an unmapped group row when no individual attempt points to its group attempt;
          // this costs one count query per such row.
          iter.remove();
          continue;
        }

        // Runs only for rows that passed the checks above; passing true keeps rows that do not
        // count toward the grade.
        if (!inclNonCountingAttempts && !attempt.getCountsTowardsGrade())
        {
          iter.remove();
        }
      }
    }

    // Set the item attempt count for counting multiple attempt
    Map<Id, Integer> attemptsPerItemMap = new HashMap<Id, Integer>();
    // Counts surviving rows per item; for three rows of item A and one of item B, the map ends as
    // A to 3 and B to 1.
    for(GradingQueueAttemptVO attempt : attempts)
    {
      Integer oldQty = attemptsPerItemMap.get(attempt.getItemId());
      int newQty = (null == oldQty ? 1 : oldQty + 1);
      attemptsPerItemMap.put(attempt.getItemId(), newQty);

      // Localize the category name
      String categoryName = attempt.getCategoryName();
      if(StringUtil.notEmpty(categoryName))
      {
        // The stored category name is used as a key into the gradebook_type bundle, and the
        // looked-up text replaces it.
        attempt.setCategoryName(bundle.getString(categoryName));
      }
    }

    // After going through all the attempts we have the itemId to qty so we can update each
    // attempt with its proper qty, we can't assume it gets set in the for loop above when
    // there are multiple attempts for the same item
    for (GradingQueueAttemptVO attempt : attempts)
    {
      attempt.setAttemptsPerItem(attemptsPerItemMap.get(attempt.getItemId()));
    }

    // The caller's list is changed in place and then returned.
    return attempts;
  }

  /**
   * Builds one value object per result row; column indexes are resolved once before the loop.
   */
  private static class GradingQueueAttemptResultHandler implements ResultHandler
  {
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst)
      throws SQLException, PersistenceException
    {
      // findColumn throws SQLException when a column is absent, so the query must select every
      // column named here.
      int  attemptIdIndex = rst.findColumn("attempt_pk1");
      int  itemIdIndex = rst.findColumn("item_pk1");
      int  groupAttemptIdIndex = rst.findColumn("group_attempt_pk1");
      int  categoryIdIndex = rst.findColumn("category_pk1");
      int  courseUserIdIndex = rst.findColumn("course_user_pk1");
      int  groupIdIndex = rst.findColumn("group_pk1");
      int  attemptStatusIndex = rst.findColumn("attempt_status");
      int  attemptDateIndex = rst.findColumn("attempt_date");
      int  itemDueDateIndex = rst.findColumn("item_due_date");
      int  categoryNameIndex = rst.findColumn("category_name");
      int  groupNameIndex = rst.findColumn("group_name");
      int  itemNameIndex = rst.findColumn("item_name");
      int  scoreProviderHandlerIndex = rst.findColumn("score_provider_handle");
      int  extAtmptHandlerUrlIndex = rst.findColumn("ext_atmpt_handler_url");
      int  scorableIndIndex = rst.findColumn("scorable_ind");
      int  firstNameIndex = rst.findColumn("firstname");
      int  lastNameIndex = rst.findColumn("lastname");
      int  middleNameIndex = rst.findColumn("middlename");
      int  titleIndex = rst.findColumn("title");
      int  otherNameIndex = rst.findColumn("othername");
      int  suffixIndex = rst.findColumn("suffix");
      int  attemptIndexIndex = rst.findColumn("attempt_index");
      int  attemptQtyIndex = rst.findColumn("attempt_qty");
      int  graderUserIdIndex = rst.findColumn("grader_user_pk1");
      int  anonymousInx = rst.findColumn("anonymous_ind");
      int  delegAnonymousIndex = rst.findColumn("reconciled_deleg_ind");
      int  delegGradingIndex = rst.findColumn("delegated_grading_ind");
      int  aggregation_modelIndex = rst.findColumn("aggregation_model");

      List<Object> lst = new ArrayList<Object>();
      JdbcQueryHelper rsHelper = new JdbcQueryHelper(rst);
      while (rst.next())
      {
        GradingQueueAttemptVO vo = new GradingQueueAttemptVO();
        vo.setItemId(rsHelper.getId(itemIdIndex, GradableItem.DATA_TYPE));
        vo.setItemName(rsHelper.getString(itemNameIndex));
        vo.setItemDueDate(rsHelper.getCalendar(itemDueDateIndex));
        vo.setScoreProviderHandle(rsHelper.getString(scoreProviderHandlerIndex));
        vo.setExtAtmptHandlerUrl(rsHelper.getString(extAtmptHandlerUrlIndex));
        vo.setScorableInd(rsHelper.getYesNo(scorableIndIndex, false));
        vo.setCategoryId(rsHelper.getId(categoryIdIndex, GradebookType.DATA_TYPE));
        vo.setCategoryName(rsHelper.getString(categoryNameIndex));
        vo.setCourseUserId(rsHelper.getId(courseUserIdIndex, CourseMembership.DATA_TYPE));
        vo.setLastName(rsHelper.getString(lastNameIndex));
        vo.setFirstName(rsHelper.getString(firstNameIndex));
        vo.setMiddleName(rsHelper.getString(middleNameIndex));
        vo.setTitle(rsHelper.getString(titleIndex));
        vo.setOtherName(rsHelper.getString(otherNameIndex));
        vo.setSuffix(rsHelper.getString(suffixIndex));
        vo.setAttemptId(rsHelper.getId(attemptIdIndex, AttemptDetail.DATA_TYPE));
        // The status is passed on as read; the helper derives one when it is null.
        getNotNullAttemptStatus(vo, rsHelper.getInt(attemptStatusIndex));
        vo.setAttemptDate(rsHelper.getCalendar(attemptDateIndex));
        vo.setGroupAttemptId(rsHelper.getId(groupAttemptIdIndex, GroupAttempt.DATA_TYPE));
        vo.setGroupId(rsHelper.getId(groupIdIndex, Group.DATA_TYPE));
        vo.setGroupName(rsHelper.getString(groupNameIndex));
        vo.setAttemptIndex(rsHelper.getInt(attemptIndexIndex));
        vo.setAttemptQty(rsHelper.getInt(attemptQtyIndex));
        vo.setGraderUserId(rsHelper.getId(graderUserIdIndex, User.DATA_TYPE));
        vo.setAnonymousInd(rsHelper.getYesNo(anonymousInx, false));
        vo.setDelegatedReconciled(rsHelper.getYesNo(delegAnonymousIndex, false));
        vo.setDelegatedGrading(rsHelper.getYesNo(delegGradingIndex, false));
        // The stored integer is turned into an aggregation model through fromDbValue.
        vo.setAggregationModel(GradableItem.AttemptAggregationModel.fromDbValue(rsHelper.getInt((aggregation_modelIndex))));

        lst.add(vo);
      }

      return lst;
    }

    // Sets the given status, or derives one from the grade and interactive counts when the stored status is null
    private void getNotNullAttemptStatus(GradingQueueAttemptVO attempt, Integer attemptStatus)
    {
      // A stored status is used as is, with no further query.
      if(null != attemptStatus)
      {
        attempt.setStatus(attemptStatus);
        return;
      }
      
      // Each row that has a null status logs a warning and costs one extra query.
      LogServiceFactory.getInstance().logWarning("The attempt "+ attempt.getAttemptId() + " has null status needs to be fixed.");
      // Joins the attempt to its interactive counts and their definitions; it matches only while
      // the attempt's status is still null.
      String sql = "select a.grade, ic.count, icd.trigger_count " +
          "from attempt a, interactive_count ic, interactive_count_col_def icd " +
          "where a.pk1 = ? " +
          "and a.status is null " +
          "and ic.attempt_pk1 = a.pk1 and ic.col_def_pk1 = icd.pk1";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setId(1, attempt.getAttemptId());
      // Fallback status, kept when no row matches or when a grade is set with a zero count.
      int calculatedAttemptStatus = 7;
      try
      {
        query.executeQuery();
        // Only the first joined row is read.
        if(query.next())
        {
          String grade = query.getString(1);
          int count = query.getInt(2);
          int triggerCount = query.getInt(3);
          
          if(StringUtil.isEmpty(grade))
          {
            if(count == 0)
            {
              calculatedAttemptStatus = 1;
            }
            else
            {
              // Example: with no grade, count 2 and trigger 5 give 3, while count 5 and trigger 5
              // give 6.
              calculatedAttemptStatus = count < triggerCount ? 3 : 6;
            }
          }
          else if(count != 0)
          {
            // Example: with a grade, count 2 and trigger 5 give 8, while a count of 5 or more
            // gives 9.
            calculatedAttemptStatus = count < triggerCount ? 8 : 9;
          }
        }
      }
      finally
      {
        // The query is closed even when execution throws; the SQLException still leaves
        // processResults.
        query.close();
      }
      // The derived status is set only on the value object; this code never writes it back to the
      // attempt row.
      attempt.setStatus(calculatedAttemptStatus);

    }

  }
}
