package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The color coding of a course's grade center grid: whether it is on, and its rules (grade ranges
 * and statuses with their colors) as JSON text.
 */
@Table("gradebook_grid_color_scheme")
public class GridColorScheme extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GridColorScheme.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * A new instance starts with coloring off, the Java default for boolean.
   */
  @Column("enabled_ind")
  private boolean _enabled;

  /**
   * Stored as a large object, so the JSON rules are not limited to an ordinary text column's
   * length.
   */
  @Column(value = "rules", lob = true)
  private String _rules;

  /**
   * Compared with the caller's book version when the manager decides whether to return the scheme
   * at all.
   */
  @Column("version")
  private long _version;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /**
   * @return the color rules as JSON text
   */
  public String getRules()
  {
    return _rules;
  }

  public void setRules(String rules)
  {
    _rules = rules;
  }

  /**
   * @return the book version at which the scheme was last changed
   */
  public long getVersion()
  {
    return _version;
  }

  public void setVersion(long version)
  {
    _version = version;
  }
}
