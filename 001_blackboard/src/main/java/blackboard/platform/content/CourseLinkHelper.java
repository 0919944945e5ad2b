package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.LinkDbLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows a course link (a content item that points at another item of the course) to the item it
 * finally leads to; links to links are followed until an item that is not a link.
 */
public class CourseLinkHelper
{
  private final Content _link;

  /**
   * @param link the course link content item
   */
  public CourseLinkHelper(Content link)
  {
    _link = link;
  }

  /**
   * @return the content item the link leads to (through any further links), or null when the link
   *         points at something that is not a content item (a tool, an assessment...)
   * @throws PersistenceException when a link or an item cannot be loaded, or the links form a loop
   */
  public Content getFinalTargetContentItem() throws PersistenceException
  {
    // Ids of links already followed; meeting one a second time means the links loop.
    Set<Id> seen = new HashSet<Id>();
    Content current = _link;
    while (current != null && current.getRenderType() == Content.RenderType.LINK)
    {
      if (!seen.add(current.getId()))
      {
        throw new PersistenceException("Course links form a loop at " + current.getId().toExternalString());
      }
      Link link;
      try
      {
        link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(current.getId(), Link.ReferrerType.CONTENT);
      }
      catch (KeyNotFoundException e)
      {
        // A link item with no stored link leads nowhere, so the result is null rather than an
        // error.
        return null;
      }
      // Targets other than content items end the walk with null.
      if (link == null || !Link.ReferredToType.CONTENT.equals(link.getReferredToType()))
      {
        return null;
      }
      current = ContentDbLoader.Default.getInstance().loadById(link.getReferredToId());
    }
    // Equal only when the loop never ran: the starting item is not a link, so there is no target.
    return current == _link ? null : current;
  }
}
