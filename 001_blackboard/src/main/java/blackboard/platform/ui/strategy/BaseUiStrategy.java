package blackboard.platform.ui.strategy;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Base of the UI strategies: the page runs in the context of the current request; starting and
 * ending a page need nothing more unless a strategy says so.
 */
public abstract class BaseUiStrategy implements UiStrategy
{
  /**
   * @return the context of the current request (course, user)
   */
  protected Context getContext()
  {
    // Looked up on every call, so the strategy follows the current request rather than the one it
    // was first used in.
    return ContextManagerFactory.getInstance().getContext();
  }

  @Override
  public void startPage()
  {
    // Nothing to prepare: the strategies read everything from the request's context.
  }

  @Override
  public void endPage()
  {
    // Nothing to release.
  }
}
