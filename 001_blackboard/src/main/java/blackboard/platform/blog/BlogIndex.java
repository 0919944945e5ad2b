/*
 * A group of blog entries under a BlogIndexId, holding a short summary of each entry so that
 * listings can show titles, authors and times without loading every entry. The full entry is
 * fetched from BlogCache only when asked for. Ordering, equality and hashing all go through the
 * index id.
 */
package blackboard.platform.blog;

import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BlogIndex implements Comparable<BlogIndex>
{

  /**
   * Summary of one entry; the update time serves both as data and as part of the key for fetching
   * the full entry from BlogCache.
   */
  public static class EntryInfo
  {
    private final Id _entryId;
    private final Id _courseUserId;
    private final Calendar _lastEntryUpdateTime;
    private final String _title;
    private final boolean _anonymous;

    public EntryInfo(Id entryId, String title, Id courseUserId, boolean anonymous,
                     Calendar lastEntryUpdateTime)
    {
      _entryId = entryId;
      _title = title;
      _courseUserId = courseUserId;
      _anonymous = anonymous;
      _lastEntryUpdateTime = lastEntryUpdateTime;
    }

    public Id getEntryId()
    {
      return _entryId;
    }

    public String getTitle()
    {
      return _title;
    }

    public Calendar getLastEntryUpdateTime()
    {
      return _lastEntryUpdateTime;
    }

    public Id getCourseUserId()
    {
      // A null author is reported as Id.UNSET_ID.
      if ( _courseUserId == null )
        return Id.UNSET_ID;
      return _courseUserId;
    }

    public Id getCourseUserIdAnonymousAsUnset()
    {
      // Also hides the author of anonymous entries as Id.UNSET_ID, the same id that
      // BlogContributor shows as anonymous.
      if ( _courseUserId == null || _anonymous )
        return Id.UNSET_ID;
      return _courseUserId;
    }

    public BlogEntry getEntry()
    {
      // Passes the stored last update time to BlogCache together with the entry id.
      return BlogCache.get().getBlogEntry(_entryId, _lastEntryUpdateTime);
    }

    public boolean isAnonymous()
    {
      return _anonymous;
    }
  }

  private final BlogIndexId _id;
  private final List<EntryInfo> _entryInfos;

  public BlogIndex(BlogIndexId id, List<EntryInfo> entryInfos)
  {
    _id = id;
    // Wraps the caller's list in a read-only view without copying it, so later changes the caller
    // makes to that list show through here.
    _entryInfos = Collections.unmodifiableList(entryInfos);
  }

  public BlogIndexId getId()
  {
    return _id;
  }

  public List<EntryInfo> getEntryInfos()
  {
    return _entryInfos;
  }

  public int getSize()
  {
    return _entryInfos.size();
  }

  @Override
  public int compareTo(BlogIndex o)
  {
    return _id.compareTo(o.getId());
  }

  @Override
  public boolean equals(Object o)
  {
    if ( o instanceof BlogIndex )
    {
      return getId().equals(( (BlogIndex)o ).getId());
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    return getId().hashCode();
  }
}
