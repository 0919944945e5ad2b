package blackboard.servlet.data.ngui;

/**
 * One entry of a context menu: its label, the link it follows or the script it runs, and the id of
 * its element.
 */
public class ContextMenuItem
{
  private String _title;
  private String _url;
  private String _id;
  private String _description;
  private String _onClick;
  /**
   * The target has no constructor parameter, so it stays null unless setTarget is called.
   */
  private String _target;

  /**
   * Leaves every field null for the setters to fill.
   */
  public ContextMenuItem()
  {
  }

  /**
   * @param title the label (markup-safe text)
   * @param url the link; empty when the entry only runs its script
   * @param id the id of the entry's element
   * @param description the title attribute of the entry (tool tip)
   * @param onClick script run when the entry is chosen
   */
  public ContextMenuItem(String title, String url, String id, String description, String onClick)
  {
    // Values are stored as given. Nothing here escapes the title, so callers must pass text that
    // is already markup-safe.
    _title = title;
    _url = url;
    _id = id;
    _description = description;
    _onClick = onClick;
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

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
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
}
