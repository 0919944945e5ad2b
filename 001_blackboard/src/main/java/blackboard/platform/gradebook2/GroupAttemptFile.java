package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A file attached to a group attempt: submitted by a group member, or added by a grader as notes
 * or feedback.
 */
@Table("group_attempt_files")
public class GroupAttemptFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GroupAttemptFile.class);

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  /**
   * Defaults to STUDENT, so a file counts as a member's submission unless the type is set to
   * something else.
   */
  @Column("file_type")
  private AttemptFileType _fileType = AttemptFileType.STUDENT;

  /**
   * Marked multiByte because file names may hold non-ASCII characters.
   */
  @Column(value = "name", multiByte = true)
  private String _name;

  /**
   * Can differ from the stored name. Only this value is meant to be shown to users.
   */
  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  /**
   * A long, so sizes over 2 GB fit.
   */
  @Column("file_size")
  private long _size;

  @Column("bb_uuid")
  private String _bbUuid;

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public AttemptFileType getFileType()
  {
    return _fileType;
  }

  public void setFileType(AttemptFileType fileType)
  {
    _fileType = fileType;
  }

  /**
   * @return the name of the stored file
   */
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * @return the name shown to users for the file
   */
  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  /**
   * @return the file size in bytes
   */
  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  /**
   * @return the id of the file in the content store, or null for files kept on the file system
   */
  public String getBbUuid()
  {
    return _bbUuid;
  }

  public void setBbUuid(String bbUuid)
  {
    _bbUuid = bbUuid;
  }
}
