package blackboard.platform.proxytool.dao;

import blackboard.persist.impl.JdbcQueryHelper;

import java.util.HashMap;

/**
 * Loads and saves the name/value settings of proxy tools (identified by vendor and program id) at
 * system, course or content level, from the proxy_tool_settings table.
 */
public final class ToolSettingsDAO
{
  /**
   * Level a setting applies to.
   */
  public enum ToolSettingScope
  {
    /**
     * The constant name is stored in the scope column as is, so renaming a constant leaves its
     * stored rows unmatched.
     */
    System, Course, Content
  }

  private static final ToolSettingsDAO INSTANCE = new ToolSettingsDAO();

  private ToolSettingsDAO()
  {
  }

  public static ToolSettingsDAO get()
  {
    return INSTANCE;
  }

  /**
   * @param scope level of the settings
   * @param scopeId external id of the course or content; null for system settings
   * @param vendorId vendor id of the tool
   * @param programId program id of the tool
   * @return the settings by name; empty when there are none
   */
  public HashMap<String, String> loadSettings(ToolSettingScope scope, String scopeId, String vendorId, String programId)
  {
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "select name, value from proxy_tool_settings where scope = ? and scope_id = ? and vendor_id = ? and program_id = ?");
    query.setString(1, scope.name());
    // Null becomes "" because "scope_id = ?" never matches SQL NULL. saveSetting does the same, so
    // both methods address the same rows.
    query.setString(2, scopeId == null ? "" : scopeId);
    query.setString(3, vendorId);
    query.setString(4, programId);
    final HashMap<String, String> settings = new HashMap<>();
    try
    {
      while (query.next())
      {
        // When one name has several rows, the row read last wins.
        settings.put(query.getString(1), query.getString(2));
      }
      return settings;
    }
    finally
    {
      // The query is closed even when reading fails.
      query.close();
    }
  }

  /**
   * Replaces one setting.
   */
  public void saveSetting(ToolSettingScope scope, String scopeId, String vendorId, String programId, String name,
                          String value)
  {
    final String id = scopeId == null ? "" : scopeId;
    final JdbcQueryHelper delete = new JdbcQueryHelper(
        "delete from proxy_tool_settings where scope = ? and scope_id = ? and vendor_id = ? and program_id = ? and name = ?");
    delete.setString(1, scope.name());
    delete.setString(2, id);
    delete.setString(3, vendorId);
    delete.setString(4, programId);
    delete.setString(5, name);
    // Deleting first keeps at most one row per name, so loadSettings sees a single value.
    delete.executeUpdate();

    final JdbcQueryHelper insert = new JdbcQueryHelper(
        "insert into proxy_tool_settings (scope, scope_id, vendor_id, program_id, name, value) values (?, ?, ?, ?, ?, ?)");
    insert.setString(1, scope.name());
    insert.setString(2, id);
    insert.setString(3, vendorId);
    insert.setString(4, programId);
    insert.setString(5, name);
    insert.setString(6, value);
    insert.executeUpdate();
  }
}
