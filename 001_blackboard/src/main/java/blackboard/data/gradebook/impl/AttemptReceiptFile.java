package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.GroupAttemptFile;

/**
 * A file listed on an attempt receipt: its names and size as they were at submission time.
 */
@Table("attempt_receipt_file")
public class AttemptReceiptFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AttemptReceiptFile.class);

  @Column("attempt_receipt_pk1")
  @RefersTo(AttemptReceipt.class)
  private Id _attemptReceiptId;

  @Column(value = "file_name", multiByte = true)
  private String _fileName;

  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  @Column("file_size")
  private long _size;

  public AttemptReceiptFile()
  {
  }

  /**
   * Copies a file of a user attempt.
   */
  public AttemptReceiptFile(AttemptFile attemptFile)
  {
    _fileName = attemptFile.getName();
    _linkName = attemptFile.getLinkName();
    _size = attemptFile.getSize();
  }

  /**
   * Copies a file of a group attempt.
   */
  public AttemptReceiptFile(GroupAttemptFile groupAttemptFile)
  {
    _fileName = groupAttemptFile.getName();
    _linkName = groupAttemptFile.getLinkName();
    _size = groupAttemptFile.getSize();
  }

  public Id getAttemptReceiptId()
  {
    return _attemptReceiptId;
  }

  public void setAttemptReceiptId(Id attemptReceiptId)
  {
    _attemptReceiptId = attemptReceiptId;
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

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }
}
