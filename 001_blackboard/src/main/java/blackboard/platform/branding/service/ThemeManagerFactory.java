/*
 * Holds one ThemeManagerImpl made when the class loads; getInstance returns it, and the private
 * constructor stops instantiation.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.service.impl.ThemeManagerImpl;

/**
 * Hands out the shared ThemeManager.
 */
public class ThemeManagerFactory
{
  private static final ThemeManager INSTANCE = new ThemeManagerImpl();

  private ThemeManagerFactory()
  {
  }

  public static ThemeManager getInstance()
  {
    return INSTANCE;
  }
}
