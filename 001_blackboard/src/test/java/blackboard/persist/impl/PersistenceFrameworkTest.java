/*
 * Three independent tests, each working on its own data. The first reads the administrator row
 * both through the bound loader and by raw SQL on its key. The second writes a PeerService row
 * twice under a nanoTime-based service id, loads it through several named queries and removes it
 * with a criteria delete. The third runs a one-row paged join query on users through the
 * persistence manager.
 */
package blackboard.persist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.discovery.impl.PeerServiceDAO;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The persistence framework as the program uses it: a bound loader, SimpleDAO CRUD over an annotated
 * class, named queries and criteria, and JdbcQueryHelper.
 */
class PersistenceFrameworkTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void boundLoaderAndJdbcHelperSeeTheSameUser() throws Exception
  {
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    try (JdbcQueryHelper helper = new JdbcQueryHelper("SELECT user_id FROM users WHERE pk1 = ?"))
    {
      // The key found by the loader is bound into plain SQL, so both paths must reach the same
      // users row.
      helper.setId(1, admin.getId());
      assertEquals("administrator", helper.getFirstString(null));
    }
  }

  @Test
  void simpleDaoCrudNamedQueriesAndCriteria() throws Exception
  {
    PeerServiceDAO dao = PeerServiceDAO.get();
    String serviceId = "test.framework." + System.nanoTime();
    dao.addOrUpdate(new PeerService("node-a", serviceId, "payload-1"));
    // The same node and service are written a second time, and the checks expect one row carrying
    // the second payload.
    dao.addOrUpdate(new PeerService("node-a", serviceId, "payload-2"));

    List<PeerService> found = dao.loadByService(serviceId); // named query of discovery XML
    assertEquals(1, found.size());
    assertEquals("payload-2", found.get(0).getPayload());
    // The row just written also counts as active for this service.
    assertTrue(dao.loadActiveByService(serviceId).size() == 1);
    assertEquals("node-a", dao.loadById(found.get(0).getId()).getNodeId());

    // The delete matches both the service id and one of the given payloads.
    dao.deleteByServiceAndPayloads(serviceId, Collections.singleton("payload-2")); // criteria delete
    assertTrue(dao.loadByService(serviceId).isEmpty());
    assertFalse(dao.hasInactive("node-a-" + serviceId));
  }

  @Test
  void pagedQueryCountsAFullPageAfterItsConnectionIsReleased() throws Exception
  {
    // A join query over the user mapping, with "u" as the table alias.
    PagedSimpleJoinQuery query = new PagedSimpleJoinQuery(UserDbMap.MAP, "u");
    query.getCriteria().add(query.getCriteria().equal("UserName", "administrator"));
    query.addOrderBy("UserName", true);
    // A page size of one row.
    query.setLimit(1);
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery(query);
    // Only one administrator matches, so the page holds exactly one user.
    assertEquals(1, query.getResults().size());
    assertEquals(1, query.getCount()); // a full page: the total comes from a COUNT query
  }
}
