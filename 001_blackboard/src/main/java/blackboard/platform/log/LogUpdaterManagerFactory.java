package blackboard.platform.log;

import blackboard.platform.log.impl.LogUpdaterManagerImpl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * This class is meant to be used internally and is not a public API.
 */
public class LogUpdaterManagerFactory
{
  /**
   * The memoized supplier builds the implementation lazily on first use and then returns the same
   * instance every time.
   */
  private final static Supplier<LogUpdaterManager> LOG_UPDATE_MANAGER =
      Suppliers.memoize(() -> new LogUpdaterManagerImpl());

  public static LogUpdaterManager getInstance()
  {
    return LOG_UPDATE_MANAGER.get();
  }
}
