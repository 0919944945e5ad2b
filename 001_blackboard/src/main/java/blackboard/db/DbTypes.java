package blackboard.db;

import blackboard.db.impl.AbstractDbType;
import blackboard.db.impl.OracleDbType;
import blackboard.db.impl.PostgreSQLDbType;
import blackboard.db.impl.SQLServerDbType;

import java.util.Locale;

/**
 * The database types the platform knows. Each constant is a {@link DbType} whose behaviour comes
 * from its vendor implementation; instances are shared, so types can be compared by identity.
 */
public enum DbTypes implements DbType
{
  /**
   * Each constant owns exactly one vendor implementation, created with the enum. Every lookup
   * therefore shares the same instance.
   */
  Oracle( new OracleDbType(), "oracle" ),
  SQLServer( new SQLServerDbType(), "sqlserver", "mssql" ),
  PostgreSQL( new PostgreSQLDbType(), "postgresql", "postgres", "pgsql" );

  private final AbstractDbType _impl;
  private final String[] _aliases;

  private DbTypes( AbstractDbType impl, String... aliases )
  {
    _impl = impl;
    _aliases = aliases;
  }

  /**
   * Looks up a type by its constant name, its type name or one of its usual aliases ("oracle",
   * "sqlserver", "mssql", "postgresql", "pgsql"), ignoring case.
   *
   * @param name the name to look up
   * @return the type
   * @throws IllegalArgumentException if no type has that name
   */
  public static DbTypes valueOfCaseInsensitive( String name )
  {
    // A null name skips the search and ends in the IllegalArgumentException below.
    if ( name != null )
    {
      // The name is trimmed so that padded text such as " oracle " still matches.
      String trimmed = name.trim();
      for ( DbTypes type : values() )
      {
        // Both the constant name and the type name match ignoring case. For example, "SQLSERVER"
        // finds SQLServer through its constant name.
        if ( type.name().equalsIgnoreCase( trimmed ) || type.getTypeName().equalsIgnoreCase( trimmed ) )
        {
          return type;
        }
        for ( String alias : type._aliases )
        {
          // Aliases are written in lower case, so only the looked-up name is lowered. Locale.ROOT
          // keeps the result independent of the default locale; a Turkish locale would lower 'I'
          // to a dotless i.
          if ( alias.equals( trimmed.toLowerCase( Locale.ROOT ) ) )
          {
            return type;
          }
        }
      }
    }
    throw new IllegalArgumentException( "Unknown database type: " + name );
  }

  @Override
  @Deprecated
  public String getTypeName()
  {
    return _impl.getTypeName();
  }

  @Override
  public DbTypeProperties getProperties()
  {
    return _impl.getProperties();
  }

  @Override
  public DbTypeDML getDML()
  {
    return _impl.getDML();
  }

  @Override
  public DbTypeStatements getStatements()
  {
    return _impl.getStatements();
  }

  @Override
  public DbTypeFunctions getFunctions()
  {
    return _impl.getFunctions();
  }

  @Override
  public DbTypeLimit getLimit()
  {
    return _impl.getLimit();
  }

  @Override
  public DbTypeSQLExceptions getSQLExceptions()
  {
    return _impl.getSQLExceptions();
  }

  @Override
  public String getCodeSchemaName()
  {
    return _impl.getCodeSchemaName();
  }

  @Override
  public boolean requiresIdentityInsert( String table )
  {
    return _impl.requiresIdentityInsert( table );
  }

  @Override
  public DbType getUnderlyingDbType()
  {
    // The constants are themselves the underlying types. DbUtil compares this result by identity.
    return this;
  }
}
