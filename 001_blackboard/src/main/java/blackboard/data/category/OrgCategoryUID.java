/*
 * Maps one row of the community_course_categories_uid table to an object through the Table and
 * Column annotations: a batch UID string paired with the id of the organization category
 * membership it names. Both fields start null, and the setters store any value without checks.
 */
package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch UID of a organization category membership, kept in its own table; loaders find memberships by
 * it.
 */
@Table("community_course_categories_uid")
public class OrgCategoryUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(OrgCategoryUID.class);

  @Column("batch_uid")
  private String _batchUID;

  /**
   * RefersTo ties this id column to BbOrganizationCategoryMembership, so the stored value is the
   * key of an organization category membership row.
   */
  @Column("community_course_categories_pk1")
  @RefersTo(BbOrganizationCategoryMembership.class)
  private Id _orgCategoryMembershipId;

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

  public Id getOrgCategoryMembershipId()
  {
    return _orgCategoryMembershipId;
  }

  public void setOrgCategoryMembershipId(Id id)
  {
    _orgCategoryMembershipId = id;
  }
}
