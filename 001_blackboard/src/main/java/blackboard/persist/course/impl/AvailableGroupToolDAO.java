package blackboard.persist.course.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Reads which course tools a group has turned on. Each row of available_group_tool enables one
 * tool (named by its application handle, for instance "blogs" or "journal") for one group.
 */
public final class AvailableGroupToolDAO
{
  /**
   * Holds no state, so one instance serves every caller.
   */
  private static final AvailableGroupToolDAO INSTANCE = new AvailableGroupToolDAO();

  private AvailableGroupToolDAO()
  {
  }

  public static AvailableGroupToolDAO get()
  {
    return INSTANCE;
  }

  /**
   * @param groupId the group
   * @param application the application handle of the tool
   * @return true when the tool is enabled for the group
   */
  public boolean isAvailableToGroup(Id groupId, String application)
  {
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select count(1) from available_group_tool where group_pk1 = ? and application = ?");
    helper.setId(1, groupId);
    helper.setString(2, application);
    // Any matching row counts: duplicate rows still give true, and no row gives false.
    return helper.getFirstInt(0).intValue() > 0;
  }
}
