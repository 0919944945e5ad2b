/*
 * Builds one ThemeTypeManagerImpl when the class loads and hands that same instance to every
 * caller of getInstance.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.service.impl.ThemeTypeManagerImpl;

/**
 * Hands out the shared ThemeTypeManager.
 */
public class ThemeTypeManagerFactory
{
  private static final ThemeTypeManager INSTANCE = new ThemeTypeManagerImpl();

  private ThemeTypeManagerFactory()
  {
  }

  public static ThemeTypeManager getInstance()
  {
    return INSTANCE;
  }
}
