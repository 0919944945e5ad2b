package blackboard.platform.authentication.impl;

/**
 * Moves the authentication settings of an installation to the authentication providers, once.
 * Hooks are extensions of {@link #EXTENSION_POINT}; AuthenticationMigrationLifecycleListener runs
 * the first hook that can handle the installation while the providers are at their defaults.
 */
public interface AuthenticationMigrationHook
{
  /**
   * Hooks must be registered under exactly this id; a hook registered under another id is never
   * asked canHandle.
   */
  String EXTENSION_POINT = "blackboard.platform.authMigrationHook";

  /**
   * @param isNewInstall true when the installation was first installed after 9.1.80000.0
   * @param authType the legacy authentication type (bbconfig.auth.type, e.g. "rdbms")
   * @return true if this hook migrates such an installation
   */
  boolean canHandle(boolean isNewInstall, String authType);

  /**
   * Performs the migration.
   */
  void migrate(boolean isNewInstall) throws Exception;
}
