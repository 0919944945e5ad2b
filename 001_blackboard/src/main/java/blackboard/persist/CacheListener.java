package blackboard.persist;

/**
 * Listens for refresh signals on cache tokens. The BbPersistenceManager tracks the tokens of each
 * registered listener and calls {@link #refresh(String)} when one of them changes.
 */
public interface CacheListener
{
  /**
   * @return the unique name the listener is registered under
   */
  String getName();

  /**
   * @return the cache tokens this listener observes
   */
  String[] getTokens();

  /**
   * Called when the given token was signalled.
   */
  void refresh( String token ) throws PersistenceException;
}
