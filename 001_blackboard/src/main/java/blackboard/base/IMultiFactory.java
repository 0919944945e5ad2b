package blackboard.base;

import java.util.Collection;

/**
 * Supplies all instances of a type, e.g. every implementation registered for an extension point.
 */
public interface IMultiFactory<T>
{
  /**
   * @return the instances; empty when there are none
   */
  Collection<T> getInstances();
}
