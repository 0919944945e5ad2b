package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * The separately licensed parts of the product.
 */
@PublicAPI
public enum LicenseComponent
{
  BASIC_LEARNING("basic_learning"),
  ENTERPRISE_LEARNING("enterprise_learning"),
  ENTERPRISE_COMMUNITY("enterprise_community"),
  ENTERPRISE_PORTAL("enterprise_portal"),
  STANDALONE_PORTAL("standalone_portal"),
  ENTERPRISE_CONTENT_SYSTEM("enterprise_content_system"),
  SYSTEM_REPORTING("system_reporting");

  private final String _name;

  LicenseComponent(String name)
  {
    _name = name;
  }

  /** @return the name of the component as licences and pages write it */
  public String getName()
  {
    return _name;
  }

  /**
   * @param name a component name, in any case, or the constant's name
   * @return the component
   * @throws IllegalArgumentException for an unknown name
   */
  public static LicenseComponent fromName(String name)
  {
    for (LicenseComponent c : values())
    {
      // Either spelling matches, ignoring case, so "enterprise_learning" and "ENTERPRISE_LEARNING"
      // give the same constant. A null name matches nothing and ends in the exception.
      if (c._name.equalsIgnoreCase(name) || c.name().equalsIgnoreCase(name))
      {
        return c;
      }
    }
    throw new IllegalArgumentException("Unknown licence component: " + name);
  }

  /**
   * @return whether the installed licence covers this component
   */
  public boolean isAvailable()
  {
    // Asks the licence manager on every call; nothing is cached here.
    return LicenseManagerFactory.getInstance().isLicensed(this);
  }
}
