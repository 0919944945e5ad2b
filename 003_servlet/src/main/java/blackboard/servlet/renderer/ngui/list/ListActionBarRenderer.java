package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders a list's action bar: its buttons ({@link ListActionItemRenderer}) and drop-down menus
 * ({@link ListActionMenuRenderer}) in order.
 * Template: list/listActionBar.vm (controls: their rendered markup).
 */
public class ListActionBarRenderer extends BaseRenderer
{
  static final String TEMPLATE = "list/listActionBar.vm";

  private final List<BaseRenderer> _renderers;

  public ListActionBarRenderer(List<BaseRenderer> renderers)
  {
    // A null list becomes an empty one. A list that is passed in is kept as given.
    _renderers = renderers == null ? Collections.<BaseRenderer> emptyList() : renderers;
  }

  /**
   * @return the bar's button and menu renderers
   */
  public List<BaseRenderer> getListItemOrMenuRenderers()
  {
    return _renderers;
  }

  @Override
  public void render(Writer w)
  {
    // Buttons and menus are rendered to strings in list order before the template loads. A failing
    // one stops the bar with nothing written to w.
    List<String> controls = new ArrayList<String>(_renderers.size());
    for (BaseRenderer r : _renderers)
    {
      controls.add(r.render());
    }
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("controls", controls);
    template.evaluate(w);
  }
}
