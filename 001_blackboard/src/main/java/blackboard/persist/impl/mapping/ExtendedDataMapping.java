/*
 * Stores a key/value property as JSON text in one column and rebuilds it on read. The JDBC paths
 * (result set, procedure output, statement parameter) and the string conversions all go through
 * parse and format, so the NULL and empty rules live in one place. Because format turns an empty
 * ExtendedData into NULL and parse turns NULL back into an empty one, a round trip never yields
 * null.
 */
package blackboard.persist.impl.mapping;

import blackboard.data.ExtendedData;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Handles persistence of ExtendedData properties: the key/value pairs stored in one large text
 * column as a JSON object. An empty ExtendedData is stored as NULL; NULL reads as an empty one.
 */
public class ExtendedDataMapping extends OneColumnMapping implements IDbLobMapping
{
  /**
   * One mapper shared by every instance; Jackson's ObjectMapper may be used from several threads
   * once configured, and it is never reconfigured here.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  public ExtendedDataMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, false );
  }

  /**
   * @return the ExtendedData of the stored text
   * @throws PersistenceException if the text is not a JSON object of strings
   */
  protected ExtendedData parse( String text ) throws PersistenceException
  {
    ExtendedData data = new ExtendedData();
    // Blank text is treated like NULL, so a column holding only spaces also reads as an empty
    // ExtendedData instead of failing JSON parsing.
    if ( text == null || text.trim().isEmpty() )
    {
      return data;
    }
    try
    {
      // The anonymous TypeReference keeps the generic Map<String, String> type at runtime, which a
      // plain Map.class could not express.
      Map<String, String> values = JSON.readValue( text, new TypeReference<Map<String, String>>()
      {
      } );
      data.setValues( values );
      return data;
    }
    catch ( JsonProcessingException e )
    {
      throw new PersistenceException( "Invalid extended data in column " + getColumnName(), e );
    }
  }

  /**
   * @return the text stored for the ExtendedData; null when it is empty
   */
  protected String format( ExtendedData data )
  {
    if ( data == null || data.isEmpty() )
    {
      return null;
    }
    try
    {
      return JSON.writeValueAsString( data.getValues() );
    }
    catch ( JsonProcessingException e )
    {
      // format declares no checked exception, so a serialization failure surfaces unchecked.
      throw new IllegalStateException( e );
    }
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return parse( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return parse( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    String text = format( (ExtendedData) obj );
    if ( text == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos, text );
    }
    // One statement parameter consumed; the caller advances its position by this count.
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.VARCHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    try
    {
      return parse( value );
    }
    catch ( PersistenceException e )
    {
      // convertToObject cannot throw the checked PersistenceException, so invalid JSON is rethrown
      // unchecked with the same message.
      throw new IllegalArgumentException( e.getMessage(), e );
    }
  }

  @Override
  protected String convertToString( Object value )
  {
    return format( (ExtendedData) value );
  }
}
