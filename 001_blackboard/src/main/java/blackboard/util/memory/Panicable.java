package blackboard.util.memory;

/**
 * Something that can free memory when {@link PanicRoom} finds the heap running low.
 */
public interface Panicable
{
  /**
   * Releases what can be rebuilt later (caches and the like).
   */
  void cleanupOnLowMemory();
}
