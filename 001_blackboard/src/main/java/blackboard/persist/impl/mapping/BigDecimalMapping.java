package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.util.GradeFormat;
import blackboard.xml.XmlUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handles persistence of {@link BigDecimal} properties.
 *
 */
public class BigDecimalMapping extends OneColumnMapping
{
  /**
   * Constructor that allows you to specify the scale to persist with.
   *
   * @param strName             the name of the mapping
   * @param strColumnName       the name of the column for this mapping
   * @param eInsertUse          how to handle this mapping on insert operations
   * @param eUpdateUse          how to handle this mapping on update operations
   * @param bPrimaryKey         true if the field for this mapping is part of the object primary key
   * @param scale the scale to set; the default is used if null
   * @param isPersistedAsDouble true if the number is stored as a double, so values read are rounded to double precision
   */
  public BigDecimalMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
      Integer scale, boolean isPersistedAsDouble)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    if(scale != null)
    {
      _scale =  scale.intValue();
    }

    _isPersistedAsDouble = isPersistedAsDouble;
  }

  /**
   * Constructor
   *
   * @param strName             the name of the mapping
   * @param strColumnName       the name of the column for this mapping
   * @param eInsertUse          how to handle this mapping on insert operations
   * @param eUpdateUse          how to handle this mapping on update operations
   * @param bPrimaryKey         true if the field for this mapping is part of the object primary key
   */
  public BigDecimalMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * Unmarshalls this mapping from the specified ResultSet.
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // getBigDecimal returns null for SQL NULL, but wasNull is still checked after the read, as
    // JDBC requires.
    BigDecimal bdNumber = rst.getBigDecimal(getFullColumnName(strTableAlias));

    if(!rst.wasNull())
    {
      BigDecimal toReturn = bdNumber;
      // Double-backed columns are trimmed to double precision first so noise digits beyond it do
      // not survive into the scaled value.
      if(_isPersistedAsDouble)
      {
        toReturn = roundToMaxDoublePrecision(toReturn);
      }
      // Every value read is brought to the configured scale, default 15.
      return setScaleAndRoundingMode(toReturn);

    }
    return null;
  }

  /**
   * Unmarshalls the fields for this mapping from the specified CallableStatement.
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    // Only ResultSet reading is supported for this type.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet for BigDecimal. Sorry.");
  }

  /**
   * Marshalls the value of the field for this mapping to the PreparedStatement.
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    DbUtil.setBigDecimal(stmt, nStartPos, (BigDecimal)obj);
    return 1;
  }

  /**
   * Registers the output fields for this mapping using the specified CallableStatement.
   */
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet for BigDecimal.");
  }

  /**
   * Converts the given value string to the correct value representation for this type of mapping.
   */
  @Override
  protected Object convertToObject(String value)
  {
    // String input is scaled the same way as database reads, so both paths yield equal values.
    return setScaleAndRoundingMode(XmlUtil.parseBigDecimal(value));
  }

  /**
   * Converts the given value in its current object form that is appropriate for this mapping into a string.
   */
  @Override
  protected String convertToString(Object value)
  {
    // toPlainString avoids exponent notation; e.g. 1E+3 at scale 15 becomes 1000.000000000000000.
    return setScaleAndRoundingMode(((BigDecimal)value)).toPlainString();
  }

  
  /**
   * Limit above which a value is routed through a double; e.g. 0.1234567890123456 (16 digits)
   * becomes BigDecimal.valueOf(0.1234567890123456 as double).
   */
  private static int MAX_PRECISION_IN_DOUBLE = 15;

  /**
   * Used when no scale is given to the constructor, or the scale argument is null.
   */
  protected int _scale = 15;
  protected boolean _isPersistedAsDouble;
  

  /**
   * Rounds to the maximum precision that can be persisted safely in a double
   * @param bigDecimal the pre-rounded value.  May be null.
   * @return the rounded value.  If the original is null, returns null.
   */
  protected BigDecimal roundToMaxDoublePrecision(BigDecimal bigDecimal)
  {
    if (bigDecimal != null && bigDecimal.precision() > MAX_PRECISION_IN_DOUBLE)
    {
      // valueOf uses Double.toString, giving the shortest decimal that round-trips the double.
      return BigDecimal.valueOf(bigDecimal.doubleValue());
    }

    return bigDecimal;
  }

  /**
   * Sets the scale and rounding mode
   * @param bigDecimal the original big decimal.  May be null.
   * @return the result.  If the original was null, returns null.
   */
  protected BigDecimal setScaleAndRoundingMode(BigDecimal bigDecimal)
  {
    if(bigDecimal != null)
    {
      // Rounding follows GradeFormat.ROUNDING_MODE, so changing that constant changes every stored
      // and read value here.
      return bigDecimal.setScale(_scale, GradeFormat.ROUNDING_MODE);
    }
    return bigDecimal;
  }
}
