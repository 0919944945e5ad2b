package blackboard.platform.term;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Calendar;

/**
 * Implementation of object model class for table TERM
 */
@Table(value = "term")
public class Term extends AbstractIdentifiable implements Validatable
{

  /** The DataType for creating Id's of type Term */
  public static final DataType DATA_TYPE = new DataType(Term.class);

  public static final String VIEW_TERM_ENTITLEMENT = "system.term.VIEW";

  public static final String MODIFY_TERM_ENTITLEMENT = "system.term.MODIFY";

  @Column(value = "name", multiByte=true)
  private String _name;

  /**
   * The mapped values must stay in the same order as the constants and match their codes.
   */
  @EnumValueMapping(values={"C","R","D"})
  public enum TermDuration
  {
    CONTINUOUS("C"),DATE_RANGE("R"),FIXED_NUM_DAYS("D");
    private TermDuration(String value)
    {
      this.value = value;
    }

    public String getValue()
    {
      return value;
    }

    // Returns null, not an exception, for an unknown or null code.
    public static TermDuration fromValue(String value)
    {
      for(TermDuration d : values())
      {
        // Comparing on the constant's value keeps a null argument from throwing.
        if(d.value.equals(value))
          return d;
      }
      return null;
    }
    private final String value;
  }

  @Column(value = { "description", "description_format_type" }, lob = true)
  private FormattedText _description = new FormattedText();

  @Column(value= "sourcedid_source", multiByte=true)
  private String _sourcedidSource;
  
  @Column(value= "sourcedid_id", multiByte=true )
  private String _sourcedidId;

  @Column("data_src_pk1")
  @RefersTo(BbDataSource.class)
  private Id _dataSourceId;

  /**
   * New terms default to CONTINUOUS, which needs neither dates nor a day count.
   */
  @Column("duration")
  private TermDuration _duration = TermDuration.CONTINUOUS;

  @Column("start_date")
  private Calendar _startDate;

  @Column("end_date")
  private Calendar _endDate;

  @Column("days_of_use")
  private Integer _daysOfUse;

  @Column("row_status")
  private int _rowStatus;

  @Column("available_ind")
  private boolean _isAvailable;

  @Column("dtmodified")
  private Calendar _dtmodified;

  /**
   * Has no column mapping, so this count is carried in memory only and never stored.
   */
  private int _coursesPerTerm;

  /**
   * Has no column mapping; holds a display label only.
   */
  private String _displayDataSource;

  /**
   * @return Returns the description.
   */
  public FormattedText getDescription()
  {
    return _description;
  }

  /**
   * @param description The description to set.
   */
  public void setDescription(FormattedText description)
  {
    setDirtyIfChanged(_description, description);
    _description = description;
  }


  /**
   * @return sourcedid_source
   */
  public String getSourcedidSource()
  {
    return _sourcedidSource;
  }

    /**
     * @param sourcedidSource source from sourced id
     */
    public void setSourcedidSource(String sourcedidSource)
    {
      setDirtyIfChanged(_sourcedidSource, sourcedidSource);
      _sourcedidSource = sourcedidSource;
    }


    /**
   * @return sourcedid_id
   */
  public String getSourcedidId()
  {
    return _sourcedidId;
  }

    /**
     * @param sourcedidId id from sourced id
     */
    public void setSourcedidId(String sourcedidId)
    {
      setDirtyIfChanged(_sourcedidId, sourcedidId);
      _sourcedidId = sourcedidId;
    }

  /**
   * @return Returns the dataSrcId.
   */
  public Id getDataSrcId()
  {
    return _dataSourceId;
  }

  /**
   * @param dataSrcId The dataSrcId to set.
   */
  public void setDataSrcId(Id dataSrcId)
  {
    setDirtyIfChanged(_dataSourceId, dataSrcId);
    _dataSourceId = dataSrcId;
  }

  /**
   * @return Returns the duration.
   */
  public TermDuration getDuration()
  {
    return _duration;
  }

  /**
   * @param duration The duration to set.
   */
  public void setDuration(TermDuration duration)
  {
    setDirtyIfChanged(_duration, duration);
    _duration = duration;
  }

  /**
   * @return Returns the startDate.
   */
  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   * @param startDate The startDate to set.
   */
  public void setStartDate(Calendar startDate)
  {
    setDirtyIfChanged(_startDate, startDate);
    _startDate = startDate;
  }

  /**
   * @return Returns the endDate.
   */
  public Calendar getEndDate()
  {
    return _endDate;
  }

  /**
   * A String representation of the startDate
   *
   */
  public String getDisplayStartDate()
  {
    // An unset date is shown as an empty string, not as an error.
    if (_startDate == null)
      return "";

    // Dates are formatted in the current user's locale, so the same Term can show differently to
    // different users.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate(_startDate.getTime(), BbLocale.Date.LONG);
  }

  /**
   * A String representation of the endDate
   *
   */
  public String getDisplayEndDate()
  {
    if (_endDate == null)
      return "";

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate(_endDate.getTime(), BbLocale.Date.LONG);
  }

  /**
   * @param endDate The endDate to set.
   */
  public void setEndDate(Calendar endDate)
  {
    setDirtyIfChanged(_endDate, endDate);
    _endDate = endDate;
  }

  /**
   * @return Returns the daysOfUse.
   */
  public int getDaysOfUse()
  {
    // An unset day count reads as 0, so callers cannot tell unset from zero.
    return _daysOfUse == null ? 0 : _daysOfUse.intValue();
  }

  /**
   * @param daysOfUse The daysOfUse to set.
   */
  public void setDaysOfUse(int daysOfUse)
  {
    // The int is boxed, so the dirty check compares it with the stored Integer, which may be null.
    setDirtyIfChanged(_daysOfUse, daysOfUse);
    _daysOfUse = daysOfUse;
  }

  /**
   * @return Returns the rowStatus.
   */
  public int getRowStatus()
  {
    return _rowStatus;
  }

  /**
   * @param rowStatus The rowStatus to set.
   */
  public void setRowStatus(int rowStatus)
  {
    setDirtyIfChanged(_rowStatus, rowStatus);
    _rowStatus = rowStatus;
  }

  /**
   * @return Returns the isAvailable.
   */
  public boolean isAvailable()
  {
    return _isAvailable;
  }

  /**
   * @return Returns the isAvailable.
   */
  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  /**
   * @param isAvailable The isAvailable to set.
   */
  public void setIsAvailable(boolean isAvailable)
  {
    setDirtyIfChanged(_isAvailable, isAvailable);
    _isAvailable = isAvailable;
  }

  /**
   * @param coursePerTerm the number courses for this term
   */
  public void setCoursesPerTerm(int coursePerTerm)
  {
    setDirtyIfChanged(_coursesPerTerm, coursePerTerm);
    _coursesPerTerm = coursePerTerm;
  }

  /**
   * @return  the number of courses this term has.
   */
  public int getCoursesPerTerm()
  {
    return _coursesPerTerm;
  }

  /**
   * Validate this object
   */
  @Override
  public void validate() throws ValidationException
  {
    // Warnings are collected so one exception reports every missing field, not just the first.
    ValidationException ve = null;
    if (getSourcedidId() == null)
    {
      ve = new ValidationException();
      ve.addWarning(new ValidationWarning("Required field not set", "identifier must be set."));
    }
    if (getName() == null)
    {
      if (ve == null)
        ve = new ValidationException();
      ve.addWarning(new ValidationWarning("Required field not set", "title must be set."));
    }
    // Dates are checked only for DATE_RANGE; CONTINUOUS and FIXED_NUM_DAYS terms may leave them
    // null.
    TermDuration duration = getDuration();
    if (TermDuration.DATE_RANGE.equals(duration))
    {
      Calendar startDate = getStartDate();
      Calendar endDate = getEndDate();
      // The end must fall strictly after the start; equal start and end dates are rejected.
      if ((startDate == null) || (endDate == null) || (!endDate.after(startDate)))
      {
        if (ve == null)
          ve = new ValidationException();
        ve.addWarning(new ValidationWarning("Required field not set",
            "start and end dates must be set and start date must occur before end date."));
      }
    }
    // Runs even when warnings were found, so a failed validation still leaves a default data
    // source id assigned as a side effect.
    Id dsId = getDataSrcId();
    // Any unset or invalid data source id is replaced, so a validated Term always refers to a data
    // source.
    if (!Id.isValid(dsId))
      setDataSrcId(Id.toId(BbDataSource.DATA_TYPE, 2L /* PK1 of the default data source */));
    if (ve != null)
    {
      if (ve.getWarnings().size() > 0)
        throw ve;
    }
  }

  /** Set name. */
  public void setName(String name)
  {
    setDirtyIfChanged(_name, name);

    _name = name;
  }

  /** Get name. */
  public String getName()
  {
    return _name;
  }

  /**
   * @param title The name to set.
   */
  public void setTitle(String title)
  {
    // Title is another name for the name field; both setters mark the same field dirty.
    setName(title);
  }

  /**
   * @return Returns the name.
   */
  public String getTitle()
  {
    return getName();
  }

  /**
   * @return A String representing the state of the object for an end user.
   */
  public String getDurationDisplayString()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("term");
    TermDuration td = getDuration();
    // A null duration throws here; any duration other than CONTINUOUS and FIXED_NUM_DAYS is shown
    // as a date range.
    if (td.equals(TermDuration.CONTINUOUS))
    {
      return bundle.getString("display.term.continuous");
    }
    else if (td.equals(TermDuration.FIXED_NUM_DAYS))
    {
      // The day count is passed as text to fill the bundle message.
      return bundle.getString("display.term.number.days", "" + getDaysOfUse());
    }
    else
    {
      // Missing dates show as empty strings, not as an error.
      return bundle.getString("display.term.date.range", getDisplayStartDate(), getDisplayEndDate());
    }
  }

  /**
   * @param displayDataSource The display data source to set.
   */
  public void setDisplayDataSource(String displayDataSource)
  {
    setDirtyIfChanged(_displayDataSource, displayDataSource);
    _displayDataSource = displayDataSource;
  }

  /**
   * @return Returns the display data source.
   */
  public String getDisplayDataSource()
  {
    return _displayDataSource;
  }

  /**
   * Date this row was last modified.
   *
   * @param cModifiedDate datetime
   */
  
  public void setModifiedDate(Calendar cModifiedDate)
  {
    setDirtyIfChanged(_dtmodified, cModifiedDate);
    _dtmodified = cModifiedDate;
  }

  /** Date this row was last modified. */
  public Calendar getModifiedDate()
  {
    return _dtmodified;
  }
}
