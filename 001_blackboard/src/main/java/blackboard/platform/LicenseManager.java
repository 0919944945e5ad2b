package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Answers which product components the installation's licence covers.
 */
@PublicAPI
public interface LicenseManager
{
  /**
   * @return true when the licence covers the component
   */
  boolean isLicensed(LicenseComponent component);

  /**
   * @throws LicenseException when the licence does not cover the component
   */
  void assertIsLicensed(LicenseComponent component) throws LicenseException;

  /**
   * @param componentName a component name (see {@link LicenseComponent#fromName(String)})
   * @throws LicenseException when the licence does not cover the component, or the name is unknown
   */
  void runtimeAssertIsLicensed(String componentName);

  /**
   * @return the build number of the running product
   */
  String getBuildNumber();

  /**
   * @return the full name of the product as the licence makes it (the product and the editions
   *         licensed), shown as the software title of pages
   */
  String getLongProductName();
}
