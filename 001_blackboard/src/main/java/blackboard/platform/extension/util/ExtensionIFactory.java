package blackboard.platform.extension.util;

import blackboard.base.IFactory;
import blackboard.base.IMultiFactory;
import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Builds factories that give the extensions bound to an extension point, for interfaces whose
 * implementation is chosen by extension binding.
 */
public final class ExtensionIFactory
{
  private ExtensionIFactory()
  {
  }

  /**
   * @param type the extension interface
   * @param extensionPoint id of the extension point
   * @param cache true to look the extension up once and keep it
   * @return a factory giving the first extension of the point
   * @throws IllegalStateException from getInstance when the point has no extension
   */
  public static <T> IFactory<T> getFactory(final Class<T> type, final String extensionPoint, final boolean cache)
  {
    return new IFactory<T>()
    {
      // Set only when cache is true; otherwise every call asks the registry again.
      private volatile T _cached;

      @Override
      public T getInstance()
      {
        // Two threads may both look up before either caches; for non-singleton extensions they can
        // get different instances.
        T result = _cached;
        if (result == null)
        {
          // Unproxied instances, in binding order: built-in ones first.
          Collection<Object> all = ExtensionRegistryFactory.getInstance().getExtensions(extensionPoint);
          Iterator<Object> it = all.iterator();
          if (!it.hasNext())
          {
            throw new IllegalStateException("No extension bound to " + extensionPoint);
          }
          // Only the first extension is used. type.cast throws ClassCastException when it is not
          // of the type.
          result = type.cast(it.next());
          if (cache)
          {
            _cached = result;
          }
        }
        return result;
      }
    };
  }

  /**
   * @param type the extension interface
   * @param extensionPoint id of the extension point
   * @param cache true to look the extensions up once and keep them
   * @return a factory giving all extensions of the point
   */
  public static <T> IMultiFactory<T> getMultiFactory(final Class<T> type, final String extensionPoint,
                                                     final boolean cache)
  {
    return new IMultiFactory<T>()
    {
      private volatile Collection<T> _cached;

      @Override
      public Collection<T> getInstances()
      {
        Collection<T> result = _cached;
        if (result == null)
        {
          Collection<Object> all = ExtensionRegistryFactory.getInstance().getExtensions(extensionPoint);
          // Unlike getFactory, a point with no extensions gives an empty collection, not an
          // exception.
          Collection<T> typed = new ArrayList<>(all.size());
          for (Object o : all)
          {
            typed.add(type.cast(o));
          }
          // Read-only, as a cached collection is handed to every caller.
          result = Collections.unmodifiableCollection(typed);
          if (cache)
          {
            _cached = result;
          }
        }
        return result;
      }
    };
  }

  /**
   * Like {@link #getFactory(Class, String, boolean)}, with the extension wrapped so that its
   * @Transaction methods run in a transaction.
   */
  public static <T> IFactory<T> getTransactionFactory(final Class<T> type, final String extensionPoint,
                                                      final boolean cache)
  {
    // The inner factory never caches; this one decides, so with cache false each call wraps a
    // fresh lookup.
    final IFactory<T> plain = getFactory(type, extensionPoint, false);
    return new IFactory<T>()
    {
      private volatile T _cached;

      @Override
      public T getInstance()
      {
        T result = _cached;
        if (result == null)
        {
          // Both the lookup and the wrapping are kept when cache is true.
          result = TransactionInterfaceFactory.getInstance(type, plain.getInstance());
          if (cache)
          {
            _cached = result;
          }
        }
        return result;
      }
    };
  }
}
