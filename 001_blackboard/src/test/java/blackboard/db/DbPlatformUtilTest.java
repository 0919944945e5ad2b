/*
 * Runs the DbPlatformUtil probes on the default database connection and checks its
 * version-to-schema-name helpers. The probe part borrows one connection and gives it back in a
 * finally block. The schema-name part needs no database.
 */
package blackboard.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.platform.plugin.Version;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DbPlatformUtil's probes on the PostgreSQL database (no resource governance there) and the
 * version-to-schema-name mapping of plug-in data.
 */
class DbPlatformUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void probesAndSchemaNames() throws Exception
  {
    Connection con = ConnectionManager.getDefaultConnection();
    try
    {
      // The type name is read from the default instance, so the probes see the database actually
      // in use.
      String typeName = ConnectionManager.getDefaultInstance().getDbType().getTypeName();
      assertFalse(DbPlatformUtil.isResourceGovernanceSupported(con, typeName));
      assertFalse(DbPlatformUtil.hasResourceGovernor(con, typeName));
    }
    finally
    {
      // Released in finally so that a failing assertion does not leave the connection borrowed.
      ConnectionManager.releaseDefaultConnection(con);
    }

    assertEquals("1_2_3", DbPlatformUtil.getVersionAsSchemaName(new Version("1.2.3")));
    // Dots and dashes both become underscores, so 1.2.3-alpha.1 turns into 1_2_3_alpha_1, and
    // parsing turns it back.
    assertEquals("1_2_3_alpha_1", DbPlatformUtil.getVersionAsSchemaName(new Version("1.2.3-alpha.1")));
    assertEquals(new Version("1.2.3-alpha.1"), DbPlatformUtil.parseVersionFromSchemaName("1_2_3_alpha_1"));
    assertEquals(new Version("1.2.3"), DbPlatformUtil.parseVersionFromSchemaName("1_2_3"));
    // A name that does not read as a version gives null rather than an exception.
    assertNull(DbPlatformUtil.parseVersionFromSchemaName("bb_bb60"));
  }
}
