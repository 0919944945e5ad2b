/*
 * Covers a plug-in inserted directly into the plugins table and picked up by the plug-in manager
 * after a reInit. The tests check its URL stem and URLs, its log and content folders, and a
 * content handler saved, loaded and deleted through the default persister and loader. They also
 * check its localized bundle written to the file the manager names, and the disabled-module check.
 * Both tests use the one plug-in row made in @BeforeAll.
 */
package blackboard.platform.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.ConnectionManager;
import blackboard.db.BbDatabase;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A plug-in and its content handler loaded through the bound loaders and persister, its URLs,
 * folders and bundle, and its disabled portal modules.
 */
class PlugInUtilTest
{
  /**
   * Vendor and handle identify the test plug-in in every lookup and in every SQL statement here.
   */
  private static final String VENDOR = "h7test";
  private static final String HANDLE = "tool";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Removes a leftover row first, so the insert does not add a second plug-in with the same
    // vendor and handle.
    cleanUp();
    // The two placeholders are handle then vendor_id, the order the sql helper fills them; the
    // version 1.2 here is what the test reads back.
    sql("INSERT INTO plugins (name, handle, vendor_id, vendor_name, default_locale, version_major, version_minor, "
        + "available_flag, deploy_type) VALUES ('Test tool', ?, ?, 'Test vendor', 'en_US', 1, 2, 'Y', 'J')");
    // reInit makes the manager see the row just inserted.
    PlugInManagerFactory.getInstance().reInit();
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    // Same placeholder order as the insert: handle, then vendor_id.
    sql("DELETE FROM plugins WHERE handle = ? AND vendor_id = ?");
  }

  /**
   * Every statement passed here must have exactly two placeholders, filled with HANDLE and then
   * VENDOR.
   */
  private static void sql(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (PreparedStatement stmt = con.prepareStatement(sql))
    {
      stmt.setString(1, HANDLE);
      stmt.setString(2, VENDOR);
      stmt.executeUpdate();
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void plugInUrlsFoldersHandlersAndBundle() throws Exception
  {
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    PlugIn plugIn = mgr.getPlugIn(VENDOR, HANDLE);
    assertEquals(new Version(1, 2), plugIn.getVersion());

    String bbUid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
    // The stem is /webapps/ followed by vendor, handle and the installation's uid, joined by
    // hyphens, with a trailing slash.
    String stem = "/webapps/" + VENDOR + "-" + HANDLE + "-" + bbUid + "/";
    assertEquals(stem, PlugInUtil.getUriStem(VENDOR, HANDLE));
    assertEquals(stem + "links/view.jsp", PlugInUtil.getUri(VENDOR, HANDLE, "links/view.jsp"));
    // For a handle with no matching plug-in, the path comes back unchanged, without a stem.
    assertEquals("links/view.jsp", PlugInUtil.getUri(VENDOR, "unknown", "links/view.jsp"));
    // A URL under the stem resolves back to the same plug-in.
    assertEquals(plugIn.getId(), mgr.getPlugIn(stem + "links/view.jsp").getId());
    assertTrue(PlugInUtil.getLogDirectory(VENDOR, HANDLE).isDirectory());
    assertEquals(mgr.getPlugInDir(plugIn), PlugInUtil.getContentDirectory(VENDOR, HANDLE));

    // a content handler of the plug-in, with its create-menu entry
    ContentHandler ch = new ContentHandler();
    ch.setHandle("resource/x-h7test-tool");
    ch.setName("Test tool item");
    ch.setPlugInId(plugIn.getId());
    ch.setHttpActionCreate("links/create.jsp");
    ch.setTypes(List.of(new ContentHandlerType(ContentHandlerType.ActionType.createTool,
                                               ContentHandlerType.CreateText.create)));
    // The handler must be saved before it can be loaded by plug-in id or found by the manager.
    ContentHandlerDbPersister.Default.getInstance().persist(ch);
    List<ContentHandler> handlers = ContentHandlerDbLoader.Default.getInstance().loadByPluginId(plugIn.getId());
    assertEquals(1, handlers.size());
    assertEquals("links/create.jsp", handlers.get(0).getHttpActionCreate());
    // Another reInit, so getContentHandler sees the handler that was just saved.
    mgr.reInit();
    assertEquals(ContentHandlerType.ActionType.createTool,
                 mgr.getContentHandler("resource/x-h7test-tool").getTypes().get(0).getActionType());
    ContentHandlerDbPersister.Default.getInstance().deleteById(ch.getId());
    // After the delete, loading by handle throws rather than returning null.
    assertThrows(KeyNotFoundException.class,
                 () -> ContentHandlerDbLoader.Default.getInstance().loadByHandle("resource/x-h7test-tool"));

    // the plug-in's bundle, from the file the plug-in manager names
    File bundle = mgr.getBundleFile(plugIn.getId(), new BbLocale("en_US"));
    // Creates the folder, since the bundle file's directory may not exist yet.
    bundle.getParentFile().mkdirs();
    // The value holds one argument: getString below passes "tool" for {0}, giving "Test tool".
    Files.writeString(bundle.toPath(), "tool.title=Test {0}\n");
    try
    {
      // Flushing makes the lookup read the new file instead of a cached bundle.
      BundleCacheFactory.getInstance().flushAllBundles();
      assertEquals("Test tool", PluginLocalizationUtil.get(VENDOR, HANDLE).getString("tool.title", "tool"));
    }
    finally
    {
      // The finally block deletes the file and flushes again, so no later lookup sees the test
      // bundle.
      Files.delete(bundle.toPath());
      BundleCacheFactory.getInstance().flushAllBundles();
    }
  }

  @Test
  void disabledModulesInNoModuleGroupAreFound() throws Exception
  {
    PlugIn plugIn = PlugInManagerFactory.getInstance().getPlugIn(VENDOR, HANDLE);
    PlugInDbLoader loader = PlugInDbLoader.Default.getInstance();
    // Nothing has been inserted yet, so the check starts out false.
    assertFalse(loader.hasDisabledModulesWithNoModuleGroupAssociations(plugIn.getId()));
    // A portal module with available_ind 'N' and no module-group row is the case the check looks
    // for.
    new JdbcQueryHelper("INSERT INTO portal_modules (title, available_ind, plugins_pk1) VALUES ('Test module', 'N', ?)")
        .setId(1, plugIn.getId()).executeUpdate();
    assertTrue(loader.hasDisabledModulesWithNoModuleGroupAssociations(plugIn.getId()));
  }
}
