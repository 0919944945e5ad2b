/*
 * Maps one row of the attempt_staged_grading table, tying a staged grade to the attempt it belongs
 * to and recording how far the grader forced that grade. The base class works through the
 * related-attempt accessors, which here read and write the same attempt id field. Both a
 * three-valued override status and an older boolean view of it are kept.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table(value = "attempt_staged_grading")
public class AttemptStagedGrading extends BaseStagedGrading {

	public static final DataType DATA_TYPE = new DataType(AttemptStagedGrading.class);

	/** Id of the User's Attempt */
	@Column(value="attempt_pk1")
	@RefersTo(AttemptDetail.class)
	private Id _attemptId;

	/**
	 * Starts as NO_OVERRIDE, so a newly built row reads as not overridden until a setter changes
	 * it.
	 */
	@Column(value="override_ind")
	protected BaseAttempt.OverrideStatus _override = BaseAttempt.OverrideStatus.NO_OVERRIDE;

	public Id getAttemptId() {
		return _attemptId;
	}

	public void setAttemptId(Id attemptId) {
		this._attemptId = attemptId;
	}

	/**
	 * @deprecated use {@link #getOverrideStatus()}.
	 */
	@Override
	@Deprecated
	public boolean isOverride() {
		// Only GRADE_FEEDBACK_OVERRIDE counts as true, so a row holding FEEDBACK_OVERRIDE reports
		// false here.
		return BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_override);
	}

	/**
	 * @deprecated use {@link #setOverrideStatus(BaseAttempt.OverrideStatus)}.
	 */
	@Override
	@Deprecated
	public void setOverride(boolean value) {
		// Passing false always stores NO_OVERRIDE, so a FEEDBACK_OVERRIDE set earlier is lost.
		_override = value? BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE : BaseAttempt.OverrideStatus.NO_OVERRIDE;
	}

	@Override
	public BaseAttempt.OverrideStatus getOverrideStatus() {
		return _override;
	}

	@Override
	public void setOverrideStatus(BaseAttempt.OverrideStatus override) {
		_override = override;
	}

	/**
	 * Returns the same field as getAttemptId, so the related id and the attempt id can never
	 * differ.
	 */
	@Override
	public Id getRelatedAttemptId() {
		return getAttemptId();
	}

	@Override
	public void setRelatedAttemptId(Id relatedAttemptId) {
		setAttemptId(relatedAttemptId);
	}

	@Override
	public int hashCode() {
		// Folds the attempt id and override into the superclass hash, with a null contributing 0,
		// matching the fields compared in equals.
		int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((_attemptId == null) ? 0 : _attemptId.hashCode());
		result = prime * result + ((_override == null) ? 0 : _override.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AttemptStagedGrading other = (AttemptStagedGrading) obj;
		if (_attemptId == null) {
			if (other._attemptId != null)
				return false;
		} else if (!_attemptId.equals(other._attemptId))
			return false;
		// Enum constants are compared by identity, which is exact for enums.
		if (_override != other._override)
			return false;
		return true;
	}

}
