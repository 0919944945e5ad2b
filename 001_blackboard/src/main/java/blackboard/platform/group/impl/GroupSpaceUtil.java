package blackboard.platform.group.impl;

import blackboard.data.course.Group;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Settings of a group's space, kept in the group registry.
 */
public final class GroupSpaceUtil
{
  /**
   * Group registry key holding the ext ref of the color palette the group space uses.
   */
  public static final String UI_STYLE_KEY = "ui_style";

  private GroupSpaceUtil()
  {
  }

  /**
   * @return ext ref of the color palette the group chose for its space, or null when it chose none
   */
  public static String getUIStyle(Group group)
  {
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "select registry_value from group_registry where groups_pk1 = ? and registry_key = ?");
    query.setId(1, group.getId());
    query.setString(2, UI_STYLE_KEY);
    try
    {
      // Returns null when the group has no row for the key; otherwise the value of the first row
      // returned.
      return query.next() ? query.getString(1) : null;
    }
    finally
    {
      // Closed in finally, so the query is released even when reading fails.
      query.close();
    }
  }
}
