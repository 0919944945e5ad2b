package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseOperation;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.DAO;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.mapping.DbObjectMap;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.List;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

/**
 * Simple DAO class for implementing other DAO classes. This class completely encapsulates a DAOSupport instance. Any
 * none final public methods in this class will properly proxy to the underlying DAOSupport class.
 *
 * @see DAO
 * @see DAOSupport
 *
 * @param <T> the entity type handled by this DAO
 */
//not final due to proxy support
public class SimpleDAO<T extends Identifiable> implements DAO<T>
{
  private final DAOSupport<T> _support;

  /**
   * Construct a new SimpleDAO for the entity of the provided class.
   *
   * @param cls the class of the entity handled by this DAO
   */
  public SimpleDAO(final Class<T> cls)
  {
    this(cls, null);
  }

  /**
   * Construct a new SimpleDAO for the entity of the provided class and permission target.
   *
   * @param cls the class of the entity handled by this DAO
   * @param permissionTarget the permission target for the DAO
   */
  public SimpleDAO(final Class<T> cls, final String permissionTarget)
  {
    // The DAOSupport is created before the permission target is set; a null target leaves the
    // support's own default in place.
    this(new DAOSupport<>(cls));
    if(null != permissionTarget)
    {
      _support.setPermissionTarget(permissionTarget);
    }
  }

  /**
   * Construct a new SimpleDAO for the entity of the provided class and permission target.
   *
   * @param cls the class of the entity handled by this DAO
   * @param permissionTarget the permission target for the DAO
   * @param dbname the database definition of the mapping
   */
  public SimpleDAO(final Class<T> cls, final String permissionTarget, final DatabaseDefinition dbname)
  {
    this(new DAOSupport<>(cls, dbname));
    if(null != permissionTarget)
    {
      _support.setPermissionTarget(permissionTarget);
    }
  }

  /**
   * Construct a new SimpleDAO of the given class using the provided map.
   *
   * @param cls the class of the entity handled by this DAO
   * @param map the map for persisting the entity
   * @param mapLabel the label of the map
   *
   * @see DAOSupport
   */
  public SimpleDAO(final Class<T> cls, final DbObjectMap map, final Optional<String> mapLabel)
  {
    this(new DAOSupport<T>(cls, map, mapLabel));
  }

  /**
   * Construct a new SimpleDAO for the entity with the provided map
   *
   * @param map the map for persisting the entity
   *
   * @see DAOSupport
   */
  public SimpleDAO(final DbObjectMap map)
  {
    this(new DAOSupport<T>(map));
  }

  /**
   * Main constructor.
   *
   * @param support reference to DAO support class
   */
  private SimpleDAO(final DAOSupport<T> support)
  {
    _support = support;
  }

  protected DAOSupport<T> getDAOSupport()
  {
    return _support;
  }

  @Override
  public T loadById(final Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    return getDAOSupport().loadById(id);
  }

  @Override
  public List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException
  {
    return getDAOSupport().loadByIds(ids);
  }

  @Override
  public List<T> loadAll() throws PersistenceRuntimeException
  {
    return getDAOSupport().loadAll();
  }

  /**
   * Persists the item into the database. It will either be inserted its absent
   * or updated if it is present.
   *
   * @param t the entity to persist; this should never be <code>null</code>
   */
  @Override
  public void persist(final T t) throws PersistenceRuntimeException
  {
    getDAOSupport().persist(t);
    //emit SPI events
    EventBus.emit(new PersistEvent<T>(t.getDataType()).withArg(t));
  }

  /**
   * Delete an object from database, by given id
   */
  @Override
  public void deleteById(final Id id)
      throws PersistenceRuntimeException
  {
    getDAOSupport().deleteById(id);
  }

  /**
   * Returns a DAO associated with the connection provided, if not null; if null, <code>this</code> object is returned.
   * <p>
   * <strong>This returned object should not be cached.</strong>
   *
   * @param con the connection to perform the operations with
   */
  @Override
  public SimpleDAO<T> withConnection(final Connection con)
  {
    //this trick will create a new proxy class based on a DAO of the current
    //class type and then proxy all the method calls back to the provided connection
    //context.
    if(null != con)
    {
      return AccessController.doPrivileged(new PrivilegedAction<SimpleDAO<T>>()
      {
        @SuppressWarnings("synthetic-access")
        @Override
        public SimpleDAO<T> run()
        {
          final ProxyFactory factory = new ProxyFactory();
          // The proxy subclasses the runtime class, so methods added in DAO subclasses also run
          // under the connection. The subclass needs an accessible no-arg constructor for
          // newInstance.
          factory.setSuperclass(SimpleDAO.this.getClass());
          @SuppressWarnings("unchecked")
          final Class<SimpleDAO<T>> clazz = (Class<SimpleDAO<T>>) factory.createClass();
          try
          {
            // The proxy is a new instance with its own DAOSupport, not this object's support,
            // because it is built through the subclass's no-arg constructor.
            final SimpleDAO<T> proxy = clazz.newInstance();
            ((Proxy)proxy).setHandler(new OperationHandler(con));
            return proxy;
          }
          catch(final InstantiationException | IllegalAccessException e)
          {
            throw new PersistenceRuntimeException("Failed to create proxy", e);
          }
        }
      });
    }
    return this;
  }


  @Override
  public void update(final T t) throws PersistenceRuntimeException
  {
    getDAOSupport().update(t, true);
  }

  private static final class OperationHandler implements MethodHandler
  {
    private final Connection _con;

    public OperationHandler(final Connection con)
    {
      Preconditions.checkNotNull(con, "Connection may not be null");
      _con = con;
    }

    @Override
    public Object invoke(final Object self, final Method m, final Method proceed, final Object[] args)
        throws Exception
    {
      // The operation callback cannot return a value, so a one-element array carries the result
      // out of it.
      final Object[] returnValue = new Object[1];
      final Throwable[] failure = new Throwable[1];
      DatabaseOperation operation = new DatabaseOperation()
      {
        @Override
        public void doOperation()
        {
          try
          {
            returnValue[0] = proceed.invoke(self, args);
          }
          catch(final InvocationTargetException e)
          {
            // The cause is unwrapped so callers see the exception thrown by the DAO method itself,
            // not the reflection wrapper.
            failure[0] = e.getCause();
            throw new PersistenceRuntimeException(e.getCause());
          }
          catch(final IllegalAccessException e)
          {
            throw new PersistenceRuntimeException(e);
          }

        }
      };
      // Every intercepted call, including getDAOSupport itself, runs as its own operation on the
      // supplied connection.
      try
      {
        ConnectionManager.getDefaultInstance().performOperation(operation, _con);
      }
      catch(final Exception e)
      {
        if(failure[0] instanceof Exception)
        {
          throw (Exception) failure[0];
        }
        throw e;
      }

      return returnValue[0];
    }
  }
}
