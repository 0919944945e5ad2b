/*
 * Holds one course tool row for display. The constructor fixes five values, and the label can
 * still be replaced later. Eight settings are filled in afterwards through setters. Nothing is
 * loaded or checked here: the object carries only what its caller puts in.
 */
package blackboard.data.navigation;

import blackboard.persist.navigation.NavigationApplicationDbLoader;

/**
 * A course tool as the tool lists show it: ids as strings, the label, and its settings in the
 * course.
 */
public class SimpleCourseNavigationApplication
{
  private final String _courseApplicationId;
  private final String _applicationName;
  private final NavigationApplicationDbLoader.Type _type;
  /**
   * Unlike the other constructor values, the label is not final, so setApplicationLabel can
   * replace the label passed to the constructor.
   */
  private String _applicationLabel;
  private final String _courseId;
  /**
   * Until a caller sets them, the enabled, visible, guest and observer flags start false and the
   * plugin and proxy tool ids start null. An object whose setters were never called therefore
   * reports every setting off.
   */
  private boolean _enabled;
  private boolean _visible;
  private boolean _allowGuest;
  /**
   * Each can-allow flag is stored on its own beside its allow flag, and no setter here checks one
   * against the other.
   */
  private boolean _canAllowGuest;
  private boolean _allowObserver;
  private boolean _canAllowObserver;
  private String _pluginId;
  private String _proxyToolId;

  /**
   * @param courseApplicationId pk1 of the course's row of the tool ("0" when there is none)
   * @param applicationName the tool's application handle
   * @param type course or organization tool
   * @param applicationLabel the label shown
   * @param courseId pk1 of the course
   */
  public SimpleCourseNavigationApplication( String courseApplicationId, String applicationName,
                                            NavigationApplicationDbLoader.Type type, String applicationLabel,
                                            String courseId )
  {
    // Values are stored as given, with no null or format checks; the ids stay strings and are
    // never parsed.
    _courseApplicationId = courseApplicationId;
    _applicationName = applicationName;
    _type = type;
    _applicationLabel = applicationLabel;
    _courseId = courseId;
  }

  public String getCourseApplicationId()
  {
    return _courseApplicationId;
  }

  public String getApplicationName()
  {
    return _applicationName;
  }

  public NavigationApplicationDbLoader.Type getType()
  {
    return _type;
  }

  public String getApplicationLabel()
  {
    return _applicationLabel;
  }

  public void setApplicationLabel( String applicationLabel )
  {
    _applicationLabel = applicationLabel;
  }

  public String getCourseId()
  {
    return _courseId;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled( boolean enabled )
  {
    _enabled = enabled;
  }

  public boolean isVisible()
  {
    return _visible;
  }

  public void setVisible( boolean visible )
  {
    _visible = visible;
  }

  public boolean isAllowGuest()
  {
    return _allowGuest;
  }

  public void setAllowGuest( boolean allowGuest )
  {
    _allowGuest = allowGuest;
  }

  public boolean isCanAllowGuest()
  {
    return _canAllowGuest;
  }

  public void setCanAllowGuest( boolean canAllowGuest )
  {
    _canAllowGuest = canAllowGuest;
  }

  public boolean isAllowObserver()
  {
    return _allowObserver;
  }

  public void setAllowObserver( boolean allowObserver )
  {
    _allowObserver = allowObserver;
  }

  public boolean isCanAllowObserver()
  {
    return _canAllowObserver;
  }

  public void setCanAllowObserver( boolean canAllowObserver )
  {
    _canAllowObserver = canAllowObserver;
  }

  public String getPluginId()
  {
    return _pluginId;
  }

  public void setPluginId( String pluginId )
  {
    _pluginId = pluginId;
  }

  public String getProxyToolId()
  {
    return _proxyToolId;
  }

  public void setProxyToolId( String proxyToolId )
  {
    _proxyToolId = proxyToolId;
  }
}
