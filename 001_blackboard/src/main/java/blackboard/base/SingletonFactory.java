package blackboard.base;

import blackboard.db.TransactionInterfaceFactory;

import java.lang.reflect.Constructor;

/**
 * Makes {@link IFactory}s that always hand out one shared instance. Not to be confused with
 * blackboard.util.singleton.SingletonFactory, which makes cluster-wide locks.
 */
public final class SingletonFactory
{
  /**
   * The class only holds static factory methods and is never instantiated.
   */
  private SingletonFactory()
  {
  }

  /**
   * @return a factory that always returns the given instance
   */
  public static <T> IFactory<T> getFactory(final T instance)
  {
    return new IFactory<T>()
    {
      @Override
      public T getInstance()
      {
        return instance;
      }
    };
  }

  /**
   * @param implClass class with a no-argument constructor (which may be non-public)
   * @return a factory that creates one instance of the class on first use and then always returns
   *         it
   */
  public static <T> IFactory<T> getFactory(final Class<? extends T> implClass)
  {
    return new LazyFactory<T>()
    {
      @Override
      protected T create()
      {
        try
        {
          Constructor<? extends T> constructor = implClass.getDeclaredConstructor();
          // This lets a private no-argument constructor be used, so a class can keep its
          // constructor hidden and still be created here.
          constructor.setAccessible(true);
          return constructor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
          // A missing or failing constructor surfaces on the first getInstance call, not when the
          // factory is made.
          throw new IllegalStateException("Cannot create singleton instance of " + implClass.getName(), e);
        }
      }
    };
  }

  /**
   * @param iface the interface callers use
   * @param impl the implementation
   * @return a factory that returns one transactional proxy of the implementation (see
   *         {@link TransactionInterfaceFactory}), made on first use
   */
  public static <T> IFactory<T> getTransactionWrappedFactory(final Class<T> iface, final T impl)
  {
    return new LazyFactory<T>()
    {
      @Override
      protected T create()
      {
        return TransactionInterfaceFactory.getInstance(iface, impl);
      }
    };
  }

  /**
   * Creates its instance once, on the first call, thread-safely.
   */
  private abstract static class LazyFactory<T> implements IFactory<T>
  {
    private volatile T _instance;

    protected abstract T create();

    @Override
    public T getInstance()
    {
      T result = _instance;
      if (result == null)
      {
        // The instance is locked and checked twice; the volatile field lets threads that skip the
        // lock see a fully built instance.
        synchronized (this)
        {
          result = _instance;
          if (result == null)
          {
            // If create throws, _instance stays null and the next call tries again.
            result = create();
            _instance = result;
          }
        }
      }
      return result;
    }
  }
}
