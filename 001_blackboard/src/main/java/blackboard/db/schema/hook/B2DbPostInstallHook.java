package blackboard.db.schema.hook;

import blackboard.db.schema.DbSchema;

import java.io.File;
import java.util.Properties;

/**
 * PostInstall hooks are needed in order to access relational tables from an upgrade step. Plugins that need to access their own 
 * relational tables in an upgrade step should implement and register a Post DbInstallHook to make this possible.
 * 
 */
public abstract class B2DbPostInstallHook implements B2DbInstallHook
{
  /**
   * Public fields filled by the setters before run() is called. They stay null until set, so run()
   * must not assume any of them is present.
   */
  public DbSchema _dbSchema;
  public File _webappDir;
  public Properties _bbConfigProps;


  /*
   * Method to set dbSchema on which DbInstallHooks will be executed
   */
  public void setDbSchema(DbSchema dbSchema)
  {
    this._dbSchema = dbSchema;
  }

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
   * Final so a subclass can never report itself as a pre-install hook.
   */
  @Override
  public final B2DbInstallHookType getHookType()
  {
    return B2DbInstallHookType.PostInstall;
  }

}
