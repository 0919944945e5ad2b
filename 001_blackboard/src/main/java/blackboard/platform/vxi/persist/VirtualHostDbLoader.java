package blackboard.platform.vxi.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for the {@link VirtualHost} class. Used to load objects from the database.
 * <p>
 * Usage: <br />
 * <code>VirtualHostDbLoader vdbl = VirtualHostDbLoader.Default.getInstance();</code>
 */
public interface VirtualHostDbLoader extends Loader
  { 
  /**
   * The default factory type for this loader. Allows the blackboard
   * platform to load a default virtual host loader.
   */
  public static final String TYPE = "VirtualHostDbLoader";

  /**
   * Loads an instance of VirtualHost.
   * @param id
   *          Persistent identifier for the virtual host.
   * @exception KeyNotFoundException
   *              Thrown if a VirtualHost is not found for the corresponding id.
   * @exception PersistenceException
   *              Thrown from the persistence layer to indicate that a failure has occured.
   */
  public VirtualHost loadById(final Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads an instance of VirtualHost.
   * @param id
   *          Persistent identifier for the virtual host.
   * @param conn
   *          Connection to database
   * @exception KeyNotFoundException
   *              Thrown if a VirtualHost is not found for the corresponding id.
   * @exception PersistenceException
   *              Thrown from the persistence layer to indicate that a failure has occured.
   */
  public VirtualHost loadById(final Id id, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads an instance of VirtualHost.
   * @param hostname
   *           hostname to search matching VirtualHost.
   * @exception KeyNotFoundException
   *              Thrown if a VirtualHost is not found for the corresponding hostname.
   * @exception PersistenceException
   *              Thrown from the persistence layer to indicate that a failure has occured.
   */
  public VirtualHost loadByHostname(final String hostname)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads an instance of VirtualHost.
   * @param hostname
   *          hostname to search matching VirtualHost.
   * @param conn
   *          Connection to database.
   * @exception KeyNotFoundException
   *              Thrown if a VirtualHost is not found for the corresponding hostname.
   * @exception PersistenceException
   *              Thrown from the persistence layer to indicate that a failure has occured.
   */
  public VirtualHost loadByHostname(final String hostname, Connection conn)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load all virtual hosts.
   * @return all virtual hosts
   * @throws PersistenceException
   */
  public List<VirtualHost> loadAll() throws PersistenceException;
  
  /**
   * Load all virtual hosts.
   * @param conn
   *          Connection to database.
   * @return all virtual hosts
   * @throws PersistenceException
   */
  public List<VirtualHost> loadAll(Connection conn) throws PersistenceException;
  
  /**
   * Load all virtual hosts for the given virtual installation.
   * @param id
   *          The virtual installation id.
   * @param conn
   *          Connection to database.
   * @return All virtual hosts for the given virtual installation.
   * @throws PersistenceException
   */
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id, Connection conn) throws PersistenceException;
  
  /**
   * Load all virtual hosts for the given virtual installation.
   * @param id
   *          The virtual installation id.
   * @return All virtual hosts for the given virtual installation.
   * @throws PersistenceException
   */
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id) throws PersistenceException;

  /**  
   * Default object implementation of VirtualHostDbLoader.
   */
  public static final class Default
    {
    /**
     * Gets the instance of VirtualHostDbLoader.
     * 
     * @return instance of VirtualHostDbLoader
     * @exception PersistenceException
     *              Thrown from the persistence layer to indicate that a failure has occured.
     */
    public static VirtualHostDbLoader getInstance() throws PersistenceException
      {
      // Looks up the loader registered under the class and the TYPE key through DbLoaderFactory,
      // then casts the result. Changing TYPE or this class literal changes which registration is
      // looked up. If the registered object does not implement VirtualHostDbLoader, the cast fails
      // at run time with a ClassCastException rather than a PersistenceException. Each call goes
      // through the factory again; nothing is cached here, so callers that need one loader for
      // many calls should keep the returned reference themselves. Failures inside the factory
      // surface as the PersistenceException declared on this method. The overloads above that take
      // a Connection let callers run lookups on a connection they already hold, for example inside
      // a transaction; the ones without it leave the choice of connection to the implementation.
      return DbLoaderFactory.newInstance(VirtualHostDbLoader.class, TYPE).getInstance();
      }
    }

  }
