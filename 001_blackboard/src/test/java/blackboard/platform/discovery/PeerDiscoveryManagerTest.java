package blackboard.platform.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A node registers a service in the peer table, finds it among the active peers (as itself only
 * when asked to) and removes it again.
 */
class PeerDiscoveryManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void registerFindAndUnregister()
  {
    PeerDiscoveryManager manager = PeerDiscoveryManagerFactory.getInstance();
    // The nanoTime suffix makes the id new on each run, so services left by an earlier run cannot
    // raise the count of 1.
    String serviceId = "test.peer.service." + System.nanoTime();
    manager.registerService(serviceId, "tcp://127.0.0.1:1234");
    // Sent before the look-up so that this node counts among the active peers the look-up
    // searches.
    manager.sendHeartbeat();

    List<PeerService> withSelf = manager.findPeers(serviceId, true);
    assertEquals(1, withSelf.size());
    assertEquals(manager.getNodeId(), withSelf.get(0).getNodeId());
    assertEquals("tcp://127.0.0.1:1234", withSelf.get(0).getPayload());
    // Leaving this node out leaves nothing, because only this node registered the id.
    assertTrue(manager.findPeers(serviceId, false).isEmpty());

    manager.unregisterService(serviceId);
    assertTrue(manager.findPeers(serviceId, true).isEmpty());
  }
}
