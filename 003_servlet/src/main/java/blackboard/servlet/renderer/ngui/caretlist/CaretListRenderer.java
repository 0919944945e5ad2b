package blackboard.servlet.renderer.ngui.caretlist;

import blackboard.servlet.data.CaretGroup;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders a caret list (a landing page of tools): one column per group, each entry with its link,
 * description, optional icon and the entries listed under it.
 * Template: caretlist/caretList.vm (groups, returnUrl, includeIcons).
 */
public class CaretListRenderer extends BaseRenderer
{
  static final String TEMPLATE = "caretlist/caretList.vm";

  private final List<CaretGroup> _groups;
  private final String _returnUrl;
  private final boolean _includeIcons;

  /**
   * @param groups the columns, in order
   * @param returnUrl URL the tools come back to, or null
   * @param includeIcons true to show the entries' icons
   */
  public CaretListRenderer(List<CaretGroup> groups, String returnUrl, boolean includeIcons)
  {
    // Stored as given with no null check, so a null list reaches the template as null.
    _groups = groups;
    _returnUrl = returnUrl;
    _includeIcons = includeIcons;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    // The groups go to the template as data; the template builds the columns and entries from
    // them.
    template.setParameter("groups", _groups);
    template.setParameter("returnUrl", _returnUrl);
    template.setParameter("includeIcons", _includeIcons);
    template.evaluate(w);
  }
}
