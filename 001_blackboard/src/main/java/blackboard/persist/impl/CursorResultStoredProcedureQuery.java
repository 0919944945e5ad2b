package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calls a stored procedure that returns its rows through a cursor: an output parameter after the
 * inputs (PostgreSQL refcursor, Oracle ref cursor), or the call's own result set on databases that
 * return procedure output that way. The rows are handed to {@link #processResults(ResultSet)}.
 */
public abstract class CursorResultStoredProcedureQuery extends Query
{
  private final String _procedureName;
  private final String _cursorName;
  private final List<String> _inParams = new ArrayList<>();

  /**
   * @param procedureName the procedure
   * @param cursorName the name of its cursor output parameter
   */
  public CursorResultStoredProcedureQuery( String procedureName, String cursorName )
  {
    _procedureName = procedureName;
    _cursorName = cursorName;
  }

  /**
   * Appends an input parameter.
   */
  public void addInputParameter( String name )
  {
    _inParams.add( name );
  }

  public String getProcedureName()
  {
    return _procedureName;
  }

  /**
   * Sets the input parameters, at positions 1 to n.
   */
  protected abstract void marshallInputParams( CallableStatement stmt ) throws SQLException;

  /**
   * Reads the rows of the cursor. Called only when there is a row, with the result set on the first
   * one.
   */
  public abstract void processResults( ResultSet rst ) throws SQLException, PersistenceException;

  private boolean isOutputInResultSet()
  {
    return getBbDatabase().getType().getFunctions().requiresResultSetForProcedureOutput();
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    boolean inResultSet = isOutputInResultSet();
    // When the output comes as the call's result set, the call gets no cursor parameter.
    List<String> out = inResultSet ? Collections.<String> emptyList() : Collections.singletonList( _cursorName );
    String sql = getBbDatabase().getType().getFunctions().executeProcedure( _procedureName, _inParams, out, true );
    CallableStatement stmt = con.prepareCall( sql );
    try
    {
      marshallInputParams( stmt );
      if ( !inResultSet )
      {
        // The cursor sits right after the inputs, so marshallInputParams must use positions 1 to
        // n. For example, with two inputs the cursor is at 3.
        stmt.registerOutParameter( _inParams.size() + 1, Types.REF_CURSOR );
      }
    }
    catch ( SQLException | RuntimeException e )
    {
      // The statement has not been handed back yet, so it must be closed here or it leaks.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    CallableStatement stmt = (CallableStatement) getStatementHandle();
    boolean hasResultSet = stmt.execute();
    ResultSet rst = null;
    try
    {
      if ( isOutputInResultSet() )
      {
        // execute() returns false for an update count, which means no rows to process.
        rst = hasResultSet ? stmt.getResultSet() : null;
      }
      else
      {
        rst = stmt.getObject( _inParams.size() + 1, ResultSet.class );
      }
      // This next() places the result set on the first row. processResults must read that row
      // before calling next(). An empty cursor never reaches processResults.
      if ( rst != null && rst.next() )
      {
        processResults( rst );
      }
    }
    finally
    {
      // The result set is closed even when processResults throws.
      DbUtil.close( rst );
    }
  }
}
