package blackboard.servlet.data.ngui;

/**
 * An action of a list's action bar (e.g. "Delete"): its label, the link or script it runs, and how many
 * rows must be selected before it can be used (0 for actions that need no selection).
 */
public class ListActionItem
{
  /**
   * All strings start null and the minimum starts at 0, so an item built without setting it needs
   * no selection.
   */
  private String _id;
  private String _title;
  private String _url;
  private String _onClick;
  private String _target;
  private int _minSelected;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public int getMinSelected()
  {
    return _minSelected;
  }

  public void setMinSelected(int minSelected)
  {
    _minSelected = minSelected;
  }
}
