package blackboard.platform.api;

/**
 * How widely an API marked with {@link PublicAPI} is published to outside developers.
 */
public enum Visibility
{
  /** Documented and open to outside developers. */
  Public,
  /** Usable from outside but not documented. */
  Undocumented,
  /** For the platform's own code only. */
  Private
}
