package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the indexes of blogs. An entry is keyed by the blog, the index type and the blog's entry
 * modified date, so a change to the blog's entries (which moves that date) makes a new entry and
 * the old one is dropped.
 */
public final class BlogCache
{
  /**
   * One cache for the whole JVM; all three maps are concurrent because request threads share it.
   */
  private static final BlogCache INSTANCE = new BlogCache();

  /**
   * Loads the posted entries of a blog.
   */
  private static final class EntryDAO extends SimpleDAO<BlogEntry>
  {
    private EntryDAO()
    {
      super(BlogEntry.class);
    }

    /**
     * Only POSTED entries are loaded, so drafts never show in an index.
     */
    private List<BlogEntry> loadPostedByBlog(Id blogId)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("blogId", blogId);
      q.addWhere("status", BlogEntry.BlogEntryStatus.POSTED);
      return getDAOSupport().loadList(q);
    }
  }

  /**
   * The blog id must not be null, since equals and hashCode dereference it.
   */
  private static final class Key
  {
    private final Id _blogId;
    /**
     * Enum, so == in equals is exact.
     */
    private final BlogIndexType _type;

    private Key(Id blogId, BlogIndexType type)
    {
      _blogId = blogId;
      _type = type;
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof Key && ((Key) o)._blogId.equals(_blogId) && ((Key) o)._type == _type;
    }

    @Override
    public int hashCode()
    {
      return _blogId.hashCode() * 31 + _type.hashCode();
    }
  }

  private static final class Entry
  {
    private final long _modified;
    /**
     * The modified date is kept here, not in Key. A changed date replaces the one map entry for
     * that blog and type.
     */
    private final BlogIndexes _indexes;

    private Entry(long modified, BlogIndexes indexes)
    {
      _modified = modified;
      _indexes = indexes;
    }
  }

  /**
   * A cached value together with the modified date it was loaded for.
   */
  private static final class Stamped<V>
  {
    /**
     * Kept so that remove(blogId) can find values that are keyed by entry id.
     */
    private final Id _blogId;
    private final long _modified;
    private final V _value;

    private Stamped(Id blogId, long modified, V value)
    {
      _blogId = blogId;
      _modified = modified;
      _value = value;
    }
  }

  /**
   * ConcurrentHashMap takes no null keys, so a null blog, entry id or type fails on get.
   */
  private final Map<Key, Entry> _entries = new ConcurrentHashMap<>();
  private final Map<Id, Stamped<BlogEntry>> _blogEntries = new ConcurrentHashMap<>();
  private final Map<Id, Stamped<BlogEntryComments>> _comments = new ConcurrentHashMap<>();

  private BlogCache()
  {
  }

  public static BlogCache get()
  {
    return INSTANCE;
  }

  /**
   * @param blogId the blog
   * @param type how entries are grouped
   * @param entryModifiedDate when the blog's entries last changed; may be null
   * @return the blog's indexes
   */
  public BlogIndexes getBlogIndexes(Id blogId, BlogIndexType type, Calendar entryModifiedDate)
  {
    // A null date counts as 0. Two calls with null dates reuse the cached value, while a date
    // after a null reloads it.
    long modified = entryModifiedDate == null ? 0L : entryModifiedDate.getTimeInMillis();
    Key key = new Key(blogId, type);
    Entry entry = _entries.get(key);
    // Check-then-put is not atomic. Two threads may both build the indexes, and the last put wins.
    if (entry == null || entry._modified != modified)
    {
      entry = new Entry(modified, buildIndexes(blogId, type));
      _entries.put(key, entry);
    }
    return entry._indexes;
  }

  /**
   * @param entryId the blog entry
   * @param lastUpdateTime when the entry last changed; may be null. A different time than the
   *          cached one loads the entry afresh.
   * @return the blog entry
   * @throws PersistenceRuntimeException when the entry does not exist or cannot be loaded
   */
  public BlogEntry getBlogEntry(Id entryId, Calendar lastUpdateTime)
  {
    long modified = lastUpdateTime == null ? 0L : lastUpdateTime.getTimeInMillis();
    Stamped<BlogEntry> cached = _blogEntries.get(entryId);
    if (cached == null || cached._modified != modified)
    {
      BlogEntry entry;
      try
      {
        // A missing entry surfaces as the unchecked PersistenceRuntimeException documented above.
        entry = new EntryDAO().loadById(entryId);
      }
      catch (KeyNotFoundException e)
      {
        throw new PersistenceRuntimeException(e);
      }
      // The entry's own blog id is stored, so remove() on that blog drops it.
      cached = new Stamped<>(entry.getBlogId(), modified, entry);
      _blogEntries.put(entryId, cached);
    }
    return cached._value;
  }

  /**
   * @param blogId the blog of the entry
   * @param entryId the blog entry
   * @param lastCommentUpdateTime when the blog's comments last changed; may be null. A different
   *          time than the cached one counts the comments afresh.
   * @return the entry's comments (their count now, the list on first use)
   */
  public BlogEntryComments getBlogEntryComments(Id blogId, Id entryId, Calendar lastCommentUpdateTime)
  {
    long modified = lastCommentUpdateTime == null ? 0L : lastCommentUpdateTime.getTimeInMillis();
    Stamped<BlogEntryComments> cached = _comments.get(entryId);
    if (cached == null || cached._modified != modified)
    {
      // All comment rows are loaded only to be counted; the list itself is not kept.
      int size = BlogEntryCommentDAO.get().getByBlogEntryId(entryId).size();
      // The count is a snapshot taken at this moment. It changes only when lastCommentUpdateTime
      // differs from the cached time.
      cached = new Stamped<>(blogId, modified, new BlogEntryComments(entryId, size, Calendar.getInstance()));
      _comments.put(entryId, cached);
    }
    return cached._value;
  }

  /**
   * Drops the cached indexes, entries and comments of the blog.
   */
  public void remove(Id blogId)
  {
    // Each remove scans every cached value, so its cost grows with the size of the cache.
    _entries.keySet().removeIf(k -> k._blogId.equals(blogId));
    _blogEntries.values().removeIf(v -> blogId.equals(v._blogId));
    _comments.values().removeIf(v -> blogId.equals(v._blogId));
  }

  /**
   * Drops everything cached.
   */
  public void clear()
  {
    _entries.clear();
    _blogEntries.clear();
    _comments.clear();
  }

  private BlogIndexes buildIndexes(Id blogId, BlogIndexType type)
  {
    // Insertion order keeps the loaded order inside a period. BlogIndexes sorts the periods
    // afterwards.
    Map<BlogIndexId, List<BlogIndex.EntryInfo>> byPeriod = new LinkedHashMap<>();
    for (BlogEntry e : new EntryDAO().loadPostedByBlog(blogId))
    {
      // An entry that was never updated uses its creation date as its update date.
      Calendar updated = e.getUpdateDate() != null ? e.getUpdateDate() : e.getCreationDate();
      // The period comes from the creation date. An entry with neither date fails in
      // getPeriodStart.
      Calendar written = e.getCreationDate() != null ? e.getCreationDate() : updated;
      // BlogIndexId equality uses the period start in millis, so all entries written in one period
      // share one list.
      BlogIndexId indexId = new BlogIndexId(blogId, type, type.getPeriodStart(written));
      byPeriod.computeIfAbsent(indexId, k -> new ArrayList<>())
              .add(new BlogIndex.EntryInfo(e.getId(), e.getTitle(), e.getCreatorCourseUserId(), e.isAnonymous(), updated));
    }
    List<BlogIndex> indexes = new ArrayList<>();
    for (Map.Entry<BlogIndexId, List<BlogIndex.EntryInfo>> p : byPeriod.entrySet())
    {
      indexes.add(new BlogIndex(p.getKey(), p.getValue()));
    }
    return new BlogIndexes(indexes);
  }
}
