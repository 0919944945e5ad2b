package blackboard.db.schema.hook;

/**
 * PreInstall hooks are run before schemas are installed. Plugins that need to access their own relational tables in an upgrade
 * step should implement and register a Pre B2DbInstallHooks to make this possible. By returning a B2DbInstallHookType the file
 * hook can determine if a plugin is implementing a pre or post B2DbInstallHook type. 
 *
 */
public interface B2DbInstallHook
{
  /**
   * Lets a file hook tell whether a plugin hook runs before or after schema install.
   */
  enum B2DbInstallHookType
  {
    /**
     * Run before schemas are installed.
     */
    PreInstall,
    /**
     * Run after schemas are installed, when plugin tables can be reached.
     */
    PostInstall
  };


  /**
   * Gives plugins a way to execute code during the installer execution of 
   * plugin install processing.
   * 
   */
  public default void run() throws B2DbInstallHookException {}

  /*
   * Returns whether this is a pre or post install hook.
   */
  public B2DbInstallHookType getHookType();

}
