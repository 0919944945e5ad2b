/*
 * Mutable holder for one attempt's reconciliation data: ids for the attempt, student, group
 * attempt and group; the reconciled status, score, mode and override flag; and the set of
 * provisional grades from each grader. Once setReconciledFromAnonymous is called the flag cannot
 * be cleared. From then on setStatus, both score setters, setReconciliationMode and
 * setReconciledOverride silently keep their current values, so anything those fields must hold has
 * to be set before the flag. equals and hashCode cover every field, including the provisional
 * grade set, and compare the score as a double with null taken as zero.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.ReconciliationMode;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * The child entity storing the reconcile grades information.
 */
public class ReconcileGradesAttempt
{

  /**
   * Constructor
   */
  public ReconcileGradesAttempt(Id attemptId, Id groupAttemptId)
  {
    super();
    _attemptId = attemptId;
    _groupAttemptId = groupAttemptId;
    // Created here so addProvisionalGrade never meets a null set; because it is a HashSet, two
    // provisional grades equal in every field collapse into one entry.
    _provisionalGrades = new HashSet<ProvisionalGrade>();
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public Id getStudentId()
  {
    // Returns the value given to setStudentCourseUsersId, not the one given to setStudentUserId.
    return _studentCourseUsersId;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  @Deprecated
  public double getReconciledScore()
  {
    BigDecimal bd = getReconciledScoreBigDecimal();
    // A null reconciled score returns 0.0, the same as a score of zero.
    return null == bd ? 0D : bd.doubleValue();
  }

  public BigDecimal getReconciledScoreBigDecimal()
  {
    return _reconciledScore;
  }
  
  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  public Set<ProvisionalGrade> getProvisionalGrades()
  {
    // Returns the field itself, not a copy, so adding to or removing from the returned set changes
    // this object and its equality.
    return _provisionalGrades;
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }

  /**
   * @param studentCourseUsersId
   *          the studentCourseUsersId to set
   */
  public void setStudentCourseUsersId(Id studentCourseUsersId)
  {
    this._studentCourseUsersId = studentCourseUsersId;
  }

  /**
   * @param groupId
   *          the groupId to set
   */
  public void setGroupId(Id groupId)
  {
    this._groupId = groupId;
  }

  /**
   * @param groupAttemptId
   *          the groupAttemptId to set
   */
  public void setGroupAttemptId(Id groupAttemptId)
  {
    this._groupAttemptId = groupAttemptId;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(AttemptStatus status)
  {
	// After the anonymous flag is set, calls are ignored without error; for example, a status set
	// before the flag is still returned afterwards.
	if(_reconciledFromAnonymous) {
		return;
	}
    this._status = status;
  }

  /**
   * @param reconciledScore
   *          the reconciledScore to set
   */
  @Deprecated
  public void setReconciledScore(double reconciledScore)
  {
    // Goes through the BigDecimal setter, so the anonymous guard applies to this setter too.
    setReconciledScoreBigDecimal(BigDecimal.valueOf(reconciledScore));
  }
  
  public void setReconciledScoreBigDecimal(BigDecimal reconciledScore)
  {
	if(_reconciledFromAnonymous) {
		return;
	}
    this._reconciledScore = reconciledScore;
  }

  /**
   * @param reconciliationMode
   *          the reconciliationMode to set
   */
  public void setReconciliationMode(ReconciliationMode reconciliationMode)
  {
	if(_reconciledFromAnonymous) {
		return;
	}
    this._reconciliationMode = reconciliationMode;
  }
  
  public void addProvisionalGrade(ProvisionalGrade pg)
  {
    // Not guarded by the anonymous flag, so provisional grades can still be added after it is set.
    _provisionalGrades.add(pg);
  }
  
  /**
   * @param studentUserId
   *          the studentUserId to set
   */
  public void setStudentUserId(Id studentUserId)
  {
    // Not guarded by the anonymous flag, unlike the reconciliation setters.
    this._studentUserId = studentUserId;
  }

  public Id getStudentUserId()
  {
    return _studentUserId;
  }
  
  public void setReconciledFromAnonymous() {
	  // One-way: no method in this class sets the flag back to false.
	  _reconciledFromAnonymous = true;
  }
  
  public boolean isReconciledOverride()
  {
    return _isReconciledOverride;
  }

  public void setReconciledOverride(boolean isOverride)
  {
	if(_reconciledFromAnonymous) {
		return;
	}
    this._isReconciledOverride = isOverride;
  }

  public boolean isForGroup()
  {
    // Depends only on whether the group id is a valid Id; the group attempt id plays no part.
    return Id.isValid(_groupId);
  }
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_attemptId == null) ? 0 : _attemptId.hashCode());
    result = prime * result + ((_groupAttemptId == null) ? 0 : _groupAttemptId.hashCode());
    result = prime * result + ((_groupId == null) ? 0 : _groupId.hashCode());
    result = prime * result + (_isReconciledOverride ? 1231 : 1237);
    // A set's hash is the sum of its elements' hashes, so the order in which grades were added
    // does not matter.
    result = prime * result + ((_provisionalGrades == null) ? 0 : _provisionalGrades.hashCode());
    result = prime * result + (_reconciledFromAnonymous ? 1231 : 1237);
    long temp;
    // Goes through the double getter, so a null score hashes the same as zero, matching the
    // null-as-zero rule in equals.
    temp = Double.doubleToLongBits(getReconciledScore());
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((_reconciliationMode == null) ? 0 : _reconciliationMode.hashCode());
    result = prime * result + ((_status == null) ? 0 : _status.hashCode());
    result = prime * result + ((_studentCourseUsersId == null) ? 0 : _studentCourseUsersId.hashCode());
    result = prime * result + ((_studentUserId == null) ? 0 : _studentUserId.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ReconcileGradesAttempt other = (ReconcileGradesAttempt) obj;
    if (_attemptId == null) {
      if (other._attemptId != null) {
        return false;
      }
    } else if (!_attemptId.equals(other._attemptId)) {
      return false;
    }
    if (_groupAttemptId == null) {
      if (other._groupAttemptId != null) {
        return false;
      }
    } else if (!_groupAttemptId.equals(other._groupAttemptId)) {
      return false;
    }
    if (_groupId == null) {
      if (other._groupId != null) {
        return false;
      }
    } else if (!_groupId.equals(other._groupId)) {
      return false;
    }
    if (_isReconciledOverride != other._isReconciledOverride) {
      return false;
    }
    if (_provisionalGrades == null) {
      if (other._provisionalGrades != null) {
        return false;
      }
    } else if (!_provisionalGrades.equals(other._provisionalGrades)) {
      return false;
    }
    if (_reconciledFromAnonymous != other._reconciledFromAnonymous) {
        return false;
      }
    // A null reconciled score is compared as ZERO, without changing this object.
    BigDecimal reconciledScore = _reconciledScore;
    if (reconciledScore == null) {
    	reconciledScore = BigDecimal.ZERO;
    }
    // The other side uses getReconciledScore, which also maps null to zero; for example, 3 and
    // 3.00 both give the double 3.0 and compare equal.
    if (Double.doubleToLongBits(reconciledScore.doubleValue()) != Double.doubleToLongBits(other.getReconciledScore())) {
      return false;
    }
    // Mode and status are compared by reference, not with equals.
    if (_reconciliationMode != other._reconciliationMode) {
      return false;
    }
    if (_status != other._status) {
      return false;
    }
    if (_studentCourseUsersId == null) {
      if (other._studentCourseUsersId != null) {
        return false;
      }
    } else if (!_studentCourseUsersId.equals(other._studentCourseUsersId)) {
      return false;
    }
    if (_studentUserId == null) {
      if (other._studentUserId != null) {
        return false;
      }
    } else if (!_studentUserId.equals(other._studentUserId)) {
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ReconcileGradesAttempt [");
    if (null != _attemptId) {
      builder.append("_attemptId=");
      builder.append(_attemptId.toExternalString());
      builder.append(", ");
    }
    if (null != _studentCourseUsersId) {
      builder.append("_studentCourseUsersId=");
      builder.append(_studentCourseUsersId.toExternalString());
      builder.append(", ");
    }
    if (null != _groupAttemptId) {
      builder.append("_groupAttemptId=");
      builder.append(_groupAttemptId.toExternalString());
      builder.append(", ");
    }
    if (null != _groupId) {
      builder.append("_groupId=");
      builder.append(_groupId.toExternalString());
      builder.append(", ");
    }
    if (null != _status) {
      builder.append("_status=");
      builder.append(_status);
      builder.append(", ");
    }
    builder.append("_reconciledScore=");
    // Always printed, showing "null" when no score is set.
    builder.append(_reconciledScore);
    builder.append(", ");
    if (null != _reconciliationMode) {
      builder.append("_reconciliationMode=");
      builder.append(_reconciliationMode);
      builder.append(", ");
    }
    if (null != _provisionalGrades) {
      builder.append("_provisionalGrades=");
      // Prints each provisional grade through its own toString.
      builder.append(_provisionalGrades);
      builder.append(", ");
    }
    if (null != _studentUserId) {
      builder.append("_studentUserId=");
      builder.append(_studentUserId.toExternalString());
      builder.append(", ");
    }
    builder.append("_reconciledFromAnonymous=");
    builder.append(_reconciledFromAnonymous);
    // The label says _isOverride while the field is named _isReconciledOverride; searches of
    // logged output must use the label.
    builder.append(", _isOverride=");
    builder.append(_isReconciledOverride);
    builder.append("]");
    return builder.toString();
  }

  private Id                           _attemptId;

  /**
   * Returned by getStudentId.
   */
  private Id                           _studentCourseUsersId;

  private Id                           _studentUserId;

  private Id                           _groupAttemptId;

  private Id                           _groupId;

  private AttemptStatus                _status;

  private BigDecimal                   _reconciledScore;

  private ReconciliationMode           _reconciliationMode;
  
  private Set<ProvisionalGrade>        _provisionalGrades;
  
  /**
   * Once true, the status, score, mode and override setters do nothing.
   */
  private boolean                      _reconciledFromAnonymous;
  
  private boolean                      _isReconciledOverride;
}
