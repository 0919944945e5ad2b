package blackboard.platform.extension.source;

import java.io.File;

/**
 * The plug-in an extension source belongs to: who made it, its handle, and where its web
 * application is.
 */
public interface ExtensionSourceInfo
{
  /**
   * @return the plug-in vendor's id (e.g. "bb")
   */
  String getVendorId();

  /**
   * @return the plug-in's handle, unique for its vendor
   */
  String getHandle();

  /**
   * @return the context path of the plug-in's web application
   */
  String getContextPath();

  /**
   * @return the folder of the plug-in's web application
   */
  File getWebappDir();
}
