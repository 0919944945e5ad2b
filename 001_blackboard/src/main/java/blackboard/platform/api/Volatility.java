package blackboard.platform.api;

/**
 * How likely an API marked with {@link PublicAPI} is to change between releases.
 */
public enum Volatility
{
  /** Kept compatible across releases. */
  Stable,
  /** Still being designed; may change without notice. */
  Evolving,
  /** Scheduled for removal. */
  Deprecated
}
