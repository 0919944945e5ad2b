/*
 * Loads blog entry comments through SimpleDAO. getByBlogEntryId selects by the blogEntryId
 * property and returns every matching row, which BlogCache counts.
 */
package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.BlogEntryComment;

import java.util.List;

/**
 * DAO for {@link BlogEntryComment}.
 */
public final class BlogEntryCommentDAO extends SimpleDAO<BlogEntryComment>
{
  private BlogEntryCommentDAO()
  {
    super(BlogEntryComment.class);
  }

  /**
   * Builds a new DAO on every call, so callers share nothing.
   */
  public static BlogEntryCommentDAO get()
  {
    return new BlogEntryCommentDAO();
  }

  /**
   * @return the rows of the blog entry
   */
  public List<BlogEntryComment> getByBlogEntryId(Id blogEntryId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // This is the property name of BlogEntryComment, not the column name blog_entry_pk1.
    q.addWhere("blogEntryId", blogEntryId);
    return getDAOSupport().loadList(q);
  }
}
