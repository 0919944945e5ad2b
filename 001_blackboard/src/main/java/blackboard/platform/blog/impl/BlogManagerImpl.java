package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blog.BlogCache;
import blackboard.platform.blog.BlogManager;

/**
 * Blog manager working on the blogs and blog_entry tables.
 */
public class BlogManagerImpl implements BlogManager
{
  @Override
  public void deleteIndividualBlogEntries(Id courseMembershipId)
  {
    // Type 'I' limits this to individual blogs and journals. The membership id limits it to
    // entries of that member in that course.
    final JdbcQueryHelper delete = new JdbcQueryHelper(
        "delete from blog_entry where creator_user_id = ? and blog_pk1 in (select pk1 from blogs where type = 'I')");
    // Deletes by SQL and skips the DAO and BlogCache, hence the clear below.
    delete.setId(1, courseMembershipId);
    delete.executeUpdate();
    // The indexes of the affected blogs are not known here, so all cached indexes are dropped.
    BlogCache.get().clear();
  }
}
