package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.PropertiesReader;

/**
 * Writes the entries of a {@link QueuableLog} somewhere (a file, a table...), taking them off the
 * log's queue with {@link QueuableLog#removeNextMessage()}.
 */
public interface LogSink
{
  /**
   * Binds the sink to its log and reads its settings.
   *
   * @param log the log whose entries the sink writes
   * @param logDefProps the log's definition (for example logFile, verbosity)
   * @param configService the configuration service
   */
  void initLogSink(QueuableLog log, PropertiesReader logDefProps, ConfigurationService configService)
      throws InitializationException;

  /** Prepares the destination again, for example reopens the file after it was moved. */
  void initialize() throws InitializationException;

  /** Starts writing entries. */
  void start() throws InitializationException;

  /** Stops writing entries. */
  void stop();

  /** Writes out the entries taken so far. */
  void flush();
}
