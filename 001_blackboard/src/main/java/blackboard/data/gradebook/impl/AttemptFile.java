package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * A file attached to a user attempt: one the student submitted, or one a grader added as notes or
 * feedback. The file body lives in the course's private store; this row holds its name and size.
 */
@Table("attempt_files")
public class AttemptFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AttemptFile.class);

  /**
   * Who added the file and what it is for; the codes are stored in the file_type column.
   */
  @EnumValueMapping(values = { "S", "N", "C" })
  public enum FileType
  {
    STUDENT, INSTRUCTOR_NOTES, INSTRUCTOR_COMMENTS
  }

  /**
   * What a user may do with the file when it is offered in the document viewer.
   */
  public enum Action
  {
    /** The file may be viewed and downloaded. */
    DOWNLOAD,
    /** The file may only be viewed inline. */
    VIEW
  }

  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column("file_type")
  private FileType _fileType = FileType.STUDENT;

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  @Column("file_size")
  private long _size;

  @Column("bb_uuid")
  private String _bbUuid;

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  public FileType getFileType()
  {
    return _fileType;
  }

  public void setFileType(FileType fileType)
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
