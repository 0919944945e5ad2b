/*
 * Every caller gets the same ContentUserManagerImpl, created once when this class is initialized;
 * that implementation keeps no per-instance fields.
 */
package blackboard.platform.content;

import blackboard.platform.content.impl.ContentUserManagerImpl;

/**
 * Hands out the {@link ContentUserManager}.
 */
public final class ContentUserManagerFactory
{
  private static final ContentUserManager INSTANCE = new ContentUserManagerImpl();

  private ContentUserManagerFactory()
  {
  }

  public static ContentUserManager getInstance()
  {
    return INSTANCE;
  }
}
