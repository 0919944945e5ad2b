package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the path to a node of a tree kept in one table: the node's ancestors and the node itself,
 * root first. The map must have a "ParentId" mapping (the parent's primary key, null at the root);
 * the rows are read from the table under the given alias.
 */
public class LoadPathQuery extends UnmarshallSelectQuery
{
  private final DbObjectMap _map;
  private final String _alias;
  private final Id _targetId;

  /**
   * @param map the map of the tree's table
   * @param alias the table alias the select list uses
   * @param targetId the node whose path is loaded
   */
  public LoadPathQuery(DbObjectMap map, String alias, Id targetId)
  {
    _map = map;
    _alias = alias;
    _targetId = targetId;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return _map.getUnmarshaller(_alias);
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException
  {
    String table = _map.getTableName();
    String pk = _map.getPrimaryKeyMapping().getColumns()[0];
    // Only the first column of the primary key and of ParentId is used, so the tree must have
    // one-column keys.
    String parent = _map.getMapping("ParentId").getColumns()[0];
    // Walks up from the target; depth counts the steps, so ordering by it descending puts the root
    // first and the target last.
    String sql = "WITH RECURSIVE path_nodes(node_pk1, parent_pk1, depth) AS ("
                 + " SELECT " + pk + ", " + parent + ", 0 FROM " + table + " WHERE " + pk + " = ?"
                 + " UNION ALL"
                 + " SELECT t." + pk + ", t." + parent + ", p.depth + 1 FROM " + table + " t"
                 + " JOIN path_nodes p ON t." + pk + " = p.parent_pk1)"
                 + " SELECT " + _map.getSelectColumnListSql(_alias)
                 + " FROM " + _map.getTableName(_alias) + " JOIN path_nodes pn ON " + _alias + "." + pk + " = pn.node_pk1"
                 + " ORDER BY pn.depth DESC";
    // The recursion ends at the root, because its null parent joins no row. ParentId values must
    // not form a cycle, since UNION ALL keeps repeated rows and the walk would not end.
    PreparedStatement stmt = con.prepareStatement(sql);
    // The only parameter is the target's id. If no row has it, the path is empty.
    Bb5Util.setId(stmt, 1, _targetId);
    return stmt;
  }
}
