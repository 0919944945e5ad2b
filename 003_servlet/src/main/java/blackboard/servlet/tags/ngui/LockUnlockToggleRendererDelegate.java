/*
 * Lets a tag receive the renderer for a lock and unlock toggle.
 */
package blackboard.servlet.tags.ngui;

import blackboard.servlet.renderer.ngui.LockUnlockToggleRenderer;

public interface LockUnlockToggleRendererDelegate
{
  public void setLockUnlockToggleRenderer(LockUnlockToggleRenderer lockUnlockToggleRenderer);

}
