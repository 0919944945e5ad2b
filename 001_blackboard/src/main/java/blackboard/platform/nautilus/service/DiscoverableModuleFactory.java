package blackboard.platform.nautilus.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the discoverable modules (the tools that raise notifications), bound as extensions of
 * {@value #EXTENSION_POINT}.
 */
public interface DiscoverableModuleFactory
{
  String EXTENSION_POINT = "blackboard.platform.discoverableModule";

  /**
   * Static access to the bound modules.
   */
  final class Default
  {
    private Default()
    {
    }

    /**
     * @return the bound modules, in binding order
     */
    public static Collection<DiscoverableModule> getModules()
    {
      // Reads the registry on every call; nothing is cached.
      Collection<DiscoverableModule> modules = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
      // The copy means a caller can change the returned list without changing the registry's
      // collection.
      return new ArrayList<>(modules);
    }

    /**
     * @return the bound modules by their source type
     */
    public static Map<String, DiscoverableModule> getModulesMap()
    {
      Map<String, DiscoverableModule> map = new LinkedHashMap<>();
      for (DiscoverableModule module : getModules())
      {
        // When two modules share a source type, the later one replaces the earlier. LinkedHashMap
        // keeps the key at its first insertion position.
        map.put(module.getSourceInfo().getType(), module);
      }
      return map;
    }

    /**
     * @return source type -> localized module name, from each module's bundle
     */
    public static Map<String, String> getDiscoverableModuleSourceTypeLocalizedModuleNameMap()
    {
      Map<String, String> map = new LinkedHashMap<>();
      for (DiscoverableModule module : getModules())
      {
        // The bundle is read anew for each module on every call, and each name goes under the
        // module's source type.
        String name = BundleManagerFactory.getInstance().getBundle(module.getResourceBundleForNautilusMessages())
                                          .getString(module.getSourceInfo().getNameKey());
        map.put(module.getSourceInfo().getType(), name);
      }
      return map;
    }

    /**
     * @return source type -> event type -> localized e-mail digest message
     */
    public static Map<String, Map<String, SimpleMessage>> getDiscoverableModuleDigestMessageMap()
    {
      Map<String, Map<String, SimpleMessage>> map = new LinkedHashMap<>();
      for (DiscoverableModule module : getModules())
      {
        // Each module's digest map is stored as returned, not copied. As in getModulesMap, a later
        // module with the same source type replaces an earlier one.
        map.put(module.getSourceInfo().getType(), module.getAllDigestMessageMap());
      }
      return map;
    }
  }
}
