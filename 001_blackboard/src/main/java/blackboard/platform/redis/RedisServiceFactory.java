/*
 * Holds one RedisService for the whole process. The static supplier memoizes its own get method,
 * so the first getInstance call builds and starts the implementation and later calls return that
 * same started instance. shutdown stops the instance and sets a flag, after which getInstance
 * always throws RedisRuntimeException.
 */
package blackboard.platform.redis;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.impl.RedisServiceImpl;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class used to obtain a singleton instance of the {@link RedisService}.
 */
public class RedisServiceFactory
{
  private static final RedisServiceSupplier SUPPLIER;

  static
  {
    SUPPLIER = new RedisServiceSupplier();
  }

  public final static RedisService getInstance()
  {
    return SUPPLIER.getInstance();
  }

  /**
   * Shutdown the redis service. After shutdown has been called the redis service cannot be reinitialized.
   * A call to {@link #getInstance()} will throw an exception.
   */
  public final static void shutdown()
  {
    SUPPLIER.shutdown();
  }

  /**
   * The first call also creates and starts the service. After shutdown, or when isAvailable throws
   * RedisRuntimeException, the error is logged and false is returned; any other exception
   * propagates to the caller.
   */
  public final static boolean isServiceAvailable()
  {
    try
    {
      return getInstance().isAvailable();
    }
    catch (RedisRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Redis availability failure", e);
      return false;
    }
  }

  /**
   * This only reads the hostname property, so unlike isServiceAvailable it never creates or starts
   * the service.
   */
  public final static boolean isServiceConfigured()
  {
    final ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    return StringUtil.notEmpty(configService.getBbProperty("bbconfig.redis.hostname"));
  }

  @VisibleForTesting
  static final class RedisServiceSupplier implements Supplier<RedisServiceImpl>
  {
    private final Supplier<RedisServiceImpl> _factory;
    private AtomicBoolean _started;
    private AtomicBoolean _stopped;

    RedisServiceSupplier()
    {
      // Memoizing this supplier makes get run only until it returns without throwing; after that,
      // every call returns the cached, started instance.
      _factory = Suppliers.memoize(this);
      _started = new AtomicBoolean(false);
      _stopped = new AtomicBoolean(false);
    }

    /**
     * This must only be reached through _factory, since a direct call would build and start a
     * second instance. _started is set only after startup returns, so a startup that fails leaves
     * it false.
     */
    @Override
    public synchronized RedisServiceImpl get()
    {
      RedisServiceImpl instance = new RedisServiceImpl();
      instance.startup();
      _started.set(true);
      return instance;
    }

    boolean started()
    {
      return _started.get();
    }

    boolean stopped()
    {
      return _stopped.get();
    }

    RedisService getInstance()
    {
      if (_stopped.get())
      {
        throw new RedisRuntimeException("RedisService has been shut down");
      }
      return _factory.get();
    }

    /**
     * Does nothing unless the service has started and has not yet stopped, so calling it before
     * first use never builds an instance just to close it, and repeated calls shut the service
     * down only once.
     */
    synchronized void shutdown()
    {
      if (_started.get() && !_stopped.get())
      {
        _factory.get().shutdown();
        _stopped.set(true);
      }
    }
  }
}
