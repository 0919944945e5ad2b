/*
 * Models one gradebook column mapped to the gradebook_main table: persisted settings such as
 * points, grading schema, attempts, visibility and anonymous or delegated grading, plus nested
 * enums that translate the one-character or digit codes stored for release criteria, calculation
 * type and attempt aggregation. Related data is loaded on first request: score provider, category,
 * formula, course content, grading schema, delegated graders and the external-grade flag are each
 * fetched through a DAO or manager and cached on the instance. Points keep a possible override:
 * while an override is active, the tool-computed value is held separately so it can be restored.
 * User input is turned into a score through the column's grading schema, with a plain-number
 * fallback. checkUserCanModifyInto compares this instance with a modified copy and decides which
 * changes the current user's entitlements allow.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.GranularlyEntitled;
import blackboard.data.Positionable;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.UnsetId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.JoinColumn;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.gradebook2.impl.CumulativeGradingFormulaDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GradebookTypeDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

@Table("gradebook_main")
public class GradableItem extends AbstractIdentifiable
implements GranularlyEntitled<GradableItem>, Positionable, ScoreProviderTool.GradableItemInfo, GradeScoreDesignationSpecifier
{
  /**
   * Stored codes for AnonymousGradingReleaseCriteria; they are the same letters as the values in
   * that enum's mapping, in the same order.
   */
  public static final String ENUM_AFTER_ALL_GRADED = "A";
  public static final String ENUM_ON_DATE = "D";

  /**
   * Stored codes for CalculationType; "A" also appears above for a release criterion, so a code
   * only has meaning together with the column it comes from.
   */
  public static final String ENUM_TOTAL = "T";
  public static final String ENUM_WEIGHTED_TOTAL = "W";
  public static final String ENUM_NON_CALCULATED = "N";
  public static final String ENUM_AVERAGE = "A";
  public static final String ENUM_MINMAX = "M";
  public static final String ENUM_CUSTOM = "C";

  /**
   * The mapped values line up with declaration order, so "A" is AFTER_ALL_GRADED and "D" is
   * ON_DATE.
   */
  @EnumValueMapping(values = { "A", "D" })
  public static enum AnonymousGradingReleaseCriteria
  {
    // The display order puts ON_DATE (1) before AFTER_ALL_GRADED (2), the reverse of declaration
    // order, so lists shown to users must sort by getDisplayOrder rather than by ordinal.
    AFTER_ALL_GRADED(2),
    ON_DATE(1);

    private final int _displayOrder;
    private AnonymousGradingReleaseCriteria(int displayOrder) { _displayOrder = displayOrder; }
    public int getDisplayOrder() { return _displayOrder; }

    // toString is not overridden, so this matches constant names: "ON_DATE" gives ON_DATE, while
    // "D", a lower-case name or null gives null.
    public static AnonymousGradingReleaseCriteria fromToString(String name)
    {
      for(AnonymousGradingReleaseCriteria type : AnonymousGradingReleaseCriteria.values())
      {
        if(type.toString().equals(name))
        {
          return type;
        }
      }
      return null;
    }

    // enumValue must not be null because equals is called on it; the match is case-sensitive, so
    // "a" returns null.
    public static AnonymousGradingReleaseCriteria fromEnumString(String enumValue)
    {
      if(enumValue.equals("A"))
        return AFTER_ALL_GRADED;
      if(enumValue.equals("D"))
        return ON_DATE;
      return null;
    }
  }

  /**
   * The mapped codes follow declaration order: T is TOTAL, W is WEIGHTED_TOTAL, N is
   * NON_CALCULATED, A is AVERAGE, M is MINMAX and C is CUSTOM.
   */
  @EnumValueMapping(values = { "T", "W", "N", "A", "M", "C" })
  public static enum CalculationType
  {
    TOTAL,
    WEIGHTED_TOTAL,
    NON_CALCULATED,
    AVERAGE,
    MINMAX,
    CUSTOM;

    // Matches constant names, because toString is not overridden; for example "MINMAX" gives
    // MINMAX, and anything else, including null, gives null.
    public static CalculationType fromToString(String name)
    {
      for (CalculationType type : CalculationType.values())
      {
        if (type.toString().equals(name))
        {
          return type;
        }
      }
      return null;
    }

    /**
     * Get the CalculationType constant corresponding to an
     * enum char.
     *
     * @param enumValue The enum char.
     * @return The CalculationType constant or NULL if none.
     */
    public static CalculationType fromEnumString(String enumValue)
    {
      // enumValue must not be null, and the comparison is case-sensitive, so "t" returns null
      // rather than TOTAL.
      if(enumValue.equals("T"))
        return TOTAL;
      if(enumValue.equals("W"))
        return WEIGHTED_TOTAL;
      if(enumValue.equals("N"))
        return NON_CALCULATED;
      if(enumValue.equals("A"))
        return AVERAGE;
      if(enumValue.equals("M"))
        return MINMAX;
      if(enumValue.equals("C"))
        return CUSTOM;
      return null;
    }
  }


  /**
   * Stored as integers; the digits 1 to 5 match LAST, HIGHEST, LOWEST, FIRST and AVERAGE in that
   * order, the same pairs held in each constant's _dbValue.
   */
  @EnumValueMapping(integer = true, values = {"1","2","3","4","5"})
  public enum AttemptAggregationModel
  {
    LAST ("Last", "1"), 
    HIGHEST ("Highest", "2"),
    LOWEST ("Lowest", "3"),
    FIRST ("First", "4"),
    AVERAGE("Average", "5");
    
    // _name is the mixed-case label returned by toString and getValue, matched by fromName, and
    // used to build the resource key; _dbValue is the stored digit as text.
    private final String _name;
    private final String _dbValue;

    /**
     * The name of the Bb resource bundle
     */
    private static final String BUNDLE_NAME = "gradebook2";

    private AttemptAggregationModel (String name, String dbValue) { _name = name; _dbValue = dbValue; }
    
    // Compares against the mixed-case label, so "Highest" matches but "HIGHEST" returns null;
    // setAggregationModel(String) on the outer class takes the opposite route, through constant
    // names.
    public static AttemptAggregationModel fromName(String name)
    {
      for(AttemptAggregationModel model : values())
      {
        if(model._name.equals(name))
          return model;
      }
      return null;
    }

    /**
     * Get the AttemptAggregationModel corresponding to a
     * database integer character.
     *
     * @param enumVal The database value character ('1', '2', '3', '4', '5').
     * @return The AttemptAggregationModel or null is no match.
     */
    public static AttemptAggregationModel fromEnumString(String enumVal)
    {
      // A non-numeric string throws NumberFormatException instead of returning null, while a
      // number outside 1 to 5, such as "7", parses and then yields null from fromDbValue.
      int dbValue = Integer.parseInt(enumVal);
      return fromDbValue(dbValue);
    }

    /**
     * Get the AttemptAggregationModel corresponding to a database value.
     *
     * @param dbValue The database value integer (1, 2, 3, 4, 5).
     * @return The AttemptAggregationModel or null is no match.
     */
    public static AttemptAggregationModel fromDbValue(int dbValue)
    {
      switch (dbValue)
      {
        case 1:
          return LAST;
        case 2:
          return HIGHEST;
        case 3:
          return LOWEST;
        case 4:
          return FIRST;
        case 5:
          return AVERAGE;
        default:
          return null;
      }
    }

    @Override
    public String toString() { return _name; }
    public String getValue() { return _name; }
    public String getDbValue() { return _dbValue; }
    // The key is built from the label, for example AVERAGE looks up
    // "Attempt.Aggregation.Model.Average" in the gradebook2 bundle.
    public String getDisplayName()
    {
      BundleManager bundleManager = BundleManagerFactory.getInstance();
      BbResourceBundle resourceBundle = bundleManager.getBundle(BUNDLE_NAME);
      return resourceBundle.getString("Attempt.Aggregation.Model." + _name);
    }

    // Collects the enum's instances by reflection over its public static fields instead of
    // values(); the order therefore follows Class.getFields, which the JVM does not guarantee, and
    // any duplicate instance is kept once.
    public static AttemptAggregationModel[ ] getValues()
    {
      try
      {
        Class<?> enumClass = AttemptAggregationModel.class;
        Field[ ] fields = enumClass.getFields();
        List<AttemptAggregationModel> list = new ArrayList<AttemptAggregationModel>(fields.length);
        for (Field f : fields)
        {
          if (!Modifier.isStatic(f.getModifiers()))
          {
            continue;
          }
          // For a static field the argument to get is ignored; the instanceof test skips static
          // fields that hold anything other than an AttemptAggregationModel.
          if (!(f.get(enumClass) instanceof AttemptAggregationModel))
          {
            continue;
          }
          AttemptAggregationModel val = (AttemptAggregationModel) f.get(enumClass);
          if (!list.contains(val))
          {
            list.add(val);
          }
        }
        // Creates a correctly typed AttemptAggregationModel array of exactly the list's size so
        // toArray fills it in place.
        int[ ] arrayDims = new int[ ] { list.size() };
        return list.toArray((AttemptAggregationModel[]) Array.newInstance(enumClass, arrayDims));
      }
      catch (IllegalAccessException ignored)
      {
        // On an access failure the stack trace goes to standard error and the method falls through
        // to return an empty array, so callers get a non-null result either way.
        ignored.printStackTrace();
      }
      return new AttemptAggregationModel[ ] {};
    }
  }

  /**
   * Returns null whenever the handle is null or empty, without touching any cached supplier;
   * otherwise the provider is looked up once by handle and reused.
   */
  public ScoreProvider getScoreProvider()
  {
    if(StringUtil.isEmpty(_scoreProviderHandle))
    {
      return null;
    }
    if (null == _scoreProvider)
    {
      // Memoized: the DAO is queried on the first get only, and its answer, null included, is
      // reused until setScoreProviderHandle clears the supplier or setScoreProviderSupplier
      // replaces it.
      _scoreProvider = Suppliers.memoize(() -> {
        return ScoreProviderDAO.get().getByHandle(_scoreProviderHandle);
      });
    }
    return _scoreProvider.get();
  }

  public void setScoreProviderSupplier(Supplier<ScoreProvider> scoreProvider)
  {
    _scoreProvider = scoreProvider;
  }
  
  public CalculationType getCalculatedInd()
  {
    return _calculatedInd;
  }

  public void setCalculatedInd(CalculationType ind)
  {
    _calculatedInd = ind;
  }

  /**
   * The supplier is created once, and its lambda reads _categoryId at the first get; after that
   * the result, including null for a missing category, stays cached, so a later setCategoryId does
   * not refresh it.
   */
  public GradebookType getGradebookType()
  {
    if(null == _gradebookType)
    {
      _gradebookType = Suppliers.memoize(() ->
                                         {
                                           try
                                           {
                                             return GradebookTypeDAO.get().loadById(_categoryId);
                                           }
                                           catch(KeyNotFoundException knfe)
                                           {
                                             return null;
                                           }
                                         });
    }
    return _gradebookType.get();
  }

  /**
   * Delegates to _formulaLoader, so non-calculated columns get null and calculated columns get the
   * formula with its aliases filled in; overrideFormulaSupplier replaces that loader.
   */
  public CumulativeGradingFormula getFormula()
  {
    return _formulaLoader.get();
  }

  /**
   * Replaces the supplier used to load the formula.
   */
  public void overrideFormulaSupplier(Supplier<CumulativeGradingFormula> supplier)
  {
    _formulaLoader = supplier;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }

  public void setCategoryId(Id categoryId)
  {
    _categoryId = categoryId;
  }

  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  public void setDateAdded(Calendar date_added)
  {
    _dateAdded = date_added;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  /**
   * A null date is shown as the gradebook2 "gradebook.none" text; otherwise the date is formatted
   * in MEDIUM style for the current locale.
   */
  private String getFormattedDate(Calendar date)
  {
    if (date == null)
    {
      BundleManager bundleManager = BundleManagerFactory.getInstance();
      BbResourceBundle resourceBundle = bundleManager.getBundle("gradebook2");
      return resourceBundle.getString("gradebook.none");
    }
    else
    {
      return LocaleManagerFactory.getInstance().getLocale().formatDate(date.getTime(), BbLocale.Date.MEDIUM);
    }
  }

  public String getFormattedDateAdded()
  {
    return getFormattedDate(_dateAdded);
  }

  public String getFormattedDueDate()
  {
    return getFormattedDate(_dueDate);
  }

  @Override
  public void setDueDate(Calendar due_date)
  {
    _dueDate = due_date;
  }

  public boolean isDueDateSet()
  {
    return _dueDate != null;
  }

  @Length(max = 2000, message = "grade.item.validation.description.provider.handle.length")
  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription(FormattedText description)
  {
    _description = description;
  }

  /**
   * Never returns null: a missing description becomes an empty FormattedText, and a description
   * whose text resolves to a different string in the gradebook bundle is replaced by that string
   * with the original text type kept.
   */
  public FormattedText getDescriptionForDisplay()
  {
    if (_description == null)
    {
      return new FormattedText();
    }

    String text = _description.getText();

    if (text != null)
    {
      // getStringWithDefault is expected to give back the text itself when it is not a key, so a
      // different result means the stored text was a key.
      BbResourceBundle gradebookBundle = BundleManagerFactory.getInstance().getBundle("gradebook");
      String value = gradebookBundle.getStringWithDefault(text);
      //check if the description contains a key to be translated
      if (!text.equals(value))
      {
        return new FormattedText(value, _description.getType());
      }
    }
    return _description;
  }

  public AttemptAggregationModel getAggregationModel()
  {
    return _aggregationModel;
  }

  public void setAggregationModel(AttemptAggregationModel model)
  {
    _aggregationModel = model;
  }
  
  @Override
  public boolean isHideAttempt()
  {
    return _hideAttempt;
  }

  @Override
  public void setHideAttempt(boolean hideAttempt)
  {
    _hideAttempt = hideAttempt;
  }

  public boolean isScorable()
  {
    return _scorable;
  }

  @Override
  public void setScorable(boolean scorable)
  {
    this._scorable = scorable;
  }

  @Override
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  @Length(max = 256, message = "gradebook.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  @Override
  @Length(max = 333, message = "grade.item.validation.column.title.length")
  public String getTitle()
  {
    // Non-calculated columns always return the raw title; calculated columns whose title starts
    // with "OutcomeDefinition" have that title treated as a gradebook bundle key, and all other
    // titles are returned as stored.
    if(_calculatedInd == CalculationType.NON_CALCULATED)
    {
      return _title;
    }
    else if(null == _title)
    {
      return null;
    }
    else if(!_title.startsWith("OutcomeDefinition"))
    {
      return _title;
    }
    else
    {
      // The whole stored title, prefix included, is the key passed to the bundle.
      BundleManager bundleManager = BundleManagerFactory.getInstance();
      BbResourceBundle resourceBundle = bundleManager.getBundle("gradebook");
      return resourceBundle.getString(_title);
    }
  }

  /**
   * Uses the raw stored title as the message key in every case, without the prefix check getTitle
   * applies.
   */
  public LocalizableMessage getLocalizableTitle()
  {
    return new LocalizableMessage("gradebook", _title, null);
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  @Length(max = 333, message = "grade.item.validation.display.title.length")
  public String getDisplayTitle()
  {
    return _displayTitle;
  }

  public void setDisplayTitle(String displayTitle)
  {
    this._displayTitle = displayTitle;
  }

  @Override
  public int getPosition()
  {
    return _position;
  }

  public int getMaxAttempts()
  {
    return _maxAttempts;
  }

    public String getDisplayColumnName()
    {
        // Falls back to getTitle, so an empty display title yields the possibly localized title
        // rather than an empty string.
        if ((getDisplayTitle() == null) || (getDisplayTitle().length() == 0))
        {
            return getTitle();
        }
        else
        {
            return getDisplayTitle();
        }
    }

  @Override
  public void setPosition(int position)
  {
    this._position = position;
  }

  public Integer getNewPosition() {
    return _newPosition;
  }

  public void setNewPosition(Integer newPosition) {
    this._newPosition = newPosition;
  }

  public void setMaxAttempts(int multipleAttempts)
  {
    _maxAttempts = multipleAttempts;
  }

  /**
   * Throws instead of returning a default when no version is held; the field starts at
   * RowVersion(1), and setVersion rejects null, so this only fails if the field is cleared some
   * other way.
   */
  public long getVersion()
  {
    if (null == _bookVersionNumber)
    {
      throw new IllegalStateException();
    }

    return _bookVersionNumber.getValue();
  }

  /**
   * Rejecting null keeps the invariant getVersion relies on.
   */
  public void setVersion(RowVersion bookVersionNumber)
  {
    if (null == bookVersionNumber)
    {
      throw new IllegalStateException();
    }

    _bookVersionNumber = bookVersionNumber;
  }

  /**
   * Any value other than NON_CALCULATED counts as calculated, including null.
   */
  public boolean isCalculated()
  {
    return _calculatedInd != CalculationType.NON_CALCULATED;
  }

  public Id getGradingSchemaId()
  {
    return _gradingSchemaId;
  }

  public void setGradingSchemaId(Id schemaId)
  {
    _gradingSchemaId = schemaId;
  }

  public Id getSecondaryGradingSchemaId()
  {
    return _secondaryGradingSchemaId;
  }

  public void setSecondaryGradingSchemaId(Id gradingSchemaId)
  {
    _secondaryGradingSchemaId = gradingSchemaId;
  }

  /**
   * @deprecated Use {@link #getPointsBigDecimal}
   */
  @Deprecated
  public double getPoints()
  {
    // Converting the scaled BigDecimal to double can lose precision for values that have no exact
    // binary form.
    return getPointsBigDecimal().doubleValue();
  }

  /**
   * Fetch the points for display.
   *
   * @return The formatted points value.
   */
  public String getDisplayPoints()
  {
    return GradeFormat.formatPointsForDisplay(_points);
  }

  /**
   * A null value is replaced by zero and stored, so after the first call the field is never null.
   */
  public BigDecimal getPointsBigDecimal()
  {
    if (_points == null)
    {
      _points = BigDecimal.ZERO;
    }
    return _points;
  }

  /**
   * Set the points possible for this column.
   *
   * @param points The points possible.
   */
  @Override
  public void setPointsBigDecimal(BigDecimal points)
  {
    // While an override is active (_toolComputedPoints not null), new points update the
    // tool-computed value and the override stays visible; for example, points 10 overridden to 12
    // and then set to 15 leave getPointsBigDecimal at 12, and revertOverriddenPoints later
    // restores 15.
    if (points == null)
    {
      points = BigDecimal.ZERO;
    }
    // Every stored value is normalized to 15 decimal places, matching the scale declared on the
    // column, so 10 becomes 10.000000000000000.
    points = points.setScale(15, GradeFormat.ROUNDING_MODE);

    if(_toolComputedPoints != null)
    {
      _toolComputedPoints = points;
    }
    else
    {
      _points = points;
    }
  }

  /**
   * @deprecated Use {@link #setPointsBigDecimal(BigDecimal)}.
   */
  @Deprecated
  @Override
  public void setPoints(double points)
  {
    BigDecimal bdPoints = BigDecimal.valueOf(points);
    setPointsBigDecimal(bdPoints);
  }

  /**
   * Set the overriding points possible for this column.
   *
   * @param points The overriding points possible.
   */
  public void setOverridePoints(BigDecimal points)
  {
    // Only the first override saves the earlier value: overriding 10 with 12 saves 10, and a
    // second override to 14 keeps 10 as the value to restore. Null is treated as zero.
    if (points == null)
    {
      points = BigDecimal.ZERO;
    }
    points = points.setScale(15, GradeFormat.ROUNDING_MODE);

    if(_toolComputedPoints == null)
    {
      _toolComputedPoints = _points;
    }
    _points = points;
  }

  /**
   * Revert points is overridden.
   */
  public void revertOverriddenPoints()
  {
    // Does nothing when no override is active; otherwise the saved value goes back into _points
    // and the override marker is cleared.
    if(_toolComputedPoints == null)
      return;
    _points = _toolComputedPoints.setScale(15, GradeFormat.ROUNDING_MODE);
    _toolComputedPoints = null;
  }

  public boolean isDeleted()
  {
    return _deleted;
  }

  public void setDeleted(boolean deleted)
  {
    _deleted = deleted;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("GradableItem[");
    // A null course id prints as "(null)" rather than failing on getExternalString.
    sb.append("[bookID(courseId):").append((null == _courseId) ? "(null)" : _courseId.getExternalString()).append("]");
    sb.append("[bookVersion:").append(_bookVersionNumber).append("]");
    sb.append("[title:").append(_title).append("]");
    sb.append("[position:").append(_position).append("]");
    sb.append("]");

    return sb.toString();
  }

  public String getExternalId()
  {
    return getId().toExternalString();
  }
  
  public Calendar getDateModified()
  {
    return _dateModified;
  }
  
  public void setDateModified(Calendar dateModified)
  {
    _dateModified = dateModified;
  }

  @Override
  @Length(max = 255, message = "grade.item.validation.link.ref.id.length")
  public String getLinkId()
  {
    return _linkId;
  }

  public void setLinkId(String linkId)
  {
    _linkId = linkId;
  }

  @Length(max = 255, message = "grade.item.validation.ext.analysis.url.length")
  public String getExternalAnalysisUrl()
  {
    return _analysisUrl;
  }

  public void setExternalAnalysisUrl(String analysisUrl)
  {
    _analysisUrl = analysisUrl;
  }

  @Length(max = 255, message = "grade.item.validation.attempt.handler.url.length")
  public String getExternalAttemptHandlerUrl()
  {
    return _externalAttemptHandlerUrl;
  }

  public void setExternalAttemptHandlerUrl(String externalAttemptHandler)
  {
    _externalAttemptHandlerUrl = externalAttemptHandler;
  }

  @Override
  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId(Id courseContentId)
  {
    _courseContentId = courseContentId;
  }

  @Override
  public Content getCourseContent()
  {
    // A load that finds no content still sets the loaded flag, so a missing item is not queried
    // again and later calls return null at once.
    if(_courseContentLoaded)
      return _courseContent;
    if(_courseContentId == null)
      return null;
    try
    {
      // The loaded flag is set only after this load either succeeds or finds nothing; a
      // PersistenceException is rethrown unchecked before the flag is set, so the next call
      // retries.
      _courseContent = ContentDbLoader.Default.getInstance().loadById(_courseContentId);
    }
    catch(KeyNotFoundException e)
    {
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    _courseContentLoaded = true;
    return _courseContent;
  }

  /**
   * Sets the content associated with the column; the content must be null or have the id returned by
   * {@link #getCourseContentId()}.
   */
  public void setCourseContent(Content content)
  {
    // Requires the content to be null or to carry the same id as _courseContentId; either way the
    // content counts as loaded and getCourseContent will not query.
    Preconditions.checkArgument(content == null || content.getId().equals(_courseContentId));
    _courseContentLoaded = true;
    _courseContent = content;
  }

  @Override
  public Id getAssessmentId()
  {
    return _assessmentId;
  }

  public void setAssessmentId(Id assessmentId)
  {
    _assessmentId = assessmentId;
  }

  /**
   * @deprecated received from the score provider
   */
  @Override
  @Deprecated
  public boolean isSingleAttempt()
  {
    return _singleAttempt;
  }

  /**
   * @deprecated received from the score provider
   */
  @Deprecated
  public void setSingleAttempt(boolean singleAttempt)
  {
    _singleAttempt = singleAttempt;
  }

  public boolean isManual()
  {
    // A column is manual only when it has no valid content id, no valid assessment id, an empty
    // link id and is not calculated, so any link to external work makes it non-manual.
    return !Id.isValid(_courseContentId) && !Id.isValid(_assessmentId) && StringUtil.isEmpty(_linkId) && !isCalculated();
  }

  @Override
  @Length(max = 65, message = "grade.item.validation.score.provider.handle.length")
  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }

  /**
   * Set the score provider that owns the column.
   *
   * @param scoreProviderHandle The score provider's handle.
   */
  public void setScoreProviderHandle(String scoreProviderHandle)
  {
    _scoreProviderHandle = scoreProviderHandle;
    _scoreProvider = null; // defer loading to request time
  }

  public void setGradingSchema(GradingSchema schema)
  {
    _gradingSchema = schema;
  }
  
  public GradingSchema getGradingSchema()
  {
    return _gradingSchema;
  }
  
  /**
   * With an invalid schema id, returns whatever schema was set, possibly null, without loading.
   * With a valid id, loads from the DAO when nothing is cached or the cached schema has another
   * id; if that id is not found the error is logged and the previously cached schema, possibly
   * null, is returned.
   */
  public GradingSchema loadGradingSchema()
  {
    if(Id.isValid(_gradingSchemaId))
    {
      if(null == _gradingSchema || !_gradingSchemaId.equals(_gradingSchema.getId()))
      {
        try
        {
          _gradingSchema = GradingSchemaDAO.get().loadById(getGradingSchemaId());
          // Symbols are initialized only on schemas loaded here; a schema supplied through
          // setGradingSchema with the matching id is returned as it is.
          _gradingSchema.initSymbols();
        }
        catch (KeyNotFoundException e)
        {
          LogServiceFactory.getInstance().logError("could not find associated schema", e);
        }
      }
    }
    return _gradingSchema;
  }

  public String getSchemaValue(BigDecimal score)
  {
    return getSchemaValue(score, null);
  }

  /**
   * A null points-possible argument falls back to this column's points, so getSchemaValue(score)
   * converts against the column's own maximum.
   */
  public String getSchemaValue(BigDecimal score, BigDecimal pointsPossible)
  {
    if (null == pointsPossible)
    {
      pointsPossible = getPointsBigDecimal();
    }

    return loadGradingSchema().getSchemaValue(score, pointsPossible);
  }

  public BigDecimal getScore(String schemaValue)
  {
    return loadGradingSchema().getScore(schemaValue, getPointsBigDecimal());
  }

  private boolean isGradeSpecified(String grade)
  {
    // The string "!" is handled like an empty grade, so it produces a zero score below.
    return StringUtil.notEmpty(grade) && !grade.equals("!");
  }

  /**
   * Returns zero, not null, when the grade is empty, is "!", or cannot be parsed by any route; for
   * example "B" on a letter schema goes through the schema's getScore, while "abc" with no schema
   * support is logged and becomes zero.
   */
  public BigDecimal getScoreFromUserInput(String strGrade, boolean numericBeforePercent)
  {
    BigDecimal fs = null;
    if (isGradeSpecified(strGrade))
    { 
      try
      {
        GradingSchema gradingSchema = loadGradingSchema();
        // On a percent scale with numericBeforePercent set, input such as "85" is first read as a
        // plain localized number and used as the score directly; only when that parse fails does
        // the schema interpret it.
        if(numericBeforePercent && gradingSchema.getScaleType().equals(BaseGradingSchema.Type.PERCENT))
        {
          try
          {
            fs = LocalizationUtil.parseNumberAsBigDecimal(strGrade);
          }
          catch(NumberFormatException e)
          {
          }
        }
        if(fs == null)
        {
          fs = gradingSchema.getScore(strGrade, getPointsBigDecimal());
        }
      }
      catch(UnsupportedOperationException uoe)
      {
        // A schema that does not support converting input throws UnsupportedOperationException,
        // and the input is then read as a plain localized number.
        try
        {
          fs = LocalizationUtil.parseNumberAsBigDecimal(strGrade);
        }
        catch(NumberFormatException e)
        {
          LogServiceFactory.getInstance().logError("Failed to parse " + strGrade + " as a number for column " + getId().toExternalString(), e);
        }
      }
    }
    if(fs == null)
    {
      fs = BigDecimal.ZERO;
    }
    return fs;
  }
    
  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriodId(Id periodId)
  {
    _gradingPeriodId = periodId;
  }

  public boolean isVisibleInAllTerms()
  {
    return _visibleInAllTerms;
  }

  public void setVisibleInAllTerms(boolean visibleInAllTerms)
  {
    _visibleInAllTerms = visibleInAllTerms;
  }

  public boolean isVisibleInBook()
  {
    return _visibleInBook;
  }

  public void setVisibleInBook(boolean visibleInBook)
  {
    _visibleInBook = visibleInBook;
  }

  @Override
  public boolean isVisibleToStudents()
  {
    return _visibleToStudents;
  }

  @Override
  public void setVisibleToStudents(boolean visibleToStudents)
  {
    _visibleToStudents = visibleToStudents;
  }

  public String getCategory()
  {
    return _category;
  }

  public void setCategory(String category)
  {
    _category = category;
  }

  public boolean isGradeItem(boolean includeExtraCredits)
  {
    // && binds tighter than ||, so the test is scorable and non-calculated and (points above zero
    // or includeExtraCredits); a scorable zero-point column counts only when includeExtraCredits
    // is true.
    return _scorable &&
           _calculatedInd == CalculationType.NON_CALCULATED &&
           (_points != null && _points.compareTo(BigDecimal.ZERO) > 0 || includeExtraCredits);
  }

  public BigDecimal getWeight()
  {
    // Null reads as zero, but unlike points the field is left null.
    if(_weight == null)
      return BigDecimal.ZERO;
    return _weight;
  }

  public void setWeight(BigDecimal weight)
  {
    _weight = weight;
  }
  
  @Override
  public boolean isShowStatsToStudent()
  {
    return _showStatsToStudent;
  }

  @Override
  public void setShowStatsToStudent(boolean showStatsToStudent)
  {
    _showStatsToStudent = showStatsToStudent;
  }

  public boolean isUsedInCalculation()
  {
    // An item that has not been saved yet cannot appear in a formula, so the DAO is not queried.
    if(getId().equals(Id.UNSET_ID))
      return false;
    return CumulativeGradingFormulaDAO.get().isItemUsedInCalculation(getId());
  }

  public boolean hasGrades()
  {
    return GradeDAO.get().hasGrades(getId());
  }
  
  public boolean isAllowMultipleAttempts()
  {
    // Zero means unlimited, so it counts as allowing multiple attempts; only exactly 1 means a
    // single attempt.
    return _maxAttempts != 1;
  }

  public boolean isAllowUnlimitedAttempts()
  {
    return _maxAttempts == 0;
  }

  @Override
  public boolean equals(Object o)
  {
    // Two items are equal when their ids are equal, whatever their other fields hold.
    if(!(o instanceof GradableItem))
      return false;
    GradableItem i = (GradableItem)o;
    return i.getId().equals(this.getId());
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // Combines the inherited hash with the id's hash, using 0 for a null id.
    result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
    return result;
  }

  public boolean isLimitedAttendance()
  {
    return _limitedAttendance;
  }

  public void setLimitedAttendance(boolean limitedAttendance)
  {
    _limitedAttendance = limitedAttendance;
  }

  public void setUserCreatedColumn(boolean userCreatedColumn)
  {
    _userCreatedColumn = userCreatedColumn;
  }

  public boolean isUserCreatedColumn()
  {
    // The stored flag is honoured only while the column is still manual in the isManual sense.
    return _userCreatedColumn && isManual();
  }

  @Override
  public boolean isAttemptBased()
  {
    ScoreProvider scoreProvider = getScoreProvider();
    // User-created columns are never attempt based, and neither is a column with no score
    // provider.
    return !isUserCreatedColumn() && null != scoreProvider && scoreProvider.isAttemptBased();
  }

  /**
   * The attempts for the column are API accessible.
   *
   * @return True if API accessible.
   */
  @Override
  public boolean isAllowAttemptGrading()
  {
    ScoreProvider scoreProvider = getScoreProvider();
    // A column with no score provider allows attempt grading; otherwise the provider decides.
    return null == scoreProvider || scoreProvider.isAllowAttemptGrading();
  }

  /**
   * This is deprecated because it does not make use of the grade format parameter.
   */
  @Deprecated
  public String getExtendedTitle(GradeFormat gf, BbResourceBundle bundle, HashMap<Id, String> typeTitles)
  {
    return getExtendedTitle(bundle, typeTitles);
  }

  /**
   * Returns a "pretty" title for the column, suitable for displaying to the user anywhere, including labels in sortable
   * selectors: the category title (if any), the column title and the points possible.
   * 
   * @param bundle resource bundle to use
   * @param typeTitles cache of category titles by category id
   * @return the extended title
   */
  public String getExtendedTitle(BbResourceBundle bundle, HashMap<Id, String> typeTitles)
  {
    // typeTitles caches category titles across calls, where an empty string marks a category
    // already found to have no usable title; a cached empty string is turned back into null so no
    // prefix is added. For example, category "Quizzes", title "Quiz 1" and 10 points give "Quizzes
    // - Quiz 1[10]".
    String selectableTitle = "";
    if(_categoryId != null && !isCalculated())
    {
      String catTitle = typeTitles.get(_categoryId);
      if(catTitle != null)
      {
        if(catTitle.length() == 0)
          catTitle = null;
      }
      else
      {
        // On a cache miss the category is loaded once; a missing category or persistence failure
        // is recorded as "" so later calls with the same map skip the query.
        GradebookType gbType = null;
        try
        {
          gbType = GradebookTypeDAO.get().loadById(_categoryId);
        }
        catch(KeyNotFoundException e)
        {
          typeTitles.put(_categoryId, "");
        }
        catch(PersistenceRuntimeException e)
        {
          typeTitles.put(_categoryId, "");
        }
        if(gbType != null)
        {
          catTitle = gbType.getDisplayedTitle();
          typeTitles.put(_categoryId, catTitle);
        }
      }
      if(catTitle != null)
        selectableTitle = catTitle + " - ";
    }
    // Calculated columns skip the category prefix but still get the title and the bracketed
    // points.
    selectableTitle += getTitle();
    { // add point value
      String pointsPossible = this.getPointsPossible(bundle);

      selectableTitle += "[" + pointsPossible + "]";
    }
    return selectableTitle;
  }

  /**
   * Get the points possible formatted for display.
   *
   * @return Points possible formatted for display.
   */
  public String getPointsPossibleForDisplay()
  {
    BbResourceBundle gradebookBundle = BundleManagerFactory.getInstance().getBundle("gradebook");

    return getPointsPossible(gradebookBundle);
  }

  /**
   * This is deprecated because it does not make use of the grade format parameter.
   */
  @Deprecated
  public String getPointsPossible(GradeFormat gf, BbResourceBundle bundle)
  {
    return getPointsPossible(bundle);
  }
  
  public String getPointsPossible(BbResourceBundle bundle)
  {
    BigDecimal points = getPointsBigDecimal();

    String pointsPossible = GradeFormat.formatPointsForDisplay(points);

    // Calculated columns wrap the formatted points in the bundle's "upto.points.possible" message,
    // because their points are an upper bound.
    if(isCalculated())
    {
      pointsPossible = bundle.getString("upto.points.possible", pointsPossible);
    }
    return pointsPossible;
  }
  
  public Integer getGradingDecimalPlaces()
  {
    return _gradingDecimalPlaces;
  }

  public void setGradingDecimalPlaces(Integer gradingDecimalPlaces)
  {
    _gradingDecimalPlaces = gradingDecimalPlaces;
  }

  public BigDecimal getToolComputedPoints()
  {
    return _toolComputedPoints;
  }

  public void setToolComputedPoints(BigDecimal toolComputedPoints)
  {
    // Null is kept as null, meaning no override is active; any other value is normalized to 15
    // decimal places like the points themselves.
    if(toolComputedPoints != null)
      toolComputedPoints = toolComputedPoints.setScale(15, GradeFormat.ROUNDING_MODE);
    _toolComputedPoints = toolComputedPoints;
  }

  @Override
  public void setAggregationModel(String aggregationModel)
  {
    // Uses constant names after upper-casing, so "highest" gives HIGHEST; an unknown name throws
    // IllegalArgumentException, and null throws NullPointerException.
    _aggregationModel = AttemptAggregationModel.valueOf(aggregationModel.toUpperCase());
  }

  public boolean isDelegatedGrading()
  {
    // A null flag reads as false.
    return _delegatedGrading == null ? false : _delegatedGrading;
  }

  public void setDelegatedGrading(Boolean delegatedGrading)
  {
    _delegatedGrading = delegatedGrading;
  }

  @Override
  public boolean isAnonymousGrading()
  {
    return _anonymousGrading == null ? false : _anonymousGrading;
  }

  public void setAnonymousGrading(Boolean anonymousGrading)
  {
    _anonymousGrading = anonymousGrading;
  }

  public Calendar getAnonymousGradingReleaseDate()
  {
    return _anonymousGradingReleaseDate;
  }

  public void setAnonymousGradingReleaseDate(Calendar anonymousGradingReleaseDate)
  {
    _anonymousGradingReleaseDate = anonymousGradingReleaseDate;
  }

  public AnonymousGradingReleaseCriteria getAnonymousGradingReleaseCriteria()
  {
    return _anonymousGradingReleaseCriteria;
  }

  public void setAnonymousGradingReleaseCriteria(AnonymousGradingReleaseCriteria anonymousGradingReleaseCriteria)
  {
    _anonymousGradingReleaseCriteria = anonymousGradingReleaseCriteria;
  }

  public Id getLtiDomainId()
  {
    return _ltiDomainId;
  }

  public void setLtiDomainId(Id ltiDomainId)
  {
    _ltiDomainId = ltiDomainId;
  }

  public String getLtiTag()
  {
    return _ltiTag;
  }

  public void setLtiTag(String ltiTag)
  {
    this._ltiTag = ltiTag;
  }

  public String getLtiResourceId()
  {
    return _ltiResourceId;
  }

  public void setLtiResourceId(String ltiResourceId)
  {
    this._ltiResourceId = ltiResourceId;
  }

  public Set<DelegatedGrader> getDelegatedGraders()
  {
    // Graders are loaded once while delegated grading is on; when it is off the cache is dropped
    // and null is returned, so a later switch back on reloads from the database.
    if(isDelegatedGrading())
    {
      if(_delegatedGraders == null)
        _delegatedGraders = DelegatedGraderDAO.get().loadAllByGradableItem(getId());
    }
    else
    {
      _delegatedGraders = null;
    }
    return _delegatedGraders;
  }

  public void addDelegatedGrader(DelegatedGrader grader, boolean primeFromDbIfRequired)
  {
    if (!isDelegatedGrading())
    {
      throw new IllegalArgumentException("Trying to add a delegated grader to a column that is not set with delegated grading enabled");
    }
    else if(_delegatedGraders == null)
    {
      // With primeFromDbIfRequired the stored graders are loaded first so the new one joins them;
      // otherwise the set starts empty and holds only graders added here.
      if(primeFromDbIfRequired)
        getDelegatedGraders(); //Prime
      else
        _delegatedGraders = new HashSet<>();
    }
    // A HashSet keeps the existing element when an equal one is added, so removing first makes the
    // new grader object replace the old one.
    _delegatedGraders.remove(grader); //Remove it if it's there. If not, does nothing.
    _delegatedGraders.add(grader);
  }

  /**
   * Get the external grade indicator: whether this item is the gradable item for the score provider.
   * This method will execute an additional DB query to compute the value if it has not already been loaded.
   *
   * @return The external grade indicator.
   */
  public Boolean getIsExternalGrade()
  {
    return getIsExternalGrade(true);
  }

  /**
   * Get the external grade indicator: whether this item is the gradable item for the score provider.
   *
   * @param loadIfNull If true, this method will execute an additional DB query to compute the value
   *                   if it has not already been loaded.
   *
   * @return The external grade indicator value.
   */
  public Boolean getIsExternalGrade(boolean loadIfNull)
  {
    // The default supplier yields null, meaning not yet known; only a null value with loadIfNull
    // set swaps in a memoized query, so a known value, true or false, is never queried again.
    if (null == _isExternalGrade.get() && loadIfNull)
    {
      _isExternalGrade = Suppliers.memoize(() -> GradebookManagerFactory.getInstanceWithoutSecurityCheck().isExternalGradableItem(this._courseId, this.getId()));
    }

    return _isExternalGrade.get();
  }

  /**
   * Set the external grade indicator value.
   * <p>
   * The value is a boolean containing whether this item is the gradable item for the score provider.
   * </p>
   *
   * @param isExternalGrade The external grade indicator value.
   */
  public void setIsExternalGrade(Boolean isExternalGrade)
  {
    // Stores a constant supplier; setting null makes the value unknown again, so the next
    // getIsExternalGrade(true) queries.
    _isExternalGrade = () -> isExternalGrade;
  }

  /**
   * Overrides the supplier for if this isExternalGrade
   * @param isExternalGrade
   *          supplier to assign
   */
  public void overrideIsExternalGradeSupplier(Supplier<Boolean> isExternalGrade){
    _isExternalGrade = isExternalGrade;
  }

  /**
   * Is the public view of the gradebook forced. The value is loaded for the course if it has not been set.
   *
   * @return True if the public view of the gradebook is forced.
   */
  public Boolean getIsPublicForced()
  {
    // Loaded for the course on first call and cached; if the manager returns null, the next call
    // queries again.
    if (null == _isPublicForced)
    {
      _isPublicForced = GradebookManagerFactory.getInstanceWithoutSecurityCheck().isPublicForced(this._courseId);
    }

    return _isPublicForced;
  }

  /**
   * Set the forced public gradebook indicator value.
   * <p>
   *   The value is a boolean indicating whether the public view of the gradebook is forced.
   * </p>
   *
   * @param isPublicForced True if the public view of the gradebook is forced.
   */
  public void setIsPublicForced(Boolean isPublicForced)
  {
    this._isPublicForced = isPublicForced;
  }

  /**
   * Checks if this column can be manually deleted by the user
   * @return true if the column can be manually deleted
   */
  public boolean canBeManuallyDeleted()
  {
    // Manual and calculated columns can always be deleted; other columns need a score provider
    // whose tool supports manual deletion.
    if(isManual() || isCalculated())
    {
      return true;
    }
    else
    {
      ScoreProvider scoreProvider = getScoreProvider();
      return null != scoreProvider && scoreProvider.getScoreProviderTool().supportsItemManualDeletion();
    }
  }

  /**
   * Creates a copy of the provided GradableItem DTO
   */
  public GradableItem(GradableItem oldGradableItem)
  {
    // Copies field by field through the setters, so values pass through their normalizing logic;
    // lazy caches such as the formula, course content, delegated graders, the external-grade and
    // public-forced flags and the new position are not copied and load afresh. The GradingSchema
    // object itself is shared with the source.
    setId(oldGradableItem.getId());
    
    setAggregationModel(oldGradableItem.getAggregationModel());
    setAnonymousGrading(oldGradableItem.isAnonymousGrading());
    setAnonymousGradingReleaseCriteria(oldGradableItem.getAnonymousGradingReleaseCriteria());
    setAnonymousGradingReleaseDate(oldGradableItem.getAnonymousGradingReleaseDate());
    setAssessmentId(oldGradableItem.getAssessmentId());
    setBatchUid(oldGradableItem.getBatchUid());
    setCalculatedInd(oldGradableItem.getCalculatedInd());
    setCategory(oldGradableItem.getCategory());
    setCategoryId(oldGradableItem.getCategoryId());
    setCourseContentId(oldGradableItem.getCourseContentId());
    setCourseId(oldGradableItem.getCourseId());
    setDateAdded(oldGradableItem.getDateAdded());
    setDateModified(oldGradableItem.getDateModified());
    setDelegatedGrading(oldGradableItem.isDelegatedGrading());
    setDeleted(oldGradableItem.isDeleted());
    setDescription(oldGradableItem.getDescription());
    setDisplayTitle(oldGradableItem.getDisplayTitle());
    setDueDate(oldGradableItem.getDueDate());
    setExternalAnalysisUrl(oldGradableItem.getExternalAnalysisUrl());
    setExternalAttemptHandlerUrl(oldGradableItem.getExternalAttemptHandlerUrl());
    setGradingDecimalPlaces(oldGradableItem.getGradingDecimalPlaces());
    setGradingPeriodId(oldGradableItem.getGradingPeriodId());
    setGradingSchema(oldGradableItem.getGradingSchema());
    setGradingSchemaId(oldGradableItem.getGradingSchemaId());
    setHideAttempt(oldGradableItem.isHideAttempt());
    setLimitedAttendance(oldGradableItem.isLimitedAttendance());
    setLinkId(oldGradableItem.getLinkId());
    setMaxAttempts(oldGradableItem.getMaxAttempts());
    // Points are set before tool-computed points: at this moment the new item has no override, so
    // setPointsBigDecimal writes _points; setting tool points first would send the points into the
    // override slot instead.
    setPointsBigDecimal(oldGradableItem.getPointsBigDecimal());
    setPosition(oldGradableItem.getPosition());
    setScorable(oldGradableItem.isScorable());
    // Setting the handle also clears the score provider supplier, so the copy looks its provider
    // up again.
    setScoreProviderHandle(oldGradableItem.getScoreProviderHandle());
    setSecondaryGradingSchemaId(oldGradableItem.getSecondaryGradingSchemaId());
    setShowStatsToStudent(oldGradableItem.isShowStatsToStudent());
    setSingleAttempt(oldGradableItem.isSingleAttempt());
    setTitle(oldGradableItem.getTitle());
    setToolComputedPoints(oldGradableItem.getToolComputedPoints());
    setUserCreatedColumn(oldGradableItem.isUserCreatedColumn());
    // A new RowVersion is built from the number, so the copy does not share the source's version
    // object.
    setVersion(new RowVersion(oldGradableItem.getVersion()));
    setVisibleInAllTerms(oldGradableItem.isVisibleInAllTerms());
    setVisibleInBook(oldGradableItem.isVisibleInBook());
    setVisibleToStudents(oldGradableItem.isVisibleToStudents());
    setWeight(oldGradableItem.getWeight());
    setLtiDomainId(oldGradableItem.getLtiDomainId());
    setLtiTag(oldGradableItem.getLtiTag());
    setLtiResourceId(oldGradableItem.getLtiResourceId());
  }
  
  public GradableItem()
  {
    
  }

  /**
   * The general modify entitlement, which allows every change checked below.
   */
  private static final IEntitlement GENERAL_MODIFY = GradebookEntitlement.ModifyGradebook;
  private static final String GENERAL_MODIFY_UID = GENERAL_MODIFY.getEntitlementUid();

  /**
   * Applies the inherited field check with the general modify entitlement's id.
   */
  private void checkFieldNotModified(Object from, Object into, String fieldId) throws AccessException
  {
    checkFieldNotModified(from, into, fieldId, GENERAL_MODIFY_UID);
  }

  @Override
  public boolean checkUserCanModifyInto(GradableItem modified) throws AccessException
  {
    boolean userCanDeanonymize = false;
    // Turning anonymous grading off on a column that already has attempts needs the deanonymize
    // entitlement; this check runs even for users with general modify rights, and without that
    // entitlement the whole change is refused.
    if (isAnonymousGrading() && !modified.isAnonymousGrading() && GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().hasAttempts(getId()))
    {
      if (GradebookEntitlement.DeanonymizeGradebookColumns.isEntitled())
      {
        userCanDeanonymize = true;
      }
      else
      {
        // Otherwise throw an access exception and bail out
        throw new AccessException("The user is not authorized to deanonymize the GradableItem's gradebook columns.", GradebookEntitlement.DeanonymizeGradebookColumns.getEntitlementUid());
      }
    }

    // Users with general modify rights may change anything else.
    if(GENERAL_MODIFY.isEntitled())
    {
      return true;
    }
    boolean userCanModify = userCanDeanonymize;

    // Always immutable fields

    checkFieldNotModified(this.getId(), modified.getId(), "id");
    checkFieldNotModified(this.getTitle(), modified.getTitle(), "title");
    checkFieldNotModified(this.getDisplayTitle(), modified.getDisplayTitle(), "display title");
    checkFieldNotModified(this.getPosition(), modified.getPosition(), "position");
    checkFieldNotModified(this.getDescription(), modified.getDescription(), "description");
    checkFieldNotModified(this.getBatchUid(), modified.getBatchUid(), "batch uid");
    checkFieldNotModified(this.isDeleted(), modified.isDeleted(), "deleted flag");
    checkFieldNotModified(this.getGradingSchemaId(), modified.getGradingSchemaId(), "grading schema id");
    checkFieldNotModified(this.getSecondaryGradingSchemaId(), modified.getSecondaryGradingSchemaId(), "secondary grading schema id");
    checkFieldNotModified(this.getPointsBigDecimal(), modified.getPointsBigDecimal(), "points");
    checkFieldNotModified(this.getToolComputedPoints(), modified.getToolComputedPoints(), "tool computed points");
    checkFieldNotModified(this.getWeight(), modified.getWeight(), "weight");
    checkFieldNotModified(this.isScorable(), modified.isScorable(), "scorable flag");
    checkFieldNotModified(this.getCalculatedInd(), modified.getCalculatedInd(), "calculation type");
    checkFieldNotModified(this.getAggregationModel(), modified.getAggregationModel(), "aggregation model");
    checkFieldNotModified(this.isHideAttempt(), modified.isHideAttempt(), "hide attempt flag");
    // The field check is called before the ||, so it runs even when userCanModify is already true;
    // its result grants modification when the visibility change is allowed by the content
    // availability entitlement.
    userCanModify = checkUserCanModifyField(this.isVisibleToStudents(), modified.isVisibleToStudents(), "visible to students flag", CourseEntitlement.MODIFY_COURSE_CONTENT_AVAILABILITY) || userCanModify;
    checkFieldNotModified(this.isShowStatsToStudent(), modified.isShowStatsToStudent(), "show stats to students flag");

    // A due-date change is allowed with either the gradebook due-date entitlement or the course
    // assessment entitlement; with neither, the exception names the gradebook due-date
    // entitlement.
    if(!Objects.equals(this.getDueDate(), modified.getDueDate()))
    {
      if(GradebookEntitlement.ModifyGradebookItemDueDate.isEntitled() || CourseEntitlement.MODIFY_ASSESSMENT.isEntitled())
        userCanModify = true;
      else
      {
        String entitlementUID;

        if(!GradebookEntitlement.ModifyGradebookItemDueDate.isEntitled())
        {
          entitlementUID = GradebookEntitlement.ModifyGradebookItemDueDate.getEntitlementUid();
        }
        else
        {
          entitlementUID = CourseEntitlement.MODIFY_ASSESSMENT.getEntitlementUid();
        }

        throw new AccessException("The user is not authorized to modify the GradableItem's due date", entitlementUID);
      }
    }

    // The category may go from null to an unset id; any other change is checked

    if(!(getCategoryId() == null && modified.getCategoryId() instanceof UnsetId))
    {
      checkFieldNotModified(this.getCategoryId(), modified.getCategoryId(), "category id");
    }

    checkFieldNotModified(this.getGradingPeriodId(), modified.getGradingPeriodId(), "grading period id");
    checkFieldNotModified(this.getMaxAttempts(), modified.getMaxAttempts(), "max attempts");
    checkFieldNotModified(this.getGradingDecimalPlaces(), modified.getGradingDecimalPlaces(), "grading decimal places");
    checkFieldNotModified(this.isDelegatedGrading(), modified.isDelegatedGrading(), "delegated grading flag");
    checkFieldNotModified(this.getAnonymousGradingReleaseDate(), modified.getAnonymousGradingReleaseDate(), "anonymous grading release date");
    checkFieldNotModified(this.getAnonymousGradingReleaseCriteria(), modified.getAnonymousGradingReleaseCriteria(), "anonymous grading release criteria");
    checkFieldNotModified(this.getLtiDomainId(), modified.getLtiDomainId(), "lti client id");

    // True only when a narrower entitlement allowed a change here, through deanonymizing,
    // visibility or the due date; all other checked fields are compared through
    // checkFieldNotModified.
    return userCanModify;
  }

  @Override
  public String getAccessExceptionMessage(String fieldId)
  {
    // fieldId is one of the labels passed to the checks above, for example "due date" checks
    // produce "The user is not authorized to modify the GradableItem's ..." text with the label
    // filled in.
    return String.format("The user is not authorized to modify the GradableItem's %s.", fieldId);
  }

  public static final String LINK_ID_PLACE_HOLDER = "@X@";

  public static final DataType DATA_TYPE = new DataType(GradableItem.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("batch_uid")
  private String _batchUid;

  @Column(value = "title", multiByte = true)
  private String _title;

  @Column(value = "display_title", multiByte = true)
  private String _displayTitle;

  /**
   * Defaults to -1 until a position is assigned.
   */
  @Column("position")
  private int _position = -1;

  @Column("deleted_ind")
  private boolean _deleted;

  @Column("gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;

  @Column("secondary_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _secondaryGradingSchemaId;

  /**
   * New items start at version 1, so getVersion works before any load.
   */
  @Column("version")
  private RowVersion _bookVersionNumber = new RowVersion(1L);

  /**
   * Stored as a double with scale 15; the setters normalize every value to that scale.
   */
  @Column(value = "possible", bigDecimalScale = 15, bigDecimalPersistedAsDouble = true)
  private BigDecimal _points = BigDecimal.ZERO;

  /**
   * Null means no override is active; a value here is the tool-computed points saved while _points
   * holds an override.
   */
  @Column(value = "tool_computed_points", bigDecimalScale = 15, bigDecimalPersistedAsDouble = true)
  private BigDecimal _toolComputedPoints = null;

  @Column("weight")
  private BigDecimal _weight = BigDecimal.ZERO;

  @Column("scorable_ind")
  private boolean _scorable = true;

  /**
   * New columns are non-calculated unless set otherwise, so getFormula returns null for them.
   */
  @Column("calculated_ind")
  private CalculationType _calculatedInd = CalculationType.NON_CALCULATED;

  /**
   * New columns take the last attempt unless another model is set.
   */
  @Column("aggregation_model")
  private AttemptAggregationModel _aggregationModel = AttemptAggregationModel.LAST;

  @Column("hide_attempt_ind")
  private boolean _hideAttempt;

  @Column("visible_ind")
  private boolean _visibleToStudents;

  @Column("visible_in_book_ind")
  @UpdateUse(Use.None)
  private boolean _visibleInBook = true;

  @Column("visible_in_all_terms_ind")
  @UpdateUse(Use.None)
  private boolean _visibleInAllTerms;

  @Column("stat_visible_to_stu_ind")
  private boolean _showStatsToStudent;

  @Column({"description", "description_type"})
  private FormattedText _description;

  @Column(value = "date_added", def = "date_added")
  @UpdateUse(Use.None)
  private Calendar _dateAdded;

  @Column("date_modified")
  private Calendar _dateModified;

  @Column(value = "due_date", def = "due_date")
  private Calendar _dueDate;

  @Column("gradebook_type_pk1")
  @RefersTo(GradebookType.class)
  private Id _categoryId;

  /**
   * Shares the category column with _categoryId; null until getGradebookType builds the memoized
   * loader.
   */
  @Column("gradebook_type_pk1")
  @JoinColumn
  private Supplier<GradebookType> _gradebookType;

  /**
   * Memoized, and reads getId() at the first get, so the id must be set before the formula is
   * first requested.
   */
  @Column("pk1")
  @JoinColumn("gradebook_main_pk1")
  private Supplier<CumulativeGradingFormula> _formula = Suppliers.memoize(() -> CumulativeGradingFormulaDAO.get().loadByItemIdWithoutAlias(getId()));

  // Loads the formula with its aliases for calculated columns; null for non-calculated ones
  private Supplier<CumulativeGradingFormula> _formulaLoader = Suppliers.memoize(() -> {
    // Only calculated columns get a formula; a non-calculated column yields null without querying.
    if (!CalculationType.NON_CALCULATED.equals(getCalculatedInd()))
    {
      CumulativeGradingFormula formula = _formula.get();
      // Only aliases whose linked entity id is valid are put into the formula's alias map, keyed
      // by alias name; memoization makes this happen once per loader.
      CumulativeGradingFormulaDAO.get().loadAliases(formula).stream().filter(alias -> Id.isValid(alias.getLinkedEntityId())).forEach(alias -> formula.getAliases().put(alias.getAlias(), alias.getLinkedEntityId()));
      return formula;
    }
    return null;
  });

  @Column("linkrefid")
  @UpdateUse(Use.None)
  private String _linkId;

  @UpdateUse(Use.None)
  @Column("ext_asmt_analysis_url")
  private String _analysisUrl;

  @Column("ext_atmpt_handler_url")
  @UpdateUse(Use.None)
  private String _externalAttemptHandlerUrl;

  @Column("score_provider_handle")
  @UpdateUse(Use.None)
  private String _scoreProviderHandle;

  /**
   * Null means not built yet; getScoreProvider creates it on demand, and setScoreProviderHandle
   * clears it.
   */
  private Supplier<ScoreProvider> _scoreProvider;

  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  @UpdateUse(Use.None)
  private Id _courseContentId;

  @Column("qti_asi_data_pk1")
  @RefersTo(value = Object.class, name = "blackboard.data.qti.asi.AsiObject")
  @UpdateUse(Use.None)
  private Id _assessmentId;

  @Column("single_attempt_ind")
  private boolean _singleAttempt;

  @Column("user_created_ind")
  @UpdateUse(Use.None)
  private boolean _userCreatedColumn;

  /**
   * Not mapped to a column; loadGradingSchema refreshes it when its id differs from
   * _gradingSchemaId.
   */
  private GradingSchema _gradingSchema; // The associated grading schema

  @Column("grading_term_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _gradingPeriodId;

  /**
   * Not mapped to a column, so it holds only what callers set on this instance.
   */
  private String _category;
  
  /**
   * Not mapped to a column; null means no new position was requested.
   */
  private Integer _newPosition;
  
  @Column("limited_attendance_ind")
  @UpdateUse(Use.None)
  private boolean _limitedAttendance = false;

  @Column("multiple_attempts")
  private int _maxAttempts;

  @Column("grading_decimal_places")
  private Integer _gradingDecimalPlaces;

  /**
   * Boxed so null is possible; the getters read null as false.
   */
  @Column("delegated_grading_ind")
  private Boolean _delegatedGrading = false;

  @Column("anonymous_grading_ind")
  private Boolean _anonymousGrading = false;

  @Column("anon_grading_release_date")
  private Calendar _anonymousGradingReleaseDate = null;

  @Column("anon_grading_rel_crit")
  private AnonymousGradingReleaseCriteria _anonymousGradingReleaseCriteria = null;

  @Column("lti_domain_pk1")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _ltiDomainId = null;

  @Column(value ="lti_tag", multiByte = true)
  private String _ltiTag = null;

  @Column(value ="lti_res_id", multiByte = true)
  private String _ltiResourceId = null;

  /**
   * Separates "not loaded yet" from "loaded and found nothing", since _courseContent is null in
   * both cases.
   */
  private boolean _courseContentLoaded = false;

  private Content _courseContent = null;

  /**
   * Null means not loaded yet or delegated grading is off.
   */
  private Set<DelegatedGrader> _delegatedGraders = null;

  /**
   * The default yields null, meaning the external-grade flag has not been determined.
   */
  private Supplier<Boolean> _isExternalGrade = () -> null;

  /**
   * Null means not loaded yet; getIsPublicForced fills it.
   */
  private Boolean _isPublicForced = null;

  @Deprecated
  public ReconciliationMode getAutomaticReconciliationMode()
  {
    // Returns null in every case.
    return null;
  }}
