package blackboard.platform.registry;

import blackboard.base.IMultiFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Provides logic to determine whether a key in the system preferences is restricted.
 *
 */
@PublicAPI(visibility = Visibility.Private)
public interface SystemPreferenceAccessor
{
  String EXTENSION_POINT = "blackboard.platform.systemPreferenceAccessor";
  /**
   * Every extension registered under EXTENSION_POINT is returned by this factory, so a key's
   * access is decided by all of them together rather than by one implementation.
   */
  IMultiFactory<SystemPreferenceAccessor> Factory = ExtensionIFactory.getMultiFactory(SystemPreferenceAccessor.class, EXTENSION_POINT,true);

  /**
   * Determines if the key is readable by frontend requests.
   *
   * @param key
   * @return whether the key can be read
   */
  boolean canRead(String key);

  /**
   * Determines if the key can be written to, given the incoming value.
   *
   * @param key
   * @param value
   * @return whether the key can be written to and whether the new value is valid
   */
  boolean canWrite(String key, String value);

}
