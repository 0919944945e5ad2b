package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Cache of the grade center grid data rendered as JSON, per course and view. Anything that changes
 * how books render (a score provider, for example) flushes it.
 */
public class BookDataToJSONCache
{
  /**
   * Hands out the shared cache.
   */
  public static final class Factory
  {
    private static final BookDataToJSONCache INSTANCE = new BookDataToJSONCache();

    private Factory()
    {
    }

    public static BookDataToJSONCache getInstance()
    {
      return INSTANCE;
    }
  }

  /**
   * Holds at most 500 renderings; an entry not read or written for 30 minutes is dropped.
   */
  private final Cache<String, String> _json =
      CacheBuilder.newBuilder().maximumSize(500).expireAfterAccess(30, TimeUnit.MINUTES).build();

  /**
   * @param viewKey what the JSON shows (book version, view, user), so different renderings of a
   *          course are kept apart
   * @return the cached JSON, or null
   */
  public String get(Id courseId, String viewKey)
  {
    return _json.getIfPresent(key(courseId, viewKey));
  }

  public void put(Id courseId, String viewKey, String json)
  {
    _json.put(key(courseId, viewKey), json);
  }

  /**
   * Drops every cached rendering of the course.
   */
  public void flushCourse(Id courseId)
  {
    // The ':' ends the prefix, so flushing course "12" leaves the entries of course "123" in
    // place.
    String prefix = courseId.toExternalString() + ':';
    // Removing through the asMap() view takes the entries out of the cache itself.
    _json.asMap().keySet().removeIf(k -> k.startsWith(prefix));
  }

  /**
   * Drops every cached rendering.
   */
  public void flushAll()
  {
    _json.invalidateAll();
  }

  private static String key(Id courseId, String viewKey)
  {
    // Keys are "<course external id>:<viewKey>"; flushCourse() relies on this shape.
    return courseId.toExternalString() + ':' + viewKey;
  }
}
