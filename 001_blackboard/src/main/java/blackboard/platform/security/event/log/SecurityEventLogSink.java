package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.impl.FileLogSinkImpl;
import blackboard.platform.log.impl.QueuableLog;
import blackboard.util.PropertiesReader;

import java.util.Properties;

/**
 * Writes security log entries to the security log file (the logFile property the
 * {@link SecurityEventLogger} gives its queued log). That file is named relative to the home folder
 * (SecurityEventLogManager: logs/bb-security-log.txt), not to the log folder.
 */
public class SecurityEventLogSink extends FileLogSinkImpl
{
  @Override
  public void initLogSink(QueuableLog log, PropertiesReader logDefProps, ConfigurationService configService)
    throws InitializationException
  {
    Properties props = new Properties();
    // The file is resolved against the home folder, not the log folder. Only this property reaches
    // the base sink; the other properties of the log definition are not passed on.
    props.setProperty(LOG_FILE, configService.resolveFile(logDefProps.getProperty(LOG_FILE)).getPath());
    super.initLogSink(log, new PropertiesReader(props), configService);
  }
}
