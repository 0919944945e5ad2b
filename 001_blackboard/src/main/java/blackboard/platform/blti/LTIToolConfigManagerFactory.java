/*
 * Holds one LTIToolConfigManagerImpl, created at class initialization, and returns it from every
 * getInstance call.
 */
package blackboard.platform.blti;

import blackboard.platform.blti.impl.LTIToolConfigManagerImpl;

/**
 * Hands out the {@link LTIToolConfigManager}.
 */
public final class LTIToolConfigManagerFactory
{
  private static final LTIToolConfigManager INSTANCE = new LTIToolConfigManagerImpl();

  /**
   * The private constructor keeps the class static-only.
   */
  private LTIToolConfigManagerFactory()
  {
  }

  public static LTIToolConfigManager getInstance()
  {
    return INSTANCE;
  }
}
