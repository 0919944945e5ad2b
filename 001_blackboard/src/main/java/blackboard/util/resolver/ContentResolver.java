package blackboard.util.resolver;

import blackboard.data.content.Content;
import blackboard.data.course.Course;

/**
 * Resolves the "content" tokens: identifiers, title and URL of a content item.
 */
public class ContentResolver implements ResolverComponent
{
  private static final String[] DEFAULT_KEYS = { "content" };

  private final Course _course;
  private final Content _content;

  /**
   * @param course the course of the content; may be null
   * @param content the content item
   */
  public ContentResolver(Course course, Content content)
  {
    _course = course;
    _content = content;
  }

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (_content == null || method == null)
    {
      return null;
    }
    // Names are matched ignoring case; "pk_string" and "id" both give the content's external id.
    if (method.equalsIgnoreCase("pk_string") || method.equalsIgnoreCase("id"))
    {
      return _content.getId().toExternalString();
    }
    if (method.equalsIgnoreCase("title") || method.equalsIgnoreCase("name"))
    {
      return _content.getTitle();
    }
    if (method.equalsIgnoreCase("url"))
    {
      return _content.getUrl();
    }
    if (method.equalsIgnoreCase("course_pk_string"))
    {
      // A course passed to the constructor wins over the content's own course id.
      return _course != null ? _course.getId().toExternalString() : _content.getCourseId().toExternalString();
    }
    // Unknown names give null; attributes are never read.
    return null;
  }
}
