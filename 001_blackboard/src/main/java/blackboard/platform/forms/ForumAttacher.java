package blackboard.platform.forms;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.rest.content.ContentDetailOwner;
import blackboard.platform.rest.content.ContentHandlerException;

import java.util.Collection;

/**
 * Extension (point blackboard.platform.forumAttacher) that attaches discussion forums to items
 * (content items, through a link of the referrer type) and keeps the forum in step with the item's
 * availability and groups.
 */
public interface ForumAttacher
{
  /**
   * Must equal the id under which implementations are registered, or Factory finds none.
   */
  String EXTENSION_POINT = "blackboard.platform.forumAttacher";

  /** Attaches the forum the owner names to the item. */
  void attachForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws ContentHandlerException, PersistenceException, ValidationException;

  /** Detaches the attached forum from the item. */
  void dettachForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws ContentHandlerException, PersistenceException, ValidationException;

  /** Brings the attached forum in step with the item's availability and groups. */
  void updateForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws ContentHandlerException, PersistenceException, ValidationException;

  /** Removes the forum attached to the item (when the item goes). */
  void removeForum( Id referrerId, Link.ReferrerType referrerType )
      throws ContentHandlerException, PersistenceException, ValidationException;

  /** Hands out the bound extension. */
  final class Factory
  {
    /**
     * Holds static lookups only and cannot be instantiated.
     */
    private Factory()
    {
    }

    /** @return the first bound extension, or null when none is bound */
    public static ForumAttacher getInstance()
    {
      // When several extensions are bound, only the first in the registry's order is used.
      Collection<ForumAttacher> all = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
      // Callers must handle null, which means no extension is bound.
      return all.isEmpty() ? null : all.iterator().next();
    }
  }
}
