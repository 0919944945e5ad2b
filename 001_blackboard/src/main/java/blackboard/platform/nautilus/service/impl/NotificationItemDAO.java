package blackboard.platform.nautilus.service.impl;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored notifications (table notification_item) and their recipients
 * (notification_item_recipient): the checks and purges that the batch helper and the clean-up
 * operation use.
 */
public class NotificationItemDAO
{
  /**
   * Deletes every notification of the course with its recipients, as when a closed course is
   * cleaned up.
   *
   * @return the number of notifications deleted
   */
  public int deleteByCourseId(Id courseId)
  {
    // Recipients go first, because their subquery finds the course's items, which would already be
    // gone if the items were deleted first.
    JdbcQueryHelper recipients = new JdbcQueryHelper(
        "DELETE FROM notification_item_recipient WHERE notification_item_pk1 IN "
        + "(SELECT pk1 FROM notification_item WHERE crsmain_pk1 = ?)");
    recipients.setId(1, courseId);
    recipients.executeUpdate();
    JdbcQueryHelper items = new JdbcQueryHelper("DELETE FROM notification_item WHERE crsmain_pk1 = ?");
    items.setId(1, courseId);
    // Only deleted item rows are counted, not the recipient rows.
    return items.executeUpdate();
  }

  /**
   * Tells whether the folders above the notification's content item are all available, so that
   * the recipient can reach the item. Answers are kept in the given map (by folder id, then user
   * id) so that a batch looks each folder up once.
   *
   * @param item the notification
   * @param recipientId the user the notification would go to
   * @param existingAncestors answers found so far in the batch
   * @return true when the item has no content, or every folder above it is available
   */
  public static boolean areAncestorsAvailable(NotificationItem item, Id recipientId,
                                              Map<Id, HashMap<Id, Boolean>> existingAncestors)
      throws PersistenceException
  {
    Id parentId = item.getParentContentId();
    // Without a parent id, the content item itself is loaded to find its parent. A removed item
    // leaves no folders to check.
    if (!Id.isValid(parentId) && Id.isValid(item.getCourseContentId()))
    {
      Content content = loadContent(item.getCourseContentId());
      parentId = (content == null) ? null : content.getParentId();
    }
    while (Id.isValid(parentId))
    {
      // Answers are cached per folder and user. For example, one user getting 10 notifications in
      // the same folder loads it once, and the other 9 reuse the answer.
      HashMap<Id, Boolean> byUser = existingAncestors.computeIfAbsent(parentId, k -> new HashMap<>());
      Boolean known = byUser.get(recipientId);
      Content folder = null;
      if (known == null)
      {
        folder = loadContent(parentId);
        // A folder that no longer exists counts as available.
        known = (folder == null) || folder.getIsAvailable();
        byUser.put(recipientId, known);
      }
      if (!known)
      {
        return false;
      }
      // A cached true answer still needs the folder loaded to find its parent.
      if (folder == null)
      {
        folder = loadContent(parentId);
      }
      // A missing folder ends the walk.
      parentId = (folder == null) ? null : folder.getParentId();
    }
    return true;
  }

  private static Content loadContent(Id contentId) throws PersistenceException
  {
    try
    {
      return ContentDbLoader.Default.getInstance().loadById(contentId);
    }
    catch (KeyNotFoundException e)
    {
      // a removed folder hides nothing any more
      return null;
    }
  }
}
