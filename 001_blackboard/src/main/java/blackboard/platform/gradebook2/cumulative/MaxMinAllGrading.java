/*
 * Picks, for one student, the single grade with the highest or lowest percentage among all
 * gradable items of the book, optionally limited to one grading period. It returns that grade with
 * its own points possible rather than a sum. Items are scanned in the order the book data returns
 * them, and isIgnored decides which ones take part. A later item replaces the current pick only
 * when its score-to-points ratio is strictly higher (max) or lower (min), so ties keep the earlier
 * item.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MaxMinAllGrading
implements CumulativeGrading
{
  private final boolean _max;
  private final Id _gradingPeriod;
  private final boolean _running;
  
  public MaxMinAllGrading(boolean max, Id gradingPeriod, boolean running)
  {
    this._max = max;
    this._gradingPeriod = gradingPeriod;
    this._running = running;
  }
  

  /**
   * Reports every gradable item, ignoring the grading-period and grade-item filters that evaluate
   * applies. It does no cycle check against the ancestor ids.
   */
  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
    Set<Id> idSet = new HashSet<Id>();
    for (GradableItem item : bookData.getGradableItems()) {
      idSet.add(item.getId());
    }
    return idSet;
  }
  
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) {
    BigDecimal maxminBD = BigDecimal.ZERO;
    BigDecimal pointsBD = BigDecimal.ZERO;
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);
    for (GradableItem item : bookData.getGradableItems()) {
      // Items failing isGradeItem(false) are skipped before any other test.
      if (!item.isGradeItem(false)) {
        continue;
      }
      // A null grading period means items from all periods are considered.
      if ((_gradingPeriod != null) && (!_gradingPeriod.equals(item.getGradingPeriodId()))) {
        continue;
      }
      GradeWithAttemptScore grade = null;
      if (studentScores != null) {
        grade = studentScores.get(item.getId());
      }
      // Exempt grades are always skipped; null grades are skipped only in running mode and
      // otherwise count as zero.
      if (!isIgnored(item, grade, _running, bookData.isCalculateReadyToPostGrade())) {
        BigDecimal currentGradeBD = null;
        // A missing or null score counts as 0 here, so in min mode an ungraded 10-point item
        // becomes 0/10 and usually wins.
        if ((grade != null) && (grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade()) != null)) {
          currentGradeBD = grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade());
        } else {
          currentGradeBD = BigDecimal.ZERO;
        }
        // Zero points means nothing is picked yet, or the pick had zero points, so the current
        // item takes over without comparison.
        if ((pointsBD != null) && (pointsBD.compareTo(BigDecimal.ZERO) == 0)) {
          maxminBD = currentGradeBD;
          pointsBD = item.getPointsBigDecimal();

        }
        else if (item.getPointsBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          // A zero-point item has no percentage to compare, so it cannot replace the current pick.
        }
        else if (_max) {
          // Max mode compares only when the student has a score. Example: a current pick of 8/10
          // gives 0.8 and a new 45/50 gives 0.9, so the new item replaces it; an equal ratio does
          // not.
          BigDecimal maxminPointsDivBD = null;
          BigDecimal outcomeBD = null;
          if ((grade != null) && (grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade()) != null)) {
            BigDecimal gradeScoreValueBD = grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade());
            BigDecimal itemPointsBD = item.getPointsBigDecimal();
            outcomeBD = gradeScoreValueBD.divide(itemPointsBD, 15, GradeFormat.ROUNDING_MODE);
            maxminPointsDivBD = maxminBD.divide(pointsBD, 15, GradeFormat.ROUNDING_MODE);
          }
          
          if ((grade != null) && (grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade()) != null) && (outcomeBD.compareTo(maxminPointsDivBD) == 1))
          {
            maxminBD = grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade());
            pointsBD = item.getPointsBigDecimal();
          }
        }
        else {
          // Min mode compares with missing scores as 0. Example: a current pick of 8/10 gives 0.8
          // and a new 3/5 gives 0.6, so the new item replaces it.
          BigDecimal currGradeBD = currentGradeBD.divide(item.getPointsBigDecimal(), 15, GradeFormat.ROUNDING_MODE);
          BigDecimal maxminPointsBD = maxminBD.divide(pointsBD, 15, GradeFormat.ROUNDING_MODE);
          if ((currGradeBD != null) && (maxminPointsBD != null) && (currGradeBD.compareTo(maxminPointsBD) == -1))
          {
            maxminBD = currentGradeBD;
            pointsBD = item.getPointsBigDecimal();
          }
        }
      }
    }
    // If no item with non-zero points was found, the method returns null instead of a 0/0 result.
    if ((pointsBD != null) && (pointsBD.compareTo(BigDecimal.ZERO) == 0)) {
      return null;
    }
    return new Result(maxminBD, pointsBD);
  }
  
  public static final boolean isIgnored(GradableItem item, GradeWithAttemptScore grade, boolean running, boolean calculateReadyToPost)
  {
    // Reuses ItemGrading.toResult, so exempt and null-grade decisions match single-column
    // evaluation, including the ready-to-post rules.
    Result gradeResult = ItemGrading.toResult(item, grade, calculateReadyToPost);
    return (gradeResult.isExempt()) || ((running) && (gradeResult.isNullScore()));
  }
  
  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    // The label key is chosen from the two flags; the non-running minimum keeps this default.
    String header = "formula.0.minimum";
    if ((_max) && (_running)) {
      header = "formula.0.running_maximum";
    }
    if ((_max) && (!_running)) {
      header = "formula.0.maximum";
    }
    if ((!_max) && (_running)) {
      header = "formula.0.running_minimum";
    }
    header = bundle.getString(header);
    if (_gradingPeriod != null) {
      GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriod);
      if (gp != null) {
        // The grading period's title is added only if the period is found; otherwise the generic
        // "of all" wording is used.
        return bundle.getString("formula.of_all_gp", new String[] { header, gp.getTitle() });
      }
    }
    return bundle.getString("formula.of_all", header);
  }
  
  public Id getGradingPeriodId()
  {
    return _gradingPeriod;
  }
  
  public boolean isRunning() {
    return _running;
  }
  
  public boolean isMax() {
    return _max;
  }
}
