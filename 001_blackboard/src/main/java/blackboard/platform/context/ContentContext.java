package blackboard.platform.context;

import blackboard.data.content.Content;
import blackboard.persist.Id;

/**
 * The content item a context is about.
 */
public interface ContentContext
{
  /** @return the id of the content item, or {@link Id#UNSET_ID} */
  Id getContentId();

  /** @return the content item, or null when the context has none */
  Content getContent();

  /** @return the content item when it is available to the context's user, otherwise null */
  Content getAvailableContent();
}
