package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Arrays;
import java.util.List;

/**
 * Position and visibility of one student information column (last name, user name, ...) in a
 * course's grade center grid. The attribute name is the bundle key of the column header.
 */
@Table("gradebook_student_info_layout")
public class GradebookStudentInfoLayout extends AbstractIdentifiable
{
  /**
   * The type given to the ids of layout rows.
   */
  public static final DataType DATA_TYPE = new DataType(GradebookStudentInfoLayout.class);

  /** Prefix of every attribute name; the rest of the name is the grid column id. */
  public static final String ATTRIBUTE_PREFIX = "instructor.spreadsheetAction.";

  /** The grid column ids of the student information columns. */
  private static final List<String> COLUMN_IDS =
      Arrays.asList("LastName", "firstName", "userName", "studentId", "lastAccessDate", "availability", "childCourse");

  /**
   * Each course keeps its own layout rows.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * The full bundle key: ATTRIBUTE_PREFIX followed by the grid column id.
   */
  @Column("attribute_name")
  private String _attributeName;

  /**
   * The column's place in the grid relative to the other columns of the course.
   */
  @Column("position")
  private int _position;

  /**
   * New rows are visible until hidden.
   */
  @Column("visible_ind")
  private boolean _visible = true;

  /**
   * @param columnId a grid column id
   * @return the attribute name of the student information column with that id, or null when the id
   *         names no student information column (it is then a gradable item id)
   */
  public static String columnIdToAttributeName(String columnId)
  {
    // Example: "userName" gives "instructor.spreadsheetAction.userName", and a gradable item id
    // gives null. Matching is exact and case-sensitive, so the last name id must be "LastName" as
    // listed.
    return COLUMN_IDS.contains(columnId) ? ATTRIBUTE_PREFIX + columnId : null;
  }

  /**
   * @return the grid column id of this column
   */
  public String getColumnId()
  {
    // Strips the prefix, for example "instructor.spreadsheetAction.studentId" gives "studentId". A
    // name without the prefix, or null, comes back unchanged.
    return (_attributeName != null && _attributeName.startsWith(ATTRIBUTE_PREFIX))
           ? _attributeName.substring(ATTRIBUTE_PREFIX.length()) : _attributeName;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName(String attributeName)
  {
    _attributeName = attributeName;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }

  public boolean isVisible()
  {
    return _visible;
  }

  public void setVisible(boolean visible)
  {
    _visible = visible;
  }
}
