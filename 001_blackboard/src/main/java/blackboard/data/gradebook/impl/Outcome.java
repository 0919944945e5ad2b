package blackboard.data.gradebook.impl;

import blackboard.base.BbLabeledEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Utility for reporting outcome-related information.
 *
 * @deprecated
 *
 */
@Deprecated
public class Outcome extends BbObject {

	private static final long serialVersionUID = -1268411251482276357L;
	public static final DataType DATA_TYPE = new DataType(Outcome.class);

    public static final String UNSET_GRADE = "-";

	/**
	 * An empty grade.
	 */
	public final static String NO_GRADE = "";

	/**
	 * Create a new, empty outcome.
	 */
    public Outcome() {
    	// assign unset values
    	_bbAttributes.setId("courseMembershipId", Id.UNSET_ID);
    	_bbAttributes.setId("outcomeDefinitionId", Id.UNSET_ID);
    	// The constructor always stores a list, and the attempt helpers below assume it is not
    	// null.
    	_bbAttributes.setObject("attempts" , new ArrayList());
        _bbAttributes.setObject("outcomeDefinition", null);
    	_bbAttributes.setBbEnum("gradebookStatus", GradebookStatus.DEFAULT);

    _bbAttributes.setId("highestAttemptId", Id.UNSET_ID);
    	_bbAttributes.setId("lowestAttemptId", Id.UNSET_ID);
    	_bbAttributes.setId("firstAttemptId", Id.UNSET_ID);
    	_bbAttributes.setId("lastAttemptId", Id.UNSET_ID);
    	// The average and manual scores start at zero, not null. Manual grade starts as null, so
    	// no override applies by default.
    	_bbAttributes.setBigDecimal("averageScoreBigDecimal", BigDecimal.ZERO);
    	_bbAttributes.setString("manualGrade", null);
        _bbAttributes.setBigDecimal("manualScoreBigDecimal", BigDecimal.ZERO);
    }

	@Override
	public DataType getDataType()
  {
    return DATA_TYPE;
  }

	/**
	 * Get the course membership ID (student ID) for this outcome.
	 * @return The course membership ID (student ID) for this outcome.
	 */
    public Id getCourseMembershipId() {
    	return _bbAttributes.getId("courseMembershipId");
    }

    public void setCourseMembershipId(Id courseMembershipId) {
    	_bbAttributes.setId("courseMembershipId", courseMembershipId);
    }

    /**
     * Get the ID of the outcome definition associated with the current outcome.
     * @return The outcome definition ID
     */
    public Id getOutcomeDefinitionId () {
    	return _bbAttributes.getId("outcomeDefinitionId");
    }

    public void setOutcomeDefinitionId (Id outcomeDefinitionId) {
    	_bbAttributes.setId("outcomeDefinitionId", outcomeDefinitionId);
    }

    /**
     * Get the ID of the lowest scoring attempt for the current outcome.
     * @return The lowest scoring attempt ID
     */
    public Id getLowestAttemptId() {
    	return _bbAttributes.getId("lowestAttemptId");
    }

    public void setLowestAttemptId(Id attemptId) {
    	_bbAttributes.setId("lowestAttemptId", attemptId);
    }

    /**
     * Get the ID of the earliest attempt for the current outcome.
     * @return The earliest attempt ID
     */
    public Id getFirstAttemptId() {
    	return _bbAttributes.getId("firstAttemptId");
    }

    public void setFirstAttemptId(Id attemptId) {
    	_bbAttributes.setId("firstAttemptId", attemptId);
    }

    /**
     * Get the ID of the latest attempt for the current outcome.
     * @return The latest attempt ID.
     */
    public Id getLastAttemptId() {
    	return _bbAttributes.getId("lastAttemptId");
    }

    public void setLastAttemptId(Id attemptId) {
    	_bbAttributes.setId("lastAttemptId", attemptId);
    }

    /**
     *
     * @return Cast the return of getAverageScoreBigDecimal() to float
     * @deprecated Please use getAverageScoreBigDecimal() method instead.
     */
    @Deprecated
    public float getAverageScore() {
      BigDecimal as = getAverageScoreBigDecimal();
      return ( as==null ? 0.0f : as.floatValue() );
    }

    /**
     * Get the average score for the current outcome.
     * @return The average score.
     */
    public BigDecimal getAverageScoreBigDecimal() {
    	return _bbAttributes.getBigDecimal("averageScoreBigDecimal");
    }

    /**
     *
     * @deprecated Please use setAverageScore(BigDecimal) method instead.
     */
    @Deprecated
    public void setAverageScore(Float score) {
      setAverageScore( (score==null ? null : BigDecimal.valueOf(score.floatValue()) ) );
    }

    /**
     * Set the average score for the current outcome.
     * @param score to set as the average score for the current outcome
     */
    public void setAverageScore(BigDecimal score) {
      _bbAttributes.setBigDecimal("averageScoreBigDecimal", score);
    }

    /**
     *
     * @return cast of getRawManualScoreBigDecimal() to float
     * @deprecated Please use getRawManualScoreBigDecimal() method instead.
     */
    @Deprecated
    public Float getRawManualScore() {
      BigDecimal rms = getRawManualScoreBigDecimal();
      return (rms==null ? null : Float.valueOf(rms.floatValue()) );
    }

    /**
     * Get the raw manual score override stored for this outcome.
     * @return the value set for this record's manual score, possibly null.
     */
    public BigDecimal getRawManualScoreBigDecimal()
    {
      return _bbAttributes.getBigDecimal("manualScoreBigDecimal");
    }

    /**
     * Get the manual score for the current outcome.
     * @deprecated Please use getManualScoreBigDecimal() method instead.
     */
    @Deprecated
    public float getManualScore() {
      BigDecimal ms = getManualScoreBigDecimal();
      return (ms==null ? 0.0f : ms.floatValue() );
    }

    /**
     * Get the manual score for the current outcome.
     * @return The manual score.
     */
    public BigDecimal getManualScoreBigDecimal() {
    	return _bbAttributes.getBigDecimal("manualScoreBigDecimal");
    }

    /**
     *
     * @deprecated Please use setManualScore(BigDecimal) method instead.
     */
    @Deprecated
    public void setManualScore(Float score) {
        setManualScore( score==null ? null : BigDecimal.valueOf(score.floatValue()) );
    }

    /**
     * Set the manual score for the current outcome.
     * @param score set as the manual score for the current outcome.
     */
    public void setManualScore(BigDecimal score) {
        _bbAttributes.setBigDecimal("manualScoreBigDecimal", score);
    }

    /**
     * Get the manual grade for the current outcome.
     * @return The manual grade.
     */
    public String getManualGrade() {
        return _bbAttributes.getString("manualGrade");
    }

    /**
     * Set the manual grade for the current outcome.
     * @param grade set as the manual grade for the current outcome.
     */
    public void setManualGrade(String grade) {
        _bbAttributes.setString("manualGrade", grade);
    }

    /**
     * Get the ID of the current outcome's highest scoring attempt.
     * @return The current outcome's highest scoring attempt ID.
     */
    public Id getHighestAttemptId() {
    	return _bbAttributes.getId("highestAttemptId");
    }

    public void setHighestAttemptId(Id attemptId) {
    	_bbAttributes.setId("highestAttemptId", attemptId);
    }

    /**
     * Get the average grade for the current outcome.
     * @param htmlAllowed
     * @return The average grade for the current outcome.
     */
    public String getAverageGrade(boolean htmlAllowed) {
    	List attempts = (List)_bbAttributes.getObject("attempts");
            int count;
    	boolean attemptNotComplete = false;
        // Both a null list and an empty list give null rather than a grade.
        if (attempts == null || (count = attempts.size()) == 0) {
            return null;
        }
        // A single attempt that is not completed makes the average grade the "!" marker, not a
        // computed grade.
        for (int i = 0; i < count; i++) {
        	Attempt a = (Attempt)attempts.get(i);
            if (a.getStatus() != IAttempt.Status.COMPLETED) {
            	attemptNotComplete = true;
              break;
            }
          }

          if (attemptNotComplete) {
          	if (htmlAllowed) {
          		return new String("<span class='warnFont'>&nbsp;!&nbsp;</span>");
          	} else {
              	return "!";
          	}
          }

          // Any failure, such as a missing definition or scale, gives the "!" marker rather than
          // an exception.
          try {
          	OutcomeDefinition outcomeDefinition = getOutcomeDefinition();

          	if (htmlAllowed) {
              return outcomeDefinition.getScale().getHTMLGradeBigDecimal(null,
                                                                         getAverageScoreBigDecimal(),
                                                                         outcomeDefinition.getPossibleBigDecimal());
              } else {
          		return outcomeDefinition.getScale().getTextGradeBigDecimal(null,
          															getAverageScoreBigDecimal(),
          															outcomeDefinition.getPossibleBigDecimal());
          	}

          } catch (Exception e) {

          	if (htmlAllowed) {
              	return new String("<span class='warnFont'>!</span>");
          	} else {
              	return "!";
          	}

          }
   }

    /**
     *
     * @return the result of cast() of totalScoreBigDecimal() to float
     * @deprecated Please use totalScoreBigDecimal() method instead.
     */
    @Deprecated
    public float totalScore() {
      BigDecimal ts = totalScoreBigDecimal();
      return (ts==null? 0.0f : ts.floatValue());
    }

    public BigDecimal totalScoreBigDecimal() {
      BigDecimal scoreBD = BigDecimal.ZERO;

      // getAttemptCount dereferences the list directly, so a null attempts attribute throws here.
      // A null attempt score would also throw in add.
      if (getAttemptCount() > 0 ) {
          List attempts = (List) _bbAttributes.getObject("attempts");
          Iterator i = attempts.iterator();
          while (i.hasNext()) {
            scoreBD = scoreBD.add( ( (Attempt) i.next()).getScoreBigDecimal());
          }

        // The sum is rounded to 5 decimal places only when there are attempts. With none, the
        // unscaled ZERO is returned.
        return scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
      }
      return scoreBD;
    }

    /**
     *
     * @deprecated Please use getScoreBigDecimal() method instead.
     */
    @Deprecated
    public float getScore() {
        BigDecimal s = getScoreBigDecimal();
        return (s==null? 0.0f : s.floatValue() );
    }

    /**
     * Get this gradebook outcome's score
     */
    public BigDecimal getScoreBigDecimal() {
        // The result falls back to zero, not null, when no definition can be loaded or the
        // aggregation gives no score. The deprecated float wrappers rely on this.
        BigDecimal finalScoreBD = BigDecimal.ZERO;
        OutcomeDefinition outcomeDefinition = getOutcomeDefinition();
        if (outcomeDefinition == null) {
          try {
            Id outcomeDefinitionId = getOutcomeDefinitionId();
            if (outcomeDefinitionId != null && outcomeDefinitionId.isSet()) {
              outcomeDefinition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(outcomeDefinitionId);
                addOutcomeDefinition(outcomeDefinition);
              } else {
                // This is thrown when no definition ID is set. It is not caught here, so it
                // reaches the caller.
                throw new IllegalStateException();
              }
          } catch (KeyNotFoundException pe) {
            LogServiceFactory.getInstance().logError("in KeyNotFoundException exception in getAttemptBasedOnAggregationModel", pe);
          } catch (PersistenceException ke) {
            LogServiceFactory.getInstance().logError("in PersistenceException exception in getAttemptBasedOnAggregationModel", ke);
          }
        }

        // get the score here, either use the manual override or else get from either
        // the average score or the aggregation model selected attempt
        outcomeDefinition = getOutcomeDefinition();

        if (outcomeDefinition != null) {
          // for total or weighted total, score is sum of all attempt scores
          if (outcomeDefinition.getCalculationType() == OutcomeDefinition.CalculationType.TOTAL ||
              outcomeDefinition.getCalculationType() == OutcomeDefinition.CalculationType.WEIGHTED_TOTAL) {
            // For TOTAL and WEIGHTED_TOTAL, the manual grade and the aggregation model are
            // ignored.
            return totalScoreBigDecimal();
          } else {

            String overridenGrade = getManualGrade();


            // The override applies only when a manual grade string is present. A manual score
            // stored without a grade is not used.
            if (StringUtil.notEmpty(overridenGrade)) {
                return getManualScoreBigDecimal();
            }
            BigDecimal scoreBD = getScoreBigDecimal(true);
            if (scoreBD != null) {
              finalScoreBD = scoreBD;
            }
          }
      }
      return finalScoreBD;
    }

    /**
     *
     * @deprecated Please use getScoreBigDecimal() instead.
     */
    @Deprecated
    public Float getScore(boolean getPrimitive) {
      BigDecimal s = getScoreBigDecimal(getPrimitive);
      return (s==null? null : Float.valueOf( s.floatValue() ));
    }

   /**
    * Returns the average score or the score of the attempt selected by the aggregation model,
    * without looking at any manual override; getScoreBigDecimal() checks for manual overrides.
     */
    public BigDecimal getScoreBigDecimal(boolean getPrimitive) {
        try {
          // Only the cached definition is used here; no database load is tried. If it has not been
          // cached, the call throws, the catch logs the error and the result is null.
          OutcomeDefinition.AggregationModel aggregationModel = getOutcomeDefinition().getAggregationModel();
          if (aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE) {
            return getAverageScoreBigDecimal();
          }
          // The no-argument lookup considers every attempt, so this returns null only when the
          // attempt list is empty or no attempt matches the model. An unknown model also gives
          // null. The completed-only lookup that follows can still return null.
          if (getAttemptBasedOnAggregationModel() == null) {
              return null;
          }

          Attempt attempt = getAttemptBasedOnAggregationModel(true);
          if (null == attempt) {
              return null;
          }
          return attempt.getScoreBigDecimal();    }
        catch (Exception e) {
          LogServiceFactory.getInstance().logError("Error getting the current grade", e);
          return null;
        }
      }

    public Attempt getAttemptBasedOnAggregationModel() {
        return getAttemptBasedOnAggregationModel(false);
    }

     /**
      * Retrieves the Attempt based on aggregation model.
      * @param onlyGraded if true, only completed attempts are considered
      */
    public Attempt getAttemptBasedOnAggregationModel(boolean onlyGraded) {
      OutcomeDefinition outcomeDefinition;
      List attempts = (List) _bbAttributes.getObject("attempts");
      int attemptCount;
        if (attempts == null || (attemptCount = attempts.size()) == 0) {
          return null;
        }
        outcomeDefinition = getOutcomeDefinition();

          if (outcomeDefinition == null) {
            try {
              Id outcomeDefinitionId = getOutcomeDefinitionId();
              if (outcomeDefinitionId != null && outcomeDefinitionId.isSet()) {
                outcomeDefinition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(outcomeDefinitionId);
                addOutcomeDefinition(outcomeDefinition);
              } else {
                // This is thrown for a missing ID and is not caught by the clauses below, so it
                // reaches the caller.
                throw new IllegalStateException();
              }
            } catch (KeyNotFoundException pe) {
              LogServiceFactory.getInstance().logError("in KeyNotFoundException exception in getAttemptBasedOnAggregationModel", pe);
            } catch (PersistenceException ke) {
              LogServiceFactory.getInstance().logError("in PersistenceException exception in getAttemptBasedOnAggregationModel", ke);
            }
          }

        // This covers a definition that failed to load by key or through persistence. The error
        // was only logged above.
        if (outcomeDefinition == null) {
          throw new IllegalStateException();
    }

      // if the outcome's aggregation model is 'first', return the first available attempt
      OutcomeDefinition.AggregationModel model = outcomeDefinition.getAggregationModel();
      if (model == OutcomeDefinition.AggregationModel.FIRST) {
        if (onlyGraded) {
          for (int i = 0; i < attempts.size(); i++) {
            if (((Attempt)attempts.get(i)).getStatus() == IAttempt.Status.COMPLETED) {
                return (Attempt)attempts.get(i);
            }
  }
          return null;
        }    else {
          // Without onlyGraded, the first attempt is returned whatever its status. This can be an
          // attempt that is still in progress.
          return (Attempt)attempts.get(0);
        }

     }
      // if the outcome's aggregation model is 'last', return the last available attempt
      else if (model == OutcomeDefinition.AggregationModel.LAST) {
        if (onlyGraded) {
          for (int i = 0; i < attempts.size(); i++) {
            // The loop walks from the end, so the most recent completed attempt wins. For example,
            // with 3 attempts it checks indexes 2, 1, 0.
            if (((Attempt)attempts.get(attempts.size() - 1 - i)).getStatus() == IAttempt.Status.COMPLETED) {
              return (Attempt)attempts.get(attempts.size() - 1 - i);
          }
          }

          return null;
        }

      return (Attempt)attempts.get(attemptCount - 1);
      }
      // if the aggregation model is average, then the grade is defined by
      // averageGrade
      else if (model == OutcomeDefinition.AggregationModel.AVERAGE) {
        return null;
      }
      // if the aggregation model is 'highest' then we have to search for the
      // attempt with the highest score value between all attempts.
      // Only completed attempts are considered.
      else if (model == OutcomeDefinition.AggregationModel.HIGHEST) {
        Attempt attempt = null;
        for (int i = 0; i < attemptCount; i++) {
          Attempt a = (Attempt) attempts.get(i);
          if (null != a
              && a.getStatus() == IAttempt.Status.COMPLETED
              && (null == attempt
                  || (a.getScoreBigDecimal() != null && (attempt.getScoreBigDecimal() == null
                      || a.getScoreBigDecimal().compareTo(attempt.getScoreBigDecimal()) >= 0)))) {
            attempt = a;
          }
        }
        return attempt;
      }
      // if the aggregation model is lowest then we have to search for the
      // attempt with the lowest score value between all attempts.
      // Only completed attempts are considered.
      else if (model == OutcomeDefinition.AggregationModel.LOWEST) {
        Attempt attempt = null;
        for (int i = 0; i < attemptCount; i++) {
          Attempt a = (Attempt) attempts.get(i);
          if (null != a && a.getStatus() == IAttempt.Status.COMPLETED) {
            BigDecimal aBigDecimal = a.getScoreBigDecimal();
   // a.score <= attempt.score
            if (null == attempt
                || (aBigDecimal != null && (attempt.getScoreBigDecimal() == null
                    || aBigDecimal.compareTo(attempt.getScoreBigDecimal() ) <= 0))) {
              attempt = a;
            }
          }
      }
      return attempt;
      }
      return null;
    }

    /**
     * Get the grade of this outcome based on its aggregation model.
     * @return The grade of this outcome based on its aggregation model.
     */
    public String getAttemptGrade() {
      try {
        OutcomeDefinition.AggregationModel aggregationModel = getOutcomeDefinition().getAggregationModel();
      if (aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE) {
        return getAverageGrade(true);
      } else if (aggregationModel == OutcomeDefinition.AggregationModel.LAST ||
                 aggregationModel == OutcomeDefinition.AggregationModel.FIRST) {

          // FIRST and LAST use the lookup that ignores status, so an incomplete attempt's grade
          // can be returned here.
          return getAttemptBasedOnAggregationModel() != null ? getAttemptBasedOnAggregationModel().getGrade() : null;
      } else if (aggregationModel == OutcomeDefinition.AggregationModel.LOWEST ||
        aggregationModel == OutcomeDefinition.AggregationModel.HIGHEST) {
        List attempts = (List) _bbAttributes.getObject("attempts");
        int count;
       if (attempts == null || (count = attempts.size()) == 0) {
          return null;
       }
           OutcomeDefinition outcomeDefinition = getOutcomeDefinition();
           if (outcomeDefinition == null) {
             try {
               Id outcomeDefinitionId = getOutcomeDefinitionId();
               if (outcomeDefinitionId != null && outcomeDefinitionId.isSet()) {
                 outcomeDefinition = OutcomeDefinitionDbLoader.Default.getInstance().loadById(outcomeDefinitionId);
                   addOutcomeDefinition(outcomeDefinition);
                 } else {
                   throw new IllegalStateException();
                 }
             } catch (KeyNotFoundException pe) {
               LogServiceFactory.getInstance().logError("in KeyNotFoundException exception in getAttemptGrade", pe);
             } catch (PersistenceException ke) {
               LogServiceFactory.getInstance().logError("in PersistenceException exception in getAttemptGrade", ke);
             }
           }

         if (outcomeDefinition == null) {
           throw new IllegalStateException();
         }
           OutcomeDefinition.AggregationModel model = outcomeDefinition.getAggregationModel();
        // Index 0 is safe because an empty list returned null above. Any incomplete attempt makes
        // the whole result the "!" marker.
        Attempt attempt = (Attempt)attempts.get(0);
        if (attempt.getStatus() != IAttempt.Status.COMPLETED) {
            return new String("!");
          }
        if (model == OutcomeDefinition.AggregationModel.HIGHEST) {
          for (int i = 1; i < count; i++) {
            Attempt a = (Attempt)attempts.get(i);
            if (a.getStatus() != IAttempt.Status.COMPLETED) {
              return new String("!");
            }
            // Attempts where either score is null are skipped in the comparison. The current
            // choice is kept.
            if (a.getScoreBigDecimal() != null && attempt.getScoreBigDecimal() != null) {
              if (a.getScoreBigDecimal().compareTo(attempt.getScoreBigDecimal()) >= 0) {
                attempt = a;
               }
             }
           }
           return attempt.getGrade();
         } else if (model == OutcomeDefinition.AggregationModel.LOWEST) {
           for (int i = 1; i < count; i++) {
             Attempt a = (Attempt)attempts.get(i);
             if (a.getStatus() != IAttempt.Status.COMPLETED) {
               return new String("!");
             }
             if (a.getScoreBigDecimal() != null && attempt.getScoreBigDecimal() != null) {
               if (a.getScoreBigDecimal().compareTo(attempt.getScoreBigDecimal()) <= 0) {
                 attempt = a;
                 }
               }
             }
           return attempt.getGrade();
           }
        // This is reached when the reloaded model is neither HIGHEST nor LOWEST.
        return NO_GRADE;
        }
       }
       catch (Exception e) {
         LogServiceFactory.getInstance().logError("In getAttemptGrade method, exception is ", e);
         return NO_GRADE;
       }
      // An unrecognised aggregation model gives null, while a failure gives NO_GRADE.
      return null;
    }

    /**
     * Get the grade of this outcome. This method returns any overriden grades.
     * @return The grade of this outcome, manual if set, otherwise based on its aggregation model.
     */
    public String getGrade() {
        try {
          String overridenGrade = getManualGrade();
          // A non-empty manual grade takes precedence over every aggregation model.
          if (StringUtil.notEmpty(overridenGrade)) {
            return overridenGrade;
          }
          OutcomeDefinition.AggregationModel aggregationModel =
              getOutcomeDefinition().getAggregationModel();
          if (aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE) {
              return getAverageGrade(true);
          } else {

          // Only completed attempts count, so if none are completed the result is NO_GRADE.
          Attempt attempt = getAttemptBasedOnAggregationModel(true);
          if (null == attempt) {
              return NO_GRADE;
          }
          return attempt.getGrade();
          }
        }
        catch (Exception e) {
          LogServiceFactory.getInstance().logError("Could not load the Grade", e);
          return NO_GRADE;
        }
      }

    public String getHTMLGrade(OutcomeDefinition outcomeDefinition,
                               OutcomeDefinitionScale scale) {
      return scale.getHTMLGradeBigDecimal(getGrade(), getScoreBigDecimal(),
                                          outcomeDefinition.getPossibleBigDecimal());
    }

    public String getTextGrade(OutcomeDefinition outcomeDefinition, OutcomeDefinitionScale scale) {
      return scale.getTextGradeBigDecimal(getGrade(), getScoreBigDecimal(), outcomeDefinition.getPossibleBigDecimal());
    }

   /**
    * Get the instructor's comments for this particular attempt.
     * @deprecated
    */
    @Deprecated
    public String getInstructorComments() {
    	FormattedText t = getInstructorCommentsAsFormattedText();
      return (t == null ? null : t.getFormattedText());
    }

    public FormattedText getInstructorCommentsAsFormattedText() {
       try {
           OutcomeDefinition od = getOutcomeDefinition();
           if (od == null) {
             return null;
           }
           OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();

         if (aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
           return null;
         if (getAttemptBasedOnAggregationModel() == null) {
             return null;
         }
         // The lookup runs twice and ignores status, so an incomplete attempt's comments can be
         // returned.
         return getAttemptBasedOnAggregationModel().getInstructorCommentsAsFormattedText();
       } catch (Exception e) {
           return null;
       }
    }

   /**
    * @return the student's comments for this particular attempt.
    */
    public String getStudentComments() {
    	try {
        OutcomeDefinition od = getOutcomeDefinition();
        if (od == null) {
          return null;
        }
        OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();

      if (aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
        return null;

    		if (getAttemptBasedOnAggregationModel() == null) {
              return null;
    	}
    	return getAttemptBasedOnAggregationModel().getStudentComments();
    } catch (Exception e) {
    	return null;
    }
      }

    public GradebookStatus getGradebookStatus()
    {
      return (GradebookStatus)_bbAttributes.getBbEnum("gradebookStatus");
    }

    public void setGradebookStatus(GradebookStatus Status)
    {
      _bbAttributes.setBbEnum("gradebookStatus", Status);
    }

    /**
     * Factory method for creating an attempt from the current outcome. Note: the attempt will not
     * be persisted to the data source unless its corresponding outcome is also persisted.
     * @return The newly created attempt
     */
    public Attempt createAttempt()
    {
    	Attempt attempt = new Attempt();
    	// The attempt takes this outcome's current ID. If the outcome has not been persisted yet,
    	// that ID is unset.
    	attempt.setOutcomeId( getId() );
    	addAttempt(attempt);
    	return attempt;
    }

    public Attempt getAttemptByAssessmentAttemptId(Id id)
    {
    	for (int i = 0; i < getAttemptCount(); i++)
    	{
    		Attempt a = getAttempt(i);
    		// A null result object ID on any attempt throws here.
    		if (a.getResultObjectId().equals(id))
    			return a;
    	}
    	return null;
    }

    public void addAttempt(int index, Attempt attempt)
    {
    	((List) _bbAttributes.getObject("attempts") ).add(index, attempt);
    }

    public void addAttempt(Attempt attempt)
    {
    	((List)_bbAttributes.getObject("attempts") ).add(attempt);
    }

    public void addOutcomeDefinition(OutcomeDefinition outcomeDef) {
        _bbAttributes.setObject("outcomeDefinition", outcomeDef);
    }

    public OutcomeDefinition getOutcomeDefinition() {
        return (OutcomeDefinition) _bbAttributes.getObject("outcomeDefinition");
    }

    public Attempt getAttempt(int index)
    {
        return ( (Attempt) ( (List) _bbAttributes.getObject("attempts")).get(index));
    }

    public Attempt setAttempt(int index, Attempt attempt)
    {
        return ( (Attempt) ( (List) _bbAttributes.getObject("attempts")).set(index, attempt));
    }

    public Attempt removeAttempt(int index)
    {
    	return ( (Attempt) ( (List) _bbAttributes.getObject("attempts")).remove( index) );
    }

    public int getAttemptCount()
    {
    	return ( (List) _bbAttributes.getObject("attempts")).size();
    }

    public List<Attempt> getAttemptList()
    {
    	return ( (List) _bbAttributes.getObject("attempts"));
    }

    public Attempt[] getAttempts()
    {
    	Attempt[] attempts = new Attempt[getAttemptCount()];
    	// The array is sized exactly, so toArray fills it in place and returns it.
    	return ( (Attempt[]) ( (List) _bbAttributes.getObject("attempts")).toArray(attempts) );
    }

    /**
     * The list is reused and its contents replaced, so references from getAttemptList stay valid.
     * A null array throws after the clear has already run.
     */
    public void setAttempts(Attempt[] attempts)
    {
    	( (List) _bbAttributes.getObject("attempts")).clear();
      	( (List) _bbAttributes.getObject("attempts") ).addAll( Arrays.asList(attempts) );
    }

    @SuppressWarnings("serial")
    public static abstract class GradebookStatus extends BbLabeledEnum
    {
      /** Name of the bundle that this class uses. */
      private final String _bundleName = "gradebook";

        /**
         * The Language Bundle Name
         * @return String returns the name of the bundle where the values can be found.
         */
        @Override
        protected String getBundleName()
        {
            return _bundleName;
        }

        /**
         * Enumerated values are not meant to be constructed by the external users.
         * @param fieldName
         * @param bundleDisplayKey
         */
        private GradebookStatus(String fieldName, String bundleDisplayKey)
        {
          super( fieldName, bundleDisplayKey );
        }

        public static final GradebookStatus GRADED = new GradebookStatus("GRADED","grade.status.graded"){};
     public static final GradebookStatus NEEDSGRADING = new GradebookStatus("NEEDSGRADING","grade.status.needsgrading"){};
     /**
      * DEFAULT is the same instance as GRADED, not a separate value.
      */
     public static final GradebookStatus DEFAULT = GRADED;
    }

}
