/*
 * Tests the LTI placement and domain host DAOs and the domain config manager on the database. The
 * first two tests share CONFIG_ID as the config their placement and host point at. Those two tests
 * delete what they add: the placement by id, the hosts by config id. The config saved in the third
 * test stays in the database.
 */
package blackboard.persist.blti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LTI placements and domain hosts saved, found by handle, type or domain, and deleted; a domain config loaded without a host. */
class BasicLTIPlacementDAOTest
{
  /**
   * A generated domain config id, set in start and used as the config id by both the placement
   * test and the host test.
   */
  private static Id CONFIG_ID;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    CONFIG_ID = Id.generateId(BasicLTIDomainConfig.DATA_TYPE, 916002);
  }

  @Test
  void placementIsSavedAndLoadedByHandleAndType() throws Exception
  {
    BasicLTIPlacementDAO dao = BasicLTIPlacementDAO.Factory.getInstance();
    BasicLTIPlacement p = new BasicLTIPlacement();
    p.setHandle("h16pd-tool");
    p.setName("Lab tool");
    p.setType(BasicLTIPlacement.Type.Application);
    p.setUrl("https://tool.example/launch");
    p.setBasicLTIDomainConfigId(CONFIG_ID);
    dao.persist(p);
    // After persist the placement is found again by its handle.
    BasicLTIPlacement loaded = dao.loadByHandle("h16pd-tool");
    assertEquals("Lab tool", loaded.getName());
    assertEquals(BasicLTIPlacement.Type.Application, loaded.getType());
    assertEquals(CONFIG_ID, loaded.getBasicLTIDomainConfigId());
    // loadByType may return other Application placements, so the check looks for this one's id
    // among them.
    assertTrue(dao.loadByType(BasicLTIPlacement.Type.Application).stream().anyMatch(x -> x.getId().equals(loaded.getId())));
    dao.deleteById(loaded.getId());
    // Once the placement is deleted, loading by handle throws KeyNotFoundException rather than
    // returning null.
    assertThrows(KeyNotFoundException.class, () -> dao.loadByHandle("h16pd-tool"));
  }

  @Test
  void domainHostsAreFoundByDomainAndDeletedWithTheirConfig()
  {
    BasicLTIDomainHostDAO dao = BasicLTIDomainHostDAO.getInstance();
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setBasicLTIDomainConfigId(CONFIG_ID);
    host.setDomain("h16pd.tool.example");
    host.setPrimary(true);
    dao.persist(host);
    // Exactly one host has this domain while it is saved.
    assertEquals(1, dao.loadByDomain("h16pd.tool.example").size());
    assertTrue(dao.loadByDomain("h16pd.tool.example").get(0).isPrimary());
    // Deleting by config id removes every host of CONFIG_ID, this one included, so the domain then
    // finds none.
    dao.deleteByDomainConfigId(CONFIG_ID);
    assertTrue(dao.loadByDomain("h16pd.tool.example").isEmpty());
  }

  @Test
  void domainConfigWithoutAHostLoadsWithNoHosts() throws Exception
  {
    BasicLTIDomainConfig config = BasicLTIDomainConfigManagerFactory.getInstance().generateNewDefaultConfig();
    // A nanoTime key keeps the config key different on each run.
    config.setKey("hostless-" + System.nanoTime());
    config.setSecret("s3cret");
    BasicLTIDomainConfigManagerFactory.getInstance().save(config);
    BasicLTIDomainConfig loaded = BasicLTIDomainConfigDAO.getInstance().loadById(config.getId());
    assertEquals(config.getKey(), loaded.getKey());
    // Saved without a host, the config loads with a null primary host and an empty, non-null list
    // of secondary hosts.
    assertNull(loaded.getPrimaryHost());
    assertTrue(loaded.getSecondaryHosts().isEmpty());
  }
}
