/*
 * Runs one open, contend, stamp, close and reopen sequence against both lock kinds, then drives
 * SingletonManager.execute through a held lock, a free lock and a repeat within the interval.
 * Every test builds its key from System.nanoTime(), so runs do not meet each other's locks. The
 * platform is started once for the class before any test.
 */
package blackboard.util.singleton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cluster locks: one holder per key at a time, in the lock folder and in Redis, and
 * SingletonManager running an operation only under its lock and interval.
 */
class SingletonManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** The first lock holds the key until it is closed; its execution stamp outlives it. */
  private static void checkExclusion(Singleton first, Singleton second, Singleton third)
  {
    // The finally block closes and removes the third lock even when an assertion fails, so cleanup
    // happens whichever check breaks.
    try
    {
      assertTrue(first.open());
      assertTrue(first.isLockGranted());
      assertFalse(second.open());
      Calendar stamp = Calendar.getInstance();
      first.updateExecutionTime(stamp);
      first.close();
      assertFalse(first.isLockGranted());

      assertTrue(third.open());
      // Compared in whole seconds: 5123 ms and 5999 ms both give 5, so the stored stamp may lose
      // its milliseconds.
      assertEquals(stamp.getTimeInMillis() / 1000, third.getExecutionStamp().getTimeInMillis() / 1000);
      // The stamp was just written, so an interval of 3600 has not passed yet.
      assertFalse(third.isIntervalOk(3600));
    }
    finally
    {
      third.close();
      third.removeLock();
    }
  }

  @Test
  void lockFolderSingletonExcludesOtherHolders()
  {
    String key = "test-lock-" + System.nanoTime();
    checkExclusion(new NativeFileSingleton(key), new NativeFileSingleton(key), new NativeFileSingleton(key));
  }

  @Test
  void redisSingletonExcludesOtherHolders() throws Exception
  {
    // Redis is set up before any RedisSingleton is built.
    PlatformTestSupport.useRedis();
    String key = "test-lock-" + System.nanoTime();
    checkExclusion(new RedisSingleton(key), new RedisSingleton(key), new RedisSingleton(key));
  }

  @Test
  void operationRunsOnlyUnderItsLockAndInterval() throws Exception
  {
    AtomicInteger runs = new AtomicInteger();
    String key = "test-op-" + System.nanoTime();
    SingletonOperation op = new SingletonOperation()
    {
      public void execute()
      {
        runs.incrementAndGet();
      }

      public String getLockId()
      {
        return key;
      }

      public int getInterval()
      {
        return 3600;
      }
    };

    Singleton held = SingletonManager.getSingletonInstance(key);
    assertTrue(held.isLockGranted());
    // While another instance holds the key, execute does not run the operation and returns false.
    assertFalse(SingletonManager.execute(op));
    SingletonManager.closeSingleton(held, false);

    assertTrue(SingletonManager.execute(op));
    // ran within the interval: not again
    assertFalse(SingletonManager.execute(op));
    // Three calls and one run: the lock refused the first and the interval refused the third.
    assertEquals(1, runs.get());
    SingletonManager.closeSingleton(SingletonManager.getSingletonInstance(key), true);
  }
}
