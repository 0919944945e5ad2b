/*
 * Defines the service for the Ultra UI. It reads and changes whether Ultra is enabled, the default
 * landing page and the course catalog link, and returns Ultra-specific text for bundle keys. It
 * also holds the setting keys for these values, and callers get the singleton implementation
 * through Factory.
 */
package blackboard.platform.ultra;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.ultra.impl.UltraUiManagerImpl;

/**
 * Root manager interface for Ultra User Interface related APIs.
 *
 */
public interface UltraUiManager
{
  /**
   * All callers share one UltraUiManagerImpl instance from this factory.
   */
  static final IFactory<? extends UltraUiManager> Factory =
    SingletonFactory.getFactory(UltraUiManagerImpl.class);

  public static final String MODIFY_ENTITLEMENT = "system.plugin.MODIFY";

  public static final String ULTRAUI_ENABLING_PERMISSION = "blackboard.ultra.EnablePermission";
  public static final String ULTRAUI_DECISION_ENABLED = "ultraui.decision.enabled";
  public static final String ULTRAUI_ENABLED = "ultraui.enabled";
  public static final String ULTRAUI_ENABLED_TEXT_SUFFIX = ".ultra.enabled";

  public static final String ULTRAUI_LANDINGPAGE_DEFAULT = "ultraui.landingpage.default";
  /**
   * Values returned by getUltraUiLandingPage; the setter takes a String instead.
   */
  enum LandingPage
  {
    ActivityStream,
    CourseList,
    InstitutionPage
  };

  public static final String ULTRAUI_COURSECATALOG_LINK = "ultraui.coursecatalog.link";
  /**
   * Values returned by getUltraUiCourseCatalogLink, while its setter also takes a String.
   */
  enum CourseCatalogLink
  {
    Enabled,
    Disabled
  };

  public boolean isUltraUiEnabled();

  public void setUltraUiEnabled(boolean enabled);
 
  public String getUltraTextForBundleKey(BbResourceBundle bundle, String key);


  boolean isUltraUiDecisionEnabled();

  LandingPage getUltraUiLandingPage();
  void setUltraDefaultLandingPage(String endUserDefault);

  CourseCatalogLink getUltraUiCourseCatalogLink();
  void setUltraUiCourseCatalogLink(String value);
}
