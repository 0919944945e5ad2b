package blackboard.platform.dataintegration;

/**
 * Log level that a data integration can set to override the default logging of its records, from
 * the least to the most verbose. DEBUG may be given an expiration (see
 * {@link DataIntegration#setDebugLogLevelExpiration(java.util.Calendar)}).
 */
public enum LogLevel
{
  ERROR,
  WARNING,
  INFORMATION,
  DEBUG;

  /**
   * @return true when messages of the given level are recorded at this level
   */
  public boolean includes(LogLevel level)
  {
    // The result depends on declaration order, so reordering the constants changes it. For
    // example, DEBUG includes WARNING, but ERROR does not include INFORMATION. A null level is
    // never included.
    return level != null && level.ordinal() <= ordinal();
  }
}
