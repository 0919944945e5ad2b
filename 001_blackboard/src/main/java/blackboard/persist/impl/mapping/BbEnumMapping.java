package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles persistence of BbEnum properties, each value stored as the code bound to it. A stored
 * code that is bound to no value reads as the default value.
 */
public class BbEnumMapping extends OneColumnMapping
{
  /**
   * bind keeps both maps in step. If a second value is bound to the same code, reading returns the
   * later value, while both values still write that code.
   */
  private final Map<BbEnum, String> _enumToCode = new HashMap<>();
  private final Map<String, BbEnum> _codeToEnum = new HashMap<>();
  private BbEnum _default;
  /** the column holds the codes as integers (such as an aggregation model or a grade status) */
  private final boolean _bIntegerCodes;

  public BbEnumMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    this( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false );
  }

  public BbEnumMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
                        boolean bIntegerCodes )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
    _bIntegerCodes = bIntegerCodes;
  }

  /**
   * Binds an enum value to the code stored for it.
   */
  public void bind( BbEnum value, String code )
  {
    _enumToCode.put( value, code );
    _codeToEnum.put( code, value );
  }

  /**
   * Sets the value read for codes bound to no value.
   */
  public void setDefault( BbEnum value )
  {
    _default = value;
  }

  public BbEnum getDefault()
  {
    return _default;
  }

  /**
   * @return the enum value of a stored code
   */
  public BbEnum stringToEnum( String code )
  {
    if ( code == null )
    {
      // A NULL column also reads as the default, which is itself null when none was set.
      return _default;
    }
    BbEnum e = _codeToEnum.get( code );
    if ( e == null )
    {
      // Retries with surrounding whitespace removed, e.g. a fixed-width CHAR column returning "A
      // " still finds code "A".
      e = _codeToEnum.get( code.trim() );
    }
    return e == null ? _default : e;
  }

  /**
   * @return the code stored for an enum value (the default value's code for an unbound one); any
   *         other value, such as a code given as a String, is taken as a code already
   */
  public String enumToString( Object value )
  {
    if ( value == null )
    {
      return null;
    }
    if ( !( value instanceof BbEnum ) )
    {
      return value.toString();
    }
    String code = _enumToCode.get( value );
    // An unbound value writes the default's code; with no default, or a default that is unbound,
    // NULL is written.
    if ( code == null && _default != null )
    {
      code = _enumToCode.get( _default );
    }
    return code;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return stringToEnum( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return stringToEnum( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    String code = enumToString( obj );
    if ( code == null )
    {
      // The NULL is typed to match the column: INTEGER for integer codes, VARCHAR otherwise.
      stmt.setNull( nStartPos, _bIntegerCodes ? Types.INTEGER : Types.VARCHAR );
    }
    else if ( _bIntegerCodes )
    {
      // Integer codes must be numeric text; any other code throws NumberFormatException here.
      stmt.setInt( nStartPos, Integer.parseInt( code ) );
    }
    else
    {
      stmt.setString( nStartPos, code );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    // Registered as VARCHAR even for integer codes, because the value is read back as text by
    // stringToEnum.
    stmt.registerOutParameter( nStartPos, Types.VARCHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    return stringToEnum( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return enumToString( value );
  }
}
