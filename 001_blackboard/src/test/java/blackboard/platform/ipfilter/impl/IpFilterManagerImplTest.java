/*
 * Drives the IP filter manager for one column and reference id. It stores newline-separated rules,
 * reads them back, matches addresses with IpFilterUtil.checkFilters and deletes them. It also
 * records repeated blocks and dismisses them. Each test uses its own reference id and removes what
 * it adds.
 */
package blackboard.platform.ipfilter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ipfilter.IpFilterManager;
import blackboard.platform.ipfilter.IpFilterManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.util.IpFilterUtil;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IpFilterManagerImplTest
{
  /**
   * Column that filters and blocks are keyed by, together with a reference id.
   */
  private static final String COLUMN = "ws_service_pk1";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void filtersAreStoredInOrderAndDecideByFirstMatch() throws Exception
  {
    IpFilterManager mgr = IpFilterManagerFactory.getInstance();
    Id refId = Id.generateId(IpFilter.DATA_TYPE, 987654);
    // One rule per line; both the prefix length form and the dotted mask form are accepted.
    mgr.setFilters("ALLOW 10.1.2.3\nDENY 10.0.0.0/8\nALLOW 192.168.0.0/255.255.0.0", COLUMN, refId);
    try
    {
      List<IpFilter> filters = mgr.getFilters(COLUMN, refId);
      assertEquals(3, filters.size());
      // The stored text keeps the rule order and turns the /8 prefix into the mask 255.0.0.0.
      assertEquals("ALLOW 10.1.2.3\nDENY 10.0.0.0/255.0.0.0\nALLOW 192.168.0.0/255.255.0.0",
                   mgr.getFilterString(COLUMN, refId));
      // The single-host ALLOW comes before the DENY for its /8 network and decides first, so the
      // address is let through.
      assertTrue(IpFilterUtil.checkFilters("10.1.2.3", filters));
      // Falls only under the DENY rule.
      assertFalse(IpFilterUtil.checkFilters("10.9.9.9", filters));
      assertTrue(IpFilterUtil.checkFilters("192.168.4.5", filters));
      // Matches no rule and is refused.
      assertFalse(IpFilterUtil.checkFilters("172.16.0.1", filters));
    }
    finally
    {
      mgr.deleteFilters(COLUMN, refId);
    }
    // After deletion there is no filter text at all: null, not an empty string.
    assertNull(mgr.getFilterString(COLUMN, refId));
  }

  @Test
  void repeatedBlocksOfOneUserAndAddressShowOnceWithTheirCount() throws Exception
  {
    IpFilterManager mgr = IpFilterManagerFactory.getInstance();
    Id refId = Id.generateId(IpFilter.DATA_TYPE, 987655);
    Id admin = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    // Two blocks recorded for the same user and address.
    IpFilterBlockDAO.get().addFilterBlock(admin, "10.9.9.9", COLUMN, refId);
    IpFilterBlockDAO.get().addFilterBlock(admin, "10.9.9.9", COLUMN, refId);
    // With true both rows come back; with false they merge into one entry whose count is 2.
    assertEquals(2, mgr.getIpFilterBlocks(COLUMN, refId, true).size());
    List<IpFilterBlock> blocks = mgr.getIpFilterBlocks(COLUMN, refId, false);
    assertEquals(1, blocks.size());
    assertEquals(2, blocks.get(0).getNumBlocksForUser());
    assertTrue(blocks.get(0).getFormattedUserName().contains("administrator"));
    // Dismisses every stored row, which leaves the list empty, as the last assertion checks.
    for (IpFilterBlock block : mgr.getIpFilterBlocks(COLUMN, refId, true))
    {
      mgr.dismissFilterBlock(block.getId());
    }
    assertTrue(mgr.getIpFilterBlocks(COLUMN, refId, true).isEmpty());
  }
}
