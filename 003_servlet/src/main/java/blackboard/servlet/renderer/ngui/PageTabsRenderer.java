/*
 * Keeps a list of tab entries, each a fixed label, link and selected flag, and hands that list
 * unchanged to the tabs template on every render. Which tab is selected, and whether more than one
 * is, is decided by whoever builds the entries, not checked here.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * Renders the tabs of a page (links to its sibling views), one of them selected.
 * Template: page/pageTabs.vm (tabs).
 */
public class PageTabsRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/pageTabs.vm";

  /** One tab. */
  public static class Tab
  {
    private final String _label;
    private final String _href;
    private final boolean _selected;

    public Tab(String label, String href, boolean selected)
    {
      _label = label;
      _href = href;
      _selected = selected;
    }

    public String getLabel()
    {
      return _label;
    }

    public String getHref()
    {
      return _href;
    }

    public boolean isSelected()
    {
      return _selected;
    }
  }

  private final List<Tab> _tabs;

  public PageTabsRenderer(List<Tab> tabs)
  {
    // A null list becomes an empty one, so render and getTabs never give out null. A non-null list
    // is stored by reference, so later changes to it show in the output.
    _tabs = tabs == null ? Collections.<Tab> emptyList() : tabs;
  }

  public List<Tab> getTabs()
  {
    return _tabs;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("tabs", _tabs);
    template.evaluate(w);
  }
}
