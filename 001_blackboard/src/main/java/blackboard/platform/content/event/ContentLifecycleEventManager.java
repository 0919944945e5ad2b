package blackboard.platform.content.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.platform.content.event.impl.ContentLifecycleEventManagerImpl;

/**
 * Tells the content lifecycle listeners (extension point
 * blackboard.platform.contentLifecycleEventListener) about the changes of content items. The
 * content persister calls it around each save and removal.
 */
public interface ContentLifecycleEventManager
{
  /** The shared manager. */
  public static final IFactory<ContentLifecycleEventManager> Factory =
      SingletonFactory.getFactory( ContentLifecycleEventManagerImpl.class );

  /** Before an existing content item is updated. */
  void fireBeforeUpdate( Content content );

  /**
   * After a content item is saved.
   *
   * @param oldContent the item before the save, null for a new item
   * @param newContent the item as saved
   */
  void fireAfterPersist( Content oldContent, Content newContent );

  /** Before a content item is removed. */
  void fireBeforeRemove( Content content );

  /** After a content item is removed (null when the item could not be loaded first). */
  void fireAfterRemove( Content content );
}
