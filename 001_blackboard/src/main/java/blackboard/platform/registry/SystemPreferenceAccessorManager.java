package blackboard.platform.registry;

import blackboard.base.IFactory;
import blackboard.base.IMultiFactory;
import blackboard.base.SingletonFactory;

import java.util.Collection;

/**
 * Service to check whether a key is allowed to be read.
 *
 */
public class SystemPreferenceAccessorManager
{

  /**
   * One shared manager is built when the class loads, bound to the extension-backed accessor
   * factory.
   */
  public static final IFactory<SystemPreferenceAccessorManager> Factory = SingletonFactory.getFactory(new SystemPreferenceAccessorManager());

  private IMultiFactory<SystemPreferenceAccessor> _systemPreferenceAccessorFactory;

  protected SystemPreferenceAccessorManager()
  {
    this(SystemPreferenceAccessor.Factory);
  }

  /**
   * Takes the accessor factory as a parameter so another source of accessors can be supplied in
   * place of the extension registry.
   */
  protected SystemPreferenceAccessorManager (IMultiFactory<SystemPreferenceAccessor> systemPreferenceAccessorFactory)
  {
    _systemPreferenceAccessorFactory = systemPreferenceAccessorFactory;
  }

  /**
   * Determines whether the requested key is allowed to be read.
   * @param requestedKey
   * @return whether the requested key can be read.
   */
  public boolean canReadKey(String requestedKey)
  {
    Collection<SystemPreferenceAccessor> systemPreferenceAccessors = _systemPreferenceAccessorFactory.getInstances();
    // A key is readable as soon as any one accessor allows it; with no accessors registered,
    // anyMatch on an empty stream yields false and every key is refused.
    return systemPreferenceAccessors.stream().anyMatch(pa -> pa.canRead(requestedKey));
  }

}
