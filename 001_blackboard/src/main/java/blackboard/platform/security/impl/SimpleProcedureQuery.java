package blackboard.platform.security.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a stored procedure that only takes input parameters and returns nothing, e.g.
 * <code>update_gradebook_grade</code>. Each input is a mapping (which knows how many columns it
 * writes) and a value, added in the order the procedure declares them.
 */
public class SimpleProcedureQuery extends Query
{
  private final String _procedureName;
  private final List<Mapping> _mappings = new ArrayList<>();
  private final List<Object> _values = new ArrayList<>();

  /**
   * @param procedureName name of the stored procedure
   */
  public SimpleProcedureQuery(String procedureName)
  {
    _procedureName = procedureName;
  }

  /**
   * Adds the next input parameter.
   */
  public void addInputParameter(Mapping mapping, Object value)
  {
    // Mappings and values are parallel lists: index i in each belongs to the same parameter.
    _mappings.add(mapping);
    _values.add(value);
  }

  /**
   * @return the JDBC call escape, e.g. "{call update_gradebook_grade(?)}"
   */
  protected String getCallSql()
  {
    // There is one "?" per column, not per parameter. Mappings of 1 and 2 columns give "{call
    // p(?,?,?)}".
    StringBuilder sql = new StringBuilder("{call ").append(_procedureName).append('(');
    int count = 0;
    for (Mapping mapping : _mappings)
    {
      for (int i = 0; i < mapping.getColumns().length; i++)
      {
        sql.append(count++ == 0 ? "?" : ",?");
      }
    }
    return sql.append(")}").toString();
  }

  @Override
  protected Statement prepareStatement(Connection conn) throws SQLException, PersistenceException
  {
    CallableStatement stmt = conn.prepareCall(getCallSql());
    // JDBC indexes start at 1. Each marshall returns the number of columns it bound, moving pos to
    // the next mapping's first placeholder.
    int pos = 1;
    for (int i = 0; i < _mappings.size(); i++)
    {
      pos += _mappings.get(i).marshall(getContainer(), stmt, pos, _values.get(i));
    }
    return stmt;
  }

  @Override
  protected void doExecute(Connection conn) throws SQLException, PersistenceException
  {
    ((CallableStatement) getStatementHandle()).execute();
  }
}
