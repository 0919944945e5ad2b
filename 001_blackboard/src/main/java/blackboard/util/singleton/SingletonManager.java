package blackboard.util.singleton;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.Function;

/**
 * This class contains the implementation for methods which provide access to Singleton instances.
 */
public class SingletonManager
{
  private static final Long   MAX_WAIT_ON_SHUTDOWN = 60 * 1000L;
  private static final Long   LOG_INTERVAL         = 60 * 1000L;

  @VisibleForTesting
  static final Function<String, Singleton> DEFAULT_SINGLETON_FACTORY = key -> SingletonFactory.getInstance(key);

  // we don't need to worry about thread-safety because the only time we change this value is in unit-tests
  private static Function<String, Singleton> SINGLETON_FACTORY = DEFAULT_SINGLETON_FACTORY;

  /**
   * For unit tests only
   */
  @VisibleForTesting
  static void setFactory(Function<String, Singleton> factory)
  {
    SINGLETON_FACTORY = factory;
  }

  /**
   * Helper method to get the appropriate singleton based on the current environment. It is the caller's responsibility
   * to manage the lifecycle of the singleton returned by this method (via open/close).
   */
  public static Singleton getSingletonInstance(String lockId)
  {
    // The singleton is opened before it is returned; the caller owns it and must close it.
    Singleton lock = SINGLETON_FACTORY.apply(lockId);
    lock.open();
    return lock;
  }

  /**
   * close the underlying lock and, if requested, attempt to delete the lock
   */
  public static final void closeSingleton(Singleton lock, boolean delete)
  {
    if (lock != null)
    {
      try
      {
        lock.close();
      }
      catch (Throwable t)
      {
        // Thread death is handled first so a stopping thread is not swallowed by this catch-all.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError(lock.getLockMessage("Error closing lock"), t);
      }
      // Removal is still tried when close fails.
      if (delete)
      {
        try
        {
          lock.removeLock();
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(lock.getLockMessage("Error deleting lock"), t);
        }
      }
    }
  }

  /**
   * @return true if op was executed, false otherwise
   */
  public static boolean execute(SingletonOperation op)
  {
    try
    {
      return executeChecked(op);
    }
    catch (Exception e)
    {
      // Any exception is logged and reported as false, so callers cannot tell a failure from a
      // skipped run.
      logError(op, "Error executing SingletonOperation: %s", e, e.getMessage());
      return false;
    }
  }

  /**
   * Returns a Singleton which can be used to execute a serial operation.
   * The method attempts to acquire a lock. If the lock can be acquired it immediately returns with lock held otherwise
   * it busy-waits till it can acquire a lock or the maximum wait time has passed.
   * @param serialOperation the serial operation on which this method should wait
   * @return a Singleton for the SingletonOperation, which holds the lock if it could be acquired.
   */
  private static Singleton waitForSerialOperation(Singleton lock, SerialSingletonOperation serialOperation) throws Exception
  {
    boolean lockGranted = lock.isLockGranted();

    if (lockGranted)
    {
      return lock; // got lock
    }

    String lockId = serialOperation.getLockId();

    long waitInterval = serialOperation.getBusyWaitInterval();
    long maxWaitTime = serialOperation.getMaxWaitTime();

    // A positive wait shorter than one sleep would end after a single retry with a confusing
    // total, so it is raised to one interval. For example 500 with a 1000 interval becomes 1000.
    if (maxWaitTime > 0 && maxWaitTime < waitInterval)
    {
      logError(serialOperation, "max-wait-time (%d) cannot be less than busy-wait-interval (%d), defaulting to %d instead",
                                 maxWaitTime, waitInterval, waitInterval);

      maxWaitTime = waitInterval;
    }

    boolean shuttingDown = false;
    long totalWaitTime = 0;
    long lastLoggedTime = 0;
    // Loops until the lock is granted or the wait runs out; a maxWaitTime of zero or less means no
    // limit, so the only cap then is the shutdown deadline set below.
    while (! lockGranted && (maxWaitTime <= 0 || totalWaitTime < maxWaitTime))
    {
      if (! shuttingDown)
      {
        BbServiceManager.State serviceState = BbServiceManager.getState();
        if (serviceState == BbServiceManager.State.STOPPING || serviceState == BbServiceManager.State.PRE_STOPPING)
        {
          shuttingDown = true;
          // Once a stop is seen the remaining wait is capped at one more minute from now, even
          // when the original wait was unlimited; the flag keeps this from being pushed back on
          // later passes.
          maxWaitTime = totalWaitTime + MAX_WAIT_ON_SHUTDOWN;
        }
      }

      // Logs at most about once a minute while waiting. With a 10000 interval, logs happen at
      // 70000, 140000 and so on.
      if (totalWaitTime - lastLoggedTime > LOG_INTERVAL) // log an error and continue to retry
      {
        logError(serialOperation, "has been waiting for %d milli-seconds, still trying to get a lock", totalWaitTime);
        lastLoggedTime = totalWaitTime;
      }

      Thread.sleep(waitInterval);
      totalWaitTime += waitInterval;
      // Each retry opens a fresh singleton for the same id and closes the previous one; the one
      // that is returned is the last one obtained.
      Singleton previousLock = lock;
      lock = getSingletonInstance(lockId);
      closeSingleton(previousLock, false);
      lockGranted = lock.isLockGranted();
    }

    if (! lockGranted)
    {
      String msg = "aborted because lock could not be acquired after waiting for %d milli-seconds";

      if (shuttingDown)
      {
        msg += " (server is shutting down)";
      }

      logError(serialOperation, msg, totalWaitTime);
    }

    return lock;
  }

  static void logError(SingletonOperation op, String msg, Object... args)
  {
    logError(op, msg, null, args);
  }

  static void logError(SingletonOperation op, String msg, Throwable t, Object... args)
  {
    msg = getLogMessage(op, msg, args);
    if (t == null)
    {
      LogServiceFactory.getInstance().logError(msg);
    }
    else
    {
      LogServiceFactory.getInstance().logError(msg, t);
    }
  }

  static String getLogMessage(SingletonOperation op, String msg, Object... args)
  {
    msg = String.format("[%s, %s]: ", op.getClass().getSimpleName(), op.getLockId()) + msg;
    // The prefix is added before formatting, so a '%' in the lock id is treated as a format
    // directive.
    return String.format(msg, args);
  }

  public static boolean executeChecked(SingletonOperation op) throws Exception
  {
    Singleton lock = getSingletonInstance(op.getLockId());

    try
    {
      // A thread group named "Support Task Override" forces the run and skips the interval check;
      // a thread with no group is never forced.
      boolean isForced = Thread.currentThread().getThreadGroup() == null ? false : StringUtil.isEqual("Support Task Override", Thread.currentThread().getThreadGroup().getName());
      if (op instanceof SerialSingletonOperation)
      {
        lock = waitForSerialOperation(lock, (SerialSingletonOperation) op);
      }

      // Serial operations skip the interval check, since they have already waited for the lock.
      if (lock.isLockGranted() && ((lock.isIntervalOk(op.getInterval()) || (op instanceof SerialSingletonOperation)  || isForced)))
      {
        ContextManager cmFactory = ContextManagerFactory.getInstance();

        // The operation runs in a temporary context under the "administrator" user, and the
        // context is closed whether it succeeds or throws.
        try (AutoCloseable ac = cmFactory.prepareTemporaryContext())
        {
          ContextImpl ctx = (ContextImpl)cmFactory.getContext();
          User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");
          ctx.setUser(user);

          Calendar executionTime;
          executionTime = Calendar.getInstance();
          // The execution time is recorded before the operation runs, so it is kept even if the
          // operation throws.
          lock.updateExecutionTime(executionTime);

          op.execute();

          logOperation(op, lock, executionTime, Calendar.getInstance());
        }

        return true;
      }
    }
    finally
    {
      try
      {
        // The lock is closed on every path, even when the operation did not run.
        lock.close(); // always close lock everything else checks the return value of isLockGranted()
      }
      finally
      {
        // One-time operations have their lock removed even when close throws, because of the
        // nested finally.
        if (op instanceof OneTimeSingletonOperation)
        {
          lock.removeLock();
        }
      }
    }

    return false; // we didn't execute the operation
  }

  static void logOperation(SingletonOperation op, Singleton lock, Calendar start, Calendar end)
  {
    String msg = getLogMessage(
        op,
        "finished execution: lock-type=%s, start=%d, end=%d, duration=%s",
        lock.getClass().getSimpleName(),
        start.getTimeInMillis(),
        end.getTimeInMillis(),
        Duration.between(start.toInstant(), end.toInstant()).toString());

    LogServiceFactory.getInstance().logInfo(msg);
  }
}
