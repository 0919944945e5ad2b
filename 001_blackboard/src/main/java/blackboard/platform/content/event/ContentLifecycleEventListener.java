package blackboard.platform.content.event;

import blackboard.data.content.Content;

/**
 * Listens to the life cycle of course content items: called before a content item is updated,
 * after it is saved, and before and after it is removed. {@link AbstractContentLifecycleEventListener}
 * gives empty hooks to extend.
 */
public interface ContentLifecycleEventListener
{
  /**
   * Called before an existing content item is updated.
   */
  void beforeUpdate( Content content ) throws Exception;

  /**
   * Called after a content item is saved.
   *
   * @param oldContent the item as it was before the save (null for a new item)
   * @param newContent the item as saved
   */
  void afterPersist( Content oldContent, Content newContent ) throws Exception;

  /**
   * Called before a content item is removed.
   */
  void beforeRemove( Content content ) throws Exception;

  /**
   * Called after a content item is removed.
   */
  void afterRemove( Content content ) throws Exception;
}
