/*
 * Turns rows of bb_locale into BbLocale objects for the two list queries, using the persistence
 * manager and version stored by init, which must run before loading. Both queries go through one
 * helper that borrows a pooled connection, binds at most one parameter, maps each row with read
 * and gives the connection back; SQL and connection failures surface as PersistenceException.
 */
package blackboard.platform.intl.impl;

import blackboard.base.AppVersion;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads locale records from the table bb_locale.
 */
public class BbLocaleDbLoaderImpl implements BbLocaleDbLoader
{
  /**
   * Column order is shared with the persister, whose INSERT binds its values by position in
   * exactly this order, so reordering or adding a column here must be matched there.
   */
  static final String COLUMNS = "locale, name, alias, based_on_locale, bb_version, lp_version, vendor_id, vendor_name, "
                                + "vendor_url, vendor_desc, calendar_type, left_to_right_ind, editable_ind, available_ind, "
                                + "user_enabled_ind, course_enabled_ind, org_enabled_ind, ultra_compat_ind, ultra_override_code";

  private BbPersistenceManager _pm;
  private AppVersion _appVersion;

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  @Override
  public List<BbLocale> loadAll() throws PersistenceException
  {
    return load("SELECT " + COLUMNS + " FROM bb_locale ORDER BY locale", null);
  }

  @Override
  public List<BbLocale> loadAllEditable() throws PersistenceException
  {
    // Only rows whose editable indicator is exactly Y are returned, the same value the persister
    // writes for a true flag.
    return load("SELECT " + COLUMNS + " FROM bb_locale WHERE editable_ind = ? ORDER BY locale", "Y");
  }

  /**
   * A null param means the SQL has no placeholder; otherwise it fills the single one. An empty
   * result set yields an empty list, not null.
   */
  private List<BbLocale> load(String sql, String param) throws PersistenceException
  {
    ConnectionManager cm = ((DatabaseContainer) _pm.getContainer()).getBbDatabase().getConnectionManager();
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = cm.getConnection();
      stmt = con.prepareStatement(sql);
      if (param != null)
      {
        stmt.setString(1, param);
      }
      rs = stmt.executeQuery();
      List<BbLocale> result = new ArrayList<>();
      while (rs.next())
      {
        result.add(read(rs));
      }
      return result;
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Error loading locales: " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(rs);
      DbUtil.close(stmt);
      // The connection is null when getConnection itself failed, so there is nothing to give back
      // to the pool.
      if (con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }

  private static BbLocale read(ResultSet rs) throws SQLException
  {
    BbLocale l = new BbLocale(rs.getString("locale"));
    l.setName(rs.getString("name"));
    l.setAlias(rs.getString("alias"));
    l.setBasedOnLocale(rs.getString("based_on_locale"));
    l.setBbVersion(rs.getString("bb_version"));
    String version = rs.getString("lp_version");
    // A null or empty lp_version leaves the version unset; text that Version cannot parse also
    // ends as null instead of failing the whole load.
    if (version != null && !version.isEmpty())
    {
      try
      {
        l.setVersion(new Version(version));
      }
      catch (VersionException e)
      {
        l.setVersion(null);
      }
    }
    l.setVendorId(rs.getString("vendor_id"));
    l.setVendorName(rs.getString("vendor_name"));
    l.setVendorURL(rs.getString("vendor_url"));
    l.setVendorDescription(rs.getString("vendor_desc"));
    String calendar = rs.getString("calendar_type");
    l.setCalendarType(calendar == null ? null : BbLocale.CalendarType.fromFieldName(calendar));
    // Indicator columns are true only for exactly Y; N, null, lowercase y or anything else reads
    // as false.
    l.setIsLeftToRight("Y".equals(rs.getString("left_to_right_ind")));
    l.setIsEditable("Y".equals(rs.getString("editable_ind")));
    l.setIsAvailable("Y".equals(rs.getString("available_ind")));
    l.setIsUserEnabled("Y".equals(rs.getString("user_enabled_ind")));
    l.setIsCourseEnabled("Y".equals(rs.getString("course_enabled_ind")));
    l.setIsOrganizationEnabled("Y".equals(rs.getString("org_enabled_ind")));
    l.setIsUltraCompat("Y".equals(rs.getString("ultra_compat_ind")));
    l.setUltraOverrideCode(rs.getString("ultra_override_code"));
    return l;
  }
}
