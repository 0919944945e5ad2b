/*
 * Combines a native file lock and a Redis-backed lock made from the same key, so a lock check or
 * interval check passes only when both agree. open takes the file lock first, then the Redis lock,
 * and closes the file lock again if the second step fails or throws. close, removeLock and
 * updateExecutionTime act on the file lock first and reach the Redis lock from a finally block
 * even if the first call throws. Each per-lock call runs through executeSingletonFunction, which
 * logs any failure and rethrows it unchecked.
 */
package blackboard.util.singleton;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Dual mode singleton, depends on both the file and redis singletons.
 *
 */
public class DualModeSingleton extends AbstractSingleton
{
  protected final NativeFileSingleton _fileLock;
  
  private final RedisSingleton _redisLock;
  
  protected DualModeSingleton(String key)
  {
    super(key);
    
    if (StringUtil.isEmpty(_key))
    {
      throw new IllegalArgumentException();
    }
    
    _redisLock = new RedisSingleton(key);
    _fileLock = new NativeFileSingleton(key);
  }

  @Override
  public boolean isLockGranted()
  {
    return _fileLock.isLockGranted() && _redisLock.isLockGranted();
  }

  @Override
  public boolean isIntervalOk(int interval)
  {
    return _fileLock.isIntervalOk(interval) && _redisLock.isIntervalOk(interval);
  }

  @Override
  public boolean open()
  {
    // Order of acquiring the lock
    boolean result = open(_fileLock);
    
    // Only when the file lock was granted is the Redis lock tried.
    if (result)
    {
      // Order of acquiring the lock
      result = false;
      try
      {
        result = open(_redisLock);
      }
      finally
      {
        if (!result)
        {
          close(_fileLock);
        }
      }
    }
    
    return result;
  }

  @Override
  public void close()
  {
    // Order of releasing the lock
    try
    {
      close(_fileLock);
    }
    finally
    {
      close(_redisLock);
    }
  }
  
  @Override
  public void removeLock()
  {
    try
    {
      removeLock(_fileLock);
    }
    finally
    {
      removeLock(_redisLock);
    }
  }

  @Override
  public Calendar getExecutionStamp()
  {
    Calendar cacheTime = _redisLock.getExecutionStamp();
    Calendar fileTime = _fileLock == null ? null : _fileLock.getExecutionStamp();
    
    Calendar result;
    if (cacheTime == null)
    {
      result = fileTime;
    }
    else if (fileTime == null)
    {
      result = cacheTime;
    }
    else
    {
      // The later stamp wins: a file stamp of 10:05 and a Redis stamp of 10:00 return the file
      // stamp; a null on one side returns the other side as is.
      result = fileTime.after(cacheTime) ? fileTime : cacheTime;
    }
    
    return result;
  }

  @Override
  public void updateExecutionTime(final Calendar executionTime)
  {
    try
    {
      updateExecutionTime(_fileLock, executionTime);
    }
    finally
    {
      updateExecutionTime(_redisLock, executionTime);
    }
  }
  
  private void updateExecutionTime(Singleton lock, final Calendar executionTime)
  {
    executeSingletonFunction(getLockMessage("could not update execution time"), () -> 
      {
        lock.updateExecutionTime(executionTime);
        // void.class is only a placeholder return value so a body with no result fits
        // SingletonOperator.
        return void.class;
      });
  }
  
  private boolean open(Singleton lock)
  {
    return executeSingletonFunction(getLockMessage("could not acquire lock"), () -> lock.open());
  }
  
  private void close(Singleton lock)
  {
    executeSingletonFunction(getLockMessage("could not close lock"), () ->
      {
        lock.close();
        return void.class;
      });
  }
  
  private void removeLock(Singleton lock)
  {
    executeSingletonFunction(getLockMessage("could not remove lock"), () ->
      {
        lock.removeLock();
        return void.class;
      });
  }
  
  /*
   * execute a closure that does all of the catching and logging
   * verbeage for us.
   */
  private <R> R executeSingletonFunction(String failureMsg, SingletonOperator<R> function)
  {
    try
    {
      return function.execute();
    } 
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError(failureMsg, t);
      // RuntimeExceptions are rethrown unchanged; checked exceptions and Errors are wrapped in a
      // new RuntimeException, so callers see only unchecked failures.
      if (t instanceof RuntimeException)
      {
        throw (RuntimeException) t;
      }
      else
      {
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * 
   * "fake" Lambda interface glue.
   *
   * @param <R> the payload return type
   */
  private interface SingletonOperator<R>
  {
    R execute();
  }
}
