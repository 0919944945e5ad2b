/*
 * Keeps one TinyMceServiceImpl, created at class initialization and returned by every getInstance
 * call; the private constructor prevents instances of the factory.
 */
package blackboard.platform.tinymce;

import blackboard.platform.tinymce.impl.TinyMceServiceImpl;

/**
 * Hands out the {@link TinyMceService}.
 */
public final class TinyMceServiceFactory
{
  private static final TinyMceService INSTANCE = new TinyMceServiceImpl();

  private TinyMceServiceFactory()
  {
  }

  public static TinyMceService getInstance()
  {
    return INSTANCE;
  }
}
