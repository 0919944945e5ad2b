package blackboard.servlet.renderinghook;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.log.LogServiceFactory;

/**
 * Collects the markup that the plug-ins' rendering hooks add at one place of a page.
 */
public final class RenderingHookUtil
{
  /** Id of the extension point of the rendering hooks. */
  public static final String EXTENSION_POINT = "blackboard.platform.renderingHook";

  /**
   * The factory is looked up once, when the class loads; its instances are fetched again on every
   * getContent call.
   */
  private static final IMultiFactory<RenderingHook> HOOKS =
      ExtensionIFactory.getMultiFactory(RenderingHook.class, EXTENSION_POINT, true);

  private RenderingHookUtil()
  {
  }

  /**
   * @return the markup of every hook registered for the place, joined in registration order; empty
   *         when there is none. A failing hook is logged and left out.
   */
  public static String getContent(RenderingHookKey key)
  {
    StringBuilder sb = new StringBuilder();
    for (RenderingHook hook : HOOKS.getInstances())
    {
      try
      {
        // Comparing from the key side means a hook whose getKey returns null simply does not
        // match.
        if (key.getKey().equals(hook.getKey()))
        {
          String content = hook.getContent();
          if (content != null)
          {
            sb.append(content);
          }
        }
      }
      catch (RuntimeException e)
      {
        // Catching per hook keeps one failing plug-in from removing the others' markup. Content
        // already appended stays; anything other than a RuntimeException still propagates.
        LogServiceFactory.getInstance().logError("Rendering hook " + hook.getClass().getName() + " failed", e);
      }
    }
    return sb.toString();
  }
}
