/*
 * Builds two ehcache managers from the shipped JMS configuration, joined through one in-memory
 * broker. Each holds a "courses" cache whose listener replicates puts, by copy, and removals. The
 * test writes on node A, polls node B through waitFor, and shuts both managers down even when an
 * assertion fails.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.junit.jupiter.api.Test;

/**
 * Two cache managers built from the shipped ehcache-jms.xml, on one broker: a put and a removal on
 * one node reach the other through the peer provider and the replicator; a value of a class outside
 * the trusted packages does not.
 */
class BbJMSCacheReplicationTest
{
  @Test
  void changesReplicateToTheOtherNode() throws Exception
  {
    PlatformTestSupport.start();
    CacheManager nodeA = manager("nodeA");
    CacheManager nodeB = manager("nodeB");
    try
    {
      Cache a = replicatedCache(nodeA);
      Cache b = replicatedCache(nodeB);

      a.put(new Element("course:1", "Biology"));
      // waitFor polls, so the value has time to cross the topic.
      assertEquals("Biology", waitFor(b, "course:1", true).getObjectValue());

      // only classes of the trusted packages are read from the topic
      a.put(new Element("course:2", new ObjectName("bb:type=other")));
      // This is put after course:2, so waiting for course:3 gives course:2 time to arrive, had it
      // been accepted.
      a.put(new Element("course:3", new GregorianCalendar()));
      assertNotNull(waitFor(b, "course:3", true));
      assertNull(b.get("course:2"));

      a.remove("course:1");
      // Waits until the key is gone from B, then expects null.
      assertNull(waitFor(b, "course:1", false));
    }
    finally
    {
      nodeA.shutdown();
      nodeB.shutdown();
    }
  }

  private static CacheManager manager(String name)
  {
    // A relative path to the shipped file, resolved against the working directory.
    Configuration config = ConfigurationFactory.parseConfiguration(new File("../bbhome/config/internal/ehcache-jms.xml"));
    // Distinct names keep the two managers separate.
    config.setName(name);
    config.getCacheManagerPeerProviderFactoryConfiguration().get(0)
        .setProperties("providerURL=vm://cachetest?broker.persistent=false,replicationTopicBindingName=test.replication");
    return CacheManager.newInstance(config);
  }

  private static Cache replicatedCache(CacheManager manager)
  {
    // Holds up to 100 elements in memory.
    Cache cache = new Cache(new CacheConfiguration("courses", 100));
    Properties props = new Properties();
    props.setProperty("replicatePuts", "true");
    // Sends a copy of each put value, not just a notice to drop the key.
    props.setProperty("replicatePutsViaCopy", "true");
    props.setProperty("replicateRemovals", "true");
    // The listener is registered before the cache joins its manager.
    cache.getCacheEventNotificationService()
        .registerListener(new BbJMSCacheReplicatorFactory().createCacheEventListener(props, "courses"));
    manager.addCache(cache);
    return cache;
  }

  private static Element waitFor(Cache cache, String key, boolean present) throws InterruptedException
  {
    // Tries up to 50 times with 100 ms pauses, about five seconds in all, and stops once the key's
    // presence matches present. The final get is returned either way, so callers assert on it.
    for (int i = 0; i < 50 && (cache.get(key) != null) != present; i++)
    {
      Thread.sleep(100);
    }
    return cache.get(key);
  }
}
