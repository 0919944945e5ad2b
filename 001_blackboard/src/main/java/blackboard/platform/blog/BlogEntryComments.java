/*
 * Holds one blog entry's comment count and load time, and fetches the comments themselves only on
 * the first getComments call.
 */
package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BlogEntryComments
{
  private final Id _blogEntryId;
  private final int _size;
  private final Calendar _loadTime;
  private List<BlogEntryComment> _comments;

  public BlogEntryComments(Id blogEntryId, int size, Calendar loadTime)
  {
    _blogEntryId = blogEntryId;
    _size = size;
    _loadTime = loadTime;
  }

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public int getSize()
  {
    return _size;
  }

  public Calendar getLoadTime()
  {
    return _loadTime;
  }

  public List<BlogEntryComment> getComments()
  {
    if (_comments != null)
      return _comments;

    // Loaded from BlogEntryCommentDAO once and kept as an unmodifiable view; later calls return
    // that list, whose length need not equal the size given to the constructor.
    _comments = Collections.unmodifiableList(BlogEntryCommentDAO.get().getByBlogEntryId(_blogEntryId));
    return _comments;
  }
}
