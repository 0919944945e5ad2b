/*
 * Builds ToolSettingsManagerImpl on the first call and returns that same object on every later
 * call. Double-checked locking on the class object keeps concurrent first calls from building two.
 */
package blackboard.persist.navigation;

import blackboard.persist.navigation.impl.ToolSettingsManagerImpl;

/**
 * Hands out the one {@link ToolSettingsManager}.
 */
public final class ToolSettingsManagerFactory
{
  /**
   * volatile ensures that a thread which reads a non-null value also sees a fully constructed
   * manager.
   */
  private static volatile ToolSettingsManager _instance;

  private ToolSettingsManagerFactory()
  {
  }

  public static ToolSettingsManager getInstance()
  {
    ToolSettingsManager result = _instance;
    if (result == null)
    {
      synchronized (ToolSettingsManagerFactory.class)
      {
        // This read is repeated under the lock because another thread may have created the
        // instance while this one waited.
        result = _instance;
        if (result == null)
        {
          result = new ToolSettingsManagerImpl();
          _instance = result;
        }
      }
    }
    return result;
  }
}
