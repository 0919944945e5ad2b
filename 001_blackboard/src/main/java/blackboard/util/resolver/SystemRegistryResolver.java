package blackboard.util.resolver;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Resolves "registry" tokens to system registry values: <code>@X@registry.key@X@</code> gives
 * the value stored under "key".
 */
public class SystemRegistryResolver implements ResolverComponent
{
  /**
   * Both keys give the same registry values.
   */
  private static final String[] DEFAULT_KEYS = { "registry", "systemregistry" };

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (method == null || method.isEmpty())
    {
      return null;
    }
    // The whole method part is the registry key, with null passed as the default.
    return SystemRegistryUtil.getString(method, null);
  }
}
