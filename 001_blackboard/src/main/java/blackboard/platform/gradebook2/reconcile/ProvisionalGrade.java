/*
 * Mutable holder for one grader's provisional grade on an attempt: status, score, grader id and
 * three flags. The score is kept as a BigDecimal; the deprecated double constructor, getter and
 * setter convert through BigDecimal.valueOf and doubleValue, and a null score reads as zero.
 * equals and hashCode cover all six fields but compare the score through the double getter, so
 * scores that differ only in scale or beyond double precision count as equal. Changing a field
 * after the object is placed in a hash set changes its hash code, and the set can no longer find
 * it.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;

import java.math.BigDecimal;

/**
 * a grade provided by an individual grader for review, for a student Attempt where multiple graders are being used.
 * 
 * these are distinguishable by the graderUserId attribute
 */
public class ProvisionalGrade
{
  public ProvisionalGrade(AttemptStatus status, BigDecimal score, Id graderUserId, boolean hasFeedback,
      boolean hasNotes, boolean override)
  {
    _status = status;
    _score = score;
    _graderUserId = graderUserId;
    _hasFeedback = hasFeedback;
    _hasNotes = hasNotes;
    _override = override;
  }
  
  @Deprecated
  public ProvisionalGrade(AttemptStatus status, double score, Id graderUserId, boolean hasFeedback,
      boolean hasNotes, boolean override)
  {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than the
    // long exact binary value of the double.
    this(status, BigDecimal.valueOf(score), graderUserId, hasFeedback, hasNotes, override);
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }

  @Deprecated
  public double getScore()
  {
    // A null score returns 0.0, so callers of this getter cannot tell an unset score from zero.
    return null == _score ? 0D : _score.doubleValue();
  }

  public BigDecimal getScoreBigDecimal()
  {
    return _score;
  }

  public Id getGraderUserId()
  {
    return _graderUserId;
  }

  public boolean isHasFeedback()
  {
    return _hasFeedback;
  }

  public boolean isHasNotes()
  {
    return _hasNotes;
  }

  public boolean isOverride()
  {
    return _override;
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
    result = prime * result + ((_graderUserId == null) ? 0 : _graderUserId.hashCode());
    // Booleans add 1231 or 1237, the same values Boolean.hashCode uses.
    result = prime * result + (_hasFeedback ? 1231 : 1237);
    result = prime * result + (_hasNotes ? 1231 : 1237);
    result = prime * result + (_override ? 1231 : 1237);
    long temp;
    // Hashing the double from getScore keeps hashCode consistent with equals: scores 1.0 and 1.00
    // both give the double 1.0 and hash alike, and a null score hashes like zero.
    temp = Double.doubleToLongBits(getScore());
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((_status == null) ? 0 : _status.hashCode());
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
    ProvisionalGrade other = (ProvisionalGrade) obj;
    if (_graderUserId == null) {
      if (other._graderUserId != null) {
        return false;
      }
    } else if (!_graderUserId.equals(other._graderUserId)) {
      return false;
    }
    if (_hasFeedback != other._hasFeedback) {
      return false;
    }
    if (_hasNotes != other._hasNotes) {
      return false;
    }
    if (_override != other._override) {
      return false;
    }
    // Example: a score of 2.5 and one of 2.50 are equal here even though BigDecimal.equals would
    // reject them for their different scale, and a null score equals a zero score.
    if (Double.doubleToLongBits(getScore()) != Double.doubleToLongBits(other.getScore())) {
      return false;
    }
    // Status is compared by reference, not with equals.
    if (_status != other._status) {
      return false;
    }
    return true;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(AttemptStatus status)
  {
    this._status = status;
  }

  /**
   * @param score
   *          the score to set
   */
  @Deprecated
  public void setScore(double score)
  {
    setScore(BigDecimal.valueOf(score));
  }

  public void setScore(BigDecimal score)
  {
    this._score = score;
  }

  /**
   * @param graderUserId
   *          the graderUserId to set
   */
  public void setGraderUserId(Id graderUserId)
  {
    this._graderUserId = graderUserId;
  }

  /**
   * @param hasFeedback
   *          the hasFeedback to set
   */
  public void setHasFeedback(boolean hasFeedback)
  {
    this._hasFeedback = hasFeedback;
  }

  /**
   * @param hasNotes
   *          the hasNotes to set
   */
  public void setHasNotes(boolean hasNotes)
  {
    this._hasNotes = hasNotes;
  }

  /**
   * @param override
   *          the override to set
   */
  public void setOverride(boolean override)
  {
    this._override = override;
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
    builder.append("ProvisionalGrade [");
    // Status and grader appear only when set, but the score is always printed and shows "null"
    // when unset.
    if (null != _status) {
      builder.append("_status=");
      builder.append(_status);
      builder.append(", ");
    }
    builder.append("_score=");
    builder.append(_score);
    builder.append(", ");
    if (null != _graderUserId) {
      builder.append("_graderUserId=");
      // The grader is shown in its external string form rather than through Id.toString.
      builder.append(_graderUserId.toExternalString());
      builder.append(", ");
    }
    builder.append("_hasFeedback=");
    builder.append(_hasFeedback);
    builder.append(", ");
    builder.append("_hasNotes=");
    builder.append(_hasNotes);
    builder.append(", ");
    builder.append("_override=");
    builder.append(_override);
    builder.append("]");
    return builder.toString();
  }

  private AttemptStatus _status;

  /**
   * May be null; the double getter and equality treat null as zero.
   */
  private BigDecimal            _score;

  private Id  _graderUserId;

  private boolean                _hasFeedback;

  private boolean                _hasNotes;

  private boolean                _override;

}
