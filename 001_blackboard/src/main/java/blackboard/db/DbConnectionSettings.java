package blackboard.db;

import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

/**
 * Represents the connection details for a database server.
 */
public abstract class DbConnectionSettings
{
  /**
   * The host and port are fixed at construction and have no setters, while the username and
   * password stay null until set and may be replaced at any time.
   */
  private String _hostname;
  private int _port;
  private String _username;
  private String _password;

  /**
   * Create a new connection settings object for a database.
   * 
   * @param hostname the host name (or IPv4/IPv6 address) for the database server
   * @param port the port number for the database server
   */
  private DbConnectionSettings(String hostname, int port)
  {
    // Port must be positive, so zero or a negative value fails here with IllegalArgumentException
    // before any field is set; the host is checked for null only, so an empty host name passes.
    Preconditions.checkArgument(port > 0);
    _hostname = Preconditions.checkNotNull(hostname);
    _port = port;
  }

  /**
   * Get the host name (or IPv4/IPv6 address) for the database server
   * 
   * @return the host name (or IPv4/IPv6 address) for the database server
   */
  public String getHostname()
  {
    return _hostname;
  }

  /**
   * Get the port number for the database server.
   * 
   * @return the port number for the database server.
   */
  public int getPort()
  {
    return _port;
  }

  /**
   * Get the username for this database connection.
   * 
   * @return The username for this database connection or {@code null} if none is present.
   */
  public String getUsername()
  {
    return _username;
  }

  /**
   * Set the username for this database connection.
   * 
   * @param username - The username to believe this database connection is coming from.
   */
  public void setUsername(String username)
  {
    _username = username;
  }

  /**
   * Access to the password for the database connection.
   * 
   * @return The password to be used with the username of this connection or {@code null} if none is present.
   */
  public String getPassword()
  {
    return _password;
  }

  /**
   * Set the password to be used for this database connection.
   * <p>
   * <strong>Caution:</strong> Caller is responsible for securing access to this password String.
   * 
   * @param password - A password to be used with this database connection.
   */
  public void setPassword(String password)
  {
    _password = password;
  }

  /**
   * The connection details for an Oracle database. Includes details about host name, port, instance name etc. for an Oracle database. All
   * settings may not be needed for the database. See Oracle JDBC Driver documentation.
   */
  public static class OracleConnectionSettings extends DbConnectionSettings
  {
    /** An instance name of type SID */
    public static final String NAMETYPE_SID = "SID";

    /** Use the Thin driver for Oracle */
    public static final String THIN_DRIVER = "thin";

    /** The default Oracle port, 1521 */
    public static final int DEFAULT_PORT = 1521;

    private String _driverType;
    private String _instanceNameType;
    private String _instanceName;
    private String _tnsName;

    /**
     * Create a new connection settings object for an Oracle database.
     * 
     * @param hostname the host name (or IPv4/IPv6 address) for the Oracle database server
     * @param port the port number for the Oracle database server
     * @param instanceNameType the type of name given for the Oracle instance
     * @param instanceName the name for the Oracle store. If this is to be a service name, you will need the leading slash
     * @param driverType the type of Oracle driver (i.e. OCI, thin, etc.)
     * @param tnsName The metadata name given for the Oracle TNS
     */
    public OracleConnectionSettings(String hostname, int port, String instanceNameType, String instanceName, String driverType, String tnsName)
    {
      super(hostname, port);
      // Every Oracle field is required to be non-null, even ones a given connection style may not
      // use; pass an empty string for an unused value rather than null.
      _instanceNameType = Preconditions.checkNotNull(instanceNameType);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _driverType = Preconditions.checkNotNull(driverType);
      _tnsName = Preconditions.checkNotNull(tnsName);
    }

    /**
     * Get the type of name given for this instance.
     * 
     * @return the string value of the type of name
     */
    public String getInstanceNameType()
    {
      // An empty instance name type falls back to SID; null never reaches here because the
      // constructor rejects it.
      if(StringUtil.isEmpty(_instanceNameType)) {
        return NAMETYPE_SID;
      }
      return _instanceNameType;
    }

    /**
     * Get the instance name for this store. If this is a service name, you will need to add the leading slash.
     * 
     * @return the string name given for the instance
     */
    public String getInstanceName()
    {
      return _instanceName;
    }

    /**
     * Get the type of driver. Known types: OCI, thin, kprb, etc.
     * 
     * @return the string name given for the driver of this database
     */
    public String getDriverType()
    {
      // An empty driver type falls back to the thin driver, so callers always get a non-empty
      // value.
      if(StringUtil.isEmpty(_driverType)) {
        return THIN_DRIVER;
      }
      return _driverType;
    }

    /**
     * Get the metadata name for this store.
     * 
     * @return the metadata name of this store
     */
    public String getTnsName()
    {
      return _tnsName;
    }

  }

  /**
   * The connection details for a PostgreSQL database. Includes details about host name, port, database name etc. for the database.
   */
  public static class PostgreSQLConnectionSettings extends DbConnectionSettings
  {
    private String _databaseName;

    /**
     * Create a new connection settings object for a PostgreSQL database.
     * 
     * @param hostname the host name (or IPv4/IPv6 address) for the PostgreSQL database server
     * @param port the port number for the PostgreSQL database server
     * @param databaseName the database name.
     */
    public PostgreSQLConnectionSettings(String hostname, int port, String databaseName)
    {
      super(hostname, port);
      _databaseName = Preconditions.checkNotNull(databaseName);
      // The null check runs first so a null name fails with NullPointerException; an empty name
      // then fails with IllegalArgumentException carrying this message.
      Preconditions.checkArgument(StringUtil.notEmpty(databaseName), "A database name is required for PostgreSQL");
    }

    /**
     * Get the database name.
     * 
     * @return the database name.
     */
    public String getDatabaseName()
    {
      return _databaseName;
    }
  }

  /**
   * The connection details for a Data Warehouse database. Includes the database name, user name and schema name for the database.
   */
  public static class DataWarehouseConnectionSettings extends DbConnectionSettings
  {
    private final String _databaseName;
    private final String _userName;
    private final String _schemaName;

    /**
     * Create a new connection settings object for a Data Warehouse database.
     * 
     * @param databaseName The database
     * @param userName the user
     * @param schemaName the schema name.
     */
    public DataWarehouseConnectionSettings(String databaseName, String userName, String schemaName)
    {
      // The placeholder host and port only satisfy the base constructor's checks, a non-null host
      // and a port above zero; the host name and port are not meaningful for this type.
      super("not needed", 1);
      // Unlike the other subclasses, none of these three values is null-checked, so each getter
      // may return null.
      _databaseName = databaseName;
      _userName = userName;
      _schemaName = schemaName;
    }

    public String getUserName()
    {
      return _userName;
    }

    public String getDatabaseName()
    {
      return _databaseName;
    }

    public String getSchemaName()
    {
      return _schemaName;
    }

  }

  /**
   * The connection details for a SQL Server database. Includes details about host name, port, instance name etc. for an SQL Server database.
   */
  public static class SQLServerConnectionSettings extends DbConnectionSettings
  {
    private String _databaseName;
    private String _instanceName;
    private boolean _failover;
    private String _failoverHost;
    private int _failoverPort;
    
    /**
     * Create a new connection settings object for a SQL Server database.
     * 
     * @param hostname the host name (or IPv4/IPv6 address) for the SQL Server store
     * @param port the port number for the SQL Server store
     * @param instanceName the name of the SQL Server instance
     * @param databaseName the name of the database within the instance
     * @param failover used to determine if we should use a failover server
     * @param failoverHost the host name (or IPv4/IPv6 address) for the SQL Server failover store
     * @param failoverPort the port number for the SQL Server failover store
     */
    public SQLServerConnectionSettings(String hostname, int port, String instanceName, String databaseName, boolean failover, String failoverHost, int failoverPort)
    {
      super(hostname, port);
      _databaseName = Preconditions.checkNotNull(databaseName);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _failover = failover;
      // The failover host must be non-null even when failover is false; the failover port is not
      // validated, so zero or negative values are kept.
      _failoverHost = Preconditions.checkNotNull(failoverHost);
      _failoverPort = failoverPort;
    }

    /**
     * Get the name of the database
     * 
     * @return the name of the database
     */
    public String getDatabaseName()
    {
      return _databaseName;
    }
    
    /**
     * Set the name of the database
     * 
     * @param name the name of the database
     * @return this settings object
     */
    public SQLServerConnectionSettings setDatabaseName(String name)
    {
      // Unlike the constructor, this setter accepts null, so getDatabaseName can return null after
      // it is called.
      _databaseName = name;
      return this;
    }

    /**
     * Get the name of the SQL Server instance
     * 
     * @return the name of the SQL Server instance
     */
    public String getInstanceName()
    {
      return _instanceName;
    }

    /**
     * getter for failover.
     * 
     * @return the value for failover
     */
    public boolean getFailover()
    {
      return _failover;
    }

    /**
     * getter for the failover host.
     * 
     * @return the value for the failover host.
     */
    public String getFailoverHost()
    {
      return _failoverHost;
    }

    /**
     * getter for the failover port.
     * 
     * @return the value for the failover port.
     */
    public int getFailoverPort()
    {
      return _failoverPort;
    }
  }

  /**
   * Create a new connection settings object for a database. This includes all possible settings for all databases.
   * 
   * @param type the database type (Oracle, SQL Server, etc.)
   * @param hostname the host name (or IPv4/IPv6 address) for the database server
   * @param port the port number for the database server
   * @param instanceName the name of the SQL Server instance
   * @param databaseName the name of the database within the instance
   * @param instanceNameType the type of name given for the Oracle instance
   * @param driverType the type of Oracle driver (i.e. OCI, thin, etc.)
   * @param tnsName The metadata name given for the Oracle TNS
   * @param failover used to determine if we should use a failover server
   * @param failoverHost the host name (or IPv4/IPv6 address) for the SQL Server failover store
   * @param failoverPort the port number for the SQL Server failover store
   * @return the new connection settings object
   */
  public static DbConnectionSettings createFor(DbType type,
                                               String hostname,
                                               int port,
                                               String instanceName,
                                               String databaseName,
                                               String instanceNameType,
                                               String driverType,
                                               String tnsName,
                                               boolean failover,
                                               String failoverHost,
                                               int failoverPort)
  {
    // Matching goes by the type name string, so any type other than oracle, pgsql or mssql falls
    // through to the exception. Each branch reads only the arguments its subclass needs and
    // ignores the rest.
    String typeName = type.getTypeName();
    if("oracle".equals(typeName)) {
      return new OracleConnectionSettings(hostname, port, instanceNameType, instanceName, driverType, tnsName);
    }
    else if("pgsql".equals(typeName)) {
      return new PostgreSQLConnectionSettings(hostname, port, databaseName);
    }
    else if("mssql".equals(typeName)) {
      return new SQLServerConnectionSettings(hostname, port, instanceName, databaseName, failover, failoverHost, failoverPort);
    }
    throw new IllegalArgumentException("Invalid database type specified: " + typeName);
  }
}
