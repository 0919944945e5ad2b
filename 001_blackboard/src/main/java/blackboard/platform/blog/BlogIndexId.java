package blackboard.platform.blog;

import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Objects;

/**
 * Identifies one index of a blog: the blog, the grouping and the start of the period. Indexes
 * order from the most recent period to the oldest.
 */
public class BlogIndexId implements Comparable<BlogIndexId>
{
  private final Id _blogId;
  private final BlogIndexType _type;
  private final Calendar _periodStart;

  /**
   * periodStart must not be null: compareTo, equals and hashCode all read it.
   */
  public BlogIndexId(Id blogId, BlogIndexType type, Calendar periodStart)
  {
    _blogId = blogId;
    _type = type;
    _periodStart = periodStart;
  }

  public Id getBlogId()
  {
    return _blogId;
  }

  public BlogIndexType getType()
  {
    return _type;
  }

  public Calendar getPeriodStart()
  {
    return _periodStart;
  }

  @Override
  public int compareTo(BlogIndexId o)
  {
    // The arguments are swapped so that later periods sort first. A March start sorts before a
    // February one.
    return Long.compare(o._periodStart.getTimeInMillis(), _periodStart.getTimeInMillis());
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BlogIndexId))
    {
      return false;
    }
    BlogIndexId other = (BlogIndexId) o;
    // Instants are compared rather than using Calendar.equals, which also compares time zone and
    // other settings. Equal instants in different zones match.
    return Objects.equals(_blogId, other._blogId) && _type == other._type
           && _periodStart.getTimeInMillis() == other._periodStart.getTimeInMillis();
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_blogId, _type, _periodStart.getTimeInMillis());
  }
}
