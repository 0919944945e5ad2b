package blackboard.platform.blog;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blog.impl.BlogManagerImpl;

/**
 * Hands out the shared BlogManager, with or without transaction wrapping.
 */
public class BlogManagerFactory
{
  private static final BlogManager PLAIN = new BlogManagerImpl();

  /**
   * Wraps the same PLAIN object, so both instances share one implementation and its state.
   */
  private static final BlogManager TRANSACTIONAL = TransactionInterfaceFactory.getInstance(BlogManager.class, PLAIN);

  private BlogManagerFactory()
  {
  }

  /**
   * @return the manager whose @Transaction methods run in a transaction
   */
  public static BlogManager getInstance()
  {
    return TRANSACTIONAL;
  }

  /**
   * @return the manager without transaction wrapping, for callers already in a transaction
   */
  public static BlogManager getInstanceNoTransaction()
  {
    // Calling this outside a transaction runs each statement without transaction wrapping.
    return PLAIN;
  }
}
