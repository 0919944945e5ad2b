/*
 * Follows one session through the service from the factory, cast to BbSessionManagerServiceImpl
 * for loadSession. The session is created and found again by its MD5 id. It is then aged in the
 * database so that SessionDAO lists it as expired and not authenticated. Finally it is removed,
 * after which lookup returns null.
 */
package blackboard.platform.session.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sessions through the session service of the service config, on the sessions table.
 */
class BbSessionManagerServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void createFindExpireAndRemove() throws Exception
  {
    BbSessionManagerServiceImpl service = (BbSessionManagerServiceImpl) BbSessionManagerServiceExFactory.getInstance();
    BbSession created = service.createSession();
    // createSession must return a session other than NullSession, or the lookups below have no row
    // to find.
    assertFalse(created instanceof NullSession);

    BbSessionImpl found = service.loadSession(created.getBbSessionIdMd5(), BbSessionType.Normal, false);
    assertNotNull(found);
    assertEquals(created.getBbSessionKey(), found.getBbSessionKey());

    // make it a guest session last used two hours ago
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    // The connection is taken straight from the connection manager and handed back in finally,
    // because the statement is plain JDBC outside the DAOs.
    Connection con = cm.getConnection();
    try (PreparedStatement ps = con.prepareStatement(
        "UPDATE sessions SET timestamp = CURRENT_TIMESTAMP - INTERVAL '2 hours' WHERE session_id = ?"))
    {
      ps.setLong(1, created.getBbSessionKey());
      ps.executeUpdate();
    }
    finally
    {
      cm.releaseConnection(con);
    }
    // Called with 1000 and 60; a session last touched two hours ago is expected in the result.
    List<BbSession> expired = SessionDAO.Factory.getInstance().loadExpiredNonAuthenticatedSessions(1000, 60);
    assertTrue(expired.stream().anyMatch(s -> s.getBbSessionKey() == created.getBbSessionKey()));

    service.removeSession(created);
    assertNull(service.loadSession(created.getBbSessionIdMd5(), BbSessionType.Normal, false));
  }
}
