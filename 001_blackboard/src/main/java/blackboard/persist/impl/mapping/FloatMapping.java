package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handles persistence of float properties.
 *
 */
public class FloatMapping extends OneColumnMapping
{
  /**
   * Constructor
   *
   * @param strName             the name of the mapping
   * @param strColumnName       the name of the column for this mapping
   * @param eInsertUse          how to handle this mapping on insert operations
   * @param eUpdateUse          how to handle this mapping on update operations
   * @param bPrimaryKey         true if the field for this mapping is part of the object primary key
   */
  public FloatMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * Unmarshalls this mapping from the specified ResultSet.
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // getFloat returns 0 for SQL NULL, so wasNull must be checked to tell NULL from a real zero.
    float fNumber = rst.getFloat(getFullColumnName(strTableAlias));

    if(!rst.wasNull())
    {
      // Null columns come back as null rather than 0.0f.
      return Float.valueOf(fNumber);
    }
    else
    {
      return null;
    }
  }

  /**
   * Unmarshalls the fields for this mapping from the specified CallableStatement.
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    // Only ResultSet reading is supported for this type.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * Marshalls the value of the field for this mapping to the PreparedStatement.
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // The value must be a Float; a Double or other Number fails the cast.
    DbUtil.setFloat(stmt, nStartPos, (Float)obj);
    return 1;
  }

  /**
   * Registers the output fields for this mapping using the specified CallableStatement.
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * Converts the given value string to the correct value representation for this type of mapping.
   */
  protected Object convertToObject(String value)
  {
    return XmlUtil.parseFloat(value);
  }

  /**
   * Converts the given value in its current object form that is appropriate for this mapping into a string.
   */
  protected String convertToString(Object value)
  {
    // value must be non-null; a null value throws NullPointerException here.
    return value.toString();
  }
}
