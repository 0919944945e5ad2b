package blackboard.platform.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.service.impl.ServiceManagerImpl;

import java.util.List;

/**
 * Helpers the platform services share while they start: whether they should describe their
 * configuration in the log, and a common way to do so.
 */
public interface ServiceManager
{
  /**
   * Interface fields are implicitly static and final, so this one ServiceManagerImpl is created
   * when ServiceManager is initialized and is handed out by the singleton factory.
   */
  IFactory<ServiceManager> Factory = SingletonFactory.getFactory( (ServiceManager) new ServiceManagerImpl() );

  /**
   * Setting that turns on the verbose start-up logging of the services ("true" or "false").
   */
  String VERBOSE_LOGGING_PROPERTY = "blackboard.service.verbose.logging";

  /**
   * @return whether services should log their configuration while they start
   */
  boolean isVerboseLoggingEnabled();

  /**
   * Logs a service's configuration at information level: the title, then one line per row.
   */
  void logConfiguration( String title, List<String> rows );
}
