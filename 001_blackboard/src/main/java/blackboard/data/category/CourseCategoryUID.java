/*
 * Maps one row of the gateway_course_categories_uid table to an object through the Table and
 * Column annotations: a batch UID string paired with the id of the course category membership it
 * names. Both fields start null, and the setters store any value without checks.
 */
package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch UID of a course category membership, kept in its own table; loaders find memberships by
 * it.
 */
@Table("gateway_course_categories_uid")
public class CourseCategoryUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CourseCategoryUID.class);

  @Column("batch_uid")
  private String _batchUID;

  /**
   * RefersTo ties this id column to BbCourseCategoryMembership, so the stored value is the primary
   * key of a course category membership row.
   */
  @Column("gateway_course_categories_pk1")
  @RefersTo(BbCourseCategoryMembership.class)
  private Id _courseCategoryMembershipId;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }

  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }

  public Id getCourseCategoryMembershipId()
  {
    return _courseCategoryMembershipId;
  }

  public void setCourseCategoryMembershipId(Id id)
  {
    _courseCategoryMembershipId = id;
  }
}
