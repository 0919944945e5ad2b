/*
 * Maps one row of blog_entry_comment to a comment object through the column annotations, linking
 * the comment to its blog entry and to the course membership that wrote it. BlogCache counts these
 * rows for each entry through BlogEntryCommentDAO.getByBlogEntryId to get an entry's comment
 * count.
 */
package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A comment on a blog entry.
 */
@Table("blog_entry_comment")
public class BlogEntryComment extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BlogEntryComment.class);

  /**
   * BlogEntryCommentDAO filters on this property, so renaming it or remapping the column breaks
   * both comment lookup and the comment counts in BlogCache.
   */
  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id _blogEntryId;

  /**
   * Despite the column name, this refers to a course membership, not a user.
   */
  @Column("creator_user_id")
  @RefersTo(CourseMembership.class)
  private Id _creatorCourseUserId;

  /**
   * One FormattedText is spread over two columns, the text and its format type, and is stored as a
   * large object.
   */
  @Column(value = {"comment_text", "text_format_type"}, lob = true)
  private FormattedText _comment;

  @Column("anonymous_ind")
  private boolean _anonymous;

  @Column("creation_date")
  private Calendar _creationDate;

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public void setBlogEntryId(Id blogEntryId)
  {
    _blogEntryId = blogEntryId;
  }

  public Id getCreatorCourseUserId()
  {
    return _creatorCourseUserId;
  }

  public void setCreatorCourseUserId(Id creatorCourseUserId)
  {
    _creatorCourseUserId = creatorCourseUserId;
  }

  public FormattedText getComment()
  {
    return _comment;
  }

  public void setComment(FormattedText comment)
  {
    _comment = comment;
  }

  public boolean isAnonymous()
  {
    return _anonymous;
  }

  public void setAnonymous(boolean anonymous)
  {
    _anonymous = anonymous;
  }

  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public void setCreationDate(Calendar creationDate)
  {
    _creationDate = creationDate;
  }
}
