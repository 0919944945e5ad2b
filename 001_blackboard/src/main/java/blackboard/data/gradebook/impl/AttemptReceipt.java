package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The receipt kept for a submitted attempt: which item, when, by whom (the receipt users) and with
 * which files (the receipt files). It is a record of the submission and is not changed afterwards.
 */
@Table("attempt_receipt")
public class AttemptReceipt extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AttemptReceipt.class);

  @Column("receipt_id")
  private String _receiptId;

  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "item_title", multiByte = true)
  private String _itemTitle;

  @Column("submission_date")
  private Calendar _submissionDate;

  private List<AttemptReceiptUser> _attemptReceiptUsers = new ArrayList<>();

  private List<AttemptReceiptFile> _attemptReceiptFiles = new ArrayList<>();

  public AttemptReceipt()
  {
  }

  /**
   * Builds the receipt of a user attempt.
   */
  public AttemptReceipt(AttemptDetail attempt, GradableItem item)
  {
    this(item, attempt.getAttemptDate());
    _attemptId = attempt.getId();
  }

  /**
   * Builds the receipt of a group attempt.
   */
  public AttemptReceipt(GroupAttempt groupAttempt, GradableItem item)
  {
    this(item, groupAttempt.getAttemptedDate());
    _groupAttemptId = groupAttempt.getId();
  }

  private AttemptReceipt(GradableItem item, Calendar submissionDate)
  {
    _receiptId = UUID.randomUUID().toString();
    _gradableItemId = item.getId();
    _courseId = item.getCourseId();
    _itemTitle = item.getTitle();
    _submissionDate = (submissionDate != null) ? submissionDate : Calendar.getInstance();
  }

  /**
   * @return the confirmation number shown to the submitter
   */
  public String getReceiptId()
  {
    return _receiptId;
  }

  public void setReceiptId(String receiptId)
  {
    _receiptId = receiptId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getItemTitle()
  {
    return _itemTitle;
  }

  public void setItemTitle(String itemTitle)
  {
    _itemTitle = itemTitle;
  }

  public Calendar getSubmissionDate()
  {
    return _submissionDate;
  }

  public void setSubmissionDate(Calendar submissionDate)
  {
    _submissionDate = submissionDate;
  }

  public List<AttemptReceiptUser> getAttemptReceiptUsers()
  {
    return _attemptReceiptUsers;
  }

  /**
   * Sets the single submitter of a user attempt.
   */
  public void setAttemptReceiptUsers(AttemptReceiptUser attemptReceiptUser)
  {
    _attemptReceiptUsers = new ArrayList<>(Collections.singletonList(attemptReceiptUser));
  }

  /**
   * Sets the members of a group attempt.
   */
  public void setAttemptReceiptUsers(List<AttemptReceiptUser> attemptReceiptUsers)
  {
    _attemptReceiptUsers = (attemptReceiptUsers != null) ? attemptReceiptUsers : new ArrayList<>();
  }

  public List<AttemptReceiptFile> getAttemptReceiptFiles()
  {
    return _attemptReceiptFiles;
  }

  public void setAttemptReceiptFiles(List<AttemptReceiptFile> attemptReceiptFiles)
  {
    _attemptReceiptFiles = (attemptReceiptFiles != null) ? attemptReceiptFiles : new ArrayList<>();
  }
}
