package blackboard.platform.plugin;

/**
 * Extension (point "blackboard.platform.styleExtensionImpl") that adds a plug-in's style sheet to
 * the page being rendered, together with the theme style sheet the plug-in asks for.
 */
public interface StyleExtension
{
  /**
   * @param href URL of the style sheet
   * @param vendorId vendor id of the plug-in whose theme applies
   * @param handle handle of the plug-in whose theme applies
   * @param skipThemeCss true to leave the theme style sheet out
   */
  void addCssFile(String href, String vendorId, String handle, boolean skipThemeCss);
}
