/*
 * Maps a course membership's batch uid to the course_users_uid table through field annotations.
 * Classification and CourseCourse keep their values in an attribute map instead. One column refers
 * to the membership row and the other holds the uid.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch uid of a course membership, kept in its own table beside course_users.
 */
@Table( "course_users_uid" )
public class CourseMembershipUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseMembershipUID.class );

  /**
   * RefersTo ties this column to CourseMembership, so the stored key is a course membership id.
   */
  @Column( "course_users_pk1" )
  @RefersTo( CourseMembership.class )
  private Id _courseMembershipId;

  @Column( "batch_uid" )
  private String _batchUID;

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId( Id courseMembershipId )
  {
    _courseMembershipId = courseMembershipId;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }

  public void setBatchUID( String batchUID )
  {
    _batchUID = batchUID;
  }
}
