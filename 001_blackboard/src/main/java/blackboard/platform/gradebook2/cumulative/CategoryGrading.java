/*
 * Computes one category's cumulative Result for a student from a BookDataForCumulativeGrading.
 * evaluate builds one Result per counted item, with a missing grade counting as zero out of the
 * item's points. It then either picks the single highest or lowest item, or sorts, drops fixed
 * counts from each end and sums or averages what is left. The constructor used fixes sum or
 * average mode. A null return means nothing to count, and Result.CORRUPT means a corrupt grade was
 * met.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class computes a student's cumulative total for a category using average, sum, lowest, or highest grading
 */
public class CategoryGrading implements CumulativeGrading
{
  /**
   * DEFAULT applies the drop counts and then sums or averages; LOWEST and HIGHEST skip the drops
   * and reduce the category to one item.
   */
  public enum Settings
  {
    DEFAULT, LOWEST, HIGHEST
  }

  private final Id _categoryId;
  private final Id _gradingPeriodId;
  /**
   * Read only in average mode; the sum-mode constructor leaves it false.
   */
  private boolean _proportional;
  private Settings _settings = Settings.DEFAULT;
  private final int _lowDrop;
  private final int _highDrop;
  private final boolean _running;
  private final boolean _average;
  private final boolean _exclude;
  /**
   * Item ids left out of both getCumulativeItemIdSet and evaluate; it must not be null, since
   * removeAll and contains are called on it.
   */
  private final Set<Id> _excludeSubList;

  /**
   * Builds an average-mode grading, with proportional choosing between point-weighted and
   * equal-weighted averaging.
   */
  public CategoryGrading(Id categoryId, Id gradingPeriodId, boolean running, boolean proportional, Settings settings, int low, int high, boolean exclude,
      Set<Id> excludeSubList)
  {
    _categoryId = categoryId;
    _settings = settings;
    _lowDrop = low;
    _highDrop = high;
    _proportional = proportional;
    _running = running;
    _average = true;
    _gradingPeriodId = gradingPeriodId;
    _exclude = exclude;
    _excludeSubList = excludeSubList;
  }

  /**
   * Builds a sum-mode grading; proportional does not apply and stays false.
   */
  public CategoryGrading(Id categoryId, Id gradingPeriodId, boolean running, Settings settings, int dropLow, int dropHigh, boolean exclude, Set<Id> excludeSubList)
  {
    _average = false;
    _categoryId = categoryId;
    _running = running;
    _gradingPeriodId = gradingPeriodId;
    _settings = settings;
    _lowDrop = dropLow;
    _highDrop = dropHigh;
    _exclude = exclude;
    _excludeSubList = excludeSubList;
  }

  @Override
  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    // We use the whole category in the cumulative grading item set
    HashSet<Id> idSet = new HashSet<Id>(bookData.getCategoryGradeItems(_categoryId));
    idSet.removeAll(_excludeSubList);
    return idSet;
  }

  /**
   * Calculate the cumulative score for this component using category grading rules.
   */
  @Override
  public Result evaluate(Id student, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
  {
    // Returns the same null as a category with no counted items.
    if (_exclude)  // This item should not be counted.
    {
      return null;
    }

    // this method typically calculates an average of several less heavily weighted categories for the final average
    List<Id> catTypeItemIds = bookData.getCategoryGradeItems(_categoryId);
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(student);
    List<Result> results = new ArrayList<Result>();
    for (Id id : catTypeItemIds)
    {
      if (_excludeSubList.contains(id))
      {
        continue;
      }

      GradableItem item = bookData.getItem(id);
      if (!item.isGradeItem(!_average))
      {
        continue; // exclude from total unless the item is a category average
      }

      // A null grading period counts items from every period; otherwise items from other periods
      // are skipped.
      if (_gradingPeriodId != null
          && !_gradingPeriodId.equals(item.getGradingPeriodId()))
      {
        continue;
      }

      GradeWithAttemptScore score = null;
      if (studentScores != null)
      {
        score = studentScores.get(item.getId());
      }

      // Ignored items add neither score nor points, unlike ungraded ones below.
      if (MaxMinAllGrading.isIgnored(item, score, _running, bookData.isCalculateReadyToPostGrade()))
      {
        continue;
      }

      if (score == null) // student has no grade
      {
        // An ungraded item still adds its full points possible, so it pulls a sum or average down.
        results.add(new Result(BigDecimal.ZERO, item.getPointsBigDecimal()));
      }
      else
      {
        if (score.isCorrupt())
        {
          // A single corrupt grade voids the whole category result.
          return Result.CORRUPT;
        }

        results.add(new Result(score.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade()),
            item.getPointsBigDecimal()));
      }
    }

    if (results.isEmpty())
    {
      return null;
    }

    // HIGHEST and LOWEST take precedence, so drop counts are not applied in those modes.
    if (_settings == Settings.HIGHEST)
    {
      return max(results, _average);
    }

    if (_settings == Settings.LOWEST)
    {
      return min(results, _average);
    }

    if (_lowDrop + _highDrop > 0) // Is lowest or highest drop > 0?
    {
      // At least one result must survive the drops; e.g. dropping 1 low and 1 high from 2 results
      // gives null.
      if (results.size() <= _lowDrop + _highDrop)
      {
        return null;
      }

      // Drops rely on Result's natural ordering: dropHighest trims the end of this list and
      // dropLowest its start, so 5 results with highDrop 1 and lowDrop 2 leave 2.
      Collections.sort(results);
      if (_highDrop > 0)
      {
        dropHighest(results);
      }

      if (_lowDrop > 0)
      {
        dropLowest(results);
      }
    }

    /*
     * Note that we drop lowest and highest differently than LOWEST and HIGHEST.
     * If there are two items that get 0 out of 10 and 100 out of 300, then
     * a LOWEST drop of 0 is chosen, wheras the lowest of the remaining is 0.
     *
     * LOWEST and HIGHEST drop lowest and highest based on the normalized score.
     */

    if (results.isEmpty())
    {
      return null;
    }

    if (!_average)
    {
      return computeSum(results);
    }

    return computeAverage(results);
  }

  /**
   * Adds raw scores and raw points separately, e.g. 8/10 and 30/50 give 38/60.
   */
  private Result computeSum(List<Result> results)
  {
    BigDecimal sumBD = BigDecimal.ZERO;
    BigDecimal pointsBD = BigDecimal.ZERO;

    for (Result r : results)
    {
      sumBD = sumBD.add(r.getScoreBigDecimal());
      pointsBD = pointsBD.add(r.getPointsPossibleBigDecimal());
    }

    return new Result(sumBD, pointsBD);
  }

  /**
   * Scales an average ratio by the mean points possible. The proportional ratio is total score
   * over total points. Otherwise it is the mean normalized score. E.g. 8/10 and 30/50,
   * proportional: mean points 30, ratio 38/60, result 19 out of 30.
   */
  private Result computeAverage(List<Result> results)
  {
    BigDecimal sumBD = BigDecimal.ZERO;
    BigDecimal avgRatioBD = BigDecimal.ZERO;
    BigDecimal pointsPossibleBD = BigDecimal.ZERO;
    
    for (Result result : results)
    {
      if (_proportional)
      {
        sumBD = sumBD.add(result.getScoreBigDecimal());
        avgRatioBD = avgRatioBD.add(result.getPointsPossibleBigDecimal());
      }
      else
      {
        sumBD = sumBD.add(result.getNormalizedScoreBigDecimal());
        avgRatioBD = avgRatioBD.add(BigDecimal.ONE);
      }
      
      pointsPossibleBD = pointsPossibleBD.add(result.getPointsPossibleBigDecimal());
    }

    // results is non-empty here, so the count divisor is never zero. In proportional mode
    // avgRatioBD is zero if every item has zero points, and divide then throws
    // ArithmeticException.
    pointsPossibleBD = pointsPossibleBD.divide(BigDecimal.valueOf(results.size()), 15, GradeFormat.ROUNDING_MODE);
    return new Result(sumBD.divide(avgRatioBD, 15, GradeFormat.ROUNDING_MODE).multiply(pointsPossibleBD)
        .setScale(15, GradeFormat.ROUNDING_MODE), pointsPossibleBD);
  }

  /**
   * The size check in evaluate guarantees more entries than both drop counts together, so these
   * removals never run past the list.
   */
  private void dropLowest(List<Result> results)
  {
    for (int i = 0; i < _lowDrop; i++)
    {
      results.remove(0);
    }
  }

  private void dropHighest(List<Result> results)
  {
    for (int i = 0; i < _highDrop; i++)
    {
      results.remove(results.size() - 1);
    }
  }

  /**
   * Only a strictly smaller normalized score replaces the pick, so ties keep the earliest result,
   * and results with a null normalized score are skipped. In average mode the pick is restated out
   * of 100, e.g. normalized 0.8 gives 80/100. In sum mode the item's own Result is returned.
   */
  private Result min(List<Result> results, boolean bAvg)
  {
    Result min = results.get(0);
    for (Result result : results)
    {
      BigDecimal minBD = min.getNormalizedScoreBigDecimal();
      BigDecimal resBD = result.getNormalizedScoreBigDecimal();
      if (minBD != null && resBD != null && minBD.compareTo(resBD) == 1)
      {
        min = result;
      }
    }

    if (bAvg)
    {
      BigDecimal minBD = min.getNormalizedScoreBigDecimal();
      if (minBD != null)
      {
        minBD = minBD.multiply(GradeFormat.ONE_HUNDRED);
      }
      return new Result(minBD, GradeFormat.ONE_HUNDRED);
    }
    else
    {
      return min;
    }
  }

  /**
   * Mirrors min: a strictly larger normalized score replaces the pick. In average mode the result
   * is rescaled to 100 points.
   */
  private Result max(List<Result> results, boolean bAvg)
  {
    Result max = results.get(0);
    for (Result result : results)
    {
      BigDecimal maxBD = max.getNormalizedScoreBigDecimal();
      BigDecimal resBD = result.getNormalizedScoreBigDecimal();
      if (maxBD != null && resBD != null && maxBD.compareTo(resBD) == -1)
      {
        max = result;
      }
    }

    if (bAvg)
    {
      BigDecimal maxBD = max.getNormalizedScoreBigDecimal();
      if (maxBD != null)
      {
        maxBD = maxBD.multiply(GradeFormat.ONE_HUNDRED);
      }
      return new Result(maxBD, GradeFormat.ONE_HUNDRED);
    }
    else
    {
      return max;
    }
  }

  /**
   * Uses the category title as a key into the gradebook_type bundle, and returns "?" when the book
   * has no such category.
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    GradebookType cat = bookData.getGradebookType(_categoryId);
    if (cat == null)
    {
      return "?";
    }
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook_type");
    return bundle.getString(cat.getTitle());
  }

  public boolean isExclude()
  {
    return _exclude;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public boolean isProportional()
  {
    return _proportional;
  }

  public Settings getSettings()
  {
    return _settings;
  }

  public int getLowDrop()
  {
    return _lowDrop;
  }

  public int getHighDrop()
  {
    return _highDrop;
  }

  public boolean isRunning()
  {
    return _running;
  }

  /**
   * True only for objects built by the first constructor.
   */
  public boolean isAverage()
  {
    return _average;
  }
}
