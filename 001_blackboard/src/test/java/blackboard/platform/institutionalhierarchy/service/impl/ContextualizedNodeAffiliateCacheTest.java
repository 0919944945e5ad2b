/*
 * Checks the node affiliate cache against a two-level node tree built once before the tests: a
 * department under the lowest-keyed root node, and a program under the department. One test caches
 * a blogs setting for the program. It expects a separate object with the same value back, nothing
 * for another object type, and nothing after the department is cleared. The other test caches the
 * same setting twice in separate batch calls and expects one entry for the type. Both tests share
 * the static node ids and the affiliate group h5pai-cache, and both clear the department along the
 * way.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings that hold for a node are cached per node and affiliate group, handed out as copies,
 * and dropped when the settings of a node above change.
 */
class ContextualizedNodeAffiliateCacheTest
{
  /**
   * Set by start and read by both tests; the program node lies under the department node.
   */
  private static Id _department;
  private static Id _program;

  /** A department node under the root, and a program node under the department. */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // A raw connection is used because the nodes are inserted by SQL; releaseConnection in finally
    // returns it even if an insert fails.
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Nodes left by an earlier run are removed by batch uid, the program first because it is the
      // department's child row.
      stmt.executeUpdate("DELETE FROM mi_node WHERE batch_uid = 'h5pai-program'");
      stmt.executeUpdate("DELETE FROM mi_node WHERE batch_uid = 'h5pai-department'");
      // INSERT with SELECT and RETURNING runs as a query so the new primary key comes back in a
      // result set; ORDER BY pk1 LIMIT 1 picks the lowest-keyed root node as parent.
      try (ResultSet rs = stmt.executeQuery("INSERT INTO mi_node (parent_pk1, name, batch_uid) SELECT pk1, 'Arts',"
                                            + " 'h5pai-department' FROM mi_node WHERE parent_pk1 IS NULL ORDER BY pk1"
                                            + " LIMIT 1 RETURNING pk1"))
      {
        rs.next();
        _department = Id.generateId(Node.DATA_TYPE, rs.getLong(1));
      }
      // The program's parent is found by the department's batch uid, so this insert must follow
      // the department insert.
      try (ResultSet rs = stmt.executeQuery("INSERT INTO mi_node (parent_pk1, name, batch_uid) SELECT pk1, 'Music',"
                                            + " 'h5pai-program' FROM mi_node WHERE batch_uid = 'h5pai-department'"
                                            + " RETURNING pk1"))
      {
        rs.next();
        _program = Id.generateId(Node.DATA_TYPE, rs.getLong(1));
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /**
   * Builds a setting for the blogs affiliate on course objects with value on; the affiliate and
   * its context carry the same identifier and object type that the lookups below pass.
   */
  private static ContextualizedNodeAffiliate<NodeAffiliate> blogsSetting(Id nodeId)
  {
    NodeAffiliate blogs = new NodeAffiliate()
    {
      public String getAffiliateIdentifier() { return "blogs"; }
      public AssociatedObjectType getApplicableNodeObjectType() { return AssociatedObjectType.Course; }
    };
    NodeAffiliateContext context = new NodeAffiliateContext();
    context.setNodeId(nodeId);
    context.setAffiliateGroupId("h5pai-cache");
    context.setAffiliateIdentifier("blogs");
    context.setAssociatedObjectType(AssociatedObjectType.Course);
    context.setAffiliateValue("on");
    return new ContextualizedNodeAffiliate<>(blogs, context, null);
  }

  @Test
  void settingsAreCachedAsCopiesUntilTheNodeIsCleared() throws Exception
  {
    ContextualizedNodeAffiliateCache cache = ContextualizedNodeAffiliateCache.get();
    Id nodeId = _program;
    ContextualizedNodeAffiliate<NodeAffiliate> setting = blogsSetting(nodeId);

    cache.cacheNodeAffiliate(nodeId, setting);

    ContextualizedNodeAffiliate<?> cached = cache.getContextualizedNodeAffiliate(nodeId, "h5pai-cache", "blogs",
                                                                                 AssociatedObjectType.Course);
    // The cache hands out a different object from the one stored, while the value still reads on.
    assertNotSame(setting, cached);
    assertEquals("on", cached.getContext().getAffiliateValue());
    // Same node, group and identifier but with the User type finds nothing, so object type is part
    // of the lookup.
    assertNull(cache.getContextualizedNodeAffiliate(nodeId, "h5pai-cache", "blogs", AssociatedObjectType.User));

    // a change at the department reaches the settings cached for the nodes below it
    cache.clearForNode(_department, "h5pai-cache");
    // The program node was never cleared itself; the lookup misses only because the department
    // above it was.
    assertNull(cache.getContextualizedNodeAffiliate(nodeId, "h5pai-cache", "blogs", AssociatedObjectType.Course));
  }

  @Test
  void cachingTheSameSettingsAgainKeepsOneEntryPerType()
  {
    ContextualizedNodeAffiliateCache cache = ContextualizedNodeAffiliateCache.get();
    Id nodeId = _program;
    // Clears first, because JUnit does not fix test order and entries left by the other test could
    // otherwise raise the count.
    cache.clearForNode(_department, "h5pai-cache");

    // Each call gets a fresh but equal setting, so the second batch adds an equal object rather
    // than the same one.
    cache.cacheNodeAffiliates(nodeId, List.of(blogsSetting(nodeId)));
    cache.cacheNodeAffiliates(nodeId, List.of(blogsSetting(nodeId)));

    // Two equal batches still leave one entry for the course type.
    assertEquals(1, cache.getContextualizedNodeAffiliates(nodeId, "h5pai-cache", AssociatedObjectType.Course).size());
    // Leaves no cached settings for the program node behind for later tests.
    cache.clearForNode(_department, "h5pai-cache");
  }
}
