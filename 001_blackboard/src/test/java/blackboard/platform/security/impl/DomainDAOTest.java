/*
 * Exercises DomainDAO and DomainAdminDAO through their get() instances. The first test persists a
 * domain with a nanoTime-based batch uid, looks it up by uid, finds it in the list and deletes it.
 * The second test makes the context user that domain's administrator and compares the
 * administered-domain count before and after. Each test makes its own domain and deletes it
 * itself, so the two do not depend on each other's order.
 */
package blackboard.platform.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.test.PlatformTestSupport;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Domains and their administrators on the domain and domain_admin tables.
 */
class DomainDAOTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Persists a new domain with a unique batch uid; persist must give it the id that the tests use
   * for lookups and deletion.
   */
  private static Domain newDomain()
  {
    Domain domain = new Domain();
    domain.setBatchUid("dom-" + System.nanoTime());
    domain.setTitle("Test domain");
    domain.setDescription("made by DomainDAOTest");
    DomainDAO.get().persist(domain);
    return domain;
  }

  @Test
  void persistFindAndDeleteDomains() throws Exception
  {
    Domain domain = newDomain();

    assertEquals("Test domain", DomainDAO.get().loadByBatchUid(domain.getBatchUid()).getTitle());
    assertTrue(DomainDAO.get().domainExists(domain.getBatchUid()));
    assertTrue(DomainDAO.get().getDomains(true).stream().anyMatch(d -> d.getId().equals(domain.getId())));
    // A domain with batch uid default_domain must already exist in the database.
    assertEquals("default_domain", DomainDAO.get().getDefaultDomain().getBatchUid());

    DomainDAO.get().deleteById(domain.getId());
    assertFalse(DomainDAO.get().domainExists(domain.getBatchUid()));
  }

  @Test
  void domainAdminsOfAUser() throws Exception
  {
    Domain domain = newDomain();
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // The count is taken first because the context user may already administer other domains; only
    // the change by one is checked.
    int before = DomainAdminDAO.get().getAdministeredDomainCount(userId);

    DomainAdmin admin = new DomainAdmin();
    admin.setDomainId(domain.getId());
    admin.setUserId(userId);
    admin.setRoleId("Z");
    DomainAdminDAO.get().persist(admin);

    assertEquals(before + 1, DomainAdminDAO.get().getAdministeredDomainCount(userId));
    assertTrue(DomainAdminDAO.get().getUserDomainAdmins(userId, false).stream()
                   .map(DomainAdmin::getDomainId).collect(Collectors.toList()).contains(domain.getId()));

    // The admin row is removed before its domain is deleted.
    DomainAdminDAO.get().deleteByDomainIdAndUserId(domain.getId(), userId);
    assertEquals(before, DomainAdminDAO.get().getAdministeredDomainCount(userId));
    DomainDAO.get().deleteById(domain.getId());
  }
}
