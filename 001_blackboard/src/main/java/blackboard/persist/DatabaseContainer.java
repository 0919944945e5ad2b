package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.db.BbDatabase;
import blackboard.platform.context.ContextManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Container of the objects stored in one database, named by the data store key (the Bb uid of
 * the virtual installation). There is one instance per name.
 */
public class DatabaseContainer extends AbstractDbContainer
{
  /**
   * One Container per name, shared across threads. computeIfAbsent on the ConcurrentHashMap makes
   * concurrent callers for the same name get the same instance.
   */
  private static final Map<String, DatabaseContainer> INSTANCES = new ConcurrentHashMap<>();

  private final String _name;

  protected DatabaseContainer( String name )
  {
    _name = name;
  }

  /**
   * @return the Container of the database registered under the name (Bb uid)
   */
  public static DatabaseContainer getNamedInstance( String name )
  {
    // Checked here because ConcurrentHashMap rejects null keys and would otherwise fail with a
    // bare NullPointerException.
    if ( name == null )
    {
      throw new IllegalArgumentException( "Container name cannot be null" );
    }
    return INSTANCES.computeIfAbsent( name, DatabaseContainer::new );
  }

  /**
   * @return the Container of the database of the current context's virtual installation
   */
  public static DatabaseContainer getDefaultInstance()
  {
    try
    {
      // The name is the Bb uid of the current context's virtual installation, so the result
      // follows whatever context the calling thread has.
      return getNamedInstance( ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid() );
    }
    catch ( PersistenceException e )
    {
      // Wrapped unchecked so callers of this accessor need not declare PersistenceException.
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * @return the name of the database this Container stands for
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the database, looked up by name each time so a re-registered database is picked up
   * @throws IllegalStateException if no database is registered under this name
   */
  public BbDatabase getBbDatabase()
  {
    // Not cached in a field, so a database registered after this Container was created is still
    // found.
    BbDatabase db = BbDatabase.getInstance( _name );
    if ( db == null )
    {
      throw new IllegalStateException( "No database is registered under the name " + _name );
    }
    return db;
  }

  @Override
  public AppVersion getAppVersion()
  {
    return getBbDatabase().getAppVersion();
  }

  @Override
  public String toString()
  {
    return "DatabaseContainer[" + _name + "]";
  }
}
