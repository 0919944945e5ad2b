package blackboard.persist.impl.mapping;

import blackboard.data.TimeLimitExceptionType;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a TimeLimitExceptionType to a DB field via an integer column. The
 * column is read in and if null, then the TimeLimitExceptionType is created
 * with a null value, otherwise it is created with the column's number.
 */
public class TimeLimitAccomodationMapping extends OneColumnMapping
{

  /**
   * A new TimeLimitAccomodationMapping is instantiated with name, columnName,
   * insertUse, updateUse and primary key flag.
   * 
   * @param strName
   * @param strColumnName
   * @param eInsertUse
   * @param eUpdateUse
   * @param bPrimaryKey
   */
  public TimeLimitAccomodationMapping(String strName,
      String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * 
   * @param container
   * @param rst
   * @param strTableAlias
   * @return TimeLimitExceptionType object
   * @throws SQLException
   * @throws PersistenceException
   */
  public TimeLimitExceptionType unmarshall(Container container, ResultSet rst,
      String strTableAlias) throws SQLException, PersistenceException
  {
    // getInt returns 0 for SQL NULL, so wasNull is checked right after the read to tell a stored
    // zero from a missing value.
    int number = rst.getInt(getFullColumnName(strTableAlias));
    // A null column yields a TimeLimitExceptionType wrapping null rather than a null object, so
    // callers always receive an instance.
    return new TimeLimitExceptionType(rst.wasNull() ? null : number);
  }

  /**
   * This method is not implemented and throws a RuntimeException when called.
   * 
   * @param container
   * @param stmt
   * @param nStartPos
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * Marshalls a value for an INSERT or UPDATE.
   * 
   * @param container
   * @param stmt
   * @param nStartPos
   * @param obj
   * @return one corresponding to the number of columns marshalled
   * @throws SQLException
   */
  public int marshall(Container container, PreparedStatement stmt,
      int nStartPos, Object obj) throws SQLException
  {
    // A null object is written as SQL NULL, the mirror of how unmarshall reads a null column.
    if (obj == null)
    {
      DbUtil.setInteger(stmt, nStartPos, null);
    }
    else {
      // Any non-null value must be a TimeLimitExceptionType; another type fails here with
      // ClassCastException.
      TimeLimitExceptionType timeLimitExceptionType = (TimeLimitExceptionType) obj;
      DbUtil.setInteger(stmt, nStartPos, timeLimitExceptionType.getNumValue());
    }
    // This mapping always occupies exactly one parameter, so the caller advances its position by
    // one.
    return 1;
  }

  /**
   * This method is not implemented and throws a RuntimeException when called.
   * 
   * @param stmt
   * @param nStartPos
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * This immediately returns {@code value}.
   */
  protected Object convertToObject(String value) 
  {
    // The string passes through unchanged, so convertToString must accept whatever this returns.
    return value; 
  }

  @Override
  protected String convertToString(Object value) {
    // Only String values (or null) are accepted; any other type throws ClassCastException.
    return (String) value;
  }
}
