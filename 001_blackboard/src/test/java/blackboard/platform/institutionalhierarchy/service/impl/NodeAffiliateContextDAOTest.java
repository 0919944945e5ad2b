/*
 * Builds a three-level node chain under the lowest-key top-level node and gives each node a row
 * for the same setting. The chain is a root, a child under it, and a grandchild under the child.
 * start fills the static ids that the single test then reads, so it must run first. Before
 * inserting, it deletes the rows that carry this group and these batch uids. The test reads the
 * setting that holds for the lowest node, then links the lower contexts to the top context and
 * clears that link again.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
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
 * A tool setting (node affiliate context) held at three levels of the hierarchy: what holds for the
 * lowest node, and the overrides of the contexts below the top one.
 */
class NodeAffiliateContextDAOTest
{
  /**
   * Affiliate group shared by every inserted setting row; the cleanup in start also deletes by it.
   */
  private static final String GROUP = "h5pai-tools";
  private static Id _root;
  private static Id _child;
  private static Id _grandchild;

  /**
   * Returns the first column of the first row as a long. It serves both a plain select and INSERT
   * ... RETURNING, which yields the new key. The query must return at least one row, since the
   * result of next() is not looked at.
   */
  private static long key(Statement stmt, String sql) throws Exception
  {
    try (ResultSet rs = stmt.executeQuery(sql))
    {
      rs.next();
      return rs.getLong(1);
    }
  }

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Removes the rows matching this group and batch uids: the setting rows first, then the
      // grandchild node before its parent, the child.
      stmt.executeUpdate("DELETE FROM mi_node_affiliate WHERE affiliate_group_id = '" + GROUP + "'");
      stmt.executeUpdate("DELETE FROM mi_node WHERE batch_uid = 'h5pai-grandchild'");
      stmt.executeUpdate("DELETE FROM mi_node WHERE batch_uid = 'h5pai-child'");
      // The lowest-key node without a parent serves as the root of the chain.
      long root = key(stmt, "SELECT pk1 FROM mi_node WHERE parent_pk1 IS NULL ORDER BY pk1 LIMIT 1");
      long child = key(stmt, "INSERT INTO mi_node (parent_pk1, name, batch_uid) VALUES (" + root
                             + ", 'Science', 'h5pai-child') RETURNING pk1");
      long grandchild = key(stmt, "INSERT INTO mi_node (parent_pk1, name, batch_uid) VALUES (" + child
                                  + ", 'Biology', 'h5pai-grandchild') RETURNING pk1");
      // blogs: switched off and locked at the top, switched on below
      stmt.executeUpdate("INSERT INTO mi_node_affiliate (node_pk1, affiliate_group_id, affiliate_id, affiliate_value, node_locked_ind)"
                   + " VALUES (" + root + ", '" + GROUP + "', 'blogs', 'off', 'Y'), (" + child + ", '" + GROUP
                   + "', 'blogs', 'on', 'N'), (" + grandchild + ", '" + GROUP + "', 'blogs', 'on', 'N')");
      // Wraps the raw keys as node ids, the form the DAO methods take and return.
      _root = Id.generateId(Node.DATA_TYPE, root);
      _child = Id.generateId(Node.DATA_TYPE, child);
      _grandchild = Id.generateId(Node.DATA_TYPE, grandchild);
    }
    finally
    {
      // The connection goes back to the manager even when a statement throws.
      cm.releaseConnection(con);
    }
  }

  @Test
  void lockedAncestorWinsAndChildOverridesFollowIt() throws Exception
  {
    NodeAffiliateContextDAO dao = new NodeAffiliateContextDAO();

    // The root's row is locked ('Y'), so its 'off' holds for the grandchild despite the
    // grandchild's own 'on'. The result therefore names the root as its node.
    NodeAffiliateContext held = dao.loadOverrideSensitiveAffiliateContextByNode("blogs", GROUP, _grandchild, null);
    assertEquals("off", held.getAffiliateValue());
    assertEquals(_root, held.getNodeId());
    // The child has exactly one row in the group, the one inserted for 'blogs'.
    assertEquals(1, dao.loadAffiliateContextListByNode(GROUP, _child, null).size());

    NodeAffiliateContext top = dao.loadAffiliateContextByNode(GROUP, "blogs", _root, null);
    // The two lower rows are unlocked, so a lock profile of false returns exactly those two. Each
    // of them now carries the top context's id as its override.
    dao.setChildContextOverrides(top, top.getId());
    List<NodeAffiliateContext> below = dao.loadChildAffiliateContextsByLockProfile(top,
                                                                                 new NodeAffiliateContext.LockProfile(false));
    assertEquals(2, below.size());
    for (NodeAffiliateContext c : below)
    {
      assertEquals(top.getId(), c.getContextOverrideId());
    }

    // Passing null clears the override link again, as the grandchild's reload shows.
    dao.setChildContextOverrides(top, null);
    assertNull(dao.loadAffiliateContextByNode(GROUP, "blogs", _grandchild, null).getContextOverrideId());
  }
}
