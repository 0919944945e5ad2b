/*
 * Maps one row of the gradebook_settings table, tied to a course, to a persistable object through
 * column annotations. It holds the name and id display toggles, the weighting mode, the frozen
 * column count, references to a default custom view, a default grading period and a public item,
 * and the automatic zero flag. All fields are plain state that paired getters and setters read and
 * write without validation, while the mapping framework fills and stores them. The two boxed
 * Boolean columns are read through getters that turn a null into false. The grade modified date is
 * set when the object is constructed, has no setter and is left out of updates.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

import java.util.Calendar;

/**
 * Holds settings for the gradebook
 *
 */
@Table("gradebook_settings")
public class GradebookSettings
    extends AbstractIdentifiable
{
  /**
   * DataType that identifies this class to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(GradebookSettings.class);

  /**
   * Course that owns these settings; the annotation ties the column to Course ids.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("fl_ind")
  private boolean _firstLastVisible;

  @Column("lf_ind")
  private boolean _lastFirstVisible;

  @Column("sid_ind")
  private boolean _studentIdVisible;

  @Column("uid_ind")
  private boolean _userIdVisible;

  /**
   * New objects weight by category until setWeightType changes it; the enum is stored using the
   * codes listed on WeightType.
   */
  @Column("weighted_by_ind")
  private WeightType _weightType = WeightType.CATEGORY;

  /**
   * The stored column holds one of the listed codes rather than the constant name, so changing the
   * codes changes how existing rows are read.
   */
  @EnumValueMapping(
      values = {"C", "I"}
  )
  public enum WeightType
  {
    /**
     * Grades will be weighted by category
    */
    CATEGORY,

    /*
     * Grades will be weighted by item
    */
    ITEM
  }

  /**
   * For grades with no grade and no overrides, set them to 0.
   */
  @Column("enable_automatic_zero")
  private Boolean _enableAutomaticZero = Boolean.TRUE;
  
  /**
   * The number of columns from the left side of the table that an instructor
   * chooses to lock and should display as a fixed column at all times.
   */
  @Column("num_frozen_columns")
  private int _numFrozenColumns = 2;

  /**
   * The date and time the gradebook marked a grade as modified. It is not written on
   * update and has no setter.
   */
  @Column("date_grade_modified")
  @UpdateUse(Use.None)
  private final Calendar _gradeModifiedDate = Calendar.getInstance();

  /**
   * Optional reference to the custom view used by default; it stays null until set.
   */
  @Column("default_custom_view_pk1")
  @RefersTo(GradebookCustomView.class)
  private Id _defaultCustomViewId;

  /**
   * Optional reference to the grading period used by default.
   */
  @Column("default_grading_period_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _defaultGradingPeriodId;

  /**
   * Optional reference to a gradable item.
   */
  @Column("public_item_pk1")
  @RefersTo(GradableItem.class)
  private Id _publicItemId;

  /**
   * Boxed so that a null column value can be held; isPublicForced reads such a null as false.
   */
  @Column("public_forced_ind")
  private Boolean _publicForced = Boolean.FALSE;


  /**
   * Defaults to 2 for new objects. No range check is made, so zero or negative values are stored
   * as given.
   */
  public int getNumFrozenColumns()
  {
    return _numFrozenColumns;
  }

  public void setNumFrozenColumns(int numFrozenColumns)
  {
    _numFrozenColumns = numFrozenColumns;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    _courseId = id;
  }
  
  public boolean isFirstLastVisible()
  {
    return _firstLastVisible;
  }

  public void setFirstLastVisible(boolean firstLastVisible)
  {
    _firstLastVisible = firstLastVisible;
  }

  public boolean isLastFirstVisible()
  {
    return _lastFirstVisible;
  }

  public void setLastFirstVisible(boolean lastFirstVisible)
  {
    _lastFirstVisible = lastFirstVisible;
  }

  public boolean isStudentIdVisible()
  {
    return _studentIdVisible;
  }

  public void setStudentIdVisible(boolean studentIdVisible)
  {
    _studentIdVisible = studentIdVisible;
  }

  public boolean isUserIdVisible()
  {
    return _userIdVisible;
  }

  public void setUserIdVisible(boolean userIdVisible)
  {
    _userIdVisible = userIdVisible;
  }

  /**
   * Can return null if setWeightType(null) was called, despite the CATEGORY default.
   */
  public WeightType getWeightType()
  {
    return _weightType;
  }

  public void setWeightType(WeightType weightType)
  {
    _weightType = weightType;
  }

  public Id getDefaultCustomViewId()
  {
    return _defaultCustomViewId;
  }

  public void setDefaultCustomViewId(Id defaultCustomViewId)
  {
    _defaultCustomViewId = defaultCustomViewId;
  }

  public Id getDefaultGradingPeriodId()
  {
    return _defaultGradingPeriodId;
  }

  public void setDefaultGradingPeriodId(Id defaultGradingPeriodId)
  {
    _defaultGradingPeriodId = defaultGradingPeriodId;
  }

  public Id getPublicItemId()
  {
    return _publicItemId;
  }

  public void setPublicItemId(Id publicItemId)
  {
    _publicItemId = publicItemId;
  }

  /**
   * Unboxes with null treated as false, so a row with an empty column reads as not forced.
   */
  public boolean isPublicForced()
  {
    return _publicForced == null ? false : _publicForced;
  }

  /**
   * The primitive argument is autoboxed, so the field is never null after this call.
   */
  public void setPublicForced(boolean publicForced)
  {
    _publicForced = publicForced;
  }

  /**
   * Returns FALSE for a null field, although new objects start as TRUE, so
   * setEnableAutomaticZero(null) makes this read as disabled.
   */
  public Boolean getEnableAutomaticZero()
  {
    return _enableAutomaticZero != null ? _enableAutomaticZero : Boolean.FALSE;
  }

  public void setEnableAutomaticZero(Boolean enableAutomaticZero)
  {
    _enableAutomaticZero = enableAutomaticZero;
  }

  /**
   * Returns the field's own Calendar, not a copy, so a caller that changes it changes this
   * object's value.
   */
  public Calendar getGradeModifiedDate()
  {
    return _gradeModifiedDate;
  }
}
