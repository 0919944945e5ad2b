package blackboard.persist.gradebook.impl;

import blackboard.persist.impl.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sets the weight of the outcome definitions of one category in a course. Parameters: 1 the weight
 * of each definition, 2 the course id, 3 the category (gradebook_type) key.
 */
public class UpdateCategoryWeightQuery extends Query
{
  /**
   * Every definition in the category gets the same weight. A category with no definitions updates
   * zero rows and raises no error.
   */
  private static final String SQL =
      "UPDATE gradebook_main SET weight = ? WHERE crsmain_pk1 = ? AND gradebook_type_pk1 = ?";

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException
  {
    return con.prepareStatement( SQL );
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException
  {
    ( (PreparedStatement) getStatementHandle() ).executeUpdate();
  }
}
