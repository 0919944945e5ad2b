/*
 * Persists one staged-grading row tied to a group attempt, mapped to the
 * group_attempt_staged_grading table with keys drawn from grp_attempt_staged_grading_seq. The
 * generic related-attempt accessors from BaseStagedGrading read and write the group attempt id.
 * The override accessors are fixed: both setters ignore their input, isOverride returns false and
 * getOverrideStatus returns NO_OVERRIDE. Equality and hashing add the group attempt id to the
 * superclass checks.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table(value = "group_attempt_staged_grading", primarySequence = "grp_attempt_staged_grading_seq")
public class GroupAttemptStagedGrading extends BaseStagedGrading {

    public static final DataType DATA_TYPE = new DataType(GroupAttemptStagedGrading.class);

    /**
     * Foreign key to the owning group attempt; getRelatedAttemptId and setRelatedAttemptId both
     * route through this field.
     */
    @Column("group_attempt_pk1")
    @RefersTo(GroupAttempt.class)
    private Id _groupAttemptId;

    /**
     * Get group attempt id
     *
     * @return the group attempt id
     */
    public Id getGroupAttemptId() {
        return _groupAttemptId;
    }

    /**
     * Set group attempt id
     *
     * @param groupAttemptId
     */
    public void setGroupAttemptId(Id groupAttemptId) {
        _groupAttemptId = groupAttemptId;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#setOverride(boolean)
     */
    @Override
    public void setOverride(final boolean override) {
        // Override is not stored for group rows, so the value is discarded and isOverride still
        // returns false after any call.
        return;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#isOverride()
     */
    @Override
    public boolean isOverride() {
        return false;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#getOverrideStatus()
     */
    @Override
    public BaseAttempt.OverrideStatus getOverrideStatus() {
        return BaseAttempt.OverrideStatus.NO_OVERRIDE;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#setOverrideStatus(blackboard.platform.gradebook2.BaseAttempt.OverrideStatus)
     */
    @Override
    public void setOverrideStatus(final BaseAttempt.OverrideStatus override) {
        return;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#getRelatedAttemptId()
     */
    @Override
    public Id getRelatedAttemptId() {
        // Lets code written against BaseStagedGrading reach the group attempt id without knowing
        // the subclass.
        return getGroupAttemptId();
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#setRelatedAttemptId(blackboard.persist.Id)
     */
    @Override
    public void setRelatedAttemptId(Id id) {
        setGroupAttemptId(id);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null id contributes 0, so two rows with null ids and equal superclass hashes hash
        // alike, matching equals, which treats two nulls as equal.
        result = prime * result + ((_groupAttemptId == null) ? 0 : _groupAttemptId.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.BaseStagedGrading#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Uses a getClass comparison rather than instanceof, so an instance of any other class is
        // never equal to this one, even with the same group attempt id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupAttemptStagedGrading other = (GroupAttemptStagedGrading) obj;
        if (_groupAttemptId == null) {
            if (other._groupAttemptId != null) {
                return false;
            }
        } else if (!_groupAttemptId.equals(other._groupAttemptId)) {
            return false;
        }
        return true;
    }
}
