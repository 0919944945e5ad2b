/*
 * Saves one failed-login entry for the default provider and reads it back by provider id, then
 * purges it. The provider is purged first, so the load returns exactly this entry and the final
 * load is empty.
 */
package blackboard.platform.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.EventType;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authentication events are stored in the auth_provider_log table and read back per provider.
 */
class AuthenticationLogManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void saveLoadAndPurge()
  {
    AuthenticationLogManager mgr = AuthenticationLogManager.Factory.getInstance();
    Id provider = DefaultAuthenticationProvider.getId();
    // Removes any entries left for this provider by other tests or runs, so the size check below
    // can expect 1.
    mgr.clearAndPurge(provider);

    AuthenticationLogEntry entry = new AuthenticationLogEntry();
    entry.setAuthProviderId(provider);
    entry.setLogDate(Calendar.getInstance());
    entry.setEventType(EventType.FailedLogin_Password);
    entry.setUsername("kcore_login");
    entry.setIpAddress("192.0.2.7");
    entry.setLogMessage("wrong password");
    mgr.save(entry);

    List<AuthenticationLogEntry> entries = mgr.loadByAuthenticationProviderId(provider);
    assertEquals(1, entries.size());
    assertEquals(EventType.FailedLogin_Password, entries.get(0).getEventType());
    assertEquals("192.0.2.7", entries.get(0).getIpAddress());

    // After the purge, no entry remains for the provider.
    mgr.clearAndPurge(provider);
    assertTrue(mgr.loadByAuthenticationProviderId(provider).isEmpty());
  }
}
