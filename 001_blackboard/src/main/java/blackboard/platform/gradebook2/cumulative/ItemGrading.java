/*
 * Wraps one grade-center column as a leaf of a cumulative formula tree. It looks the column up in
 * the book data, uses the stored grade when the column is not calculated, and otherwise recurses
 * into the column's own formula. Both traversal methods first reject an item id already in the set
 * of ancestor ids, so a formula that reaches itself raises CyclicDependencyException. Runtime
 * failures are logged and turned into null. toResult converts one stored grade into a Result, and
 * MaxMinAllGrading reuses it too.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class ItemGrading
implements CumulativeGrading
{
  private final Id _itemId;
  /**
   * When true, both traversal methods return null, so the column adds no ids and no result.
   */
  private final boolean _exclude;
  
  public Id getItemId() {
    return this._itemId;
  }
  
  public boolean isExclude() {
    return this._exclude;
  }
  
  public ItemGrading(Id itemId) {
    this._itemId = itemId;
    this._exclude = false;
  }
  
  public ItemGrading(Id itemId, boolean exclude) {
    this._itemId = itemId;
    this._exclude = exclude;
  }
  
  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
    if (previousItemIds.contains(_itemId)) {
      throw new CyclicDependencyException(_itemId);
    }
    try {
      GradableItem item = bookData.getItem(_itemId);
      // Null means the column adds no ids: the item is missing, it is excluded, or it was reached
      // from inside another formula (non-empty ancestor set) and is not scorable. A top-level call
      // with an empty set still includes a non-scorable item.
      if (item == null || _exclude || (!previousItemIds.isEmpty() && !item.isScorable())) {
        return null;
      }
      if (!item.isCalculated()) {
        Set<Id> idSet = new HashSet<Id>(1);
        idSet.add(_itemId);
        return idSet;
      }
      CumulativeGradingFormula definition = bookData.getFormula(_itemId);
      if (definition == null) {
        return null;
      }
      // The caller's set is copied rather than changed, so this id marks ancestors on this path
      // only. Two sibling branches that both reference the same column are therefore not reported
      // as a cycle.
      Set<Id> localPreviousItemIds = new HashSet<Id>();
      localPreviousItemIds.addAll(previousItemIds);
      localPreviousItemIds.add(_itemId);
      
      return definition.getFormula().getCumulativeItemIdSet(bookData, localPreviousItemIds);
    }
    catch (RuntimeException e) {
      LogServiceFactory.getInstance().logError("error while getCumulativeItemIdSet for column " + _itemId, e);
    }
    return null;
  }
  
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
    if (previousItemIds.contains(_itemId)) {
      throw new CyclicDependencyException(_itemId);
    }
    try {
      GradableItem item = bookData.getItem(_itemId);
      if (item == null) {
        return null;
      }
      if ((_exclude) || ((!previousItemIds.isEmpty()) && (!item.isScorable()))) {
        return null;
      }
      GradeWithAttemptScore score = bookData.get(studentId, item.getId());
      // A plain column's stored grade is used directly. A calculated column falls through and is
      // recomputed even when a grade row exists.
      if ((score != null) && (!item.isCalculated())) {
        return toResult(item, score, bookData.isCalculateReadyToPostGrade());
      }
      // Reached only when there is no grade row or the column is calculated; a limited-attendance
      // item then counts as exempt.
      if (item.isLimitedAttendance()) {
        return Result.EXEMPTED;
      }
      CumulativeGradingFormula definition = bookData.getFormula(_itemId);
      if (definition == null) {
        // With no formula defined, the result has a null score and the item's own points possible.
        return new Result(null, item.getPointsBigDecimal());
      }
      Set<Id> localPreviousItemIds = new HashSet<Id>();
      localPreviousItemIds.addAll(previousItemIds);
      localPreviousItemIds.add(_itemId);
      CumulativeGrading formula = definition.getFormula();
      Result result = formula.evaluate(studentId, bookData, localPreviousItemIds);
      // For a calculated column that has a stored grade row, the formula only supplies the points
      // possible, written into that row. The score itself still comes from the stored grade
      // through toResult.
      if (score != null) {
        score.setPointsPossible((null != result) ? result.getPointsPossibleBigDecimal() : item.getPointsBigDecimal());
        
        return toResult(item, score, bookData.isCalculateReadyToPostGrade());
      }
      // Only a freshly computed result without a grade row is recorded back into the book data.
      bookData.addCalculatedResult(studentId, _itemId, result);
      return result;
    }
    catch (RuntimeException e) {
      LogServiceFactory.getInstance().logError("error while evaluating student " + studentId + " for column " + _itemId, e);
    }
    return null;
  }
  

  public String toLocaleString(BookData bookData)
  {
    GradableItem item = bookData.getItem(_itemId);
    if (item == null) {
      return "?";
    }
    return item.getTitle();
  }
  
  /**
   * The checks run in order: a missing grade gives exempt (limited attendance) or a null score,
   * then corrupt, then exempted, then the null-grade rules, and only then a numeric result.
   */
  public static final Result toResult(GradableItem item, GradeWithAttemptScore score, boolean includeReadyToPost) {
    if ((null == score) && (item.isLimitedAttendance())) {
      return Result.EXEMPTED;
    }
    if (null == score) {
      return new Result(null, item.getPointsBigDecimal());
    }
    if (score.isCorrupt()) {
      return Result.CORRUPT;
    }
    if (score.isExempted()) {
      return Result.EXEMPTED;
    }
    
    boolean isNullGrade = false;
    // When ready-to-post grades count, a null grade is still used if its attempt is ready to post
    // and needs grading, or if a manual grade is pending.
    if (includeReadyToPost) {
      if ((score.isNullGrade()) && (!hasReadyToPostAttemptGrade(score)) && (!score.hasPendingManualGrade())) {
        isNullGrade = true;
      }
    } else if (score.isNullGrade()) {
      isNullGrade = true;
    }
    
    if (isNullGrade) {
      return new Result(null, item.getPointsBigDecimal());
    }
    
    BigDecimal pointsPossibleBD = null;
    BigDecimal scorePointsPossibleBD = score.getPointsPossibleBigDecimal();
    // A stored points possible of exactly zero is replaced by the item's points. A null value
    // stays null.
    if ((scorePointsPossibleBD != null) && (scorePointsPossibleBD.compareTo(BigDecimal.ZERO) == 0)) {
      pointsPossibleBD = item.getPointsBigDecimal();
    } else {
      pointsPossibleBD = scorePointsPossibleBD;
    }
    
    if (null != pointsPossibleBD) {
      // Dividing by one rescales to 15 decimal places, e.g. 10 becomes 10.000000000000000, so
      // later comparisons and divisions share one scale.
      pointsPossibleBD = pointsPossibleBD.divide(BigDecimal.ONE, 15, GradeFormat.ROUNDING_MODE);
    }
    
    BigDecimal scoreValueBD = score.getScoreValueBigDecimal(includeReadyToPost);
    
    return new Result(scoreValueBD, pointsPossibleBD);
  }
  
  private static boolean hasReadyToPostAttemptGrade(GradeWithAttemptScore score) {
    return (score.isReadyToPost()) && (score.getAttemptStatus().intValue() == AttemptStatus.NEEDS_GRADING
      .getDbIntValue());
  }
}
