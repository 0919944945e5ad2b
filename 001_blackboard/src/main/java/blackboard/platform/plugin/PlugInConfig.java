package blackboard.platform.plugin;

import java.io.File;

/**
 * Locates the configuration directory of an installed plug-in: the "config" directory inside the
 * plug-in's directory.
 */
public class PlugInConfig
{
  /**
   * Name of the configuration directory inside a plug-in directory.
   */
  public static final String CONFIG_DIR = "config";

  private final String _vendorId;
  private final String _handle;

  public PlugInConfig(String vendorId, String handle)
  {
    _vendorId = vendorId;
    _handle = handle;
  }

  /**
   * @return the plug-in's configuration directory, created if missing
   * @throws PlugInException if the plug-in is not installed or the directory cannot be created
   */
  public File getConfigDirectory() throws PlugInException
  {
    PlugInManager manager = PlugInManagerFactory.getInstance();
    // Looked up on every call, so a plug-in removed after this object was built ends in a
    // PlugInException.
    PlugIn plugIn = manager.getPlugIn(_vendorId, _handle);
    if (plugIn == null)
    {
      throw new PlugInException("Plug-in not installed: " + _vendorId + "-" + _handle);
    }
    // An IllegalStateException from getPlugInDir passes through unwrapped.
    File dir = new File(manager.getPlugInDir(plugIn), CONFIG_DIR);
    // An existing directory is accepted without mkdirs; a plain file named "config" fails both
    // tests and raises the exception.
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new PlugInException("Could not create configuration directory " + dir);
    }
    return dir;
  }
}
