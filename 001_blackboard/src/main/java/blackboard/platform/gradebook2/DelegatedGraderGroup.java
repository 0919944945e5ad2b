/*
 * Maps a delegated_grader_group row linking a delegated grader to one course group. equals and
 * hashCode read only the two foreign keys and never the row id, so these entries can be
 * deduplicated in hash sets.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Objects;

/**
 * One course group assigned to a delegated grader of type GROUPS. Two entries are equal when they
 * link the same grader and the same group, whether stored or not.
 */
@Table("delegated_grader_group")
public class DelegatedGraderGroup extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DelegatedGraderGroup.class);

  @Column("delegated_grader_pk1")
  @RefersTo(DelegatedGrader.class)
  private Id _delegatedGraderId;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  public Id getDelegatedGraderId()
  {
    return _delegatedGraderId;
  }

  public void setDelegatedGraderId(Id delegatedGraderId)
  {
    _delegatedGraderId = delegatedGraderId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // instanceof also rejects null and accepts subclasses.
    if (!(o instanceof DelegatedGraderGroup))
    {
      return false;
    }
    DelegatedGraderGroup other = (DelegatedGraderGroup) o;
    // Objects.equals treats two null ids as equal, so two entries with neither id set compare
    // equal.
    return Objects.equals(_delegatedGraderId, other._delegatedGraderId) && Objects.equals(_groupId, other._groupId);
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields equals compares, so equal entries share a hash; changing either id
    // after adding the entry to a HashSet leaves it in the wrong bucket.
    return Objects.hash(_delegatedGraderId, _groupId);
  }
}
