/*
 * Combines several nested gradings into one weighted score. Each element pairs a nested
 * CumulativeGrading with a weight: getCumulativeItemIdSet merges the item ids of all children,
 * evaluate takes a weighted average of their results, and toLocaleString renders the formula text.
 * In running mode, children with no score yet are left out of the average instead of counting as
 * zero.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WeightedGrading implements CumulativeGrading
{
  private final Collection<WeightedCumulativeElement> _elements;
  private final boolean _running;

  public Collection<WeightedCumulativeElement> getElements() { return _elements;  }
  public boolean isRunning() { return _running; }

  public WeightedGrading( Collection<WeightedCumulativeElement> elements, boolean running )
  {
    _running = running;
    _elements = elements;
  }

  @Override
  public Set<Id> getCumulativeItemIdSet( BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    // A grading with no elements yields null rather than an empty set, and children that return
    // null add nothing to the union.
    if ((_elements != null) && (_elements.size() > 0)) {
      Set<Id> idSet = new HashSet<Id>();
      for (WeightedCumulativeElement element : _elements) {
        Set<Id> set = element.getCumulativeGrading().getCumulativeItemIdSet(bookData, previousItemIds);
        if (set != null)
          idSet.addAll(set);
      }
      return idSet;
    }

    return null; // no elements
  }

  @Override
  public Result evaluate( Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException
  {
    BigDecimal normalizedScoreBD = BigDecimal.ZERO;
    BigDecimal totalWeightBD = BigDecimal.ZERO;
    BigDecimal pointsBD = BigDecimal.ZERO;
    BigDecimal zero = BigDecimal.ZERO;
    boolean isNullScore = true;

    for (WeightedCumulativeElement element : _elements) {
      Result result = element.getCumulativeGrading().evaluate(studentId, bookData, previousItemIds);

      // One corrupt child makes the whole weighted result corrupt, even if later children are
      // fine.
      if (result != null && result.isCorrupt())
        return Result.CORRUPT;

      // Skip subelement if it is exempt.
      // If fewer than n activities have occurred, then
      //   exclude all subelements from the calculations where no data exists yet
      if (((result != null) && result.isExempt()) ||
          (_running && ((result == null) || result.isNullScore())))
        continue;

      // If not running, a child with a null result or null score is not skipped. Its weight still
      // enters the denominator while it adds nothing to the numerator, so it counts as zero.
      // Example with weights 0.6 and 0.4, the first scoring 0.8 and the second empty: not running
      // gives 0.48/1.0 = 0.48, and running gives 0.48/0.6 = 0.8.
      BigDecimal weight = element.getWeightBigDecimal();

      //Logic for working out the normalizedScoreBD add check to see if we have normal null scores
      if (result != null && !result.isNullScore())
      {
        normalizedScoreBD = normalizedScoreBD.add( result.getNormalizedScoreBigDecimal().multiply(weight) );
        normalizedScoreBD = normalizedScoreBD.setScale(15, GradeFormat.ROUNDING_MODE); // Do a trim to saftey fail case of repeating decimals coming back eg: 66.666666666666667
        isNullScore = false;
      }

      totalWeightBD = totalWeightBD.add( weight );

      if (null != result)
      {
        // Points possible is averaged with the same weights. A null result adds no points but its
        // weight stays in totalWeightBD.
        pointsBD = pointsBD.add( result.getPointsPossibleBigDecimal().multiply(weight) );
      }
    }

    // A total weight of zero (every element skipped, or all weights zero) gives 0 here instead of
    // dividing by zero.
    normalizedScoreBD = (totalWeightBD != null && totalWeightBD.compareTo(zero) == 0) ? zero : normalizedScoreBD.divide(totalWeightBD, 15, GradeFormat.ROUNDING_MODE);
    pointsBD = (totalWeightBD != null && totalWeightBD.compareTo(zero) == 0)  ? zero : pointsBD.divide(totalWeightBD, 15, GradeFormat.ROUNDING_MODE);
    // When the weighted points possible comes out as zero but some weight counted, points are set
    // to the total weight times one hundred. For example, a total weight of 1 gives 100.
    if (pointsBD != null && pointsBD.compareTo(zero) == 0 && totalWeightBD.compareTo(zero) != 0)
    {
      pointsBD = totalWeightBD.multiply( GradeFormat.ONE_HUNDRED );
    }
    // The earned score is the weighted normalized fraction times the points possible.
    Result res = new Result( normalizedScoreBD.multiply(pointsBD), pointsBD );
    // The result is marked as a null score in running mode when no child had a score, or in any
    // mode when no weight was counted.
    res.setNullScore( (isNullScore && _running) || (totalWeightBD != null && totalWeightBD.compareTo(zero) == 0 ));
    return res;
  }

  @Override
  public String toLocaleString( BookData bookData )
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    if (_elements.isEmpty())
      return bundle.getString("formula.empty");

    String header = "formula.0.weighted";
    if (_running)
      header = "formula.0.running_weighted";
    header = bundle.getString(header);

    StringBuilder sb = new StringBuilder();

    // Recursively append sub-item calculations
    for (WeightedCumulativeElement element : _elements) {
      sb.append(element.getCumulativeGrading().toLocaleString(bookData));
      // Each child's formula is followed by its weight shown as a percentage in parentheses.
      sb.append("(").append(GradeFormat.formatPercentForDisplay(element.getWeightBigDecimal())).append(")");
      sb.append(", ");
    }
    String elementsStr = sb.toString();
    // Strips the trailing ", " left by the last element.
    if (elementsStr.length() > 0)
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);

    return bundle.getString( "formula.selected", new String[] { header, elementsStr } );
  }
}
