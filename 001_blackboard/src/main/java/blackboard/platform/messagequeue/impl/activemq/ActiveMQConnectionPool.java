/*
 * Pools JMS connections made by an ActiveMQConnectionFactory on top of a commons-pool2
 * GenericObjectPool. The constructor reads idle limits from the config map, and the nested factory
 * creates, starts, stops and closes connections as the pool lends and takes them back. A caller
 * borrows with get and must hand the same connection back with release. Each pool failure is
 * rethrown as a MessageQueueException.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.util.StringUtil;

import java.util.Map;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ActiveMQConnectionPool
{

  private static final int DEFAULT_MAX_IDLE = 5;
  private static final int DEFAULT_INIT_IDLE = 5;

  private final ObjectPool<Connection> _pool;

  /**
   * A missing or empty value takes the default of 5; a value that is not a number, such as "abc",
   * is logged and also falls back to 5.
   */
  public ActiveMQConnectionPool(ActiveMQConnectionFactory factory, Map<String, String> config)
  {
    String maxIdleStr = config.get("maxIdleConnections");
    String initIdleStr = config.get("initConnections");

    int maxIdle;
    try
    {
      maxIdle = StringUtil.notEmpty(maxIdleStr) ? Integer.parseInt(maxIdleStr) : DEFAULT_MAX_IDLE;
    }
    catch (NumberFormatException e)
    {
      LogServiceFactory.getInstance().logError("maxIdleConnections isn't a number, using the default value.", e);
      maxIdle = DEFAULT_MAX_IDLE;
    }

    int initIdle;
    try
    {
      initIdle = StringUtil.notEmpty(initIdleStr) ? Integer.parseInt(initIdleStr) : DEFAULT_INIT_IDLE;
    }
    catch (NumberFormatException e)
    {
      LogServiceFactory.getInstance().logError("initConnections isn't a number, using the default value.", e);
      initIdle = DEFAULT_INIT_IDLE;
    }

    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    poolConfig.setMaxIdle(maxIdle);
    poolConfig.setMinIdle(initIdle);
    // A negative maximum sets no limit on the total number of connections, so get never waits for
    // a free slot.
    poolConfig.setMaxTotal(-1);

    // The pool calls the factory's hooks: activateObject on borrow and passivateObject on return.
    _pool = new GenericObjectPool(new ActiveMQConnectionObjectFactory(factory), poolConfig);
  }

  public void shutdown() throws MessageQueueException
  {
    try
    {
      _pool.close();
    }
    catch (Exception e)
    {
      throw new MessageQueueException("Couldn't shut down connection pool.", e);
    }
  }

  /**
   * The connection returned is already started by activateObject.
   */
  public Connection get() throws MessageQueueException
  {
    try
    {
      return _pool.borrowObject();
    }
    catch (Exception e)
    {
      throw new MessageQueueException("Couldn't get a connection from the pool.", e);
    }
  }

  /**
   * The connection must be one taken from this pool by get; on return it is stopped by
   * passivateObject.
   */
  public void release(Connection c) throws MessageQueueException
  {
    try
    {
      _pool.returnObject(c);
    }
    catch (Exception e)
    {
      throw new MessageQueueException("Couldn't return connection to the pool", e);
    }
  }

  /**
   * Adapts the ActiveMQ factory to the pool's lifecycle: create opens, activate starts, passivate
   * stops, destroy closes.
   */
  private static class ActiveMQConnectionObjectFactory extends BasePooledObjectFactory<Connection>
  {

    private ActiveMQConnectionFactory _factory;

    public ActiveMQConnectionObjectFactory(ActiveMQConnectionFactory factory)
    {
      _factory = factory;
    }

    @Override
    public Connection create() throws Exception
    {
      return _factory.createConnection();
    }

    @Override
    public PooledObject<Connection> wrap(Connection c)
    {
      return new DefaultPooledObject<Connection>(c);
    }

    @Override
    public void destroyObject(PooledObject<Connection> obj) throws Exception
    {
      Connection c = obj.getObject();
      c.close();
    }

    @Override
    public void activateObject(PooledObject<Connection> obj) throws Exception
    {
      Connection c = obj.getObject();
      c.start();
    }

    @Override
    public void passivateObject(PooledObject<Connection> obj) throws Exception
    {
      Connection c = obj.getObject();
      c.stop();
    }

    /**
     * A connection counts as valid only when it is not null; nothing else about its state is
     * checked.
     */
    @Override
    public boolean validateObject(PooledObject<Connection> obj)
    {
      return obj.getObject() != null;
    }
  }
}
