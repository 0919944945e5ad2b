package blackboard.platform.security;

import blackboard.persist.DataType;

/**
 * A domain together with the number of objects of each kind in its collections.
 */
public class DomainStatistics extends Domain
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(DomainStatistics.class);

  /**
   * Every count starts at zero until it is set.
   */
  public DomainStatistics()
  {
    _bbAttributes.setInteger("userCount", 0);
    _bbAttributes.setInteger("courseCount", 0);
    _bbAttributes.setInteger("organizationCount", 0);
    _bbAttributes.setInteger("tabCount", 0);
    _bbAttributes.setInteger("moduleCount", 0);
    _bbAttributes.setInteger("adminCount", 0);
  }

  public int getUserCount()
  {
    return count("userCount");
  }

  public int getCourseCount()
  {
    return count("courseCount");
  }

  public int getOrganizationCount()
  {
    return count("organizationCount");
  }

  public int getTabCount()
  {
    return count("tabCount");
  }

  public int getModuleCount()
  {
    return count("moduleCount");
  }

  /**
   * @return the number of users administering the domain
   */
  public int getAdminCount()
  {
    return count("adminCount");
  }

  /**
   * @return the number of objects of all kinds in the domain's collections
   */
  public int getAssociationCount()
  {
    // The admin count is not part of the sum. Example: 3 users, 2 courses, 0 organizations, 1 tab
    // and 0 modules give 6.
    return getUserCount() + getCourseCount() + getOrganizationCount() + getTabCount() + getModuleCount();
  }

  private int count(String name)
  {
    Integer value = _bbAttributes.getSafeInteger(name);
    // A missing value reads as zero instead of failing on unboxing.
    return value == null ? 0 : value.intValue();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
