/*
 * Converts BbFile properties to and from one text column. Reads turn a stored path into a BbFile,
 * resolving relative paths against the base directory. Writes turn a set file back into a path
 * with that directory's prefix removed. The JDBC reads and writes and the text conversions all
 * pass through toFile and toPath, so they agree on the stored form.
 */
package blackboard.persist.impl.mapping;

import blackboard.data.BbFile;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of BbFile properties, stored as the file's path (relative to the base
 * directory when one is given). NULL reads as {@link BbFile#UNSET_FILE}.
 */
public class BbFileMapping extends OneColumnMapping
{
  private final String _baseDir;
  private final boolean _bMultiByte;

  /**
   * @param baseDir the directory stored paths are relative to; null when paths are stored as they are
   */
  public BbFileMapping( String strName, String strColumnName, String baseDir, Use eInsertUse, Use eUpdateUse,
                        boolean bPrimaryKey, boolean bMultiByte )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
    _baseDir = baseDir;
    _bMultiByte = bMultiByte;
  }

  private BbFile toFile( String path )
  {
    // Null or empty text reads as UNSET_FILE, and toPath turns an unset file back into null, so an
    // unset file round-trips as SQL NULL.
    if ( path == null || path.isEmpty() )
    {
      return BbFile.UNSET_FILE;
    }
    // With base /data/files on a Unix-style system, stored course/a.txt becomes
    // /data/files/course/a.txt. An absolute stored path, or any path when no base is set, is used
    // as it is.
    return new BbFile( _baseDir == null || new java.io.File( path ).isAbsolute() ? path
        : new java.io.File( _baseDir, path ).getPath() );
  }

  private String toPath( BbFile file )
  {
    // A null file and an unset file both give null, which marshall binds as a VARCHAR NULL.
    if ( file == null || !file.getIsSet() )
    {
      return null;
    }
    String path = file.toString();
    if ( _baseDir != null && path.startsWith( _baseDir ) )
    {
      path = path.substring( _baseDir.length() );
      // Every leading slash or platform separator is removed, so a base given with or without a
      // trailing separator yields the same relative path.
      while ( path.startsWith( "/" ) || path.startsWith( java.io.File.separator ) )
      {
        path = path.substring( 1 );
      }
    }
    return path;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return toFile( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return toFile( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    String path = toPath( (BbFile) obj );
    if ( path == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos, path );
    }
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
    return toFile( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return toPath( (BbFile) value );
  }
}
