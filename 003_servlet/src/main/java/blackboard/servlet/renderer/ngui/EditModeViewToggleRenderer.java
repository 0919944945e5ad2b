package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * The edit mode switch of course pages: "ON" selects edit (designer) mode, "OFF" the student view.
 * Labels come from the ng_tags bundle (viewtoggle.editmode.title, viewtoggle.editmode.on,
 * viewtoggle.editmode.off).
 */
public class EditModeViewToggleRenderer extends ViewToggleRenderer
{
  /**
   * @param editHref link that turns edit mode on
   * @param readHref link that turns edit mode off
   * @param isEditMode true when edit mode is on
   */
  public EditModeViewToggleRenderer(String editHref, String readHref, boolean isEditMode)
  {
    // Edit mode is the first labelled side, with editHref. The student view is the second side,
    // with readHref.
    super(label("viewtoggle.editmode.title"), label("viewtoggle.editmode.on"), editHref, label("viewtoggle.editmode.off"), readHref, isEditMode);
  }

  /**
   * A switch that is present on the page but not shown (hidden true), so that page scripts still
   * find it.
   */
  public EditModeViewToggleRenderer(boolean hidden)
  {
    // The hidden switch has no links. Its labels are still loaded from the bundle, and its state
    // is off.
    this(null, null, false);
    setHidden(hidden);
  }

  /**
   * Shows the edit mode without letting the user change it.
   */
  public void disableEditToggle()
  {
    disable();
  }

  private static String label(String key)
  {
    // The bundle is fetched for each label, so building one switch fetches it three times.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    return bundle.getString(key);
  }
}
