package blackboard.persist.impl.external;

import blackboard.db.DbType;

import java.util.Collections;
import java.util.Map;

/**
 * The text of one named query, possibly in vendor specific variants.
 */
public class ExternalQueryDefinition
{
  /** Key of the variant that serves every database type without one of its own. */
  public static final String ANY_DB = "";

  private final String _key;
  private final Map<String, String> _sqlByDbType;

  /**
   * @param key the query's key ("area/file/name")
   * @param sqlByDbType the text for each database type name ({@link #ANY_DB} for all others)
   */
  public ExternalQueryDefinition( String key, Map<String, String> sqlByDbType )
  {
    _key = key;
    // This is a read-only view, so later changes to the caller's map still show through.
    _sqlByDbType = Collections.unmodifiableMap( sqlByDbType );
  }

  public String getKey()
  {
    return _key;
  }

  /**
   * @param dbType the database type the query runs on, or {@code null} for the generic text
   * @return the text for the type
   * @throws IllegalStateException if the query has no text for the type
   */
  @SuppressWarnings( "deprecation" )
  public String getSql( DbType dbType )
  {
    String sql = null;
    if ( dbType != null )
    {
      // Variants are looked up by the underlying type's name, so a derived type shares the variant
      // of the type it wraps.
      sql = _sqlByDbType.get( dbType.getUnderlyingDbType().getTypeName() );
    }
    if ( sql == null )
    {
      // The generic text serves both a type without its own variant and a null type.
      sql = _sqlByDbType.get( ANY_DB );
    }
    if ( sql == null )
    {
      throw new IllegalStateException( "Query " + _key + " has no text for database type "
                                       + ( dbType == null ? "(any)" : dbType.getTypeName() ) );
    }
    return sql;
  }

  @Override
  public String toString()
  {
    return "ExternalQuery[" + _key + "]";
  }
}
