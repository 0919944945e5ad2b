package blackboard.platform.service;

/**
 * Implemented by services that want to hear when every configured service has been initialized.
 */
public interface ServiceNotifications
{
  /**
   * Called by the service manager once all services listed in the service configuration have been
   * initialized and registered.
   */
  void learnStartupComplete();
}
