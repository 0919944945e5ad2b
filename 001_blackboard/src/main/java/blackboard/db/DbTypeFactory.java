package blackboard.db;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Hands out the shared {@link DbType} instances.
 */
public final class DbTypeFactory
{
  /**
   * The list is built once, in the declaration order of DbTypes, and cannot be modified. That lets
   * values() return the same list to every caller without copying it.
   */
  private static final List<DbType> VALUES = ImmutableList.<DbType> copyOf( DbTypes.values() );

  private DbTypeFactory()
  {
  }

  /**
   * @return every known database type
   */
  public static List<DbType> values()
  {
    return VALUES;
  }

  /**
   * @param name a type's name or alias, e.g. "oracle", "sqlserver", "postgresql", "pgsql"
   * @return the database type
   * @throws IllegalArgumentException if the name is unknown
   */
  public static DbType getInstance( String name )
  {
    return DbTypes.valueOfCaseInsensitive( name );
  }

  /**
   * @param typeName the type name as stored with a virtual installation ("oracle", "mssql",
   *          "pgsql"); aliases are accepted as well
   * @return the database type
   * @throws IllegalArgumentException if the name is unknown
   */
  @SuppressWarnings( "deprecation" )
  public static DbType getInstanceByTypeName( String typeName )
  {
    // The stored type name is tried first. If none matches, getInstance also accepts constant
    // names and aliases, and throws IllegalArgumentException for anything else, including null.
    for ( DbType type : VALUES )
    {
      if ( type.getTypeName().equalsIgnoreCase( typeName ) )
      {
        return type;
      }
    }
    return getInstance( typeName );
  }
}
