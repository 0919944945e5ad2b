package blackboard.platform.gradebook2.cumulative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Running total, running average and maximum of calculated columns over three element results: 8
 * of 10, 15 of 20 and an ungraded one of 10 (left out of running calculations).
 */
class CumulativeGradingTest
{
  /** An element whose evaluation is a given result. */
  private static CumulativeGrading element( BigDecimal score, String points )
  {
    // The element ignores the student and the book data, which is why the evaluations below pass
    // null for both.
    return new CumulativeGrading()
    {
      @Override
      public Set<Id> getCumulativeItemIdSet( BookDataForCumulativeGrading bookData, Set<Id> previousItemIds )
      {
        return Collections.emptySet();
      }

      @Override
      public Result evaluate( Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds )
      {
        return new Result( score, new BigDecimal( points ) );
      }

      @Override
      public String toLocaleString( BookData bookData )
      {
        return "element";
      }
    };
  }

  private static void assertResult( String score, String points, Result r )
  {
    // compareTo ignores the scale, so 23 and 23.000 count as equal where equals would not.
    assertEquals( 0, new BigDecimal( score ).compareTo( r.getScoreBigDecimal() ), "score " + r.getScoreBigDecimal() );
    assertEquals( 0, new BigDecimal( points ).compareTo( r.getPointsPossibleBigDecimal() ), "points" );
  }

  @Test
  void sumAverageAndMaximumOfElements() throws Exception
  {
    List<CumulativeGrading> elements = Arrays.asList( element( new BigDecimal( "8" ), "10" ),
                                                      element( new BigDecimal( "15" ), "20" ),
                                                      element( null, "10" ) );
    Set<Id> none = Collections.emptySet();

    // The sum is 8 + 15 = 23 of 10 + 20 = 30. The ungraded element adds neither score nor its 10
    // points.
    assertResult( "23", "30", new SumAverageGrading( elements, false, true ).evaluate( null, null, none ) );
    // the mean of 80% and 75%, on the mean of the points possible
    assertResult( "11.625", "15", new SumAverageGrading( elements, true, true ).evaluate( null, null, none ) );
    // The best result is 80% against 75%, so it comes back as 8 of 10.
    assertResult( "8", "10", new MaxMinGrading( elements, true, true ).evaluate( null, null, none ) );
  }
}
