package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * A saved selection of students and columns of the grade center (a "smart view"). The selection is
 * kept as JSON text; its aliases name the groups ("gr..."), columns, categories and grading periods
 * it refers to.
 */
@Table("gradebook_custom_view")
public class GradebookCustomView extends AbstractIdentifiable
{
  /**
   * The type given to the ids of custom views.
   */
  public static final DataType DATA_TYPE = new DataType(GradebookCustomView.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "title", multiByte = true)
  private String _title;

  @Column(value = "description", multiByte = true)
  private String _description;

  /**
   * Held in a large-object column, since the selection text can be long.
   */
  @Column(value = "json_text", multiByte = true, lob = true)
  private String _jsonText;

  /**
   * Changed through CustomViewManager.setFavoriteCustomView.
   */
  @Column("favorite_ind")
  private boolean _favorite;

  /**
   * Compared with the book version, not the row version.
   */
  @Column("version")
  private long _version;

  /** Alias name to the id of the group, column, category or period it stands for; not mapped. */
  private Map<String, Id> _aliases = new HashMap<>();

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getJsonText()
  {
    return _jsonText;
  }

  public void setJsonText(String jsonText)
  {
    _jsonText = jsonText;
  }

  public boolean isFavorite()
  {
    return _favorite;
  }

  public void setFavorite(boolean favorite)
  {
    _favorite = favorite;
  }

  /**
   * @return the book version at which the view was last changed
   */
  public long getVersion()
  {
    return _version;
  }

  public void setVersion(long version)
  {
    _version = version;
  }

  public Map<String, Id> getAliases()
  {
    // The live map is returned, so changes made by callers change the view.
    return _aliases;
  }

  public void setAliases(Map<String, Id> aliases)
  {
    // Null becomes an empty map, so getAliases never returns null. A given map is kept, not
    // copied.
    _aliases = (aliases != null) ? aliases : new HashMap<>();
  }
}
