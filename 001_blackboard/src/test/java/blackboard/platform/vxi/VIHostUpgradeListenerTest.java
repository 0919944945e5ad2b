/*
 * Checks the upgrade listener that turns branding hosts into virtual hosts. The test inserts a
 * portal branding row and its brand association for a fixed host name with plain SQL, then
 * confirms the default installation has no such host. It runs the listener's upgrade-complete hook
 * and expects exactly one matching row in bb_instance_host. Both helpers borrow a connection from
 * the default database's manager and release it in finally, even when a statement throws.
 */
package blackboard.platform.vxi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.PkId;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * After an upgrade, the host of each branding becomes a virtual host of the default installation.
 */
class VIHostUpgradeListenerTest
{
  /**
   * The same host name is used by the setup SQL, the check and the cleanup. It is concatenated
   * into the statements, so it must contain no quote characters.
   */
  static final String HOST = "kcore-brand.example.org";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static void sql(String... statements) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      for (String s : statements)
      {
        stmt.executeUpdate(s);
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /** Reads the hosts table itself, since the manager answers from its cache. */
  private static boolean hostExists(VirtualInstallation vi) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (PreparedStatement ps = con.prepareStatement(
        "SELECT count(*) FROM bb_instance_host WHERE hostname = ? AND bb_instance_pk1 = ?"))
    {
      ps.setString(1, HOST);
      // The default installation's id is cast to PkId to get the integer pk1 stored in
      // bb_instance_pk1.
      ps.setInt(2, ((PkId) vi.getId()).getPk1());
      try (ResultSet rs = ps.executeQuery())
      {
        rs.next();
        // count(*) yields one row even when nothing matches, so next() is called without a check.
        // Exactly one is required, so a duplicate host row also gives false.
        return rs.getInt(1) == 1;
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void brandingHostBecomesVirtualHost() throws Exception
  {
    // The deletes run first so rows left by an earlier run cannot make the host already exist or
    // add a second branding. The association insert takes the new branding's pk1 by selecting on
    // its host.
    sql("DELETE FROM bb_instance_host WHERE hostname = '" + HOST + "'",
        "DELETE FROM portal_branding WHERE virtual_host = '" + HOST + "'",
        "INSERT INTO portal_branding (name, virtual_host) VALUES ('KCore brand', '" + HOST + "')",
        "INSERT INTO brand_association (portal_branding_pk1, host_name) SELECT pk1, '" + HOST
        + "' FROM portal_branding WHERE virtual_host = '" + HOST + "'");
    VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
    VirtualInstallation vi = vim.getDefaultVirtualInstallation();
    assertFalse(hostExists(vi));
    try
    {
      new VIHostUpgradeListener().onUpgradeComplete();
      assertTrue(hostExists(vi));
    }
    finally
    {
      // Cleanup deletes the host and branding rows whether or not the assertions passed.
      sql("DELETE FROM bb_instance_host WHERE hostname = '" + HOST + "'",
          "DELETE FROM portal_branding WHERE virtual_host = '" + HOST + "'");
    }
  }
}
