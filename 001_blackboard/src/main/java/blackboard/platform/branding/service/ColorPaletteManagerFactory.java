/*
 * Builds one ColorPaletteManagerImpl when the class loads and hands that same instance to every
 * caller of getInstance.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.service.impl.ColorPaletteManagerImpl;

/**
 * Hands out the shared ColorPaletteManager.
 */
public class ColorPaletteManagerFactory
{
  private static final ColorPaletteManager INSTANCE = new ColorPaletteManagerImpl();

  private ColorPaletteManagerFactory()
  {
  }

  public static ColorPaletteManager getInstance()
  {
    return INSTANCE;
  }
}
