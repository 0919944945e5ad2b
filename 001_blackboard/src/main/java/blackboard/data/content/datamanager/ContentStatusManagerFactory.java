/*
 * Builds one ContentStatusManager when the class loads and returns that same object from
 * getInstance. Its single method passes each lookup straight to the default ContentStatusDbLoader.
 * The private constructor keeps the class from being instantiated.
 */
package blackboard.data.content.datamanager;

import blackboard.data.content.ContentStatus;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentStatusDbLoader;

/**
 * Hands out the one ContentStatusManager, which reads through the content status loader.
 */
public final class ContentStatusManagerFactory
{
  private static final ContentStatusManager INSTANCE = new ContentStatusManager()
  {
    @Override
    public ContentStatus loadByContentIdAndUserId( Id contentId, Id userId ) throws PersistenceException
    {
      // The loader is fetched on every call rather than kept in a field, so the manager holds no
      // state of its own.
      return ContentStatusDbLoader.Default.getInstance().loadByContentIdAndUserId( contentId, userId );
    }
  };

  private ContentStatusManagerFactory()
  {
  }

  public static ContentStatusManager getInstance()
  {
    return INSTANCE;
  }
}
