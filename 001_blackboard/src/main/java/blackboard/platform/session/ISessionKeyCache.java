package blackboard.platform.session;

/**
 * A cache whose entries belong to sessions. It is registered with the {@link SessionKeyManager},
 * which flushes a session's entries from every such cache when the session ends.
 */
public interface ISessionKeyCache
{
  /**
   * Removes every entry of the given session.
   */
  void flushAll(BbSession session);

  /**
   * @return the name the cache was created with
   */
  String getCacheName0();
}
