package blackboard.platform.servlet;

import blackboard.platform.intl.BbResourceBundle;

/**
 * Adds groups of resources that several tags need to a page's {@link JspResourceIncludeUtil}.
 */
public final class JspResourceHelper
{
  /**
   * Keys of the ng_tags bundle that the drag-and-drop reordering script (dragdrop.ListReordering)
   * shows: its hints, the keyboard reordering dialog and the messages it announces.
   */
  static final String[] DRAG_DROP_MESSAGE_KEYS = { "dragdrop.reorder", "dragdrop.reorder.keyboard",
                                                   "dragdrop.reorder.item", "dragdrop.reorder.moved",
                                                   "dragdrop.reorder.submit", "dragdrop.reorder.cancel",
                                                   "dragdrop.reorder.saved", "dragdrop.reorder.failed" };

  /**
   * Only static helpers; the class is not meant to be instantiated.
   */
  private JspResourceHelper()
  {
  }

  /**
   * Adds the messages of the drag-and-drop reordering script to the page, so the script can read
   * them from its message table.
   *
   * @param resourceIncludeUtil the page's resources
   * @param ngTagsBundle the ng_tags bundle
   */
  public static void addDragDropMessages(JspResourceIncludeUtil resourceIncludeUtil, BbResourceBundle ngTagsBundle)
  {
    // Every key listed in DRAG_DROP_MESSAGE_KEYS is added in array order. A message the script
    // reads must be listed there as well as defined in the ng_tags bundle.
    for (String key : DRAG_DROP_MESSAGE_KEYS)
    {
      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, key);
    }
  }
}
