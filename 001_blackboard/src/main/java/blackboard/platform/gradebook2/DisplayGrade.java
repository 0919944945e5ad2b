/*
 * Builds the value shown for one gradebook cell: a schema-converted score, the unconverted raw
 * score, a text grade, an optional performance code, an override flag and flags describing the
 * item's grading schema. The public factories start from a loose score and grade pair, a single
 * attempt, a grade detail with its attempts, or a grade carrying an attempt score. Each resolves
 * the gradable item and its grading schema through findGradableItem. Each then chooses between a
 * posted manual override, a pending override and the attempt-derived value, and turns blank or "-"
 * grades into null. preferGrade then decides whether the score or the text is kept. Fields are set
 * only in the constructor, except the untranslated string, which getUntranslatedString fills in
 * and caches on first use.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public final class DisplayGrade {

  /**
   * Used as output when there is neither a raw score nor a grade, and treated as "no grade" when
   * it arrives as input.
   */
  private static final String NO_GRADE = "-";
  /**
   * Matches zero values like : 0 , 0.0, 0%
   */
  private static final Pattern ZERO_PATTERN = Pattern.compile("^\\s*0.?0*\\s*%?$");

  /**
   * Score after conversion by the grading schema, held at scale 5.
   */
  private BigDecimal _scoreBD;
  /**
   * Score before schema conversion, held at scale 5; getUntranslatedString reads it, and the
   * grade-detail factory reads an attempt's value so the schema is not applied twice.
   */
  private BigDecimal _rawScoreBD;
  private String _grade;
  private Boolean _scoredByAutomaticZero;
  private PerformanceCode _perfCode;
  private Boolean _isOverride;
  private boolean _isNumeric;
  private boolean _requiresSchemaKnowledgeToDisplay;
  /**
   * Empty until the first getUntranslatedString call computes it.
   */
  private String _untranslatedString;

  /**
   * BigDecimal.valueOf uses the double's shortest string form, so 0.1 becomes 0.1 rather than its
   * binary expansion.
   */
  @Deprecated
  private DisplayGrade(Double score, Double rawScore, String grade, Boolean isOverride, boolean isNumeric,
      boolean requiresSchemaKnowledgeToDisplay) {
    this((score == null ? null : BigDecimal.valueOf(score.doubleValue())),
        (rawScore == null ? null : BigDecimal.valueOf(rawScore.doubleValue())), grade, isOverride, isNumeric,
        requiresSchemaKnowledgeToDisplay);
  }

  /**
   * No performance code; otherwise passes everything through unchanged.
   */
  private DisplayGrade(BigDecimal scoreBD, BigDecimal rawScoreBD, String grade, Boolean isOverride, boolean isNumeric,
      boolean requiresSchemaKnowledgeToDisplay) {
    this(scoreBD, rawScoreBD, grade, null, isOverride, isNumeric, requiresSchemaKnowledgeToDisplay);
  }

  /**
   * Variant carrying the automatic-zero flag but no performance code.
   */
  private DisplayGrade(BigDecimal scoreBD, BigDecimal rawScoreBD, String grade, Boolean isOverride, boolean isNumeric,
      boolean requiresSchemaKnowledgeToDisplay, Boolean scoredByAutomaticZero) {
    this(scoreBD, rawScoreBD, grade, scoredByAutomaticZero, null, isOverride, isNumeric,
        requiresSchemaKnowledgeToDisplay);
  }

  /**
   * @param score the score as converted by the grading schema
   * @param rawScore the score before conversion by the grading schema
   */
  @Deprecated
  private DisplayGrade(Double score, Double rawScore, String grade, PerformanceCode perfCode, Boolean isOverride,
      boolean isNumeric, boolean requiresSchemaKnowledgeToDisplay) {
    this((score == null ? null : BigDecimal.valueOf(score.doubleValue())),
        (rawScore == null ? null : BigDecimal.valueOf(rawScore.doubleValue())), grade, perfCode, isOverride, isNumeric,
        requiresSchemaKnowledgeToDisplay);
  }

  /**
   * @param scoreBD the score as converted by the grading schema
   * @param rawScoreBD the score before conversion by the grading schema
   */
  private DisplayGrade(BigDecimal scoreBD, BigDecimal rawScoreBD, String grade, PerformanceCode perfCode,
      Boolean isOverride, boolean isNumeric, boolean requiresSchemaKnowledgeToDisplay) {
    this(scoreBD, rawScoreBD, grade, null, perfCode, isOverride, isNumeric, requiresSchemaKnowledgeToDisplay);
  }

  /**
   * @param scoreBD the score as converted by the grading schema
   * @param rawScoreBD the score before conversion by the grading schema
   */
  private DisplayGrade(BigDecimal scoreBD, BigDecimal rawScoreBD, String grade, Boolean scoredByAutomaticZero,
      PerformanceCode perfCode, Boolean isOverride, boolean isNumeric, boolean requiresSchemaKnowledgeToDisplay) {
    // Fixing scale 5 makes toPlainString print five decimals, e.g. 7.5 becomes "7.50000".
    _scoreBD = ((scoreBD == null) ? null : scoreBD.setScale(5, GradeFormat.ROUNDING_MODE));
    _rawScoreBD = ((rawScoreBD == null) ? null : rawScoreBD
        .setScale(5, GradeFormat.ROUNDING_MODE));
    _grade = grade;
    this._scoredByAutomaticZero = scoredByAutomaticZero;
    _perfCode = perfCode;
    _isOverride = isOverride;
    _isNumeric = isNumeric;
    _requiresSchemaKnowledgeToDisplay = requiresSchemaKnowledgeToDisplay;
  }

  // accessors
  /**
   * @deprecated use getScoreBigDecimal for correct behavior and to prevent precision loss.
   * @return The score as a Double.
   */
  @Deprecated
  public Double getScore() {
    BigDecimal score = getScoreBigDecimal();
    // Precision may be lost converting to double; a missing score stays null.
    return ((score == null) ? null : Double.valueOf(getScoreBigDecimal().doubleValue()));
  }

  /**
   * 
   * @return the score
   */
  public BigDecimal getScoreBigDecimal() {
    return _scoreBD;
  }

  public String getGrade() {
    return _grade;
  }

  /**
   * 
   * @return whether the grade was scored by automatic zero, or null if unknown.
   */
  public Boolean getScoredByAutomaticZero() {
    return _scoredByAutomaticZero;
  }

  public PerformanceCode getPerfCode() {
    return _perfCode;
  }

  public Boolean getIsOverride() {
    return _isOverride;
  }

  public boolean isNumeric() {
    return _isNumeric;
  }

  public boolean getRequiresSchemaKnowledgeToDisplay() {
    return _requiresSchemaKnowledgeToDisplay;
  }

  /**
   * A performance-code instance has grade "" and so does not count as null.
   */
  public boolean isNull() {
    return ((_scoreBD == null) && (_grade == null));
  }

  public boolean isOverride() {
    // An unknown (null) override flag reads as false.
    return ((_isOverride != null) && _isOverride.booleanValue());
  }

  public String getUntranslatedString() {
    // Reads the raw score rather than the converted one, so the schema's display value never
    // appears here.
    BigDecimal scoreBD = _rawScoreBD;
    String grade = _grade;
    if (_untranslatedString == null) {
      // Example: raw 8 with grade "B" gives "8.00000", grade "B" alone gives "B", and neither
      // gives "-"; an empty grade counts as missing.
      if ((scoreBD == null) && (StringUtil.isEmpty(grade)))
        _untranslatedString = NO_GRADE;
      else if (StringUtil.isEmpty(grade))
        _untranslatedString = scoreBD.toPlainString();
      else if (scoreBD == null) {
        _untranslatedString = _grade;
      } else // scoreBD != null AND grade is meaningful
        _untranslatedString = scoreBD.toPlainString();
    }
    return _untranslatedString;
  }

  // debuggable representation.

  @Override
  public String toString() {
    // Produces e.g. "{ score: 7.50000, grade: 'B', override: true }"; needComma records whether an
    // earlier part was written. The raw score, automatic-zero flag and schema flags are not
    // included.
    StringBuilder buf = new StringBuilder("{ ");
    boolean needComma = false;
    if (_scoreBD != null) {
      buf.append("score: ").append(_scoreBD.toPlainString());
      needComma = true;
    }
    if (_grade != null) {
      if (needComma) {
        buf.append(", ");
      } else {
        needComma = true;
      }
      buf.append("grade: '").append(_grade).append("'");
    }
    if (_perfCode != null) {
      if (needComma) {
        buf.append(", ");
      } else {
        needComma = true;
      }
      buf.append("perfCode: '").append(_perfCode.getId().toExternalString()).append("'");
    }
    if (_isOverride != null) {
      if (needComma) {
        buf.append(", ");
      } else {
        needComma = true;
      }
      buf.append("override: ").append(_isOverride.toString());
    }
    buf.append(" }");
    return buf.toString();
  }

  // creator

  /**
   * Prefer newInstanceBigDecimal for precision and correctness
   * 
   * @deprecated
   */
  @Deprecated
  public static DisplayGrade newInstance(Double score, Double rawScore, String grade, Boolean override) {
    // Converts both doubles with BigDecimal.valueOf and delegates.
    return newInstanceBigDecimal((score == null ? null : BigDecimal.valueOf(score.doubleValue())),
        (rawScore == null ? null : BigDecimal.valueOf(rawScore.doubleValue())), grade, override);
  }

  /**
   * 
   * @param scoreBD the score as converted by the grading schema
   * @param rawScoreBD the score before conversion by the grading schema
   */
  public static DisplayGrade newInstanceBigDecimal(BigDecimal scoreBD, BigDecimal rawScoreBD, String grade,
      Boolean override) {
    // No item is consulted, so the score is stored as given with no schema conversion, marked
    // numeric, and not needing schema knowledge.
    return new DisplayGrade(scoreBD, rawScoreBD, grade, override, true, false);
  }

  public static DisplayGrade nullInstanceBigDecimal() {
    // An empty instance: isNull is true and getUntranslatedString returns "-".
    return newInstanceBigDecimal(null, null, null, null);
  }

  public static DisplayGrade newInstance(AttemptDetail attempt, boolean ignoreStatus) {
    // The next three overloads pass null for whatever they lack and let findGradableItem supply
    // the item.
    return newInstance(attempt, null, null, ignoreStatus);
  }

  public static DisplayGrade newInstance(AttemptDetail attempt, GradableItem item, boolean ignoreStatus) {
    return newInstance(attempt, null, item, ignoreStatus);
  }

  public static DisplayGrade newInstance(AttemptDetail attempt, GradeDetail grade, boolean ignoreStatus) {
    return newInstance(attempt, grade, null, ignoreStatus);
  }

  /**
   * Throws IllegalArgumentException for a null attempt or when no gradable item can be found.
   */
  public static DisplayGrade newInstance(GradeDisplayableAttempt attempt, GradeDetail gradeDetail,
      GradableItem gradableItem, boolean ignoreStatus) {
    if (attempt == null)
      throw new IllegalArgumentException("attempt cannot be null");

    BigDecimal scoreBD = null;
    String grade = null;

    // Never returns null, so the later call to gradableItem.getPointsBigDecimal() is always on a
    // real item.
    gradableItem = findGradableItem(attempt, gradeDetail, gradableItem);
    // A null status leaves both score and grade null, so the instance displays as empty.
    AttemptStatus status = attempt.getStatus();
    
    // show the score only if the attempt is graded, or if the status is to be ignored
    if (status != null && (ignoreStatus || status.isGraded())) {

      // Rescales only when a score exists; null passes through.
      scoreBD = (attempt.getScoreBigDecimal() == null ? attempt.getScoreBigDecimal() : attempt.getScoreBigDecimal()
          .setScale(5, GradeFormat.ROUNDING_MODE));
      grade = getEffectiveStringGrade(attempt.getGrade());

      // With no score, or on a text schema, the score is dropped and only the text grade is kept.
      if (preferGrade(scoreBD, grade, gradableItem)) {
        scoreBD = null;
      }
      // For an ungraded attempt a score of zero is not considered a score, unless there is a textual grade
      // as well.
      else if (!status.isGraded() && scoreBD != null && scoreBD.compareTo(BigDecimal.ZERO) == 0 && grade == null) {
        scoreBD = null;
      }
      else if (gradableItem != null){
        // make sure we show the grade that belongs with the score.
        grade = getSchemaGrade(scoreBD, gradableItem);
      }
    }

    // The raw score is kept alongside the converted one, which uses the item's points possible;
    // the override flag stays unknown.
    return new DisplayGrade(getSchemaScore(scoreBD, gradableItem, gradableItem.getPointsBigDecimal()), scoreBD,
        grade, null /* isOverride */, isPurelyNumeric(gradableItem), requiresSchemaKnowledgeToDisplay(gradableItem));
  }

  /**
   * 
   * @param gradeDetail
   * @param gradableItem
   * @param isForPostedGrade whether to use the posted grade rather than the pending one
   * @param ignoreAttemptStatus Whether we should show the grade detail grade, regardless of the attempt status
   */
  public static DisplayGrade newInstance(GradeDetail gradeDetail, GradableItem gradableItem,
      boolean isForPostedGrade, boolean ignoreAttemptStatus) {
    // Throws IllegalArgumentException for a null detail or when no gradable item can be found.
    if (gradeDetail == null)
      throw new IllegalArgumentException("gradeDetail cannot be null");

    gradableItem = findGradableItem(null, gradeDetail, gradableItem);

    // A performance code takes precedence over everything else: no score, grade "", override true,
    // and not numeric.
    if (null != gradeDetail.getPerfCodeId()) {

      //Defensive code
      BigDecimal nullBD = null;
      return new DisplayGrade(nullBD, null /*rawScore*/, "", gradeDetail.getPerfCode(), true, false,
          requiresSchemaKnowledgeToDisplay(gradableItem));
    }

    String grade = null;
    BigDecimal scoreBD = null;
    BigDecimal effectiveScoreBD = null;
    String effectiveGrade = null;

    // Whether the current user may view course grades decides whether pending overrides are
    // considered.
    boolean viewCourseGradesAllowed = GradebookEntitlement.ViewCourseGrades.isEntitled();
    boolean isOverridenPostedGrades = gradeDetail.isOverridden();
    boolean isOverridenPendingGrades = ((null != gradeDetail.getPendingManualGrade()) ? true : false);
    boolean isOverride = false;

    // The attempt path is taken when there is no posted override and the pending override is
    // either absent or not visible to this user.
    if (!isOverridenPostedGrades && (!viewCourseGradesAllowed || !isOverridenPendingGrades)) {
      // Not overridden: use the grade aggregated from the attempts
      isOverride = false;
      GradableItem.AttemptAggregationModel aggregationModel = gradableItem.getAggregationModel();
      if (GradableItem.AttemptAggregationModel.AVERAGE.equals(aggregationModel)) {
        // isForPostedGrade picks between the two average getters; the grade comes from the schema
        // value of that average.
        effectiveScoreBD = isForPostedGrade ? gradeDetail.getAverageScoreBigDecimal()
            : gradeDetail.getUpAverageScoreBigDecimal();
        effectiveGrade = (effectiveScoreBD == null) ? null : gradableItem.getSchemaValue(effectiveScoreBD);
      } else {
        // For other models the detail chooses one attempt; an invalid id leaves score and grade
        // null.
        Id attemptId = gradeDetail.getGradeAttemptId(aggregationModel, isForPostedGrade);
        if (Id.isValidPkId(attemptId)) {
          AttemptDetail attemptDetail = gradeDetail.getAttempt(attemptId, null);
          if (attemptDetail != null) {
            // Recurses through the attempt's own display grade.
            DisplayGrade attemptDisplayGrade = attemptDetail.getDisplayGrade(gradeDetail, gradableItem,
                ignoreAttemptStatus);
            // Takes the raw score so getSchemaScore below converts it only once.
            effectiveScoreBD = attemptDisplayGrade._rawScoreBD;
            if (effectiveScoreBD != null)
              effectiveScoreBD = effectiveScoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
            effectiveGrade = attemptDisplayGrade.getGrade();
          }
        }
      }
    } else {

      /**
       * Check if have permission to view course grades.
       */
      if (!viewCourseGradesAllowed && !ignoreAttemptStatus) {
        if (!ignoreAttemptStatus) {
          grade = gradeDetail.getManualGrade();
          scoreBD = gradeDetail.getManualScoreBigDecimal();
          if (scoreBD != null)
            scoreBD = scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
        }
      }
      // Overridden by a pending manual grade.
      else if (viewCourseGradesAllowed && isOverridenPendingGrades) {
        // For an entitled user a pending override wins over the posted manual grade.
        grade = gradeDetail.getPendingManualGrade();
        scoreBD = gradeDetail.getPendingManualScoreBigDecimal();
        if (scoreBD != null)
          scoreBD = scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
      }
      // Is overridden by a manual grade,
      else
      {
        grade = gradeDetail.getManualGrade();
        scoreBD = gradeDetail.getManualScoreBigDecimal();
        if (scoreBD != null)
          scoreBD = scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
      }
      // All three override branches mark the result as an override.
      isOverride = true;
      grade= getEffectiveStringGrade(grade);

      // Same choice as the attempt path: on a text schema, or with no score, the text grade is
      // shown; otherwise the schema value of the score replaces it.
      if(preferGrade(scoreBD, grade, gradableItem)) {
        effectiveScoreBD = null;
        effectiveGrade = grade;
      } else {
        effectiveScoreBD = scoreBD;
        effectiveGrade = gradableItem.getSchemaValue(effectiveScoreBD);
      }
    }

    // Only this factory and the next one pass the automatic-zero flag through.
    return new DisplayGrade(getSchemaScore(effectiveScoreBD, gradableItem, gradableItem.getPointsBigDecimal()),
        effectiveScoreBD, effectiveGrade, isOverride /* isOverride */, 
        isPurelyNumeric(gradableItem), requiresSchemaKnowledgeToDisplay(gradableItem), gradeDetail.getAutomaticZero());
  }

  public static DisplayGrade newInstance(GradeWithAttemptScore gradeWithAttemptScore, GradableItem gradableItem) {
    if (gradeWithAttemptScore == null)
      throw new IllegalArgumentException("gradeWithAttemptScore cannot be null");

    // Only the passed item is used, so a null item throws IllegalArgumentException.
    gradableItem = findGradableItem(null, null, gradableItem);
    if (null != gradeWithAttemptScore.getPerfCodeId()) {

      //Defensive code
      BigDecimal nullBD = null;
      return new DisplayGrade(nullBD, null /*rawScore*/, "", gradeWithAttemptScore.getPerfCode(), true, false,
          requiresSchemaKnowledgeToDisplay(gradableItem));
    }

    // make sure the gradeWithAttemptScore has the gradableItem.
    GradableItem gradableItemInAttempt = gradeWithAttemptScore.getGradableItem();
    // The item is attached to the argument when it has none; a different item id throws instead.
    if (gradableItemInAttempt == null)
      gradeWithAttemptScore.setGradableItem(gradableItem);
    else if (!gradableItemInAttempt.getId().equals(gradableItem.getId()))
      throw new IllegalArgumentException(
          "gradeWithAttemptScore gradableItem Id doesn't match provided gradableitem");

    BigDecimal scoreBD = null;
    String grade = null;

    boolean viewCourseGradesAllowed = GradebookEntitlement.ViewCourseGrades.isEntitled();
    boolean isOverridenPostedGrades = gradeWithAttemptScore.isOverridden();
    boolean isOverridenPendingGrades = ((null != gradeWithAttemptScore.getPendingManualGrade()) ? true : false);
    boolean isOverride = false;

    // Same override rules as the grade-detail factory, but the score and grade come straight from
    // the object; the constructor applies the scale.
    if (!isOverridenPostedGrades && (!viewCourseGradesAllowed || !isOverridenPendingGrades)) {

      isOverride = false;

      grade = getEffectiveStringGrade(gradeWithAttemptScore.getAttemptGrade());
      scoreBD = gradeWithAttemptScore.getAttemptScoreBigDecimal();
    } else {
      /*
       * Case 2: The overridden grade is the only grade
       */
      if (viewCourseGradesAllowed && isOverridenPendingGrades) {
        // For an entitled user a pending override wins over the posted manual grade.
        grade = gradeWithAttemptScore.getPendingManualGrade();
        scoreBD = gradeWithAttemptScore.getPendingManualScoreBigDecimal();
      } else {
        grade = gradeWithAttemptScore.getManualGrade();
        scoreBD = gradeWithAttemptScore.getManualScoreBigDecimal();
      }

      isOverride = true;
      grade = getEffectiveStringGrade(grade);
    }

    BigDecimal effectiveScore = null;
    String effectiveGrade = null;

    if(preferGrade(scoreBD, grade, gradableItem)) {
      effectiveScore = null;
      effectiveGrade = grade;
    } else {
      effectiveScore = scoreBD;
      // The schema value here comes from gradeWithAttemptScore rather than from the item.
      effectiveGrade = gradeWithAttemptScore.getSchemaValue(effectiveScore);
    }

    // Points possible are taken from gradeWithAttemptScore rather than from the item.
    return new DisplayGrade(getSchemaScore(effectiveScore, gradableItem, gradeWithAttemptScore.getPointsPossibleBigDecimal()),
        effectiveScore, effectiveGrade, isOverride /* isOverride */,
        isPurelyNumeric(gradableItem), requiresSchemaKnowledgeToDisplay(gradableItem),
        gradeWithAttemptScore.getAutomaticZero());
  }

  /**
   * Returns the score unchanged when the score or points are missing or no schema loads; e.g. raw
   * 8 on an item without a schema stays 8.
   */
  private static BigDecimal getSchemaScore(BigDecimal scoreBD, GradableItem gradableItem, BigDecimal pointsPossibleBD) {
    BigDecimal result = scoreBD;
    if (null != scoreBD && null != pointsPossibleBD) {
      GradingSchema gradingSchema = gradableItem.loadGradingSchema();
      if (null != gradingSchema) {
        result = gradingSchema.getScore(scoreBD, pointsPossibleBD);
      }
    } 
    return result;
  }

  private static String getSchemaGrade(BigDecimal scoreBD, GradableItem gradableItem) {
    String result = null;
    // No score gives no grade.
    if (scoreBD != null) {
      result = gradableItem.getSchemaValue(scoreBD);
    }

    return result;
  }

  private static boolean requiresSchemaKnowledgeToDisplay(GradableItem gradableItem) {
    // False unless an item, its schema and the schema's scale type are all present.
    GradingSchema schema = (gradableItem == null ? null : gradableItem.getGradingSchema());
    boolean requiresSchemaKnowledgeToDisplay = false;
    if (schema != null) {
      BaseGradingSchema.Type scaleType = schema.getScaleType();
      if (scaleType != null)
        requiresSchemaKnowledgeToDisplay = scaleType.getRequiresSchemaKnowledgeToDisplay();
    }
    return requiresSchemaKnowledgeToDisplay;
  }

  /*
   * Return true unless the schema's scale type has a display value that is not purely numeric
   */
  private static boolean isPurelyNumeric(GradableItem gradableItem) {
    GradingSchema schema = (gradableItem == null ? null : gradableItem.getGradingSchema());
    // The true default makes a missing item, schema or scale type count as numeric.
    boolean isNumeric = true;
    if (schema != null) {
      BaseGradingSchema.Type scaleType = schema.getScaleType();
      if (scaleType != null)
        isNumeric = scaleType.isDisplayValuePurelyNumeric();
    }
    return isNumeric;
  }

  /**
   * Lookup order: the passed item, then the grade detail's attached item, then the attempt's item.
   * After that it loads by id, taken from the grade detail or from a grade detail fetched by the
   * attempt's grade id.
   */
  private static GradableItem findGradableItem(GradeDisplayableAttempt attemptDetail, GradeDetail gradeDetail,
      GradableItem gradableItem) {
    if (gradableItem == null) {
      if (gradeDetail != null && gradeDetail.haveGradableItem())
        gradableItem = gradeDetail.getGradableItem();
      else if (attemptDetail != null && attemptDetail.haveGradableItem())
        gradableItem = attemptDetail.getGradebookItem();
      if (gradableItem == null) {
        Id gradableItemId = null;
        if (gradeDetail != null)
          gradableItemId = gradeDetail.getGradableItemId();
        else if (attemptDetail != null) {
          gradeDetail = GradebookManagerFactory.getInstance().getGradeDetailById(attemptDetail.getGradeId());
          if (gradeDetail != null)
            gradableItemId = gradeDetail.getGradableItemId();
        }
        if (Id.isValidPkId(gradableItemId)) {
          try {
            gradableItem = GradebookCachingLoader.getInstance().getGradableItemById(gradableItemId);
          } catch (KeyNotFoundException e) {
            // A missing item is rethrown unchecked, so callers need no checked handling.
            throw new PersistenceRuntimeException(e);
          }
        }
      }
    }

    // make sure that at least we have a gradableItem instance
    if (gradableItem == null) {
      throw new IllegalArgumentException("Could not locate gradableItem");
    }

    // load the grading schema if the item has one that is not loaded yet
    if (Id.isValidPkId(gradableItem.getGradingSchemaId())) {
      GradingSchema gradingSchema = gradableItem.getGradingSchema();
      if (gradingSchema == null) {
        try {
          gradingSchema = GradebookCachingLoader.getInstance().getGradingSchemaById(gradableItem.getGradingSchemaId());
        } catch (KeyNotFoundException e) {
          throw new PersistenceRuntimeException(e);
        }
        gradableItem.setGradingSchema(gradingSchema);
      }
    }

    return gradableItem;
  }

  /**
   * Takes in the string grade, trimmed; returns NULL IF "" or "-" or NULL.
   */
  private static String getEffectiveStringGrade(final String grade) {
    
    String result = grade;
    if(result != null) {
      // Trimming first lets " - " match the no-grade marker, while " B " becomes "B".
      result = result.trim();
      if(StringUtil.isEmpty(result) || NO_GRADE.equals(result)) {
        result  = null; 
      }
    }
    
    return result;
  }
  
  /**
   * Whether the text grade should be shown instead of the score: there is no score, or the item uses a text
   * grading schema.
   */
  private static boolean preferGrade(final BigDecimal scoreBD, final String grade, final GradableItem gradableItem) {
    // Example: a text-schema item with score 8 and grade "Complete" returns true, so the score is
    // dropped.
    return scoreBD == null || (null != gradableItem && null != gradableItem.getGradingSchema() && BaseGradingSchema.Type.TEXT == gradableItem.getGradingSchema().getScaleType());
  }
}
