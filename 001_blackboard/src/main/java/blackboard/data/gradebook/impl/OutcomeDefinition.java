package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.BbLabeledEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>IMM Gradebook. New code should use GradableItem instead of this class.</b>
 * </p>
 * <p>
 * In a course, column in the Grade Center or cell in the Gradebook. Add a column to hold the grades for
 * assessments. Use to hold grades for forum discussions, papers written in class, and extra credit
 * assignments.
 * </p>
 * <p>
 * Column data must be kept as it is displayed. For example, items that display using a scale instead of a
 * point value must be stored with the letter grade.
 * </p>
 * <p>
 * <b>Deprecated.</b> This class has been deprecated as part of the update to new interfaces required by the new
 * Gradebook.
 * </p>
 */
@Deprecated
public class OutcomeDefinition extends BbObject implements ScoreProviderTool.GradableItemInfo, IOutcomeDefinition
{
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 483693971166367465L;

  /**
   * This class has a data type of <code>OutcomeDefinition.DATA_TYPE</code>.
   */
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinition.class);

  private OutcomeDefinitionCategory _category = null;
  private OutcomeDefinitionScale _scale = null;
  private final List<Outcome> _outcomes = new ArrayList<Outcome>();
  private final Map<Id, Outcome> _outcomeCourseMembershipMap = new HashMap<Id, Outcome>();
  private boolean _lazyLoad = true;
  private final BbLocale _locale = LocaleManagerFactory.getInstance().getLocale();
  private final BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle(
      "gradebook");
  private boolean _courseContentLoaded = false;
  private Content _courseContent = null;

  /** Creates an outcome definition with default attribute values. */
  public OutcomeDefinition()
  {
    _bbAttributes.setId("courseId", Id.UNSET_ID);
    _bbAttributes.setId("categoryId", Id.UNSET_ID);
    _bbAttributes.setId("scaleId", Id.UNSET_ID);
    _bbAttributes.setId("secondaryScaleId", Id.UNSET_ID);
    _bbAttributes.setString("title", null);
    _bbAttributes.setString("display_title", null);
    _bbAttributes.setString("description", null);
    _bbAttributes.setInteger("position", null);
    _bbAttributes.setCalendar("date", null);
    _bbAttributes.setString("linkId", null);
    _bbAttributes.setBoolean("isVisible", true);
    // Possible is stored at scale 15, the same scale setPossible uses, so values compare the same
    // whichever path set them.
    _bbAttributes.setBigDecimal("possible", BigDecimal.ZERO.setScale(15, GradeFormat.ROUNDING_MODE));
    _bbAttributes.setBigDecimal("weight", BigDecimal.ZERO);
    _bbAttributes.setBbEnum("calculationType", CalculationType.DEFAULT);
    _bbAttributes.setBoolean("isScorable", true);
    _bbAttributes.setBoolean("isHideAttempt", false);
    _bbAttributes.setCalendar("dateCreated", java.util.Calendar.getInstance());
    _bbAttributes.setCalendar("dateModified", java.util.Calendar.getInstance());
    _bbAttributes.setId("asiObjectId", Id.UNSET_ID);
    _bbAttributes.setId("contentId", Id.UNSET_ID);
    _bbAttributes.setString("handlerUrl", null);
    _bbAttributes.setString("analysisUrl", null);
    _bbAttributes.setString("scoreProviderHandle", null);
    _bbAttributes.setBoolean("ignoreUnscoredAttempts", false);
    _bbAttributes.setBbEnum("aggregationModel", AggregationModel.DEFAULT);
    _bbAttributes.setBoolean("deleted_ind", false);
    _bbAttributes.setBoolean("showStatsToStudents", false);
    // A column allows a single attempt unless this is changed.
    _bbAttributes.setInteger("multiple_attempts", 1);
    _bbAttributes.setInteger("grading_decimal_places", null);
    _bbAttributes.setBigDecimal("tool_computed_points", null);
    _bbAttributes.setBoolean("delegated_grading_ind", false);
    _bbAttributes.setBoolean("anonymous_grading_ind", false);
    _bbAttributes.setCalendar("anon_grading_release_date", null);
    _bbAttributes.setJavaEnum("anon_grading_rel_crit", null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The ID of the related course to which this belongs.
   * 
   * @return the course ID
   */
  @Override
  public Id getCourseId()
  {
    return _bbAttributes.getId("courseId");
  }

  /**
   * Sets the ID of the related course to which this belongs.
   * 
   * @param courseId the related course ID
   */
  @Override
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("courseId", courseId);
  }

  /**
   * The category ID with which this is associated.
   * 
   * @return the category ID
   */
  @Override
  public Id getCategoryId()
  {
    return _bbAttributes.getId("categoryId");
  }

  /**
   * Sets the category ID with which this is associated.
   * 
   * @param categoryId the category assigned to the outcome definition
   */
  @Override
  public void setCategoryId(Id categoryId)
  {
    _bbAttributes.setId("categoryId", categoryId);
  }

  /**
   * The primary score type ID for the score.
   * 
   * @return the ID of the scale used to grade this column
   */
  @Override
  public Id getScaleId()
  {
    return _bbAttributes.getId("scaleId");
  }

  /**
   * Sets the primary score type ID for the score.
   * 
   * @param scaleId the scale to use to grade this column
   */
  @Override
  public void setScaleId(Id scaleId)
  {
    _bbAttributes.setId("scaleId", scaleId);
  }

  /**
   * The alternate score type ID.
   * 
   * @return the ID of the second scale used to grade this column, can be <code>Id.UNSET_ID</code>
   */
  public Id getSecondaryScaleId()
  {
    return _bbAttributes.getId("secondaryScaleId");
  }

  /**
   * Sets the alternate score type ID.
   * 
   * @param scaleId the second scale to use to grade this column
   */
  public void setSecondaryScaleId(Id scaleId)
  {
    _bbAttributes.setId("secondaryScaleId", scaleId);
  }

  /**
   * An assessment ID for linking to an Outcome Definition.
   * 
   * @return the assessment ID
   */
  public Id getAsiDataId()
  {
    return _bbAttributes.getId("asiObjectId");
  }

  /** {@inheritDoc} */
  @Override
  public Id getAssessmentId()
  {
    return getAsiDataId();
  }

  /**
   * Sets an assessment ID for linking to an Outcome Definition.
   * 
   * @param asiDataId and assessment ID
   */
  public void setAsiDataId(Id asiDataId)
  {
    _bbAttributes.setId("asiObjectId", asiDataId);
  }

  /**
   * An external content ID which links to a course content.
   * 
   * @return the content ID
   */
  public Id getContentId()
  {
    return _bbAttributes.getId("contentId");
  }

  /**
   * Sets the course content ID for linking outcomes to course content.
   * 
   * @param contentId the content ID to set
   */
  public void setContentId(Id contentId)
  {
    _bbAttributes.setId("contentId", contentId);
  }

  /**
   * Returns the persistent title (untranslated) for resource keys.
   * 
   * @return the persistent title for resource keys for untranslated strings
   */
  public String getPersistentTitle()
  {
    // Calculated columns return a fixed resource key chosen by the running (ignore unscored) flag
    // and the weighted flag. The stored title is used only for non-calculated columns.
    String title = "";
    if (isCalculated())
    {
      if (isIgnoreUnscoredAttempts())
      {
        if (isWeightedTotal())
          title = "OutcomeDefinition.RunningWeightedTotal.title";
        else
          title = "OutcomeDefinition.RunningTotal.title";
      }
      else
      {
        if (isWeightedTotal())
          title = "OutcomeDefinition.WeightedTotal.title";
        else
          title = "OutcomeDefinition.Total.title";
      }
    }
    else
      title = _bbAttributes.getSafeString("title");
    return title;
  }

  /**
   * The title for this column, displayed in the Grade Center to instructors.
   * 
   * @return the outcome definition title
   */
  @Override
  public String getTitle()
  {
    // The title is looked up as a bundle key. getStringWithDefault is given the raw title, so
    // plain titles pass through as they are.
    return _bundle.getStringWithDefault(getPersistentTitle());
  }

  /**
   * The title for this column, displayed in course content areas to student as well.
   * 
   * @return an outcome definition instructor viewable display title
   */
  public String getDisplayTitle()
  {
    return _bbAttributes.getSafeString("display_title");
  }

  /**
   * Sets the title for this column, displayed in course content areas to student as well.
   * 
   * @param title an outcome definition instructor viewable display title
   */
  public void setDisplayTitle(String title)
  {
    _bbAttributes.setString("display_title", title);
  }

  /**
   * Sets the title for this column, displayed in the Grade Center to instructors.
   * 
   * @param title an outcome definition instructor viewable title
   */
  @Override
  public void setTitle(String title)
  {
    _bbAttributes.setString("title", title);
  }

  /**
   * Returns the persistent description without a resource key substitution.
   * 
   * @return the persistent description without a resource key substitution
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getString("description");
  }

  /**
   * The description for this column, displayed in the Grade Center to instructors.
   * 
   * @return the outcome definition instructor viewable description
   */
  @Override
  public String getDescription()
  {
    return _bundle.getStringWithDefault(getPersistentDescription());
  }

  /**
   * Sets a description for this column, displayed in the Grade Center to instructors.
   * 
   * @param description an outcome definition instructor viewable description
   */
  @Override
  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description);
  }

  /**
   * The position of the column in the Grade Center to instructors.
   * 
   * @return the outcome definition column position, or 0 when it is not set
   */
  @Override
  public int getPosition()
  {
    return _bbAttributes.getSafeInteger("position");
  }

  /**
   * Position of the column in the Grade Center to instructors.
   * 
   * @param position the outcome definition column position
   */
  @Override
  public void setPosition(int position)
  {
    _bbAttributes.setInteger("position", position);
  }

  /**
   * Returns the number of multiple attempts for this column.
   * 
   * @return the number of multiple attempts
   */
  public int getMultipleAttempts()
  {
    return _bbAttributes.getInteger("multiple_attempts");
  }

  /**
   * Sets the number of multiple attempts for this column.
   * 
   * @param multipleAttempts the number of multiple attempts
   */
  public void setMultipleAttempts(int multipleAttempts)
  {
    _bbAttributes.setInteger("multiple_attempts", multipleAttempts);
  }

  /**
   * Returns the persisted aggregation model.
   * @return <code>AggregationModel</code> the aggragation model.
   */
  public AggregationModel getAggregationModel()
  {
    return (AggregationModel)_bbAttributes.getBbEnum("aggregationModel");
  }

  /**
   * Sets the aggregation model for multiple attempts for this column.
   * 
   * @param aggregationModel the aggregation model for this column
   */
  public void setAggregationModel(AggregationModel aggregationModel)
  {
    _bbAttributes.setBbEnum("aggregationModel", aggregationModel);
  }

  /**
   * The due date for the column.
   * 
   * @return the dueDate a <code>java.util.Calendar</code> class instance
   */
  @Override
  public java.util.Calendar getDueDate()
  {
    return _bbAttributes.getCalendar("date");
  }

  /**
   * @return a <code>String</code> representating the short format in which the date will be displayed.
   */
  public String getSimpleDueDate()
  {
    String calendarDate = null;
    if (getDueDate() != null)
    {
      // Returns null when no due date is set.
      return _locale.formatDate(getDueDate().getTime(), BbLocale.Date.SHORT);
    }
    return calendarDate;
  }

  /**
   * Determines if the due date is being used.
   * @return returns <code>boolean</code> true if the due date is not null
   */
  public boolean isDueDateInUse()
  {
    return getDueDate() == null ? false : true;

  }

  /**
   * Sets the due date for the column.
   * 
   * @param dueDate a <code>java.util.Calendar</code> class instance
   */
  @Override
  public void setDueDate(java.util.Calendar dueDate)
  {
    _bbAttributes.setCalendar("date", dueDate);
  }

  /**
   * The handler url for retrieving the grading page of a column if the grade is not awarded in the Grade Center.
   * 
   * @return the grading url
   */
  @Override
  public String getHandlerUrl()
  {
    return _bbAttributes.getString("handlerUrl");
  }

  /**
   * Sets the handler url for retrieving the grading page of a column if the grade is not awarded in the Grade Center.
   * 
   * @param handler the grading url
   */
  @Override
  public void setHandlerUrl(String handler)
  {
    _bbAttributes.setString("handlerUrl", handler);
  }

  /**
   * The URL of a tool for launching if the item has a tool.
   * 
   * @return the analysis url
   */
  public String getAnalysisUrl()
  {
    return _bbAttributes.getString("analysisUrl");
  }

  /**
   * Sets the URL of a tool for launching if the item has a tool.
   * 
   * @param analysisUrl an analysis URL
   */
  public void setAnalysisUrl(String analysisUrl)
  {
    _bbAttributes.setString("analysisUrl", analysisUrl);
  }

  /**
   * The handle of the score provider used when grading the item; empty if not set.
   * 
   * @return the score provider handle
   */
  @Override
  public String getScoreProviderHandle()
  {
    return _bbAttributes.getSafeString("scoreProviderHandle");
  }

  /**
   * Sets the handle of a score provider to display when grading the item.
   * 
   * @param handle the provider handle to set
   */
  public void setScoreProviderHandle(String handle)
  {
    _bbAttributes.setString("scoreProviderHandle", handle);
  }

  /**
   * The link ID (a pointer) used by some applications to link back to the application.
   * 
   * @return the link ID for an application
   */
  @Override
  public String getLinkId()
  {
    return _bbAttributes.getString("linkId");
  }

  /**
   * Sets the link ID (a pointer) used by some applications to link back to the application.
   * 
   * @param linkId an application defined LINK id
   */
  @Override
  public void setLinkId(String linkId)
  {
    _bbAttributes.setString("linkId", linkId);
  }

  /**
   * Whether the column is visible to the student.
   * 
   * @return whether the column is visible in the student's Grade page.
   */
  @Override
  public boolean isVisible()
  {
    return _bbAttributes.getBoolean("isVisible");
  }

  /**
   * Sets whether the column is visible to the student.
   * 
   * @param isVisible whether the column is visible in the student's Grade page.
   */
  @Override
  public void setVisible(boolean isVisible)
  {
    _bbAttributes.setBoolean("isVisible", isVisible);
  }


  /**
   * Determines if a column that displays a description also displays a link to an attempt view for a student.
   * 
   * @return whether a column that displays a description also displays a link to an attempt view
   */
  public boolean getHideAttempt()
  {
    return _bbAttributes.getBoolean("isHideAttempt");
  }

  /**
   * Determines whether a column that displays a description also displays a link to an attempt view for a student.
   * 
   * @param showAttempt whether a column that displays a description also displays a link to an attempt view
   */
  @Override
  public void setHideAttempt(boolean showAttempt)
  {
    // The parameter value is stored as isHideAttempt as is.
    _bbAttributes.setBoolean("isHideAttempt", showAttempt);
  }

  /**
   * The number of points possible for the column. If the column displays using a scale (letters or text, for example),
   * this field is 0.00.
   * 
   * @return the points possible
   * @deprecated use getPossibleBigDecimal()
   */
  @Deprecated
  @Override
  public float getPossible()
  {
    BigDecimal p = getPossibleBigDecimal();
    // A null possible reads as 0 here. Converting to float can lose precision, so use
    // getPossibleBigDecimal where exactness matters.
    return p == null ? 0.0f : p.floatValue();
  }


  /**
   * The number of points possible for the column. If the column displays using a scale (letters or text, for example),
   * this field is 0.00.
   * 
   * @return the points possible
   */
  @Override
  public BigDecimal getPossibleBigDecimal()
  {
    return _bbAttributes.getSafeBigDecimal("possible");
  }

  /**
   * Points possible for the column.
   * 
   * @param possible the points possible
   * @deprecated use setPossible(BigDecimal possible)
   */
  @Deprecated
  @Override
  public void setPossible(float possible)
  {
    setPossible(BigDecimal.valueOf(possible));
  }

  /**
   * Points possible for the column.
   * 
   * @param possibleBD the points possible
   */

  @Override
  public void setPossible(BigDecimal possibleBD)
  {
    if (possibleBD != null)
    {
      // Scale 15 matches the constructor default and the AVERAGE result. For example, 7.5 becomes
      // 7.500000000000000.
      possibleBD = possibleBD.setScale(15, GradeFormat.ROUNDING_MODE);
    }

    // While an override is active (tool_computed_points not null), the new value replaces the
    // saved tool value, not the displayed "possible". The override therefore stays in effect until
    // revertOverriddenPoints copies the saved value back.
    if (_bbAttributes.getBigDecimal("tool_computed_points") != null)
    {
      _bbAttributes.setBigDecimal("tool_computed_points", possibleBD);
    }
    else
    {
      _bbAttributes.setBigDecimal("possible", possibleBD);
    }
  }


  /**
   * The weight for the column if used within a weighted total column.
   * 
   * @return the column weight
   * @deprecated use getWeightBigDecimal
   */
  @Deprecated
  @Override
  public float getWeight()
  {
    BigDecimal w = getWeightBigDecimal();
    return w == null ? 0.0f : w.floatValue();
  }

  /**
   * The weight for the column if used within a weighted total column.
   * 
   * @return the column weightBD
   */
  @Override
  public BigDecimal getWeightBigDecimal()
  {
    return _bbAttributes.getSafeBigDecimal("weight");
  }

  /**
   * The weight for the column if used within a weighted total column.
   * 
   * @param weight the column weight
   * @deprecated use setWeight(BigDecimal weight)
   */
  @Deprecated
  @Override
  public void setWeight(float weight)
  {
    setWeight(BigDecimal.valueOf(weight));

  }

  /**
   * The weight for the column if used within a weighted total column.
   * 
   * @param weightBD the column weight
   */
  @Override
  public void setWeight(BigDecimal weightBD)
  {
    _bbAttributes.setBigDecimal("weight", weightBD);
  }

  /**
   * Returns the date that this column was added by an instructor.
   * @return returns <code>Calendar</code>
   */
  public java.util.Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated");
  }

  /**
   * Gets the date when the column was added to the Grade Center. Returns the date in a short format to be displayed in
   * the UI.
   * 
   * @return the short format of the column creation date.
   */
  public String getSimpleDateCreated()
  {
    if (null == getDateCreated())
    {
      // A missing creation date displays as the common hyphen separator instead of a date.
      return BundleManagerFactory.getInstance().getBundle("common").getString(
          "common.separator.hyphen");
    }
    return _locale.formatDate(getDateCreated().getTime(), BbLocale.Date.SHORT);
  }

  /**
   * Set the date when the instructor added this column.
   * 
   * @param dateCreated the date when the instructor added this column.
   */
  public void setDateCreated(java.util.Calendar dateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", dateCreated);
  }

  /**
   * Returns the last time an instructor modified the column.
   * 
   * @return the last time an instructor modified the column.
   */
  public java.util.Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified");
  }

  /**
   * Sets the date when the instructor modified this column.
   * 
   * @param dateModified the date when the instructor modified this column.
   */
  public void setDateModified(java.util.Calendar dateModified)
  {
    _bbAttributes.setCalendar("dateModified", dateModified);
  }

  /**
   * Whether the column can be scored.
   * 
   * @return whether the column can be scored.
   */
  public boolean isScorable()
  {
    return _bbAttributes.getBoolean("isScorable");
  }

  /**
   * Whether unscored attempts are ignored, which makes a calculated column a running total.
   * 
   * @return whether unscored attempts are ignored.
   */
  public boolean isIgnoreUnscoredAttempts()
  {
    boolean isIgnoreUnscoredAttempts = false;
    // A null stored flag counts as false.
    Boolean b = _bbAttributes.getBoolean("ignoreUnscoredAttempts");
    if (b != null)
    {
      isIgnoreUnscoredAttempts = b.booleanValue();
    }
    return isIgnoreUnscoredAttempts;
  }

  /**
   * Sets whether unscored attempts are ignored.
   * 
   * @param value whether unscored attempts are ignored
   */
  public void setIgnoreUnscoredAttempts(boolean value)
  {
    _bbAttributes.setBoolean("ignoreUnscoredAttempts", value);
  }

  /**
   * Whether the column is calculated.
   * 
   * @return whether the column is calculated.
   */
  public boolean isCalculated()
  {
    return getCalculationType() != CalculationType.NON_CALCULATED;
  }

  /**
   * Determines if a column value is calculated from the total points awarded.
   * 
   * @return true if the calculation type is <code>CalculationType.TOTAL</code>
   */
  public boolean isTotal()
  {
    return getCalculationType() == CalculationType.TOTAL;
  }

  /**
   * Determines if a column value is a weighted total.
   * 
   * @return true if the calculation type is <code>CalculationType.WEIGHTED_TOTAL</code>
   */
  public boolean isWeightedTotal()
  {
    return getCalculationType() == CalculationType.WEIGHTED_TOTAL;
  }

  /**
   * If you plan on changing a weighted column to a total column, you have to make other changes in addition to this
   * one.
   * 
   * @param calculationType the calculation type of the column
   */
  public void setCalculationType(CalculationType calculationType)
  {
    _bbAttributes.setBbEnum("calculationType", calculationType);
  }

  /**
   * Returns the persisted <code>CalculationType</code> value.
   * @return <code>CalculationType</code>
   */
  public CalculationType getCalculationType()
  {
    return (CalculationType)_bbAttributes.getBbEnum("calculationType");
  }



  /**
   * Sets whether the column can be scored.
   * 
   * @param isScorable whether the column can be scored.
   */
  @Override
  public void setScorable(boolean isScorable)
  {
    _bbAttributes.setBoolean("isScorable", isScorable);
  }

  /**
   * The category with which this is associated.
   * 
   * @return the category with which this is associated.
   */
  @Override
  public OutcomeDefinitionCategory getCategory()
  {
    Id categoryId = getCategoryId();
    // The category is reloaded when none is cached or when the cached one's id no longer matches
    // categoryId. This catches changes made through setCategoryId.
    if (_category == null && categoryId != null
        || _category != null && categoryId != null && !categoryId.equals(_category.getId()))
    {
      try
      {
        OutcomeDefinitionCategoryDbLoader categoryLoader =
            OutcomeDefinitionCategoryDbLoader.Default.getInstance();
        OutcomeDefinitionCategory category = categoryLoader.loadById(categoryId);
        // setCategory also sets categoryId from the loaded category, which keeps the id and the
        // cache in step.
        setCategory(category);
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException(e);
      }
    }
    return _category;
  }

  /**
   * Sets the category with which this is associated.
   * 
   * @param category the category
   */
  @Override
  public void setCategory(OutcomeDefinitionCategory category)
  {
    // A null category throws NullPointerException here, before the cache is changed.
    setCategoryId(category.getId());
    _category = category;
  }

  /**
   * The score type with which this column is associated.
   * <p>
   * If the column value is calculated, the scale is a single scale value with no fractional points.
   * </p>
   * 
   * @return the score type with which this column is associated.
   */
  @Override
  public OutcomeDefinitionScale getScale()
  {
    Id scaleId = getScaleId();
    // As in getCategory, the scale is reloaded when none is cached or when the cached one's id no
    // longer matches scaleId. This catches changes made through setScaleId.
    if (_scale == null && scaleId != null
        || _scale != null && scaleId != null && !scaleId.equals(_scale.getId()))
    {
      try
      {
        OutcomeDefinitionScaleDbLoader scaleLoader = OutcomeDefinitionScaleDbLoader.Default.getInstance();
        OutcomeDefinitionScale scale = scaleLoader.loadById(scaleId);
        setScale(scale);
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException(e);
      }
    }
    return _scale;
  }

  /**
   * Sets the score type with which this column is associated.
   * <p>
   * If the column value is calculated, the scale is a single scale value with no fractional points.
   * </p>
   * 
   * @param scale the score type with which this column is associated
   */
  @Override
  public void setScale(OutcomeDefinitionScale scale)
  {
    // A null scale throws NullPointerException before anything is stored.
    setScaleId(scale.getId());
    _scale = scale;
  }

  /**
   * Gets the column value for a user.
   * 
   * @param courseMembershipId the unique identifier for the course membership
   * @return the outcome for the course membership
   * @throws NoSuchOutcomeException if there is no outcome for the specified course membership ID
   */
  public Outcome getOutcome(Id courseMembershipId) throws NoSuchOutcomeException
  {
    return findOutcome(courseMembershipId);
  }

  /**
   * Gets the column value for a user.
   * 
   * @param courseMembershipId the unique identifier for the course membership
   * @return the outcome for the course membership
   * @throws NoSuchOutcomeException if there is no outcome for the specified course membership ID
   */
  public Outcome findOutcome(Id courseMembershipId) throws NoSuchOutcomeException
  {
    // Only outcomes already held are searched. This never loads from the database, so call
    // getOutcomes first if the outcomes may not be loaded yet.
    Outcome outcome = _outcomeCourseMembershipMap.get(courseMembershipId);
    if (outcome == null)
    {
      throw new NoSuchOutcomeException("No outcome exists for this user and this item.");
    }
    return outcome;
  }

  public void addOutcome(Outcome outcome)
  {
    // Both the list and the membership map are updated. A second outcome for the same membership
    // replaces the first in the map but keeps both in the list.
    _outcomes.add(outcome);
    _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
  }

  public Outcome getOutcome(int index)
  {
    return _outcomes.get(index);
  }

  /**
   * Returns the outcomes of this column, loading them from the database when none are held and lazy loading is on.
   * 
   * @param onlyStudents whether to load only the outcomes of students
   * @return the outcomes of this column
   */
  public Outcome[] getOutcomes(boolean onlyStudents)
  {
    // An empty list triggers a load only when lazy loading is on. The loaded outcomes are cached,
    // so a later call with a different onlyStudents value returns the first result. A column with
    // no outcomes queries again on every call.
    if (_outcomes.size() == 0)
    {
      try
      {
        if (_lazyLoad)
        {
          OutcomeDbLoader outcomeLoader = OutcomeDbLoader.Default.getInstance();
          List<Outcome> outcomes = outcomeLoader.loadByOutcomeDefinitionIdOnlyStudents(getId(),
              onlyStudents);
          setOutcomes(outcomes);
        }
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException(e);
      }
    }
    // The array is sized from the current list, so it reflects any outcomes just loaded.
    return _outcomes.toArray(new Outcome[getOutcomeCount()]);
  }

  public Outcome[] getOutcomes()
  {
    return getOutcomes(false);
  }

  public int getOutcomeCount()
  {
    return _outcomes.size();
  }

  public void setOutcomes(Outcome[] outcomes)
  {
    // The list and the map are rebuilt together so the lookups by index and by membership stay
    // consistent. With duplicate membership ids, the last one wins in the map.
    _outcomes.clear();
    _outcomes.addAll(Arrays.asList(outcomes));
    _outcomeCourseMembershipMap.clear();
    for (Outcome outcome : outcomes)
    {
      _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
    }
  }

  public void setOutcomes(List<Outcome> outcomes)
  {
    _outcomes.clear();
    _outcomes.addAll(outcomes);
    _outcomeCourseMembershipMap.clear();
    for (Outcome outcome : outcomes)
    {
      _outcomeCourseMembershipMap.put(outcome.getCourseMembershipId(), outcome);
    }
  }

  /**
   * Turns off loading of outcomes from the database in <code>getOutcomes</code>.
   */
  public void dontLazyLoad()
  {
    _lazyLoad = false;
  }

  @Override
  public java.util.Calendar getDateAdded()
  {
    return _bbAttributes.getCalendar("dateAdded");
  }

  @Override
  public void setDateAdded(java.util.Calendar dateAdded)
  {
    _bbAttributes.setCalendar("dateAdded", dateAdded);
  }

  public void setDeleteInd(boolean deleteInd)
  {
    _bbAttributes.setBoolean("deleted_ind", deleteInd);
  }

  /**
   * @return if the score should be visible on statistics for all student
   */
  @Override
  public boolean isShowStatsToStudent()
  {
    return _bbAttributes.getBoolean("showStatsToStudents");
  }

  /**
   * @param showStatsToStudent if the score should be visible on statistics for all student
   */
  @Override
  public void setShowStatsToStudent(boolean showStatsToStudent)
  {
    _bbAttributes.setBoolean("showStatsToStudents", showStatsToStudent);
  }

  /**
   * @exception ValidationException There is an error in a data field
   */
  @Override
  public void validate() throws ValidationException
  {
    super.validate();
    // Validation checks the resolved title, so calculated columns always pass, whatever the stored
    // title is.
    if (StringUtil.isEmpty(getTitle()))
    {
      throw new ValidationException("Title property is required.");
    }
  }

  public static abstract class AggregationModel extends BbLabeledEnum
  {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2643705654069891623L;
    private final String _bundleName = "gradebook";

    /** {@inheritDoc} */
    @Override
    protected String getBundleName()
    {
      return _bundleName;
    }

    /** Creates an instance. */
    private AggregationModel(String fieldName, String displayName)
    {
      super(fieldName, displayName);
    }

    /**
     * Each model must handle the attempt list it is given. Only AVERAGE returns null from
     * evalAttempt.
     */
    abstract float eval(List<Attempt> attempts);
    abstract BigDecimal evalBigDecimal(List<Attempt> attempts);
    abstract Attempt evalAttempt(List<Attempt> attempts);

    public static final AggregationModel LAST = new AggregationModel("Last",
        "attempt.aggregation.model.last")
    {
      // Orders later attempts first, so after sorting, element 0 is the most recent attempt. Equal
      // dates compare as 0, so the sort keeps their input order.
      transient Comparator<Attempt> comparator = (first, second) ->
      {
        int order = 0;

        if (first.getAttemptedDate().before(second.getAttemptedDate()))
        {
          order = 1;
        }
        else if (first.getAttemptedDate().after(second.getAttemptedDate()))
        {
          order = -1;
        }
        return order;
      };

      @Override
      BigDecimal evalBigDecimal(List<Attempt> attempts)
      {
        // The list is copied so the caller's list is never reordered. An empty list makes get(0)
        // throw IndexOutOfBoundsException.
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0).getScoreBigDecimal();
      }

      @Override
      float eval(List<Attempt> attempts)
      {
        return evalBigDecimal(attempts).floatValue();
      }

      @Override
      Attempt evalAttempt(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0);
      }
    };

    public static final AggregationModel FIRST = new AggregationModel("First",
        "attempt.aggregation.model.first")
    {
      // Orders earlier attempts first, so after sorting, element 0 is the oldest attempt.
      transient Comparator<Attempt> comparator = (first, second) ->
      {
        int order = 0;

        if (first.getAttemptedDate().before(second.getAttemptedDate()))
        {
          order = -1;
        }
        else if (first.getAttemptedDate().after(second.getAttemptedDate()))
        {
          order = 1;
        }
        return order;
      };

      @Override
      BigDecimal evalBigDecimal(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0).getScoreBigDecimal();
      }

      @Override
      float eval(List<Attempt> attempts)
      {
        return evalBigDecimal(attempts).floatValue();
      }

      @Override
      Attempt evalAttempt(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0);
      }
    };

    public static final AggregationModel HIGHEST = new AggregationModel("Highest",
        "attempt.aggregation.model.highest")
    {
      // Orders higher scores first. A pair where either score is null compares as 0, so a null
      // score stays wherever the stable sort leaves it and can still end up at index 0.
      transient Comparator<Attempt> comparator = (first, second) ->
      {
        int order = 0;

        if (first.getScoreBigDecimal() != null && second.getScoreBigDecimal() != null
            && first.getScoreBigDecimal().compareTo(second.getScoreBigDecimal()) < 0)
        {
          order = 1;
        }
        else if (first.getScoreBigDecimal() != null && second.getScoreBigDecimal() != null
            && first.getScoreBigDecimal().compareTo(second.getScoreBigDecimal()) > 0)
        {
          order = -1;
        }
        return order;
      };

      @Override
      BigDecimal evalBigDecimal(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0).getScoreBigDecimal();
      }

      @Override
      float eval(List<Attempt> attempts)
      {
        return evalBigDecimal(attempts).floatValue();
      }

      @Override
      Attempt evalAttempt(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0);
      }
    };

    public static final AggregationModel LOWEST = new AggregationModel("Lowest",
        "attempt.aggregation.model.lowest")
    {
      // Orders lower scores first. As with HIGHEST, a pair with a null score compares as equal and
      // is not moved.
      transient Comparator<Attempt> comparator = (first, second) ->
      {
        int order = 0;

        if (first.getScoreBigDecimal() != null && second.getScoreBigDecimal() != null
            && first.getScoreBigDecimal().compareTo(second.getScoreBigDecimal()) > 0)
        {
          order = 1;
        }
        else if (first.getScoreBigDecimal() != null && second.getScoreBigDecimal() != null
            && first.getScoreBigDecimal().compareTo(second.getScoreBigDecimal()) < 0)
        {
          order = -1;
        }
        return order;
      };

      @Override
      BigDecimal evalBigDecimal(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0).getScoreBigDecimal();
      }

      @Override
      float eval(List<Attempt> attempts)
      {
        return evalBigDecimal(attempts).floatValue();
      }

      @Override
      Attempt evalAttempt(List<Attempt> attempts)
      {
        List<Attempt> attemptsPrime = new ArrayList<>(attempts);
        Collections.sort(attemptsPrime, comparator);
        return attemptsPrime.get(0);
      }
    };

    public static final AggregationModel AVERAGE = new AggregationModel("Average",
        "attempt.aggregation.model.average")
    {

      @Override
      BigDecimal evalBigDecimal(List<Attempt> attempts)
      {
        // The sum uses add() with each score, so a null score throws NullPointerException. An
        // empty list divides by zero and throws ArithmeticException.
        BigDecimal attemptSumBD = BigDecimal.ZERO;
        for (Attempt attempt : attempts)
        {
          attemptSumBD = attemptSumBD.add(attempt.getScoreBigDecimal());
        }
        // The quotient keeps 15 decimal places using the grade rounding mode. For example, scores
        // 7, 8 and 8 give 23 / 3 = 7.666666666666667 under half-up rounding.
        return attemptSumBD.divide(BigDecimal.valueOf((long) attempts.size()),
            15, GradeFormat.ROUNDING_MODE);
      }

      @Override
      float eval(List<Attempt> attempts)
      {
        return evalBigDecimal(attempts).floatValue();
      }

      // An average matches no single attempt, so callers must handle null from this model.
      @Override
      Attempt evalAttempt(List<Attempt> attempts)
      {
        // average of grades is not a direct attempt
        return null;
      }
    };

    /**
     * DEFAULT refers to the same instance as LAST, so comparing it with == against LAST is true.
     */
    public static final AggregationModel DEFAULT = LAST;

    /**
     * Returns the ordered set of instances of this enum.
     * 
     * @return the enum instances, in their natural order; an array of length zero if none are defined
     */
    public static AggregationModel[] getValues()
    {
      return (AggregationModel[]) BbEnum.getValues(AggregationModel.class);
    }

    /**
     * Returns the enumeration instance identified by the external string specified.
     * 
     * @param externalString an identifier for an instance of this enum. In most cases this is identical to the
     *        instance's field name, with the case and any formatting preserved. If a case-insensitive match is
     *        desired, see <code>fromFieldName</code>.
     * @return the enum instance
     * @exception IllegalArgumentException if the string does not identify a defined enum instance
     */
    public static AggregationModel fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (AggregationModel) BbEnum.fromExternalString(externalString, AggregationModel.class);

    }

    /**
     * Returns the enumeration instance identified by the string passed in, without regard to case.
     * 
     * @param fieldName the field name for an the enumeration instance to return
     * @return the enum instance
     * @exception IllegalArgumentException if the string does not identify a defined enum instance
     */
    public static AggregationModel fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (AggregationModel) BbEnum.fromFieldName(fieldName, AggregationModel.class,
          true /* ignoreCase */);
    }

  }

  /**
   * CalculationType allows for multiple calculation types.
   */
  public static final class CalculationType extends BbEnum
  {
    public static final CalculationType NON_CALCULATED = new CalculationType("NON_CALCULATED");
    public static final CalculationType TOTAL = new CalculationType("TOTAL");
    public static final CalculationType WEIGHTED_TOTAL = new CalculationType("WEIGHTED_TOTAL");

    /**
     * Columns start as non-calculated through the constructor default.
     */
    public static final CalculationType DEFAULT = (CalculationType) defineDefault(NON_CALCULATED);

    /**
     * Creates an instance of this enum type with the field name specified.
     * <p>
     * To get a reference to the new instance, refer to the constant defined in the corresponding enum class.
     * </p>
     * 
     * @param fieldName the value to store in the database
     */
    public CalculationType(String fieldName)
    {
      super(fieldName);
    }

  }



  /** {@inheritDoc} */
  @Override
  public Id getCourseContentId()
  {
    return getContentId();
  }

  /** {@inheritDoc} */
  @Override
  public Content getCourseContent()
  {
    // The load result, including a missing-content result of null, is cached after the first
    // attempt, so later calls never query again.
    if (_courseContentLoaded)
    {
      return _courseContent;
    }
    if (getContentId() == null)
    {
      return null;
    }

    try
    {
      _courseContent = ContentDbLoader.Default.getInstance().loadById(getContentId());
    }
    // if the content doesn't exist, like it was deleted, it isn't a problem
    catch (KeyNotFoundException exc)
    {
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    _courseContentLoaded = true;
    return _courseContent;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isHideAttempt()
  {
    return getHideAttempt();
  }

  @Deprecated
  public Float getToolComputedPoints()
  {
    BigDecimal tcp =  getToolComputedPointsBigDecimal();
    return tcp == null ? null : Float.valueOf(tcp.floatValue());
  }

  public BigDecimal getToolComputedPointsBigDecimal()
  {
    return _bbAttributes.getBigDecimal("tool_computed_points");
  }

  @Deprecated
  public void setOverridePoints(float points)
  {
    setOverridePoints(BigDecimal.valueOf(points));
  }

  /**
   * When the tool's points are not yet saved, the current "possible" is copied into
   * "tool_computed_points" before it is overwritten, so revertOverriddenPoints can restore it. A
   * second override keeps the first saved value. Example: possible 10, override to 12 saves 10 and
   * sets possible 12; overriding again to 15 still keeps 10.
   */
  public void setOverridePoints(BigDecimal points)
  {
    if (_bbAttributes.getBigDecimal("tool_computed_points") == null)
    {
      _bbAttributes.setBigDecimal("tool_computed_points", _bbAttributes.getBigDecimal("possible"));
    }
    _bbAttributes.setBigDecimal("possible", points);
  }

  /**
   * Restores "possible" from the saved tool value and clears the saved value, which ends the
   * override. It does nothing when no override is active.
   */
  public void revertOverriddenPoints()
  {
    if (_bbAttributes.getBigDecimal("tool_computed_points") == null)
    {
      return;
    }
    _bbAttributes.setBigDecimal("possible", _bbAttributes.getBigDecimal("tool_computed_points"));
    _bbAttributes.setBigDecimal("tool_computed_points", null);
  }

  /** {@inheritDoc} */
  @Override
  public void setAggregationModel(String aggregationModel)
  {
    // The match ignores case. An unknown name throws IllegalArgumentException.
    setAggregationModel(AggregationModel.fromFieldName(aggregationModel));
  }

  @Override
  public void setPointsBigDecimal(BigDecimal pointsBD)
  {
    setPossible(pointsBD);
  }

  @Override
  public void setVisibleToStudents(boolean visibleToStudents)
  {
    setVisible(visibleToStudents);
  }

  @Override
  public boolean isVisibleToStudents()
  {
    return isVisible();
  }

  @Override
  public boolean isAnonymousGrading()
  {
    return _bbAttributes.getSafeBoolean("anonymous_grading_ind");
  }

  @Override
  @Deprecated
  public void setPoints(double points)
  {
    setPointsBigDecimal(BigDecimal.valueOf(points));
  }

}
