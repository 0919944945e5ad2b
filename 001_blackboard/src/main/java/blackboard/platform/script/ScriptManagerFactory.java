package blackboard.platform.script;

import blackboard.platform.script.impl.ScriptManagerImpl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class ScriptManagerFactory
{
  /**
   * Memoized so the first call builds one ScriptManagerImpl and every later call, from any thread,
   * gets that same instance.
   */
  private static final Supplier<ScriptManager> CACHE_SUPPLIER =
      Suppliers.memoize(() -> new ScriptManagerImpl());

  /**
   * Gets the static instance of the {@link ScriptManager}
   *
   * @return The instance
   */
  public static ScriptManager getInstance()
  {
    return CACHE_SUPPLIER.get();
  }
}
