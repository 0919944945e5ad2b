/*
 * Skips repeated preparation of the same schema statement on a pooled connection. Each interceptor
 * instance remembers the last schema statement it let through to the database. When a later
 * single-string prepareStatement call asks for that same statement again, ignoring case, invoke
 * returns a shared no-op statement instead of going to the database. The remembered statement is
 * cleared on disconnect, and by reset when it gets no pool or no connection.
 */
package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;

/**
 * Caches schema statements per connection: when the last schema statement is prepared again,
 * a no-op statement is returned instead of preparing it on the database.
 */

public class SchemaCacheInterceptor extends JdbcInterceptor
{
  private static final String PREPARE_STATEMENT = "prepareStatement";

  /**
   * Last schema statement actually prepared through this interceptor; null means none has been
   * recorded yet.
   */
  private String _schemaStatement = null;

  /**
   * One no-op instance is shared by every interceptor and connection.
   */
  protected static final NoopCallableStatement NOOP = new NoopCallableStatement();

  /*
   *
   * @see org.apache.tomcat.jdbc.pool.JdbcInterceptor#reset(org.apache.tomcat.jdbc.pool.ConnectionPool,
   * org.apache.tomcat.jdbc.pool.PooledConnection)
   */
  public void reset(ConnectionPool parent, PooledConnection con)
  {
    // A call that has both a pool and a connection keeps the recorded statement; only a call
    // missing either one clears it.
    if (parent == null || con == null)
    {
      _schemaStatement = null;
    }
  }

  /*
   *
   * @see org.apache.tomcat.jdbc.pool.JdbcInterceptor#disconnected(org.apache.tomcat.jdbc.pool.ConnectionPool,
   * org.apache.tomcat.jdbc.pool.PooledConnection, boolean)
   */
  @Override
  public void disconnected(ConnectionPool parent, PooledConnection con, boolean finalizing)
  {
    // The physical connection is going away, so its remembered schema state no longer applies.
    _schemaStatement = null;
    super.disconnected(parent, con, finalizing);
  }

  /**
   * The prefix is looked up from the default connection manager and memoized, so all interceptors
   * share one value.
   */
  private static final Supplier<String> SCHEMA_PREFIX_CACHE = Suppliers.memoize(() -> ConnectionManager.getDefaultInstance()
      .getDbType().getDML().getSchemaPathSqlPrefix());

  /*
   * @see org.apache.tomcat.jdbc.pool.JdbcInterceptor#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();

    String schemaPrefix;
    try
    {
      // If the lookup throws, the call is passed through unchanged and nothing is cached or
      // compared.
      schemaPrefix = SCHEMA_PREFIX_CACHE.get();
    }
    catch (Exception e)
    {
      // Fall back to a plain invocation on error
      return super.invoke(proxy, method, args);
    }

    String statement = null;

    // Only calls with exactly one String argument can count as schema statements.
    if ((args != null) && (args.length == 1) && (args[0] instanceof String))
    {
      statement = args[0].toString();
    }

    boolean isSchemaStatement = (statement != null && schemaPrefix != null) &&
                                (name.equals(PREPARE_STATEMENT)) &&
                                statement.startsWith(schemaPrefix);

    // The call is skipped only when the text matches the recorded statement; "SET X" recorded,
    // then "set x", returns the no-op.
    if (isSchemaStatement && StringUtil.isEqualIgnoreCase(statement, _schemaStatement))
    {
      return NOOP;
    }

    Object result = super.invoke(proxy, method, args);

    // Recorded only after the real call returns, so a failed prepare leaves the previous value in
    // place.
    if (isSchemaStatement)
    {
      _schemaStatement = statement;
    }

    return result;
  }
}
