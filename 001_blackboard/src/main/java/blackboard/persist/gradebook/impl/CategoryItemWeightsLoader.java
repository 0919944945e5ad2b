/*
 * Runs one grouped SQL query per call. For each category of a course with a positive weight, it
 * counts the outcome definitions that are not marked deleted, then divides the category's weight
 * by that count. The caller supplies the connection and keeps it open; only the statement and
 * result set are closed here. Because the join is an inner join, categories without live
 * definitions produce no row and never reach the result.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.WeightedCategory;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the weighted categories of a course, each with the share of its weight that falls on one of
 * its (not deleted) outcome definitions.
 */
public class CategoryItemWeightsLoader
{
  /**
   * The crsmain_pk1 match on both tables keeps a definition of another course out even if it
   * points at this category. The deleted_ind test sits in the join, so deleted definitions are not
   * counted.
   */
  private static final String SQL =
      "SELECT t.pk1, t.weight, COUNT(m.pk1) FROM gradebook_type t"
      + " JOIN gradebook_main m ON m.gradebook_type_pk1 = t.pk1 AND m.crsmain_pk1 = t.crsmain_pk1"
      + " AND m.deleted_ind <> 'Y'"
      + " WHERE t.crsmain_pk1 = ? AND t.weight > 0"
      + " GROUP BY t.pk1, t.weight";

  /** Scale of the per-definition weights. */
  private static final int WEIGHT_SCALE = 15;

  private final BbPersistenceManager _pm;

  public CategoryItemWeightsLoader( BbPersistenceManager pm )
  {
    _pm = pm;
  }

  /**
   * @return one entry per category of the course that has a weight and at least one definition
   */
  public List<WeightedCategory> loadCategoryWeights( Id courseId, Connection con ) throws PersistenceException
  {
    // An invalid id fails here with a PersistenceException, before any statement is prepared.
    if ( !_pm.isValidId( courseId ) )
    {
      throw new PersistenceException( "Invalid course id: " + courseId );
    }
    List<WeightedCategory> result = new ArrayList<>();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement( SQL );
      Bb5Util.setId( stmt, 1, courseId );
      rs = stmt.executeQuery();
      while ( rs.next() )
      {
        // Columns are read by position in the select list: 1 is the category key, 2 the weight, 3
        // the count.
        int count = rs.getInt( 3 );
        BigDecimal weight = rs.getBigDecimal( 2 );
        // Rows that would divide by zero, or that hold a null weight, are skipped.
        if ( count <= 0 || weight == null )
        {
          continue;
        }
        WeightedCategory wc = new WeightedCategory();
        wc.setCategoryId( rs.getInt( 1 ) );
        // Divides to 15 decimal places, rounding half up. For example, a weight of 40 over 3
        // definitions gives 13.333333333333333, and a weight of 2 over 3 gives 0.666666666666667.
        wc.setWeightPerOutcomeDefinition( weight.divide( BigDecimal.valueOf( count ), WEIGHT_SCALE,
                                                         RoundingMode.HALF_UP ) );
        result.add( wc );
      }
    }
    catch ( SQLException e )
    {
      throw new PersistenceException( "Error while loading category weights: ", e );
    }
    finally
    {
      // The result set is closed before its statement, and the connection is left open.
      DbUtil.close( rs );
      DbUtil.close( stmt );
    }
    return result;
  }
}
