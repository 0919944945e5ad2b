package blackboard.servlet.data.ngui;

/**
 * One entry of an action menu (such as the mashup picker of a text box): a context menu entry that
 * runs its script or follows its link.
 */
public class ActionMenuItem extends ContextMenuItem
{
  /**
   * Leaves every field null for the inherited setters to fill.
   */
  public ActionMenuItem()
  {
  }

  public ActionMenuItem(String title, String url, String id, String description, String onClick)
  {
    super(title, url, id, description, onClick);
  }
}
