/*
 * Creates one static factory for the content file location extension when the class loads, and
 * returns its bound instance on request.
 */
package blackboard.platform.rest.content;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Hands out the bound ContentFileLocationExtension.
 */
public final class ContentFileLocationExtensionFactory
{
  private static final IFactory<ContentFileLocationExtension> FACTORY =
      ExtensionIFactory.getFactory( ContentFileLocationExtension.class, ContentFileLocationExtension.EXTENSION_POINT, true );

  private ContentFileLocationExtensionFactory()
  {
  }

  /**
   * @throws IllegalStateException when no extension is bound
   */
  public static ContentFileLocationExtension getInstance()
  {
    // Each call asks the shared factory again, so callers should not cache the result without
    // reason.
    return FACTORY.getInstance();
  }
}
