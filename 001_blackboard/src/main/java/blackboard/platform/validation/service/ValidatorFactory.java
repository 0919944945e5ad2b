package blackboard.platform.validation.service;

import blackboard.platform.validation.ViolationListener;

/**
 * Hands out {@link Validator}s.
 */
public final class ValidatorFactory
{
  /**
   * Built once; every call of getInstance() returns this same instance, which has no listener.
   */
  private static final Validator DEFAULT = new Validator(null);

  private ValidatorFactory()
  {
  }

  /**
   * @return a validator that only returns the violations it finds
   */
  public static Validator getInstance()
  {
    return DEFAULT;
  }

  /**
   * @return a validator that also passes each violation to the listener
   */
  public static Validator getInstance(ViolationListener listener)
  {
    // A new validator on each call, since each one carries its own listener.
    return new Validator(listener);
  }
}
