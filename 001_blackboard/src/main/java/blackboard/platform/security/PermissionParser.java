package blackboard.platform.security;

import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds permission objects from the way plug-in manifests and {@link PluginPermission} name them:
 * a type (a short name such as "attribute", "persist", "runtime", or the class name of a
 * {@link Permission}), a name and actions.
 */
public final class PermissionParser
{
  /** Permission classes by the short type names of plug-in manifests. */
  private static final Map<String, String> TYPES = new HashMap<String, String>();

  /**
   * Keys are lower case because lookups lower-case the trimmed type.
   */
  static
  {
    TYPES.put("attribute", "blackboard.data.AttributePermission");
    TYPES.put("persist", "blackboard.persist.PersistPermission");
    TYPES.put("runtime", "java.lang.RuntimePermission");
    TYPES.put("socket", "java.net.SocketPermission");
    TYPES.put("file", "java.io.FilePermission");
    TYPES.put("property", "java.util.PropertyPermission");
    TYPES.put("reflect", "java.lang.reflect.ReflectPermission");
    TYPES.put("security", "java.security.SecurityPermission");
  }

  private PermissionParser()
  {
  }

  /**
   * @param type short type name or class name of the permission
   * @param name name of the permission
   * @param actions actions of the permission; null or empty for none
   * @return the permission, or null when the type names no permission class that can be built
   *         from a name (and actions)
   */
  public static Permission buildPermissionObject(String type, String name, String actions)
  {
    if (null == type || null == name)
    {
      return null;
    }
    // Short names match after trimming and ignoring case, so "FILE " finds java.io.FilePermission;
    // any other type is taken as a class name.
    String className = TYPES.get(type.trim().toLowerCase());
    if (null == className)
    {
      className = type.trim();
    }
    try
    {
      // Loading the class runs its static initializer; a class that is not a Permission is then
      // rejected.
      Class<?> cls = Class.forName(className);
      if (!Permission.class.isAssignableFrom(cls))
      {
        return null;
      }
      // Actions made only of blanks count as none.
      boolean hasActions = null != actions && actions.trim().length() > 0;
      if (hasActions)
      {
        // With actions, the (name, actions) constructor is preferred; a class without one falls
        // back to the name-only constructor, and the actions are dropped.
        Constructor<?> withActions = findConstructor(cls, String.class, String.class);
        if (null != withActions)
        {
          return (Permission) withActions.newInstance(name, actions.trim());
        }
      }
      Constructor<?> nameOnly = findConstructor(cls, String.class);
      if (null != nameOnly)
      {
        return (Permission) nameOnly.newInstance(name);
      }
      // A class with only a (name, actions) constructor gets an empty action string when none is
      // given.
      Constructor<?> withActions = findConstructor(cls, String.class, String.class);
      if (null != withActions)
      {
        return (Permission) withActions.newInstance(name, hasActions ? actions.trim() : "");
      }
    }
    catch (ClassNotFoundException e)
    {
      // Unknown types and failing constructors are logged and give null instead of an exception.
      LogServiceFactory.getInstance().logWarning("Unknown permission type: " + type);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      LogServiceFactory.getInstance().logWarning("Cannot build permission " + type + " " + name + " " + actions, e);
    }
    return null;
  }

  private static Constructor<?> findConstructor(Class<?> cls, Class<?>... params)
  {
    try
    {
      // Only public constructors are found.
      return cls.getConstructor(params);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }
}
