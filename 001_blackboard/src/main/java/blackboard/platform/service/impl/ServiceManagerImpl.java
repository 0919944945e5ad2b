/*
 * Reads the verbose start-up logging switch from the platform configuration, and writes a title
 * with its rows as one information-level log entry.
 */
package blackboard.platform.service.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.service.ServiceManager;

import java.util.List;

/**
 * Reads the verbose-logging setting from the configuration service and writes to the default log.
 */
public class ServiceManagerImpl implements ServiceManager
{
  @Override
  public boolean isVerboseLoggingEnabled()
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty( VERBOSE_LOGGING_PROPERTY, "false" );
    // Trimming lets " true " count; Boolean.parseBoolean ignores case, and any other value,
    // including an empty one, gives false.
    return Boolean.parseBoolean( value.trim() );
  }

  @Override
  public void logConfiguration( String title, List<String> rows )
  {
    StringBuilder sb = new StringBuilder( title );
    for ( String row : rows )
    {
      // Each row goes on its own line, indented two spaces, so an empty list logs only the title.
      sb.append( System.lineSeparator() ).append( "  " ).append( row );
    }
    LogServiceFactory.getInstance().logInfo( sb.toString() );
  }
}
