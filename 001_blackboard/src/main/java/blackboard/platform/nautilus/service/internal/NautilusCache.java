package blackboard.platform.nautilus.service.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the notifications shown to each user, by user id, so that the notification views do not
 * read the store on every request. Entries are dropped whenever the notifications of the user or
 * of a course of the user change.
 */
public final class NautilusCache
{
  /**
   * Created once when the class loads, so every caller shares this one cache.
   */
  private static final NautilusCache INSTANCE = new NautilusCache();

  /**
   * ConcurrentHashMap lets request threads read and clear entries at the same time. It rejects
   * null keys and values, so a null user id throws.
   */
  private final Map<Id, List<ExtendedNotificationItem>> _itemsByUser = new ConcurrentHashMap<>();

  private NautilusCache()
  {
  }

  public static NautilusCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return the cached notifications of the user, or null when none are cached
   */
  public List<ExtendedNotificationItem> get(Id userId)
  {
    List<ExtendedNotificationItem> items = _itemsByUser.get(userId);
    // Callers get a read-only view, so they cannot change the cached list.
    return items == null ? null : Collections.unmodifiableList(items);
  }

  /**
   * Caches the notifications shown to the user.
   */
  public void put(Id userId, List<ExtendedNotificationItem> items)
  {
    // Stores a copy, so later changes to the caller's list do not reach the cache. Null items
    // throw here.
    _itemsByUser.put(userId, new ArrayList<>(items));
  }

  /**
   * Drops the cached notifications of the user.
   */
  public void clearCache(Id userId)
  {
    _itemsByUser.remove(userId);
  }

  /**
   * Drops the cached notifications of every user who has a cached notification of the course.
   */
  public void clearCacheByCourseId(Id courseId)
  {
    // Drops only users whose cached list holds an item of that course.
    _itemsByUser.entrySet().removeIf(e -> e.getValue().stream().anyMatch(i -> courseId.equals(i.getCourseId())));
  }

  /**
   * Drops the cached notifications of the recipient's user, since one of them is gone.
   */
  public void removeRecipient(NotificationItemRecipient recipient)
  {
    // Drops the user's whole cached list, not only the recipient's item.
    clearCache(recipient.getUserId());
  }
}
