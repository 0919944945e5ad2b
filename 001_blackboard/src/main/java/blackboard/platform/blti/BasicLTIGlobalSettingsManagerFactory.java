/*
 * Holds one BasicLTIGlobalSettingsManagerImpl, built once when the class initializes, and returns
 * that shared object from every getInstance call.
 */
package blackboard.platform.blti;

import blackboard.platform.blti.impl.BasicLTIGlobalSettingsManagerImpl;

/**
 * Hands out the {@link BasicLTIGlobalSettingsManager}.
 */
public final class BasicLTIGlobalSettingsManagerFactory
{
  private static final BasicLTIGlobalSettingsManager INSTANCE = new BasicLTIGlobalSettingsManagerImpl();

  /**
   * The private constructor keeps the class static-only.
   */
  private BasicLTIGlobalSettingsManagerFactory()
  {
  }

  public static BasicLTIGlobalSettingsManager getInstance()
  {
    return INSTANCE;
  }
}
