package blackboard.servlet.renderer.ngui;

/**
 * A page tag that takes its tabs renderer from a nested tag.
 */
public interface PageTabsRendererDelegate
{
  /**
   * Called by the nested tabs tag to hand its renderer to the enclosing page tag.
   */
  void setPageTabsRenderer(PageTabsRenderer pageTabsRenderer);
}
