package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a stored procedure. The parameters are named in call order, input and output alike;
 * {@link #getColumnPosition(String)} gives a parameter's position. Subclasses set the inputs and
 * register the outputs in {@link #marshallParams(CallableStatement)} and read the outputs in
 * {@link #processResults(CallableStatement)}.
 */
public abstract class StoredProcedureQuery extends Query
{
  private final String _procedureName;
  /**
   * Every parameter in call order. Positions come from this list; the input and output lists are
   * passed separately to the call builder.
   */
  private final List<String> _paramNames = new ArrayList<>();
  private final List<String> _inParams = new ArrayList<>();
  private final List<String> _outParams = new ArrayList<>();

  public StoredProcedureQuery( String procedureName )
  {
    _procedureName = procedureName;
  }

  /**
   * @param params the input parameters in call order
   */
  public StoredProcedureQuery( String procedureName, String[] params )
  {
    this( procedureName );
    // Parameters given to a constructor are inputs only. Outputs are added afterwards with
    // addOutputParameter.
    for ( String p : params )
    {
      addInputParameter( p );
    }
  }

  /**
   * @param params the input parameters in call order
   */
  public StoredProcedureQuery( String procedureName, List<String> params )
  {
    this( procedureName );
    for ( String p : params )
    {
      addInputParameter( p );
    }
  }

  public String getProcedureName()
  {
    return _procedureName;
  }

  /**
   * Appends an input parameter.
   */
  public void addInputParameter( String name )
  {
    _paramNames.add( name );
    _inParams.add( name );
  }

  /**
   * Appends an output parameter.
   */
  public void addOutputParameter( String name )
  {
    _paramNames.add( name );
    _outParams.add( name );
  }

  /**
   * @return the position (from 1) of the named parameter
   * @throws IllegalArgumentException for a name that is not a parameter
   */
  public int getColumnPosition( String name )
  {
    // For a name added twice, indexOf gives its first position.
    int i = _paramNames.indexOf( name );
    if ( i < 0 )
    {
      throw new IllegalArgumentException( "No parameter " + name + " in call of " + _procedureName );
    }
    // For example, with parameters [a, b, out], "out" is at position 3.
    return i + 1;
  }

  /**
   * @return the parameter names in call order
   */
  public List<String> getParameterNames()
  {
    // This returns the field itself, not a copy.
    return _paramNames;
  }

  /**
   * Sets the input parameters and registers the output parameters.
   */
  protected abstract void marshallParams( CallableStatement stmt ) throws SQLException, PersistenceException;

  /**
   * Reads the output parameters after the call. The default reads nothing.
   */
  public void processResults( CallableStatement stmt ) throws SQLException, PersistenceException
  {
    // a procedure without output parameters has nothing to read
  }

  /**
   * @return true if the procedure's outputs may come back in a result set (on databases that return
   *         them that way); false if they are read only from the output parameters
   */
  public boolean getUseResultSet()
  {
    return true;
  }

  /**
   * @return the SQL of the call
   */
  protected String getCallSql()
  {
    // The call is written for the query's database type, so a database must be set.
    return getBbDatabase().getType().getFunctions().executeProcedure( _procedureName, _inParams, _outParams, true );
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    CallableStatement stmt = con.prepareCall( getCallSql() );
    try
    {
      marshallParams( stmt );
    }
    catch ( SQLException | PersistenceException | RuntimeException e )
    {
      // The statement is closed when marshalling fails, because it never reaches the caller.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    // prepareStatement here always returns a CallableStatement, so the cast holds unless a
    // subclass overrides it.
    CallableStatement stmt = (CallableStatement) getStatementHandle();
    stmt.execute();
    // Output parameters can be read only after execute.
    processResults( stmt );
  }
}
