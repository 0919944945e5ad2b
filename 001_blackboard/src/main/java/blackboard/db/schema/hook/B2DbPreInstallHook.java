package blackboard.db.schema.hook;

import java.io.File;
import java.util.Properties;

/**
 * PreInstall hooks are run before schemas are installed. By returning a B2DbInstallHookType the file
 * hook can determine if a plugin is implementing a pre or post B2DbInstallHook type. 
 */
public abstract class B2DbPreInstallHook implements B2DbInstallHook
{

  /**
   * Public fields filled by the setters. There is no schema field, because this hook runs before
   * schemas are installed.
   */
  public File _webappDir;

  public Properties _bbConfigProps;

  /**
   * Method to set webapp dir.
   * 
   * @param webappDir webapp dir
   */
  public void setWebappDir(File webappDir)
  {
    _webappDir = webappDir;
  }

  /**
   * @param bbConfigProps the _bbConfigProps to set
   */
  public void setBbConfigProps(Properties bbConfigProps)
  {
    this._bbConfigProps = bbConfigProps;
  }


  /**
   * Final so a subclass can never report itself as a post-install hook.
   */
  @Override
  public final B2DbInstallHookType getHookType()
  {
    return B2DbInstallHookType.PreInstall;
  }

}
