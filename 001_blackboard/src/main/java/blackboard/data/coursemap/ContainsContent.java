package blackboard.data.coursemap;

import blackboard.data.content.Content;

/**
 * A course map item that shows a content item.
 */
public interface ContainsContent
{
  /**
   * @return the content the item shows
   */
  Content getContent();
}
