/*
 * Holds one grading period of a course, mapped to the gradebook_grading_period table, with a
 * title, a description, a display position, optional start and end dates and a list of gradable
 * items kept in memory. Callers set the fields and then call validate before persisting. validate
 * first runs the constraint annotations on the getters and then checks the date pair. The item
 * list has no column mapping, so callers fill it through setItems and read it back either as
 * stored or sorted by item position.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ValidationExceptionViolationListener;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.platform.validation.service.ValidatorFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Term is the calculation of a series of items within a certain time period.
 *
 *
 */
@Table(value = "gradebook_grading_period")
public class GradingPeriod
  extends AbstractIdentifiable
  implements Serializable {
  private static final long serialVersionUID = -1312185811726432330L;

  public static final DataType DATA_TYPE = new DataType(GradingPeriod.class);

  public static final int TITLE_CHAR_LIMIT = 64;

  public static final int DESCRIPTION_CHAR_LIMIT = 1000;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "title", multiByte = true)
  private String _title;

  @Column(value = "description", multiByte = true)
  private String _description;

  @Column("position")
  private int _position;

  @Column("start_date")
  private Calendar _startDate;

  @Column("end_date")
  private Calendar _endDate;

  // list of graded items in this term
  List<GradableItem> _items = new ArrayList<>();

  /**
   * Used to catch persistence-level issues when affecting persistence calls on
   * a grading period instance.
   *
   * @throws PersistenceRuntimeException
   */
  public void validate() throws PersistenceRuntimeException {
    // The listener collects violations of the getter annotations (required title, title and
    // description lengths). handleViolations raises them before any date check runs.
    ValidationExceptionViolationListener listener = new ValidationExceptionViolationListener();
    ValidatorFactory.getInstance(listener)
        .validate(this);
    listener.handleViolations();

    BbResourceBundle bundle = BundleManagerFactory.getInstance()
        .getBundle("gradebook2");

    // Dates are all or nothing: both null passes, and when only one is set the message names the
    // missing one.
    if (null != _startDate || null != _endDate) {
      if (null == _startDate) {
        throw new PersistenceRuntimeException(bundle.getString("grading.period.validation.startdate.requiredifend"));
      }
      if (null == _endDate) {
        throw new PersistenceRuntimeException(bundle.getString("grading.period.validation.enddate.requiredifstart"));
      }
      // The end must be strictly later than the start. Two equal instants give compareTo 0 and are
      // rejected.
      if (_endDate.compareTo(_startDate) <= 0) {
        throw new PersistenceRuntimeException(bundle.getString("grading.period.validation.dates.endbeforestart"));
      }
    }
  }

  public Id getCourseId() {
    return _courseId;
  }

  public void setCourseId(Id id) {
    _courseId = id;
  }

  @Length(max = DESCRIPTION_CHAR_LIMIT,
      message = "grading.period.validation.description.length",
      bundle = "gradebook2")
  public String getDescription() {
    // A null description reads as an empty string, so display code needs no null check. The length
    // constraint is also applied to this returned value.
    if (_description == null)
      return "";
    return _description;
  }

  public void setDescription(String _description) {
    this._description = _description;
  }

  @Length(max = TITLE_CHAR_LIMIT,
      message = "grading.period.validation.title.length",
      bundle = "gradebook2")
  @NotNull(message = "required.title",
      bundle = "data_validation")
  public String getTitle() {
    return _title;
  }

  public void setTitle(String _title) {
    this._title = _title;
  }

  public int getPosition() {
    return _position;
  }

  public void setPosition(int _position) {
    this._position = _position;
  }

  public Calendar getEndDate() {
    return _endDate;
  }

  public void setEndDate(Calendar date) {
    _endDate = date;
  }

  public Calendar getStartDate() {
    return _startDate;
  }

  public void setStartDate(Calendar date) {
    _startDate = date;
  }

  public String getFormattedStartDate() {
    // An unset date formats as an empty string. Otherwise the date is formatted in the medium
    // style of the current locale.
    if (null == _startDate) {
      return "";
    }
    BbLocale locale = LocaleManagerFactory.getInstance()
        .getLocale();
    return locale.formatDate(_startDate.getTime(), BbLocale.Date.MEDIUM);
  }

  public String getFormattedEndDate() {
    if (null == _endDate) {
      return "";
    }
    BbLocale locale = LocaleManagerFactory.getInstance()
        .getLocale();
    return locale.formatDate(_endDate.getTime(), BbLocale.Date.MEDIUM);
  }

  public String getExternalId() {
    // Needs an assigned id, since the external form is taken from getId.
    return getId().toExternalString();
  }

  public List<GradableItem> getSortedItems() {
    // Sorts the stored list in place by ascending position and returns that same list, so getItems
    // shows the new order afterwards. For example, positions 3, 1, 2 become 1, 2, 3.
    Collections.sort(_items, (item1, item2) -> item1.getPosition() - item2.getPosition());
    return _items;
  }

  public List<GradableItem> getItems() {
    return _items;
  }

  public void setItems(List<GradableItem> items) {
    this._items = items;
  }
}
