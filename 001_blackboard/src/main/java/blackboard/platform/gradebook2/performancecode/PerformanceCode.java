package blackboard.platform.gradebook2.performancecode;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A course-defined code that can stand in a grade cell in place of a score (for example "INC" for
 * incomplete), with a description and a display color.
 */
@Table("gradebook_perf_code")
public class PerformanceCode extends AbstractIdentifiable
{
  /**
   * The data type given to Ids of performance codes.
   */
  public static final DataType DATA_TYPE = new DataType(PerformanceCode.class);

  /**
   * The owning course; the DAO filters by this column both when listing codes and when deleting
   * one.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "code", multiByte = true)
  private String _code;

  @Column(value = "description", multiByte = true)
  private String _description;

  /**
   * Stored as given; this class checks no format.
   */
  @Column("color")
  private String _color;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the short code shown in the grade cell
   */
  public String getCode()
  {
    return _code;
  }

  public void setCode(String code)
  {
    _code = code;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getColor()
  {
    return _color;
  }

  public void setColor(String color)
  {
    _color = color;
  }
}
