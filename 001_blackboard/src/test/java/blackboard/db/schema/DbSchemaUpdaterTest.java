/*
 * Runs DbSchemaUpdater against the release 1 and then the release 2 schema folders, inspects the
 * resulting table, sequence, view, index and rows, and finally removes release 2. dropAll runs
 * before the tests, to clear objects left by an earlier run, and again after them. Each DbSchema
 * comes fresh from schema and is closed in a finally block after use. rows reads the table through
 * its own query helper.
 */
package blackboard.db.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DbSchemaUpdater brings the default installation's database to the schema folders of
 * src/test/resources/db/schema-updater: release 1 creates a table, its sequence, constraints, index
 * and view, runs a post-update template script and loads template data; release 2 drops the view
 * in a pre-update script, widens a column, adds a column and an index, makes the view again and
 * loads only the new template row; removing release 2 deletes its template rows.
 */
class DbSchemaUpdaterTest
{
  /**
   * A relative path, resolved against the working directory the tests run in.
   */
  private static final File SCHEMAS = new File("src/test/resources/db/schema-updater");

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    dropAll();
  }

  @AfterAll
  static void dropAll() throws Exception
  {
    DbSchema schema = schema();
    try
    {
      // The view reads from the table, so it is dropped before the table. IF EXISTS lets this run
      // even when nothing was created.
      schema.executeSQL("DROP VIEW IF EXISTS tst_schema_upd_v");
      schema.executeSQL("DROP TABLE IF EXISTS tst_schema_upd");
      schema.executeSQL("DROP SEQUENCE IF EXISTS tst_schema_upd_seq");
    }
    finally
    {
      schema.close();
    }
  }

  private static DbSchema schema() throws Exception
  {
    // Schema of the default virtual installation; each caller closes it.
    return DbSchemaFactory.getSchema(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation());
  }

  private static List<String> rows()
  {
    List<String> rows = new ArrayList<>();
    // Ordered by code so the list compares in a fixed order. Each row becomes
    // "code|title|rank_no", for example "first|The first row|1".
    try (JdbcQueryHelper q = new JdbcQueryHelper("SELECT code, title, rank_no FROM tst_schema_upd ORDER BY code"))
    {
      q.executeQuery();
      while (q.next())
      {
        rows.add(q.getString(1) + "|" + q.getString(2) + "|" + q.getInt(3));
      }
    }
    return rows;
  }

  @Test
  void createsThenUpgradesTheSchema() throws Exception
  {
    // Only the v1 folder is given, so this brings the database to release 1.
    DbSchemaUpdaterFactory.getInstance(Collections.singletonList(new File(SCHEMAS, "v1"))).update();

    DbSchema schema = schema();
    try
    {
      TableDefinition table = schema.getTableDefinitionByName("tst_schema_upd");
      assertEquals("varchar(255)", table.getColumnDefinition("title").getImplDataType());
      assertNull(table.getColumnDefinition("note"));
      assertTrue(schema.entityExists("tst_schema_upd_seq", DbSchema.EntityType.Sequence));
      assertTrue(schema.entityExists("tst_schema_upd_v", DbSchema.EntityType.View));
      // The view counts one row while the table holds two.
      assertEquals("1", schema.executeSingleValueQuery("SELECT count(*) FROM tst_schema_upd_v", Collections.emptyList()));
    }
    finally
    {
      schema.close();
    }
    assertEquals(List.of("first|The first row|1", "second|id type bigint|0"), rows());

    // Same database, now given the v2 folder, so the changes of release 2 are applied over release
    // 1.
    DbSchemaUpdaterFactory.getInstance(Collections.singletonList(new File(SCHEMAS, "v2"))).update();

    schema = schema();
    try
    {
      TableDefinition table = schema.getTableDefinitionByName("tst_schema_upd");
      assertNotNull(table.getColumnDefinition("note"));
      assertEquals("varchar(500)", table.getColumnDefinition("title").getImplDataType());
      assertTrue(table.getIndexDefinitions().stream().anyMatch(ix -> ix.getIndexName().equalsIgnoreCase("tst_schema_upd_note_ix")));
    }
    finally
    {
      schema.close();
    }
    // Existing rows keep their values; the only row release 2's template data adds is the third.
    assertEquals(List.of("first|The first row|1", "second|id type bigint|0", "third|The third row|0"), rows());

    // removing release 2 takes out its template rows
    DbSchemaUpdaterFactory.getInstance(Collections.singletonList(new File(SCHEMAS, "v2"))).remove();
    // After removal, first and third are both gone and only second remains.
    assertEquals(List.of("second|id type bigint|0"), rows());
  }

  @Test
  void equalTableDefinitionsHashAlike()
  {
    TableDefinition withKey = new TableDefinition("tst_schema_upd");
    withKey.setPrimaryKeyConstraint(new PrimaryKeyConstraint("tst_schema_upd_pk", "tst_schema_upd", new ArrayList<>(), false));
    // A definition with an empty primary key constraint is expected to hash like one with no
    // constraint.
    assertEquals(new TableDefinition("tst_schema_upd").hashCode(), withKey.hashCode());
  }

  @Test
  void blockCommentsDoNotSplitScripts()
  {
    // The semicolon inside the block comment is no split point. Trailing semicolons are dropped,
    // the final newline yields no empty statement, and the comment stays with its statement.
    assertEquals(List.of("/* first; the view */ SELECT 1", "SELECT 2"),
                 MiscUtil.splitStatements("/* first; the view */ SELECT 1;\nSELECT 2;\n"));
  }
}
