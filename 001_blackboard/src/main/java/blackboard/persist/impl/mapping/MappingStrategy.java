package blackboard.persist.impl.mapping;

/**
 * Builds the mappings of a map: adds them to the given map and returns it.
 *
 * @param <T> the kind of map
 */
public interface MappingStrategy<T>
{
  /**
   * Returns the map it was given, with the mappings added, so calls can be chained.
   */
  T buildMapping( T map );
}
