package blackboard.servlet.renderinghook;

/**
 * Markup that a plug-in adds at one place of the platform's pages. Hooks are extensions of the point
 * {@link RenderingHookUtil#EXTENSION_POINT}.
 */
public interface RenderingHook
{
  /**
   * @return the place the hook renders at (a {@link RenderingHookKey#getKey()})
   */
  String getKey();

  /**
   * @return the markup for the current request, or null for none
   */
  String getContent();
}
