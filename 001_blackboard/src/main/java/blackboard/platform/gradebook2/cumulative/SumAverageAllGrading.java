/*
 * Computes a sum or average over every gradable item in the book for one student, optionally
 * limited to one grading period. evaluate walks the items, skips those filtered out by
 * isGradeItem, the grading period or MaxMinAllGrading.isIgnored, and accumulates points possible
 * and scores. In average mode each score is first normalized by its item's points, and the mean
 * normalized score is scaled back up to the mean points possible. getCumulativeItemIdSet reports
 * every gradable item id, and toLocaleString picks a gradebook2 bundle key from the average and
 * running flags.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SumAverageAllGrading implements CumulativeGrading
{
  /**
   * Null means all grading periods; only the three-argument constructor sets this field.
   */
  private Id _gradingPeriodId;
  private final boolean _average;
  private final boolean _running;

  public SumAverageAllGrading(boolean average, boolean running)
  {
    _average = average;
    _running = running;
  }

  public SumAverageAllGrading(boolean average, boolean running, Id gradingPeriodId)
  {
    _average = average;
    _running = running;
    _gradingPeriodId = gradingPeriodId;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#getCumulativeItemIdSet(blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  @Override
  public Set<Id> getCumulativeItemIdSet(
      BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
      throws CyclicDependencyException
  {
    // Every gradable item id is returned, whatever filters evaluate applies later; previousItemIds
    // is not consulted.
    HashSet<Id> idSet = new HashSet<Id>();
    
    for (GradableItem item : bookData.getGradableItems())
    {
      idSet.add(item.getId());
    }

    return idSet;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  @Override
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData,
      Set<Id> previousItemIds)
  {
    List<GradableItem> items = bookData.getGradableItems();
    Map<Id, GradeWithAttemptScore> studentScores = bookData.getByStudent(studentId);
    
    BigDecimal sumBD = BigDecimal.ZERO;
    BigDecimal pointsBD = BigDecimal.ZERO;
    
    boolean nullGrade = true;

    int numItems = 0;
    for (GradableItem item : items)
    {
      // The flag passed to isGradeItem is true in sum mode and false in average mode.
      if(! item.isGradeItem(!_average))
        continue;

      if ((_gradingPeriodId != null) && !_gradingPeriodId.equals(item.getGradingPeriodId()))
      {
        continue;
      }
      
      GradeWithAttemptScore grade = null;
      if(studentScores != null)
      {
        grade = studentScores.get(item.getId());
      }
      
      // Items ignored for this student, given running mode and the ready-to-post setting, add
      // neither points nor score.
      if(MaxMinAllGrading.isIgnored(item, grade, _running, bookData.isCalculateReadyToPostGrade()))
      {
        continue;
      }
      // if we got this far, we have some sort of valid score
      nullGrade = false;
     
      // Points are added even when the student has no score on the item, so an ungraded but
      // counted item adds zero to the sum.
      pointsBD = pointsBD.add(item.getPointsBigDecimal());
      ++numItems;

      if ((grade != null)
          && (grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade()) != null))
      {
        BigDecimal gradeToAddBD = grade.getScoreValueBigDecimal(bookData.isCalculateReadyToPostGrade());

        if (_average)
        {
          BigDecimal pp = item.getPointsBigDecimal();
          // A zero-point item adds 0 instead of dividing; otherwise, for example, 18 of 20 adds
          // 0.9.
          gradeToAddBD = (pp != null && pp.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
              : (gradeToAddBD.divide(item.getPointsBigDecimal(), 15, GradeFormat.ROUNDING_MODE));
        }
        sumBD = sumBD.add(gradeToAddBD);
      }
    }

    if (_average)
    {
      if (numItems > 0)
      {
        // Example: items scored 18/20 and 40/50 give a normalized sum of 1.7 and 70 points;
        // dividing by 2 gives 0.85 and 35, so the result is 29.75 of 35.
        pointsBD = pointsBD.divide(BigDecimal.valueOf(numItems), 15, GradeFormat.ROUNDING_MODE);
        sumBD = sumBD.divide(BigDecimal.valueOf(numItems), 15, GradeFormat.ROUNDING_MODE);
      }

      if(nullGrade)
      {
        // With no counted item, the average is a null score out of GradeFormat.ONE_HUNDRED.
        return new Result(null, GradeFormat.ONE_HUNDRED);
      }
       
         
      return new Result(sumBD.multiply(pointsBD), pointsBD);
    }

    // In sum mode nothing counted yields a null score, with points possible still the summed value
    // (zero in that case).
    return new Result(nullGrade ? null : sumBD, pointsBD);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  @Override
  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    
    String header = "formula.0.total"; // or sum; same translation
    // Exactly one of the four keys applies; the default total key is kept when neither flag is
    // set.
    if(_average && _running)
    {
      header = "formula.0.running_average";
    }
    
    if(_average && ! _running)
    {
      header = "formula.0.average";
    }

    if(!_average && _running)
    {
      header = "formula.0.running_total";
    }
    
    header = bundle.getString(header);
    
    // The period title is used only when bookData finds the period; otherwise the text falls back
    // to formula.of_all.
    if (_gradingPeriodId != null)
    {
      GradingPeriod gp = bookData.getGradingPeriod(_gradingPeriodId);
      if (gp != null)
      {
        String[] args = new String[2];
        args[0] = header;
        args[1] = gp.getTitle();
        return bundle.getString("formula.of_all_gp", args);
      }
    }
    
    return bundle.getString("formula.of_all", header);
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public boolean isAverage()
  {
    return _average;
  }

  public boolean isRunning()
  {
    return _running;
  }
}
