package blackboard.db;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.encryption.PasswordPropertyEncryptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.xml.XmlUtil;

import com.google.common.base.MoreObjects;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances of this class are used to hold the information required for datastores.
 */
public class DataStoreDescriptor
{
  //
  //  'Member' variables.
  //////////////////////////////////////////////////////////
  private String _key, _jdbcUrl, _dbUser, _dbPass, _dbHost, _dbName, _driver, _dbSchema;

  private boolean _isDefault;

  private boolean _isVirtualTemplate;
  
  private boolean _isStatisticInstance;

  private String  _poolClassName, _dbInstance;

  private Properties _poolProps, _driverProps;

  private AppVersion _appVersion;
  
  private int _dbPort;

  // Lazily determined from the driver properties
  private volatile Boolean _supportsLob;

  private int _reconnectTimeOut;
  
  // true if this datasource is a data warehouse instance
  private boolean _isDwInstance;

  /**
   * Constructor.  Creates a default data  store descriptor.
   */
  public DataStoreDescriptor()
  {
  }

  /**
   * Leaves out the password, port and pool settings so descriptors can be logged.
   */
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.addValue(_key);
    helper.add("jdbcUrl", _jdbcUrl);
    helper.add("driver", _driver);
    helper.add("dbName", _dbName);
    helper.add("dbUser", _dbUser);
    helper.add("dbHost", _dbHost);
    helper.add("dbSchema", _dbSchema);
    helper.add("dbInstance", _dbInstance);
    helper.add("isDefault", _isDefault);

    return helper.toString();
  }

  public boolean supportsLob()
  {
    if (_supportsLob == null)
    {
      synchronized(this)
      {
        if (_supportsLob == null)
        {
          // Throws NullPointerException if driver properties were never set, since the field
          // starts null and only setDriverProps replaces null with an empty Properties.
          String val = _driverProps.getProperty(PARAM_SUPPORTS_LOB);
          // Double-checked lazy init: the field is volatile so a second thread never sees a
          // half-set value; only the exact text "true" (any case) enables LOB support, and a
          // missing key means false.
          _supportsLob = val == null ? Boolean.valueOf(false) : Boolean.valueOf(val.equalsIgnoreCase(true+""));
        }
      }
    }
    return _supportsLob.booleanValue();
  }
  //
  //  PUBLIC GETTER & SETTER METHODS.
  //////////////////////////////////////////////////////////
  public String getKey()
  {
    return _key;
  }

  public String getJdbcUrl()
  {
    return _jdbcUrl;
  }

  public String getDbUser()
  {
    return _dbUser;
  }

  public String getDbPass()
  {
    return _dbPass;
  }

  public String getDbHost()
  {
    return _dbHost;
  }

  public String getDbName()
  {
    return _dbName;
  }

  public int getDbPort()
  {
    return _dbPort;
  }

  public String getDriver()
  {
    return _driver;
  }

  public boolean isDefault()
  {
    return(_isDefault);
  }

  public boolean isVirtualTemplate()
  {
    return _isVirtualTemplate;
  }

  public boolean isStatisticInstance()
  {
    return _isStatisticInstance;
  }
  
  public boolean isDwInstance()
  {
    return _isDwInstance;
  }

  public String getPoolClassName()
  {
    return(_poolClassName);
  }

  public Properties getPoolProps()
  {
    return(_poolProps);
  }

  public Properties getDriverProps()
  {
    // Hands out a copy so callers cannot alter the stored driver properties or desync the cached
    // LOB flag; the pool properties getter returns the live object instead.
    return(Properties) (_driverProps == null ? null : _driverProps.clone());
  }

  public AppVersion getAppVersion()
  {
    return(_appVersion);
  }

  public void setKey(String node)
  {
    _key = node;
  }

  public void setJdbcUrl(String node)
  {
    _jdbcUrl = node;
  }

  public void setDbUser(String node)
  {
    _dbUser = node;
  }

  public void setDbPass(String node)
  {
    _dbPass = node;
  }

  public void setDbPort(int port)
  {
    _dbPort = port;
  }

  public void setDbHost(String node)
  {
    _dbHost = node;
  }

  public void setDbSchema(String schema)
  {
    _dbSchema = schema;
  }

  public String getDbSchema()
  {
    return _dbSchema;
  }

  public void setDriver(String node)
  {
    _driver = node;
  }

  public void setDbName(String node)
  {
    _dbName = node;
  }

  public void setDbInstance(String dbInstance)
  {
    // Only non-null values are trimmed; null is stored as null.
    if (dbInstance != null)
      // trim whitespace
      dbInstance = dbInstance.trim();

    _dbInstance = dbInstance;
  }

  public String getDbInstance()
  {
    return _dbInstance;
  }

  public void setIsDefault(boolean node)
  {
    _isDefault = node;
  }

  public void setIsStatisticInstance(boolean node)
  {
    _isStatisticInstance = node;
  }
  
  public void setIsDwInstance(boolean node)
  {
    _isDwInstance = node;
  }

  public void setIsVirtualTemplate(boolean isVirtualTemplate)
  {
    _isVirtualTemplate = isVirtualTemplate;
  }

  public void setPoolClassName(String node)
  {
    _poolClassName = node;
  }

  public void setPoolProps(Properties node)
  {
    // A null argument becomes an empty Properties, so the field is never null once this setter has
    // run.
    _poolProps = node == null ? new Properties() : node;
  }

  public void setDriverProps(Properties node)
  {
    _driverProps = node == null ? new Properties() : node;
    // Clearing the cached flag forces supportsLob to re-read the new properties on its next call.
    _supportsLob = null;
  }

  public void setAppVersion(AppVersion node)
  {
    _appVersion = node;
  }

  public int getReconnectTimeOut()
  {
    return _reconnectTimeOut;
  }

  public void setReconnectTimeOut(int reconnectTimeOut)
  {
    _reconnectTimeOut = reconnectTimeOut;
  }

  /**
   * Gets the DbType for this datasources version.
   *
   * @return The DbType for this datasources version.
   */
  public DbType getDbType()
  {
    DbType resolvedType = null;
    // Throws NullPointerException if no AppVersion or type was set; the type text is matched
    // exactly against "datawarehouse" before the case-insensitive lookup.
    String dbTypeStr = getAppVersion().getType();

    if(dbTypeStr.equals("datawarehouse"))
    {
      // A warehouse descriptor borrows the admin instance's type as its underlying type, so the
      // admin database must already be available.
      DbType baseType = BbDatabase.getInstance(BbDatabase.getAdminInstanceName()).getType();
      resolvedType = new DataWarehouseDbType(baseType);
    }
    else
    {
      resolvedType = DbTypes.valueOfCaseInsensitive(dbTypeStr);
    }

    return resolvedType;
  }

    // Property key in the driver properties that indicates whether LOB columns are supported
    private final static String PARAM_SUPPORTS_LOB = "supports-lob";

  /**
   * Parses config doc and returns a vector of DataStoreDescriptor objects.
   * 
   * @param configFilePath path to config file
   *
   * @return Vector Contains DataStoreDescriptor objects.
   * @throws InitializationException
   */
  public static Vector<DataStoreDescriptor> parseConfigFile(String configFilePath) throws InitializationException
  {
    return DbConfigFileParser.parseConfigFile(configFilePath);
  }

  /**
   * Parses config doc and returns a vector of DataStoreDescriptor objects.
   * 
   * @param iStream the config file input stream
   *
   * @return Vector Contains DataStoreDescriptor objects.
   * @throws InitializationException
   */
  public static Vector<DataStoreDescriptor> parseConfigFile(InputStream iStream) throws InitializationException
  {
    return DbConfigFileParser.parseConfigFile(iStream);
  }

  /**
   * Parses config doc and returns a vector of DataStoreDescriptor objects.
   * 
   * @param cfgDocument a document containing the database configuration
   *
   * @return Vector Contains DataStoreDescriptor objects.
   * @throws InitializationException
   */
  public static Vector<DataStoreDescriptor> parseConfigDocument(Document cfgDocument) throws InitializationException
  {
    return DbConfigFileParser.parseConfigDocument(cfgDocument);
  }

  /**
    *Utility class used to parse a data store config file and return a vector of DataStoreDescriptor objects.
    */
  private static class DbConfigFileParser
  {
    //
    //  XML VARIABLE STRINGS
    //////////////////////////////////////////////////////
    final static String DEFAULT_STORE    = "default-store",
    DATA_STORE       = "data-store",
    POOL_GLOBAL      = "pool-global",
    KEY_ATTR         = "key",
    DB_TYPE_ATTR     = "type",
    APP_NAME_ATTR    = "app-name",
    VERSION_ATTR     = "version",
    POOL             = "pool",
    CLASSNAME_ATTR   = "classname",
    DRIVER           = "driver",
    DBUSER           = "db-user",
    DBHOST           = "db-host",
    DBPASS           = "db-pass",
    DBPORT           = "db-port",
    DBNAME           = "db-name",
    DBINSTANCE       = "db-instance",
    SCHEMA           = "schema",
    JDBC_URL         = "jdbc-url",
    VIRTUAL_TEMPLATE = "template";
    final static String RECONNECT_TIME_OUT = "db-reconnect-timeout";

    static Vector<DataStoreDescriptor> parseConfigFile(String filePath) throws InitializationException
    {
      LogServiceFactory.getInstance().logInfo("DataStoreDescriptor: Parsing configuration file " + filePath);
      try
      {
        return parseConfigFile(new FileInputStream(filePath));
      }
      catch (FileNotFoundException e)
      {
        throw new InitializationException("Can't find config file: " + filePath, e);
      }
    }

    static Vector<DataStoreDescriptor> parseConfigFile(InputStream iStream) throws InitializationException
    {
      Document doc = null;
      LogServiceFactory.getInstance().logInfo("DataStoreDescriptor: Parsing configuration stream ");
      // try to open config file
      try
      {
        doc = XmlUtil.createDocFromInputStream(iStream);
      }
      catch (Exception e)
      {
        throw new InitializationException("Exception while parsing config stream: ", e);
      }

      if (doc == null)
        throw new InitializationException("Unable to create doc from config stream: ");

      return parseConfigDocument(doc);
    }

    /**
     * Process a DOM representation of the database configuration XML.
     * 
     * @param cfgDocument a document containing the database configuration
     * @return all data store descriptors present in the provided config document
     * @throws InitializationException 
     */
    static Vector<DataStoreDescriptor> parseConfigDocument(Document cfgDocument) throws InitializationException
    {
      // read the document and setup our config object
      Document doc = cfgDocument;
      if (doc == null)
        throw new InitializationException("Unable to locate doc from arguments.");

      Vector<DataStoreDescriptor> vec = new Vector<DataStoreDescriptor>();
      // A missing attribute yields an empty string, so no store is flagged default unless a key is
      // also empty.
      String defaultStore = doc.getDocumentElement().getAttribute(DEFAULT_STORE);

      NodeList    listPoolGlobal = doc.getElementsByTagName(POOL_GLOBAL),
                  list           = doc.getElementsByTagName(DATA_STORE);

      // for each data store element, run the element -> data store descriptor
      // conversion and add the object to the vector
      for (int i = 0; i < list.getLength(); i++)
      {
        // Only element nodes are converted; each one shares the first pool-global element, which
        // is null when none exists.
        if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
          vec.addElement(elementToDataStoreDescriptor((Element) list.item(i), (Element) listPoolGlobal.item(0), defaultStore));
      }
      return (vec);
    }

    private static DataStoreDescriptor elementToDataStoreDescriptor(Element element, Element poolElement, String defaultStore)
    {
      // create a temporary store
      DataStoreDescriptor dsd = new DataStoreDescriptor();

      // set an string value as the key
      dsd.setKey(element.getAttribute(KEY_ATTR));
      
      // set an appVersion object as app name, type and version
      String appName   = element.getAttribute(APP_NAME_ATTR),
             type      = element.getAttribute(DB_TYPE_ATTR),
             versionNum = element.getAttribute(VERSION_ATTR);
      dsd.setAppVersion(new AppVersion(appName, type, versionNum));

      // set a boolean flag as a default, depending if it is the default
      // datastore or not
      dsd.setIsDefault(defaultStore.equals(dsd.getKey()));

      // set string JDBC_url
      dsd.setJdbcUrl(XmlUtil.getValueElementValue(element, JDBC_URL));

      // set string dbuser
      dsd.setDbUser(XmlUtil.getValueElementValue(element, DBUSER));

      // set string Dbpass
      dsd.setDbPass(XmlUtil.getValueElementValue(element, DBPASS));

      // set string dbport
      dsd.setDbPort(XmlUtil.parseInteger(XmlUtil.getValueElementValue(element, DBPORT), -1 ));

      // set string dbhost
      dsd.setDbHost(XmlUtil.getValueElementValue(element, DBHOST));

      // set string dbname
      dsd.setDbName(XmlUtil.getValueElementValue(element, DBNAME));

      // set string dbinstance
      dsd.setDbInstance(XmlUtil.getValueElementValue(element, DBINSTANCE));

      // reconnect time out
      dsd.setReconnectTimeOut(XmlUtil.parseInteger(XmlUtil.getValueElementValue(element, RECONNECT_TIME_OUT), 0));

      // run the set driver values where driver has driver properties
      dsd.setDriver(XmlUtil.getValueElementValue(element, DRIVER));

      Element driverNode = XmlUtil.getFirstNamedElement(element, DRIVER);

      if ( driverNode != null )
      {
        Properties driverProps = XmlUtil.getProperties(driverNode);
        dsd.setDriverProps(driverProps);
        // The schema comes from the driver properties, so it stays null when there is no driver
        // element.
        dsd.setDbSchema(driverProps.getProperty(SCHEMA));
      }

      // set the properties pool
      Element poolNode = XmlUtil.getFirstNamedElement(element, POOL);

      if ( poolNode != null )
      {
        // The class name is taken from the shared pool-global element, not from this store's pool
        // element, so a store with a pool element but no pool-global element fails with
        // NullPointerException.
        dsd.setPoolClassName(poolElement.getAttribute(CLASSNAME_ATTR));
        
        // Clone the parent element so we can modify it without hurting the original
        Element elementCloned = (Element)poolElement.cloneNode(true);

        NodeList children = elementCloned.getChildNodes();
        for (int i=0; i < children.getLength(); i++)
        {
          Node childNode = children.item(i);
          if (childNode.getNodeType() == Node.ELEMENT_NODE)
          {
            // Global children are appended after the store's own pool entries, so the combined
            // order is local first, then global.
            poolNode.appendChild(childNode);
            // appendChild moves the node out of the live child list
            i--;
          }
        }

        dsd.setPoolProps(XmlUtil.getProperties(poolNode));
      }

      // Make sure to flag an object as being a virtual template.
      String key = dsd.getKey();
      // For example, a key like "reporting-template" marks the store as a virtual template.
      if ( key.endsWith(VIRTUAL_TEMPLATE) )
      {
        dsd.setIsVirtualTemplate(true);
      }

      // Decryption runs last, on the value read from the file; on failure the undecrypted value is
      // kept and parsing goes on.
      try
      {
      String password = PasswordPropertyEncryptor.decrypt(dsd.getDbPass());
      dsd.setDbPass(password);
      }
      catch (GeneralSecurityException | IOException e)
      {
        LogServiceFactory.getInstance().logError("DataStoreDescriptor: failed decrypt password", e);
      }

      // return the temporary object
      return(dsd);
    }
  }
}
