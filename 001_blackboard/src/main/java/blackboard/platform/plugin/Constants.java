package blackboard.platform.plugin;

/**
 * Names of the folders a plug-in's web application is laid out in.
 */
public final class Constants
{
  /**
   * Folder of a plug-in web application that holds the extended libraries: jars that are loaded by
   * a class loader shared across the plug-in's contexts instead of the web application's own.
   */
  public static final String LIBEXT_DIR_NAME = "WEB-INF/lib-ext";

  /**
   * The class holds only constants, so it is never instantiated.
   */
  private Constants()
  {
  }
}
