/*
 * Runs the session tasks by name through the task manager, synchronously, and checks their effect
 * on the sessions table. It also covers the asynchronous session-expired queue task, which can
 * only be watched by polling. The stamp helper reads or moves a session's timestamp with plain
 * JDBC, so each test can set up an old session without the service. Tests that leave a session
 * behind remove it at the end. The invalidation test relies on the task itself to remove its
 * session.
 */
package blackboard.platform.session.impl;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The session tasks of the task manager's config (last access, invalidation) and the queued
 * operation that hands expired sessions to the authentication listeners.
 */
class SessionTasksTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** Runs a statement on the session's row that returns its last access time (as text). */
  private static String stamp(String sql, BbSession session) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    // UPDATE statements get RETURNING timestamp appended so that executeQuery works for both kinds
    // and both return the row's time; the WHERE clause is always added, so sql must not carry its
    // own.
    try (PreparedStatement ps = con.prepareStatement(sql + " WHERE session_id = ?" + (sql.startsWith("UPDATE") ? " RETURNING timestamp" : "")))
    {
      ps.setLong(1, session.getBbSessionKey());
      try (ResultSet rs = ps.executeQuery())
      {
        // Gives null when no row has this session_id.
        return rs.next() ? rs.getString(1) : null;
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void lastAccessTaskMovesTheAccessTime() throws Exception
  {
    BbSessionManagerServiceImpl service = (BbSessionManagerServiceImpl) BbSessionManagerServiceExFactory.getInstance();
    BbSessionImpl session = (BbSessionImpl) service.createSession();
    // The time is pushed back an hour first, so the task's update shows as a different value even
    // within the same second.
    String before = stamp("UPDATE sessions SET timestamp = CURRENT_TIMESTAMP - INTERVAL '1 hour'", session);
    // The session is recorded as active before the task runs; the test expects the task to move
    // the time of recorded sessions.
    SessionLastAccessTimeUpdateTask.recordActiveSession(session.getId());
    TaskManagerServiceFactory.getInstance().runTaskSynchronously("bb.session.update_last_access");
    assertNotEquals(before, stamp("SELECT timestamp FROM sessions", session));
    service.removeSession(session);
  }

  @Test
  void invalidationTaskRemovesAnExpiredGuestSession() throws Exception
  {
    BbSessionManagerServiceImpl service = (BbSessionManagerServiceImpl) BbSessionManagerServiceExFactory.getInstance();
    BbSession session = service.createSession();
    // Five hours back makes the never-authenticated session old enough for the invalidation task
    // to remove it.
    stamp("UPDATE sessions SET timestamp = CURRENT_TIMESTAMP - INTERVAL '5 hours'", session);
    TaskManagerServiceFactory.getInstance().runTaskSynchronously("bb.session.invalidation");
    assertNull(service.loadSession(session.getBbSessionIdMd5(), BbSessionType.Normal, false));
  }

  @Test
  void sessionExpiredOperationRunsAndDeletesItsTask() throws Exception
  {
    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    QueueTask task = AuthenticationListenerHelper.Factory.getInstance().queueSessionExpiredAsync(Collections.singletonList(session));
    // the operation deletes its task once it has run; without one bound the task stays, with errors
    boolean deleted = false;
    // Polls up to 100 times with 100 ms sleeps, about ten seconds in all, until loading the task
    // by id throws KeyNotFoundException.
    for (int i = 0; i < 100 && !deleted; i++)
    {
      try
      {
        QueueTaskDbLoader.Default.getInstance().loadById(task.getId());
        Thread.sleep(100);
      }
      catch (KeyNotFoundException e)
      {
        deleted = true;
      }
    }
    assertTrue(deleted);
    BbSessionManagerServiceExFactory.getInstance().removeSession(session);
  }
}
