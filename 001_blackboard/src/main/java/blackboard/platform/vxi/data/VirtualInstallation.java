package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Object that represents a row from the VirtualInstallation table.
 */
public class VirtualInstallation extends BbObject
{
  private static final long serialVersionUID = 5803820996792759456L;
  /**
   * Holds the <code>DataType</code> instance for this class.
   */
  public static final DataType DATA_TYPE = new DataType(VirtualInstallation.class);

  public VirtualInstallation()
  {
    // Every attribute is registered up front with its default, so the getters below find a defined
    // entry even on a new, unsaved instance.
    _bbAttributes.setString("Bbuid", null);
    _bbAttributes.setString("DbHost", null);
    _bbAttributes.setString("DbPass", null);
    _bbAttributes.setInteger("DbPort", 0);
    _bbAttributes.setString("DbType", null);
    _bbAttributes.setString("DbUser", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("DbInstanceType", null);
    _bbAttributes.setString("DbInstance", null);
    // A new instance starts local, online and with statistics disabled.
    _bbAttributes.setBoolean("Remote", false);
    _bbAttributes.setBoolean("OnlineInd", true);
    _bbAttributes.setInteger("StatDbPort", 0);
    _bbAttributes.setString("StatDbPass", null);
    _bbAttributes.setString("StatDbHost", null);
    _bbAttributes.setBoolean("StatEnabledInd", false);
    // The connection pool defaults to between 1 and 10 connections. No setter here changes these
    // values.
    _bbAttributes.setInteger("MinConnPoolSize", 1);
    _bbAttributes.setInteger("MaxConnPoolSize", 10);
    // The three counts default to null rather than 0, which lets a row without computed counts be
    // told apart from one whose counts are zero.
    _bbAttributes.setInteger("courseCount", null);
    _bbAttributes.setInteger("hostnameCount", null);
    _bbAttributes.setInteger("userCount", null);
  }

  /**
   * Method used to return the VI BBUID.
   * 
   * @return - return the value of the BBUID attribute
   */
  public String getBbUid()
  {
    // getSafeString is used for most string fields. DbType, DbInstanceType and StatDbHost use
    // getString instead and may behave differently when unset.
    return _bbAttributes.getSafeString("Bbuid");
  }

  /**
   * Method used to set the VI BBUID.
   * 
   * @param bbuid
   *          - sets the value of the BBUID attribute
   */
  public void setBbUid(String bbuid)
  {
    _bbAttributes.setString("Bbuid", bbuid);
  }

  /**
   * Method to determine whether this is a remote VI or not.
   * 
   * @return - return true, if its remote, false otherwise
   */
  public Boolean getIsRemote()
  {
    return _bbAttributes.getSafeBoolean("Remote");
  }

  /**
   * Method used to set that this is a remote VI.
   * 
   * @param bIsRemote
   *          - sets the Remote flag to true or false
   */
  public void setIsRemote(boolean bIsRemote)
  {
    _bbAttributes.setBoolean("Remote", bIsRemote);
  }

  /**
   * Method used to get the name of the VirtualInstallation.
   * 
   * @return - returns the name
   */
  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  /**
   * Used to set the name of the VI.
   * 
   * @param name
   *          - sets the name of this VI
   */
  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  /**
   * Method used to return the database type.
   * 
   * @return - returns the database type
   */
  public String getDbType()
  {
    // This read uses getString, unlike the getSafeString reads used for most fields.
    return _bbAttributes.getString("DbType");
  }

  /**
   * Method used to set the type of the database.
   * 
   * @param dbType
   *          - sets the database type
   */
  public void setDbType(String dbType)
  {
    _bbAttributes.setString("DbType", dbType);
  }

  /**
   * Method used to return the database host name.
   * 
   * @return - returns the database hostname
   */
  public String getDbHost()
  {
    return _bbAttributes.getSafeString("DbHost");
  }

  /**
   * Method used to set the database host name.
   * 
   * @param dbHost
   *          - sets the database host name
   */
  public void setDbHost(String dbHost)
  {
    _bbAttributes.setString("DbHost", dbHost);
  }

  /**
   * Method used to return the DbPort value.
   * 
   * @return - returns the DbPort for this VI
   */
  public int getDbPort()
  {
    return _bbAttributes.getSafeInteger("DbPort");
  }

  /**
   * Method used to set the DbPort value.
   * 
   * @param port
   *          - sets the DbPort value
   */
  public void setDbPort(Integer port)
  {
    // The Integer overload passes its argument through unchanged, so a null port is stored as
    // null. getDbPort then reads it through getSafeInteger.
    _bbAttributes.setInteger("DbPort", port);
  }

  public void setDbPort(int port)
  {
    _bbAttributes.setInteger("DbPort", port);
  }

  /**
   * Method used to return the DbUser.
   * 
   * @return - returns the DbUser for this VI
   */
  public String getDbUser()
  {
    return _bbAttributes.getSafeString("DbUser");
  }

  /**
   * Method used to set the value of DbUser.
   * 
   * @param dbUser
   *          - the value of DbUser
   */
  public void setDbUser(String dbUser)
  {
    _bbAttributes.setString("DbUser", dbUser);
  }

  /**
   * Method used to return the password.
   * 
   * @return - returns the DbPass
   */
  public String getDbPass()
  {
    return _bbAttributes.getSafeString("DbPass");
  }

  /**
   * Method used to set the DbPass value.
   * 
   * @param dbPass
   *          - sets the DbPass value.
   */
  public void setDbPass(String dbPass)
  {
    _bbAttributes.setString("DbPass", dbPass);
  }

  /**
   * Method used to return Database Instance type
   * 
   * @return the Database Instance Type
   */
  public String getDbInstanceType()
  {
    return _bbAttributes.getString("DbInstanceType");
  }

  /**
   * Method used to return the name of the database instance.
   * 
   * @return - returns the database name of the instance
   */
  public String getDbInstance()
  {
    return _bbAttributes.getSafeString("DbInstance");
  }

  /**
   * Method used to return the Statistic Database Instance.
   * 
   * @return - Returns the Statistic database instance name
   */
  public String getStatisticDbInstance()
  {
    // This returns the same DbInstance attribute as getDbInstance. No separate statistics instance
    // attribute is kept.
    return _bbAttributes.getSafeString("DbInstance");
  }

  /**
   * Method used to set the database instance name.
   * 
   * @param dbInstance
   *          - sets the database instance name
   */
  public void setDbInstance(String dbInstance)
  {
    _bbAttributes.setString("DbInstance", dbInstance);
  }

  /**
   * Method used to set the database instance type.
   * 
   * @param dbInstanceType
   *          - sets the database instance type
   */
  public void setDbInstanceType(String dbInstanceType)
  {
    _bbAttributes.setString("DbInstanceType", dbInstanceType);
  }

  /**
   * Method used to retrieve the description.
   * 
   * @return - returns the description
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  /**
   * Method used to set the description.
   * 
   * @param description
   *          - sets the description
   */
  public void setDescription(String description)
  {
    _bbAttributes.setString("Description", description);
  }

  /**
   * Method used to retrieve the DbPass
   * 
   * @return - returns DbPass
   */
  public String getStatDbPass()
  {
    return _bbAttributes.getSafeString("StatDbPass");
  }

  /**
   * Method used to set the DbPass
   * 
   * @param dbPass
   *          - sets the DbPass
   */
  public void setStatDbPass(String dbPass)
  {
    _bbAttributes.setString("StatDbPass", dbPass);
  }

  /**
   * Method used to retrieve the DbHost
   * 
   * @return - returns DbHost
   */
  public String getStatDbHost()
  {
    return _bbAttributes.getString("StatDbHost");
  }

  /**
   * Method used to set the DbHost
   * 
   * @param dbHost
   *          - sets the DbHost
   */
  public void setStatDbHost(String dbHost)
  {
    _bbAttributes.setString("StatDbHost", dbHost);
  }

  /**
   * Method used to set the DbPort
   * 
   * @param port
   *          - sets the DbPort
   */
  public void setStatDbPort(Integer port)
  {
    _bbAttributes.setInteger("StatDbPort", port);
  }

  /**
   * Method used to set the DbPort
   * 
   * @param port
   *          - sets the DbPort
   */
  public void setStatDbPort(int port)
  {
    _bbAttributes.setInteger("StatDbPort", port);
  }

  /**
   * Method used to retrieve the DbPort
   * 
   * @return - returns DbPort
   */
  public int getStatDbPort()
  {
    return _bbAttributes.getSafeInteger("StatDbPort");
  }

  /**
   * Method used for retrieving IsEnabled.
   * 
   * @return - returns IsEnabled
   */
  public boolean getStatIsEnabled()
  {
    return _bbAttributes.getSafeBoolean("StatEnabledInd");
  }

  /**
   * Method used for setting isEnabled.
   * 
   * @param val
   *          - sets IsEnabled
   */
  public void setStatIsEnabled(boolean val)
  {
    _bbAttributes.setBoolean("StatEnabledInd", val);
  }

  /**
   * Returns the hostname count.
   * 
   * @return - hostname count
   */
  public int getHostCount()
  {
    // This unboxes getInteger into an int, and the attribute starts as null, so reading it before
    // setHostCount is called may throw a NullPointerException.
    return _bbAttributes.getInteger("hostnameCount");
  }

  /**
   * Sets the hostname count.
   * 
   * @param hostCount
   */
  public void setHostCount(int hostCount)
  {
    _bbAttributes.setInteger("hostnameCount", hostCount);
  }

  /**
   * Returns the course count.
   * 
   * @return - course count
   */
  public int getCourseCount()
  {
    // This unboxes from a null default, like getHostCount, so setCourseCount must be called before
    // this is read.
    return _bbAttributes.getInteger("courseCount");
  }

  /**
   * Sets the course count.
   * 
   * @param courseCount
   */
  public void setCourseCount(int courseCount)
  {
    _bbAttributes.setInteger("courseCount", courseCount);
  }

  /**
   * Returns the user count.
   * 
   * @return - user count
   */
  public int getUserCount()
  {
    // This unboxes from a null default, like getHostCount, so setUserCount must be called before
    // this is read.
    return _bbAttributes.getInteger("userCount");
  }

  /**
   * Sets the user count.
   * 
   * @param userCount
   */
  public void setUserCount(int userCount)
  {
    _bbAttributes.setInteger("userCount", userCount);
  }

  /**
   * Retrieves the primary key for this object.
   * 
   * @return the external string form of the Id
   */
  public String getPkId()
  {
    // This requires an assigned Id; on an instance that has not been persisted, getId() may not
    // yield a usable external form.
    return getId().toExternalString();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
