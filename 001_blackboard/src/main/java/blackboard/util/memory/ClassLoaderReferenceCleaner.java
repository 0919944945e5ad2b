package blackboard.util.memory;

import blackboard.platform.log.LogServiceFactory;

import java.beans.Introspector;
import java.util.ResourceBundle;

/**
 * Drops the references that JDK-wide caches keep to classes of a class loader that is being
 * discarded, so the loader and its classes can be garbage collected.
 */
public final class ClassLoaderReferenceCleaner
{
  private ClassLoaderReferenceCleaner()
  {
  }

  /**
   * Clears the resource bundle cache entries loaded through the class loader, the bean
   * introspection cache, and resets the context class loader of the current thread when it is the
   * discarded loader.
   *
   * @param loader the class loader that is about to be closed
   */
  public static void clearReferences(ClassLoader loader)
  {
    if (loader == null)
    {
      return;
    }
    try
    {
      // A failure here is logged, and the rest of the cleanup still runs.
      ResourceBundle.clearCache(loader);
    }
    catch (RuntimeException e)
    {
      LogServiceFactory.getInstance().logWarning("Could not clear the resource bundle cache of a class loader", e);
    }
    // Introspector caches BeanInfo by class; the cache has no per-loader eviction.
    Introspector.flushCaches();
    Thread current = Thread.currentThread();
    // Only the calling thread is checked; other threads keep their context loader. The parent may
    // be null, meaning the bootstrap loader.
    if (current.getContextClassLoader() == loader)
    {
      current.setContextClassLoader(loader.getParent());
    }
  }
}
