package blackboard.base;

import java.io.Serializable;

/**
 * Identifies the application and database a data store holds: the application name, the database
 * type (e.g. "pgsql") and the schema version number. Two versions with the same three parts are
 * equal.
 */
public class AppVersion implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _appName;
  private final String _type;
  private final String _versionNum;

  /**
   * @param appName name of the application
   * @param type database type
   * @param versionNum schema version number
   */
  public AppVersion(String appName, String type, String versionNum)
  {
    _appName = appName;
    _type = type;
    _versionNum = versionNum;
  }

  public String getAppName()
  {
    return _appName;
  }

  public String getType()
  {
    return _type;
  }

  public String getVersionNum()
  {
    return _versionNum;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof AppVersion))
    {
      return false;
    }
    AppVersion other = (AppVersion) obj;
    return same(_appName, other._appName) && same(_type, other._type) && same(_versionNum, other._versionNum);
  }

  private static boolean same(String a, String b)
  {
    // Null-safe: two null parts are equal, and null never equals a non-null part.
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode()
  {
    // Equal versions have equal toString forms, so this hash matches equals, including when parts
    // are null, which print as "null".
    return toString().hashCode();
  }

  /**
   * @return "appName:type:versionNum"; used in cache keys
   */
  @Override
  public String toString()
  {
    // For example, ("app", "pgsql", "42") gives "app:pgsql:42".
    return _appName + ":" + _type + ":" + _versionNum;
  }
}
