/*
 * Persistent blog or journal entry mapped to the blog_entry table. It holds title, formatted body,
 * anonymity, owning blog, creator membership, status and timestamps. Attachments are loaded from
 * BlogEntryFileDAO on first access, but only once the entry has a PkId. Comments come from
 * BlogCache. The creator's display name becomes the blogs bundle's anonymous label when the entry
 * is anonymous or the creator is unknown.
 */
package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.blog.impl.BlogEntryFileDAO;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.BundleUtil;

import java.util.Calendar;
import java.util.List;

@Table("blog_entry")
public class BlogEntry extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BlogEntry.class);

  /**
   * Integer-mapped values 1 and 2 follow the declaration order DRAFT, POSTED and match each
   * constant's dbValue.
   */
  @EnumValueMapping(values = {"1", "2"}, integer = true)
  public static enum BlogEntryStatus
  {
    DRAFT("Draft", "1"),
    POSTED("Posted", "2");

    private final String name;
    private final String dbValue;

    BlogEntryStatus(String name, String dbValue)
    {
      this.name = name;
      this.dbValue = dbValue;
    }

    public String getName()
    {
      return name;
    }

    public String getDbValue()
    {
      return dbValue;
    }

  }

  /**
   * setTitle uses this for truncation and the getter uses it for validation, so one change moves
   * both.
   */
  public static final int TITLE_MAX_LENGTH = 255;

  @Column(value = "title", multiByte = true)
  private String title;

  @Column(value = {"description", "text_format_type"}, lob = true)
  private FormattedText description;

  @Column("anonymous_ind")
  private boolean anonymous = false;

  @Column("blog_pk1")
  @RefersTo(Blog.class)
  @UpdateUse(Use.None)
  private Id blogId;

  @Column("creator_user_id")
  @RefersTo(CourseMembership.class)
  @UpdateUse(Use.None)
  private Id creatorCourseUserId;

  @Column("comment_modified_date")
  @UpdateUse(Use.None)
  private Calendar commentModifiedDate;

  @Column("comment_added_date")
  @UpdateUse(Use.None)
  private Calendar commentAddedDate;

  /**
   * New entries start as POSTED, not DRAFT.
   */
  @Column("status")
  private BlogEntryStatus status = BlogEntryStatus.POSTED;

  /**
   * creationDate and updateDate both default to the moment of construction, so a new entry is not
   * edited until updateDate moves more than two seconds past creationDate.
   */
  @Column("creation_date")
  @UpdateUse(Use.None)
  private Calendar creationDate = Calendar.getInstance();

  @Column("update_date")
  private Calendar updateDate = Calendar.getInstance();

  /**
   * Has no column mapping; getAttachments fills it.
   */
  private List<BlogEntryFile> blogEntryFiles;

  public BlogEntryStatus getStatus()
  {
    return status;
  }

  public void setStatus(BlogEntryStatus status)
  {
    this.status = status;
  }

  public List<BlogEntryFile> getAttachments()
  {
    // Once a non-null list is held it is returned as is, so attachments changed after the first
    // load are not seen by this object.
    if (blogEntryFiles != null)
      return blogEntryFiles;

    // Only a PkId id triggers a load; for any other id the result is null, and the next call tries
    // again.
    if (getId() instanceof PkId)
    {
      blogEntryFiles = BlogEntryFileDAO.get().loadByBlogEntryId(getId());
    }
    return blogEntryFiles;
  }

  public Id getBlogId()
  {
    return blogId;
  }

  public void setBlogId(Id blogId)
  {
    this.blogId = blogId;
  }

  public Id getCreatorCourseUserId()
  {
    // A null creator is reported as Id.UNSET_ID, so callers compare with the unset id instead of
    // null.
    if (creatorCourseUserId == null)
    {
      return Id.UNSET_ID;
    }
    return creatorCourseUserId;
  }

  public void setCreatorCourseUserId(Id creatorId)
  {
    this.creatorCourseUserId = creatorId;
  }

  @Length(max = TITLE_MAX_LENGTH, message = "blog.journal.entry.validation.title.length")
  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    // The title must not be null, because its length is read. Anything longer than 255 characters
    // is cut to its first 255; a 300-character title keeps characters 0 to 254.
    this.title = title;
    if ( title.length() > TITLE_MAX_LENGTH)
      this.title = title.substring(0, TITLE_MAX_LENGTH);
  }

  public FormattedText getDescription()
  {
    return description;
  }

  public void setDescription(FormattedText desc)
  {
    this.description = desc;
  }

  public Calendar getCommentModifiedDate()
  {
    return commentModifiedDate;
  }
  
  public Calendar getCommentAddedDate()
  {
    return commentAddedDate;
  }

  public void setCommentModifiedDate(Calendar commentModifiedDate)
  {
    this.commentModifiedDate = commentModifiedDate;
  }

  public Calendar getCreationDate()
  {
    return creationDate;
  }

  public void setCreationDate(Calendar creationDate)
  {
    this.creationDate = creationDate;
  }

  public Calendar getUpdateDate()
  {
    return updateDate;
  }

  public void setUpdateDate(Calendar updateDate)
  {
    this.updateDate = updateDate;
  }

  /**
   *  Edited iff modified greater than 2 seconds after creation date.
   *
   * @return  boolean  this object has been edited.
   */
  public boolean isEdited()
  {
    // The gap must strictly exceed 2000 ms: an update 2000 ms after creation is not edited, and
    // one at 2001 ms is.
    return updateDate.getTimeInMillis() - creationDate.getTimeInMillis() > 2000;
  }

  public BlogEntryComments getComments(Calendar lastBlogCommentUpdateDate)
  {
    // Looked up in BlogCache by blog id, entry id and the caller's last comment update date.
    return BlogCache.get().getBlogEntryComments(getBlogId(), getId(), lastBlogCommentUpdateDate);
  }

  public String getCreatorLocaleName()
  {
    // Three cases give the anonymous label: the anonymous flag is set, the creator is null or
    // unset, or the cached name is empty.
    if (creatorCourseUserId != null && creatorCourseUserId != Id.UNSET_ID && !anonymous)
    {
      String name = CourseMemberNamesCache.get().getLocaleName(creatorCourseUserId);
      if (name.length() == 0)
      {
        return BundleUtil.getMessage("blogs", "blog.anonymous");
      }
      else
      {
        return name;
      }
    }
    return BundleUtil.getMessage("blogs", "blog.anonymous");
  }

  public boolean isAnonymous()
  {
    return anonymous;
  }

  public void setAnonymous(boolean anonymous)
  {
    this.anonymous = anonymous;
  }
}
