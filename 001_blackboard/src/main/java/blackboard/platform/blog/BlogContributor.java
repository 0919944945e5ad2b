/*
 * Pairs a course membership id with that member's entry count, for listing blog contributors.
 * Contributors sort by display name, with the unset id (shown as anonymous) first. Equality and
 * hashing use the course user id alone.
 */
package blackboard.platform.blog;

import blackboard.data.course.CourseMemberNamesCache;
import blackboard.persist.Id;
import blackboard.util.BundleUtil;

import com.google.common.base.MoreObjects;

public class BlogContributor implements Comparable<BlogContributor>
{
  private final Id courseUserId;
  private int numOfEntries = 0;

  public BlogContributor(Id courseUserId)
  {
    // The assert runs only when assertions are enabled; otherwise a null id is stored.
    assert(courseUserId != null);
    this.courseUserId = courseUserId;
  }

  public BlogContributor(Id courseUserId, int numOfEntries)
  {
    assert(courseUserId != null);
    this.courseUserId = courseUserId;
    this.numOfEntries = numOfEntries;
  }

  public Id getCourseUserId()
  {
    return courseUserId;
  }
  
  /**
   * Null or the unset id gives the blogs bundle's anonymous label; any other id gives the name
   * from CourseMemberNamesCache.
   */
  public String getLocaleName()
  {
    if(courseUserId != null && courseUserId != Id.UNSET_ID) 
    {
      return CourseMemberNamesCache.get().getLocaleName(courseUserId);
    }
    return BundleUtil.getMessage("blogs", "blog.anonymous");
  }

  @Override
  public int compareTo(BlogContributor o)
  {
    // Unset ids are matched by reference to Id.UNSET_ID. Two unset ids tie, and an unset id sorts
    // before any named contributor. Named contributors compare by locale name ignoring case, so
    // "alice" comes before "Bob".
    if(courseUserId == Id.UNSET_ID && o.courseUserId == Id.UNSET_ID)
    {
      return 0;
    }
    else if(courseUserId == Id.UNSET_ID)
    {
      return -1;
    }
    else if(o.courseUserId == Id.UNSET_ID)
    {
      return 1;
    }
    return getLocaleName().compareToIgnoreCase(o.getLocaleName());
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof BlogContributor) {
      BlogContributor that = (BlogContributor) o;
      // The entry count is ignored, so two contributors for the same course user are equal
      // whatever their counts.
      return getCourseUserId().equals(that.getCourseUserId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getCourseUserId().hashCode();
  }

  public int getNumOfEntries()
  {
    return numOfEntries;
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
      .add("courseUserId", courseUserId)
      .add("numOfEntries", numOfEntries)
      .toString();
  }

}
