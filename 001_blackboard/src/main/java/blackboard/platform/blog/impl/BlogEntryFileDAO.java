/*
 * Loads the files attached to a blog entry through SimpleDAO, selecting every row whose
 * blogEntryId property matches the given entry.
 */
package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.BlogEntryFile;

import java.util.List;

/**
 * DAO for {@link BlogEntryFile}.
 */
public final class BlogEntryFileDAO extends SimpleDAO<BlogEntryFile>
{
  private BlogEntryFileDAO()
  {
    super(BlogEntryFile.class);
  }

  public static BlogEntryFileDAO get()
  {
    // Builds a new DAO instance on every call.
    return new BlogEntryFileDAO();
  }

  /**
   * @return the rows of the blog entry
   */
  public List<BlogEntryFile> loadByBlogEntryId(Id blogEntryId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // This is the property mapped to blog_entry_pk1 in BlogEntryFile, not the column name.
    q.addWhere("blogEntryId", blogEntryId);
    return getDAOSupport().loadList(q);
  }
}
