package blackboard.servlet.tags.ngui.ext;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;

/**
 * Lets a plug-in add resources (style sheets, script files, messages, on-load code) to every page
 * that a page tag renders. Providers are extensions of {@link #EXTENSION_POINT}.
 */
public interface BasePageResourceProvider
{
  /** Id of the extension point. */
  String EXTENSION_POINT = "blackboard.platform.basePageResourceProvider";

  /** All registered providers. */
  IMultiFactory<BasePageResourceProvider> Factory =
      ExtensionIFactory.getMultiFactory(BasePageResourceProvider.class, EXTENSION_POINT, true);

  /**
   * Each method adds one kind of resource to the include util it is given.
   */
  void addCssFiles(JspResourceIncludeUtil jriu);

  void addJsBundleMessages(JspResourceIncludeUtil jriu);

  void addJsFiles(JspResourceIncludeUtil jriu);

  /**
   * Snippets are code run when the page loads, not files.
   */
  void addOnLoadJsSnippets(JspResourceIncludeUtil jriu);
}
