/*
 * A holder for four strings that describe how a mashup is reached: an id, a label, an icon URL and
 * a source URL, set only by the constructor and read back through plain getters.
 */
package blackboard.platform.mashups;

/**
 * Type to wrap access information returned by an implementation of
 * {@link blackboard.platform.mashups.MashupDefinition#getMashupAccessInfo(blackboard.data.course.Course)}
 */
public class MashupAccessInfo
{
  private String _id        = null;
  private String _label     = null;
  private String _iconURL   = null;
  private String _srcURL    = null;

  /**
   * Nothing is checked here, so any argument may be null and the matching getter then returns
   * null.
   */
  public MashupAccessInfo(String id, String label, String iconURL, String srcURL)
  {
    _id = id;
    _label = label;
    _iconURL = iconURL;
    _srcURL = srcURL;
  }

  public String getId()
  {
    return _id;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getIconURL()
  {
    return _iconURL;
  }

  public String getSrcURL()
  {
    return _srcURL;
  }
}
