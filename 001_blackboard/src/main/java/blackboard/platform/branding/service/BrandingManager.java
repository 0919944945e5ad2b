package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.impl.BrandingManagerImpl;

import java.util.List;

/**
 * Manages the brandings of the installation (per host name and role) and the local copies of
 * their files.
 */
public interface BrandingManager
{
  /**
   * Directory under the branding root that holds the custom themes.
   */
  String DIR_BRANDING_THEMES = "themes";

  /**
   * Directory under the branding root that holds the custom color palettes.
   */
  String DIR_BRANDING_COLOR_PALETTES = "colorpalettes";

  /**
   * Directory under the branding root where older releases cached generated scripts; it is not
   * branding content.
   */
  String DIR_DEPRECATED_JS_CACHE = "jscache";

  /**
   * Gets the default instance of BrandingManager.
   */
  IFactory<BrandingManager> Factory = SingletonFactory.getFactory(BrandingManagerImpl.class);

  List<Branding> getAllBrandings() throws BrandingException;

  String getFirstAvailableBrandedHostName(String userId) throws BrandingException;

  List<Branding> getBrandingsByThemeId(Id themeId) throws BrandingException;

  /**
   * ThemeManagerImpl.getThemebyBrandingId uses the result of this lookup directly to read the
   * theme id.
   */
  Branding getBrandingById(Id brandingId) throws BrandingException;

  void createBranding(Branding branding) throws BrandingException;

  void updateBranding(Branding branding) throws BrandingException;

  Branding getDefaultBranding() throws BrandingException;

  void deleteBrandingById(Id brandingId) throws BrandingException;

  Branding getBrandingByHostNameAndUser(String hostName, Id userId) throws BrandingException;

  Branding getBrandingByHostNameAndRole(String hostName, PortalRole userRole) throws BrandingException;

  /**
   * The theme and palette directory constants name folders under this root.
   * DIR_BRANDING_COLOR_PALETTES is also built into the palette web paths, so renaming it changes
   * those URLs.
   */
  String getBrandRootDirectory(String uri);

  boolean createALocalCopyIfNeeded(String uri, String customType);
}
