package blackboard.data.discussionboard;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a forum, read from its forum registry entries (key and value per setting).
 */
public class ForumProperties
{
  /** The registry key of the grade handle (the link ref id of the forum's grade column). */
  public static final String FORUM_GRADE_HANDLE = "FORUM_GRADE_HANDLE";

  /** The registry key of the "grade the forum" setting, stored as "Y" or "N". */
  public static final String ALLOW_FORUM_GRADING = "ALLOW_FORUM_GRADING";

  private final Id _forumId;
  private final Map<String, String> _values = new HashMap<>();

  public ForumProperties( Id forumId, List<ForumRegistryEntry> entries )
  {
    _forumId = forumId;
    // entries must not be null. When two entries share a key, the later one wins.
    for ( ForumRegistryEntry entry : entries )
    {
      _values.put( entry.getKey(), entry.getValue() );
    }
  }

  public Id getForumId()
  {
    return _forumId;
  }

  /** The value of a setting, or null when the forum does not have it. */
  public String getProperty( String key )
  {
    return _values.get( key );
  }

  public Map<String, String> getProperties()
  {
    // A read-only view of this object's map: it shows later changes to the map, but callers cannot
    // change it through the view.
    return Collections.unmodifiableMap( _values );
  }

  public boolean getAllowForumGrading()
  {
    // Case is ignored, so "y" also counts. A missing setting or any other value gives false.
    return "Y".equalsIgnoreCase( _values.get( ALLOW_FORUM_GRADING ) );
  }

  /** The grade handle of the forum's grade column, or null when the forum is not graded. */
  public String getForumGradeLineitemPk()
  {
    return _values.get( FORUM_GRADE_HANDLE );
  }
}
