package blackboard.persist.gradebook.impl;

import blackboard.persist.impl.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Clears the weight of every outcome definition (gradebook_main row) of a course. Parameter 1: the
 * course id.
 */
public class UpdateCategoryWeightClearQuery extends Query
{
  /**
   * There is no category condition, so every definition of the course loses its weight. Only
   * parameter 1 is bound.
   */
  private static final String SQL = "UPDATE gradebook_main SET weight = NULL WHERE crsmain_pk1 = ?";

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
