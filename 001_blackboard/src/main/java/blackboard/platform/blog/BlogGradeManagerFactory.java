package blackboard.platform.blog;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blog.impl.BlogGradeManagerImpl;

/**
 * Hands out the shared BlogGradeManager, wrapped so that its @Transaction methods run in a
 * transaction.
 */
public class BlogGradeManagerFactory
{
  /**
   * Created once at class load. Every caller shares one BlogGradeManagerImpl behind the
   * transaction proxy.
   */
  private static final BlogGradeManager _manager = TransactionInterfaceFactory.getInstance(
      BlogGradeManager.class, new BlogGradeManagerImpl());

  private BlogGradeManagerFactory()
  {
  }

  public static BlogGradeManager getInstance()
  {
    return _manager;
  }
}
