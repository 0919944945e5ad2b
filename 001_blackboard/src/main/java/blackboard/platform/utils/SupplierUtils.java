package blackboard.platform.utils;

import blackboard.data.Identifiable;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

/**
 * Utility for using Suppliers from com.google.common.base.Suppliers
 *
 */
public class SupplierUtils {

  /**
   * This is a static utility class, so instances are not allowed.
   */
  private SupplierUtils(){}

  @SuppressWarnings("RedundantCast")
  public static <T extends Identifiable> Supplier<T> memoizeUntilPersistEventEmitted(Supplier<T> supplier){
    // wrap supplier<T> in a memoized supplier
    Supplier<Supplier<T>> memoize = () ->Suppliers.memoize(() -> supplier.get());

    // The returned supplier keeps unsynchronized mutable state (g, ret, isHookOn), so concurrent
    // callers may see a stale g or register the hook twice.
    return new Supplier<T>() {
      // g holds a memoized supplier
      Supplier<T> g = memoize.get();
      T ret = null;
      boolean isHookOn = false;

      @Override
      public T get() {
        try {
          ret = g.get();
        }
        catch (Exception e) {
          // Replacing g means a failed load is retried on the next call instead of being cached.
          // The exception is still rethrown to this caller.
          LogServiceFactory.getInstance().logInfo("Exception from specified supplier",e);
          // if the supplier was somehow bad and threw an exception,
          // reset the supplier to one that would get called on the next invoke.
          g = memoize.get();
          throw e;
        }
        // ret is not null and PersistEvent hook is off,
        if (ret != null && !isHookOn) {
          // turn hook on.
          isHookOn = true;
          // The hook is registered only once, for the first non-null value. It keeps matching
          // against the current ret, and any persist event on an entity with the same id swaps in
          // a fresh memoized supplier, forcing a reload on the next get.
          EventBus.on(new PersistEvent(ret.getDataType()), ev -> {
            if (ev.getPayload().getId().equals(ret.getId())) {
              g = memoize.get();
            }
          });
        }
        // A null result never turns the hook on, so nulls are memoized until some later call
        // returns a value.
        return ret;
      }
    };
  }
}
