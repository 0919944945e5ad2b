package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A computed select value such as count(...): its expression is selected under a label and read
 * back by that label. It is never written.
 */
public abstract class AggregateMapping extends AbstractMapping
{
  protected AggregateMapping( String strName )
  {
    // No insert use, no update use and never a primary key, so the mapping only takes part in
    // selects.
    super( strName, Use.NONE, Use.NONE, false );
  }

  /**
   * @return the labels the expressions of {@link #getColumns()} are selected under
   */
  public abstract String[] getAliases();

  /**
   * Only reading from a ResultSet is supported; subclasses implement that unmarshall.
   */
  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    throw new UnsupportedOperationException( "An aggregate is not read from a procedure call" );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    throw new UnsupportedOperationException( "An aggregate is not written" );
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException( "An aggregate is not read from a procedure call" );
  }
}
