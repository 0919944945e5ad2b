package blackboard.platform.content.event;

import blackboard.data.content.Content;

/**
 * This is a base implementation of the {@link ContentLifecycleEventListener} with empty
 * methods for each possible event.  subclasses will override whichever method matches their listening needs.
 */
public abstract class AbstractContentLifecycleEventListener implements ContentLifecycleEventListener
{
  /**
   * Every hook is an empty no-op, so a subclass overrides only the events it cares about and
   * inherits silent behaviour for the rest.
   */
  @Override
  public void beforeUpdate(Content content) throws Exception
  {
    // no-op
  }

  @Override
  public void afterPersist(Content oldContent, Content newContent) throws Exception
  {
    // no-op
  }

  @Override
  public void beforeRemove(Content content) throws Exception
  {
    // no-op
  }

  @Override
  public void afterRemove(Content content) throws Exception
  {
    // no-op
  }

}
