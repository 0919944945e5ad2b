/*
 * Reads the default virtual installation's schema through DbSchemaFactory. It checks that the
 * PostgreSQL implementation is chosen and that table and column lookups work. It then checks
 * DbPlatformUtil.compareVersions on dotted version strings.
 */
package blackboard.db.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.DbPlatformUtil;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DbSchemaFactory;
import blackboard.db.schema.TableDefinition;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The schema of the default installation's PostgreSQL database read back through DbSchemaFactory,
 * and version comparison of DbPlatformUtil.
 */
class PostgreSQLSchemaTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void readsStructureAndComparesVersions() throws Exception
  {
    DbSchema schema = DbSchemaFactory.getSchema(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation());
    assertTrue(schema instanceof PostgreSQLSchema);

    // Looks the table up by name in the schema read back from the live database.
    TableDefinition sessions = schema.getTableDefinitionByName("sessions");
    assertNotNull(sessions);
    assertNotNull(sessions.getColumnDefinition("md5"));
    // An unknown column gives null, not an exception.
    assertNull(sessions.getColumnDefinition("no_such_column"));

    // Parts compare as numbers, not text: 80000 is below 201410 although 8 sorts after 2 as a
    // character.
    assertTrue(DbPlatformUtil.compareVersions("9.1.80000.0", "9.1.201410.0") < 0);
    assertEquals(0, DbPlatformUtil.compareVersions("12.0.2", "12.0.2"));
    // With the extra true argument a trailing letter is accepted, and 12.0.2b ranks above 12.0.1.
    assertTrue(DbPlatformUtil.compareVersions("12.0.2b", "12.0.1", true) > 0);
  }
}
