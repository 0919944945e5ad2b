package blackboard.servlet.renderer.ngui.actioncontrol;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders the action bar at the top of a page: the controls (buttons, menus) that act on the page.
 * A full action bar spans the page and the page layout leaves room for it.
 * Template: page/actionControlBar.vm (controls: their rendered markup, fullActionBar).
 */
public class ActionControlBarRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/actionControlBar.vm";

  private final List<Renderer> _controls;
  private final boolean _fullActionBar;

  public ActionControlBarRenderer(List<Renderer> controls, boolean fullActionBar)
  {
    // A null list becomes an empty one. A list that is passed in is kept as given.
    _controls = controls == null ? Collections.<Renderer> emptyList() : controls;
    _fullActionBar = fullActionBar;
  }

  /**
   * @return true when the bar spans the page
   */
  public boolean hasFullActionBar()
  {
    return _fullActionBar;
  }

  public List<Renderer> getControls()
  {
    return _controls;
  }

  @Override
  public void render(Writer w)
  {
    // Each control is rendered to a string before the template loads, so the template receives
    // finished markup. A control that throws stops the whole bar before anything is written to w.
    List<String> controlsHtml = new ArrayList<String>(_controls.size());
    for (Renderer control : _controls)
    {
      controlsHtml.add(control.render());
    }
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("controls", controlsHtml);
    template.setParameter("fullActionBar", _fullActionBar);
    template.evaluate(w);
  }
}
