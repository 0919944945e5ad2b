package blackboard.persist.impl;

import java.sql.SQLException;

/**
 * Base of the classes that implement only part of a JDBC interface (for example to capture the
 * statement a query prepares, without a database). The parts they do not implement throw the
 * exceptions made here.
 */
public abstract class AbstractPartialJDBCImplementation
{
  /**
   * @return the exception thrown by an operation this implementation does not support
   */
  protected static UnsupportedOperationException unsupportedOperation()
  {
    // Returned rather than thrown, so callers write "throw unsupportedOperation()" and the
    // compiler sees the branch end.
    return new UnsupportedOperationException( "Operation not supported by this partial JDBC implementation" );
  }

  /**
   * @return the exception thrown when a query prepares its statement other than with
   *         prepareStatement(sql)
   */
  protected static UnsupportedOperationException unsupportedPrepareWithSqlOnly()
  {
    return new UnsupportedOperationException( "Only prepareStatement(String sql) is supported here" );
  }

  /**
   * Answers unwrap for the given object: itself when it implements the interface.
   */
  protected static <T> T unwrapSelf( Object self, Class<T> iface ) throws SQLException
  {
    if ( iface.isInstance( self ) )
    {
      return iface.cast( self );
    }
    // This follows the JDBC Wrapper.unwrap contract: it throws SQLException when the object is not
    // an instance of the interface.
    throw new SQLException( self.getClass().getName() + " does not implement " + iface.getName() );
  }
}
