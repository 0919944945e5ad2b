/*
 * Holds one evaluated cumulative score: a score and points possible as BigDecimals, plus flags for
 * null score, exempt and corrupt. The value constructors scale both numbers to 15 places with
 * GradeFormat.ROUNDING_MODE. The normalized score is score divided by points possible; compareTo,
 * equals, min and max all work on that value, while ScoreComparator orders by raw score with null
 * scores first. EXEMPTED and CORRUPT are shared instances whose setters throw
 * UnsupportedOperationException, so callers must build a new Result rather than change them.
 * Deprecated double accessors wrap the BigDecimal ones, mapping null to 0.0.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.util.GradeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

public class Result implements Comparable<Result>
{
  /**
   * Shared exempt marker; its score and points keep their zero defaults and its null flag stays
   * true, and every setter it overrides throws so the shared state cannot change.
   */
  public static final Result EXEMPTED = new Result(true, false)
  {
    /** @see Result#setCorrupt(boolean) */
    @Override
    public void setCorrupt(boolean corrupt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

      /** @see Result#setExempt(boolean) */
      @Override
      public void setExempt(boolean exempt)
      {
        throw new UnsupportedOperationException("Violating immutability");
      }

    /** @see Result#setPointsPossible(double) */
    @Override
    @Deprecated
    public void setPointsPossible(double pointsPossible)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setPointsPossible(BigDecimal) */
    @Override
    public void setPointsPossible(BigDecimal pointsPossibleBD)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setScore(BigDecimal) */
    @Override
    public void setScore(BigDecimal scoreBD)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setScore(double) */
    @Override
    @Deprecated
    public void setScore(double score)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setNullScore(boolean isNullScore)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }
  };

  /**
   * Shared corrupt marker; SumAverageGrading returns it as soon as any child result is corrupt.
   */
  public static final Result CORRUPT = new Result(false, true)
  {
    /** @see Result#setCorrupt(boolean) */
    @Override
    public void setCorrupt(boolean corrupt)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

      /** @see Result#setExempt(boolean) */
      @Override
      public void setExempt(boolean exempt)
      {
        throw new UnsupportedOperationException("Violating immutability");
      }

    /** @see Result#setPointsPossible(double) */
    @Override
    @Deprecated
    public void setPointsPossible(double pointsPossible)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setPointsPossible(BigDecimal) */
    @Override
    public void setPointsPossible(BigDecimal pointsPossibleBD)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setScore(double) */
    @Override
    @Deprecated
    public void setScore(double score)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    /** @see Result#setScore(BigDecimal) */
    @Override
    public void setScore(BigDecimal scoreBD)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }

    @Override
    public void setNullScore(boolean isNullScore)
    {
      throw new UnsupportedOperationException("Violating immutability");
    }
  };

  /**
   * Orders by raw score ascending, with null scores before any real score and two null scores
   * tying; for example, null against 5 gives -1, and 3 against 5 gives -1 through
   * BigDecimal.compareTo.
   */
  static class ScoreComparator implements Comparator<Result>, Serializable
  {
    private static final long serialVersionUID = 2613963367527870974L;

    public int compare(Result r1, Result r2)
    {
      if(r1._nullScore && r2._nullScore )
      {  
        return 0;
      }
      if(r1._nullScore)
      {
        return -1;
      }
      if(r2._nullScore)
      {
        return 1;
      }
      BigDecimal r1BD = r1._scoreBD;
      BigDecimal r2BD = r2._scoreBD;
      return r1BD.compareTo(r2BD);
    }
  }

  /**
   * These defaults are what the flag-only constructor leaves in place: zero score, zero points and
   * a null score.
   */
  private BigDecimal _scoreBD = BigDecimal.ZERO;
  private BigDecimal _pointsPossibleBD = BigDecimal.ZERO;
  private boolean _nullScore = true;
  /**
   * whether or not the current result is exempted
   */
  private boolean _exempt = false;
  /**
   * whether or not the current result has corrupted data.
   */
  private boolean _corrupt = false;

  /**
   * Only the two flags are set; score and points stay zero and the result stays a null score.
   */
  public Result(boolean isExempt, boolean isCorrupt)
  {
    this._exempt = isExempt;
    this._corrupt = isCorrupt;
  }

  /**
   * Old constructor using Double, use BigDecimal instead
   * 
   * @param scoreValue
   * @param pointsPossble
   */
  @Deprecated
  public Result(Double scoreValue, double pointsPossble)
  {
    // A null Double becomes a null BigDecimal, so the result is marked as a null score.
    this(scoreValue == null ? null : BigDecimal.valueOf(scoreValue)
        , BigDecimal.valueOf(pointsPossble)
        );

  }

  public Result(BigDecimal scoreValueBD, BigDecimal pointsPossibleBD)
  {
    if (scoreValueBD != null)
    {
      // Fixing the scale at 15 makes getScoreString print 15 decimals; for example, 7.5 is stored
      // as 7.500000000000000.
      scoreValueBD = scoreValueBD.setScale(15
                                           , GradeFormat.ROUNDING_MODE);
      this._scoreBD = scoreValueBD;
    }
    if (pointsPossibleBD != null)
    {
      pointsPossibleBD = pointsPossibleBD.setScale(15
                                            ,GradeFormat.ROUNDING_MODE);
    }
    // Unlike the score, which keeps its zero default when given null, points possible is stored as
    // null when passed null.
    this._pointsPossibleBD = pointsPossibleBD;
    
    // A null score leaves _scoreBD at zero but sets the null flag, so callers must check
    // isNullScore rather than the value.
    this._nullScore = scoreValueBD == null;
  }

  @Deprecated
  public double getPointsPossible()
  {
    BigDecimal bd= getPointsPossibleBigDecimal();
    return bd == null ? 0.0 : bd.doubleValue();
  }
  
  public BigDecimal getPointsPossibleBigDecimal()
  {
    return _pointsPossibleBD;
  }

  @Deprecated
  public void setPointsPossible(double pointsPossible)
  {
    setPointsPossible(BigDecimal.valueOf(pointsPossible));
  }
  
  public void setPointsPossible(BigDecimal pointsPossibleBD)
  {
    // No rescaling happens here, unlike in the constructor, so the stored scale is whatever the
    // caller passes.
    this._pointsPossibleBD = pointsPossibleBD;
  }

  @Deprecated
  public double getScore()
  {
    BigDecimal bd= getScoreBigDecimal();
    return bd == null ? 0.0 : bd.doubleValue();
  }
  
  public BigDecimal getScoreBigDecimal()
  {
    return _scoreBD;
  }

  public String getScoreString()
  {
    // An empty string is returned only for a null field; otherwise toPlainString prints without an
    // exponent.
    if (_scoreBD == null)
    {
      return "";
    }
    return _scoreBD.toPlainString();
  }

  /**
   * Deprecated use {@linkplain #setScore(BigDecimal)}
   * @param score
   */
  @Deprecated
  public void setScore(double score)
  {
    setScore(BigDecimal.valueOf(score));
  }

  public void setScore(BigDecimal scoreBD)
  {
    // The null flag is cleared first, then the new value is stored rescaled to 15 places, as in
    // the constructor.
    this._nullScore = false;
    if (_scoreBD != null)
    {
    this._scoreBD = scoreBD.setScale(15
                                     , GradeFormat.ROUNDING_MODE);
    }
  }

  @Deprecated
  public double getNormalizedScore()
  {
    BigDecimal bd= getNormalizedScoreBigDecimal();
    return bd == null ? 0.0 : bd.doubleValue();
  }
  
  public BigDecimal getNormalizedScoreBigDecimal()
  {
    // Zero points possible yields zero instead of dividing; otherwise, for example, 45 of 60 gives
    // 0.750000000000000.
    if(_pointsPossibleBD !=null && _pointsPossibleBD.compareTo(BigDecimal.ZERO) == 0)
    {
      return BigDecimal.ZERO;
    }
        
    return _scoreBD.divide(_pointsPossibleBD, 15
                           , GradeFormat.ROUNDING_MODE);
  }

  // compares normalized scores between the two results
  public int compareTo(Result o)
  {
    Result result = o;
    // Both sides are normalized first, so 45/60 and 3/4 compare as 0 even though their raw scores
    // differ; a null normalized value on this side falls through to -1.
    BigDecimal thisNormalizedBD = this.getNormalizedScoreBigDecimal();
    BigDecimal otherNormalizedBD = result.getNormalizedScoreBigDecimal();
    if (thisNormalizedBD != null && 
        thisNormalizedBD.compareTo(otherNormalizedBD) == 0)
    {
      return 0;
    }
    
    //if this is greater
    if(thisNormalizedBD != null &&
       thisNormalizedBD.compareTo(otherNormalizedBD)==1 )
    {
      return 1;
    }

    // this is lesser than
    return -1;
  }

  @Override
  public boolean equals(Object o)
  {
    // The argument must be a Result. Equality compares normalized values only, ignoring scale and
    // all three flags, so 1/2 equals 5/10.
    Result result = (Result) o;
    BigDecimal thisNormalizedBD = this.getNormalizedScoreBigDecimal();
    BigDecimal otherNormalizedBD = result.getNormalizedScoreBigDecimal();
    if (thisNormalizedBD != null && 
        thisNormalizedBD.compareTo(otherNormalizedBD) == 0)
    {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  public boolean isNullScore()
  {
    return _nullScore;
  }

  public void setNullScore(boolean nullScore)
  {
    _nullScore = nullScore;
  }

  public static Result min(List<Result> results)
  {
    // The list must be non-empty. Because replacement happens only on a strictly smaller value,
    // the earliest of equal minimums wins: normalized values [0.8, 0.5, 0.5] return the second
    // element.
    Result min = results.get(0);
    for (Result result : results)
    {
      BigDecimal minBD = min.getNormalizedScoreBigDecimal();
      BigDecimal resBD = result.getNormalizedScoreBigDecimal();
      
      if(minBD != null && resBD != null && minBD.compareTo(resBD) == 1)
      {
        min = result;
      }
    }
    return min;
  }

  public static Result max(List<Result> results)
  {
    // The list must be non-empty. Replacement happens only on a strictly larger value, so the
    // first of equal maximums is kept.
    Result max = results.get(0);
    for (Result result : results)
    {
      BigDecimal maxBD = max.getNormalizedScoreBigDecimal();
      BigDecimal resBD = result.getNormalizedScoreBigDecimal();
      
      if(maxBD != null && resBD != null && maxBD.compareTo(resBD) == -1)
      {
        max = result;
      }
      
    }
    return max;
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }
  
  /**
   * A <code>corrupt</code> score indicates that due to the formula evaluation returns <code>null</code>
   * for all possible earned scores, perhaps due one or some empty elements in the formula.
   */
  public boolean isCorrupt()
  {
    return _corrupt;
  }

  public void setCorrupt(boolean corrupt)
  {
    _corrupt = corrupt;
  }
}
