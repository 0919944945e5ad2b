/*
 * Combines the Results of a list of child CumulativeGrading elements into one sum or average.
 * evaluate runs each child in list order and returns Result.CORRUPT as soon as one is corrupt. It
 * skips null and exempt results, plus null-score results in running mode, then adds points
 * possible and either raw or normalized scores. getCumulativeItemIdSet unions the children's item
 * ids, and toLocaleString joins the children's own descriptions under a header chosen from the
 * average and running flags.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SumAverageGrading implements CumulativeGrading, RunningBareElementGrading
{
  /**
   * Children are evaluated in list order; evaluate and toLocaleString need this list non-null,
   * while getCumulativeItemIdSet accepts null.
   */
  private final List<CumulativeGrading> _elements;

  private boolean _average = false;
  private final boolean _running;

  public SumAverageGrading(List<CumulativeGrading> elements, boolean average,  boolean running)
  {
    _elements = elements;
    _average = average;
    _running = running;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#getCumulativeItemIdSet(blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData,
      Set<Id> previousItemIds) throws CyclicDependencyException
  {
    // A null or empty list yields null rather than an empty set; null child sets are skipped, and
    // a child's CyclicDependencyException propagates.
    if ((_elements != null) && (_elements.size() > 0))
    {
      Set<Id> idSet = new HashSet<Id>();

      for (CumulativeGrading element : _elements)
      {
        Set<Id> set = element.getCumulativeItemIdSet(bookData, previousItemIds);
        if (set != null)
        {
          idSet.addAll(set);
        }
      }

      return idSet;
    }

    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#evaluate(blackboard.persist.Id, blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading, java.util.Set)
   */
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    int numItems = 0;

    BigDecimal sumBD = BigDecimal.ZERO;
    BigDecimal pointsBD = BigDecimal.ZERO;
    
    for (CumulativeGrading element : _elements)
    {
      Result result = element.evaluate(studentId, bookData, previousItemIds);

      if (result == null)
        continue;
      
      // If one item is corrupt, then the whole thing is corrupt, return
      // CORRUPT
      if (result.isCorrupt())
      {
        // Children after the corrupt one are not evaluated.
        return Result.CORRUPT;
      }

      // if ignored, don't include the item in the evaluation result
      if (result.isExempt() || 
         ( result.isNullScore() && _running ))
      {
        continue;
      }

      // Ignore items with no points possible. if data is corrupt/malformed this item may have 0 points possible
      BigDecimal pointsPossible = result.getPointsPossibleBigDecimal();
      // Only average mode drops zero-point children; in sum mode they are kept and add zero
      // points.
      if(_average && pointsPossible != null && pointsPossible.compareTo(BigDecimal.ZERO) == 0)
      {
        continue;
      }
      
      // Null-score results outside running mode reach this point; they add their points and their
      // score field, which is zero when built from a null score.
      pointsBD = pointsBD.add(result.getPointsPossibleBigDecimal());

      ++numItems;

      if (_average)
      {
        // Example: children 18/20 and 40/50 sum to 1.7 normalized with 70 points; after division
        // that is 0.85 and 35, giving 29.75 of 35.
        sumBD = sumBD.add(result.getNormalizedScoreBigDecimal());
      }
      else
      {
        sumBD = sumBD.add(result.getScoreBigDecimal());
      }
    }

    if (_average)
    {
      // only divide when at least one item was counted
      if (numItems > 0)
      {
        pointsBD = pointsBD.divide(BigDecimal.valueOf(numItems), 15, GradeFormat.ROUNDING_MODE);
        sumBD = sumBD.divide(BigDecimal.valueOf(numItems),15, GradeFormat.ROUNDING_MODE);
      }

      // intValue truncates, so a mean below 1 point, such as 0.5, also counts as zero and gives a
      // null score out of GradeFormat.ONE_HUNDRED.
      if(pointsBD.intValue() == 0)
      {
        return new Result(null, GradeFormat.ONE_HUNDRED);
      }

			BigDecimal newSumPointsBD = sumBD.multiply(pointsBD).setScale(15, GradeFormat.ROUNDING_MODE);
      return new Result(newSumPointsBD, pointsBD);
    }

    // Sum mode with zero total points, including when no child was counted, falls into this
    // branch.
    if(pointsBD != null && pointsBD.compareTo(BigDecimal.ZERO) == 0)
    {
      // no points possible: return a null score with zero points possible
      return new Result(null, pointsBD);
    }

    return new Result(sumBD, pointsBD);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.cumulative.CumulativeGrading#toLocaleString(blackboard.platform.gradebook2.BookData)
   */
  
  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    if (_elements.isEmpty())
    {
      // An empty list is described by its own key instead of a header with no elements.
      return bundle.getString("formula.empty");
    }
    String header = "formula.0.total"; // or sum; same translation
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
    
    StringBuilder sb = new StringBuilder();
    for (CumulativeGrading element : _elements)
    {
      sb.append(element.toLocaleString(bookData)).append(", ");
    }
    
    String elementsStr = sb.toString();
    if (elementsStr.length() > 0)
    {
      // The list is non-empty here, so a trailing ", " always exists and is removed; for example,
      // "A, B, " becomes "A, B".
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    }

    String[] args = new String[2];
    args[0] = header;
    args[1] = elementsStr;
    // The chosen header and the joined child descriptions fill the two arguments of
    // formula.selected.
    return bundle.getString("formula.selected", args);
  }

  public List<CumulativeGrading> getElements()
  {
    return _elements;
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
