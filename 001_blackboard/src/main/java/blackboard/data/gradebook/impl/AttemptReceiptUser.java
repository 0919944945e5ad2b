package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.CourseUserInformation;

/**
 * A user named on an attempt receipt. The user's name is copied in at submission time so the
 * receipt stays readable after the account changes; for group attempts, one member is marked as
 * the submitter.
 */
@Table("attempt_receipt_user")
public class AttemptReceiptUser extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AttemptReceiptUser.class);

  @Column("attempt_receipt_pk1")
  @RefersTo(AttemptReceipt.class)
  private Id _attemptReceiptId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column(value = "user_name", multiByte = true)
  private String _userName;

  @Column(value = "given_name", multiByte = true)
  private String _givenName;

  @Column(value = "family_name", multiByte = true)
  private String _familyName;

  @Column("submitter_ind")
  private boolean _submitter;

  public AttemptReceiptUser()
  {
  }

  /**
   * The single user of an individual attempt, who is the submitter.
   */
  public AttemptReceiptUser(Id userId, CourseUserInformation courseUserInfo)
  {
    this(userId, courseUserInfo, true);
  }

  /**
   * A member of a group attempt.
   */
  public AttemptReceiptUser(Id userId, CourseUserInformation courseUserInfo, boolean submitter)
  {
    _userId = userId;
    _submitter = submitter;
    if (courseUserInfo != null)
    {
      _userName = courseUserInfo.getUserName();
      _givenName = courseUserInfo.getFirstName();
      _familyName = courseUserInfo.getLastName();
    }
  }

  public Id getAttemptReceiptId()
  {
    return _attemptReceiptId;
  }

  public void setAttemptReceiptId(Id attemptReceiptId)
  {
    _attemptReceiptId = attemptReceiptId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getGivenName()
  {
    return _givenName;
  }

  public void setGivenName(String givenName)
  {
    _givenName = givenName;
  }

  public String getFamilyName()
  {
    return _familyName;
  }

  public void setFamilyName(String familyName)
  {
    _familyName = familyName;
  }

  public boolean isSubmitter()
  {
    return _submitter;
  }

  public void setSubmitter(boolean submitter)
  {
    _submitter = submitter;
  }
}
