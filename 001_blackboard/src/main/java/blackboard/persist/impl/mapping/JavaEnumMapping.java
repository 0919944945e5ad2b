/*
 * Stores an enum property as its declared code, reading the column as text and matching it against
 * each constant's code. Whether the column is integer or text is fixed once at construction from
 * the enum's annotation, and that choice sets the SQL type of NULLs, bound values and output
 * parameters.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of Java enum properties, stored as the codes of {@link EnumValueMapping}
 * (the constant names when the enum declares none), in a text or integer column.
 *
 * @param <E> the enum type
 */
public class JavaEnumMapping<E extends Enum<E>> extends OneColumnMapping
{
  private final Class<E> _enumClass;
  private final boolean _integer;

  public JavaEnumMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, E[] values )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, false );
    if ( values == null || values.length == 0 )
    {
      throw new IllegalArgumentException( "The enum values of mapping " + strName + " are missing" );
    }
    // The array serves only to find the enum class; getDeclaringClass also covers constants with
    // bodies, whose own class is a subclass.
    _enumClass = values[0].getDeclaringClass();
    _integer = EnumValueMappingHelper.isInteger( _enumClass );
  }

  public Class<E> getEnumClass()
  {
    return _enumClass;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    // Even an integer column is read with getString, so code 1 arrives as "1" and matches the
    // constant declared with that code; an unknown code gives null.
    return EnumValueMappingHelper.getEnum( _enumClass, rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return EnumValueMappingHelper.getEnum( _enumClass, stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // A String is taken as an already formed code, so callers can bind codes directly.
    String code = ( obj instanceof Enum ) ? EnumValueMappingHelper.getMapping( (Enum<?>) obj ) : (String) obj;
    if ( code == null )
    {
      stmt.setNull( nStartPos, _integer ? Types.INTEGER : Types.VARCHAR );
    }
    else if ( _integer )
    {
      // A code that is not a number throws NumberFormatException here.
      stmt.setInt( nStartPos, Integer.parseInt( code.trim() ) );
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
    stmt.registerOutParameter( nStartPos, _integer ? Types.INTEGER : Types.VARCHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    E e = EnumValueMappingHelper.getEnum( _enumClass, value );
    // Text that matches no code is tried as a constant name, and Enum.valueOf throws
    // IllegalArgumentException if that fails too; convertToString writes the name, which this
    // fallback reads back.
    return e != null ? e : Enum.valueOf( _enumClass, value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return ( (Enum<?>) value ).name();
  }
}
