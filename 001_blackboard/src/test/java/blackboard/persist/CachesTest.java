/*
 * Tests the platform caches in three parts. The first puts a course in the course cache and a
 * string in the core cache, checks the course cache's settings and lookups, then flushes both. The
 * other two register listeners on the database persistence manager and drive cache-token signals.
 * One does so by notifying directly; the other touches a token in SQL and lets the signal-update
 * timer task pick it up. Tokens carry System.nanoTime() so that runs do not collide.
 */
package blackboard.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.course.impl.CourseCache;
import blackboard.persist.impl.CacheTokenUtil;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Named caches set up from cache-settings.properties, the core and course caches, and the
 * cache-refresh signals kept in cache_tokens.
 */
class CachesTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void namedCachesTakeTheirSettingsAndKeepEntries() throws Exception
  {
    Course course = new Course();
    // A generated id lets the course be cached without any database row.
    course.setId(Id.generateId(Course.DATA_TYPE, 4711));
    course.setCourseId("CACHE-101");
    course.setBatchUid("cache_101");
    CourseCache.getInstance().putCourseInCache(course);
    CoreCache.getInstance().putInCache("test.key.1", "one");

    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The course cache is expected to take a heap limit of 6000 entries from its settings and to
    // need invalidation across the cluster.
    assertEquals(6000, cache.getCacheProperties(CourseCache.CACHE_NAME).getCacheProperties()
                           .getDefaultCacheConfiguration().getMaxEntriesLocalHeap());
    assertTrue(cache.getCacheProperties(CourseCache.CACHE_NAME).needsClusterInvalidation());
    // assertSame shows the cache hands back the very object that was put in, here found by batch
    // uid.
    assertSame(course, CourseCache.getInstance().getCourseByBatchUid("cache_101"));
    assertEquals("one", CoreCache.getInstance().getValue("test.key.1"));

    // Flushing by id also drops the course from the course-id lookup, so getCourseByCourseId
    // returns null after it.
    CourseCache.getInstance().flushCourseById(course.getId());
    // flushStartsWith removes every key with the prefix, test.key.1 among them.
    CoreCache.getInstance().flushStartsWith("test.key");
    assertNull(CourseCache.getInstance().getCourseByCourseId("CACHE-101"));
    assertNull(CoreCache.getInstance().getValue("test.key.1"));
  }

  @Test
  void signalsRefreshListenersAndStaleTokensAreCleanedUp() throws Exception
  {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    String token = "test.token." + System.nanoTime();
    List<String> refreshed = new ArrayList<>();
    pm.registerCacheListener(new CacheListener()
    {
      public String getName()
      {
        return "CachesTest";
      }

      public String[] getTokens()
      {
        // The listener's token is token plus .db while notifyCache gets the plain token, yet the
        // refresh list still records the plain token.
        return new String[] { token + ".db" };
      }

      public void refresh(String t)
      {
        refreshed.add(t);
      }
    });

    pm.notifyCache("CachesTest", token); // touches the token and refreshes the listener
    Thread.sleep(1100);
    pm.notifyCache("CachesTest", token);
    assertEquals(List.of(token, token), refreshed);
    // The signal update finds nothing newer than the last touch, so the listener is not called a
    // third time.
    pm.runSignalUpdate(); // nothing newer than the last touch
    assertEquals(2, refreshed.size());
    // Each notifyCache adds one to the token's count, so two notifications give 2.
    assertEquals(2, CacheTokenUtil.getCacheTokens().get(token).getCount());

    CacheTokenUtil.removeTokens(CacheTokenUtil.getCacheTokens()); // CacheTokenCleanupTask
    // Cleanup leaves the token in place with its count down to 1 rather than removing it.
    assertEquals(1, CacheTokenUtil.getCacheTokens().get(token).getCount());
  }

  @Test
  void theTimerTaskReadsSignalsOfOtherNodesBack() throws Exception
  {
    String token = "test.timer." + System.nanoTime();
    List<String> refreshed = new ArrayList<>();
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().registerCacheListener(new CacheListener()
    {
      public String getName()
      {
        return "CachesTimerTest";
      }

      public String[] getTokens()
      {
        return new String[] { token };
      }

      public void refresh(String t)
      {
        refreshed.add(t);
      }
    });
    // Touching the token in SQL bypasses notifyCache, so only the timer task run below can refresh
    // the listener.
    try (JdbcQueryHelper h = new JdbcQueryHelper("SELECT touch_cache(?)")) // another node's signal
    {
      h.setString(1, token).executeQuery();
    }

    // Runs the timer task of the bb.cache.signal.update descriptor once, on the test thread.
    TaskManagerServiceFactory.getInstance().getTaskDescriptor("bb.cache.signal.update").getTimerTask().run();
    assertEquals(List.of(token), refreshed);
  }
}
