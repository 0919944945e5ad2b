package blackboard.platform.ws;

import blackboard.platform.log.LogService;

import java.util.Hashtable;
import java.util.Map;

/**
 * The configuration of one web service: whether it is available, how it logs and which of its
 * operations are restricted.
 */
public class PerService
{
  /**
   * How an operation is restricted; an operation not listed is allowed.
   */
  public enum RestrictionType
  {
    /** The operation may not be called at all. */
    All,
    /** Only external tools may call the operation. */
    ExternalToolsOnly
  }

  /**
   * Where the web service logs.
   */
  public enum LogType
  {
    /** In the log shared by all web services. */
    Common,
    /** In its own log. */
    Separate,
    /** Not at all. */
    None
  }

  private String _name;
  /**
   * A service that has not been configured is available and logs to the common log at default
   * verbosity.
   */
  private boolean _available = true;
  private LogType _logType = LogType.Common;
  private LogService.Verbosity _logLevel = LogService.Verbosity.DEFAULT;
  /**
   * A Hashtable, so neither an operation name nor a restriction may be null.
   */
  private final Hashtable<String, RestrictionType> _restrictedOperations = new Hashtable<>();

  public PerService()
  {
  }

  public PerService(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(boolean available)
  {
    _available = available;
  }

  public LogType getLogType()
  {
    return _logType;
  }

  public void setLogType(LogType logType)
  {
    _logType = logType;
  }

  public LogService.Verbosity getLogLevel()
  {
    return _logLevel;
  }

  public void setLogLevel(LogService.Verbosity logLevel)
  {
    _logLevel = logLevel;
  }

  /**
   * @return operation name -> restriction; operations not listed are allowed
   */
  public Hashtable<String, RestrictionType> getRestrictedOperations()
  {
    // The live table, not a copy; changes made through it change this configuration.
    return _restrictedOperations;
  }

  public void setRestrictedOperations(Map<String, RestrictionType> restrictions)
  {
    // Replaces rather than merges, so operations missing from restrictions become allowed. A null
    // key or value makes putAll throw, and by then the old entries are gone.
    _restrictedOperations.clear();
    _restrictedOperations.putAll(restrictions);
  }
}
