package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;

/**
 * A page tag that takes its action bar renderer from a nested tag.
 */
public interface ActionControlBarRendererDelegate
{
  /**
   * Lets a nested tag hand its renderer to the enclosing page tag, which draws the bar.
   */
  void setActionControlBarRenderer(ActionControlBarRenderer actionControlBarRenderer);
}
