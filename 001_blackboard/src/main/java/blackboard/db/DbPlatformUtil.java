package blackboard.db;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Utility class for methods that are related to the use of the Blackboard platform and databases.
 */
public final class DbPlatformUtil
{
  /**
   * These cached values are set on first successful lookup and never cleared, so every later call
   * returns the first server's answer whatever connection is passed; access is unsynchronized.
   */
  private static String _mssqlVersion;
  private static String _mssqlEdition;
  private static String _oracleVersion;

  /**
   * Compare two version numbers. The most significant token in the versions is compared first. If it is equal, the next most significant
   * token is compared and so on. Tokens are compared numerically.
   * 
   * @param version1 The first version
   * @param version2 The second version
   * @return negative if version1 comes before version2, 0 if both are equal, and positive if version1 comes after version2.
   */
  public static int compareVersions(String version1, String version2)
  {
    return compareVersions(version1, version2, false);
  }

  /**
   * Compare two version numbers. The most significant token in the versions is compared first. If it is equal, the next most significant
   * token is compared and so on. Tokens are compared numerically.
   * 
   * @param version1 The first version
   * @param version2 The second version
   * @param lenient if the <code>lenient</code> parameter is <code>true</code>, compares only the integers that appear at the beginning of
   *          each token
   * @return negative if version1 comes before version2, 0 if both are equal, and positive if version1 comes after version2.
   */
  public static int compareVersions(String version1, String version2, boolean lenient)
  {
    if(null == version1 && null == version2) {
      return 0; // both null
    }
    else if(null == version1) {
      return -1; // version2 is not null, but version1 is null
    }
    else if(null == version2) {
      return 1; // version1 is not null, but version2 is null
    }

    StringTokenizer st1 = new StringTokenizer(version1, ".");
    StringTokenizer st2 = new StringTokenizer(version2, ".");

    // A version with fewer tokens is padded with zeros, so "1.2" equals "1.2.0" and "1.2" is
    // before "1.2.1".
    while(st1.hasMoreTokens()) { // iterate through each token in version1
      int num1 = getNum(st1.nextToken(), lenient);
      int num2 = 0;

      if(st2.hasMoreTokens()) { // if there are more tokens in version2
        num2 = getNum(st2.nextToken(), lenient);
      }

      if(num1 > num2) {
        return 1;
      }
      else if(num1 < num2) {
        return -1;
      }
    }

    // Reached only when all of version1's tokens matched and version2 has more; swapping the
    // arguments lets the loop above compare version2's extra tokens against zero padding, and
    // negating restores the order.
    if(st2.hasMoreTokens()) {
      return -1 * compareVersions(version2, version1, lenient); // switch version1 and version2
    }

    return 0;
  }

  /**
   * Extract the integer that appears at the beginning of the input string.
   * 
   * @param strNum the string to parse into an integer
   * @param parsePartialString set to <code>true</code> to accept the leading digits when a non-digit character is found.
   * @return an integer if the input string is convertible to one and <code>-1</code> otherwise. Partial conversions are considered
   *         invalid when the input parameter <code>parsePartialString</code> is set to <code>false</code>.
   */
  private static int getNum(String strNum, boolean parsePartialString)
  {
    int num = 0;

    // An empty token yields 0 in either mode.
    for(int i = 0; i < strNum.length(); i++) {
      try {
        // Digits are parsed one at a time, so "12a" gives 12 when lenient and -1 when strict; a
        // strict non-numeric token compares below any numeric one. Long digit runs overflow int
        // silently.
        num = (10 * num) + Integer.parseInt(Character.toString(strNum.charAt(i)));
      }
      catch(NumberFormatException e) {
        if(!parsePartialString) { // partial conversions not valid
          return -1;
        }
        break; // partial conversions accepted
      }
    }

    return num;
  }

  /**
   * Does the underlying database support Resource governance. Currently this supports MSSQL and Oracle.
   * 
   * @param con The connection to use.
   * @param dbType the database type name
   * @return <code>true</code> if the underlying database supports resource governance. <code>false</code> otherwise.
   */
  public static boolean isResourceGovernanceSupported(Connection con, final String dbType)
  {
    // The type names here are "sqlserver" and "oracle", which differ from the "mssql" key used
    // when creating connection settings.
    if("sqlserver".equals(dbType)) {
      // SQL Server Standard and Web editions do not support Resource Governor
      return !(isSQLServerStandardEdition(con) || isSQLServerWebEdition(con));
    }
    else if("oracle".equals(dbType)) {
      // oracle 10g and standard edition does not support Resource Governor
      return !isOracle10G(con) && isOracleEnterpriseEdition(con);
    }
    return false;
  }
  
  /**
   * Does the underlying database have a resource governor configured with the default settings. If the database does not support
   * resource governance then {@code false}.
   * 
   * @param con The connection to use.
   * @param dbType the database type name
   * @return {@code true} if the underlying database has the resource governor configured With the default settings. {@code false} otherwise
   *         or there is are problems connecting to the database.
   */
  public static boolean hasResourceGovernor(Connection con, final String dbType)
  {
    boolean exists = false;

    // should not be called unless resource governor is supported Db
    if(isResourceGovernanceSupported(con, dbType)) {
      final String sql;
      if("sqlserver".equals(dbType)) {
        sql = "SELECT rgwg.name " + "FROM sys.dm_resource_governor_workload_groups rgwg " + "WHERE rgwg.name = 'groupLowPriority' ";
      }
      else if("oracle".equals(dbType)) {
        sql = "SELECT plan FROM DBA_RSRC_PLANS where plan = upper ('Bb_plan')";
      }
      else {
        throw new IllegalArgumentException("Unsupported database type: " + dbType);
      }
      // Only the statement is closed by try-with-resources; closing it also closes the result set
      // it produced.
      try(Statement stmt = con.createStatement()) {
        ResultSet results = stmt.executeQuery(sql);
        // Check if the low priority workload group or plan is configured
        exists = results != null && results.next();
      }
      catch(SQLException e) {
        // A failed lookup is logged at info level and reported as no governor rather than thrown.
        LogServiceFactory.getInstance().logInfo("Could not find database priority governor.", e);
      }
    }

    return exists;
  }

  /**
   * Specify if the underlying MSSQL database satisfies the minimum version passed in.
   * <p>
   * Uses {@link #compareVersions(String, String)} to make the comparison so see that method for more details.
   * 
   * @param con the connection to use.
   * @param requiredMSSqlVersion the minimum SQL server version.
   * @return {@code true} if the underlying database is equal to or greater than that specified, {@code false} otherwise.
   * @throws SQLException If there is a problem retrieving the version of the underlying database.
   */
  public static boolean isMSSQLVersionSatisfied(Connection con, String requiredMSSqlVersion) throws SQLException
  {
    String mssqlVersion = retrieveSQLVersion(con);
    // A null server version sorts before any required version, so the check then fails instead of
    // throwing.
    return 0 <= compareVersions(mssqlVersion, requiredMSSqlVersion);
  }

  /**
   * Get the SQL SERVERPROPERTY information for a SQL Server.
   * 
   * @param property the property to obtain
   * @return the value of the property
   * @throws SQLException If the SQL statement could not be executed.
   */
  private static String retrieveSQLProperty(String property, Connection con) throws SQLException
  {
    final String sql = "SELECT SERVERPROPERTY( ? )";
    String toReturn = null;

    PreparedStatement stmt = null;
    ResultSet results = null;
    try {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, property);
      results = stmt.executeQuery();

      if(null != results && results.next()) {
        toReturn = results.getString(1);
      }
    }
    catch(SQLException e) {
      // The SQL text becomes the message of the wrapping exception, with the driver's exception
      // kept as its cause.
      throw new SQLException(sql, e);
    }
    finally {
      DbUtil.close(results);
      DbUtil.close(stmt);
    }
    return toReturn;
  }

  /**
   * Get the version information for an Oracle server.
   * 
   * @return the version of the Oracle server.
   * @throws SQLException If the SQL statement could not be executed.
   */
  private static String retrieveOracleVersion(Connection con) throws SQLException
  {
    if(_oracleVersion != null) {
      return _oracleVersion;
    }
    final String sql = " SELECT BANNER FROM v$version ";

    Statement stmt = null;
    ResultSet results = null;
    try {
      stmt = con.createStatement();
      results = stmt.executeQuery(sql);

      // Only the first banner row is kept; if no row is returned the cache stays null and the
      // query runs again next time.
      if(null != results && results.next()) {
        _oracleVersion = results.getString(1);
      }
    }
    catch(SQLException e) {
      throw new SQLException(sql, e);
    }
    finally {
      DbUtil.close(results);
      DbUtil.close(stmt);
    }
    return _oracleVersion;
  }

  /**
   * Get the version information for the SQL Server.
   * 
   * @return the version of the SQL server.
   * @throws SQLException If the SQL statement could not be executed.
   */
  private static String retrieveSQLVersion(Connection con) throws SQLException
  {
    if(_mssqlVersion == null) {
      _mssqlVersion = retrieveSQLProperty("productversion", con);
    }

    return _mssqlVersion;
  }

  /**
   * Get the edition information for the SQL Server.
   * 
   * @return the edition of the SQL server.
   * @throws SQLException If the SQL statement could not be executed.
   */
  private static String retrieveSQLEdition(Connection con) throws SQLException
  {
    if(_mssqlEdition == null) {
      _mssqlEdition = retrieveSQLProperty("edition", con);
    }
    return _mssqlEdition;
  }

  /**
   * Checks if it is a SQL Server standard edition.
   * 
   * @param con the connection to use
   * @return {@code true} if the underlying database runs with SQL server standard edition.
   */
  public static boolean isSQLServerStandardEdition(Connection con)
  {
    try {
      String mssqlEdition = retrieveSQLEdition(con);
      // A null edition makes startsWith throw, which the catch turns into RuntimeException.
      return mssqlEdition.startsWith("Standard");
    }
    catch(Exception e) {
      throw new RuntimeException("Edition info for SQL Server is unavailable", e);
    }
  }

  /**
   * Checks if it is a SQL Server web edition.
   * 
   * @param con the connection to use
   * @return {@code true} if the underlying database runs with SQL server web edition.
   */
  public static boolean isSQLServerWebEdition(Connection con)
  {
    try {
      String mssqlEdition = retrieveSQLEdition(con);
      return mssqlEdition.startsWith("Web");
    }
    catch(Exception e) {
      throw new RuntimeException("Edition info for SQL Server is unavailable", e);
    }
  }

  /**
   * Checks if it is an Oracle Enterprise Edition instance.
   * 
   * @param con the connection to use
   * @return {@code true} if the underlying database runs with Oracle Enterprise Edition
   */
  public static boolean isOracleEnterpriseEdition(Connection con)
  {
    try {
      String oracleVersion = retrieveOracleVersion(con);
      return oracleVersion.contains("Enterprise");
    }
    catch(Exception e) {
      throw new RuntimeException("Version info for Oracle is unavailable", e);
    }
  }

  /**
   * Checks if it is a Oracle 10g instance. Note oracle version is in the format: {@code '10.2.0.1.0'} or {@code '11.1.0.6.0'}
   * 
   * @param con the connection to use
   * @return {@code true} if the underlying database runs with Oracle 10g server.
   */
  public static boolean isOracle10G(Connection con)
  {
    try {
      String oracleVersion = retrieveOracleVersion(con);
      // Takes the text before the first dot and keeps its last space-separated word, for example
      // "Release 10.2.0.1.0" gives "10". A banner with no dot makes substring throw, reported as
      // unavailable version info.
      String[] section = oracleVersion.substring(0, oracleVersion.indexOf('.')).split(" ");
      return 10 == Integer.parseInt(section[section.length - 1]);
    }
    catch(Exception e) {
      throw new RuntimeException("Version info for Oracle is unavailable", e);
    }
  }

  public static String getCurrentConsumerGroup(Connection con)
  {
    StringBuilder consumerGroupQuery = new StringBuilder();
    consumerGroupQuery
        .append(" select rcg.name ")
        .append(" from V$RSRC_CONSUMER_GROUP rcg inner join V$RSRC_SESSION_INFO rsi " )
        .append(" on rcg.id = rsi.current_consumer_group_id ")
        .append(" where sid = ( select sid from v$session where audsid = sys_context('userenv','sessionid') )");
    String value = null;
    Statement stmt = null;
    ResultSet results = null;
    try {
      stmt = con.createStatement();
      results = stmt.executeQuery(consumerGroupQuery.toString());
      if(results != null) {
        if(results.next()) {
          value = results.getString(1);
        }
      }
      return value;
    }
    catch(SQLException e) {
      LogServiceFactory.getInstance().logError("Error getting current consumer group", e);
      // On failure a marker string is returned instead of null, so callers cannot tell it apart
      // from a real group name without comparing to it.
      return ":: ERROR GETTING CONSUMER GROUP ::";
    }
    finally {
      if(results != null) {
        DbUtil.close(results);
      }
      if(stmt != null) {
        DbUtil.close(stmt);
      }
    }
  }
  
  /**
   * Given a plug-in version number, return the form used for constructing database schema names.
   * 
   * @param version The version of the schema to get the name to.
   * @return The generated schema name.
   */
  public static String getVersionAsSchemaName(Version version) {
    String preRelease = version.getPreRelease();
    // Dots become underscores so the result fits a schema name, for example 1.2.3-alpha.1 gives
    // 1_2_3_alpha_1.
    preRelease = preRelease == null ? "" : "_" + preRelease.replace('.', '_');
    String buildMetadata = version.getBuildMetadata();
    buildMetadata = buildMetadata == null ? "" : "_" + buildMetadata.replace('.', '_');
    return String.format("%d_%d_%d%s%s", version.getMajor(), version.getMinor(), version.getPatch(), preRelease, buildMetadata);
  }
  
  /**
   * Given a database schema name that resulted from {@link #getVersionAsSchemaName(Version)}, return the version of the plug-in data.
   * 
   * @param schemaName The name of the schema.
   * @return A Version object representing the plug-in data version.
   * @throws VersionException If the version cannot be parsed from the schema name.
   */
  public static Version parseVersionFromSchemaName(String schemaName) throws VersionException {
    String parts[] = schemaName.split("_");
    // Names with fewer than three underscore-separated parts return null instead of throwing
    // VersionException.
    if(parts.length < 3) {
      return null;
    }
    // Schema names use '_' throughout, eg, 1_2_3_alpha_1 -> 1.2.3-alpha.1, so the inputs must be reformatted
    String baseVer = parts[0] + "." + parts[1] + "." + parts[2];
    String verToUse;
    // Four parts are treated as having no pre-release tag, so the fourth part is dropped; with
    // five or more, only parts three and four form the tag and any build metadata parts are
    // ignored.
    if(parts.length <= 4) {
      // No pre-release tag, so just use the base
      verToUse = baseVer;
    }
    else {
      // pre-release tag
      verToUse = baseVer + "-" + parts[3] + "." + parts[4];
    }
    return new Version(verToUse);
  }
  
  /**
   * Database type name for SQL Server.
   */
  private static final String SQLSERVER_TYPE = "sqlserver";
  /**
   * Database type name for Oracle.
   */
  private static final String ORACLE_TYPE = "oracle";
}
