/*
 * Carries one grade's data between layers: the course user and item ids, the raw text input, the
 * score and points as BigDecimal, and a set of status flags. The BigDecimal setters rescale each
 * non-null value to 15 decimal places, so the getters return it at that scale. The double
 * accessors convert through BigDecimal and read null as 0. syncStatusFlags sets the in-progress
 * and needs-grading flags from an attempt status and overwrites whatever their setters stored
 * before.
 */
package blackboard.platform.gradebook2;

import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * A data transfer object containing the data for a single grade.
 */

public class GradeDTO
{
  ///////////////////////////////////////////////////////////////////////////
  //                             Instance Data
  ///////////////////////////////////////////////////////////////////////////

  // client id

  private long _courseUserId;
  private long _itemId;

  // input

  private String _textInput;

  /**
   * The user's score, stored with a scale of 15.
   */
  private BigDecimal _scoreBD;
  /**
   * Like the score, any non-null value set here is rescaled to 15 places; null means no points are
   * set.
   */
  private BigDecimal _pointsBD;
  private boolean _reset;
  private boolean _override;
  private boolean _inProgress;
  private boolean _needsGrading;
  private boolean _exempt;
  private boolean _excluded;
  private boolean _overrideBeforeAttempt;
  private String _numOfAttempts;
  private String _lastSavedDate;

  ///////////////////////////////////////////////////////////////////////////
  //                                 Methods
  ///////////////////////////////////////////////////////////////////////////

  public GradeDTO()
  {
  }

  public boolean isExcluded()
  {
    return _excluded;
  }

  public void setExcluded(boolean excluded)
  {
    _excluded = excluded;
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  public long getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId(long courseUserId)
  {
    this._courseUserId = courseUserId;
  }

  public long getItemId()
  {
    return _itemId;
  }

  public void setItemId(long itemId)
  {
    this._itemId = itemId;
  }

  @Deprecated
  public double getScore()
  {
    // A null score reads as 0, so this accessor cannot tell an unset score from a zero score;
    // getScoreBigDecimal keeps that difference.
    return null == _scoreBD ? 0d : _scoreBD.doubleValue();
  }

  public BigDecimal getScoreBigDecimal()
  {
    return _scoreBD;
  }

  @Deprecated
  public void setScore(double score)
  {
    // BigDecimal.valueOf uses the double's canonical string form, so 0.1 becomes 0.1 rather than
    // its long binary expansion before the BigDecimal setter rescales it.
    setScore(BigDecimal.valueOf(score));
  }

  public void setScore(BigDecimal scoreBD)
  {
    if (null != scoreBD)
    {
      // setScale returns a new value: 7.5 becomes 7.500000000000000, and digits beyond the
      // fifteenth are rounded with GradeFormat.ROUNDING_MODE. A null argument skips this step and
      // clears the score.
      scoreBD = scoreBD.setScale(15, GradeFormat.ROUNDING_MODE);
    }
    _scoreBD = scoreBD;
  }

  public String getTextInput()
  {
    return _textInput;
  }

  public void setTextInput(String textInput)
  {
    this._textInput = textInput;
  }

  public boolean isOverride()
  {
    return _override;
  }

  public void setOverride(boolean override)
  {
    this._override = override;
  }

  public void setOverrideBeforeAttempt(boolean overrideBeforeAttempt)
  {
    this._overrideBeforeAttempt = overrideBeforeAttempt;
  }

  public boolean isOverrideBeforeAttempt()
  {
    return _overrideBeforeAttempt;
  }

  public boolean isInProgress()
  {
    return _inProgress;
  }

  public void setInProgress(boolean inProgress)
  {
    this._inProgress = inProgress;
  }

  public boolean isNeedsGrading()
  {
    return _needsGrading;
  }

  public void setNeedsGrading(boolean needsGrading)
  {
    this._needsGrading = needsGrading;
  }

  @Deprecated
  public double getPoints()
  {
    BigDecimal bigDecimal = getPointsBigDecimal();
    return null == bigDecimal ? 0d : bigDecimal.doubleValue();
  }

  public BigDecimal getPointsBigDecimal()
  {
    return _pointsBD;
  }

  @Deprecated
  public void setPoints(double points)
  {
    setPoints(BigDecimal.valueOf(points));
  }

  public void setPoints(BigDecimal pointsBD)
  {
    if (pointsBD != null) {
      // Same rescaling as setScore; a null argument clears the stored points.
      pointsBD = pointsBD.setScale(15, GradeFormat.ROUNDING_MODE);
    }
    _pointsBD = pointsBD;
  }

  public boolean isReset()
  {
    return _reset;
  }

  public void setReset(boolean reset)
  {
    this._reset = reset;
  }

  public void setNumOfAttempts(String numOfAttempts)
  {
    this._numOfAttempts = numOfAttempts;
  }

  public String getNumOfAttempts()
  {
    return _numOfAttempts;
  }

  public void setLastSavedDate(String lastSavedDate)
  {
    this._lastSavedDate = lastSavedDate;
  }

  public String getLastSavedDate()
  {
    return _lastSavedDate;
  }

  public void syncStatusFlags(AttemptStatus status)
  {
    // Both flags are recomputed, so any status other than these two, including null, clears both,
    // and at most one of them is true afterwards.
    _inProgress = AttemptStatus.IN_PROGRESS.equals(status);
    _needsGrading = AttemptStatus.NEEDS_GRADING.equals(status);
  }
}
