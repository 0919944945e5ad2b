package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;
import java.util.Date;

/**
 * A course member as the grade center shows it: the course membership (a course_users row) with the
 * name and account details of its user. Its id is the course membership id, typed with this class's
 * data type; {@link #fixDataType(Id)} converts membership ids for comparison.
 */
@Table("course_users")
public class CourseUserInformation extends AbstractIdentifiable
{
  /**
   * The type of member ids. fixDataType retypes membership ids to it.
   */
  public static final DataType DATA_TYPE = new DataType(CourseUserInformation.class);

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  /**
   * The course of the membership, which can differ from the child course below.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * The role code as stored in course_users.
   */
  @Column("role")
  private String _role;

  /**
   * A new member counts as available until it is loaded or set.
   */
  @Column("available_ind")
  private boolean _available = true;

  /**
   * Stays null until it is loaded or set.
   */
  @Column("last_access_date")
  private Calendar _lastAccessDate;

  /**
   * Mapped from the membership row, while the child course's name is not mapped and is filled
   * separately.
   */
  @Column("child_crsmain_pk1")
  @RefersTo(Course.class)
  private Id _childCourseId;

  // The following come from the user account and are filled by CourseUserInformationDAO.
  private String _userName;
  private String _firstName;
  private String _lastName;
  private String _studentId;
  private String _email;
  /**
   * Defaults to available, like the membership flag, until the loader sets it.
   */
  private boolean _userAvailable = true;
  private Date _lastModifyTime;
  private String _courseRoleName;
  private String _orgRoleName;
  /**
   * Pairs with _childCourseId. It is null whenever the member has no child course.
   */
  private String _childCourseName;

  public CourseUserInformation()
  {
  }

  /**
   * A member known only by its course membership id.
   */
  public CourseUserInformation(Id courseMembershipId)
  {
    // The membership id is retyped so this member equals members loaded by the grade center.
    setId(fixDataType(courseMembershipId));
  }

  /**
   * Returns the same key typed as a CourseUserInformation id, so course membership ids and grade
   * center member ids compare equal.
   *
   * @param id a course membership (or member) id, may be null
   * @return the id with this class's data type, or the id itself when it is null, unset or already typed
   */
  public static Id fixDataType(Id id)
  {
    // Null and unset ids have no key to convert. An id that already has this type is returned as
    // is.
    if (id == null || !id.isSet() || DATA_TYPE.equals(id.getDataType()))
    {
      return id;
    }
    // Rebuilds the id from its external string under this data type. The key itself stays the
    // same.
    return Id.toId(DATA_TYPE, id.toExternalString());
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the course role code of the membership ("S" for student)
   */
  public String getRole()
  {
    return _role;
  }

  public void setRole(String role)
  {
    _role = role;
  }

  /**
   * @return whether the course membership is available
   */
  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(boolean available)
  {
    _available = available;
  }

  public Calendar getLastAccessDate()
  {
    return _lastAccessDate;
  }

  public void setLastAccessDate(Calendar lastAccessDate)
  {
    _lastAccessDate = lastAccessDate;
  }

  /**
   * @return the child course the member is enrolled through, or null
   */
  public Id getChildCourseId()
  {
    return _childCourseId;
  }

  public void setChildCourseId(Id childCourseId)
  {
    _childCourseId = childCourseId;
  }

  public String getChildCourseName()
  {
    return _childCourseName;
  }

  public void setChildCourseName(String childCourseName)
  {
    _childCourseName = childCourseName;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName(String firstName)
  {
    _firstName = firstName;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setLastName(String lastName)
  {
    _lastName = lastName;
  }

  public String getStudentId()
  {
    return _studentId;
  }

  public void setStudentId(String studentId)
  {
    _studentId = studentId;
  }

  public String getEmail()
  {
    return _email;
  }

  public void setEmail(String email)
  {
    _email = email;
  }

  /**
   * @return whether the user account is available
   */
  public boolean isUserAvailable()
  {
    return _userAvailable;
  }

  public void setUserAvailable(boolean userAvailable)
  {
    _userAvailable = userAvailable;
  }

  /**
   * @return when the user account was last modified
   */
  public Date getLastModifyTime()
  {
    return _lastModifyTime;
  }

  public void setLastModifyTime(Date lastModifyTime)
  {
    _lastModifyTime = lastModifyTime;
  }

  /**
   * @return the display name of the member's course role
   */
  public String getCourseRoleName()
  {
    return _courseRoleName;
  }

  public void setCourseRoleName(String courseRoleName)
  {
    _courseRoleName = courseRoleName;
  }

  /**
   * @return the display name of the member's role in an organization
   */
  public String getOrgRoleName()
  {
    return _orgRoleName;
  }

  public void setOrgRoleName(String orgRoleName)
  {
    _orgRoleName = orgRoleName;
  }
}
