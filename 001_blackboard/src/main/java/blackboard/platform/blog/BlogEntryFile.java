/*
 * Maps one row of blog_entry_files, a file attached to a blog entry, to an object through the
 * column annotations. BlogEntryFileDAO.loadByBlogEntryId loads all rows of one entry by the
 * blogEntryId property.
 */
package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A file attached to a blog entry.
 */
@Table("blog_entry_files")
public class BlogEntryFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BlogEntryFile.class);

  /**
   * BlogEntryFileDAO filters on this property, so renaming it breaks loadByBlogEntryId.
   */
  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id _blogEntryId;

  /**
   * The file name and the link name below are marked multiByte, unlike the id and size columns.
   */
  @Column(value = "file_name", multiByte = true)
  private String _fileName;

  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  @Column("file_size")
  private long _fileSize;

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public void setBlogEntryId(Id blogEntryId)
  {
    _blogEntryId = blogEntryId;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String fileName)
  {
    _fileName = fileName;
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  public long getFileSize()
  {
    return _fileSize;
  }

  public void setFileSize(long fileSize)
  {
    _fileSize = fileSize;
  }
}
